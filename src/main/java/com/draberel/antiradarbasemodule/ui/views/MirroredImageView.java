/*
 * Draws its image flipped upside down: translating by the view height and then scaling y by -1
 * maps each point at y to height minus y, so the top row lands at the bottom.
 */
package com.draberel.antiradarbasemodule.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class MirroredImageView extends AppCompatImageView {
    public MirroredImageView(Context context, AttributeSet attrs) {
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
