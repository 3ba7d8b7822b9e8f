package com.velnorel.deviceshub.base;

import android.content.Context;

import com.velnorel.deviceshub.base.bean.RemotePicFiles;
import com.velnorel.deviceshub.base.bean.RemoteVideoFiles;
import com.velnorel.deviceshub.interfaces.Cancelable;
import com.velnorel.deviceshub.interfaces.ConnectResultCallback;
import com.velnorel.mr100devices.ConnectCallbackConsumer;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

/**
 * The device's command channel. Subclasses supply the blocking connectInternal() and
 * disconnectInternal() and the commands; this class runs connect and disconnect off the main
 * thread, one after another in the order they were asked for, and reports connect results on
 * the main thread.
 */
public abstract class CMDCommunicator {
    /**
     * The device this channel belongs to. It is set once by the constructor.
     */
    protected final Devices devices;
    /**
     * While on, a dropped command or photo socket asks the ConnectHandler for a reconnect.
     */
    protected volatile boolean autoReconnect = true;
    /**
     * Volatile, like the other listener fields, because these are set from any thread and read
     * without a lock.
     */
    protected volatile OnReceiveRemotePhotoCallback onReceiveRemotePhotoCallback;
    protected volatile OnRemoteCMDListener onRemoteCMDListener;
    /**
     * 1 when the device reported a memory card, 0 otherwise.
     */
    protected volatile int SDCardState = 0;

    /**
     * This is read when a connect is queued, not when it finishes. A callback set while a connect
     * is running reaches only connects started later.
     */
    private volatile ConnectResultCallback connectResultCallback;
    /**
     * False after disconnect(), so a reconnect asked for by a dropped socket is skipped.
     */
    private volatile boolean shouldBeConnected = false;
    /**
     * A reconnect skipped because of a disconnect: nothing to report.
     */
    private static final int SKIPPED = Integer.MIN_VALUE;
    /**
     * True from a reconnect() until its task starts on the connect thread. Further reconnect()
     * calls in that window are merged into the one already queued.
     */
    private final AtomicBoolean reconnectPending = new AtomicBoolean(false);
    /**
     * Connect, disconnect and reconnect all share this one thread, so they run one at a time in
     * the order they were asked for. The thread is a daemon, so it never keeps the process alive.
     */
    private final Scheduler connectScheduler = Schedulers.from(Executors.newSingleThreadExecutor(
            new NamedDaemonThreadFactory("CMDCommunicator-connect")));

    protected CMDCommunicator(Devices devices) {
        this.devices = devices;
    }

    /**
     * Blocking connect. Returns 0 or more when connected, a negative code when not.
     */
    public abstract int connectInternal();

    /**
     * Blocking disconnect.
     */
    public abstract int disconnectInternal();

    public abstract boolean isConnected();

    /**
     * Runs connectInternal() off the main thread; the result reaches the ConnectResultCallback
     * on the main thread.
     */
    public void connect() {
        // Set before the task is queued, so from now on a reconnect() is no longer skipped.
        shouldBeConnected = true;
        runConnect(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return connectInternal();
            }
        });
    }

    /**
     * Runs disconnectInternal() off the main thread, after any connect asked for before.
     */
    public void disconnect() {
        // Cleared at once on the caller's thread, not on the connect thread. A reconnect already
        // queued then sees it and returns SKIPPED instead of coming back up.
        shouldBeConnected = false;
        // The result is ignored. An exception is only logged, and no ConnectResultCallback is told
        // either way.
        Observable.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return disconnectInternal();
            }
        }).subscribeOn(connectScheduler)
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer result) throws Exception {
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                    }
                });
    }

    /**
     * Disconnects and connects again off the main thread (ConnectHandler.notifyReconnectCMD).
     * Skipped when disconnect() was called since the last connect().
     */
    void reconnect() {
        // Only one reconnect waits in the queue at a time. A disconnect() between this check and
        // the task is caught by the checks inside the task.
        if (!shouldBeConnected || !reconnectPending.compareAndSet(false, true)) {
            return;
        }
        runConnect(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                // Cleared first, so a drop seen during this reconnect can queue another one.
                reconnectPending.set(false);
                // disconnect() may have been called while this task waited. In that case nothing
                // is done and nothing is reported.
                if (!shouldBeConnected) {
                    return SKIPPED;
                }
                // Its result is ignored; only the result of connectInternal() is reported.
                disconnectInternal();
                // Checked again because disconnectInternal() blocks, and disconnect() may be
                // called meanwhile.
                if (!shouldBeConnected) {
                    return SKIPPED;
                }
                return connectInternal();
            }
        });
    }

    /**
     * Runs a connect on the connect thread and hands its result, unless SKIPPED, to the
     * ConnectResultCallback on the main thread.
     */
    private void runConnect(Callable<Integer> task) {
        Observable.fromCallable(task).subscribeOn(connectScheduler)
                .filter(new Predicate<Integer>() {
                    @Override
                    public boolean test(Integer result) throws Exception {
                        // SKIPPED is negative like a failure code, so it must be filtered out
                        // before the map turns it into "connect fail".
                        return result != SKIPPED;
                    }
                })
                .map(new Function<Integer, ConnectCallbackConsumer.ConnectResultBean>() {
                    @Override
                    public ConnectCallbackConsumer.ConnectResultBean apply(Integer result) throws Exception {
                        // Example: 0 becomes (0, "connect success") and -504 becomes (-504,
                        // "connect fail").
                        return new ConnectCallbackConsumer.ConnectResultBean(result, result < 0 ? "connect fail" : "connect success");
                    }
                })
                .onErrorReturn(new Function<Throwable, ConnectCallbackConsumer.ConnectResultBean>() {
                    @Override
                    public ConnectCallbackConsumer.ConnectResultBean apply(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                        // An exception from the task is reported as result -1, so the subscriber
                        // never gets an error.
                        return new ConnectCallbackConsumer.ConnectResultBean(-1, "connect fail");
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConnectCallbackConsumer(connectResultCallback));
    }

    /**
     * Takes effect only for connects queued after this call.
     */
    public void setConnectResultCallback(ConnectResultCallback connectResultCallback) {
        this.connectResultCallback = connectResultCallback;
    }

    /**
     * Null removes the listener.
     */
    public void setOnRemoteCMDListener(OnRemoteCMDListener onRemoteCMDListener) {
        this.onRemoteCMDListener = onRemoteCMDListener;
    }

    public void setReceiveRemotePhotoCallback(OnReceiveRemotePhotoCallback callback) {
        this.onReceiveRemotePhotoCallback = callback;
    }

    public abstract boolean isVideoReversal();

    public abstract Cancelable setVideoQuality(boolean waitRespond, int timeOutSecond, int videoQualityIndex,
                                               OnExecuteCMDResult onExecuteCMDResult);

    public abstract Cancelable getFirmwareVersion(boolean waitRespond, int timeOutSecond,
                                                  OnExecuteCMDResult onExecuteCMDResult);

    public abstract Cancelable getFirmwareVersion(int timeOutSecond, OnExecuteCMDResult onExecuteCMDResult);

    public abstract Cancelable getDevicesMACString(boolean waitRespond, int timeOutSecond,
                                                   OnExecuteCMDResult onExecuteCMDResult);

    public abstract Cancelable rotateVideo(boolean waitRespond, int timeOutSecond, boolean isVideoReversal,
                                           OnExecuteCMDResult onExecuteCMDResult);

    public abstract Cancelable switchCamera(boolean waitRespond, int timeOutSecond, boolean isMainCamera,
                                            OnExecuteCMDResult onExecuteCMDResult);

    /**
     * Asks the device to take a photo and push it over its photo channel, without waiting for a
     * reply.
     */
    public abstract Cancelable sendReceiveRemotePhotoCMD();

    public abstract Cancelable remoteStartRecord(boolean waitRespond, int timeOutSecond,
                                                 OnExecuteCMDResult onExecuteCMDResult);

    public abstract Cancelable remoteStopRecord(boolean waitRespond, int timeOutSecond,
                                                OnExecuteCMDResult onExecuteCMDResult);

    public abstract Cancelable remoteTakePhoto(boolean waitRespond, int timeOutSecond,
                                               OnExecuteCMDResult onExecuteCMDResult);

    public abstract Cancelable remoteTakePhoto(boolean waitRespond, int timeOutSecond, int num, int delay,
                                               OnExecuteCMDResult onExecuteCMDResult);

    public abstract Cancelable getRemoteSDCardStatus(boolean waitRespond, int timeOutSecond,
                                                     OnExecuteCMDResult onExecuteCMDResult);

    public abstract Cancelable getRemoteSDCardStatus(int timeOutSecond, OnSDStatesCallback onSDStatesCallback);

    public abstract Cancelable formatSDCard(int timeOutSecond, OnExecuteCMDResult onExecuteCMDResult);

    public abstract Cancelable getRemoteRecordFileList(boolean waitRespond, int timeOutSecond, int maxCount,
                                                       String beginDate, OnExecuteCMDResult onExecuteCMDResult);

    public abstract Cancelable getRemotePicFileList(boolean waitRespond, int timeOutSecond, int maxCount,
                                                    String beginDate, OnExecuteCMDResult onExecuteCMDResult);

    public abstract Cancelable getAbnormalFlightRecordFileList(int timeOutSecond,
                                                               OnRecordFileCallback onRecordFileCallback);

    public abstract Cancelable downloadRemoteRecordFile(boolean waitRespond, int timeOutSecond, String remoteFile,
                                                        String localSavePath, OnExecuteCMDResult onExecuteCMDResult);

    public abstract Cancelable downloadRemoteRecordFile(int timeOutSecond, String remoteFile, String localSavePath,
                                                        OnExecuteCMDResult onExecuteCMDResult);

    public abstract Cancelable downloadRemotePicFile(boolean waitRespond, int timeOutSecond, String remoteFile,
                                                     String localSavePath, OnExecuteCMDResult onExecuteCMDResult);

    public abstract Cancelable deleteRemoteRecordFile(boolean waitRespond, int timeOutSecond, String remoteFile,
                                                      OnExecuteCMDResult onExecuteCMDResult);

    public abstract Cancelable deleteRemoteRecordFile(int timeOutSecond, String remoteFile,
                                                      OnExecuteCMDResult onExecuteCMDResult);

    public abstract Cancelable deleteRemotePicFile(boolean waitRespond, int timeOutSecond, String remoteFile,
                                                   OnExecuteCMDResult onExecuteCMDResult);

    public abstract RemoteVideoFiles string2RemoteVideoFiles(String jsonString);

    public abstract RemotePicFiles string2RemotePicFiles(String jsonString);

    public abstract Cancelable uploadFirmware(int timeOutSecond, Context context, int res, String version,
                                              OnUploadFirmwareCallback onUploadFirmwareCallback);

    public abstract Cancelable uploadFirmware(int timeOutSecond, String firmwareFilePath, String version,
                                              OnUploadFirmwareCallback onUploadFirmwareCallback);

    /**
     * Result of one command: 0 or more is a success; negative codes are failures (for MR100:
     * -1 not connected or send failed, -504 send timeout, -505 no reply in time, -507 cancelled).
     */
    public abstract static class OnExecuteCMDResult {
        /**
         * Set by the communicator to match a reply to this request.
         */
        public Object cmdTypeObject;

        public OnExecuteCMDResult() {
        }

        public abstract void onResult(int result, String resultStr);
    }

    /**
     * A photo pushed by the device: progress is what has been received so far, finish is true
     * for the last packet, and progress -1 means the photo was aborted and its file deleted.
     */
    public interface OnReceiveRemotePhotoCallback {
        String generatePhotoFileName();

        void onReceive(int progress, boolean finish, String photoFileName);
    }

    public interface OnRecordFileCallback {
        void onResult(int result, List<String> fileList);

        void onResultExtra(int result, List<RemoteVideoFiles.RemoteVideoFilesBean> fileList);
    }

    /**
     * The device's own buttons.
     */
    public interface OnRemoteCMDListener {
        void onRemoteTakePhoto();

        void onRemoteStartRecord();

        void onRemoteStopRecord();
    }

    public interface OnSDStatesCallback {
        void onResult(int result, int state, long totalSpace, long freeSpace);
    }

    /**
     * state: 2 uploaded, 3 updated, 5 failed.
     */
    public interface OnUploadFirmwareCallback {
        void onResult(int result, int progress, int state, String msg);
    }
}
