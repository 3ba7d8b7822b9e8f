package com.velnorel.drone;

import android.content.Intent;
import android.os.Looper;

import com.velnorel.dronestandin.DroneStandIn;
import com.velnorel.drone.activitys.ControlActivity;
import com.velnorel.mediastorestandin.MediaStoreStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests that run the app against the drone stand-in: starts the stand-in, points
 * the device params setting at it, opens the drone as PlayActivity does, and runs the main looper
 * while the app's background threads work.
 */
public final class FlightHarness {
    public static final String PARAMS = "mr100devices?rtspip=" + DroneStandIn.HOST;

    private FlightHarness() {
    }

    /** Starts the drone stand-in and the MediaStore stand-in, and opens the drone with params. */
    public static DroneStandIn startDrone(String params) throws Exception {
        DroneStandIn drone = new DroneStandIn();
        drone.start();
        MediaStoreStandIn.register();
        Constants.setDevicesParams(RuntimeEnvironment.getApplication(), params);
        DevicesUtil.open(RuntimeEnvironment.getApplication());
        return drone;
    }

    /** Closes the drone and the stand-in; for @After. */
    public static void stopDrone(DroneStandIn drone) {
        DevicesUtil.close();
        // Null-safe, so @After still runs when startDrone threw before returning.
        if (drone != null) {
            drone.stop();
        }
    }

    public static ActivityController<ControlActivity> launchControl() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ControlActivity.class);
        return Robolectric.buildActivity(ControlActivity.class, intent).setup();
    }

    /** Runs the main looper for ms of real and looper time. */
    public static void run(long ms) throws InterruptedException {
        // Steps of 50 ms: idleFor advances the looper clock and sleep gives the real background
        // threads time. ms is rounded up, e.g. 120 runs 3 steps (150 ms); 0 runs none.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** Runs the main looper until the condition holds or timeoutMs pass; returns the condition. */
    public static boolean runUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
        for (long t = 0; t < timeoutMs; t += 50) {
            if (condition.call()) {
                return true;
            }
            run(50);
        }
        // One last check after the timeout, so a condition met during the final step still counts.
        return condition.call();
    }
}
