/*
 * Touch listener for a floating overlay window that owns the window's layout params and tells a
 * tap from a drag. The constructor builds params for a translucent overlay window that can't take
 * focus, with its type chosen by API level, anchored at top center at the given position. A down
 * records the start time and positions. Moves drag the window only after MOVE_DELAY, shifting it
 * by the finger's raw delta through updateViewLayout. An up reports either the final position or a
 * single tap, and handlers of the extended interface also get begin and end of each touch.
 */
package com.draberel.antiradarbasemodule.logic.backgroundOverlay;

import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public class BackgroundOverlayTouch implements View.OnTouchListener {

    private WindowManager.LayoutParams layoutParams;

    public interface BackgroundOverlayTouchCallback {
        void onFinishMoving(Point windowPosition);
        void onSingleTap();
    }

    public interface BackgroundOverlayTouchExtendedCallback extends BackgroundOverlayTouchCallback {
        void onTouchBegin();
        void onTouchEnd();
    }

    private static final long MOVE_DELAY = 500;

    private WindowManager windowManager;

    private BackgroundOverlayTouchCallback handler;

    private long initTime;
    private int initialX;
    private int initialY;
    private float initialTouchX;
    private float initialTouchY;

    private boolean isMoved;

    public BackgroundOverlayTouch(WindowManager windowManager,
                                   Point windowPosition,
                                   BackgroundOverlayTouchCallback handler)
    {
        this.windowManager = windowManager;
        this.handler = handler;

        int LAYOUT_FLAG;
        // From API 26 app overlays must use TYPE_APPLICATION_OVERLAY; older releases use
        // TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
        }

        this.layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                LAYOUT_FLAG,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // With top center gravity, x is an offset from the horizontal center and y from the top
        // edge, so x = 0 centers the window.
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        layoutParams.x = windowPosition.x;
        layoutParams.y = windowPosition.y;
    }

    public WindowManager.LayoutParams getLayoutParams() {
        return layoutParams;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        v.performClick();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isMoved = false;
                initTime = System.currentTimeMillis();
                initialX = layoutParams.x;
                initialY = layoutParams.y;
                initialTouchX = event.getRawX();
                initialTouchY = event.getRawY();

                if (handler instanceof BackgroundOverlayTouchExtendedCallback) {
                    ((BackgroundOverlayTouchExtendedCallback)handler).onTouchBegin();
                }

                // Returning true consumes the down, which is what makes the system deliver the
                // following move and up events to this listener.
                return true;
            case MotionEvent.ACTION_UP:
                if (this.handler != null) {
                    if (handler instanceof BackgroundOverlayTouchExtendedCallback) {
                        ((BackgroundOverlayTouchExtendedCallback)handler).onTouchEnd();
                    }
                    if (isMoved) {
                        handler.onFinishMoving(new Point(layoutParams.x, layoutParams.y));
                    } else {
                        handler.onSingleTap();
                    }

                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // dragging starts only after the finger has been held for MOVE_DELAY
                if ( (System.currentTimeMillis() - initTime) >= MOVE_DELAY) {
                    isMoved = true;
                    // Example: window at (0, 50), finger down at raw (100, 200) and moved to (130,
                    // 180) gives the new position (30, 30).
                    layoutParams.x = initialX + (int) (event.getRawX() - initialTouchX);
                    layoutParams.y = initialY + (int) (event.getRawY() - initialTouchY);

                    windowManager.updateViewLayout(v, layoutParams);
                }
                return true;
        }
        return false;
    }
}
