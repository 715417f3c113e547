/*
 * Shows and hides one view as a window through the given WindowManager, using the view's own
 * layout params. The presented flag makes repeated present or remove calls no-ops. The flag flips
 * only after the WindowManager call succeeds, so a failed add or remove is logged and leaves the
 * state as it was.
 */
package com.draberel.antiradarbasemodule.logic.backgroundOverlay;

import android.view.View;
import android.view.WindowManager;

import com.draberel.antiradarbasemodule.logic.common.LogWriter;

public class BackgroundOverlayPresenter {

    private WindowManager windowManager;
    private View viewToPresent;
    private Boolean presented = false;

    public BackgroundOverlayPresenter(WindowManager windowManager, View viewToPresent)
    {
        this.windowManager = windowManager;
        this.viewToPresent = viewToPresent;
    }

    public View getViewToPresent() {
        return viewToPresent;
    }

    public boolean isPresented() {
        return presented;
    }

    public void present()
    {
        if (presented) {
            return;
        }

        try {
            windowManager.addView(viewToPresent, viewToPresent.getLayoutParams());
            presented = true;
        } catch (Exception exc) {
            LogWriter.logException(exc);
        }
    }

    public void remove()
    {
        if (!presented) {
            return;
        }

        try {
            windowManager.removeView(viewToPresent);
            presented = false;
        } catch (Exception exc) {
            LogWriter.logException(exc);
        }


    }
}
