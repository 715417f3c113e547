/*
 * Compound view that shows a speed-limit road sign next to the driver's current average speed, and
 * flags overspeed by recoloring the speed text. Every constructor runs init, which inflates the
 * layout, reads both background colors once and finds the two child views, so all setters depend
 * on it having run. Callers push the limit and speed values in, and toggle the warning color with
 * the begin/end tick pair. A tap anywhere on the view is passed to an optional cancel handler.
 */
package com.draberel.antiradarbasemodule.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draberel.antiradarbasemodule.R;

public class AverageSpeedView extends LinearLayout {

    public interface ClickHandler {
        void onClick();

    }

    private RoadSignView averageSpeedRoadSignView;
    private TextView averageSpeedTextView;
    private int averageSpeedColor;
    private int exceedingAverageSpeedColor;

    /**
     * May stay null; taps are then ignored.
     */
    private ClickHandler cancelClickHandler;

    public AverageSpeedView(Context context) {
        super(context);
        init(context);
    }

    public AverageSpeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AverageSpeedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public ClickHandler getCancelClickHandler() {
        return cancelClickHandler;
    }

    public void setCancelClickHandler(ClickHandler cancelClickHandler) {
        this.cancelClickHandler = cancelClickHandler;
    }

    public void setSpeedLimit(int speedLimit) {
        averageSpeedRoadSignView.setValue(speedLimit);
    }

    /**
     * Shows the bare number with no unit, e.g. 87 becomes "87".
     */
    public void setAverageSpeed(int averageSpeed) {
        String speedText = String.valueOf(averageSpeed);
        averageSpeedTextView.setText(speedText);
    }

    /**
     * Pairs with endSpeedExceedingTick: the warning color stays until that is called, so
     * alternating the two makes the text flash.
     */
    public void beginSpeedExceeedingTick() {
        averageSpeedTextView.setBackgroundColor(exceedingAverageSpeedColor);
    }

    public void endSpeedExceedingTick() {
        averageSpeedTextView.setBackgroundColor(averageSpeedColor);
    }

    /**
     * Inflation must come first, because findViewById only finds children once the layout is
     * attached to this view.
     */
    private void init(Context context) {
        inflate(context, R.layout.average_speed_view, this);
        averageSpeedColor = context.getResources().getColor(R.color.average_speed);
        exceedingAverageSpeedColor = context.getResources().getColor(R.color.exceeding_average_speed);

        averageSpeedRoadSignView = (RoadSignView) findViewById(R.id.viewAverageSpeedDangerSpeed);
        averageSpeedTextView = (TextView) findViewById(R.id.textViewAverageSpeed);

        // The handler field is read at click time, so a handler set after construction still takes
        // effect.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelClickHandler != null) {
                    cancelClickHandler.onClick();
                }
            }
        });
    }

}
