package com.velnorel.deviceshub.base;

import java.util.concurrent.ThreadFactory;

/**
 * Makes daemon threads under one name, so the background work of a channel never keeps the app
 * alive and shows up by name.
 */
public class NamedDaemonThreadFactory implements ThreadFactory {
    private final String name;

    public NamedDaemonThreadFactory(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // Every thread from one factory gets the same name, so the name does not tell them apart.
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }
}
