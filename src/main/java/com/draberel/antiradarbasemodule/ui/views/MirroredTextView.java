/*
 * Draws its text flipped vertically over AutoResizeTextView's drawing, using the same
 * translate-then-negate transform as MirroredImageView; only the XML inflation constructor is
 * provided.
 */
package com.draberel.antiradarbasemodule.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

public class MirroredTextView extends AutoResizeTextView {
    public MirroredTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // отражаем по вертикали
        canvas.translate(0, getHeight());
        canvas.scale(1, -1);

        super.onDraw(canvas);
    }
}
