package com.draberel.antiradarbasemodule.ui.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The map screen's toolbar; EditDangerMapActivity makes it the support action bar.
 */
public class Toolbar extends androidx.appcompat.widget.Toolbar {

    public Toolbar(Context context) {
        super(context);
    }

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
