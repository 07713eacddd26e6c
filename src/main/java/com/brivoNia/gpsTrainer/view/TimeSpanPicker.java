/*
 * Shows a time span on three NumberSelectors (hours, minutes, seconds) inflated from the
 * time_picker layout. Each selector's change callback copies its new value into the matching field
 * and then reports all three fields together to the listener. setCurrentTime works the other way:
 * it clamps the span, fills the fields and pushes them into the selectors, so fields and selectors
 * stay in step.
 */
package com.brivoNia.gpsTrainer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.brivoNia.gpsTrainer.R;
import com.brivoNia.gpsTrainer.TimeSpan;

/**
 * A view for selecting a time span as hours (0-99), minutes and seconds.
 */
public class TimeSpanPicker extends FrameLayout {

    /**
     * Upper bound of the hour selector and the cap setCurrentTime applies, so hours fit in two
     * digits.
     */
    private static final int MAX_HOURS = 99;

    /**
     * The callback interface used to indicate the time span has been adjusted.
     */
    public interface OnTimeChangedListener {

        /**
         * @param view    The view associated with this listener.
         * @param hours   The hours.
         * @param minutes The minutes.
         * @param seconds The seconds.
         */
        void onTimeChanged(TimeSpanPicker view, int hours, int minutes, int seconds);
    }

    private final NumberSelector mHourPicker;
    private final NumberSelector mMinutePicker;
    private final NumberSelector mSecondPicker;
    /**
     * Mirror the selectors' values so the listener always gets the whole span, not only the part
     * that changed.
     */
    private int mHours = 0;
    private int mMinutes = 0;
    private int mSeconds = 0;
    private OnTimeChangedListener mOnTimeChangedListener;

    public TimeSpanPicker(Context context) {
        this(context, null);
    }

    public TimeSpanPicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.time_picker, this, true);

        mHourPicker = (NumberSelector) findViewById(R.id.hour);
        // setRange also moves the selector to 0 without notifying.
        mHourPicker.setRange(0, MAX_HOURS);
        mHourPicker.setOnChangeListener(new NumberSelector.OnChangedListener() {
            public void onChanged(NumberSelector spinner, int oldVal, int newVal) {
                mHours = newVal;
                onTimeChanged();
            }
        });

        mMinutePicker = (NumberSelector) findViewById(R.id.minute);
        mMinutePicker.setRange(0, 59);
        // Held-down repeat for minutes and seconds steps every 100 ms, faster than the hour
        // selector, which keeps NumberSelector's 300 ms.
        mMinutePicker.setSpeed(100);
        mMinutePicker.setFormatter(NumberSelector.TWO_DIGIT_FORMATTER);
        // A wrap from 59 to 0 does not carry into the hours, so 1:59:00 plus one minute reports
        // 1:00:00.
        mMinutePicker.setOnChangeListener(new NumberSelector.OnChangedListener() {
            public void onChanged(NumberSelector spinner, int oldVal, int newVal) {
                mMinutes = newVal;
                onTimeChanged();
            }
        });

        mSecondPicker = (NumberSelector) findViewById(R.id.second);
        mSecondPicker.setRange(0, 59);
        mSecondPicker.setSpeed(100);
        mSecondPicker.setFormatter(NumberSelector.TWO_DIGIT_FORMATTER);
        mSecondPicker.setOnChangeListener(new NumberSelector.OnChangedListener() {
            public void onChanged(NumberSelector spinner, int oldVal, int newVal) {
                mSeconds = newVal;
                onTimeChanged();
            }
        });
    }

    public void setOnTimeChangedListener(OnTimeChangedListener onTimeChangedListener) {
        mOnTimeChangedListener = onTimeChangedListener;
    }

    /**
     * Shows the given time span without notifying the listener. A negative span shows 0:00:00 and
     * one of 100 hours or more shows 99:59:59.
     */
    public void setCurrentTime(TimeSpan time) {
        // Ticks is checked first, so a negative span never reaches getHours.
        if (time.Ticks < 0) {
            mHours = 0;
            mMinutes = 0;
            mSeconds = 0;
        } else if (time.getHours() > MAX_HOURS) {
            mHours = MAX_HOURS;
            mMinutes = 59;
            mSeconds = 59;
        } else {
            mHours = time.getHours();
            mMinutes = time.getMinutes();
            mSeconds = time.getSeconds();
        }
        // NumberSelector.setCurrent does not call its change listener, so onTimeChanged is not
        // reached from here.
        mHourPicker.setCurrent(mHours);
        mMinutePicker.setCurrent(mMinutes);
        mSecondPicker.setCurrent(mSeconds);
    }

    /**
     * Does nothing until a listener is set.
     */
    private void onTimeChanged() {
        if (mOnTimeChangedListener != null) {
            mOnTimeChangedListener.onTimeChanged(this, mHours, mMinutes, mSeconds);
        }
    }
}
