/*
 * Static helpers for the VK login that pick a profile image URL and a display name from a VKUser,
 * and build the Parse login and password from a token's user id.
 */
package com.draberel.antiradar.logic.account.auth.vk;

import com.vk.api.sdk.auth.VKAccessToken;

public class VKTools {

    static String imageUrlFromVKUser(VKUser user) {
        String photoMax = user.getPhotoMax();
        String photo = user.getPhoto();
        if (photoMax == null) {
            // Falls back to photo when photoMax is absent, then to the empty string, so the result
            // is never null.
            photoMax = photo != null ? photo : "";
        }
        return photoMax;
    }

    static String nameFromVKUser(VKUser user) {
        String firstName = user.getFirstName();
        String lastName = user.getLastName();
        if (firstName == null) {
            firstName = "";
        }
        String vkUserName;
        // Example: "Ann" and "Lee" give "Ann Lee", an empty first name gives "Lee", and a missing
        // last name gives "Ann".
        if (lastName != null && !lastName.isEmpty()) {
            if (!firstName.isEmpty()) {
                vkUserName = firstName + " " + lastName;
            } else {
                vkUserName = lastName;
            }
        } else {
            vkUserName = firstName;
        }
        return vkUserName;
    }

    static String loginForAccessToken(VKAccessToken accessToken) {
        // Example: user id 123 gives "vk123" reversed, "321kv"; the password reverses "123vk" to
        // "kv321".
        return encodeString("vk" + accessToken.getUserId());
    }

    static String passwordForAccessToken(VKAccessToken accessToken) {
        return encodeString(accessToken.getUserId() + "vk");
    }

    static String encodeString(String s) {
        return new StringBuilder(s).reverse().toString();
    }

}
