/*
 * Drives a remote device over a TCP command socket that carries JSON requests and replies, and
 * over FTP sessions that list, download and delete files on the device and upload firmware.
 * connectInternal opens the socket and can also open the photo channel in mr100JPGReceiver. It
 * then starts a background read loop that cuts the incoming bytes at 0 terminators and passes each
 * message to dealWithJsonString. Every command goes through excuteCMD, which tags the caller's
 * callback with its command type, adds it to a static waiting list, sends on a new thread and
 * starts a timeout. Of the reply, the timeout, a failed send or a cancel, only the path that
 * removes the callback from that list reports a result. getDeviceParam runs on each connect and
 * fills cached fields (MAC, flip, firmware version, SD card figures) that the getters and several
 * requests read.
 */
package com.velnorel.mr100devices;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.velnorel.deviceshub.base.CMDCommunicator;
import com.velnorel.deviceshub.base.bean.RemotePicFiles;
import com.velnorel.deviceshub.base.bean.RemoteVideoFiles;
import com.velnorel.deviceshub.interfaces.Cancelable;
import com.velnorel.deviceshub.interfaces.NothingCancel;
import com.velnorel.mr100devices.model.ImageTransferCmd;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.Util;
import org.json.JSONException;
import org.json.JSONObject;

public class MR100CMDCommunicator extends CMDCommunicator {
    /**
     * Called by the read loop for each message, with a length that leaves out the 0 terminator. It
     * reads CMD and RESULT as strings and converts them to int, takes the ImageTransferCmd
     * constant at that ordinal, and hands the whole JSON text to the first waiting callback tagged
     * with that constant. A missing RESULT or a non-numeric value throws, and the read loop
     * catches and skips it. This runs on the read-loop thread, so reply results reach callbacks
     * there, while timeouts and send failures arrive on the main thread.
     */
    protected void dealWithJsonString(int jsonBytesLenght, byte[] jsonBytes) throws JSONException {
        String jsonString = new String(jsonBytes, 0, jsonBytesLenght);
        Log.e(TAG, "dealWithJsonString: " + jsonString);
        JSONObject msgObject = new JSONObject(jsonString);
        if (msgObject.has(CMD)) {
            int cmdInt = Integer.valueOf(msgObject.getString(CMD));
            int result = Integer.valueOf(msgObject.getString(RESULT));
            // The ordinal lookup maps CMD "3" to values()[3]. A negative CMD, or one at or past
            // the enum size, gives null, and Objects.equals then matches only a callback tagged
            // with null.
            ImageTransferCmd imageTransferCmd = cmdInt >= 0 && cmdInt < ImageTransferCmd.values().length ? ImageTransferCmd.values()[cmdInt] : null;
            OnExecuteCMDResult onExecuteCMDResult = null;
            // The search walks a copy. The shared list changes only through the remove below, and
            // that remove decides which path owns the callback.
            tempWaitReceiveResultList.clear();
            tempWaitReceiveResultList.addAll(waitReceiveResultList);
            // Callbacks are checked in the order they were added, so replies of one command type
            // are matched to waiting requests in the order those requests were made.
            for (OnExecuteCMDResult one : tempWaitReceiveResultList) {
                if (Objects.equals(one.cmdTypeObject, imageTransferCmd)) {
                    onExecuteCMDResult = one;
                    break;
                }
            }
            // Only the path that takes the callback out of the list calls it, so a reply racing a
            // timeout or cancel gives one result. A later reply of the same type goes to the next
            // waiting request.
            if (onExecuteCMDResult != null && waitReceiveResultList.remove(onExecuteCMDResult)) {
                onExecuteCMDResult.onResult(result, jsonString);
            }
        }
    }

    private static final String TAG = "MR100CMDCommunicator";
    /**
     * Supplies the device IP and command port, the connect handler used for reconnect and video
     * requests, the video communicator, and the connectJPGSocket switch.
     */
    final MR100Devices mr100Devices;

    protected MR100CMDCommunicator(MR100Devices mr100Devices) {
        super(mr100Devices);
        this.mr100Devices = mr100Devices;
    }

    /**
     * Static, so every instance of this class shares it. The read-loop thread, the send threads
     * and the main thread all add and remove entries, and a callback stays strongly reachable here
     * until some path removes it. disconnectInternal empties it.
     */
    private static final CopyOnWriteArrayList<OnExecuteCMDResult> waitReceiveResultList = new CopyOnWriteArrayList<>();
    /**
     * Scratch list used only by dealWithJsonString, which runs on the single read-loop thread.
     */
    final List<OnExecuteCMDResult> tempWaitReceiveResultList = new ArrayList<>();

    @Override
    public int connectInternal() {
        if (isConnected) {
            return 0;
        }
        // Disposing only stops the old loop at its next check. A read that is blocked ends when
        // the old socket is closed just below.
        if (receiveTask != null && !receiveTask.isDisposed()) {
            receiveTask.dispose();
        }

        try {
            // Closing the old socket matters because connectSocket returns early while the current
            // socket is still open and connected. Without this close, the old socket would be
            // reused instead of a fresh one being made.
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        InputStream finalInputStream;
        try {
            // Connect timeout of 5 * 1000 = 5000 ms, passed to Socket.connect as milliseconds.
            connectSocket(5 * 1000);
            finalInputStream = socket.getInputStream();
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }

        // With connectJPGSocket set, the command channel counts as connected only once the photo
        // receiver reports a code of 0 or more.
        if (mr100Devices.connectJPGSocket) {
            // The latch has no time limit. This thread waits until onConnect fires.
            CountDownLatch countDownLatch = new CountDownLatch(1);
            // A one-element array, so the anonymous callback can hand its result back to this
            // method.
            boolean[] connectJPGResult = {false};
            mr100JPGReceiver.setReceiveJPGListener(receiveJPGListener);
            mr100JPGReceiver.connect(mr100Devices, 5, new MR100JPGReceiver.ConnectStateCallback() {
                @Override
                public void onConnect(int code, String msg) {
                    connectJPGResult[0] = code >= 0;
                    countDownLatch.countDown();
                }

                @Override
                public void onDisconnect(int code, String msg) {
                    // A photo-channel drop asks for a command-channel reconnect only while this
                    // channel is still marked connected and autoReconnect is on. After
                    // disconnectInternal has cleared isConnected, no reconnect is asked for.
                    if (isConnected && autoReconnect) {
                        mr100Devices.getConnectHandler().notifyReconnectCMD();
                    }
                }
            });
            try {
                countDownLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // On a photo-channel failure the command socket is closed and -1 returned, and
            // isConnected stays false.
            if (!connectJPGResult[0]) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return -1;
            }
        }

        // This must be set before the two requests below, because excuteCMD rejects every command
        // with -1 while isConnected is false.
        isConnected = true;
        // The time sync does not wait for a reply, has a 2-second timeout and no callback.
        // getDeviceParam registers its own callback and fills the cached device fields.
        syncDevicesTime(false, 2, null);
        getDeviceParam();
        // buf holds one read, and receiveBuf collects bytes until a 0 ends a message. A message
        // split across two reads stays in receiveBuf between them. Two messages in one read are
        // each delivered as their 0s are reached.
        receiveTask = Observable.create(new ObservableOnSubscribe<ConnectCallbackConsumer.ConnectResultBean>() {

            @Override
            public void subscribe(ObservableEmitter<ConnectCallbackConsumer.ConnectResultBean> emitter) throws Exception {
                byte[] buf = new byte[1024];
                byte[] receiveBuf = new byte[1024];
                int receiveBufIndex = 0;
                // Runs on its own new thread until the task is disposed or the stream ends.
                while (!emitter.isDisposed()) {
                    int readCount = 0;
                    try {
                        readCount = finalInputStream.read(buf);
                    } catch (Exception e) {
                        e.printStackTrace();
                        readCount = -1;
                    }
                    // End of stream or a failed read: the connection is lost, as after a failed
                    // send, and the loop ends.
                    if (readCount < 0) {
                        connectionLost();
                        break;
                    }
                    if (readCount > 0) {
                        for (int i = 0; i < readCount; i++) {
                            receiveBuf[receiveBufIndex++] = buf[i];
                            // each JSON message ends with a 0 byte
                            if (buf[i] == 0) {
                                // The length passed is receiveBufIndex - 1, so the 0 terminator is
                                // left out of the parsed text. For example, 12 bytes of JSON plus
                                // the 0 byte give an index of 13 and a length of 12.
                                // A message that can't be read (not JSON, no RESULT) is skipped.
                                try {
                                    dealWithJsonString(receiveBufIndex - 1, receiveBuf);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                receiveBufIndex = 0;
                            }
                            // When 1024 bytes gather with no terminator, the index goes back to 0
                            // and the partial text is dropped. A message plus its terminator
                            // therefore has to fit in 1024 bytes to be delivered whole, and the
                            // bytes that follow a dropped part fail JSON parsing and are skipped.
                            if (receiveBufIndex >= receiveBuf.length) {
                                receiveBufIndex = 0;
                            }
                        }

                    }
                }
                // Reached after a dispose or a lost connection. The stream emits no items, only
                // this completion.
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread()).subscribe();
        return 0;
    }

    /**
     * The second channel, which carries photo data. connectInternal attaches receiveJPGListener to
     * it before connecting.
     */
    MR100JPGReceiver mr100JPGReceiver = new MR100JPGReceiver();
    /**
     * Volatile because the read loop, the send threads and the main thread all read it and clear
     * it.
     */
    volatile boolean isConnected = false;

    private volatile Disposable receiveTask;
    /**
     * Replaced by connectSocket and guarded, together with sends, by this object's lock.
     */
    private volatile Socket socket = new Socket();

    @Override
    public int disconnectInternal() {
        isConnected = false;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (receiveTask != null && !receiveTask.isDisposed()) {
            receiveTask.dispose();
        }
        waitReceiveResultList.clear();
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Synchronized like socketSend, so a send never writes to a socket that is being replaced. It
     * returns at once while the current socket is open and connected. Otherwise it pauses 300 ms,
     * builds a new Socket and connects it to the device IP and command port, with timeout in
     * milliseconds.
     */
    protected synchronized void connectSocket(int timeout) throws IOException {
        if (!socket.isClosed() && socket.isConnected()) {
            return;
        }
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        socket = new Socket();
        InetSocketAddress inetSocketAddress = new InetSocketAddress(mr100Devices.getDevicesIP(), mr100Devices.getCmdPort());
        socket.connect(inetSocketAddress, timeout);
    }

    @Override
    public void disconnect() {
        super.disconnect();
        mr100JPGReceiver.disConnect();
    }

    @Override
    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Returns null, after reporting -1 at once, when not connected. Otherwise the callback is
     * tagged and listed before the send, so even a fast reply finds it. The send runs on a new
     * thread. A failed send reports -1. A good send with waitRespond false reports 0 at once. A
     * good send with waitRespond true waits for dealWithJsonString, or for a timeout (-504 or
     * -505). Disposing the returned Disposable reports -507. Each path reports only if its remove
     * succeeds, so a callback gets at most one result.
     */
    private Disposable excuteCMD(boolean waitRespond, int timeOutSecond, OnExecuteCMDResult
            onExecuteCMDResult, final byte[] reqBytes, Object timeOutTempTaiMeiJiaCmdType) {
        if (!isConnected) {
            if (onExecuteCMDResult != null) {
                onExecuteCMDResult.onResult(-1, "cmdCommunicator未连接");
            }
            return null;
        }
        if (onExecuteCMDResult != null) {
            // The tag is what dealWithJsonString compares a reply's CMD against. A null callback
            // is never listed and gets no result.
            onExecuteCMDResult.cmdTypeObject = timeOutTempTaiMeiJiaCmdType;
            waitReceiveResultList.add(onExecuteCMDResult);
        }
        // The stream holds the callback only weakly. The strong reference in waitReceiveResultList
        // keeps it alive until some path removes it.
        WeakReference<OnExecuteCMDResult> callbackRef = new WeakReference<>(onExecuteCMDResult);
        return Observable.create(new ObservableOnSubscribe<Integer>() {

            @Override
            public void subscribe(ObservableEmitter<Integer> emitter) throws Exception {
                try {
                    // socketSend waits on this object's lock, so a send that is queued behind
                    // other sends or a reconnect counts against the timeout before emitting 0.
                    socketSend(reqBytes);
                    emitter.onNext(0);
                } catch (Exception e) {
                    Log.e(TAG, "socket send failed: ");
                    // A failed send marks the channel disconnected, and later commands then fail
                    // at once with -1.
                    connectionLost();
                    e.printStackTrace();
                    emitter.onNext(-1);
                    // Only the failure path completes. The success path stays open, so the timeout
                    // below still fires later and decides whether a missing reply becomes a -505.
                    emitter.onComplete();
                }
            }
        }).timeout(timeOutSecond, TimeUnit.SECONDS).subscribeOn(Schedulers.newThread()).doOnDispose(new Action() {
            @Override
            public void run() throws Exception {
                // Runs only when the caller disposes the returned Disposable. After a reply or
                // another result has removed the callback, the remove fails and nothing is
                // reported.
                OnExecuteCMDResult theCallback = callbackRef.get();
                if (theCallback != null) {
                    if (waitReceiveResultList.remove(theCallback)) {
                        theCallback.onResult(-507, "用户取消");
                    }
                }
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableObserver<Integer>() {
            // Set once 0 is emitted, so the timeout handler can tell a send that never finished
            // from a reply that never came.
            boolean sendSucess = false;

            @Override
            public void onNext(Integer result) {
                // A negative item comes only from the failed-send path and reports -1. A zero
                // item, when no reply is expected, completes the request with 0 straight away.
                if (result < 0) {
                    OnExecuteCMDResult theCallback = callbackRef.get();
                    if (theCallback != null) {
                        if (waitReceiveResultList.remove(theCallback)) {
                            theCallback.onResult(-1, "发送指令失败");
                        }
                    }
                } else {
                    this.sendSucess = true;
                    if (!waitRespond) {
                        OnExecuteCMDResult theCallback = callbackRef.get();
                        if (theCallback != null) {
                            if (waitReceiveResultList.remove(theCallback)) {
                                theCallback.onResult(0, "发送指令成功，不接收返回数据");
                            }
                        }
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                // Only a TimeoutException reports. Any other error reaching here gives the
                // callback no result.
                if (e instanceof TimeoutException) {
                    OnExecuteCMDResult theCallback = callbackRef.get();
                    if (theCallback != null) {
                        if (waitReceiveResultList.remove(theCallback)) {
                            if (!this.sendSucess) {
                                theCallback.onResult(-504, "发送超时");
                            } else {
                                theCallback.onResult(-505, "接收超时");
                            }
                        }
                    }
                }
            }

            // Nothing to do here, because the failed-send path has already reported in onNext.
            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Asks for a reconnect when autoReconnect is on, then marks the channel disconnected. The
     * reconnect is requested before isConnected is cleared, because the check needs the old true
     * value.
     */
    private void connectionLost() {
        if (autoReconnect && isConnected) {
            mr100Devices.getConnectHandler().notifyReconnectCMD();
        }
        isConnected = false;
    }

    /**
     * Writes and flushes the whole request, then sleeps 100 ms while still holding the lock.
     * Back-to-back commands therefore leave at least 100 ms apart, and a reconnect waits for the
     * pause. No 0 terminator is added on sending, unlike the messages that arrive.
     */
    protected synchronized void socketSend(byte[] reqBytes) throws IOException {
        socket.getOutputStream().write(reqBytes);
        socket.getOutputStream().flush();
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the index to a preview size: 1 gives 1920x1080, 3 gives 640x480, and any other value
     * (0, 2, negatives) keeps 1280x720. The request is {"CMD": ordinal, "PARAM": {"width": w,
     * "height": h}} as ASCII bytes.
     */
    protected byte[] getReqVideoQualityBytes(int resolutionIndex) {
        int w = 1280;
        int h = 720;
        if (resolutionIndex == 1) {
            w = 1920;
            h = 1080;
        }
        // 标清640*480
        if (resolutionIndex == 3) {
            w = 640;
            h = 480;
        }

        JSONObject reqObject = new JSONObject();
        JSONObject paramObject = new JSONObject();
        try {
            reqObject.put(CMD, ImageTransferCmd.CMD_REQ_PREVIEW_RESOLUTION.ordinal());
            paramObject.put(PARAM_WIDTH, w);
            paramObject.put(PARAM_HEIGHT, h);
            reqObject.put(PARAM, paramObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return reqObject.toString().getBytes(StandardCharsets.US_ASCII);
    }

    @Override
    public boolean isVideoReversal() {
        return isVideoReversal;
    }

    /**
     * Holds Sensor_Param "angle" from the last parameter reply, and stays 0 until one is parsed.
     */
    public int wideLensFlag() {
        return wideLensFlag;
    }

    private volatile boolean isVideoReversal = false;
    private volatile int wideLensFlag = 0;
    public static final String RESULT = "RESULT";

    @Override
    public Cancelable setVideoQuality(boolean waitRespond, int timeOutSecond, int videoQualityIndex, OnExecuteCMDResult
            onExecuteCMDResult) {
        return setVideoQuality(waitRespond, 1500, timeOutSecond, videoQualityIndex, onExecuteCMDResult);
    }

    /**
     * First stores the index as the video default and asks the connect handler to drop video.
     * After beginDelay ms it sends the resolution request and, on any result including failures,
     * asks for video to reconnect before passing the result on. The request always waits for a
     * reply, whatever waitRespond says. The returned NothingCancel can't stop the delay or the
     * command.
     */
    public Cancelable setVideoQuality(boolean waitRespond, int beginDelay, int timeOutSecond, int videoQualityIndex, OnExecuteCMDResult
            onExecuteCMDResult) {
        mr100Devices.getVideoCommunicator().setVideoDefaultQuality(videoQualityIndex);
        mr100Devices.getConnectHandler().notifyDisconnectVideo();
        // The timer's Disposable is not kept, so the delayed send runs even if the caller loses
        // interest.
        Observable.timer(beginDelay, TimeUnit.MILLISECONDS).observeOn(Schedulers.newThread()).subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long aLong) throws Exception {
                byte[] reqVideoQualityBytes = getReqVideoQualityBytes(videoQualityIndex);
                excuteCMD(true, timeOutSecond, new OnExecuteCMDResult() {
                    @Override
                    public void onResult(int result, String resultStr) {
                        mr100Devices.getConnectHandler().notifyConnectVideo();
                        if (onExecuteCMDResult != null) {
                            onExecuteCMDResult.onResult(result, resultStr);
                        }
                    }
                }, reqVideoQualityBytes, ImageTransferCmd.CMD_REQ_PREVIEW_RESOLUTION);
            }
        });
        return new NothingCancel();
    }

    @Override
    public Cancelable getFirmwareVersion(boolean waitRespond, int timeOutSecond, OnExecuteCMDResult
            onExecuteCMDResult) {
        if (!TextUtils.isEmpty(firmwareVersion)) {
            if (onExecuteCMDResult != null) {
                onExecuteCMDResult.onResult(0, firmwareVersion);
            }
            return new NothingCancel();
        }
        DisposableObserver<Long> disposable = new DisposableObserver<Long>() {

            @Override
            public void onNext(Long aLong) {
                if (!TextUtils.isEmpty(firmwareVersion)) {
                    if (onExecuteCMDResult != null) {
                        onExecuteCMDResult.onResult(0, firmwareVersion);
                    }
                    // Disposing from inside onNext does not call onComplete, so the callback gets
                    // just this one result.
                    dispose();
                    return;
                }
                if (aLong >= timeOutSecond) {
                    if (onExecuteCMDResult != null) {
                        onExecuteCMDResult.onResult(-1, "");
                    }
                    dispose();
                }
            }

            @Override
            public void onError(Throwable e) {
                if (onExecuteCMDResult != null) {
                    onExecuteCMDResult.onResult(-1, "");
                }
            }

            @Override
            public void onComplete() {
                if (onExecuteCMDResult != null) {
                    onExecuteCMDResult.onResult(-1, "");
                }
            }
        };
        Observable.interval(1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(disposable);
        return new Disposable2Cancelable(disposable);
    }

    @Override
    public Cancelable getDevicesMACString(boolean waitRespond, int timeOutSecond, OnExecuteCMDResult
            onExecuteCMDResult) {
        if (!TextUtils.isEmpty(devicesMac)) {
            if (onExecuteCMDResult != null) {
                onExecuteCMDResult.onResult(0, devicesMac);
            }
            return new NothingCancel();
        }
        DisposableObserver<Long> disposable = new DisposableObserver<Long>() {

            @Override
            public void onNext(Long aLong) {
                if (!TextUtils.isEmpty(devicesMac)) {
                    if (onExecuteCMDResult != null) {
                        onExecuteCMDResult.onResult(0, devicesMac);
                    }
                    dispose();
                    return;
                }
                if (aLong >= timeOutSecond) {
                    if (onExecuteCMDResult != null) {
                        onExecuteCMDResult.onResult(-1, "");
                    }
                    dispose();
                    return;
                }
                // ask the device again until the MAC arrives
                getDeviceParam();
            }

            @Override
            public void onError(Throwable e) {
                if (onExecuteCMDResult != null) {
                    onExecuteCMDResult.onResult(-1, "");
                }
            }

            @Override
            public void onComplete() {
                if (onExecuteCMDResult != null) {
                    onExecuteCMDResult.onResult(-1, "");
                }
            }
        };
        Observable.interval(1, 1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(disposable);
        return new Disposable2Cancelable(disposable);
    }

    /**
     * Filled from Wifi_Param "mac" in the parameter reply and also handed to the video
     * communicator.
     */
    private String devicesMac;
    /**
     * Empty until a parameter reply carries "FirmWare", and getFirmwareVersion treats empty as
     * unknown.
     */
    public volatile String firmwareVersion = "";

    /**
     * JSON keys of the command protocol. Every request carries CMD as a command ordinal and PARAM
     * as either a number or an object.
     */
    public static final String CMD = "CMD";
    public static final String PARAM = "PARAM";
    public static final String YEAR = "YEAR";
    public static final String MONTH = "MONTH";
    public static final String DAY = "DAY";
    public static final String HOUR = "HOUR";
    public static final String MINUTE = "MINUTE";
    public static final String SECOND = "SECOND";
    public static final String PARAM_WIDTH = "width";
    public static final String PARAM_HEIGHT = "height";

    /**
     * Sends {"CMD": ordinal, "PARAM": frameRate}. A null Disposable from a not-connected call is
     * still wrapped and returned.
     */
    public Cancelable setFrameRate(boolean waitRespond, int frameRate, int timeOutSecond, OnExecuteCMDResult
            onExecuteCMDResult) {
        Disposable disposable = excuteCMD(waitRespond, timeOutSecond, onExecuteCMDResult, createJson(ImageTransferCmd.SET_FRAME_RATE.ordinal(), frameRate).getBytes(StandardCharsets.US_ASCII), ImageTransferCmd.SET_FRAME_RATE);
        return new Disposable2Cancelable(disposable);
    }

    @Override
    public Cancelable rotateVideo(boolean waitRespond, int timeOutSecond, boolean isVideoReversal, OnExecuteCMDResult
            onExecuteCMDResult) {
        // The local flag changes before the send, so isVideoReversal shows the requested state
        // even if the command fails. The next parameter reply overwrites it from the device.
        this.isVideoReversal = isVideoReversal;
        Disposable disposable = excuteCMD(waitRespond, timeOutSecond, onExecuteCMDResult, createJson(ImageTransferCmd.CMD_REQ_FLIP_SET.ordinal(), isVideoReversal ? 1 : 0).getBytes(StandardCharsets.US_ASCII), ImageTransferCmd.CMD_REQ_FLIP_SET);
        return new Disposable2Cancelable(disposable);
    }

    /**
     * PARAM carries the ssid. The request always waits for a reply, with a fixed 5-second timeout.
     */
    public Cancelable setWiFiConfig(String ssid, String password, String extra1, String extra2, OnExecuteCMDResult
            onExecuteCMDResult) {
        JSONObject reqObject = new JSONObject();
        try {
            reqObject.put(CMD, ImageTransferCmd.CMD_REQ_NET_SSID.ordinal());
            JSONObject paramObject = new JSONObject();
            paramObject.put("ssid", ssid);
            reqObject.put(PARAM, paramObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Disposable disposable = excuteCMD(true, 5, onExecuteCMDResult, reqObject.toString().getBytes(StandardCharsets.US_ASCII), ImageTransferCmd.CMD_REQ_NET_SSID);
        return new Disposable2Cancelable(disposable);
    }

    @Override
    public Cancelable switchCamera(boolean waitRespond, int timeOutSecond, boolean isMainCamera, OnExecuteCMDResult
            onExecuteCMDResult) {
        ((MR100VideoCommunicator) mr100Devices.getVideoCommunicator()).setPauseVideoForAWhile(true);
        mr100Devices.getConnectHandler().notifyDisconnectVideo();
        Observable.timer(1500, TimeUnit.MILLISECONDS).observeOn(Schedulers.newThread()).subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long aLong) throws Exception {
                byte[] bytes = createJson(ImageTransferCmd.CMD_SWICH_CAMERA.ordinal(), !isMainCamera ? 1 : 0).getBytes(StandardCharsets.US_ASCII);
                excuteCMD(true, timeOutSecond, new OnExecuteCMDResult() {
                    @Override
                    public void onResult(int result, String resultStr) {
                        ((MR100VideoCommunicator) mr100Devices.getVideoCommunicator()).setPauseVideoForAWhile(false);
                        mr100Devices.getConnectHandler().notifyConnectVideo();
                        if (onExecuteCMDResult != null) {
                            onExecuteCMDResult.onResult(result, resultStr);
                        }
                    }
                }, bytes, ImageTransferCmd.CMD_SWICH_CAMERA);
            }
        });
        return new NothingCancel();
    }

    /**
     * Same sequence as the boolean overload, but sends the type value as given instead of mapping
     * a flag to 0 or 1.
     */
    public Cancelable switchCamera(boolean waitRespond, int timeOutSecond, int type, OnExecuteCMDResult
            onExecuteCMDResult) {
        ((MR100VideoCommunicator) mr100Devices.getVideoCommunicator()).setPauseVideoForAWhile(true);
        mr100Devices.getConnectHandler().notifyDisconnectVideo();
        Observable.timer(1500, TimeUnit.MILLISECONDS).observeOn(Schedulers.newThread()).subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long aLong) throws Exception {
                byte[] bytes = createJson(ImageTransferCmd.CMD_SWICH_CAMERA.ordinal(), type).getBytes(StandardCharsets.US_ASCII);
                excuteCMD(true, timeOutSecond, new OnExecuteCMDResult() {
                    @Override
                    public void onResult(int result, String resultStr) {
                        ((MR100VideoCommunicator) mr100Devices.getVideoCommunicator()).setPauseVideoForAWhile(false);
                        mr100Devices.getConnectHandler().notifyConnectVideo();
                        if (onExecuteCMDResult != null) {
                            onExecuteCMDResult.onResult(result, resultStr);
                        }
                    }
                }, bytes, ImageTransferCmd.CMD_SWICH_CAMERA);
            }
        });
        return new NothingCancel();
    }

    /**
     * Sends the same switch command at once, with no video pause, reconnect or delay, and can be
     * cancelled through its Disposable.
     */
    public Cancelable switchCameraYFW(boolean waitRespond, int timeOutSecond, int type, OnExecuteCMDResult
            onExecuteCMDResult) {
        Disposable disposable = excuteCMD(waitRespond, timeOutSecond, onExecuteCMDResult, createJson(ImageTransferCmd.CMD_SWICH_CAMERA.ordinal(), type).getBytes(StandardCharsets.US_ASCII), ImageTransferCmd.CMD_SWICH_CAMERA);
        return new Disposable2Cancelable(disposable);
    }

    /**
     * Sends the phone's local time. Calendar.MONTH counts from 0, so March gives 2 and is sent as
     * 3. HOUR_OF_DAY is the 24-hour hour, so 3 pm is sent as 15.
     */
    public Cancelable syncDevicesTime(boolean waitRespond, int timeOutSecond, OnExecuteCMDResult onExecuteCMDResult) {
        JSONObject reqObject = new JSONObject();
        JSONObject paramObject = new JSONObject();
        Calendar calendar = Calendar.getInstance();
        try {
            reqObject.put(CMD, ImageTransferCmd.CMD_REQ_DATE_TIME_SET.ordinal());
            paramObject.put(YEAR, calendar.get(Calendar.YEAR));
            paramObject.put(MONTH, calendar.get(Calendar.MONTH) + 1);
            paramObject.put(DAY, calendar.get(Calendar.DAY_OF_MONTH));

            paramObject.put(HOUR, calendar.get(Calendar.HOUR_OF_DAY));
            paramObject.put(MINUTE, calendar.get(Calendar.MINUTE));
            paramObject.put(SECOND, calendar.get(Calendar.SECOND));
            reqObject.put(PARAM, paramObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Disposable disposable = excuteCMD(waitRespond, timeOutSecond, onExecuteCMDResult, reqObject.toString().getBytes(StandardCharsets.US_ASCII),
                ImageTransferCmd.CMD_REQ_DATE_TIME_SET);
        return new Disposable2Cancelable(disposable);
    }

    /**
     * Sends hw_mode "a" and the channel as a string, so channel 149 goes out as "149".
     */
    public Cancelable setWiFiChannelQuickly(boolean waitRespond, int timeOutSecond, int channel, OnExecuteCMDResult
            onExecuteCMDResult) {
        JSONObject reqObject = new JSONObject();
        try {
            reqObject.put(CMD, ImageTransferCmd.SET_WIFI_CHANNEL_QUICKLY.ordinal());
            JSONObject paramObject = new JSONObject();
            paramObject.put("hw_mode", "a");
            paramObject.put("channel", "" + channel);
            reqObject.put(PARAM, paramObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Disposable disposable = excuteCMD(waitRespond, timeOutSecond, onExecuteCMDResult, reqObject.toString().getBytes(StandardCharsets.US_ASCII), ImageTransferCmd.SET_WIFI_CHANNEL_QUICKLY);
        return new Disposable2Cancelable(disposable);

    }

    /**
     * PARAM is -1, which this request sends in place of a value.
     */
    public Cancelable scanWiFiChannel(boolean waitRespond, int timeOutSecond, OnExecuteCMDResult
            onExecuteCMDResult) {
        Disposable disposable = excuteCMD(waitRespond, timeOutSecond, onExecuteCMDResult, createJson(ImageTransferCmd.SCAN_WIFI_CHANNEL.ordinal(), -1).getBytes(StandardCharsets.US_ASCII), ImageTransferCmd.SCAN_WIFI_CHANNEL);
        return new Disposable2Cancelable(disposable);
    }

    public Cancelable getWiFiChannelScore(boolean waitRespond, int timeOutSecond, OnExecuteCMDResult
            onExecuteCMDResult) {
        Disposable disposable = excuteCMD(waitRespond, timeOutSecond, onExecuteCMDResult, createJson(ImageTransferCmd.GET_WIFI_CHANNEL_SCORE.ordinal(), -1).getBytes(StandardCharsets.US_ASCII), ImageTransferCmd.GET_WIFI_CHANNEL_SCORE);
        return new Disposable2Cancelable(disposable);
    }

    /**
     * Writes photos arriving on the photo channel according to each call's state. 2 opens a new
     * file at the path the photo callback supplies, 0 appends, 1 appends, flushes and closes, and
     * -1 aborts. fileOutputStream carries the open file from one call to the next, so calls have
     * to arrive one after another.
     */
    private final MR100JPGReceiver.OnReceiveJPGListener receiveJPGListener = new MR100JPGReceiver.OnReceiveJPGListener() {

        FileOutputStream fileOutputStream;

        @Override
        public void onReceive(byte[] buf, int progress, int state) {
            // An abort closes and deletes the half-written file and reports -1 with false. With no
            // file open, -1 does nothing and is not passed on below.
            if (state == -1) {
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    fileOutputStream = null;
                    File file = new File(jpgPath);
                    if (file.exists()) {
                        file.delete();
                    }
                    if (onReceiveRemotePhotoCallback != null) {
                        onReceiveRemotePhotoCallback.onReceive(-1, false, jpgPath);
                    }
                }
            } else if (state == 0) {    //接收到正常包
                // When the first packet could not open a file, the stream is still null, so later
                // data packets write nothing yet are still reported below.
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.write(buf);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else if (state == 2) {    //接收到首包
                // Without a photo callback the path is an empty string. When the file can't be
                // created the exception is caught and the stream stays null.
                if (onReceiveRemotePhotoCallback != null) {
                    jpgPath = onReceiveRemotePhotoCallback.generatePhotoFileName();
                } else {
                    jpgPath = "";
                }
                File file = new File(jpgPath);
                try {
                    file.createNewFile();
                    fileOutputStream = new FileOutputStream(file);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (state == 1) {    //接收到末包
                // On success the stream is cleared, so a stray packet after the last one writes
                // nothing.
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.write(buf);
                        fileOutputStream.flush();
                        fileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A photo that could not be written ends as an abort: deleted, -1.
                        onReceive(buf, progress, -1);
                        return;
                    }
                    fileOutputStream = null;
                }
            }
            // Every state except -1 is passed on with its progress. The second argument is true
            // only for the last packet.
            if (onReceiveRemotePhotoCallback != null && state != -1) {
                onReceiveRemotePhotoCallback.onReceive(progress, state == 1, jpgPath);
            }
        }
    };
    /**
     * Set by each first packet and reported with every progress call. Volatile because other
     * threads read it.
     */
    volatile String jpgPath = "";

    @Override
    public Cancelable sendReceiveRemotePhotoCMD() {
        return remoteTakePhoto(false, 5, null);
    }

    @Override
    public Cancelable remoteStartRecord(boolean waitRespond, int timeOutSecond, OnExecuteCMDResult
            onExecuteCMDResult) {
        Disposable disposable = excuteCMD(waitRespond, timeOutSecond, onExecuteCMDResult, createJson(ImageTransferCmd.CMD_REQ_VID_ENC_START.ordinal(), -1).getBytes(StandardCharsets.US_ASCII), ImageTransferCmd.CMD_REQ_VID_ENC_START);
        return new Disposable2Cancelable(disposable);
    }

    @Override
    public Cancelable remoteStopRecord(boolean waitRespond, int timeOutSecond, OnExecuteCMDResult
            onExecuteCMDResult) {
        Disposable disposable = excuteCMD(waitRespond, timeOutSecond, onExecuteCMDResult, createJson(ImageTransferCmd.CMD_REQ_VID_ENC_STOP.ordinal(), -1).getBytes(StandardCharsets.US_ASCII), ImageTransferCmd.CMD_REQ_VID_ENC_STOP);
        return new Disposable2Cancelable(disposable);
    }

    @Override
    public Cancelable remoteTakePhoto(boolean waitRespond, int timeOutSecond, OnExecuteCMDResult
            onExecuteCMDResult) {
        // One photo with no delay.
        return remoteTakePhoto(waitRespond, timeOutSecond, 1, 0, onExecuteCMDResult);
    }

    @Override
    public Cancelable remoteTakePhoto(boolean waitRespond, int timeOutSecond, int num, int delay, OnExecuteCMDResult
            onExecuteCMDResult) {
        JSONObject reqObject = new JSONObject();
        JSONObject paramObject = new JSONObject();
        try {
            reqObject.put(CMD, ImageTransferCmd.CMD_REQ_VID_ENC_CAPTURE.ordinal());
            paramObject.put("num", num);
            paramObject.put("delay", delay);
            reqObject.put(PARAM, paramObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Disposable disposable = excuteCMD(waitRespond, timeOutSecond, onExecuteCMDResult, reqObject.toString().getBytes(StandardCharsets.US_ASCII),
                ImageTransferCmd.CMD_REQ_VID_ENC_CAPTURE);
        return new Disposable2Cancelable(disposable);
    }

    @Override
    public Cancelable getRemoteSDCardStatus(boolean waitRespond, int timeOutSecond, OnExecuteCMDResult onExecuteCMDResult) {
        byte[] bytes = createJson(ImageTransferCmd.CMD_REQ_SYS_PARAM_GET.ordinal(), -1).getBytes(StandardCharsets.US_ASCII);
        Disposable disposable = excuteCMD(waitRespond, timeOutSecond, new OnExecuteCMDResult() {
            @Override
            public void onResult(int result, String resultStr) {
                if (result >= 0) {
                    try {
                        JSONObject msgObject = new JSONObject(resultStr);
                        JSONObject param = new JSONObject(msgObject.getString(PARAM));
                        try {
                            JSONObject M_CARD = new JSONObject(param.getString("M_CARD"));
                            SDCardState = M_CARD.getInt("online") == 1 ? 1 : 0;
                            SDFreeSpace = M_CARD.getLong("freeSpace");
                            SDUsedSpace = M_CARD.getLong("usedSpace");
                            SDTotalSpace = M_CARD.getLong("totalSpace");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (onExecuteCMDResult != null) {
                    onExecuteCMDResult.onResult(result, resultStr);
                }
            }
        }, bytes, ImageTransferCmd.CMD_REQ_SYS_PARAM_GET);
        return new Disposable2Cancelable(disposable);
    }

    /**
     * Asks for the system parameters with a 15-second timeout and copies the reply into the cached
     * fields. Each section has its own try, so a missing key skips only that field. "client" is
     * read after "Client", so the lower-case value wins when both are present. A failed request
     * changes nothing.
     */
    private void getDeviceParam() {
        byte[] bytes = createJson(ImageTransferCmd.CMD_REQ_SYS_PARAM_GET.ordinal(), -1).getBytes(StandardCharsets.US_ASCII);
        excuteCMD(true, 15, new OnExecuteCMDResult() {
            @Override
            public void onResult(int result, String resultStr) {
                if (result < 0) {
                    return;
                }
                try {
                    JSONObject msgObject = new JSONObject(resultStr);
                    JSONObject param = new JSONObject(msgObject.getString(PARAM));
                    try {
                        JSONObject Wifi_Param = new JSONObject(param.getString("Wifi_Param"));
                        devicesMac = Wifi_Param.getString("mac");
                        // The MAC reaches the video communicator only when it is not empty.
                        if (!TextUtils.isEmpty(devicesMac)) {
                            mr100Devices.getVideoCommunicator().setMacString(devicesMac);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        JSONObject Sensor_Param = new JSONObject(param.getString("Sensor_Param"));
                        isVideoReversal = Sensor_Param.getInt("flip") != 0;
                        wideLensFlag = Sensor_Param.getInt("angle");
                        flowX = Sensor_Param.getInt("flow_x");
                        flowY = Sensor_Param.getInt("flow_y");
                        flowSensitivity = Sensor_Param.getInt("flow_sensitivity");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        clientName = param.getString("Client");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        clientName = param.getString("client");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        videoFlag = param.getString("video_flag");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        flowProtocol = param.getString("flow_protocol");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        String app_flag_base64 = param.getString("app_flag");
                        // Decoded only when present and not empty. Otherwise app_flag keeps its
                        // last value, which is null at first.
                        if (!TextUtils.isEmpty(app_flag_base64)) {
                            app_flag = Base64.decode(app_flag_base64.getBytes(StandardCharsets.US_ASCII), Base64.DEFAULT);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        firmwareVersion = param.getString("FirmWare");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        JSONObject M_CARD = new JSONObject(param.getString("M_CARD"));
                        SDCardState = M_CARD.getInt("online") == 1 ? 1 : 0;
                        SDFreeSpace = M_CARD.getLong("freeSpace");
                        SDUsedSpace = M_CARD.getLong("usedSpace");
                        SDTotalSpace = M_CARD.getLong("totalSpace");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, bytes, ImageTransferCmd.CMD_REQ_SYS_PARAM_GET);
    }

    /**
     * Builds the simple two-key request. createJson(5, -1) gives {"CMD":5,"PARAM":-1}.
     */
    public static String createJson(int cmd, int param) {
        JSONObject reqObject = new JSONObject();
        try {
            reqObject.put(CMD, cmd);
            reqObject.put(PARAM, param);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return reqObject.toString();
    }

    /**
     * 获取文件的MD5值
     */
    public static String getFileMD5(InputStream fileInputStream) {
        // Reads the stream in 1024-byte chunks and closes it at the end, so callers can't use it
        // afterwards. Any error returns null, which the caller puts into the JSON as is.
        byte[] buffer = new byte[1024];
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            int len;
            while ((len = fileInputStream.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            fileInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return bytesToHex(digest.digest());
    }

    /**
     * 将字节数组换成成16进制的字符串
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder md5str = new StringBuilder();
        int digital;
        for (byte aByte : bytes) {
            // Java bytes are signed, so adding 256 gives the unsigned value: -1 becomes 255 and
            // prints "ff". Values below 16 get a leading 0, so 10 prints "0a". A 16-byte digest
            // gives 32 hex characters.
            digital = aByte;
            if (digital < 0) {
                digital += 256;
            }
            if (digital < 16) {
                md5str.append("0");
            }
            md5str.append(Integer.toHexString(digital));
        }
        return md5str.toString();
    }

    @Override
    public Cancelable getRemoteRecordFileList(boolean waitRespond, int timeOutSecond, int maxCount, String beginDate, OnExecuteCMDResult
            onExecuteCMDResult) {
        return getRemoteRecordFileListByDirectory(waitRespond, timeOutSecond, "/mnt/video/", maxCount, beginDate, onExecuteCMDResult);
    }

    /**
     * Connects over FTP on port 21, logs in, lists the directory and keeps names ending in ".mp4"
     * in any letter case. Each name is the directory plus the file name, so the directory must end
     * with "/": "/mnt/video/" + "A.MP4" gives "/mnt/video/A.MP4". On success the callback gets the
     * Gson JSON of the list, which string2RemoteVideoFiles reads back. Callbacks run on the FTP
     * thread, not the main thread.
     */
    public Cancelable getRemoteRecordFileListByDirectory(boolean waitRespond, int timeOutSecond, final String dircetory, int maxNumber, String beginDate, OnExecuteCMDResult
            onExecuteCMDResult) {
        Disposable disposable = Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) throws Exception {
                FTPClient ftpClient = new FTPClient();
                try {
                    ftpClient.connect(mr100Devices.getDevicesIP(), 21);
                } catch (Exception e) {
                    e.printStackTrace();
                    onFinish(emitter, -1, "connect fail");
                    return;
                }
                if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
                    ftpClient.disconnect();
                    onFinish(emitter, -1, "connect fail");
                    return;
                }
                try {
                    boolean loginSuccess = ftpClient.login("FTP_USER_PLACEHOLDER", "FTP_PASSWORD_PLACEHOLDER");
                    ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                    ftpClient.enterLocalPassiveMode();
                    if (loginSuccess) {
                        RemoteVideoFiles remoteVideoFiles = new RemoteVideoFiles();
                        List<RemoteVideoFiles.RemoteVideoFilesBean> beanList = remoteVideoFiles.getRemote_video_files();
                        String ftpPath = dircetory;
                        FTPFile[] files = ftpClient.listFiles(ftpPath);
                        int fileCountToScan = files.length;
                        for (int i = 0; i < fileCountToScan; i++) {
                            if (files[i].getName().toLowerCase().endsWith(".mp4")) {
                                RemoteVideoFiles.RemoteVideoFilesBean tmpBean = new RemoteVideoFiles.RemoteVideoFilesBean();
                                tmpBean.setVideo_name(ftpPath + files[i].getName());
                                beanList.add(tmpBean);
                            }
                        }
                        // Cancellation is checked only after the listing, so a cancel during the
                        // listing still waits for it to finish.
                        if (emitter.isDisposed()) {
                            onFinish(emitter, -1, "cancel by user");
                        } else {
                            onFinish(emitter, 0, new Gson().toJson(remoteVideoFiles));
                        }
                    } else {
                        onFinish(emitter, -1, "userName or password error");
                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                    onFinish(emitter, -1, "store file error");
                } finally {
                    // Logout and disconnect run on every path after a good connect, including a
                    // failed login.
                    ftpClient.logout();
                    ftpClient.disconnect();
                }
            }

            // Reports first and then completes the emitter. After a dispose the completion has no
            // effect, but the callback is still called.
            protected void onFinish(ObservableEmitter<Object> emitter, int code, String msg) {
                if (onExecuteCMDResult != null) {
                    onExecuteCMDResult.onResult(code, msg);
                }
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.newThread()).subscribe();
        return new Disposable2Cancelable(disposable);
    }

    @Override
    public Cancelable getRemotePicFileList(boolean waitRespond, int timeOutSecond, int maxCount, String beginDate, OnExecuteCMDResult
            onExecuteCMDResult) {
        Disposable disposable = Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) throws Exception {
                FTPClient ftpClient = new FTPClient();
                try {
                    ftpClient.connect(mr100Devices.getDevicesIP(), 21);
                } catch (Exception e) {
                    e.printStackTrace();
                    onFinish(emitter, -1, "connect fail");
                    return;
                }
                if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
                    ftpClient.disconnect();
                    onFinish(emitter, -1, "connect fail");
                    return;
                }
                try {
                    boolean loginSuccess = ftpClient.login("FTP_USER_PLACEHOLDER", "FTP_PASSWORD_PLACEHOLDER");
                    ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                    ftpClient.enterLocalPassiveMode();
                    if (loginSuccess) {
                        RemotePicFiles remotePicFiles = new RemotePicFiles();
                        List<RemotePicFiles.RemotePicFilesBean> beanList = remotePicFiles.getRemote_pic_files();
                        String ftpPath = "/mnt/photo/";
                        FTPFile[] files = ftpClient.listFiles(ftpPath);
                        int fileCountToScan = files.length;
                        for (int i = 0; i < fileCountToScan; i++) {
                            if (files[i].getName().toLowerCase().endsWith(".jpg")) {
                                RemotePicFiles.RemotePicFilesBean tmpBean = new RemotePicFiles.RemotePicFilesBean();
                                tmpBean.setPic_name(ftpPath + files[i].getName());
                                tmpBean.setWebPath(ftpPath + files[i].getName());
                                beanList.add(tmpBean);
                            }
                        }
                        if (emitter.isDisposed()) {
                            onFinish(emitter, -1, "cancel by user");
                        } else {
                            onFinish(emitter, 0, new Gson().toJson(remotePicFiles));
                        }
                    } else {
                        onFinish(emitter, -1, "userName or password error");
                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                    onFinish(emitter, -1, "store file error");
                } finally {
                    ftpClient.logout();
                    ftpClient.disconnect();
                }
            }

            protected void onFinish(ObservableEmitter<Object> emitter, int code, String msg) {
                if (onExecuteCMDResult != null) {
                    onExecuteCMDResult.onResult(code, msg);
                }
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.newThread()).subscribe();
        return new Disposable2Cancelable(disposable);
    }

    @Override
    public Cancelable downloadRemoteRecordFile(boolean waitRespond, int timeOutSecond, String remoteFile, String localSavePath,
                                               OnExecuteCMDResult
                                                       onExecuteCMDResult) {
        return downloadFile(timeOutSecond, remoteFile, localSavePath, onExecuteCMDResult);
    }

    @Override
    public Cancelable downloadRemotePicFile(boolean waitRespond, int timeOutSecond, String remoteFile, String localSavePath,
                                            OnExecuteCMDResult
                                                    onExecuteCMDResult) {
        return downloadFile(timeOutSecond, remoteFile, localSavePath, onExecuteCMDResult);
    }

    /**
     * Logs in over FTP on port 21, streams the remote file into localSavePath in 1024-byte chunks,
     * and creates missing parent folders first. A path without File.separator makes substring(0,
     * -1) throw, which is caught and reported as "store file error". So is a null stream from
     * retrieveFileStream. A cancel is checked between chunks, deletes the partial file and reports
     * -1.
     */
    private Disposable2Cancelable downloadFile(int timeOutSecond, String remoteFile, String localSavePath, OnExecuteCMDResult
            onExecuteCMDResult) {
        Disposable disposable = Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) throws Exception {
                FTPClient ftpClient = new FTPClient();
                try {
                    ftpClient.connect(mr100Devices.getDevicesIP(), 21);
                } catch (Exception e) {
                    e.printStackTrace();
                    onFinish(emitter, -1, "connect fail");
                    return;
                }
                if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
                    ftpClient.disconnect();
                    onFinish(emitter, -1, "connect fail");
                    return;
                }
                InputStream inputStream = null;
                FileOutputStream fo = null;
                try {
                    boolean loginSuccess = ftpClient.login("FTP_USER_PLACEHOLDER", "FTP_PASSWORD_PLACEHOLDER");
                    ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                    ftpClient.enterLocalPassiveMode();
                    if (loginSuccess) {
                        inputStream = ftpClient.retrieveFileStream(remoteFile);

                        File filePath = new File(localSavePath.substring(0, localSavePath.lastIndexOf(File.separator)));
                        if (!filePath.exists()) {
                            filePath.mkdirs();
                        }
                        File file = new File(localSavePath);
                        fo = new FileOutputStream(file);
                        byte[] buffer = new byte[1024];
                        int read;
                        while ((read = inputStream.read(buffer)) != -1) {
                            // Breaking out here leaves the rest of the remote stream unread, and
                            // the disposed check below turns it into a cancel.
                            if (emitter.isDisposed()) {
                                break;
                            }
                            fo.write(buffer, 0, read);
                        }
                        inputStream.close();
                        fo.close();
                        if (emitter.isDisposed()) {
                            file.delete();
                            onFinish(emitter, -1, "cancel by user");
                        } else {
                            onFinish(emitter, 0, localSavePath);
                        }
                    } else {
                        onFinish(emitter, -1, "userName or password error");
                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                    onFinish(emitter, -1, "store file error");
                } finally {
                    // A failed read or write leaves both streams open: close them here.
                    Util.closeQuietly(inputStream);
                    Util.closeQuietly(fo);
                    ftpClient.logout();
                    ftpClient.disconnect();
                }
            }

            protected void onFinish(ObservableEmitter<Object> emitter, int code, String msg) {
                if (onExecuteCMDResult != null) {
                    onExecuteCMDResult.onResult(code, msg);
                }
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.newThread()).subscribe();
        return new Disposable2Cancelable(disposable);
    }

    @Override
    public Cancelable deleteRemoteRecordFile(boolean waitRespond, int timeOutSecond, String remoteFile, OnExecuteCMDResult
            onExecuteCMDResult) {
        return deleteFile(timeOutSecond, remoteFile, onExecuteCMDResult);
    }

    @Override
    public Cancelable deleteRemotePicFile(boolean waitRespond, int timeOutSecond, String remoteFile, OnExecuteCMDResult
            onExecuteCMDResult) {
        return deleteFile(timeOutSecond, remoteFile, onExecuteCMDResult);
    }

    /**
     * Logs in over FTP on port 21 and asks the server to delete remoteFile. Once logged in it
     * reports 0 with an empty message. An exception reports "delete file error".
     */
    private Disposable2Cancelable deleteFile(int timeOutSecond, String remoteFile, OnExecuteCMDResult
            onExecuteCMDResult) {
        Disposable disposable = Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) throws Exception {
                FTPClient ftpClient = new FTPClient();
                try {
                    ftpClient.connect(mr100Devices.getDevicesIP(), 21);
                } catch (Exception e) {
                    e.printStackTrace();
                    onFinish(emitter, -1, "connect fail");
                    return;
                }
                if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
                    ftpClient.disconnect();
                    onFinish(emitter, -1, "connect fail");
                    return;
                }
                try {
                    boolean loginSuccess = ftpClient.login("FTP_USER_PLACEHOLDER", "FTP_PASSWORD_PLACEHOLDER");
                    ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                    ftpClient.enterLocalPassiveMode();
                    if (loginSuccess) {
                        ftpClient.deleteFile(remoteFile);
                        onFinish(emitter, 0, "");
                    } else {
                        onFinish(emitter, -1, "userName or password error");
                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                    onFinish(emitter, -1, "delete file error");
                } finally {
                    ftpClient.logout();
                    ftpClient.disconnect();
                }
            }

            protected void onFinish(ObservableEmitter<Object> emitter, int code, String msg) {
                if (onExecuteCMDResult != null) {
                    onExecuteCMDResult.onResult(code, msg);
                }
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.newThread()).subscribe();
        return new Disposable2Cancelable(disposable);
    }

    @Override
    public RemoteVideoFiles string2RemoteVideoFiles(String jsonString) {
        try {
            return new Gson().fromJson(jsonString, RemoteVideoFiles.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public RemotePicFiles string2RemotePicFiles(String jsonString) {
        try {
            return new Gson().fromJson(jsonString, RemotePicFiles.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Cancelable getRemoteSDCardStatus(final int timeOutSecond, final OnSDStatesCallback onSDStatesCallback) {
        return getRemoteSDCardStatus(true, timeOutSecond, new OnExecuteCMDResult() {
            @Override
            public void onResult(int result, String resultStr) {
                if (onSDStatesCallback != null) {
                    if (SDCardState == 1) {
                        onSDStatesCallback.onResult(result, 7, SDTotalSpace, SDFreeSpace);
                    } else {
                        onSDStatesCallback.onResult(result, 0, 0, 0);
                    }
                }
            }
        });
    }

    /**
     * The SD figures are filled from M_CARD by both getDeviceParam and getRemoteSDCardStatus.
     */
    public long SDTotalSpace;
    public long SDFreeSpace;
    public long SDUsedSpace;
    public String clientName = "";
    public String videoFlag = "";
    public String flowProtocol = "";
    /**
     * The three flow values stay -404 until a parameter reply with Sensor_Param is parsed.
     */
    public int flowX = -404;
    public int flowY = -404;
    public int flowSensitivity = -404;

    /**
     * Base64-decoded bytes of "app_flag", and null until a reply carries a value that is not
     * empty.
     */
    public byte[] app_flag = null;

    @Override
    public Cancelable formatSDCard(int timeOutSecond, OnExecuteCMDResult onExecuteCMDResult) {
        JSONObject reqObject = new JSONObject();
        JSONObject paramObject = new JSONObject();
        try {
            reqObject.put(CMD, ImageTransferCmd.CMD_REQ_FORMAT.ordinal());
            paramObject.put("filesystem", 1);
            reqObject.put(PARAM, paramObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Disposable disposable = excuteCMD(true, timeOutSecond, onExecuteCMDResult, reqObject.toString().getBytes(StandardCharsets.US_ASCII),
                ImageTransferCmd.CMD_REQ_FORMAT);
        return new Disposable2Cancelable(disposable);
    }

    @Override
    public Cancelable getAbnormalFlightRecordFileList(int timeOutSecond, final CMDCommunicator.OnRecordFileCallback onRecordFileCallback) {
        return getRemoteRecordFileListByDirectory(true, timeOutSecond, "/mnt/abnormal_flight/", 10000, null, new OnExecuteCMDResult() {
            @Override
            public void onResult(int result, String resultStr) {
                if (onRecordFileCallback != null) {
                    List<String> fileList = new ArrayList<>();
                    RemoteVideoFiles remoteVideoFiles = string2RemoteVideoFiles(resultStr);
                    if (remoteVideoFiles != null) {
                        for (int i = 0; i < remoteVideoFiles.getRemote_video_files().size(); i++) {
                            fileList.add(remoteVideoFiles.getRemote_video_files().get(i).getVideo_name());
                        }
                    }
                    onRecordFileCallback.onResult(result, fileList);
                    onRecordFileCallback.onResultExtra(result, remoteVideoFiles != null ? remoteVideoFiles.getRemote_video_files() : new ArrayList<>());
                }
            }
        });
    }

    @Override
    public Cancelable downloadRemoteRecordFile(int timeOutSecond, String remoteFile, String localSavePath, OnExecuteCMDResult onExecuteCMDResult) {
        return downloadRemoteRecordFile(true, timeOutSecond, remoteFile, localSavePath, onExecuteCMDResult);
    }

    @Override
    public Cancelable deleteRemoteRecordFile(int timeOutSecond, String remoteFile, OnExecuteCMDResult onExecuteCMDResult) {
        return deleteFile(timeOutSecond, remoteFile, onExecuteCMDResult);
    }

    @Override
    public Cancelable getFirmwareVersion(int timeOutSecond, OnExecuteCMDResult onExecuteCMDResult) {
        return getFirmwareVersion(true, timeOutSecond, onExecuteCMDResult);
    }

    /**
     * Opens the raw resource as the firmware stream. Computing the MD5 after the upload needs
     * reset, so it works only if that stream supports it.
     */
    public Cancelable uploadFirmware(Context context, int res, String version, OnExecuteCMDResult onExecuteCMDResult) {
        InputStream inputStream = context.getResources().openRawResource(res);
        return uploadFirmware(version, onExecuteCMDResult, inputStream);
    }

    /**
     * Uploads over FTP on port 2121 to /temp/<version>.zip and reports 0. It then rewinds the
     * stream, takes its MD5 and sends the update command with a 200-second timeout. The callback
     * can thus fire twice: 0 after the upload, and then the update's result. A reset that fails
     * after the 0 reports -1 with "store file error". Returns NothingCancel, so the upload can't
     * be stopped.
     */
    public Cancelable uploadFirmware(final String version, final OnExecuteCMDResult onExecuteCMDResult, final InputStream inputStream) {
        Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) throws Exception {
                FTPClient ftpClient = new FTPClient();
                try {
                    ftpClient.connect(mr100Devices.getDevicesIP(), 2121);
                } catch (Exception e) {
                    e.printStackTrace();
                    onFinish(emitter, -1, "connect fail");
                    return;
                }
                if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
                    ftpClient.disconnect();
                    onFinish(emitter, -1, "connect fail");
                    return;
                }
                // Login sits outside the try, so an exception here is not turned into a callback
                // result.
                boolean loginSuccess = ftpClient.login("FTP_USER_PLACEHOLDER", "FTP_PASSWORD_PLACEHOLDER");
                ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                ftpClient.enterLocalPassiveMode();
                if (loginSuccess) {
                    try {
                        boolean storeFile = ftpClient.storeFile("/temp/" + version + ".zip", inputStream);
                        if (storeFile) {
                            if (onExecuteCMDResult != null) {
                                onExecuteCMDResult.onResult(0, "upload success");
                            }

                            // rewind to compute the MD5 of the uploaded data
                            inputStream.reset();
                            JSONObject reqObject = new JSONObject();
                            try {
                                reqObject.put(CMD, ImageTransferCmd.CMD_REQ_FIRMWARE_UPDATE.ordinal());
                                JSONObject paramObject = new JSONObject();
                                paramObject.put("ver", version);
                                paramObject.put("md5", getFileMD5(inputStream));
                                paramObject.put("upload", 1);
                                reqObject.put(PARAM, paramObject);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // excuteCMD needs the command channel connected. When it isn't, -1
                            // comes back at once and reaches onFinish.
                            excuteCMD(true, 200, new OnExecuteCMDResult() {
                                        @Override
                                        public void onResult(int result, String resultStr) {
                                            // An update result of 0 is sent on as 1, so the caller
                                            // can tell update success from the upload's 0.
                                            // Negative codes such as -505 pass through unchanged.
                                            onFinish(emitter, result == 0 ? 1 : result, resultStr);
                                        }
                                    }, reqObject.toString().getBytes(StandardCharsets.US_ASCII),
                                    ImageTransferCmd.CMD_REQ_FIRMWARE_UPDATE);
                        } else {
                            onFinish(emitter, -1, "store file error");
                        }
                    } catch (Exception exp) {
                        exp.printStackTrace();
                        onFinish(emitter, -1, "store file error");
                    }
                } else {
                    onFinish(emitter, -1, "userName or password error");
                }
                // The update command goes over the command socket, so the FTP connection can close.
                ftpClient.disconnect();
            }

            protected void onFinish(ObservableEmitter<Object> emitter, int code, String msg) {
                if (onExecuteCMDResult != null) {
                    onExecuteCMDResult.onResult(code, msg);
                }
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.newThread()).subscribe();
        return new NothingCancel();
    }

    @Override
    public Cancelable uploadFirmware(int timeOutSecond, Context context, int res, String version, final OnUploadFirmwareCallback
            onUploadFirmwareCallback) {
        return uploadFirmware(context, res, version, new OnExecuteCMDResult() {
            @Override
            public void onResult(int result, String resultStr) {
                if (onUploadFirmwareCallback != null) {
                    if (result == 0) {
                        onUploadFirmwareCallback.onResult(result, 100, 2, "upload success");
                    } else if (result == 1) {
                        onUploadFirmwareCallback.onResult(result, 100, 3, "update success");
                    } else {
                        onUploadFirmwareCallback.onResult(result, 0, 5, "fail");
                    }
                }
            }
        });
    }

    @Override
    public Cancelable uploadFirmware(int timeOutSecond, String firmwareFilePath, String version, final OnUploadFirmwareCallback
            onUploadFirmwareCallback) {
        InputStream inputStream = null;
        File file = new File(firmwareFilePath);
        try {
            inputStream = new BufferedInputStream(new FileInputStream(file));
            inputStream.mark(20 * 1024 * 1024);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            if (onUploadFirmwareCallback != null) {
                onUploadFirmwareCallback.onResult(-1, 0, 0, "FileNotFoundException");
            }
            return new NothingCancel();
        }
        // Same mapping as the resource overload, except that failures pass on the core's message
        // instead of "fail".
        return uploadFirmware(version, new OnExecuteCMDResult() {
            @Override
            public void onResult(int result, String resultStr) {
                if (onUploadFirmwareCallback != null) {
                    if (result == 0) {
                        onUploadFirmwareCallback.onResult(result, 100, 2, "upload success");
                    } else if (result == 1) {
                        onUploadFirmwareCallback.onResult(result, 100, 3, "update success");
                    } else {
                        onUploadFirmwareCallback.onResult(result, 0, 5, resultStr);
                    }
                }
            }
        }, inputStream);
    }

    public void updateFirmware(boolean waitRespond, int timeOutSecond, int cmdType, int fwType, OnExecuteCMDResult onExecuteCMDResult) {

    }
}
