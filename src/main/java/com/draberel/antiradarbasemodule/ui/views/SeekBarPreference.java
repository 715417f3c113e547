/*
 * Preference whose row adds a SeekBar under the standard title and summary. setValue keeps the
 * field, the persisted int and the summary in step. onBindView syncs the bar while its listener is
 * detached. Moves of the bar go through callChangeListener, and the bar is reset to the stored
 * value if that call returns false.
 */
package com.draberel.antiradarbasemodule.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * A preference with a seek bar from 0 to android:max. It stores an int (android:defaultValue until
 * changed) and shows the value as its summary.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    private static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";

    private int max;
    private int value;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // android:max is read straight from the XML attributes, with 100 if it is absent. This is
        // the only constructor, so attrs must not be null.
        max = attrs.getAttributeIntValue(ANDROID_NAMESPACE, "max", 100);
    }

    public int getValue() {
        return value;
    }

    /**
     * Stores the value, which posts settings_did_change through Settings.
     */
    public void setValue(int value) {
        this.value = value;
        persistInt(value);
        setSummary(String.valueOf(value));
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Reads android:defaultValue as an int, or 0 if it is not set.
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // When restoring, the current field (still 0 at this point) is the fallback if nothing is
        // stored. In either case setValue writes the value back and refreshes the summary.
        setValue(restorePersistedValue ? getPersistedInt(value) : (Integer) defaultValue);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(super.onCreateView(parent));

        SeekBar seekBar = new SeekBar(getContext());
        // The framework progress id lets onBindView find the bar again in the returned row.
        seekBar.setId(android.R.id.progress);
        layout.addView(seekBar);
        return layout;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        SeekBar seekBar = (SeekBar) view.findViewById(android.R.id.progress);
        // The listener is removed first so that setMax and setProgress, which may move the bar,
        // don't run onProgressChanged or the change listener.
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setMax(max);
        seekBar.setProgress(value);
        seekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Returns early when the bar reports the value already stored, including programmatic
        // resets. fromUser is not checked.
        if (progress == value) {
            return;
        }
        // Example: the value is 30, the bar is dragged to 45, and the listener returns false. The
        // bar is set back to 30, which calls this method again with 30, and it returns at the
        // equality check.
        if (callChangeListener(progress)) {
            setValue(progress);
        } else {
            seekBar.setProgress(value);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
