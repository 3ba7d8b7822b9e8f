/*
 * Checks the JavaScript bridge that a login web page uses. Its three methods must carry
 * @JavascriptInterface, user info written through it must land in the settings that Constants
 * reads and come back out, and finishing it must start PlayActivity and finish the host activity.
 */
package com.velnorel.drone;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.velnorel.drone.activitys.PlayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginWebHelperTest {
    @Test
    public void bridgeKeepsUserInfoInSettingsAndFinishesToPlay() throws Exception {
        Activity web = Robolectric.buildActivity(Activity.class).setup().get();
        LoginWebHelper bridge = new LoginWebHelper(web);
        // without the annotation the page's JavaScript can't call a method
        assertTrue(LoginWebHelper.class.getMethod("getUserInfo").isAnnotationPresent(JavascriptInterface.class));
        assertTrue(LoginWebHelper.class.getMethod("setUserInfo", String.class).isAnnotationPresent(JavascriptInterface.class));
        assertTrue(LoginWebHelper.class.getMethod("finishWebActivity").isAnnotationPresent(JavascriptInterface.class));

        // Each direction is checked with a different value, so a bridge that only echoed its last
        // input would fail the second assert.
        bridge.setUserInfo("{\"token\":\"a\"}");
        assertEquals("{\"token\":\"a\"}", Constants.getUserInfo(web));
        Constants.setUserInfo(web, "{\"token\":\"b\"}");
        assertEquals("{\"token\":\"b\"}", bridge.getUserInfo());

        bridge.finishWebActivity();
        // Robolectric records started activities instead of launching them, so the next started
        // intent shows where the bridge went.
        Intent next = shadowOf(web).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(web.isFinishing());
    }
}
