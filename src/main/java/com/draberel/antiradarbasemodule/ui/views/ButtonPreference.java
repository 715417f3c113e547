/*
 * Preference that renders as a single button labelled with the preference title, in place of the
 * standard row. The click listener may be set before or after the view is bound. It is stored, and
 * it is attached both in setOnClickListener, if a button exists, and in onBindView.
 */
package com.draberel.antiradarbasemodule.ui.views;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.draberel.antiradarbasemodule.R;

public class ButtonPreference extends Preference {

    private View.OnClickListener onClickListener;
    private Button button;

    public ButtonPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ButtonPreference(Context context) {
        super(context);
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        if (button != null) {
            button.setOnClickListener(onClickListener);
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // The view built by the parent class is discarded; the row actually shown comes from
        // preference_button.
        super.onCreateView(parent);
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.preference_button, parent, false);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // The button reference is re-read on each bind, so setOnClickListener always targets the
        // most recently bound button.
        button = (Button) view.findViewById(R.id.buttonPreference);
        button.setText(this.getTitle());
        if (onClickListener != null) {
            button.setOnClickListener(onClickListener);
        }

    }
}
