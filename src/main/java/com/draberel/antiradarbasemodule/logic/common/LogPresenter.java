/*
 * Shows the whole in-memory log of LogWriter in the given view, ignoring a null view.
 */
package com.draberel.antiradarbasemodule.logic.common;

import android.widget.TextView;

public class LogPresenter {

    public static void displayCurrentLog(TextView textView) {
        if (textView != null) {
            textView.setText(LogWriter.getInstance().getCurrentLog());
        }
    }
}
