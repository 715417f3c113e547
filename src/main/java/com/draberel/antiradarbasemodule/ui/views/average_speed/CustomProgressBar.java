/*
 * Draws one drawable filled to a fraction of the view, growing from the left when horizontal and
 * from the bottom otherwise. Each setter stores its value and calls invalidate so onDraw runs
 * again with the new bounds.
 */
package com.draberel.antiradarbasemodule.ui.views.average_speed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

class CustomProgressBar extends View {
    private float progress;
    /**
     * Compared with LinearLayout.HORIZONTAL; the default 0 equals that constant, so the bar is
     * horizontal until it is changed.
     */
    private int orientation;
    private Drawable fillDrawable;

    public CustomProgressBar(Context context) {
        this(context, null);
    }

    public CustomProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        // Caps the fraction at 1 so the fill never extends past the view.
        this.progress = Math.min(progress, 1);
        invalidate();
    }

    public Drawable getFillDrawable() {
        return fillDrawable;
    }

    public void setFillDrawable(Drawable fillDrawable) {
        this.fillDrawable = fillDrawable;
        invalidate();
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();

        if (orientation == LinearLayout.HORIZONTAL) {
            // With a width of 200 and progress 0.25, the fill spans x 0 to 50.
            fillDrawable.setBounds(0, 0, (int) (width * progress), height);
        } else {
            // The top edge moves down as progress falls: a height of 100 and progress 0.3 put it
            // at y 70, filling the bottom 30 pixels.
            fillDrawable.setBounds(0, (int) (height * (1 - progress)), width, height);
        }

        // fillDrawable has to be set before the first draw, because it is used here without a null
        // check.
        fillDrawable.draw(canvas);
    }
}
