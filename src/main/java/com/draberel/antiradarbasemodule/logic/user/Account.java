/*
 * Keeps one shared account state for the whole process: the Android context, the signed-in Parse
 * user and the last UserInfo loaded from the server. The id used for lookups comes from getUuid,
 * which is the Parse object id when a user is set and otherwise a device id kept in settings.
 * setUser swaps the user and starts an asynchronous reload of UserInfo keyed by that id, and
 * getUserInfo returns whatever the last finished load stored. init must supply the context before
 * a device id is first created, because createDeviceID passes it on.
 */
package com.draberel.antiradarbasemodule.logic.user;

import android.content.Context;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.database.online_db.UserInfoQuery;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

public class Account
{
    /**
     * Put in front of the raw device id, so every device id this class creates starts with this
     * text.
     */
    private static final String PREFIX = "android-";

    /**
     * Created when the class loads; getInstance hands out this same object on every call.
     */
    private static Account ourInstance = new Account();
    private Context context;
    private ParseUser currentUser;
    private UserInfo userInfo;

    public static Account getInstance()
    {
        return ourInstance;
    }

    public void init(Context context)
    {
        this.context = context;
    }

    /**
     * A null user makes later id lookups fall back to the device id; the reload runs with no
     * handler, so callers read the result later through getUserInfo.
     */
    public void setUser(ParseUser user)
    {
        currentUser = user;
        updateInfoFromServer(null);
    }

    /**
     * The id is taken from getUuid when the call is made. On completion a null object clears
     * userInfo, whatever the error; otherwise userInfo is replaced, and then the optional handler
     * gets the new value.
     */
    public void updateInfoFromServer(final UserInfoHandler handler)
    {
        UserInfoQuery query = new UserInfoQuery(getUuid());
        query.load(new UserInfoQuery.Handler()
        {
            @Override
            public void onCompletion(ParseObject object, ParseException error)
            {
                if (object == null)
                {
                    userInfo = null;
                } else
                {
                    userInfo = UserInfo.fromParseObject(object);
                }

                if (handler != null)
                {
                    handler.onCompletion(userInfo);
                }
            }
        });
    }

    public UserInfo getUserInfo()
    {
        return userInfo;
    }

    public interface UserInfoHandler
    {
        void onCompletion(UserInfo userInfo);
    }

    public String getUuid()
    {
        if (currentUser != null)
        {
            return currentUser.getObjectId();
        }

        return getDeviceID();
    }

    public String getVkName()
    {
        if (currentUser != null)
        {
            User user = User.fromParseUser(currentUser);
            return user.getVkName();
        }

        return null;
    }

    public String getDisplayName()
    {
        if (currentUser != null)
        {
            User user = User.fromParseUser(currentUser);
            return user.getDisplayName();
        }

        return null;
    }

    public String getFbName()
    {
        if (currentUser != null)
        {
            User user = User.fromParseUser(currentUser);
            return user.getFbName();
        }

        return null;
    }

    /**
     * uuid must not be null. The device id matches even when a user is set; the check may create
     * and save a device id if none exists yet.
     */
    public boolean isMyID(String uuid)
    {
        if (uuid.equals(getDeviceID()))
        {
            return true;
        }

        if (currentUser != null)
        {
            return uuid.equals(currentUser.getObjectId());
        }

        return false;
    }

    /**
     * On first use the settings hold null, so an id is created and written back, and later calls
     * return that stored value.
     */
    public String getDeviceID()
    {
        String result = AntiRadarSystem.getInstance().getSettings().getUuid();
        if (result == null)
        {
            result = createDeviceID();
            AntiRadarSystem.getInstance().getSettings().setUuid(result);
        }

        return result;
    }

    private String createDeviceID()
    {
        String deviceID = DeviceID.getUniqueID(context);

        return PREFIX + deviceID;
    }

    /**
     * With no user set this returns the integer 0 instead of asking Parse.
     */
    public Number getRegionCode()
    {
        if (currentUser != null)
        {
            User user = User.fromParseUser(currentUser);
            return user.getRegionCode();
        }

        return 0;
    }
}
