package com.brivoNia.gpsTrainer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivoNia.gpsTrainer.R;

/**
 * A value between two bounds with a + button above and a - button below it. The buttons wrap
 * around at the bounds; holding one down repeats the step every setSpeed milliseconds.
 */
public class NumberSelector extends LinearLayout implements View.OnClickListener,
        View.OnLongClickListener, View.OnTouchListener {

    /**
     * The callback used when the user changes the value.
     */
    public interface OnChangedListener {
        void onChanged(NumberSelector picker, int oldVal, int newVal);
    }

    /**
     * Turns a value into the text shown.
     */
    public interface Formatter {
        String toString(int value);
    }

    /**
     * Shows values below 10 with a leading zero, e.g. 5 as "05".
     */
    public static final Formatter TWO_DIGIT_FORMATTER = new Formatter() {
        public String toString(int value) {
            return String.format("%02d", value);
        }
    };

    private final View mIncrementButton;
    private final View mDecrementButton;
    private final TextView mText;

    private int mStart = 0;
    private int mEnd = 0;
    private int mCurrent = 0;
    private long mSpeed = 300;
    private Formatter mFormatter;
    private OnChangedListener mListener;

    /** +1 or -1 while a button is held down after a long press, 0 otherwise. */
    private int mRepeatStep = 0;

    private final Runnable mRepeater = new Runnable() {
        public void run() {
            if (mRepeatStep != 0) {
                changeCurrent(mCurrent + mRepeatStep);
                postDelayed(this, mSpeed);
            }
        }
    };

    public NumberSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.number_picker, this, true);

        mIncrementButton = findViewById(R.id.increment);
        mDecrementButton = findViewById(R.id.decrement);
        mText = (TextView) findViewById(R.id.timepicker_input);
        for (View button : new View[] { mIncrementButton, mDecrementButton }) {
            button.setOnClickListener(this);
            button.setOnLongClickListener(this);
            button.setOnTouchListener(this);
        }
        updateView();

        // View's constructor applies a disabled state without calling this override.
        if (!isEnabled()) {
            setEnabled(false);
        }
    }

    public void setOnChangeListener(OnChangedListener listener) {
        mListener = listener;
    }

    /**
     * @param formatter the formatter, or null to show the plain number
     */
    public void setFormatter(Formatter formatter) {
        mFormatter = formatter;
        updateView();
    }

    /**
     * Sets the bounds (both included) and moves the value to start, without notifying.
     */
    public void setRange(int start, int end) {
        mStart = start;
        mEnd = end;
        mCurrent = start;
        updateView();
    }

    /**
     * Sets the value shown. It does not notify the listener.
     */
    public void setCurrent(int current) {
        mCurrent = current;
        updateView();
    }

    /**
     * @param speed the repeat interval in milliseconds while a button is held down
     */
    public void setSpeed(long speed) {
        mSpeed = speed;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mIncrementButton.setEnabled(enabled);
        mDecrementButton.setEnabled(enabled);
        mText.setEnabled(enabled);
        if (!enabled) {
            stopRepeat();
        }
    }

    @Override
    public int getBaseline() {
        int textBaseline = mText.getBaseline();
        return textBaseline < 0 ? -1 : mText.getTop() + textBaseline;
    }

    public void onClick(View v) {
        mText.requestFocus();
        changeCurrent(mCurrent + stepOf(v));
    }

    public boolean onLongClick(View v) {
        mText.requestFocus();
        mRepeatStep = stepOf(v);
        post(mRepeater);
        return true;
    }

    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            stopRepeat();
        }
        // Not consumed, so the buttons still get their clicks and long clicks.
        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        stopRepeat();
        super.onDetachedFromWindow();
    }

    private int stepOf(View v) {
        return v == mIncrementButton ? 1 : -1;
    }

    private void stopRepeat() {
        mRepeatStep = 0;
        removeCallbacks(mRepeater);
    }

    /**
     * Moves to the given value, wrapping past either bound to the other one, and notifies.
     */
    private void changeCurrent(int current) {
        if (current > mEnd) {
            current = mStart;
        } else if (current < mStart) {
            current = mEnd;
        }
        int previous = mCurrent;
        mCurrent = current;
        updateView();
        if (mListener != null) {
            mListener.onChanged(this, previous, mCurrent);
        }
    }

    private void updateView() {
        mText.setText(mFormatter == null ? String.valueOf(mCurrent) : mFormatter.toString(mCurrent));
    }
}
