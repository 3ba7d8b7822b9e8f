// Stand-in for the Jay-Goo RangeSeekBar library (com.jaygoo.widget), which no registry serves:
// a small working replacement. The vertical bar: minimum at the bottom, maximum at the top.
package com.jaygoo.widget;

import android.content.Context;
import android.util.AttributeSet;

public class VerticalRangeSeekBar extends RangeSeekBar {

    public VerticalRangeSeekBar(Context context) {
        super(context, null, true);
    }

    public VerticalRangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs, true);
    }
}
