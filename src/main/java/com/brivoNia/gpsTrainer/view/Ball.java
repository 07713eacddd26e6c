/*
 * A round view that draws a filled circle in a single paint color and can flip between white and
 * black. The radius and starting color come from the Ball styled attributes, defaulting to 10 and
 * white. Calling blink repeatedly makes it toggle color at most about once per second.
 */
package com.brivoNia.gpsTrainer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.brivoNia.gpsTrainer.DateTime;
import com.brivoNia.gpsTrainer.R;

public class Ball extends View {

    private DateTime lastColorChange = DateTime.MinValue;
    private int padding = 5;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float x;
    private final float y;
    private int r;

    public Ball(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Ball);
        // index 1: radius, index 0: color
        r = a.getInt(1, 10);
        // padding / 2 is integer division, so 5 / 2 gives 2. With the default radius of 10, the
        // center sits at (12, 12) inside a 25-pixel square.
        x = r + padding /2;
        y = r + padding /2;
        mPaint.setColor(a.getColor(0, Color.WHITE));

        a.recycle();
    }

    public void setColor(int color) {
        mPaint.setColor(color);
    }

    public void setRadius(int r) {
        this.r = r;
    }

    public void blink() {
        // Toggles only when the seconds of the elapsed time since the last change exceed 1. Calls
        // made in between do nothing and do not redraw.
        if (DateTime.Now().subtract(lastColorChange).getSeconds() > 1) {
            lastColorChange = DateTime.Now();
            // Any color other than exact white, including one set through setColor, counts as not
            // white, so the next toggle turns the ball white.
            if (isWhite()) {
                colorBlack();
            } else {
                colorWhite();
            }
            super.invalidate();
        }
    }

    public boolean isWhite(){
        return mPaint.getColor() == Color.WHITE;
    }
    public void colorBlack() {
        mPaint.setColor(Color.BLACK);
    }
    public void colorWhite() {
        mPaint.setColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(x, y, r, mPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's measure specs and always asks for a square of diameter plus
        // padding, 25 pixels for radius 10.
        setMeasuredDimension(r*2+ padding, r*2+ padding);
    }
}
