/*
 * The start on this machine: runs the app's launcher PlayActivity on Robolectric against the MR100
 * drone stand-in on 127.0.0.1 (the device params setting points there), presses Play, keeps
 * ControlActivity running for some seconds and prints what the screen shows and what the drone
 * stand-in received. Run it with the README's start command; it is not part of the test suite.
 */
package com.velnorel.start;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.velnorel.dronestandin.DroneStandIn;
import com.velnorel.drone.Constants;
import com.velnorel.drone.R;
import com.velnorel.drone.activitys.ControlActivity;
import com.velnorel.drone.activitys.PlayActivity;
import com.velnorel.mediastorestandin.MediaStoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private static final int SECONDS = Integer.getInteger("start.seconds", 5);

    @Test
    public void run() throws Exception {
        DroneStandIn drone = new DroneStandIn();
        drone.start();
        try {
            MediaStoreStandIn.register();
            Constants.setDevicesParams(RuntimeEnvironment.getApplication(), "mr100devices?rtspip=" + DroneStandIn.HOST);

            PlayActivity play = Robolectric.buildActivity(PlayActivity.class).setup().get();
            System.out.println("== PlayActivity");
            print(play.getWindow().getDecorView(), "  ");
            play.findViewById(R.id.btn_play).performClick();
            Intent intent = shadowOf(play).getNextStartedActivity();
            System.out.println("Play pressed, starts " + intent.getComponent().getClassName());

            ActivityController<ControlActivity> controller = Robolectric.buildActivity(ControlActivity.class, intent).setup();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog shown: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
                dialog.dismiss();
            }
            runFor(SECONDS * 1000 / 2);
            controller.get().findViewById(R.id.control_bar_take_picture).performClick();
            System.out.println("Photo pressed");
            runFor(SECONDS * 1000 / 2);
            Cursor gallery = controller.get().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null);
            while (gallery != null && gallery.moveToNext()) {
                System.out.println("Gallery: " + gallery.getString(0) + gallery.getString(1));
            }
            System.out.println("== ControlActivity after " + SECONDS + " s");
            print(controller.get().getWindow().getDecorView(), "  ");
            System.out.println("== Drone stand-in received");
            System.out.println(drone.report());
            controller.get().finish();
            controller.pause().stop().destroy();
        } finally {
            drone.stop();
        }
    }

    private static void runFor(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    /** Prints each visible view that shows a word or a state, indented by depth. */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof CompoundButton) {
            System.out.println(indent + name + " [" + ((TextView) view).getText() + "] " + (((CompoundButton) view).isChecked() ? "on" : "off"));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + name + " \"" + ((TextView) view).getText() + "\"");
        } else if (!name.isEmpty()) {
            System.out.println(indent + name + " (" + view.getClass().getSimpleName() + ")");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + (name.isEmpty() ? "" : "  "));
            }
        }
    }
}
