package com.draberel.antiradarbasemodule.ui.activity.main;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.draberel.antiradarbasemodule.ui.views.average_speed.AverageSpeedView;

/**
 * Places the average speed panel against the speed panel of a screen (both in one RelativeLayout):
 * below it in portrait, at the top right in landscape.
 */
public class MainTopPanels {

    public static void updateAverageSpeedViewLayout(Activity activity, AverageSpeedView averageSpeedView, int orientation, int containerViewId) {
        if (averageSpeedView == null) {
            return;
        }
        ViewGroup.LayoutParams layoutParams = averageSpeedView.getLayoutParams();
        if (!(layoutParams instanceof RelativeLayout.LayoutParams)) {
            return;
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layoutParams;
        params.removeRule(RelativeLayout.BELOW);
        params.removeRule(RelativeLayout.RIGHT_OF);
        params.removeRule(RelativeLayout.ALIGN_TOP);
        params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            params.addRule(RelativeLayout.ALIGN_TOP, containerViewId);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else {
            params.addRule(RelativeLayout.BELOW, containerViewId);
        }
        averageSpeedView.setLayoutParams(params);
    }
}
