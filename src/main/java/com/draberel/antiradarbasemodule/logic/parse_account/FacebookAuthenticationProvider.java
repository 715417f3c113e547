/*
 * Logs in through Facebook using the Parse Facebook utilities and reports the result to an
 * AuthenticateHandler. initialize must run before authenticate. The hosting activity must also
 * forward its onActivityResult here so the login flow can finish. On success, if the user lacks a
 * Facebook name or image, a Graph "me" request fills them in before the handler is called;
 * otherwise the handler is called at once. Each path calls the handler at most once, and the call
 * is skipped when the handler is null.
 */
package com.draberel.antiradarbasemodule.logic.parse_account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.user.User;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FacebookAuthenticationProvider {
    public static void initialize(Context context) {
        ParseFacebookUtils.initialize(context);
    }

    public static void authenticate(final Activity activity, final AuthenticateHandler handler) {
        LogWriter.log("FacebookAuthenticationProvider: login");

        List<String> permissions = new ArrayList<>();
        // Only the basic public profile is requested. The name and id read below come from it.
        permissions.add("public_profile");

        ParseFacebookUtils.logInWithReadPermissionsInBackground(activity, permissions, new LogInCallback() {
            @Override
            public void done(final ParseUser user, ParseException error) {
                LogWriter.log("FacebookAuthenticationProvider: done (user=" +
                        user + ", error=" + error + ")");

                // A ParseException from the login is passed to the handler unchanged.
                if (error != null) {
                    if (handler != null) {
                        handler.completion(null, error);
                    }
                    return;
                }

                // A result with no error but also no user is reported as AuthError.FacebookError.
                if (user == null) {
                    if (handler != null) {
                        handler.completion(null, AuthError.FacebookError);
                    }
                    return;
                }

                // usr is the User view of the ParseUser. A missing Facebook name or image triggers
                // the Graph lookup below.
                final User usr = User.fromParseUser(user);
                if ((usr.getFbName() == null) || (usr.getFbImage() == null)) {
                    LogWriter.log("FacebookAuthenticationProvider: " +
                            "GraphRequest.newMeRequest (accessToken=" +
                            AccessToken.getCurrentAccessToken() + ")");


                    GraphRequest request = GraphRequest.newMeRequest(
                            AccessToken.getCurrentAccessToken(),
                            new GraphRequest.GraphJSONObjectCallback() {

                                @Override
                                public void onCompleted(JSONObject object, GraphResponse response) {
                                    LogWriter.log("FacebookAuthenticationProvider: " +
                                            "GraphRequest.newMeRequest onCompleted (" +
                                            object + ")");


                                    // A null object means the Graph request gave no data. The
                                    // result is reported as FacebookError, even though Parse has
                                    // already logged the user in.
                                    if (object == null) {
                                        if (handler != null) {
                                            handler.completion(null, AuthError.FacebookError);
                                        }
                                        return;
                                    }

                                    String name = object.optString("name");
                                    usr.setFBName(name);

                                    // The URL is built from the Graph user id and asks for the
                                    // public profile picture at 400 by 400 pixels.
                                    String profileImageUrl = "https://graph.facebook.com/" +
                                            object.optString("id") +
                                            "/picture?width=400&height=400";

                                    if (profileImageUrl != null) {
                                        usr.setFBImage(profileImageUrl);
                                        // An existing profile image is kept. The Facebook picture
                                        // only fills an empty one.
                                        if (usr.getProfileImage() == null) {
                                            usr.setProfileImage(profileImageUrl);
                                        }
                                    }


                                    LogWriter.log("FacebookAuthenticationProvider: facebookName=" + name);

                                    if (handler != null) {
                                        handler.completion(user, null);
                                    }
                                }
                            });

                    // The request runs asynchronously, so the handler is called later from
                    // onCompleted, after this login callback has returned.
                    request.executeAsync();
                } else {
                    // Both fields are already present, so the handler is called straight away
                    // without a Graph request.
                    LogWriter.log("FacebookAuthenticationProvider: facebookName=" +
                            user.getString("facebookName"));

                    if (handler != null) {
                        handler.completion(user, null);
                    }
                }
            }
        });
    }

    /**
     * Must be called from the activity's onActivityResult so the Facebook login result reaches
     * Parse.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
    }

    public static void logout() {
        // Only the Facebook SDK login is cleared here. No Parse logout call is made.
        LoginManager.getInstance().logOut();
    }
}
