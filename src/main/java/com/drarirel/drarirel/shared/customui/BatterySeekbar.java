/*
 * A SeekBar subtype that adds no behaviour of its own. Its four constructors pass their arguments
 * unchanged to the matching SeekBar constructors, so it can be built in code or inflated from
 * layout XML with or without a style.
 */
package com.drarirel.drarirel.shared.customui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class BatterySeekbar extends SeekBar {
    public BatterySeekbar(Context context) {
        super(context);
    }

    public BatterySeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BatterySeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BatterySeekbar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
