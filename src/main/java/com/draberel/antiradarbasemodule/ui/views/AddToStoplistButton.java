/*
 * A compound clickable view that inflates an icon and a label into itself and passes taps on the
 * whole view to an optional ClickHandler. setType swaps the icon and the label background for one
 * of four styles. It relies on init having found both child views, which every constructor does
 * before returning.
 */
package com.draberel.antiradarbasemodule.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.draberel.antiradarbasemodule.R;

public class AddToStoplistButton extends LinearLayout {

    public enum Type {
        Radar,
        Map,
        Night,
        Background
    }

    private ImageView imageViewAddToStopList;
    public TextView backgroundLabel;

    public interface ClickHandler {
        void onClick();
    }

    /**
     * Null until setClickHandler is called. It can be replaced or cleared at any time.
     */
    private ClickHandler clickHandler;

    public void setClickHandler(ClickHandler clickHandler) {
        this.clickHandler = clickHandler;
    }

    /**
     * Map and Background share one icon and differ only in label styling. Only Background changes
     * the label's text color and size, and no other case resets them. So switching from Background
     * to another type keeps that color and the 14 sp size.
     */
    public void setType(Type type) {
        int pictureId = 0;
        int backgroundId = 0;
        switch (type) {
            case Radar:
                pictureId = R.drawable.add_stop_list;
                backgroundId = R.color.add_to_stoplist_button_label_background;
                break;
            case Map:
                pictureId = R.drawable.add_stop_list_map;
                backgroundId = R.color.background_stoplist_button_map;
                break;
            case Night:
                pictureId = R.drawable.add_stop_list_night;
                backgroundId = R.color.info_background_night;
                break;
            case Background:
                pictureId = R.drawable.add_stop_list_map;
                backgroundId = R.color.background_text_label;
                backgroundLabel.setTextColor(getResources().getColor(R.color.text_color_background));
                // The float overload of setTextSize uses scaled pixels, so this is 14 sp.
                backgroundLabel.setTextSize(14.0f);
                break;
            default:
        }
        imageViewAddToStopList.setImageResource(pictureId);
        backgroundLabel.setBackgroundResource(backgroundId);
    }

    public AddToStoplistButton(Context context) {
        super(context);

        init(context);
    }

    public AddToStoplistButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public AddToStoplistButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.add_to_stoplist_button, this);

        imageViewAddToStopList = (ImageView)findViewById(R.id.imageViewAddToStopList);
        backgroundLabel = (TextView)findViewById(R.id.backgroundLabel);

        // The listener sits on the container itself, so taps on the icon or label reach it as long
        // as those children do not consume clicks. With no handler set, a tap does nothing.
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(clickHandler != null)
                    clickHandler.onClick();
            }
        });
    }
}
