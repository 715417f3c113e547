/*
 * Wraps one EditText, created in the constructor, in an AlertDialog built by show. setText and
 * setHandler go before show. The handler is read at click time and on each edit, but the first
 * enabled state of OK is computed during show. Without a handler, both buttons only close the
 * dialog and OK stays enabled. Failures while creating or showing are logged rather than thrown.
 */
package com.draberel.antiradarbasemodule.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.draberel.antiradarbasemodule.logic.common.LogWriter;

/**
 * A dialog with one text field, OK and Cancel. OK is enabled only while the handler accepts the
 * text.
 */
public class EditTextDialog {

    public interface Handler {
        void onOkClicked(String text);
        void onCancelClicked();
        boolean isValidText(String text);
    }

    private Context context;
    private String title;
    private String message;
    private EditText editText;
    private Handler handler;

    /**
     * message may be null.
     */
    public EditTextDialog(Context context, String title, String message) {
        this.context = context;
        this.title = title;
        this.message = message;
        this.editText = new EditText(context);
    }

    public void setText(String text) {
        editText.setText(text);
        // A null text skips the selection, since text.length() would throw.
        if (text != null) {
            // Putting the cursor after prefilled text lets the user keep typing at its end.
            editText.setSelection(text.length());
        }
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * showKeyboard opens the soft keyboard with the dialog.
     */
    public void show(boolean showKeyboard) {
        // With a null message the dialog shows only the title and the field.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setView(editText)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (handler != null) {
                            handler.onOkClicked(editText.getText().toString());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (handler != null) {
                            handler.onCancelClicked();
                        }
                    }
                });

        try {
            AlertDialog dialog = builder.create();
            if (showKeyboard) {
                // The soft input mode is set on the window before show so the keyboard opens with
                // the dialog.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
            dialog.show();

            // The positive button exists only once the dialog is shown, so this must follow
            // dialog.show().
            final Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            // The first check runs on the prefilled text. For example, "" with the trim check in
            // ReportErrorDangerMenuAction leaves OK disabled until a non-blank character is typed.
            updateOkButton(okButton);
            // The watcher is added on the same EditText at each call to show.
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    updateOkButton(okButton);
                }
            });
        } catch (Exception e) {
            LogWriter.logException(e);
        }
    }

    private void updateOkButton(Button okButton) {
        // OK is enabled when there is no handler, or when the handler accepts the whole current
        // text. For example, "  " fails text.trim().length() != 0 and disables OK.
        okButton.setEnabled(handler == null || handler.isValidText(editText.getText().toString()));
    }
}
