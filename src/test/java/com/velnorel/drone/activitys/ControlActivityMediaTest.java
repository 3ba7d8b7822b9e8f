package com.velnorel.drone.activitys;

import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.velnorel.drone.Constants;
import com.velnorel.drone.FlightHarness;
import com.velnorel.drone.R;
import com.velnorel.dronestandin.DroneStandIn;
import com.velnorel.ijkvideoview.widget.media.IjkVideoView;
import com.velnorel.mr100devices.model.ImageTransferCmd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J12..J22: the media and mode buttons of ControlActivity against the drone stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ControlActivityMediaTest {
    private DroneStandIn drone;
    private ActivityController<ControlActivity> controller;
    private ControlActivity activity;

    @Before
    public void setUp() throws Exception {
        drone = FlightHarness.startDrone(FlightHarness.PARAMS);
        controller = FlightHarness.launchControl(false);
        activity = controller.get();
    }

    @After
    public void tearDown() {
        try {
            activity.finish();
            controller.pause().stop().destroy();
        } finally {
            FlightHarness.stopDrone(drone);
        }
    }

    @Test
    public void takePhotoOnMainCameraReceivesDronePhoto() throws Exception {
        awaitReady();
        byte[] jpg = DroneStandIn.makeJpeg(320, 240, java.awt.Color.RED);
        drone.setPhotoBytes(jpg);
        tap(R.id.control_bar_take_picture);
        assertTrue(FlightHarness.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) == 1;
            }
        }, 5000));
        System.out.println("commands " + drone.getCommands());
        Cursor c = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        c.moveToFirst();
        System.out.println(Arrays.toString(c.getColumnNames()));
        for (int i = 0; i < c.getColumnCount(); i++) System.out.println(c.getColumnName(i) + "=" + c.getString(i));
        Uri item = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getString(c.getColumnIndex("_id")));
        InputStream in = activity.getContentResolver().openInputStream(item);
        byte[] got = in.readAllBytes();
        System.out.println("len " + got.length + " standin " + jpg.length + " eq " + Arrays.equals(got, jpg));
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(got, 0, got.length, o);
        System.out.println("size " + o.outWidth + "x" + o.outHeight);
        System.out.println("folder " + Arrays.toString(new File(Constants.getPhotoPath(activity)).list()));
    }

    private int rows(Uri uri) {
        Cursor c = activity.getContentResolver().query(uri, null, null, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    private IjkVideoView video() {
        return activity.findViewById(R.id.ijk_video_view);
    }

    /** Video playing, command channel answered the parameter query, photo socket connected. */
    private void awaitReady() throws Exception {
        assertTrue(FlightHarness.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return video().isPlaying() && drone.getCommandCount(ImageTransferCmd.CMD_REQ_SYS_PARAM_GET) > 0
                        && drone.getConnectionCount(DroneStandIn.PHOTO_PORT) > 0;
            }
        }, 10000));
        FlightHarness.run(300);
    }

    private void tap(int id) {
        tap(activity.findViewById(id));
    }

    /** A finger tap on a shown view: down and up at its centre. */
    private static void tap(View v) {
        assertTrue(v.isShown());
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f;
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
