// Stand-in for the drone_rocker stick library (com.guanxukeji.drone_rocker), which can't be had:
// a small working replacement. A vertical trim slider, -100 (bottom) .. 100 (top).
package com.guanxukeji.drone_rocker;

import android.content.Context;
import android.util.AttributeSet;

public class VerticalSlider extends TrimSlider {

    public VerticalSlider(Context context) {
        super(context, null, true);
    }

    public VerticalSlider(Context context, AttributeSet attrs) {
        super(context, attrs, true);
    }
}
