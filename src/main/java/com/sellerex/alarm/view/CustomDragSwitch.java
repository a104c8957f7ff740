package com.sellerex.alarm.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A slider that acts once it is released at an end away from its starting progress (the
 * progress the layout gives); released anywhere else, it springs back to that start.
 */
public class CustomDragSwitch extends SeekBar {

    private final int startProgress;
    private CustomDragSwitchInterface listener;

    public CustomDragSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        startProgress = getProgress();
    }

    public void setSlideButtonListener(CustomDragSwitchInterface listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            int progress = getProgress();
            if (progress != startProgress && (progress == 0 || progress == getMax())) {
                if (listener != null) listener.onSlide();
            } else {
                setProgress(startProgress);
            }
        }
        return handled;
    }

    public interface CustomDragSwitchInterface {
        void onSlide();
    }
}
