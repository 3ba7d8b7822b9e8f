/*
 * Bridges an RxJava result stream to a ConnectResultCallback. Each ConnectResultBean goes to
 * onConnectFail when its code is negative and to onConnectSuccess otherwise, with the code and
 * message passed through unchanged.
 */
package com.velnorel.mr100devices;

import com.velnorel.deviceshub.interfaces.ConnectResultCallback;

import io.reactivex.functions.Consumer;

public class ConnectCallbackConsumer implements Consumer<ConnectCallbackConsumer.ConnectResultBean> {
    final ConnectResultCallback connectResultCallback;

    public ConnectCallbackConsumer(ConnectResultCallback connectResultCallback) {
        this.connectResultCallback = connectResultCallback;
    }

    @Override
    public void accept(ConnectResultBean connectResultBean) throws Exception {
        // With no callback, each result is dropped.
        if (connectResultCallback == null) {
            return;
        }
        // Zero counts as success, so only negative codes are failures.
        if (connectResultBean.errorCode < 0) {
            connectResultCallback.onConnectFail(connectResultBean.errorCode, connectResultBean.msg);
        } else {
            connectResultCallback.onConnectSuccess(connectResultBean.errorCode, connectResultBean.msg);
        }
    }

    public static class ConnectResultBean {
        public ConnectResultBean(int errorCode, String msg) {
            this.errorCode = errorCode;
            this.msg = msg;
        }

        String msg = "";
        int errorCode;

    }
}
