package com.draberel.antiradarbasemodule.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round speed-limit sign (red ring, black number) drawn at the size of the view. In mirror mode
 * it is flipped vertically like the other mirrored views. In edit mode it carries a small mark,
 * and a tap calls the edit listener.
 */
public class RoadSignView extends View {

    public interface OnClickForEditListener {
        void onClickForEdit();
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int value;
    private boolean mirrorMode;
    private boolean editMode;
    private OnClickForEditListener onClickForEditListener;

    public RoadSignView(Context context) {
        this(context, null);
    }

    public RoadSignView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.DEFAULT_BOLD);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editMode && onClickForEditListener != null) {
                    onClickForEditListener.onClickForEdit();
                }
            }
        });
        // Only a sign in edit mode takes taps (a sign in a list row leaves them to the row).
        setClickable(false);
    }

    public void setValue(int value) {
        this.value = value;
        invalidate();
    }

    public void setMirrorMode(boolean mirrorMode) {
        this.mirrorMode = mirrorMode;
        invalidate();
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        setClickable(editMode);
        invalidate();
    }

    public void setOnClickForEditListener(OnClickForEditListener onClickForEditListener) {
        this.onClickForEditListener = onClickForEditListener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        if (radius <= 0) {
            return;
        }

        if (mirrorMode) {
            canvas.scale(1, -1, centerX, centerY);
        }

        float ringWidth = radius * 0.18f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(centerX, centerY, radius, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ringWidth);
        paint.setColor(Color.RED);
        canvas.drawCircle(centerX, centerY, radius - ringWidth / 2, paint);

        String text = String.valueOf(value);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setTextSize(radius * (text.length() > 2 ? 0.75f : 0.95f));
        canvas.drawText(text, centerX, centerY - (paint.descent() + paint.ascent()) / 2, paint);

        if (editMode) {
            paint.setColor(Color.BLUE);
            canvas.drawCircle(centerX + radius * 0.7f, centerY + radius * 0.7f, radius * 0.18f, paint);
        }
    }
}
