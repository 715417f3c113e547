/*
 * Implements the achievement client on top of the Parse SDK. Per-user progress and both ratings go
 * through an AchievementCloudUserDataFetcher, while the score scheme, grade scheme and region list
 * are read directly with Parse queries. Every public method is asynchronous and answers through
 * its handler. It passes either a converted model object with a null error, or a null result with
 * the SDK or fetcher error. A null handler drops the result. Private converters map Parse objects
 * and cloud response maps onto the model classes, using field names that must match those stored
 * on the server.
 */
package com.draberel.antiradarbasemodule.logic.achievements;

import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.user.Account;
import com.draberel.antiradarbasemodule.logic.user.User;
import com.draberel.antiradarbasemodule.logic.user.UserInfo;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DefaultAchievementClient implements AchievementClient {
    ////////////////////////////////////////////////////////////////////////////
    // Members
    ////////////////////////////////////////////////////////////////////////////
    private AchievementCloudUserDataFetcher cloudUserDataFetcher = new AchievementCloudUserDataFetcher();

    ////////////////////////////////////////////////////////////////////////////
    // Ctors and dtors
    ////////////////////////////////////////////////////////////////////////////
    public DefaultAchievementClient() {
    }

    ////////////////////////////////////////////////////////////////////////////
    // AchievementClient
    ////////////////////////////////////////////////////////////////////////////
    @Override
    public void getProgressWithHandler(final ProgressHandler handler) {
        cloudUserDataFetcher.fetchProgressWithHandler(new AchievementCloudUserDataFetcher.CloudAchievementProgressHandler() {
            @Override
            public void onHandle(ParseObject progressObject, Object error) {
                // A null handler is tolerated; the fetch still runs but its outcome is discarded.
                if (handler != null) {
                    // Success is decided only by a non-null object. An error that arrives together
                    // with an object is ignored.
                    if (progressObject != null) {
                        AchievementProgress progress = progressFromObject(progressObject);
                        handler.onHandle(progress, null);
                    } else {
                        handler.onHandle(null, error);
                    }
                }
            }
        });
    }

    @Override
    public void addProgress(final AchievementProgress progress, final ProgressHandler handler) {
        // Fetch, increment, save: the deltas are sent as increments that the server adds to the
        // stored values. If the fetch fails, nothing is saved.
        cloudUserDataFetcher.fetchProgressWithHandler(new AchievementCloudUserDataFetcher.CloudAchievementProgressHandler() {
            @Override
            public void onHandle(final ParseObject progressObject, Object error) {
                if (progressObject != null) {
                    increaseProgressInObjectWithDoubleDelta(progressObject, "foregroundDistance", progress.getForegroundDistance());
                    increaseProgressInObjectWithDoubleDelta(progressObject, "backgroundDistance", progress.getBackgroundDistance());
                    increaseProgressInObjectWithDoubleDelta(progressObject, "transferredDistance", progress.getTransferredDistance());

                    increaseProgressInObjectWithIntegerDelta(progressObject, "voteCount", progress.getVoteCount());
                    increaseProgressInObjectWithIntegerDelta(progressObject, "mobileDangerConfirmationCount", progress.getMobileDangerConfirmationCount());

                    // The upgrade flag is only ever set to true here, never cleared. A delta with
                    // isUpgraded false leaves the stored value as it is.
                    if (progress.isUpgraded()) {
                        progressObject.put("isUpgraded", true);
                    }

                    // The region is copied from the account only when the object has no region
                    // yet. Once written, later changes to the account's region do not overwrite it
                    // here.
                    Number regionCode = Account.getInstance().getRegionCode();
                    if (regionCode != null) {
                        if (!progressObject.containsKey("region")) {
                            progressObject.put("region", regionCode.intValue());
                        }
                    }

                    // On success the handler receives the whole totals read back from
                    // progressObject after the save, not the delta that was sent.
                    progressObject.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (handler != null) {
                                if (e == null) {
                                    AchievementProgress changedProgress = progressFromObject(progressObject);
                                    handler.onHandle(changedProgress, null);
                                } else {
                                    handler.onHandle(null, e);
                                }
                            }
                        }
                    });
                } else {
                    // When the fetch fails, the delta is dropped and the fetch error is reported
                    // to the handler.
                    if (handler != null) {
                        handler.onHandle(null, error);
                    }
                }
            }
        });
    }

    @Override
    public void getScoreSchemeWithHandler(final ScoreSchemeHandler handler) {
        // The scheme is held in a single row. getFirstInBackground takes the first match of this
        // unfiltered query, and no match reaches the handler as a null scheme with the exception.
        ParseQuery parseQuery = ParseQuery.getQuery("AchievementScoreScheme");
        parseQuery.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject parseObject, ParseException e) {
                if (handler != null) {
                    if (parseObject != null) {
                        AchievementScoreScheme scheme = scoreSchemeFromObject(parseObject);
                        handler.onHandle(scheme, null);
                    } else {
                        handler.onHandle(null, e);
                    }
                }
            }
        });
    }

    @Override
    public void getGradeSchemeWithHandler(final GradeSchemeHandler handler) {
        // Same single-row pattern as the score scheme, for the grade thresholds.
        ParseQuery parseQuery = ParseQuery.getQuery("AchievementGradeScheme");
        parseQuery.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject parseObject, ParseException e) {
                if (handler != null) {
                    if (parseObject != null) {
                        AchievementGradeScheme scheme = gradeSchemeFromObject(parseObject);
                        handler.onHandle(scheme, null);
                    } else {
                        handler.onHandle(null, e);
                    }
                }
            }
        });
    }

    @Override
    public void getRegionsWithHandler(final RegionsHandler handler) {
        ParseQuery parseQuery = ParseQuery.getQuery("AchievementRegion");
        // Every row of AchievementRegion that the query returns is converted. An empty table gives
        // an empty list, reported as success.
        parseQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                if (handler != null) {
                    if (list != null) {
                        List<AchievementRegion> regions = regionsFromObjects(list);
                        handler.onHandle(regions, null);
                    } else {
                        handler.onHandle(null, e);
                    }
                }
            }
        });
    }

    @Override
    public void getWorldRatingWithHandler(final RatingHandler handler) {
        // The world and region ratings share one response shape, a map with leaders and
        // userPosition, so both are converted by ratingTableFromDictionary.
        cloudUserDataFetcher.fetchWorldRatingWithHandler(new AchievementCloudUserDataFetcher.CloudAchievementRatingHandler() {
            @Override
            public void onHandle(Map<String, Object> response, Object responseError) {
                if (handler != null) {
                    if (response != null) {
                        AchievementRatingTable table = ratingTableFromDictionary(response);
                        handler.onHandle(table, null);
                    } else {
                        handler.onHandle(null, responseError);
                    }
                }
            }
        });
    }

    @Override
    public void getRegionRatingWithHandler(final RatingHandler handler) {
        cloudUserDataFetcher.fetchRegionRatingWithHandler(new AchievementCloudUserDataFetcher.CloudAchievementRatingHandler() {
            @Override
            public void onHandle(Map<String, Object> response, Object responseError) {
                if (handler != null) {
                    if (response != null) {
                        AchievementRatingTable table = ratingTableFromDictionary(response);
                        handler.onHandle(table, null);
                    } else {
                        handler.onHandle(null, responseError);
                    }
                }
            }
        });
    }

    ////////////////////////////////////////////////////////////////////////////
    // Private methods
    ////////////////////////////////////////////////////////////////////////////
    private AchievementProgress progressFromObject(ParseObject progressObject) {
        // Missing numeric fields read as 0 and a missing boolean as false through the Parse
        // getters. So a freshly created progress object converts to all-zero progress.
        double progress_foregroundDistance = progressObject.getDouble("foregroundDistance");
        double progress_backgroundDistance = progressObject.getDouble("backgroundDistance");
        double progress_transferredDistance = progressObject.getDouble("transferredDistance");

        int progress_voteCount = progressObject.getInt("voteCount");
        int progress_mobileDangerConfirmationCount = progressObject.getInt("mobileDangerConfirmationCount");
        boolean progress_isUpgraded = progressObject.getBoolean("isUpgraded");

        return new AchievementProgress(progress_foregroundDistance, progress_backgroundDistance, progress_transferredDistance,
                progress_voteCount,progress_mobileDangerConfirmationCount, progress_isUpgraded);
    }

    /**
     * Example: stored 10.5 plus delta 2.0 is saved as 12.5 by the server. A zero delta sends no
     * increment, so an absent key is not created.
     */
    private void increaseProgressInObjectWithDoubleDelta(ParseObject progressObject, String key, double delta) {
        if (delta != 0) {
            progressObject.increment(key, delta);
        }
    }

    /**
     * The int delta is added to the stored count on the server.
     */
    private void increaseProgressInObjectWithIntegerDelta(ParseObject progressObject, String key, int delta) {
        if (delta != 0) {
            progressObject.increment(key, delta);
        }
    }

    private AchievementScoreScheme scoreSchemeFromObject(ParseObject scoreSchemeObject) {
        // All weights are read as ints, and a field absent from the row becomes 0.
        int scheme_foregroundKilometerWeight = scoreSchemeObject.getInt("foregroundKilometerWeight");
        int scheme_backgroundKilometerWeight = scoreSchemeObject.getInt("backgroundKilometerWeight");
        int scheme_transferredKilometerWeight = scoreSchemeObject.getInt("transferredKilometerWeight");
        int scheme_voteWeight = scoreSchemeObject.getInt("voteWeight");
        int scheme_mobileDangerConfirmationWeight = scoreSchemeObject.getInt("mobileDangerConfirmationWeight");
        int scheme_upgradePointCount = scoreSchemeObject.getInt("upgradePointCount");

        return new AchievementScoreScheme(scheme_foregroundKilometerWeight, scheme_backgroundKilometerWeight,
                scheme_transferredKilometerWeight, scheme_voteWeight,
                scheme_mobileDangerConfirmationWeight, scheme_upgradePointCount);
    }

    private AchievementGradeScheme gradeSchemeFromObject(ParseObject gradeSchemeObject) {
        // Both entry lists and the upgrade map must be present on the row. The converters below
        // iterate over them and read from them without null checks.
        List<Map<String, Object>> distanceEntriesDict = gradeSchemeObject.getList("distanceEntries");
        List<Map<String, Object>> mobileDangerConfirmationEntriesDict = gradeSchemeObject.getList("mobileDangerConfirmationEntries");
        Map<String, Object> upgradeEntryDict = gradeSchemeObject.getMap("upgradeEntry");

        List<AchievementGradeEntry> distanceEntries = gradeEntriesFromDictionaries(distanceEntriesDict);
        List<AchievementGradeEntry> mobileDangerConfirmationEntries = gradeEntriesFromDictionaries(mobileDangerConfirmationEntriesDict);
        AchievementGradeEntry upgradeEntry = gradeEntryFromDictionary(upgradeEntryDict);

        return new AchievementGradeScheme(distanceEntries, mobileDangerConfirmationEntries, upgradeEntry);
    }

    private List<AchievementGradeEntry> gradeEntriesFromDictionaries(List<Map<String, Object>> dictionaries) {
        // One grade entry is made per map, in the order the server stores them.
        ArrayList<AchievementGradeEntry> gradeEntries = new ArrayList<AchievementGradeEntry>();

        for (Map<String, Object> dictionary : dictionaries) {
            AchievementGradeEntry gradeEntry = gradeEntryFromDictionary(dictionary);
            gradeEntries.add(gradeEntry);
        }

        return gradeEntries;
    }

    private AchievementGradeEntry gradeEntryFromDictionary(Map<String, Object> dictionary) {
        // The cast requires value to arrive as an Integer, and a missing value gives null.
        // localizableTitle maps language codes to text.
        Integer gradeEntry_value = (Integer)dictionary.get("value");
        Map<String, String> gradeEntry_localizableTitle = (Map<String, String>)dictionary.get("localizableTitle");

        // imageURL is optional. If the key is missing, or URI.create rejects the string (including
        // a null string), the URL stays null; the exception is only logged.
        URI gradeEntry_imageURL = null;
        if (dictionary.containsKey("imageURL")) {
            String imageUrlStr = (String)dictionary.get("imageURL");
            try {
                gradeEntry_imageURL = URI.create(imageUrlStr);
            } catch(Exception e) {
                LogWriter.logException(e);
            }
        }

        return new AchievementGradeEntry(gradeEntry_value, gradeEntry_localizableTitle, gradeEntry_imageURL);
    }

    private List<AchievementRegion> regionsFromObjects(List<ParseObject> objects) {
        ArrayList<AchievementRegion> result = new ArrayList<AchievementRegion>();

        for (ParseObject object : objects) {
            AchievementRegion region = regionFromObject(object);
            result.add(region);
        }

        return result;
    }

    private AchievementRegion regionFromObject(ParseObject object) {
        // code is the same number that addProgress stores in a progress object's region field.
        int code = object.getInt("code");
        Map<String, String> localizableTitle = object.getMap("localizableTitle");

        return new AchievementRegion(code, localizableTitle);
    }

    private AchievementRatingTable ratingTableFromDictionary(Map<String, Object> response) {
        // leaders holds Parse objects that carry both the progress fields and a userInfo pointer.
        // userPosition is null when the response omits it.
        List<ParseObject> entries = (List<ParseObject>)response.get("leaders");
        Integer userPosition = (Integer)response.get("userPosition");

        List<AchievementRatingTableEntry> entriesArray = ratingTableEntriesFromObjects(entries);

        return new AchievementRatingTable(entriesArray, userPosition);
    }

    private List<AchievementRatingTableEntry> ratingTableEntriesFromObjects(List<ParseObject> objects) {
        ArrayList<AchievementRatingTableEntry> result = new ArrayList<AchievementRatingTableEntry>();

        // Leader rows keep the order of the response, which is the order the table shows.
        for (ParseObject object : objects) {
            AchievementRatingTableEntry entry = ratingTableEntryFromObject(object);
            result.add(entry);
        }

        return result;
    }

    private AchievementRatingTableEntry ratingTableEntryFromObject(ParseObject object) {
        // The display name is resolved through the row's userInfo object and its user. An empty or
        // missing name falls back to the literal "user", so every row has a label.
        ParseObject userInfoObject = object.getParseObject("userInfo");
        UserInfo userInfo = UserInfo.fromParseObject(userInfoObject);
        String userName = User.fromParseUser(userInfo.getUser()).getNameForRatingTable();
        if (userName == null || userName.length() == 0) {
            userName = "user";
        }
        int region = object.getInt("region");
        // The leader row stores the same progress field names as the per-user object, so the same
        // converter reads it.
        AchievementProgress progress = progressFromObject(object);
        return new AchievementRatingTableEntry(userName, progress, region);
    }
}
