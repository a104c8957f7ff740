package com.sellerex.alarm.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * An analog clock: a dial with twelve marks and the hour, minute and second hands of the time
 * given to setTime.
 */
public class CustomAnalogClock extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color = Color.BLACK;
    private int hour;
    private int minute;
    private int second;
    private int millisOfDay;

    public CustomAnalogClock(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public void setTime(int hour, int minute, int second, int millisOfDay) {
        this.hour = hour;
        this.minute = minute;
        this.second = second;
        this.millisOfDay = millisOfDay;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2F;
        float cy = getHeight() / 2F;
        float radius = Math.min(cx, cy) * 0.9F;
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(radius / 30F);
        canvas.drawCircle(cx, cy, radius, paint);
        for (int mark = 0; mark < 12; mark++)
            drawHand(canvas, cx, cy, mark / 12F, radius * 0.85F, radius);

        // Each hand moves on between its whole units; the second hand with the milliseconds.
        drawHand(canvas, cx, cy, (hour % 12 + minute / 60F) / 12F, 0, radius * 0.5F);
        drawHand(canvas, cx, cy, (minute + second / 60F) / 60F, 0, radius * 0.75F);
        paint.setStrokeWidth(radius / 80F);
        drawHand(canvas, cx, cy, (millisOfDay % 60000) / 60000F, 0, radius * 0.85F);
    }

    /**
     * Draws a line along the angle of the given part of a turn, from one distance to another.
     */
    private void drawHand(Canvas canvas, float cx, float cy, float turn, float from, float to) {
        double angle = turn * 2 * Math.PI;
        float sin = (float) Math.sin(angle);
        float cos = (float) -Math.cos(angle);
        canvas.drawLine(cx + sin * from, cy + cos * from, cx + sin * to, cy + cos * to, paint);
    }
}
