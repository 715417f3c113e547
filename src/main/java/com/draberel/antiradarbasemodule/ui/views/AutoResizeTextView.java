/*
 * Shrinks the text one pixel of size at a time, starting from the layout's size, until one line
 * fits the padded width and one line of spacing fits the padded height. It never goes below 8 px.
 * Both a size change and a text change run the fit again. The new size is applied only when it
 * differs from the current one, which avoids a needless relayout.
 */
package com.draberel.antiradarbasemodule.ui.views;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text, from the size set in the layout, until it fits the view.
 */
public class AutoResizeTextView extends TextView {

    /**
     * Floor in pixels. The loop stops here even if the text still overflows.
     */
    private static final float MIN_TEXT_SIZE = 8;

    private final float maxTextSize;

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // getTextSize is in pixels, which is why resizeText applies the result with
        // COMPLEX_UNIT_PX.
        maxTextSize = getTextSize();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        resizeText(width, height);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        resizeText(getWidth(), getHeight());
    }

    private void resizeText(int width, int height) {
        int availableWidth = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int availableHeight = height - getCompoundPaddingTop() - getCompoundPaddingBottom();
        // maxTextSize is 0 while the TextView constructor sets the first text.
        if (availableWidth <= 0 || availableHeight <= 0 || maxTextSize == 0) {
            return;
        }

        TextPaint textPaint = new TextPaint(getPaint());
        String text = getText().toString();
        float size = maxTextSize;
        textPaint.setTextSize(size);
        // The whole text is measured as one unbroken line. Example: text that measures 200 px at a
        // 40 px size in a 150 px wide view needs about a quarter less size, so the loop ends near
        // 30 px, since width grows roughly with size.
        while (size > MIN_TEXT_SIZE && (textPaint.measureText(text) > availableWidth || textPaint.getFontSpacing() > availableHeight)) {
            size -= 1;
            textPaint.setTextSize(size);
        }

        // Skipping an unchanged size keeps setTextSize from requesting layout on every text
        // change.
        if (size != getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
