package com.draberel.antiradarbasemodule.logic.parse_account;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.ui.activity.account.AccountActivity;
import com.draberel.antiradarbasemodule.ui.dialog.SwitchAccountDialog;

public class AuthHandler {
    public boolean handleOpen(final Activity activity) {
        Intent intent = activity.getIntent();

        if (intent == null) {
            return false;
        }

        String action = intent.getAction();
        // Only ACTION_VIEW intents can carry the link. Any other launch is left to the caller.
        if ((action == null) || !action.equals(Intent.ACTION_VIEW)) {
            return false;
        }

        Uri data = intent.getData();
        if (data == null) {
            return false;
        }

        if (!(data.getScheme().equals("antiradar-login") && data.getHost().equals("auth"))) {
            return false;
        }

        String token = data.getQueryParameter("token");
        String login = data.getQueryParameter("login");
        // The log records only whether a token was present, never the token itself.
        LogWriter.log("Auth: token=" + (token != null ? "<hidden>" : null) + ", login=" + login);

        checkUserAndAuthorizeWithToken(activity, token, login);

        return true;
    }

    private void checkUserAndAuthorizeWithToken(final Activity activity,
                                                final String token,
                                                final String login) {
        if (ParseAuthorizer.isAuthorized()) {
            // When the signed-in login equals the link's login, nothing happens, but handleOpen
            // still reports the link as handled.
            if (!ParseAuthorizer.getLoginName().equals(login)) {
                SwitchAccountDialog.show(activity, ParseAuthorizer.getUserName(),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            logoutAndStartAuthWithToken(activity, token);
                        }
                    });
            }
        } else {
            startAuthWithToken(activity, token);
        }
    }

    private void logoutAndStartAuthWithToken(final Activity activity, String token) {
        // The logout runs before AccountActivity is started, so the account screen opens with the
        // previous user already signed out.
        ParseAuthorizer.logout();
        startAuthWithToken(activity, token);
    }

    private void startAuthWithToken(Activity activity, String token) {
        Intent intent = new Intent(activity, AccountActivity.class);
        intent.putExtra("auth_token", token);
        activity.startActivity(intent);
    }
}
