/*
 * Shows the driver's current speed, the nearest danger's icon, its speed-limit sign and distance,
 * and a progress bar that fills as the danger gets closer. The constructors inflate the layout and
 * cache the child views in init. Every other method uses those cached views. updateDangerInfo is
 * the per-update entry point: it calls updateSpeedLimit and updateDangerDistance, and the latter
 * recolours the bar through updateColorWithProgress. The fields progress and prevDanger carry
 * state between updates. Progress only rises while the same danger object stays nearest, and it is
 * zeroed when a different danger or null arrives.
 */
package com.draberel.antiradarbasemodule.ui.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.common.ColorTools;
import com.draberel.antiradarbasemodule.logic.common.Foreground;
import com.draberel.antiradarbasemodule.logic.common.tools.Formatter;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.danger.DangerType;
import com.draberel.antiradarbasemodule.logic.danger_info.DangerInfo;
import com.draberel.antiradarbasemodule.logic.location.Location;
import com.draberel.antiradarbasemodule.ui.views.tools.ViewSize;

public class BackgroundView extends LinearLayout {

    private TextView textViewSpeed;
    private TextView textViewSpeedTitle;
    private TextView textViewNearestDangerDistance;
    private ImageView imageViewNearestDanger;

    private RoadSignView roadSignView;

    private ProgressBar distanceProgress;

    /**
     * Danger from the previous update, compared by reference to notice that the nearest danger has
     * changed.
     */
    private Danger prevDanger;
    /**
     * Highest bar value shown so far for the current danger, an int from the 0..100 scale worked
     * out in updateDangerDistance.
     */
    private int progress;
    private AddToStoplistButton addToStoplistButton;

    /**
     * Scales the dimension resources by one size factor. Medium keeps 1, Large uses 1.4 and Small
     * about two thirds. For example, a 90 px icon becomes 126 px on Large and 59 px on Small after
     * the int truncation.
     */
    public void setViewSize(ViewSize viewSize) {
        final float dangerIconSize =
                getContext().getResources().getDimension(R.dimen.background_view_danger_icon_size);
        final float speedSignSize =
                getContext().getResources().getDimension(R.dimen.background_view_speed_sign_size);
        final float speedTextSize =
                getContext().getResources().getDimension(R.dimen.background_view_speed_text_size);

        float coeff = 1;
        switch (viewSize) {
            case Medium:
                coeff = 1;
                break;
            case Large:
                coeff = 1.4f;
                break;
            case Small:
                coeff = 0.6666666f;
        }
        imageViewNearestDanger.getLayoutParams().width = (int)(dangerIconSize * coeff);
        imageViewNearestDanger.getLayoutParams().height = (int)(dangerIconSize * coeff);

        roadSignView.getLayoutParams().width = (int)(speedSignSize * coeff);
        roadSignView.getLayoutParams().height = (int)(speedSignSize * coeff);

        textViewSpeed.setTextSize(TypedValue.COMPLEX_UNIT_PX, speedTextSize * coeff);

        // The bar height starts from a raw 20 pixels rather than a resource, so Large gives 28 and
        // Small 13.
        distanceProgress.getLayoutParams().height = (int) (20 * coeff);
    }

    public void setDefaultBackgroundColor() {
        setBackgroundResource(R.drawable.background_view_drawable);
    }

    public void setExceedingBackgroundColor() {
        setBackgroundResource(R.drawable.background_view_exceeding_drawable);
    }

    /**
     * With a null danger, the icon, sign and distance keep their last values; only the change
     * tracking and the speed text are updated.
     */
    public void updateDangerInfo(Danger nearestDanger, Location lastLocation) {
        if (nearestDanger != null) {
            imageViewNearestDanger.setImageResource(nearestDanger.getImage());
            updateSpeedLimit(nearestDanger.getSpeedLimit());
            updateDangerDistance(nearestDanger, lastLocation);
        }

        // This is a reference comparison done after the distance update, so the zeroed progress
        // first takes effect on the next call.
        if (prevDanger != nearestDanger) {
            progress = 0;
            prevDanger = nearestDanger;
        }

        // Without a location the speed shows 0, except when Foreground reports the app in the
        // foreground; then a fixed 60 is shown and the method returns early.
        String speedString = "0";
        if (lastLocation != null) {
            speedString = Formatter.speedToString(getContext(), lastLocation.getSpeed(), false, false);
        } else {
            if (Foreground.get().isForeground()) {
                textViewSpeed.setText("60");
                return;
            }
        }
        textViewSpeed.setText(speedString);
    }

    /**
     * A limit of 0 removes the sign with GONE so it takes no space. Any other value is written
     * into the sign and shown.
     */
    private void updateSpeedLimit(int speedLimit) {
        if (speedLimit == 0) {
            roadSignView.setVisibility(GONE);
        } else {
            roadSignView.setValue(speedLimit);
            roadSignView.setVisibility(VISIBLE);
        }
    }

    private void updateDangerDistance(Danger nearestDanger, Location lastLocation) {

        String distanceString;
        if (lastLocation != null) {
            double distance = lastLocation.getCoordinate().distanceTo(nearestDanger.getCoord());
            distanceString = Formatter.distanceToString(getContext(), distance);

            // At zero distance the bar counts as full, 100.
            double distanceProgressNew = 1.0;
            if (distance > 0) {
                double detectedOnDistance = nearestDanger.detectedOnDistance;
                // The multiply-and-divide by 1000 leaves the value unchanged, so the rate is just
                // distance over detection distance. For example, 300 m from a danger detected at
                // 1200 m gives 0.25, and the next line turns that into a progress of 75.
                double distanceRate = distance / detectedOnDistance * 1000.0 / 1000.0;
                // Rates under 0.01 count as 0, so the bar reaches 100 just before the danger is
                // passed.
                distanceProgressNew = (1 - ((distanceRate < 0.01) ? 0.0f : distanceRate)) * 100.0;
            }
            // Progress only moves forward for a danger. If the distance grows again, the bar and
            // its colour keep the earlier, higher value.
            if (progress < distanceProgressNew) {
                progress = (int) distanceProgressNew;
                distanceProgress.setProgress(progress);
                updateColorWithProgress(distance, nearestDanger);
            }
        } else {
            // Without a location, the foreground case shows a test distance string; otherwise the
            // distance text is cleared.
            if (Foreground.get().isForeground()) {
                textViewNearestDangerDistance.setText(getContext().getString(R.string.test_notification_distance));
                return;
            } else {
                distanceString = "";
            }
        }

        textViewNearestDangerDistance.setText(distanceString);
    }

    public AddToStoplistButton getAddToStoplistButton()
    {
        return addToStoplistButton;
    }

    public BackgroundView(Context context) {
        super(context);
        init(context);
    }

    public BackgroundView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BackgroundView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }


    /**
     * Inflates background_view into this layout and caches the children that all the update
     * methods write to.
     */
    private void init(Context context) {
        inflate(context, R.layout.background_view, this);

        textViewSpeed = findViewById(R.id.backgroundViewTextViewSpeed);
        textViewSpeedTitle = findViewById(R.id.backgroundViewTextViewSpeedTitle);
        textViewNearestDangerDistance = findViewById(R.id.backgroundViewTextViewNearestDangerDistance);
        imageViewNearestDanger = findViewById(R.id.backgroundViewImageViewNearestDanger);

        roadSignView = findViewById(R.id.backgroundViewRoadSignView);
        addToStoplistButton = findViewById(R.id.addToStoplistButtonBackgroundWindow);

        distanceProgress = findViewById(R.id.distanceProgressBar);

        // The normal background, which the over-speed ticks switch from and back to
        setDefaultBackgroundColor();
    }


    /**
     * The progress tint needs API 21 (LOLLIPOP), so older devices keep the default bar colour.
     * Inside maxDistance the rate stays 1. Beyond it the rate falls linearly to 0 at the detection
     * distance. For example, a camera at 650 m detected at 1250 m gives 1 - 400/1000 = 0.6, which
     * is passed to ColorTools.colorFromModifier.
     */
    private void updateColorWithProgress(double distance, Danger nearestDanger) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            double maxDistance = maxDistance(nearestDanger);
            double detectedOnDistance = nearestDanger.detectedOnDistance;

            double rate = 1;
            if (distance > maxDistance) {
                rate = 1 - (distance - maxDistance) / (detectedOnDistance - maxDistance);
            }
            ColorStateList stateList = ColorStateList.valueOf(ColorTools.colorFromModifier(rate));
            distanceProgress.setProgressTintList(stateList);
        }
    }

    /**
     * Cameras and Ambush get a 250 m zone where the colour rate stays 1. Every other type returns
     * 0, so its colour changes over the whole detection range.
     */
    private double maxDistance(Danger nearestDanger) {
        DangerType dangerType = nearestDanger.getType();
        if (DangerInfo.isCamera(dangerType) || dangerType == DangerType.Ambush) {
            return 250.0;
        }
        return 0.0;
    }
}
