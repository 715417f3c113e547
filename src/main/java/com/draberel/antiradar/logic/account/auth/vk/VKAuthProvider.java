/*
 * Signs a user into Parse through a VK login. authenticate stores the handler and opens the VK
 * login for the email and offline scopes, and the hosting activity must pass its result to
 * onActivityResult. On success a Parse username and password are built from the VK user id and
 * used to log in, and if that login fails a new Parse user is signed up with the same credentials.
 * getInfoForUser then fills the VK name and image, fetching the current VK profile when either is
 * missing, before calling the stored handler. The handler field is the state these asynchronous
 * steps share.
 */
package com.draberel.antiradar.logic.account.auth.vk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.account.auth.AuthProvider;
import com.draberel.antiradar.logic.account.auth.AuthenticateHandler;
import com.draberel.antiradar.logic.account.user.User;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.parse.ParseUser;
import com.vk.api.sdk.VK;
import com.vk.api.sdk.VKApiCallback;
import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKAuthCallback;
import com.vk.api.sdk.auth.VKScope;

import java.util.Arrays;
import java.util.List;

public class VKAuthProvider implements AuthProvider {

    /**
     * Handler of the sign-in in progress, set by authenticate and read by the later callbacks; the
     * failure paths set it to null after reporting, so that failure reaches it once.
     */
    private AuthenticateHandler callback;

    @Override
    public void initialize(Context context) {
        VK.initialize(context);
    }

    @Override
    public void authenticate(final Activity activity, final AuthenticateHandler callback) {
        LogWriter.log("VKAuthProvider: vk login");
        this.callback = callback;
        // This only opens the VK login; the outcome arrives later through onActivityResult, not
        // from this call.
        VK.login(activity, Arrays.asList(VKScope.EMAIL, VKScope.OFFLINE));
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // The boolean returned comes from the VK SDK and tells the caller whether this activity
        // result was a VK login result.
        return VK.onActivityResult(requestCode, resultCode, data, new VKAuthCallback() {

            @Override
            public void onLogin(VKAccessToken vkAccessToken) {
                LogWriter.log("VKAuthProvider: login onResult");
                continueAuthenticationWithAccessToken(vkAccessToken);
            }

            @Override
            public void onLoginFailed(int errorCode) {
                LogWriter.log("VKAuthProvider: login onError (" + errorCode + ")");

                if (callback != null) {
                    // Reports the VK error code with no user.
                    callback.completion(null, errorCode);
                    callback = null;
                }
            }

        });
    }

    @Override
    public void logout() {
        VK.logout();
    }

    @Override
    public int getAuthIcon() {
        return R.drawable.vkontakte;
    }

    @Override
    public String getAuthType() {
        return "vk";
    }

    // ---------------------------------------------------------------------------------------------

    // MARK: Private

    // ---------------------------------------------------------------------------------------------

    private void continueAuthenticationWithAccessToken(final VKAccessToken accessToken) {
        // Both credentials depend only on the VK user id, so one VK account always maps to the
        // same Parse account.
        final String username = VKTools.loginForAccessToken(accessToken);
        final String password = VKTools.passwordForAccessToken(accessToken);

        // the password is derivable from the login, so the login itself is not logged
        LogWriter.log("VKAuthProvider: ParseUser loggedIn with login");

        ParseUser.logInInBackground(username, password, (logInCallback, parseError) -> {
            LogWriter.log("VKAuthProvider: ParseUser login did end (error=" + parseError + ")");

            // Any login error, not only an unknown user, leads to a sign-up attempt with the same
            // credentials.
            if (parseError == null) {
                getInfoForUser(logInCallback);
            } else {
                ParseUser newUser = new ParseUser();
                newUser.setUsername(username);
                newUser.setPassword(password);
                signUpUser(newUser, (userSigned, error) -> {
                    if (error == null) {
                        getInfoForUser(userSigned);
                    } else {
                        // A failed sign-up ends the flow with the sign-up error, and the earlier
                        // login error is not reported.
                        if (callback != null) {
                            callback.completion(null, error);
                            callback = null;
                        }
                    }
                });
            }
        });
    }

    private void getInfoForUser(final ParseUser user) {
        LogWriter.log("VKAuthProvider: get vk user info");

        final User usr = User.fromParseUser(user);
        final String vkUserName = usr.getVkName();
        final String vkUserImage = usr.getVkImage();

        // The VK request is skipped only when both the stored VK name and image are non-empty; if
        // either is null or empty, the profile is fetched again.
        if (vkUserName != null && !vkUserName.isEmpty() && vkUserImage != null && !vkUserImage.isEmpty()) {
            callback.completion(user, null);
        } else {
            // A null id list makes VKUserRequest call users.get without user_ids, so it asks for
            // the user of the current access token.
            VK.execute(new VKUserRequest(null), new VKApiCallback<List<VKUser>>() {

                @Override
                public void success(List<VKUser> loadedUsers) {
                    // Only the first entry is read, since a single user was requested.
                    VKUser loadedUser = loadedUsers.get(0);
                    String vkUserName = VKTools.nameFromVKUser(loadedUser);
                    LogWriter.log("VKAuthProvider: vkUserName=" + vkUserName);
                    String vkUserImage = VKTools.imageUrlFromVKUser(loadedUser);
                    usr.setVKImage(vkUserImage);
                    // An existing profile image is kept and only an unset one takes the VK image,
                    // while the VK image field itself is always overwritten.
                    if (usr.getProfileImage() == null) {
                        usr.setProfileImage(vkUserImage);
                    }
                    usr.setVKName(vkUserName);
                    callback.completion(user, null);
                }

                @Override
                public void fail(Exception apiException) {
                    LogWriter.log("VKAuthProvider: get vk user info error=" + apiException.toString());
                    // A failed profile request still completes as a success, with a placeholder VK
                    // name and the image fields unchanged.
                    usr.setVKName("VkUser");
                    callback.completion(user, null);
                }

            });
        }
    }

    /**
     * Adapts signUpInBackground to the handler form: the same user and no error on success, or
     * null and the exception on failure.
     */
    private void signUpUser(final ParseUser user, final AuthenticateHandler handler) {
        LogWriter.log("VKAuthProvider: ParseUser registration");
        user.signUpInBackground(e -> {
            LogWriter.log("VKAuthProvider: ParseUser registration done (error=" + e + ")");
            if (handler != null) {
                if (e == null) {
                    handler.completion(user, null);
                } else {
                    handler.completion(null, e);
                }
            }
        });
    }

}
