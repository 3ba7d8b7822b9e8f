/*
 * Builds a device object from a parameter string that must contain "mr100". It holds the address,
 * ports, format and flags that are exposed through getters. open parses the string once and
 * constructs the object, and updateParams later reparses new strings into the same instance. The
 * constructor applies the parameters before it creates the video, command and RxTx communicators,
 * each of which is given this object, and then registers all three through initConnectHandler.
 * close stops the RxTx heartbeat and disconnects the three communicators.
 */
package com.velnorel.mr100devices;

import android.text.TextUtils;

import com.velnorel.deviceshub.base.CMDCommunicator;
import com.velnorel.deviceshub.base.ConnectHandler;
import com.velnorel.deviceshub.base.Devices;
import com.velnorel.deviceshub.base.RxTxCommunicator;
import com.velnorel.deviceshub.base.VideoCommunicator;
import com.velnorel.live555.Live555RTSPClient;

import java.util.HashMap;

public class MR100Devices extends Devices {
    private static final String TAG = "MR100Devices";
    private final boolean isInitDevices = false;
    /**
     * This default address is replaced by any non-empty rtspip.
     */
    private String devicesIP = "192.168.201.1";
    private String format = null;

    /**
     * This default port is replaced by any non-empty rtspport.
     */
    private int rtspPort = 7070;
    private final int cmdPort = 6699;
    private final int receiveJPGPort = 40000;
    private final int rxtxPort = 50000;
    protected boolean rebootIfConnectFail = true;
    protected boolean connectJPGSocket = true;
    protected boolean encryptVideo = true;

    private final MR100VideoCommunicator mr100VideoCommunicator;
    private final MR100CMDCommunicator mr100CmdCommunicator;
    private final RxTxCommunicator mr100RxTxCommunicator;

    private MR100Devices(String rtspip, String rtspport, String rxTxMode, boolean rebootIfConnectFail,
                         boolean connectJPGSocket, boolean encryptVideo, String format) {
        setParams(rtspip, rtspport, rebootIfConnectFail, connectJPGSocket, encryptVideo, format);
        mr100VideoCommunicator = new MR100VideoCommunicator(this);
        mr100CmdCommunicator = new MR100CMDCommunicator(this);
        // Only the exact value "udp" selects the UDP RxTx implementation; a missing key or any
        // other value uses MR100RxTxCommunicator.
        if ("udp".equals(rxTxMode)) {
            mr100RxTxCommunicator = new MR100RxTxCommunicatorByUDP(this);
        } else {
            mr100RxTxCommunicator = new MR100RxTxCommunicator(this);
        }
        initConnectHandler(mr100VideoCommunicator, mr100CmdCommunicator, mr100RxTxCommunicator);
    }


    public static Devices open(String openParams) {
        // A string without "mr100" yields null, and no object is built.
        if (!openParams.contains("mr100")) {
            return null;
        }

        HashMap<String, String> paramsMap = getParamsFormURL(openParams);

        String rtspip = paramsMap.get("rtspip");
        String rtspport = paramsMap.get("rtspport");
        String rxTxMode = paramsMap.get("rxtxmode");//rxtx工作模式，为udp时使用UDP
        String temp = paramsMap.get("rebootifconnectfail");//连接失败时重启设备，默认true
        // Each flag defaults to true: only the exact text "false" turns it off. A missing key,
        // "true" or any other value leaves it on.
        boolean rebootIfConnectFail = !"false".equals(temp);
        if ("true".equals(temp)) {
            rebootIfConnectFail = true;
        }
        temp = paramsMap.get("connectjpgsocket");//是否连接jpg数据socket，默认true
        boolean connectJPGSocket = !"false".equals(temp);
        if ("true".equals(temp)) {
            connectJPGSocket = true;
        }
        temp = paramsMap.get("encryptvideo");//视频码流是否加密，默认true
        boolean encryptVideo = !"false".equals(temp);
        if ("true".equals(temp)) {
            encryptVideo = true;
        }
        String format = paramsMap.get("format");//视频格式h264或h265，默认h264
        // A missing format becomes "h264". setParams then stores null for any value other than
        // "h264" or "h265".
        if (format == null) {
            format = "h264";
        }
        return new MR100Devices(rtspip, rtspport, rxTxMode, rebootIfConnectFail, connectJPGSocket, encryptVideo, format);
    }

    public void tryInterruptInit() {
    }

    @Override
    public void updateParams(String openParams) {
        if (!openParams.contains("mr100")) {
            return;
        }
        HashMap<String, String> paramsMap = getParamsFormURL(openParams);
        // A missing or empty rtspip or rtspport keeps the current address or port, because
        // setParams ignores empty values.
        String rtspip = paramsMap.get("rtspip");

        String rtspport = paramsMap.get("rtspport");

        String temp = paramsMap.get("rebootifconnectfail");
        // Unlike open, this keeps the current setting for a missing or unrecognised value. "false"
        // turns the flag off and only "true" turns it back on. For example, with the flag already
        // false and no key given, it stays false.
        boolean rebootIfConnectFail = !"false".equals(temp) && this.rebootIfConnectFail;
        if ("true".equals(temp)) {
            rebootIfConnectFail = true;
        }
        temp = paramsMap.get("connectjpgsocket");
        boolean connectJPGSocket = !"false".equals(temp) && this.connectJPGSocket;
        if ("true".equals(temp)) {
            connectJPGSocket = true;
        }
        temp = paramsMap.get("encryptvideo");
        boolean encryptVideo = !"false".equals(temp) && this.encryptVideo;
        if ("true".equals(temp)) {
            encryptVideo = true;
        }
        String format = paramsMap.get("format");
        // Unlike the flags, a missing format resets to "h264" instead of keeping the current one.
        if (format == null) {
            format = "h264";
        }
        setParams(rtspip, rtspport, rebootIfConnectFail, connectJPGSocket, encryptVideo, format);
    }

    private void setParams(String rtspip, String rtspport, boolean rebootIfConnectFail,
                           boolean connectJPGSocket, boolean encryptVideo, String format) {
        if (!TextUtils.isEmpty(rtspip)) {
            devicesIP = rtspip;
        }
        if (!TextUtils.isEmpty(rtspport)) {
            // A non-numeric port makes Integer.valueOf throw NumberFormatException.
            rtspPort = Integer.valueOf(rtspport);
        }

        this.rebootIfConnectFail = rebootIfConnectFail;
        this.connectJPGSocket = connectJPGSocket;
        this.encryptVideo = encryptVideo;
        // Any other format, such as "mjpeg", is stored as null, and getFormat then returns null.
        if ("h264".equals(format) || "h265".equals(format)) {
            this.format = format;
        } else {
            this.format = null;
        }
    }

    protected synchronized int IfNeedInitDevices() {
        return 0;
    }

    @Override
    public VideoCommunicator getVideoCommunicator() {
        return mr100VideoCommunicator;
    }

    @Override
    public CMDCommunicator getCMDCommunicator() {
        return mr100CmdCommunicator;
    }

    @Override
    public RxTxCommunicator getRxTxCommunicator() {
        return mr100RxTxCommunicator;
    }

    @Override
    protected ConnectHandler getConnectHandler() {
        return super.getConnectHandler();
    }

    @Override
    public void close() {
        // The heartbeat is stopped first; then RxTx, video and command are disconnected, in that
        // order.
        mr100RxTxCommunicator.stopSendHeartBeatPackage();
        mr100RxTxCommunicator.disconnect();
        mr100VideoCommunicator.disconnect();
        mr100CmdCommunicator.disconnect();
    }

    @Override
    public boolean isRelease() {
        return true;
    }

    public String getDevicesIP() {
        return devicesIP;
    }

    public int getRtspPort() {
        return rtspPort;
    }

    public int getCmdPort() {
        return cmdPort;
    }

    public int getReceiveJPGPort() {
        return receiveJPGPort;
    }

    public String getFormat() {
        return format;
    }

    @Override
    public void bindInetAddress(String netIPAddress) {
        // A non-null address binds Live555RTSPClient to that interface, and null clears the
        // binding. The call is static and is not tied to this instance.
        if (netIPAddress != null) {
            Live555RTSPClient.bindInterfaceAddr(netIPAddress);
        } else {
            Live555RTSPClient.clearInterfaceAddr();
        }
    }

    public int getRxtxPort() {
        return rxtxPort;
    }

    @Override
    public String getDevicesFlag() {
        return "x80";
    }

    @Override
    public String getDevicesName() {
        return "mr100devices";
    }
}
