/*
 * Builds a marker info window by inflating a layout into this LinearLayout and exposing its title
 * and snippet text. Each setter shows its TextView for non-empty text and collapses it otherwise.
 */
package com.draberel.antiradarbasemodule.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draberel.antiradarbasemodule.R;

public class MapMarkerInfoView extends LinearLayout {

    private TextView textViewMarkerTitle = null;
    private TextView textViewMarkerSnippet = null;

    public MapMarkerInfoView(Context context) {
        super(context);
        init();
    }

    public MapMarkerInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MapMarkerInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * A null or empty title sets the view to GONE, so it takes no space in the layout; the
     * previous text stays in the TextView but is no longer shown.
     */
    public void setTitle(String title){
        if (title != null && !title.isEmpty()) {
            textViewMarkerTitle.setText(title);
            textViewMarkerTitle.setVisibility(VISIBLE);
        } else {
            textViewMarkerTitle.setVisibility(GONE);
        }
    }

    public void setSnippet(String snippet){
        if (snippet != null && !snippet.isEmpty()) {
            textViewMarkerSnippet.setText(snippet);
            textViewMarkerSnippet.setVisibility(VISIBLE);
        } else {
            textViewMarkerSnippet.setVisibility(GONE);
        }
    }

    /**
     * Every constructor calls this, so both TextViews exist before any setter runs; inflate
     * attaches the layout's views as children of this view.
     */
    private void init() {
        inflate(getContext(), R.layout.marker_info_window, this);

        textViewMarkerTitle = findViewById(R.id.textViewMarkerTitle);
        textViewMarkerSnippet = findViewById(R.id.textViewMarkerSnippet);
    }
}
