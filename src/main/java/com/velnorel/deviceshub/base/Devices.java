package com.velnorel.deviceshub.base;

import java.util.HashMap;
import java.util.Locale;

/**
 * A drone the app can open: its three channels (commands, video, rx/tx control link) and the
 * handler that lets one channel ask for another to be reconnected.
 */
public abstract class Devices {
    /**
     * Null until initConnectHandler() runs; getConnectHandler() returns it as is.
     */
    private ConnectHandler connectHandler;

    public Devices() {
    }

    /**
     * Parses open params such as "mr100devices?rtspip=127.0.0.1&rxtxmode=udp" into a map with
     * lower-case keys; values are kept as given. Text before the first '?' names the device and
     * is skipped; without a '?' the whole string is read as params. A pair without '=' or with an
     * empty key is skipped, and a repeated key keeps its last value.
     */
    protected static HashMap<String, String> getParamsFormURL(String openParams) {
        HashMap<String, String> params = new HashMap<>();
        if (openParams == null) {
            return params;
        }
        int queryStart = openParams.indexOf('?');
        // Only the first '?' splits. Example: "a?b?c=1" gives the query "b?c=1" and the key "b?c".
        String query = queryStart >= 0 ? openParams.substring(queryStart + 1) : openParams;
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            // -1 means the pair has no '='. 0 means it starts with '=', so the key is empty.
            if (equals <= 0) {
                continue;
            }
            // Locale.ROOT makes "RTSPIP" become "rtspip" even under a Turkish locale.
            String key = pair.substring(0, equals).trim().toLowerCase(Locale.ROOT);
            // A key made only of spaces trims to empty.
            if (key.isEmpty()) {
                continue;
            }
            // The value keeps its spaces and any further '='. Example: "k=a=b" gives "a=b".
            params.put(key, pair.substring(equals + 1));
        }
        return params;
    }

    /**
     * The rx/tx link reconnects on its own, so the handler only needs the other two channels.
     */
    protected void initConnectHandler(VideoCommunicator videoCommunicator, CMDCommunicator cmdCommunicator,
                                      RxTxCommunicator rxTxCommunicator) {
        connectHandler = new ConnectHandler(videoCommunicator, cmdCommunicator);
    }

    protected ConnectHandler getConnectHandler() {
        return connectHandler;
    }

    public abstract void updateParams(String openParams);

    public abstract VideoCommunicator getVideoCommunicator();

    public abstract CMDCommunicator getCMDCommunicator();

    public abstract RxTxCommunicator getRxTxCommunicator();

    public abstract void close();

    public abstract boolean isRelease();

    public abstract void bindInetAddress(String netIPAddress);

    public abstract String getDevicesFlag();

    public abstract String getDevicesName();
}
