/*
 * A compound view for picking a distance, built from two number selectors and a units button. One
 * selector holds the whole part and the other holds hundredths, and the button toggles between
 * kilometers and miles. The three values live in mWholePart, mFractionPart and mUnits, and
 * getDistance combines them into one Distance. Every accepted change, restore or programmatic set
 * sends that Distance to the registered listener. Selector edits that would drop the value below
 * 0.10 of the current unit are rolled back.
 */
package com.brivoNia.gpsTrainer.view;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.brivoNia.gpsTrainer.Distance;
import com.brivoNia.gpsTrainer.DistanceUnit;
import com.brivoNia.gpsTrainer.Logging;
import com.brivoNia.gpsTrainer.R;

/**
 * A view for selecting a distance.
 */
public class DistancePicker extends FrameLayout {

    /**
     * Default listener, installed in the constructor, so onDistanceChanged can call the listener
     * without a null check.
     */
    private static final OnDistanceChangedListener NO_OP_CHANGE_LISTENER = new OnDistanceChangedListener() {
        public void onDistanceChanged(DistancePicker view, Distance value) {
        }
    };

    /**
     * The callback interface used to indicate the distance has been adjusted.
     */
    public interface OnDistanceChangedListener {

        /**
         * @param view        The view associated with this listener.
         * @param newValue    The new value as a Distance object.
         */
        void onDistanceChanged(DistancePicker view, Distance newValue);
    }

    private OnDistanceChangedListener mOnDistanceChangedListener;

    /**
     * Lower limits enforced by the selector listeners, one for metric values and one for
     * non-metric values.
     */
    private Distance minMiles = Distance.FromStatuteMiles(.10);
    private Distance minKilos =  Distance.FromKilometers(.10);
    private NumberSelector mWholePartPicker;
    private NumberSelector mFractionPartPicker;
    private int mWholePart = 0;
    private int mFractionPart = 0;
    private DistanceUnit mUnits = DistanceUnit.Kilometers;
    private final Button unitsButton;

    public DistancePicker(Context context) {
        this(context, null);
    }

    public DistancePicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DistancePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater inflater =
                (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.distance_picker, this, true);

        try {
            mWholePartPicker = (NumberSelector) findViewById(R.id.whole_part);
            // Both selectors span 0 to 99, so the picker covers 0.00 to 99.99 of a unit.
            mWholePartPicker.setRange(0, 99);
            mWholePartPicker.setFormatter(null);
            mWholePartPicker.setOnChangeListener(new NumberSelector.OnChangedListener() {
                public void onChanged(NumberSelector spinner, int oldVal, int newVal) {

                    mWholePart = newVal;

                    // Example: with whole part 0 and fraction 05, the value is 0.05 km, which is
                    // less than 0.10 km. The whole part reverts to its old value, and setDistance
                    // pushes the restored value back into both selectors.
                    if ((getDistance().IsMetric() && getDistance().IsLessThan(minKilos)) ||
                            (!getDistance().IsMetric() && getDistance().IsLessThan(minMiles))) {
                        mWholePart = oldVal;
                        // setDistance ends in setCurrentUnits, so the listener is still told about
                        // the restored value.
                        setDistance(getDistance());
                    } else {
                        onDistanceChanged();
                    }
                }
            });

            mFractionPartPicker = (NumberSelector) findViewById(R.id.fraction_part);
            mFractionPartPicker.setRange(0, 99);
            mFractionPartPicker.setSpeed(100);
            // Two-digit formatting shows 5 as 05, matching its meaning as hundredths.
            mFractionPartPicker.setFormatter(NumberSelector.TWO_DIGIT_FORMATTER);
            mFractionPartPicker.setOnChangeListener(new NumberSelector.OnChangedListener() {
                public void onChanged(NumberSelector spinner, int oldVal, int newVal) {
                    mFractionPart = newVal;
                    if ((getDistance().IsMetric() && getDistance().IsLessThan(minKilos)) ||
                            (!getDistance().IsMetric() && getDistance().IsLessThan(minMiles))) {
                        mFractionPart = oldVal;
                        setDistance(getDistance());
                    } else {
                        onDistanceChanged();
                    }
                }
            });
        } catch (ClassCastException e) {
            // A failed cast is only logged, and construction goes on to set up the units button.
            Logging.getLogErrors(context).LogWarning(e);
        }

        unitsButton = (Button) findViewById(R.id.units);
        unitsButton.setText(mUnits == DistanceUnit.Kilometers ? "km" : "mi");
        unitsButton.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DistancePicker.this.requestFocus();
                        // Only the unit changes, not the numbers. For example, 5.00 km becomes
                        // 5.00 mi, and the 0.10 minimum is not checked again here.
                        if (mUnits == DistanceUnit.Kilometers) {
                            mUnits = DistanceUnit.StatuteMiles;
                        } else {
                            mUnits = DistanceUnit.Kilometers;
                        }
                        unitsButton.setText(
                                mUnits == DistanceUnit.Kilometers ? "km" : "mi");
                        onDistanceChanged();
                    }
                }
        );

        // set the listener
        setOnDistanceChangedListener(NO_OP_CHANGE_LISTENER);

        // Applies a disabled state from construction to both inner selectors, which the
        // FrameLayout alone would not do.
        if (!isEnabled()) {
            setEnabled(false);
        }
    }

    private Distance getDistance(){
        // The fraction is hundredths of a unit. For example, whole 3 and fraction 25 give 3.25 in
        // mUnits.
        return new Distance(mWholePart + (mFractionPart/100.0), mUnits);
    }
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mWholePartPicker.setEnabled(enabled);
        mFractionPartPicker.setEnabled(enabled);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        return new SavedState(superState, mWholePart, mFractionPart, mUnits);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Assumes the state came from onSaveInstanceState below. Each of the three setters
        // notifies the listener, so a restore fires three change events.
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        setCurrentWholePart(ss.getWholePart());
        setCurrentFractionPart(ss.getFractionPart());
        setCurrentUnits(ss.getUnits());
    }

    /**
     * Sets the listener notified when the distance is changed.
     *
     * @param onDistanceChangedListener How user is notified the distance is changed.
     */
    public void setOnDistanceChangedListener(OnDistanceChangedListener onDistanceChangedListener) {
        mOnDistanceChangedListener = onDistanceChangedListener;
    }

    /**
     * Returns the boxed whole part, with no link to the units.
     */
    public Integer getCurrentWholePart() {
        return mWholePart;
    }

    public void setCurrentWholePart(Integer whole) {
        mWholePart = whole;
        updateWholePartDisplay();
    }

    public void setDistance(Distance dist) {
        //normalize to kilometers for display
        if (dist.getDistanceUnit() == DistanceUnit.Meters) {
            // Meters are shown as kilometers, so the picker's own unit stays km or mi.
            dist = dist.ToKilometers();
        }
        // The value is split into whole and rounded hundredths. For example, 1234 m becomes 1.234
        // km, giving whole 1 and fraction round(23.4) = 23.
        int whole = (int)Math.floor(dist.getValue());
        int frac = (int)Math.round((dist.getValue() - whole) * 100);

        //updates all UI components
        mWholePart = whole;
        // The selectors are set directly here, so their change listeners and the minimum check are
        // bypassed. The single notification comes from setCurrentUnits.
        mWholePartPicker.setCurrent(mWholePart);
        mFractionPart = frac;
        mFractionPartPicker.setCurrent(mFractionPart);
        setCurrentUnits(dist.getDistanceUnit());
    }

    public Integer getCurrentFractionPart() {
        return mFractionPart;
    }

    public void setCurrentFractionPart(Integer fraction) {
        mFractionPart = fraction;
        updateFractionPartDisplay();
    }

    /**
     * Only Kilometers is labeled "km"; every other unit is shown as "mi".
     */
    public void setCurrentUnits(DistanceUnit units){
        mUnits = units;
        updateUnitsDisplay();
    }

    private void updateWholePartDisplay() {
        mWholePartPicker.setCurrent(mWholePart);
        onDistanceChanged();
    }

    @Override
    public int getBaseline() {
        // Returns -1 when the whole-part selector was not found.
        return mWholePartPicker == null ? -1 : mWholePartPicker.getBaseline();
    }

    private void updateFractionPartDisplay() {
        mFractionPartPicker.setCurrent(mFractionPart);
        onDistanceChanged();
    }

    /**
     * Builds a fresh Distance from the current fields on every call.
     */
    private void onDistanceChanged() {
        mOnDistanceChangedListener.onDistanceChanged(this, getDistance());
    }

    private void updateUnitsDisplay() {
        unitsButton.setText(mUnits == DistanceUnit.Kilometers ? "km" : "mi");
        onDistanceChanged();
    }

    /**
     * Class for managing state storing/restoring.
     */
    private static class SavedState extends BaseSavedState {

        private final int mWholePart;
        private final int mFractionPart;
        private final DistanceUnit mUnits;

        /**
         * Constructor called from {@link DistancePicker#onSaveInstanceState()}
         */
        private SavedState(Parcelable superState, int WholePart, int FractionPart, DistanceUnit Units) {
            super(superState);
            mWholePart = WholePart;
            mFractionPart = FractionPart;
            mUnits = Units;
        }

        /**
         * Constructor called from {@link #CREATOR}
         */
        private SavedState(Parcel in) {
            super(in);
            // Reads must follow the same order as writeToParcel: whole part, fraction, then the
            // unit string.
            mWholePart = in.readInt();
            mFractionPart = in.readInt();
            // The unit is parsed back from its string with valueOf, so that string must match the
            // constant name.
            mUnits = DistanceUnit.valueOf(in.readString());
        }

        public int getWholePart() {
            return mWholePart;
        }

        public int getFractionPart() {
            return mFractionPart;
        }

        public DistanceUnit getUnits(){return mUnits;}

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(mWholePart);
            dest.writeInt(mFractionPart);
            // The unit is written as text so the enum can be rebuilt from the parcel.
            dest.writeString(mUnits.toString());
        }

        @SuppressWarnings("all")
        // suppress unused and hiding
        public static final Parcelable.Creator<SavedState> CREATOR = new Creator<SavedState>() {

            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
