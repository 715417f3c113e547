/*
 * Gives read-only access to one Parse object of class "UserInfo": each getter reads one field, and
 * the field names are kept in the constants. userInfoQuery builds a query over the whole class
 * with no filters.
 */
package com.draberel.antiradarbasemodule.logic.user;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.List;

public class UserInfo
{
    private static final String USERINFO_CLASS = "UserInfo";
    private static final String USER_KEY = "user";
    private static final String DANGERS_COUNT_KEY = "dangersCount";
    private static final String TRUSTED_KEY = "trusted";
    private static final String MODERATOR_KEY = "moderator";
    private static final String UUID_KEY = "uuid";
    private static final String FOLLOWED_USERS_KEY = "followedUsers";
    private static final String FOLLOWERS_KEY = "followers";

    /**
     * Returns an untyped query with no constraints, so callers add their own filters before they
     * run it.
     */
    public static ParseQuery userInfoQuery()
    {
        return ParseQuery.getQuery(USERINFO_CLASS);
    }

    /**
     * Keeps the given object itself rather than a copy, so the getters reflect any later change to
     * it.
     */
    public static UserInfo fromParseObject(ParseObject parseObject)
    {
        return new UserInfo(parseObject);
    }

    private ParseObject parseObject;

    public UserInfo(ParseObject parseObject)
    {
        this.parseObject = parseObject;
    }

    public ParseObject getParseObject()
    {
        return parseObject;
    }

    public ParseUser getUser()
    {
        return parseObject.getParseUser(USER_KEY);
    }

    /**
     * A missing field reads as 0 here and as false in the boolean getters, following the usual
     * Parse getters.
     */
    public int getDangersCount()
    {
        return parseObject.getInt(DANGERS_COUNT_KEY);
    }

    public boolean isTrustedUser()
    {
        return parseObject.getBoolean(TRUSTED_KEY);
    }

    public boolean isModerator()
    {
        return parseObject.getBoolean(MODERATOR_KEY);
    }

    public String getUuid()
    {
        return parseObject.getString(UUID_KEY);
    }

    /**
     * Returns a raw List, so callers must cast the elements themselves; this getter and
     * getFollowers do not state an element type.
     */
    public List getFollowedUsers()
    {
        return parseObject.getList(FOLLOWED_USERS_KEY);
    }

    public List getFollowers()
    {
        return parseObject.getList(FOLLOWERS_KEY);
    }
}
