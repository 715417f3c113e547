/*
 * Wraps Parse user authentication: email sign-up and login, login by session token, Facebook and
 * VK login through their providers, logout and password reset. Every successful login path ends in
 * saveUser. saveUser saves the ParseUser in the background, reports success to the caller's
 * OnCompletionWithError, posts login notifications, then binds the device id to the user through a
 * cloud function and refreshes the Account singleton. The Parse current user is the shared state,
 * and the getters read it fresh on each call through getUser. Failures reach the handler directly
 * or go through retry dialogs, whose Cancel path reports AuthError.Canceled.
 */
package com.draberel.antiradarbasemodule.logic.parse_account;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.OnCompletionWithError;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;
import com.draberel.antiradarbasemodule.logic.user.Account;
import com.draberel.antiradarbasemodule.logic.user.User;
import com.draberel.antiradarbasemodule.ui.dialog.Dialogs;
import com.parse.FunctionCallback;
import com.parse.LogInCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;

import java.util.HashMap;

public class ParseAuthorizer {

    /**
     * descriptionForError compares the server's message with this text exactly. A wrong username
     * or password is recognised by message text, not only by error code.
     */
    private static final String INVALID_USERNAME_ERROR = "Invalid username/password.";

    /**
     * Sets up the VK and Facebook providers and turns on revocable sessions. It then fills the
     * Account singleton with whatever Parse current user is cached.
     */
    public static void initialize(Context context) {
        VKAuthenticationProvider.initialize(context);
        FacebookAuthenticationProvider.initialize(context);
        ParseUser.enableRevocableSessionInBackground();
        Account.getInstance().setUser(getUser());
    }

    public static User getAutorizedUser() {
        return User.fromParseUser(getUser());
    }

    /**
     * Returns the display name chosen by User.getBestName, or an empty string when no user object
     * is available.
     */
    public static String getUserName() {
        User user = getAutorizedUser();
        if (user == null) return "";
        return user.getBestName();
    }

    /**
     * Returns the raw Parse username rather than a display name; for email sign-ups made by
     * createAccount this equals the email.
     */
    public static String getLoginName() {
        ParseUser user = getUser();
        if (user == null) return "";
        return user.getUsername();
    }

    /**
     * Both calls read ParseUser.getCurrentUser. A user object that exists but has no authenticated
     * session therefore counts as not authorized.
     */
    public static boolean isAuthorized() {
        return (getUser() != null && getUser().isAuthenticated());
    }

    /**
     * Signs up a new Parse user whose username and email are both set to the login, so the login
     * is expected to be an email address. On success the chain continues into saveUser. If the
     * username is taken, the user gets a password prompt to log into that account instead. Any
     * other error shows a retry dialog that reruns the whole sign-up with the same credentials,
     * and Cancel reports AuthError.Canceled.
     */
    public static void createAccount(final Activity activity, final AuthCredentials credentials, final OnCompletionWithError handler) {
        LogWriter.log("ParseAuthorizer: createAccount");
        final ParseUser user = new ParseUser();
        user.setUsername(credentials.getLogin());
        user.setPassword(credentials.getPassword());
        user.setEmail(credentials.getLogin());

        user.signUpInBackground(new SignUpCallback() {
            @Override
            public void done(ParseException error) {
                LogWriter.log("ParseAuthorizer: createAccount done (error="+error+")");
                if (error == null) {
                    ParseAuthorizer.saveUser(activity, user, handler);
                } else {
                    // Computed once before branching, so the retry dialog and the login prompt
                    // show the same localized text.
                    final String description = descriptionForError(activity, error);
                    final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (handler != null) handler.onCompletion(AuthError.Canceled);
                        }
                    };
                    if (error.getCode() != ParseException.USERNAME_TAKEN)
                        Dialogs.showErrorDialogWithRetry(activity, description, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                createAccount(activity, credentials, handler);
                            }
                        }, cancelListener);
                    else {
                        // The account already exists: offer to log in with it instead
                        showSimpleAuthAlert(activity, credentials, description, handler);
                    }
                }
            }
        });
    }

    /**
     * Shows the login pre-filled next to a password field. Auth tries to log in with the typed
     * password. If that fails, the dialog opens again with the new error text, and this repeats
     * until a login succeeds or the user presses Cancel, which reports AuthError.Canceled.
     */
    private static void showSimpleAuthAlert(final Activity activity, final AuthCredentials credentials, String message, final OnCompletionWithError handler) {
        View view = LayoutInflater.from(activity).inflate(R.layout.simple_auth, null);
        final TextView loginField = (TextView)view.findViewById(R.id.simple_auth_login);
        final EditText passField = (EditText)view.findViewById(R.id.simple_auth_password);

        loginField.setText(credentials.getLogin());

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        builder.setCancelable(true);
        builder.setTitle(R.string.error);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.Auth, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The login always comes from the original credentials and never from the view, so
                // only the password can change between attempts.
                String login = credentials.getLogin();
                String password = passField.getText().toString();
                AuthCredentials newCredentials = new AuthCredentials(login, password);
                ParseAuthorizer.authorize(activity, newCredentials, new OnCompletionWithError() {
                    @Override
                    public void onCompletion(Object error) {
                        if (error == null) {
                            if (handler != null) handler.onCompletion(null);
                        } else {
                            String description = descriptionForError(activity, error);
                            ParseAuthorizer.showSimpleAuthAlert(activity, credentials, description, handler);
                        }
                    }
                });
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (handler != null) handler.onCompletion(AuthError.Canceled);
            }
        });
        final AlertDialog dialog = builder.create();
        // Whenever the password field's focus changes, the soft keyboard is forced visible for
        // this dialog's window.
        passField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });
        dialog.show();
    }

    /**
     * Logs in with the login and password, and on success continues into saveUser. On failure, and
     * only when a handler is given, the error is logged, shown as a long toast with its localized
     * description, and passed to the handler.
     */
    public static void authorize(final Activity activity, AuthCredentials credentials, final OnCompletionWithError handler) {
        LogWriter.log("ParseAuthorizer: authorize");
        ParseUser.logInInBackground(credentials.getLogin(), credentials.getPassword(), new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException error) {
                LogWriter.log("ParseAuthorizer: authorize (error="+error+")");
                if (error == null) {
                    ParseAuthorizer.saveUser(activity, user, handler);
                } else {
                    if (handler != null) {
                        LogWriter.logException(error);
                        AntiRadarSystem.showToast(descriptionForError(activity, error), Toast.LENGTH_LONG);
                        handler.onCompletion(error);
                    }
                }
            }
        });
    }

    /**
     * Restores a session from a Parse session token through becomeInBackground. Unlike authorize,
     * a failure shows no toast and goes straight to the handler.
     */
    public static void authorizeWithToken(final Activity activity, String token, final OnCompletionWithError handler) {
        LogWriter.log("ParseAuthorizer: authorizeWithToken");
        ParseUser.becomeInBackground(token, new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException error) {
                LogWriter.log("ParseAuthorizer: authorizeWithToken (error="+error+")");
                if (error == null) {
                    ParseAuthorizer.saveUser(activity, user, handler);
                } else {
                    if (handler != null) {
                        handler.onCompletion(error);
                    }
                }
            }
        });
    }

    /**
     * Delegates to the Facebook provider and, on success, runs the same saveUser chain; provider
     * errors go to the handler unchanged.
     */
    public static void authorizeWithFacebook(final Activity activity, final OnCompletionWithError handler) {
        FacebookAuthenticationProvider.authenticate(activity, new AuthenticateHandler() {
            @Override
            public void completion(ParseUser user, Object error) {
                if (error == null) {
                    saveUser(activity, user, handler);
                } else {
                    if (handler != null) {
                        handler.onCompletion(error);
                    }
                }
            }
        });
    }

    /**
     * The VK result arrives only after VKAuthenticationProvider.onActivityResult receives the
     * login activity's result; success then follows the same saveUser chain.
     */
    public static void authorizeWithVK(final Activity activity, final OnCompletionWithError handler) {
        VKAuthenticationProvider.authenticate(activity, new AuthenticateHandler() {
            @Override
            public void completion(ParseUser user, Object error) {
                if (error == null) {
                    saveUser(activity, user, handler);
                } else {
                    if (handler != null) {
                        handler.onCompletion(error);
                    }
                }
            }
        });
    }

    /**
     * Logs out of VK, Facebook and Parse and clears the Account user. It then posts the logout
     * notification first and the login-status-change notification second.
     */
    public static void logout() {
        VKAuthenticationProvider.logout();
        FacebookAuthenticationProvider.logout();
        ParseUser.logOut();
        Account.getInstance().setUser(null);
        NotificationCenter.getInstance().postNotification("ParseAuthorizerDidLogoutUser", null);
        NotificationCenter.getInstance().postNotification("ParseAuthorizerDidChangeLoginStatus", null);
    }

    /**
     * The handler receives null on success or the ParseException on failure; no dialog or toast is
     * shown.
     */
    public static void resetPasswordForEmail(String email, final OnCompletionWithError handler) {
        LogWriter.log("ParseAuthorizer: resetPasswordForEmail");
        ParseUser.requestPasswordResetInBackground(email,
                new RequestPasswordResetCallback() {
                    public void done(ParseException e) {
                        LogWriter.log("ParseAuthorizer: resetPasswordForEmail (error="+e+")");
                        if (handler != null) {
                            handler.onCompletion(e);
                        }
                    }
                });
    }

    /**
     * Persists the user. On success it calls the handler first, then posts the login and
     * status-change notifications, then binds the device through linkWithCurrentUser. On failure a
     * retry dialog reruns saveUser with the same user and handler, and its Cancel reports
     * AuthError.Canceled. The handler is therefore not called until one of these paths finishes.
     */
    private static void saveUser(final Activity activity, final ParseUser user, final OnCompletionWithError handler) {
        LogWriter.log("ParseAuthorizer: saveUser");
        user.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException error) {
                LogWriter.log("ParseAuthorizer: saveUser (error="+error+")");
                if (error == null) {
                    if (handler != null) {
                        handler.onCompletion(null);
                    }
                    NotificationCenter.getInstance().postNotification("ParseAuthorizerDidLoginUser", null);
                    NotificationCenter.getInstance().postNotification("ParseAuthorizerDidChangeLoginStatus", null);
                    linkWithCurrentUser(activity, null);
                } else {
                    showSaveErrorAlertForUser(activity, user, handler);
                }
            }
        });
    }

    // Binds this device's id to the logged-in user on the server
    private static void linkWithCurrentUser(final Activity activity, OnCompletionWithError handler) {
        // The cloud function's result is only logged. Account is updated with the current user
        // right away, without waiting for the server call.
        LogWriter.log("ParseAuthorizer: linkWithCurrentUser");
        HashMap<String, Object> params = new HashMap<>();
        params.put("uuid", Account.getInstance().getDeviceID());
        ParseCloud.callFunctionInBackground("bind_uuid", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException error) {
                LogWriter.log("ParseAuthorizer: linkWithCurrentUser (error="+error+")");
            }
        });
        Account.getInstance().setUser(getUser());
    }

    private static ParseUser getUser() {
        return ParseUser.getCurrentUser();
    }

    private static void showErrorAlertWithMessage(final Activity activity, final String message, final DialogInterface.OnClickListener onRetryClickListener, final DialogInterface.OnClickListener onCancelClickListener) {
        // Posts to the main looper so the dialog is built on the UI thread, whichever thread the
        // Parse callback runs on.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Dialogs.showErrorDialogWithRetry(activity, message, onRetryClickListener, onCancelClickListener);
            }
        });
    }

    private static void showErrorAlertWithoutRetry(final Activity activity, final String message) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Dialogs.showErrorDialog(activity, message);
            }
        });
    }

    /**
     * Uses the generic error text and passes no Cancel listener.
     */
    private static void showErrorAlertWithRetryBlock(final Activity activity, DialogInterface.OnClickListener listener) {
        showErrorAlertWithMessage(activity, activity.getString(R.string.SomethingWasWrong), listener, null);
    }

    /**
     * Retry goes back into saveUser with the same user, so repeated save failures keep bringing
     * this dialog back until the user cancels.
     */
    private static void showSaveErrorAlertForUser(final Activity activity, final ParseUser user, final OnCompletionWithError handler) {
        showErrorAlertWithMessage(activity, activity.getString(R.string.SomethingWasWrong), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveUser(activity, user, handler);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (handler != null) handler.onCompletion(AuthError.Canceled);
            }
        });
    }

    private static void showLinkErrorAlert(final Activity activity, final OnCompletionWithError handler) {
        showErrorAlertWithRetryBlock(activity, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                linkWithCurrentUser(activity, handler);
            }
        });
    }

    /**
     * Maps an error object to localized text. A taken username gets its own message. A missing
     * password, or the exact server message "Invalid username/password.", gets the
     * invalid-credentials text. Everything else, including objects that are not ParseException,
     * gets the generic message.
     */
    private static String descriptionForError(Context activity, Object error) {
        if (error instanceof ParseException) {
            ParseException parseException = (ParseException)error;
            if (parseException.getCode() == ParseException.USERNAME_TAKEN) {
                return activity.getString(R.string.AccountAlreadyExistsForThisUsername);
            } else if (parseException.getCode() == ParseException.PASSWORD_MISSING || parseException.getMessage().equals(INVALID_USERNAME_ERROR)) {
                return activity.getString(R.string.InvalidUsernamePassword);
            }
        }
        return activity.getString(R.string.SomethingWasWrong);
    }
}
