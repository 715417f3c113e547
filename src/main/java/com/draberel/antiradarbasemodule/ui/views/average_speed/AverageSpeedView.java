/*
 * Lays out a road sign for the limit, a label for the average speed and a thin vertical progress
 * bar in one horizontal row, starting hidden. On attach, unless in layout preview or before the
 * system is initiated, it builds an AverageSpeedViewModel from the system's trackers, starts it
 * observing and hands it this view. On detach it reverses those steps. The public methods update
 * the sign, the bar's visibility and progress, the label text and its background color.
 */
package com.draberel.antiradarbasemodule.ui.views.average_speed;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.ui.views.RoadSignView;

/**
 * The average-speed section panel: the section's limit, the average speed so far and, when the
 * section end is known, how far the section has been driven. It stays hidden outside a section;
 * AverageSpeedViewModel drives it while the view is attached, and a tap offers to stop the section.
 */
public class AverageSpeedView extends LinearLayout {

    private final RoadSignView roadSignView;
    private final TextView averageSpeedTextView;
    private final CustomProgressBar approachProgressBar;
    /**
     * The two label backgrounds that the exceeding-tick methods switch between.
     */
    private final int averageSpeedColor;
    private final int exceedingAverageSpeedColor;

    /**
     * Non-null only from attach to detach, and only if the system was initiated at attach. The tap
     * handler checks it for that reason.
     */
    private AverageSpeedViewModel viewModel;

    public AverageSpeedView(Context context) {
        this(context, null);
    }

    public AverageSpeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Hidden until show is called.
        setVisibility(GONE);

        averageSpeedColor = getResources().getColor(R.color.average_speed);
        exceedingAverageSpeedColor = getResources().getColor(R.color.exceeding_average_speed);
        // 48 dp in pixels. The sign is size by size, and the label padding and bar width are each
        // a sixth of it. At a density of 2 that is 96 px, with 16 px padding and bar width.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());

        roadSignView = new RoadSignView(context);
        addView(roadSignView, new LayoutParams(size, size));

        averageSpeedTextView = new TextView(context);
        averageSpeedTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
        averageSpeedTextView.setTextColor(getResources().getColor(R.color.text_color));
        averageSpeedTextView.setBackgroundColor(averageSpeedColor);
        averageSpeedTextView.setPadding(size / 6, 0, size / 6, 0);
        addView(averageSpeedTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        approachProgressBar = new CustomProgressBar(context);
        approachProgressBar.setOrientation(VERTICAL);
        approachProgressBar.setFillDrawable(new ColorDrawable(getResources().getColor(R.color.text_color)));
        // The bar is as tall as the sign.
        addView(approachProgressBar, new LayoutParams(size / 6, size));

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewModel != null) {
                    viewModel.stopTracking();
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        AntiRadarSystem system = AntiRadarSystem.getInstance();
        // Without a view model the panel is not driven and taps do nothing.
        if (isInEditMode() || !system.isInitiated()) {
            return;
        }
        viewModel = new AverageSpeedViewModel(getContext(), system.getSpeedTracker(),
                system.getAverageSpeedTracker(), system.getAverageSpeedApproachCalculator());
        viewModel.startObserving();
        viewModel.setView(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Observation stops and the model's reference to this view is cleared, so a detached view
        // is not updated.
        if (viewModel != null) {
            viewModel.stopObserving();
            viewModel.setView(null);
            viewModel = null;
        }
        super.onDetachedFromWindow();
    }

    /**
     * hasRelation: the section's end camera is known, so the approach bar is shown.
     */
    public void show(int speedLimit, boolean hasRelation) {
        roadSignView.setValue(speedLimit);
        // GONE rather than INVISIBLE, so a hidden bar takes no space in the row.
        approachProgressBar.setVisibility(hasRelation ? VISIBLE : GONE);
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void setAverageSpeed(int averageSpeed) {
        averageSpeedTextView.setText(String.valueOf(averageSpeed));
    }

    public void setApproach(float approach) {
        approachProgressBar.setProgress(approach);
    }

    public void beginSpeedExceedingTick() {
        // Only sets a color, so repeated begin or end calls are harmless.
        averageSpeedTextView.setBackgroundColor(exceedingAverageSpeedColor);
    }

    public void endSpeedExceedingTick() {
        averageSpeedTextView.setBackgroundColor(averageSpeedColor);
    }
}
