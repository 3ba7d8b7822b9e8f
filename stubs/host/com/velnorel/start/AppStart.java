/*
 * The start on this machine: runs the app's launcher PlayActivity on Robolectric against the MR100
 * drone stand-in on 127.0.0.1 (the device params setting points there), presses Play, keeps
 * ControlActivity running for some seconds and prints what the screen shows and what the drone
 * stand-in received. Run it with the README's start command; it is not part of the test suite.
 */
package com.velnorel.start;

import android.content.Intent;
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
            for (int i = 0; i < SECONDS * 10; i++) {
                shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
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

    /** Prints each visible view that shows a word or a state, indented by depth. */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = view.getId() != View.NO_ID ? view.getResources().getResourceEntryName(view.getId()) : "";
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
