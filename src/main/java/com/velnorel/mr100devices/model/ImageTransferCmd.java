package com.velnorel.mr100devices.model;

/**
 * The MR100 command channel's commands. The ordinal is the CMD number on the wire, so the order
 * must not change (the drone stand-in uses this enum too).
 */
public enum ImageTransferCmd {
    /**
     * This is command 0 on the wire. New commands go only at the end; inserting or reordering
     * shifts every number after it.
     */
    CMD_REQ_SYS_PARAM_GET,
    CMD_REQ_DATE_TIME_SET,
    CMD_REQ_PREVIEW_RESOLUTION,
    SET_FRAME_RATE,
    CMD_REQ_FLIP_SET,
    CMD_REQ_NET_SSID,
    CMD_SWICH_CAMERA,
    CMD_REQ_VID_ENC_CAPTURE,
    CMD_REQ_VID_ENC_START,
    CMD_REQ_VID_ENC_STOP,
    CMD_REQ_FORMAT,
    CMD_REQ_FIRMWARE_UPDATE,
    SET_WIFI_CHANNEL_QUICKLY,
    SCAN_WIFI_CHANNEL,
    GET_WIFI_CHANNEL_SCORE
}
