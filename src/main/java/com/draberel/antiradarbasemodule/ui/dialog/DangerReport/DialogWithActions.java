/*
 * Shows a list dialog anchored to the bottom center of the screen, with one row per action name,
 * and runs the tapped action's handler.
 */
package com.draberel.antiradarbasemodule.ui.dialog.DangerReport;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.Window;

import com.draberel.antiradarbasemodule.logic.common.LogWriter;

import java.util.ArrayList;
import java.util.List;

public class DialogWithActions {

    static void showDialogWithActions(Context context, String title, final List<DialogAction> actions) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null) {
            builder.setTitle(title);
        }
        // Cancelable, so the back key closes the dialog without running any handler.
        builder.setCancelable(true);

        // Names are copied in list order, so the index passed to onClick is also the action's
        // position in actions.
        ArrayList<String> actionsNames = new ArrayList<>();
        for (DialogAction action : actions) {
            actionsNames.add(action.name);
        }

        DialogInterface.OnClickListener actionsSelector = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int actionIndex) {
                actions.get(actionIndex).actionHandler.execute();
            }
        };
        builder.setItems(actionsNames.toArray(new String[actionsNames.size()]), actionsSelector);

        AlertDialog alert = builder.create();

        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);

        try {
            // If getWindow returns null, the resulting NullPointerException is caught and logged
            // before show is reached. A NullPointerException thrown by show is caught the same
            // way, so neither reaches the caller.
            alert.getWindow().getAttributes().gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            alert.show();
        } catch (NullPointerException ex) {
            LogWriter.logException(ex);
        }
    }

}
