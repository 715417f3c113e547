/*
 * Collects an email and a password typed twice, validates them locally, and then registers a new
 * account through ParseAuthorizer.createAccount. A button click runs the validation first, and the
 * request starts only if it passes. While the request runs, the progress bar shows and the button
 * is disabled. The completion callback switches to the UI thread to restore both, then closes the
 * screen on success or shows an error dialog.
 */
package com.draberel.antiradarbasemodule.ui.activity.account;

import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.OnCompletionWithError;
import com.draberel.antiradarbasemodule.logic.parse_account.AuthCredentials;
import com.draberel.antiradarbasemodule.logic.parse_account.ParseAuthorizer;
import com.draberel.antiradarbasemodule.ui.activity.base.BaseAppCompatActivity;
import com.draberel.antiradarbasemodule.ui.dialog.Dialogs;
import com.parse.ParseException;

public class CreateAccountActivity extends BaseAppCompatActivity {

    /**
     * Hidden in setupUI and shown only while a create-account request is outstanding.
     */
    private ProgressBar progressBarCreateAccount;

    private EditText editTextCreateAccountEmail;
    private EditText editTextCreateAccountPassword1;
    private EditText editTextCreateAccountPassword2;
    /**
     * Disabled during the request so a second tap cannot submit the same credentials again before
     * the first one completes.
     */
    private Button buttonCreateAccount;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account);

        initActionBar();

        setupUI();
    }

    /**
     * Must run after setContentView, because findViewById looks up views in the layout inflated
     * there.
     */
    private void setupUI() {
        progressBarCreateAccount = (ProgressBar)findViewById(R.id.progressBarCreateAccount);
        progressBarCreateAccount.setVisibility(View.GONE);

        editTextCreateAccountEmail = (EditText)findViewById(R.id.editTextCreateAccountEmail);
        editTextCreateAccountPassword1 = (EditText)findViewById(R.id.editTextCreateAccountPassword1);
        editTextCreateAccountPassword2 = (EditText)findViewById(R.id.editTextCreateAccountPassword2);
        buttonCreateAccount = (Button) findViewById(R.id.buttonCreateAccount);
        buttonCreateAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createAccountClicked();
            }
        });
    }

    private void createAccountClicked() {
        if (credentialsCheckPassed()) {
            createAccount();
        }
    }

    /**
     * Checks run in order and stop at the first failure, each showing one error dialog and
     * returning false; for example, an empty email with mismatched passwords reports only the
     * empty-field warning.
     */
    private boolean credentialsCheckPassed() {
        String email = editTextCreateAccountEmail.getText().toString();
        String password1 = editTextCreateAccountPassword1.getText().toString();
        String password2 = editTextCreateAccountPassword2.getText().toString();

        // Only password1 is tested for emptiness; an empty password2 with a non-empty password1
        // fails later, at the mismatch check.
        if (email.isEmpty() || password1.isEmpty()) {
            String message = getString(R.string.LoginPasswordEmptyWarning);
            Dialogs.showErrorDialog(this, message);
            return false;
        }

        // The format check uses the platform's built-in email pattern; no server lookup happens
        // here.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            String message = getString(R.string.EmailIsNotValid);
            Dialogs.showErrorDialog(this, message);
            return false;
        }

        // Exact, case-sensitive comparison with no trimming, so a trailing space in one field
        // counts as a mismatch.
        if (!password1.equals(password2)) {
            String message = getString(R.string.PasswordMismatch);
            Dialogs.showErrorDialog(this, message);
            return false;
        }

        return true;
    }

    private void createAccount()
    {
        // Re-reads the fields instead of reusing the values from the check; only password1 is
        // sent, since the check has already proved both passwords are equal.
        String email = editTextCreateAccountEmail.getText().toString();
        String password = editTextCreateAccountPassword1.getText().toString();
        AuthCredentials credentials = new AuthCredentials(email, password);

        progressBarCreateAccount.setVisibility(View.VISIBLE);
        buttonCreateAccount.setEnabled(false);

        // View updates inside the callback are wrapped in runOnUiThread so they run on the main
        // thread, whichever thread ParseAuthorizer calls back on.
        ParseAuthorizer.createAccount(this, credentials, new OnCompletionWithError() {
            @Override
            public void onCompletion(final Object error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBarCreateAccount.setVisibility(View.GONE);
                        buttonCreateAccount.setEnabled(true);

                        // A null error means success, and finishing returns to the previous
                        // screen.
                        if (error == null) {
                            finish();
                        } else {
                            String message;
                            // Parse errors carry their own localized text; any other non-null
                            // error object gets the generic message.
                            if (error instanceof ParseException) {
                                message = ((ParseException)error).getLocalizedMessage();
                            } else {
                                message = getString(R.string.SomethingWasWrong);
                            }
                            Dialogs.showErrorDialog(CreateAccountActivity.this, message);
                        }
                    }
                });
            }
        });
    }
}
