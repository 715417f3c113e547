/*
 * Holds the VK profile fields the login uses, namely first and last name and two photo URLs, and
 * reads them from one users.get JSON entry.
 */
package com.draberel.antiradar.logic.account.auth.vk;

import com.draberel.antiradar.logic.common.log.LogWriter;

import org.json.JSONObject;

public class VKUser {

    private final String firstName;
    private final String lastName;
    private final String photoMax;
    private final String photo;

    public static VKUser parse(JSONObject json) {
        try {
            // Missing names become the empty string, while missing photos stay null, which lets
            // VKTools.imageUrlFromVKUser choose its fallback.
            String firstName = json.optString("first_name", "");
            String lastName = json.optString("last_name", "");
            String photoOrig = json.optString("photo_max_orig", null);
            String photo200 = json.optString("photo_200", null);
            return new VKUser(firstName, lastName, photoOrig, photo200);
        } catch (Exception e) {
            LogWriter.logException(e);
        }
        // If reading the fields throws, the exception is logged and null is returned instead of a
        // user.
        return null;
    }

    VKUser(String  firstName,
           String  lastName,
           String  photoMax,
           String  photo)
    {
        this.firstName = firstName;
        this.lastName = lastName;
        this.photoMax = photoMax;
        this.photo = photo;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPhoto() {
        return photo;
    }

    public String getPhotoMax() {
        return photoMax;
    }

}
