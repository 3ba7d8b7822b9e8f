// Stand-in for the maker's gesture recognition library (com.velnorel.gesturerecognition), which
// can't be had. The recognizer is a plain stand-in with no model: it keeps its settings, and
// process() recognises nothing, so the photo / video callbacks are never called.
package com.velnorel.gesturerecognition;

import android.content.Context;
import android.graphics.Bitmap;

public class GestureReconizerHelper {

    /**
     * Called off the main thread when a gesture is recognised (never, in this stand-in).
     */
    public interface ReconizeResultCallback {
        void photo();

        void video();
    }

    private final ReconizeResultCallback mCallback;
    private volatile int mAnimDelayMillis;
    private volatile int mRestartDelayTime;

    public GestureReconizerHelper(Context context, ReconizeResultCallback callback) {
        mCallback = callback;
    }

    /**
     * Delay between a recognised gesture and its callback.
     */
    public void setAnimDelayMillis(int millis) {
        mAnimDelayMillis = millis;
    }

    /**
     * Pause after a recognised gesture before recognising again.
     */
    public void setRestartDelayTime(int millis) {
        mRestartDelayTime = millis;
    }

    /**
     * One video frame to look at. Without a model nothing is ever recognised, so this does nothing.
     */
    public void process(Context context, Bitmap bitmap, float threshold) {
    }
}
