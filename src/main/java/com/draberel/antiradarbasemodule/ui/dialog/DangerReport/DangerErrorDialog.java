/*
 * Builds the list of error categories a user can pick when reporting a mistake in a static camera
 * entry, and shows it as a titled choice dialog through DialogWithActions. Each category wraps a
 * handler. On tap, the handler either sends a report through ReportErrorDangerMenuAction with the
 * category's localized correction text and one of the string tags declared at the end of the
 * class, or opens EditSpeedLimitActivity for the speed-limit case. The handlers capture the danger
 * and context, so both must stay usable until the user picks a row.
 */
package com.draberel.antiradarbasemodule.ui.dialog.DangerReport;

import android.content.Context;
import android.content.Intent;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.ui.activity.EditSpeedLimitActivity;
import com.draberel.antiradarbasemodule.ui.danger_menu.ReportErrorDangerMenuAction;

import java.util.ArrayList;

public class DangerErrorDialog {

    /**
     * The order that actionsForDanger builds is the order of the rows, and a tapped row's position
     * selects its handler.
     */
    static void showForDanger(final Danger danger, final Context context) {
        final ArrayList<DialogAction> actions = actionsForDanger(context, danger);
        DialogWithActions.showDialogWithActions(context, context.getString(R.string.ReportError), actions);
    }

    /**
     * Returns six actions in a fixed order: both directions, back, front, speed limit, control
     * type, other. So zero-based row 3 opens the speed-limit editor instead of sending a report.
     * Nothing runs until a handler's execute is called.
     */
    static ArrayList<DialogAction> actionsForDanger(final Context context, final Danger danger) {
        ArrayList<DialogAction> actions = new ArrayList<>();

        actions.add(new DialogAction(context.getString(R.string.camera_error_in_both_directions),
                new DialogAction.DialogActionHandler() {
                    @Override
                    public void execute() {
                        String correctionText = context.getString(R.string.camera_correction_text_both_directions);
                        // The three direction options differ only in the text and tag they hand to
                        // the action.
                        String tag = CAMERA_CORECTIONTION_TAG_BOTH_DIRECTIONS;
                        new ReportErrorDangerMenuAction(context, correctionText, tag).reportForDanger(danger);
                    }
                }));

        actions.add(new DialogAction(context.getString(R.string.camera_error_in_back),
                new DialogAction.DialogActionHandler() {
                    @Override
                    public void execute() {
                        String correctionText = context.getString(R.string.camera_correction_text_in_back);
                        String tag = CAMERA_CORECTIONTION_TAG_IN_BACK;
                        new ReportErrorDangerMenuAction(context, correctionText, tag).reportForDanger(danger);
                    }
                }));

        actions.add(new DialogAction(context.getString(R.string.camera_error_in_front),
                new DialogAction.DialogActionHandler() {
                    @Override
                    public void execute() {
                        String correctionText = context.getString(R.string.camera_correction_text_in_front);
                        String tag = CAMERA_CORECTIONTION_TAG_IN_FRONT;
                        new ReportErrorDangerMenuAction(context, correctionText, tag).reportForDanger(danger);
                    }
                }));

        actions.add(new DialogAction(context.getString(R.string.camera_error_incorrect_speed_limit),
                new DialogAction.DialogActionHandler() {
                    @Override
                    public void execute() {
                        // Sends nothing here; it hands off to an editing screen, which gets the
                        // speed tag through the intent.
                        showEditSpeedLimitDialog(context, danger);
                    }
                }));

        actions.add(new DialogAction(context.getString(R.string.camera_error_incorrect_control_type),
                new DialogAction.DialogActionHandler() {
                    @Override
                    public void execute() {
                        String correctionText = context.getString(R.string.camera_correction_text_incorrect_control);
                        String tag = CAMERA_CORECTIONTION_TAG_INCORRECT_CONTROL;
                        new ReportErrorDangerMenuAction(context, correctionText, tag).reportForDangerWithPrompt(danger);
                    }
                }));

        actions.add(new DialogAction(context.getString(R.string.camera_error_other),
                new DialogAction.DialogActionHandler() {
                    @Override
                    public void execute() {
                        // Built with only a context, so this catch-all report carries no preset
                        // correction text or tag.
                        new ReportErrorDangerMenuAction(context).reportForDangerWithPrompt(danger);
                    }
                }));

        return actions;
    }

    private static void showEditSpeedLimitDialog(Context context, Danger danger) {
        Intent intent = new Intent(context, EditSpeedLimitActivity.class);
        // putExtra with an object compiles only if Danger is Serializable or Parcelable. These key
        // strings must match the ones the activity reads, so renaming a key on one side only
        // leaves the other side without the extra.
        intent.putExtra("dangerObject", danger);
        intent.putExtra("shouldSendErrorMessageKey", true);
        intent.putExtra("dangerErrorTag", CAMERA_CORECTIONTION_TAG_INCORRECT_SPEED);
        context.startActivity(intent);
    }

    /**
     * Each category passes a different tag string. The speed-limit tag is used only in the intent
     * extra above.
     */
    private static String CAMERA_CORECTIONTION_TAG_BOTH_DIRECTIONS = "1";
    private static String CAMERA_CORECTIONTION_TAG_IN_BACK = "2";
    private static String CAMERA_CORECTIONTION_TAG_IN_FRONT = "3";
    private static String CAMERA_CORECTIONTION_TAG_INCORRECT_SPEED = "4";
    private static String CAMERA_CORECTIONTION_TAG_INCORRECT_CONTROL = "5";
}
