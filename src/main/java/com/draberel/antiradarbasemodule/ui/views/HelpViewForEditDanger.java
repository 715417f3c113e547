/*
 * Two-page help overlay for editing dangers. A tap on the first page replaces it with the second.
 * A tap on the second page records in the settings that the help was shown and removes the overlay
 * from its parent. pageIndex is the only state, and showCurrentPage swaps the single child for the
 * layout of the current page.
 */
package com.draberel.antiradarbasemodule.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;

public class HelpViewForEditDanger extends LinearLayout {

    private int pageIndex;

    public HelpViewForEditDanger(Context context) {
        super(context);
        init();
    }

    public HelpViewForEditDanger(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HelpViewForEditDanger(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        pageIndex = 0;
        showCurrentPage();
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideView();
            }
        });
    }

    private void showCurrentPage() {
        int layoutId;
        if (pageIndex == 0) {
            layoutId = R.layout.help_edit_danger;
        } else {
            layoutId = R.layout.help_edit_danger_directions;
        }
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so explicit MATCH_PARENT params are set to make the page fill
        // the overlay.
        View pageLayout = inflater.inflate(layoutId, null, false);
        pageLayout.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Clearing first keeps exactly one page attached at a time.
        removeAllViews();
        addView(pageLayout);
    }

    private void hideView() {
        if (pageIndex == 0) {
            pageIndex++;
            showCurrentPage();
        } else {
            // The flag is saved before the overlay removes itself; this needs the parent to be a
            // ViewGroup for the cast to succeed.
            AntiRadarSystem.getInstance().getSettings().setHelpEditDangerDidShow();
            ((ViewGroup)getParent()).removeView(this);
        }
    }
}
