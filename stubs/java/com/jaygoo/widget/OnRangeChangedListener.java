// Stand-in for the Jay-Goo RangeSeekBar library (com.jaygoo.widget), which no registry serves:
// a small working replacement. This is the listener a RangeSeekBar reports to.
package com.jaygoo.widget;

public interface OnRangeChangedListener {

    /**
     * The value changed. This replacement has a single thumb, so leftValue and rightValue are
     * both the current value.
     *
     * @param isFromUser true when the change came from a touch, false from setProgress
     */
    void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser);

    void onStartTrackingTouch(RangeSeekBar view, boolean isLeft);

    void onStopTrackingTouch(RangeSeekBar view, boolean isLeft);
}
