/*
 * Gives a WebView's page script three calls through @JavascriptInterface: read or store the user
 * info kept by Constants, and leave the web screen by opening PlayActivity and finishing the
 * hosting activity.
 */
package com.velnorel.drone;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.velnorel.drone.activitys.PlayActivity;

public class LoginWebHelper {
    private final Activity activity;

    public LoginWebHelper(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public String getUserInfo() {
        return Constants.getUserInfo(activity);
    }

    @JavascriptInterface
    public void setUserInfo(String info) {
        Constants.setUserInfo(activity, info);
    }

    @JavascriptInterface
    public void finishWebActivity() {
        activity.startActivity(new Intent(activity, PlayActivity.class));
        activity.finish();
    }
}
