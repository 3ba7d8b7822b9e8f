// Stand-in for the drone_rocker stick library (com.guanxukeji.drone_rocker), which can't be had:
// a small working replacement. A horizontal trim slider, -100 (left) .. 100 (right).
package com.guanxukeji.drone_rocker;

import android.content.Context;
import android.util.AttributeSet;

public class HorizontalSlider extends TrimSlider {

    public HorizontalSlider(Context context) {
        super(context, null, false);
    }

    public HorizontalSlider(Context context, AttributeSet attrs) {
        super(context, attrs, false);
    }
}
