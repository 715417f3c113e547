/*
 * Handles VK login and maps a VK account onto a Parse account. authenticate stores the caller's
 * handler in a static field and starts the VK login. The result must be passed back through
 * onActivityResult. On success, a Parse username and password are derived from the VK user id, the
 * user is logged in or signed up, and the VK name and photo are filled in before the stored
 * handler is called. Because the handler is a single static field, a second authenticate call
 * replaces the first call's handler.
 */
package com.draberel.antiradarbasemodule.logic.parse_account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.user.User;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKScope;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiUser;
import com.vk.sdk.api.model.VKList;

public class VKAuthenticationProvider {

    /**
     * Set by authenticate and read when onActivityResult delivers the VK result; it is not cleared
     * afterwards.
     */
    private static AuthenticateHandler handler;

    public static void initialize(Context context) {
        VKSdk.initialize(context);
    }

    /**
     * Asks for the email and offline scopes. Nothing is reported to the handler until
     * onActivityResult runs.
     */
    public static void authenticate(Activity activity, AuthenticateHandler handler) {
        LogWriter.log("VKAuthenticationProvider: vk login");
        VKAuthenticationProvider.handler = handler;
        VKSdk.login(activity, VKScope.EMAIL, VKScope.OFFLINE);
    }

    /**
     * Returns VKSdk.onActivityResult's result, which tells the caller whether VK handled this
     * activity result. A VK login error reaches the handler only if one was stored.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken res) {
                LogWriter.log("VKAuthenticationProvider: login onResult");
                continueAuthenticationWithAccessToken(res, handler);
            }

            @Override
            public void onError(VKError error) {
                LogWriter.log("VKAuthenticationProvider: login onError ("+error+")");
                if (handler != null) {
                    handler.completion(null, error);
                }
            }
        });
    }

    public static void logout() {
        VKSdk.logout();
    }

    /**
     * True only when a VK access token exists and the Parse username equals the login derived from
     * that token's user id.
     */
    public static boolean isLinkedWithUser(ParseUser user) {
        VKAccessToken accessToken = VKSdk.getAccessToken();
        if (accessToken == null) return false;
        String login = loginForAccessToken(accessToken);
        return user.getUsername().equals(login);
    }

    // Logs in to Parse with credentials derived from the VK user id, signing up first if needed
    private static void continueAuthenticationWithAccessToken(VKAccessToken accessToken, final AuthenticateHandler handler) {
        final String login = loginForAccessToken(accessToken);
        final String password = passwordForAccessToken(accessToken);
        LogWriter.log("VKAuthenticationProvider: ParseUser login (login="+login+")");
        ParseUser.logInInBackground(login, password, new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException error) {
                LogWriter.log("VKAuthenticationProvider: ParseUser login did end (error="+error+")");
                if (error == null) {
                    getInfoForUser(user, handler);
                } else {
                    ParseUser user2 = new ParseUser();
                    user2.setUsername(login);
                    user2.setPassword(password);
                    signUpUser(user2, new AuthenticateHandler() {
                        @Override
                        public void completion(ParseUser user, Object error) {
                            if (error == null) {
                                getInfoForUser(user, handler);
                            } else {
                                handler.completion(null, error);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Queries VK only when the stored VK name or VK image is missing. On success it sets the VK
     * image, uses that image as the profile image if none is set, and sets the VK name. On a VK
     * error it falls back to the name "VkUser" and still reports success, so a failed info lookup
     * never fails the login.
     */
    private static void getInfoForUser(final ParseUser user, final AuthenticateHandler handler) {
        LogWriter.log("VKAuthenticationProvider: get vk user info");
        final User usr = User.fromParseUser(user);
        if (usr.getVkName() == null || usr.getVkImage() == null) {
            VKRequest vkRequest = VKApi.users().get(VKParameters.from("fields", "photo_max_orig", "photo_200"));
            vkRequest.executeWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse response) {
                    VKApiUser vkUser = ((VKList<VKApiUser>) response.parsedModel).get(0);
                    String vkUserName = nameFromVKUser(vkUser);
                    LogWriter.log("VKAuthenticationProvider: vkUserName="+vkUserName);
                    String vkImageUrl = imageUrlFromVKUser(vkUser);
                    usr.setVKImage(vkImageUrl);
                    if (usr.getProfileImage() == null) {
                        usr.setProfileImage(vkImageUrl);
                    }
                    usr.setVKName(vkUserName);
                    handler.completion(user, null);
                }

                @Override
                public void onError(VKError error) {
                    LogWriter.log("VKAuthenticationProvider: get vk user info error=" + error);
                    usr.setVKName("VkUser");
                    handler.completion(user, null);
                }
            });
        } else {
            handler.completion(user, null);
        }

    }

    /**
     * Picks the largest photo present, trying from the original maximum size down to 50 px.
     * Returns an empty string when VK supplied none.
     */
    private static String imageUrlFromVKUser(VKApiUser user) {
        String url = "";
        if (user.photo_max_orig != null) {
            url = user.photo_max_orig;
        } else if (user.photo_400_orig != null) {
            url = user.photo_400_orig;
        } else if (user.photo_200_orig != null) {
            url = user.photo_200_orig;
        } else if (user.photo_200 != null) {
            url = user.photo_200;
        } else if (user.photo_100 != null) {
            url = user.photo_100;
        } else if (user.photo_50 != null) {
            url = user.photo_50;
        }
        return url;
    }

    /**
     * Joins first and last name with one space and skips null or empty parts. For example, first
     * "Anna" with an empty last name gives "Anna", and both empty gives "".
     */
    private static String nameFromVKUser(VKApiUser user) {
        String name = "";
        if (user.first_name != null && user.first_name.isEmpty() == false) {
            name = user.first_name;
        }
        if (user.last_name != null && user.last_name.isEmpty() == false) {
            if (name.isEmpty()) {
                name = user.last_name;
            } else {
                name = name + " " + user.last_name;
            }
        }
        return name;
    }

    /**
     * Reports the signed-up user with a null error on success, or a null user with the error on
     * failure. Nothing is reported when the handler is null.
     */
    private static void signUpUser(final ParseUser user, final AuthenticateHandler handler) {
        LogWriter.log("VKAuthenticationProvider: ParseUser registration");
        user.signUpInBackground(new SignUpCallback() {
            public void done(ParseException error) {
                LogWriter.log("VKAuthenticationProvider: ParseUser registration done (error="+error+")");
                if (handler != null) {
                    if (error == null) {
                        handler.completion(user, null);
                    } else {
                        handler.completion(null, error);
                    }
                }
            }
        });
    }

    /**
     * The login is "vk" plus the user id, reversed: user id 123 gives "vk123", which becomes
     * "321kv".
     */
    private static String loginForAccessToken(VKAccessToken accessToken) {
        return encodeString("vk" + accessToken.userId);
    }

    /**
     * The password is the user id plus "vk", reversed: user id 123 gives "kv321". Login and
     * password therefore depend only on the VK user id, so the same VK account always maps to the
     * same Parse account.
     */
    private static String passwordForAccessToken(VKAccessToken accessToken) {
        return encodeString(accessToken.userId + "vk");
    }

    // Reverses the string
    private static String encodeString(String string) {
        StringBuilder builder = new StringBuilder(string);
        return builder.reverse().toString();
    }
}
