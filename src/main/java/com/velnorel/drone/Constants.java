package com.velnorel.drone;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's settings (kept in SharedPreferences) and the folders its photos and videos go to.
 */
public class Constants {
    /**
     * Renaming the file or any key below drops the settings already saved under the old name.
     */
    private static final String PREFS_NAME = "drone_settings";
    private static final String KEY_RIGHT_HAND_MODE = "right_hand_mode";
    private static final String KEY_GRAVITY_SENSOR_MODE = "gravity_sensor_control_mode";
    private static final String KEY_1080P_PREVIEW = "1080p_preview";
    private static final String KEY_ROTATE_VIDEO = "rotate_video";
    private static final String KEY_ROTATE_DEGREE_180 = "rotate_degree_180";
    private static final String KEY_USER_INFO = "user_info";
    private static final String KEY_DEVICES_PARAMS = "devices_params";

    /** Without an rtspip, MR100Devices uses the drone's own address. */
    public static final String DEFAULT_DEVICES_PARAMS = "mr100devices";

    private static final String MEDIA_FOLDER = "MR100";

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getIsRightHandMode(Context context) {
        return prefs(context).getBoolean(KEY_RIGHT_HAND_MODE, false);
    }

    public static void setIsRightHandMode(Context context, boolean b) {
        prefs(context).edit().putBoolean(KEY_RIGHT_HAND_MODE, b).apply();
    }

    public static boolean getIsGravitySensorControlMode(Context context) {
        return prefs(context).getBoolean(KEY_GRAVITY_SENSOR_MODE, false);
    }

    public static boolean getIs1080PPreview(Context context) {
        return prefs(context).getBoolean(KEY_1080P_PREVIEW, false);
    }

    /** A pending request to rotate the video on the drone, sent once after connecting. */
    public static boolean getIsRotateVideo(Context context) {
        return prefs(context).getBoolean(KEY_ROTATE_VIDEO, false);
    }

    public static void setIsRotateVideo(Context context, boolean b) {
        prefs(context).edit().putBoolean(KEY_ROTATE_VIDEO, b).apply();
    }

    public static boolean getIsRotateDegree180(Context context) {
        return prefs(context).getBoolean(KEY_ROTATE_DEGREE_180, false);
    }

    public static void setIsRotateDegree180(Context context, boolean b) {
        prefs(context).edit().putBoolean(KEY_ROTATE_DEGREE_180, b).apply();
    }

    public static String getUserInfo(Context context) {
        // An empty string when nothing was ever saved.
        return prefs(context).getString(KEY_USER_INFO, "");
    }

    public static void setUserInfo(Context context, String info) {
        prefs(context).edit().putString(KEY_USER_INFO, info).apply();
    }

    /** The string handed to MR100Devices.open, e.g. "mr100devices?rtspip=127.0.0.1". */
    public static String getDevicesParams(Context context) {
        return prefs(context).getString(KEY_DEVICES_PARAMS, DEFAULT_DEVICES_PARAMS);
    }

    public static void setDevicesParams(Context context, String params) {
        // commit, not apply: the start sets this right before opening the drone
        prefs(context).edit().putString(KEY_DEVICES_PARAMS, params).commit();
    }

    public static String getPhotoPath(Context context) {
        return mediaDir(context, Environment.DIRECTORY_PICTURES);
    }

    public static String getVideoPath(Context context) {
        return mediaDir(context, Environment.DIRECTORY_MOVIES);
    }

    private static String mediaDir(Context context, String type) {
        // App-specific storage; null when external storage is not available.
        File base = context.getExternalFilesDir(type);
        if (base == null) {
            // No external storage mounted
            base = new File(context.getFilesDir(), type);
        }
        File dir = new File(base, MEDIA_FOLDER);
        // A failed mkdirs is only logged and the path is still returned, so the failure shows up
        // when a file is written there.
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e("Constants", "can't create " + dir);
        }
        // The path ends in Pictures/MR100 or Movies/MR100.
        return dir.getAbsolutePath();
    }

    public static String generatePicName(String dir) {
        // Gives a name of the form IMG_yyyyMMdd_HHmmss_SSS.jpg inside dir.
        return new File(dir, "IMG_" + timeStamp() + ".jpg").getAbsolutePath();
    }

    public static String generateVideoName(String dir) {
        return new File(dir, "VID_" + timeStamp() + ".mp4").getAbsolutePath();
    }

    // Milliseconds too, so two photos in the same second get different names.
    private static String timeStamp() {
        // A new formatter on each call, since SimpleDateFormat can't be shared between threads;
        // Locale.US keeps the digits ASCII in any user locale.
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
    }

    /** MediaStore RELATIVE_PATH of the app's photos. */
    public static String getPhotoRelativePath() {
        // E.g. "Pictures/MR100/", with the trailing slash.
        return Environment.DIRECTORY_PICTURES + "/" + MEDIA_FOLDER + "/";
    }

    /** MediaStore RELATIVE_PATH of the app's videos. */
    public static String getVideoRelativePath() {
        return Environment.DIRECTORY_MOVIES + "/" + MEDIA_FOLDER + "/";
    }

    /** Below Android 10 the media scanner indexes files in place; from 10 on they are copied. */
    public static boolean isUseExternalStorageLegacy() {
        // Q is API 29.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
    }
}
