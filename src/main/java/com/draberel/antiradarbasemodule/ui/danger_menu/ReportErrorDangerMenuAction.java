package com.draberel.antiradarbasemodule.ui.danger_menu;

import android.content.Context;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.ui.dialog.EditTextDialog;

/**
 * Sends an error report on a danger to the server, either with the given correction text or with
 * the text the user writes (prefilled with the correction text). Without a tag the report goes
 * with an empty one.
 */
public class ReportErrorDangerMenuAction extends DangerMenuAction {

    private String correctionText;
    private String tag;

    public ReportErrorDangerMenuAction(Context context) {
        this(context, "", "");
    }

    public ReportErrorDangerMenuAction(Context context, String correctionText, String tag) {
        super(context);
        this.correctionText = correctionText;
        this.tag = tag;
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.ReportError);
    }

    @Override
    public void executeForDanger(Danger danger) {
        reportForDangerWithPrompt(danger);
    }

    public void reportForDanger(Danger danger) {
        report(danger, correctionText);
    }

    public void reportForDangerWithPrompt(final Danger danger) {
        EditTextDialog dialog = new EditTextDialog(context, getTitle(), null);
        dialog.setText(correctionText);
        dialog.setHandler(new EditTextDialog.Handler() {
            @Override
            public void onOkClicked(String text) {
                report(danger, text);
            }

            @Override
            public void onCancelClicked() {

            }

            @Override
            public boolean isValidText(String text) {
                return text.trim().length() != 0;
            }
        });
        dialog.show(true);
    }

    private void report(Danger danger, String text) {
        danger.claimWithDescription(text, tag, null);
        AntiRadarSystem.showToast(R.string.ThanksForHelp);
    }
}
