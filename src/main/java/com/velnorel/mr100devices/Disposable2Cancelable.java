/*
 * Adapts an RxJava Disposable to Cancelable, so that cancel disposes it; with a null Disposable,
 * cancel does nothing.
 */
package com.velnorel.mr100devices;

import com.velnorel.deviceshub.interfaces.Cancelable;

import io.reactivex.disposables.Disposable;

public class Disposable2Cancelable implements Cancelable {
    final Disposable disposable;

    public Disposable2Cancelable(Disposable disposable) {
        this.disposable = disposable;
    }

    @Override
    public void cancel() {
        if (disposable != null) {
            disposable.dispose();
        }
    }
}
