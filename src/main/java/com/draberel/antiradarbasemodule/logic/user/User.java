/*
 * Wraps a ParseUser and reads or writes its profile fields by key; the setters only put values on
 * the ParseUser and nothing here saves it. All images live in one "images" map under the keys
 * profileImage, vk and facebook, and each image setter reads that map through getImages, changes
 * one entry and puts the whole map back. getBestImage and getBestName pick the first usable value
 * from several sources, and getNameForRatingTable also cuts a name at '@'.
 */
package com.draberel.antiradarbasemodule.logic.user;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.parse.ParseUser;

import java.util.HashMap;
import java.util.Map;

public class User
{
    public static User fromParseUser(ParseUser parseUser)
    {
        return new User(parseUser);
    }

    private ParseUser parseUser;

    public User(ParseUser parseUser)
    {
        this.parseUser = parseUser;
    }

    public ParseUser getParseUser()
    {
        return parseUser;
    }

    /**
     * A missing user or images field gives a new empty map, so callers can read from it without a
     * null check; when the field is missing, a setter writes back a map that holds only its own
     * entry.
     */
    public Map<String, String> getImages()
    {
        if (parseUser == null)
        {
            return new HashMap<>();
        }

        Map<String, String> result = parseUser.getMap("images");
        if (result == null)
        {
            result = new HashMap<String, String>();
        }

        return result;
    }

    public String getProfileImage()
    {
        Map<String, String> images = getImages();
        String imageURL = images.get("profileImage");

        return imageURL;
    }

    public void setProfileImage(String url)
    {
        Map<String, String> images = getImages();
        images.put("profileImage", url);

        parseUser.put("images", images);
    }

    public String getVkImage()
    {
        Map<String, String> images = getImages();
        String imageURL = images.get("vk");

        return imageURL;
    }

    public void setVKImage(String url)
    {
        Map<String, String> images = getImages();
        images.put("vk", url);

        parseUser.put("images", images);
    }

    public String getFbImage()
    {
        Map<String, String> images = getImages();
        String imageURL = images.get("facebook");

        return imageURL;
    }

    public void setFBImage(String url)
    {
        Map<String, String> images = getImages();
        images.put("facebook", url);

        parseUser.put("images", images);
    }

    /**
     * Tries profile, then vk, then facebook, and treats an empty string like a missing one; the
     * result is null when none of the three is set.
     */
    public String getBestImage()
    {
        String imageURL = getProfileImage();
        if (imageURL == null || imageURL.length() == 0)
        {
            imageURL = getVkImage();
        }
        if (imageURL == null || imageURL.length() == 0)
        {
            imageURL = getFbImage();
        }

        return imageURL;
    }

    public Number getRegionCode()
    {
        return parseUser.getNumber("regionCode");
    }

    public void setRegionCode(int code)
    {
        parseUser.put("regionCode", code);
    }

    /**
     * A missing or blank title becomes the localized RatingNotSpecified string, but with no user
     * the result is an empty string.
     */
    public String getRegionTitle()
    {
        if (parseUser == null)
        {
            return "";
        }

        String regionTitle = parseUser.getString("regionTitle");
        if (regionTitle == null || regionTitle.length() == 0)
        {
            regionTitle = AntiRadarSystem.getInstance().getString(R.string.RatingNotSpecified);
        }

        return regionTitle;
    }

    public void setRegionTitle(String title)
    {
        parseUser.put("regionTitle", title);
    }

    public boolean isPrivateAccount()
    {
        return parseUser.getBoolean("privateAccount");
    }

    public void setIsPrivateAccount(boolean value)
    {
        parseUser.put("privateAccount", value);
    }

    public String getVkName()
    {
        return parseUser.getString("vkUserName");
    }

    public void setVKName(String name)
    {
        parseUser.put("vkUserName", name);
    }

    public String getFbName()
    {
        return parseUser.getString("facebookName");
    }

    public void setFBName(String name)
    {
        parseUser.put("facebookName", name);
    }

    /**
     * With no user this returns "" rather than null, and getBestName counts that as a found name
     * because it checks only for null.
     */
    public String getDisplayName()
    {
        if (parseUser == null)
        {
            return "";
        }

        return parseUser.getString("displayName");
    }

    public void setDisplayName(String name)
    {
        parseUser.put("displayName", name);
    }

    /**
     * A non-null display name wins even when it is empty; otherwise the facebook name, then the vk
     * name, replaces the Parse username.
     */
    public String getBestName()
    {
        String displayName = getDisplayName();
        if (displayName != null)
        {
            return displayName;
        }

        String userName = parseUser.getUsername();
        String fbUserName = getFbName();
        String vkUserName = getVkName();
        if (fbUserName != null && fbUserName.length() > 0)
        {
            userName = fbUserName;
        }
        else if (vkUserName != null && vkUserName.length() > 0)
        {
            userName = vkUserName;
        }

        return userName;
    }

    public String getNameForRatingTable()
    {
        String result;

        result = getBestName();
        String email = parseUser.getEmail();

        if (email == null)
        {
            email = "";
        }

        if (result == null || result.length() == 0)
        {
            result = email;
        }

        int index = result.indexOf('@');
        if (index > 0)
        {
            return result.substring(0, index);
        }

        return result;
    }
}
