/*
 * Checks that MyPdfView calls its OnActionUpListener only after the touch has been handled. It
 * records the touch-listener calls and the up callback, in order, for a down, move, up sequence.
 */
package com.velnorel.drone;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MyPdfViewTest {
    @Test
    public void reportsFingerUpAfterTheViewHandledTheTouch() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MyPdfView view = new MyPdfView(activity, null);
        List<String> seen = new ArrayList<>();
        // stands for the view's own handling, which runs inside dispatchTouchEvent
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                // List.add returns true, so the listener reports every event as consumed and
                // dispatchTouchEvent returns true.
                return seen.add("touch " + e.getAction());
            }
        });
        view.setOnActionUpListener(new MyPdfView.OnActionUpListener() {
            @Override
            public void onActionUp() {
                seen.add("up");
            }
        });

        // ACTION_DOWN is 0, ACTION_UP is 1 and ACTION_MOVE is 2, so the expected order reads 0, 2,
        // 1, then up.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int action : actions) {
            assertTrue(view.dispatchTouchEvent(MotionEvent.obtain(0, 10, action, 5, 5, 0)));
        }
        assertEquals(Arrays.asList("touch 0", "touch 2", "touch 1", "up"), seen);
    }
}
