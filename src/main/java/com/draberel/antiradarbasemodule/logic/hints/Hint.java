/*
 * Collects view and text pairs, then builds a dark full-screen overlay on the activity's content
 * root, with a centred white label laid over each visible view. A SharedPreferences flag under the
 * key is set on tap and blocks later presentations. The overlay is also tagged with the key, so no
 * second copy is attached while one is showing. Items must be added before presentInActivity,
 * because positions and sizes are read during that call.
 */
package com.draberel.antiradarbasemodule.logic.hints;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;

import java.util.ArrayList;
import java.util.List;

/**
 * A dark overlay that labels the given views. A tap removes it and it is not shown again.
 */
public class Hint {

    /**
     * Serves both as the preferences flag name and as the overlay's view tag.
     */
    private String key;
    /**
     * Parallel lists: texts at index i is the string resource for the view at index i.
     */
    private List<View> views = new ArrayList<>();
    private List<Integer> texts = new ArrayList<>();

    public Hint(String key) {
        this.key = key;
    }

    public void addItem(View view, int textResId) {
        views.add(view);
        texts.add(textResId);
    }

    public void presentInActivity(Activity activity) {
        final SharedPreferences preferences = AntiRadarSystem.getInstance().getSettings().getSharedPreferences();
        // A finishing activity, or a flag that is already true, shows nothing.
        if (activity.isFinishing() || preferences.getBoolean(key, false)) {
            return;
        }

        final ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
        // Already on screen from an earlier start
        if (root.findViewWithTag(key) != null) {
            return;
        }
        final FrameLayout overlay = new FrameLayout(activity);
        overlay.setTag(key);
        overlay.setBackgroundColor(activity.getResources().getColor(R.color.layout_overlay_dark));

        // Subtracting the root's window position from each view's position gives margins relative
        // to the root, which the overlay fills.
        int[] origin = new int[2];
        root.getLocationInWindow(origin);

        // Each label covers its view
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            // Null or hidden views get no label, and their text is skipped.
            if ((view == null) || !view.isShown()) {
                continue;
            }
            int[] location = new int[2];
            view.getLocationInWindow(location);

            TextView label = new TextView(activity);
            label.setText(texts.get(i));
            label.setTextColor(Color.WHITE);
            label.setTextSize(12);
            label.setGravity(Gravity.CENTER);
            // The label copies the view's current size, so a view not yet laid out gives a
            // zero-size label.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(view.getWidth(), view.getHeight());
            params.leftMargin = location[0] - origin[0];
            params.topMargin = location[1] - origin[1];
            overlay.addView(label, params);
        }

        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is stored before the overlay goes, so the hint is not shown again.
                preferences.edit().putBoolean(key, true).apply();
                root.removeView(overlay);
            }
        });
        root.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
