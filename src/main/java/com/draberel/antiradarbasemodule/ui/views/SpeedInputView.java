/*
 * Builds a horizontal row in code: a minus button, a value label and a plus button. The buttons
 * call step, which changes the value, redraws it and notifies the listener. setValue only redraws.
 * Both paths clamp the value to lowerLimit, but setLowerLimit does not re-clamp the current value.
 * A value of 0 shows the NotSpecified string.
 */
package com.draberel.antiradarbasemodule.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draberel.antiradarbasemodule.R;

/**
 * Speed limit input: "-", the value and "+", in steps of 10. 0 means no limit. The first step
 * from 0 goes to the initial value when one is set. Only the user's steps reach the listener.
 */
public class SpeedInputView extends LinearLayout {

    public interface OnSpeedInputViewListener {
        void onSpeedInputViewValueChanged(int value);
    }

    /**
     * Amount each button press adds or removes.
     */
    private static final int STEP = 10;

    private int value;
    /**
     * Zero or less turns off the jump from 0 in step.
     */
    private int initialValue;
    /**
     * Defaults to 0, so values stay non-negative unless a negative limit is set.
     */
    private int lowerLimit;
    private OnSpeedInputViewListener listener;

    private Button minusButton;
    private Button plusButton;
    private TextView valueTextView;

    public SpeedInputView(Context context) {
        this(context, null);
    }

    public SpeedInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        minusButton = new Button(context);
        minusButton.setText("-");
        valueTextView = new TextView(context);
        valueTextView.setGravity(Gravity.CENTER);
        valueTextView.setTextSize(20);
        valueTextView.setTextColor(getResources().getColor(R.color.text_color));
        valueTextView.setMinEms(5);
        plusButton = new Button(context);
        plusButton.setText("+");

        addView(minusButton);
        addView(valueTextView);
        addView(plusButton);

        minusButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                step(-STEP);
            }
        });
        plusButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                step(STEP);
            }
        });

        // The starting value 0 is drawn as the NotSpecified text.
        updateText();
    }

    public void setValue(int value) {
        // Clamped to the lower limit, without notifying the listener.
        this.value = Math.max(value, lowerLimit);
        updateText();
    }

    public int getValue() {
        return value;
    }

    public void setInitialValue(int initialValue) {
        this.initialValue = initialValue;
    }

    public void setLowerLimit(int lowerLimit) {
        // Applies only to later setValue or step calls.
        this.lowerLimit = lowerLimit;
    }

    public void setListener(OnSpeedInputViewListener listener) {
        this.listener = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        minusButton.setEnabled(enabled);
        plusButton.setEnabled(enabled);
        valueTextView.setEnabled(enabled);
        // Dims the whole row to show that it is disabled.
        setAlpha(enabled ? 1f : 0.4f);
    }

    private void step(int delta) {
        // From 0, either button jumps to initialValue, even minus. Example: with initialValue 60,
        // pressing minus at 0 gives 60. Without an initial value and with limit 0, pressing minus
        // at 0 gives max(-10, 0) = 0.
        if (value == 0 && initialValue > 0) {
            value = initialValue;
        } else {
            value = Math.max(value + delta, lowerLimit);
        }
        updateText();

        // Called on every press, even when the value did not change.
        if (listener != null) {
            listener.onSpeedInputViewValueChanged(value);
        }
    }

    private void updateText() {
        valueTextView.setText(value == 0 ? getContext().getString(R.string.NotSpecified) : String.valueOf(value));
    }
}
