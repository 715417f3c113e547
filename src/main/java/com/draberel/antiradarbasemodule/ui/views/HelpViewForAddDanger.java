/*
 * One-time help overlay for adding a danger. It inflates its hint layout, and a tap on it records
 * the shown flag in the shared settings and then detaches itself from its parent.
 */
package com.draberel.antiradarbasemodule.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;

public class HelpViewForAddDanger extends LinearLayout {

    public HelpViewForAddDanger(Context context) {
        super(context);
        init();
    }

    public HelpViewForAddDanger(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HelpViewForAddDanger(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.help_add_danger, this);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideView();
            }
        });
    }

    /**
     * The flag is saved before removal. The cast needs the view to be attached to a ViewGroup when
     * tapped.
     */
    private void hideView() {
        AntiRadarSystem.getInstance().getSettings().setHelpAddDangerDidShow();
        ((ViewGroup) getParent()).removeView(this);
    }

}
