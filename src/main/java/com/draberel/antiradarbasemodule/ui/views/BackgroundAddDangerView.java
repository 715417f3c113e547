/*
 * Shows an add-danger icon that follows the app's day or night color mode. It subscribes to the
 * color-mode change notification when constructed and refreshes the icon on attach to a window and
 * on each notification. It unsubscribes when detached.
 */
package com.draberel.antiradarbasemodule.ui.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.color_modes.ColorModeSwitcher;
import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;

import java.util.Observable;
import java.util.Observer;

public class BackgroundAddDangerView extends LinearLayout implements Observer {

    private ImageView flowingButton;

    public BackgroundAddDangerView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.background_add_danger_view, this);

        flowingButton = (ImageView)findViewById(R.id.flowing_button_image_view);

        // The subscription starts at construction, before the view is attached, so a notification
        // can arrive while the view is still detached; update posts the refresh either way.
        NotificationCenter.getInstance().addObserver("ColorModeSwitcherColorModeDidChange", this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The current mode is read on attach, so a change made while the view was not listening
        // still shows.
        updateImage();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        NotificationCenter.getInstance().removeObserver("ColorModeSwitcherColorModeDidChange", this);
    }

    private void updateImage() {
        ColorModeSwitcher.ColorMode colorMode = AntiRadarSystem.getInstance().getColorModeSwitcher().getColorMode();
        // Any mode other than Day or Night leaves the current image as it is.
        switch (colorMode) {
            case Day:
                flowingButton.setImageResource(R.drawable.add_danger_map);
                break;
            case Night:
                flowingButton.setImageResource(R.drawable.add_danger_night);
                break;
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // Posting to the main looper keeps the ImageView change on the UI thread, whatever thread
        // sends the notification. o and arg are ignored, and the mode is read again when the
        // runnable runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                updateImage();
            }
        });
    }
}
