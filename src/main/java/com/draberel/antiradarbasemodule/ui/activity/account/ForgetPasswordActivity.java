/*
 * Asks for an email, checks its format, and requests a password reset through
 * ParseAuthorizer.resetPasswordForEmail. After a successful request it replaces the email field
 * with an instruction text and starts a one-second timer that counts down MINUTES_TO_RESEND
 * minutes as a resend label on the button. When the countdown reaches zero, the timer stops and
 * the form returns to its initial state. The timer field is shared by the start, tick and stop
 * paths, and onDestroy cancels it so ticks stop once the screen is gone.
 */
package com.draberel.antiradarbasemodule.ui.activity.account;

import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.OnCompletionWithError;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.common.ScheduledExecutor;
import com.draberel.antiradarbasemodule.logic.common.ScheduledResult;
import com.draberel.antiradarbasemodule.logic.parse_account.ParseAuthorizer;
import com.draberel.antiradarbasemodule.ui.activity.base.BaseAppCompatActivity;
import com.draberel.antiradarbasemodule.ui.dialog.Dialogs;
import com.parse.ParseException;

public class ForgetPasswordActivity extends BaseAppCompatActivity {

    /**
     * Length of the resend lockout; 5 minutes gives a 300-second countdown in timerTick.
     */
    private static final int MINUTES_TO_RESEND = 5;

    private EditText editTextForgetEmail;
    private TextView textViewForgetPasswordInstruction;
    private Button buttonForgetPassword;

    /**
     * Non-null only while a countdown runs; stopTimer clears it after cancelling.
     */
    private ScheduledResult timer;
    /**
     * Seconds counted since the countdown began; it is reset to 0 for each new countdown and
     * increased by one on every tick.
     */
    private int elapsedSeconds;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);

        initActionBar();

        setupUI();
    }

    @Override
    protected void onDestroy() {
        // Cancels the countdown before teardown so no further ticks post updates to this
        // activity's views.
        stopTimer();
        super.onDestroy();
    }

    private void setupUI() {
        textViewForgetPasswordInstruction = (TextView)findViewById(R.id.textViewForgetPasswordInstruction);
        textViewForgetPasswordInstruction.setVisibility(View.GONE);
        editTextForgetEmail = (EditText)findViewById(R.id.editTextForgetEmail);

        buttonForgetPassword = (Button)findViewById(R.id.buttonForgetPassword);
        buttonForgetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                forgetPasswordClicked();
            }
        });
    }

    private void forgetPasswordClicked() {
        if (credentialsCheckPassed()) {
              resetPassword();
        }
    }

    private boolean credentialsCheckPassed() {
        String email = editTextForgetEmail.getText().toString();

        // Reuses the shared empty-field message, since the email is the only input on this screen.
        if (email.isEmpty()) {
            String message = getString(R.string.LoginPasswordEmptyWarning);
            Dialogs.showErrorDialog(this, message);
            return false;
        }

        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            String message = getString(R.string.EmailIsNotValid);
            Dialogs.showErrorDialog(this, message);
            return false;
        }

        return true;
    }

    private void resetPassword() {
        // On success the button stays disabled, and the countdown re-enables it; it is re-enabled
        // at once only on failure.
        buttonForgetPassword.setEnabled(false);

        ParseAuthorizer.resetPasswordForEmail(editTextForgetEmail.getText().toString(), new OnCompletionWithError() {
            @Override
            public void onCompletion(final Object error) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (error == null) {
                            changeToSuccessfull();
                        } else {
                            buttonForgetPassword.setEnabled(true);
                            String message;
                            if (error instanceof ParseException) {
                                ParseException pe = (ParseException) error;
                                // A missing email gets a dedicated message; other Parse errors
                                // show their own localized text, and non-Parse errors show the
                                // generic message.
                                if (pe.getCode() == ParseException.EMAIL_NOT_FOUND) {
                                    message = getString(R.string.NoUserFoundWithEmail);
                                } else {
                                    message = pe.getLocalizedMessage();
                                }
                            } else {
                                message = getString(R.string.SomethingWasWrong);
                            }
                            Dialogs.showErrorDialog(ForgetPasswordActivity.this, message);
                        }
                    }
                });
            }
        });
    }

    /**
     * Swaps the email field for the instruction text and starts the countdown; the button remains
     * disabled until the countdown ends.
     */
    private void changeToSuccessfull() {
        textViewForgetPasswordInstruction.setVisibility(View.VISIBLE);
        editTextForgetEmail.setVisibility(View.GONE);

        // Reset so that a later successful request restarts the full countdown instead of
        // continuing from the old count.
        elapsedSeconds = 0;
        LogWriter.log("ForgetPasswordActivity: Timer Start");
        // Each timerTick call counts as one elapsed second, so the displayed countdown relies on
        // this schedule firing once per 1000 ms.
        timer = ScheduledExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                timerTick();
            }
        }, 0L, 1000L);
    }

    private void timerTick() {
        // First tick: elapsedSeconds becomes 1 and difference is 5 * 60 - 1 = 299; on the 300th
        // tick difference reaches 0 and the countdown ends.
        elapsedSeconds++;

        final int difference = MINUTES_TO_RESEND * 60 - elapsedSeconds;
        // Cancelling here stops further ticks; the final UI reset is still posted below by this
        // same tick.
        if (difference <= 0) {
            stopTimer();
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // difference is a final local captured per tick, so the UI thread sees this tick's
                // value even if it runs later.
                if (difference <= 0) {
                    // Restores the original label, enables the button and shows the email field
                    // again so a new reset can be requested.
                    buttonForgetPassword.setText(R.string.ResetPassword);
                    buttonForgetPassword.setEnabled(true);
                    textViewForgetPasswordInstruction.setVisibility(View.GONE);
                    editTextForgetEmail.setVisibility(View.VISIBLE);
                } else {
                    // The label is the localized Resend text with the remaining seconds in
                    // parentheses, for example Resend (299) on the first tick.
                    String title = String.format("%s (%d)", getString(R.string.Resend), difference);
                    buttonForgetPassword.setText(title);
                }
            }
        });
    }

    /**
     * Does nothing when no countdown is running, so both timerTick and onDestroy can call it.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
