package com.zeedev.customclockview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Small replacement for the clock view library, which no registry serves: it shows the hours
 * and minutes given to setTime as HH:mm.
 */
public class CustomClockView extends TextView {

    public CustomClockView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTime(int hour, int minute) {
        setText(String.format("%02d:%02d", hour, minute));
    }
}
