/*
 * Shows the image of a danger being edited and paints a direction indicator under it: nothing, a
 * full circle, one wedge, or two opposite wedges. setDangerInfo stores the type, colours and a
 * screen angle made from the direction minus the saved bearing. onMeasure turns that angle into
 * wedge corner points around the view centre, and onDraw paints them before the child image is
 * drawn. Because the points are recalculated only while measuring, setDangerInfo requests a layout
 * as well as a redraw. clear only resets the type, so nothing is painted until the next
 * setDangerInfo.
 */
package com.draberel.antiradarbasemodule.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.common.tools.Functions;
import com.draberel.antiradarbasemodule.logic.danger.DangerDirectionType;
import com.draberel.antiradarbasemodule.logic.tracking.DangerTrackerConfiguration;

public class EditingDangerView extends LinearLayout {

    private ImageView imageViewMapEditingDanger;

    private DangerDirectionType directionType;
    private int direction;
    private double savedBearing;
    /**
     * Half-angle of each wedge in degrees, taken from the default tracker configuration's maximum
     * direction and heading divergence.
     */
    private double directionDivergence;
    private double sideLength;

    private float directionRadius;
    private PointF center, first, second, reverseFirst, reverseSecond;
    private float directionIndicatorLineWidth;
    private Paint fillPaint, strokePaint;
    /**
     * Indicator angle on the canvas. 0 points right, and angles grow clockwise because the canvas
     * y axis points down.
     */
    private double radians;
    private Path path;

    public EditingDangerView(Context context) {
        super(context);
        init();
    }

    public EditingDangerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditingDangerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The paints are not created here. They come from setDangerInfo, and until then the type is
     * None, so onDraw returns before using them.
     */
    private void init() {
        directionType = DangerDirectionType.None;
        directionRadius = getContext().getResources().getDimension(R.dimen.DirectionIndicatorRadius);
        float directionIndicatorLength = getContext().getResources().getDimension(R.dimen.DirectionIndicatorLength);
        directionIndicatorLineWidth = getContext().getResources().getDimension(R.dimen.DirectionIndicatorLineWidth);

        inflate(getContext(), R.layout.edit_danger_view, this);
        imageViewMapEditingDanger = findViewById(R.id.imageViewMapEditingDanger);

        center = new PointF();
        first = new PointF(); second = new PointF();
        reverseFirst = new PointF(); reverseSecond = new PointF();

        directionDivergence = DangerTrackerConfiguration.defaultConfiguration().getMaximumDangerDirectionAndHeadingDivergence();

        // The side length is chosen so the wedge's depth along its pointing direction equals the
        // indicator length. For example, 60 px at 30 degrees gives about 69 px per side.
        sideLength = directionIndicatorLength / Math.cos(Math.toRadians(directionDivergence));

        path = new Path();

        // A LinearLayout skips onDraw by default; without this call the indicator would never be
        // painted.
        this.setWillNotDraw(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Calculate sector
        center.x = getMeasuredWidth() / 2; center.y = getMeasuredHeight() / 2;

        // Corners of the forward wedge, at the indicator angle minus and plus the divergence,
        // measured from the centre.
        first.x = center.x + (float)(sideLength * Math.cos(radians - Math.toRadians(directionDivergence)));
        first.y = center.y + (float)(sideLength * Math.sin(radians - Math.toRadians(directionDivergence)));

        second.x = center.x + (float)(sideLength * Math.cos(radians + Math.toRadians(directionDivergence)));
        second.y = center.y + (float)(sideLength * Math.sin(radians + Math.toRadians(directionDivergence)));

        // The reverse wedge uses the same corners turned by 180 degrees and is drawn only for
        // TwoDirections.
        double reverseDirection = radians - Math.PI;
        reverseFirst.x = center.x + (float)(sideLength * Math.cos(reverseDirection - Math.toRadians(directionDivergence)));
        reverseFirst.y = center.y + (float)(sideLength * Math.sin(reverseDirection - Math.toRadians(directionDivergence)));

        reverseSecond.x = center.x + (float)(sideLength * Math.cos(reverseDirection + Math.toRadians(directionDivergence)));
        reverseSecond.y = center.y + (float)(sideLength * Math.sin(reverseDirection + Math.toRadians(directionDivergence)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (directionType == DangerDirectionType.None)
            return;

        if (directionType == DangerDirectionType.All) {
                // Fill is drawn first and the outline second, so the stroke stays visible on top.
                canvas.drawCircle(center.x, center.y, directionRadius, fillPaint);
                canvas.drawCircle(center.x, center.y, directionRadius, strokePaint);
        } else {
            path.reset();
            path.moveTo(center.x, center.y);
            path.lineTo(first.x, first.y);
            path.lineTo(second.x, second.y);
            path.lineTo(center.x, center.y);

            if (directionType == DangerDirectionType.TwoDirections) {
                // The reverse wedge continues the same path from the centre, so both wedges are
                // filled and stroked in one call each.
                path.lineTo(reverseFirst.x, reverseFirst.y);
                path.lineTo(reverseSecond.x, reverseSecond.y);
                path.lineTo(center.x, center.y);
            }
            canvas.drawPath(path, fillPaint);
            canvas.drawPath(path, strokePaint);
        }
    }

    public void setDangerInfo(Bitmap dangerImage, DangerDirectionType directionType,
                              int direction, double savedBearing, int fillDirectionIndicatorColor,
                              int strokeDirectionIndicatorColor) {
        imageViewMapEditingDanger.setImageBitmap(dangerImage);
        // Bottom padding equal to the image height adds empty space beneath the image, lifting it
        // relative to the indicator that starts at the view centre.
        imageViewMapEditingDanger.setPadding(0, 0, 0, dangerImage.getHeight());

        this.directionType = directionType;
        this.direction = direction;
        this.savedBearing = savedBearing;

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(fillDirectionIndicatorColor);

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(strokeDirectionIndicatorColor);
        strokePaint.setStrokeWidth(directionIndicatorLineWidth);

        // Subtracting 90 makes a direction equal to the saved bearing point up instead of right.
        // For example, a 90 degree difference gives 0 radians, pointing right.
        radians = Math.toRadians(Functions.normalize360(direction - savedBearing) - 90);

        // The sector is computed in onMeasure.
        requestLayout();
        invalidate();
    }

    /**
     * The stored angle, points and paints are kept; only the type changes, and the next
     * setDangerInfo replaces all of them.
     */
    public void clear() {
        directionType = DangerDirectionType.None;
        invalidate();
    }
}
