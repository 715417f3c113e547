/*
 * Models one road danger, converts it to and from Parse objects, and runs its server actions:
 * save, soft delete, error claims and lookup of the partner danger of an average speed section.
 * The server actions report back through NotificationCenter posts and optional ParseActionHandler
 * callbacks. The flag bitmask and the time periods decide which image, title, speed limit and
 * active state the danger shows at the current moment. Whether the object identifier is valid
 * decides several things: whether a save inserts or updates, and whether equality and hashing use
 * that identifier or the type, place and direction. A new danger gets its identifier only in the
 * callback of a successful save, so deleting or claiming needs a danger that has already been
 * saved.
 */
package com.draberel.antiradarbasemodule.logic.danger;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;
import com.draberel.antiradarbasemodule.logic.danger_info.DangerInfo;
import com.draberel.antiradarbasemodule.logic.database.online_db.ParseActionHandler;
import com.draberel.antiradarbasemodule.logic.location.Coord;
import com.draberel.antiradarbasemodule.logic.user.Account;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A road danger: a camera, a sign or a hazard, as stored in the Parse class "Danger" and in the
 * binary database. Object identifiers are Parse ids of 10 characters; "" marks a danger not yet
 * saved and 10 spaces an average speed relation that is not set.
 */
public class Danger implements Serializable, Cloneable {

    /**
     * Called at most once by getAverageSpeedRelationDanger: on the caller's thread when the
     * partner is among the loaded dangers, or from the Parse callback when it is fetched from the
     * server.
     */
    public interface LoadDangerHandler {
        void onHandle(Danger danger);
    }

    /**
     * These keys are used both when reading and when writing, so renaming one breaks the round
     * trip of objects already stored under the old name.
     */
    private static final String DANGER_CLASS = "Danger";
    private static final String CLAIM_CLASS = "Claim";
    private static final String TYPE_KEY = "type";
    private static final String LOCATION_KEY = "location";
    private static final String DIRECTION_TYPE_KEY = "directionType";
    private static final String DIRECTION_KEY = "direction";
    private static final String SPEED_LIMIT_KEY = "speed_limit";
    private static final String AVERAGE_SPEED_LIMIT_KEY = "averageSpeedLimit";
    private static final String AVERAGE_SPEED_RELATION_KEY = "averageSpeedRelation";
    private static final String RATING_KEY = "rating";
    private static final String RARITY_CLASS_KEY = "rarityClass";
    private static final String SHOT_TYPE_KEY = "shotType";
    private static final String CAMERA_MODEL_KEY = "cameraModel";
    private static final String FLAGS_KEY = "flags";
    private static final String REGULAR_KEY = "regular";
    private static final String PERIODS_KEY = "periods";
    private static final String LAST_CONFIRMATION_DATE_KEY = "lastConfirmationDate";
    private static final String LAST_DENIAL_DATE_KEY = "lastDenialDate";
    private static final String UUID_KEY = "uuid";
    private static final String DESCRIPTION_KEY = "description";
    private static final String SPEED_WHEN_ADDED_KEY = "speedWhenAdded";
    private static final String PLACED_AT_USER_DEFINED_LOCATION_KEY = "placedAtUserDefinedLocation";
    private static final String DELETED_KEY = "deleted";

    /**
     * Spaces are outside [A-Za-z0-9], so this value fails isValidDangerObjectIdentifier.
     * getAverageSpeedRelationDanger then returns early, while toParseObject still writes the value
     * to the server unchanged.
     */
    private static final String NO_RELATION_IDENTIFIER = "          ";
    // Radius in metres searched locally for the other end of an average speed section
    private static final double RELATION_SEARCH_RADIUS = 30000;

    /**
     * Distance at which the danger was first reported as nearest.
     */
    public double detectedOnDistance;

    /**
     * Field defaults are what dangerFromParseObject leaves in place for absent location, relation,
     * camera model, periods and vote dates.
     */
    private DangerType type = DangerType.OtherDangers;
    private Coord coord = Coord.zeroCoord();
    private DangerDirectionType directionType = DangerDirectionType.All;
    private int direction;
    private int speedLimit;
    private int averageSpeedLimit;
    /**
     * The empty string is not a valid identifier, so toParseObject creates a new server object and
     * equals compares by type, place and direction.
     */
    private String objectIdentifier = "";
    private String averageSpeedRelationObjectIdentifier = NO_RELATION_IDENTIFIER;
    private int rating;
    private int rarityClass;
    private DangerShotType shotType = DangerShotType.Front;
    private String cameraModel = "";
    /**
     * Bitmask holding the bit 1 << value for each DangerFlag that is set.
     */
    private int flags;
    private boolean regular;
    private List<DangerPeriod> periods = new ArrayList<>();
    /**
     * Both vote dates start at epoch 0, so for a danger with neither date isConfirmed compares 0 >
     * 0 and yields false unless the danger is a static camera.
     */
    private Date lastConfirmationDate = new Date(0);
    private Date lastDenialDate = new Date(0);
    /**
     * Stays null until read from the server or until a first save succeeds.
     */
    private Date createdAt;
    // Null for dangers of the binary database, which carries no owner
    private String uuid;
    private String description;
    /**
     * Sent only on the first save; neither this nor placedAtUserDefinedLocation is read back from
     * the server.
     */
    private double speedWhenAdded;
    private boolean placedAtUserDefinedLocation;
    /**
     * Null means isConfirmed derives the answer from the type and the vote dates; a set value
     * overrides that.
     */
    private Boolean confirmed;

    public Danger() {}

    public Danger(DangerType type, Coord coord, DangerDirectionType directionType, int direction) {
        this.type = type;
        this.coord = coord;
        this.directionType = directionType;
        this.direction = direction;
    }

    public static boolean isValidDangerObjectIdentifier(String identifier) {
        // Exactly ten ASCII letters or digits: "aB3dE5gH7j" passes, while "", ten spaces, nine
        // characters and null all fail.
        return identifier != null && identifier.matches("[A-Za-z0-9]{10}");
    }

    /**
     * Returns null only for a null object. Missing fields keep their defaults.
     */
    public static Danger dangerFromParseObject(ParseObject object) {
        if (object == null) {
            return null;
        }

        ParseGeoPoint location = object.getParseGeoPoint(LOCATION_KEY);
        // A missing location becomes the zero coordinate instead of null, so later coord calls do
        // not need a null check.
        Coord coord = (location == null) ? Coord.zeroCoord() : new Coord(location.getLatitude(), location.getLongitude());
        Danger danger = new Danger(DangerType.fromInt(object.getInt(TYPE_KEY)), coord,
                DangerDirectionType.fromInt(object.getInt(DIRECTION_TYPE_KEY)), object.getInt(DIRECTION_KEY));

        danger.objectIdentifier = object.getObjectId();
        danger.speedLimit = object.getInt(SPEED_LIMIT_KEY);
        danger.averageSpeedLimit = object.getInt(AVERAGE_SPEED_LIMIT_KEY);
        String relation = object.getString(AVERAGE_SPEED_RELATION_KEY);
        // An absent or malformed relation leaves the ten-space marker, so callers only ever see a
        // valid identifier or that marker.
        if (isValidDangerObjectIdentifier(relation)) {
            danger.averageSpeedRelationObjectIdentifier = relation;
        }
        danger.rating = object.getInt(RATING_KEY);
        danger.rarityClass = object.getInt(RARITY_CLASS_KEY);
        danger.shotType = DangerShotType.fromInt(object.getInt(SHOT_TYPE_KEY));
        danger.cameraModel = (object.getString(CAMERA_MODEL_KEY) == null) ? "" : object.getString(CAMERA_MODEL_KEY);
        danger.flags = object.getInt(FLAGS_KEY);
        danger.regular = object.getBoolean(REGULAR_KEY);
        List<Object> periodMaps = object.getList(PERIODS_KEY);
        if (periodMaps != null) {
            // Entries that are not maps are skipped silently; the rest are appended to the empty
            // list the new danger starts with.
            for (Object periodMap : periodMaps) {
                if (periodMap instanceof Map) {
                    danger.periods.add(DangerPeriod.fromMap((Map<?, ?>) periodMap));
                }
            }
        }
        // The epoch default is replaced only when the server has a date.
        if (object.getDate(LAST_CONFIRMATION_DATE_KEY) != null) {
            danger.lastConfirmationDate = object.getDate(LAST_CONFIRMATION_DATE_KEY);
        }
        if (object.getDate(LAST_DENIAL_DATE_KEY) != null) {
            danger.lastDenialDate = object.getDate(LAST_DENIAL_DATE_KEY);
        }
        danger.createdAt = object.getCreatedAt();
        // A missing uuid becomes "", not null, so any danger read from the server reports false
        // from isDangerFromBinaryDB.
        danger.uuid = (object.getString(UUID_KEY) == null) ? "" : object.getString(UUID_KEY);
        danger.description = object.getString(DESCRIPTION_KEY);
        return danger;
    }

    /**
     * Fields the user sets. Rating, rarity and the vote dates are kept by the server.
     */
    private ParseObject toParseObject() {
        // An object made with createWithoutData makes the save an update of that row, while create
        // makes it an insert. Rating, rarity, vote dates and createdAt are never written here.
        ParseObject object = isValidObjectIdentifier() ?
                ParseObject.createWithoutData(DANGER_CLASS, objectIdentifier) : ParseObject.create(DANGER_CLASS);

        object.put(TYPE_KEY, type.getValue());
        object.put(LOCATION_KEY, new ParseGeoPoint(coord.getLatitude(), coord.getLongitude()));
        object.put(DIRECTION_TYPE_KEY, directionType.getValue());
        object.put(DIRECTION_KEY, direction);
        object.put(SPEED_LIMIT_KEY, speedLimit);
        object.put(AVERAGE_SPEED_LIMIT_KEY, averageSpeedLimit);
        object.put(AVERAGE_SPEED_RELATION_KEY, averageSpeedRelationObjectIdentifier);
        object.put(SHOT_TYPE_KEY, shotType.getValue());
        object.put(CAMERA_MODEL_KEY, cameraModel);
        object.put(FLAGS_KEY, flags);
        object.put(REGULAR_KEY, regular);
        // An empty period list is still written, so saving a danger without periods replaces any
        // periods stored on the server.
        List<Map<String, Object>> periodMaps = new ArrayList<>();
        for (DangerPeriod period : periods) {
            periodMaps.add(period.toMap());
        }
        object.put(PERIODS_KEY, periodMaps);
        if (uuid != null) {
            object.put(UUID_KEY, uuid);
        }
        if (description != null) {
            object.put(DESCRIPTION_KEY, description);
        }
        // These two fields go only with an insert; later updates leave the server values as they
        // are.
        if (!isValidObjectIdentifier()) {
            object.put(SPEED_WHEN_ADDED_KEY, speedWhenAdded);
            object.put(PLACED_AT_USER_DEFINED_LOCATION_KEY, placedAtUserDefinedLocation);
        }
        return object;
    }

    /**
     * Adds the danger to the server, or updates it when it has an identifier. On success the
     * identifier is set and "DangerDidSaveOnServer" is posted with "OldDanger" (null for a new
     * danger, else this one) and "NewDanger" (a copy as saved).
     */
    public void saveInBackground(final ParseActionHandler handler) {
        // Captured before saving because the callback assigns objectIdentifier. Checking
        // afterwards would treat every successful save as an update.
        final boolean isNew = !isValidObjectIdentifier();
        final ParseObject object = toParseObject();
        // Field values were copied into the ParseObject above, so edits made to this danger before
        // the callback runs are not sent, yet they do appear in the clone posted as NewDanger.
        object.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    // For an update this stores the same identifier again; for an insert it makes
                    // the danger valid, which switches equals and hashCode to the identifier.
                    objectIdentifier = object.getObjectId();
                    if (isNew) {
                        createdAt = object.getCreatedAt();
                    }
                    HashMap<String, Danger> info = new HashMap<>();
                    info.put("OldDanger", isNew ? null : Danger.this);
                    // The clone has its own period list, so listeners keep a snapshot that later
                    // edits to this danger's periods do not change.
                    info.put("NewDanger", Danger.this.clone());
                    NotificationCenter.getInstance().postNotification("DangerDidSaveOnServer", info);
                } else {
                    LogWriter.log("Danger saveInBackground error: " + e.getMessage());
                }
                // Runs after any notification, with e null on success; the handler is optional.
                if (handler != null) {
                    handler.onParseAction(e);
                }
            }
        });
    }

    /**
     * Marks the danger deleted on the server and posts "DangerDidRemoveFromServer" with it.
     */
    public void deleteInBackground(final ParseActionHandler handler) {
        // This is a soft delete: only the deleted key is sent, and the server row stays in place.
        // The danger needs a valid identifier for the pointer to name its row.
        ParseObject object = ParseObject.createWithoutData(DANGER_CLASS, objectIdentifier);
        object.put(DELETED_KEY, true);
        object.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    // Unlike the save notification, the payload here is the danger itself, not a
                    // map.
                    NotificationCenter.getInstance().postNotification("DangerDidRemoveFromServer", Danger.this);
                } else {
                    LogWriter.log("Danger deleteInBackground error: " + e.getMessage());
                }
                if (handler != null) {
                    handler.onParseAction(e);
                }
            }
        });
    }

    /**
     * Sends an error report on this danger: a "Claim" object with the text and the report tag.
     */
    public void claimWithDescription(String text, String tag, final ParseActionHandler handler) {
        ParseObject claim = ParseObject.create(CLAIM_CLASS);
        // The claim points to the danger by identifier only, and the uuid is that of the current
        // account, not the danger's owner.
        claim.put("danger", ParseObject.createWithoutData(DANGER_CLASS, objectIdentifier));
        claim.put(UUID_KEY, Account.getInstance().getUuid());
        claim.put("text", text);
        claim.put("tag", tag);
        claim.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    LogWriter.log("Danger claimWithDescription error: " + e.getMessage());
                }
                if (handler != null) {
                    handler.onParseAction(e);
                }
            }
        });
    }

    /**
     * Finds the other end of the average speed section, first among the loaded dangers, then on
     * the server. The handler is called only when that danger is found.
     */
    public void getAverageSpeedRelationDanger(final LoadDangerHandler handler) {
        final String identifier = averageSpeedRelationObjectIdentifier;
        // With no partner set the method returns without calling the handler, so callers get no
        // signal for the absent case.
        if (!isValidDangerObjectIdentifier(identifier)) {
            return;
        }

        // Looks through the loaded dangers within 30 km of this danger's coordinate; the first one
        // with a matching identifier wins and the server is not queried.
        for (Danger danger : AntiRadarSystem.getInstance().getDbManager().getDangers(coord, RELATION_SEARCH_RADIUS)) {
            if (identifier.equals(danger.getObjectIdentifier())) {
                handler.onHandle(danger);
                return;
            }
        }

        ParseQuery.getQuery(DANGER_CLASS).getInBackground(identifier, new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                // Fetch errors are ignored: when no object arrives the handler is simply never
                // called.
                if (object != null) {
                    handler.onHandle(dangerFromParseObject(object));
                }
            }
        });
    }

    /**
     * Ignores this instance and returns a new static camera at the zero coordinate with a limit of
     * 60.
     */
    public Danger getTestDanger() {
        Danger danger = new Danger(DangerType.StaticCamera, Coord.zeroCoord(), DangerDirectionType.All, 0);
        danger.setSpeedLimit(60);
        return danger;
    }

    // Flags

    public boolean hasFlag(DangerFlag flag) {
        // LorryControl has value 3, so the mask is 8, and flags 0b1000 gives true. NotAFlag is
        // excluded because 1 << -1 shifts by 31 in Java and would test the sign bit.
        return flag != DangerFlag.NotAFlag && (flags & (1 << flag.getValue())) != 0;
    }

    /**
     * NotAFlag is ignored.
     */
    public void setFlag(DangerFlag flag) {
        if (flag != DangerFlag.NotAFlag) {
            // OR only adds the bit: other flags stay set, and setting the same flag twice changes
            // nothing.
            flags |= 1 << flag.getValue();
        }
    }

    public boolean hasMultipleFlags() {
        return Integer.bitCount(flags) > 1;
    }

    public boolean hasOnlyOneFlag() {
        return Integer.bitCount(flags) == 1;
    }

    public DangerFlag singleFlag() {
        // With flags 32, one bit is set and it has 5 trailing zeros, giving
        // PublicTransportControl; flags 0 or several bits give NotAFlag.
        return hasOnlyOneFlag() ? DangerFlag.fromInt(Integer.numberOfTrailingZeros(flags)) : DangerFlag.NotAFlag;
    }

    // Periods

    /**
     * Index of the period that contains the date, or -1.
     */
    public int indexOfPeriodForDate(Date date) {
        for (int i = 0; i < periods.size(); i++) {
            // When periods overlap, the first one in list order that contains the date wins.
            if (periods.get(i).containsDate(date)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A regular danger is active only within one of its periods. One without known periods is
     * always active.
     */
    public boolean isActiveNow() {
        // A danger that is not regular is always active; a regular one with periods is active only
        // while the current time falls in one of them.
        return !regular || periods.isEmpty() || indexOfPeriodForDate(new Date()) != -1;
    }

    /**
     * The limit of the current period of a regular danger, otherwise the danger's own limit.
     */
    public int currentSpeedLimit() {
        // A regular danger outside every period, and any danger that is not regular, falls back to
        // the danger's own speedLimit.
        int index = regular ? indexOfPeriodForDate(new Date()) : -1;
        return (index != -1) ? periods.get(index).getSpeedLimit() : speedLimit;
    }

    // State

    public boolean isValidObjectIdentifier() {
        return isValidDangerObjectIdentifier(objectIdentifier);
    }

    public boolean isMyDanger() {
        // A null uuid, as in the binary database, is never the user's; server dangers without an
        // owner pass "" to isMyID.
        return uuid != null && Account.getInstance().isMyID(uuid);
    }

    public boolean isDangerFromBinaryDB() {
        // True only when uuid was never set; dangerFromParseObject always sets at least "".
        return uuid == null;
    }

    public boolean isInStoplist() {
        // Looks up the stoplist by identifier, so an unsaved danger with "" is checked under that
        // empty key.
        return AntiRadarSystem.getInstance().getVoteStoplist().hasEntryForDangerWithIdentifier(objectIdentifier);
    }

    public boolean isVotingEnabled() {
        return AntiRadarSystem.getInstance().getDangerInfo().isVotingEnabledForDangerType(type);
    }

    /**
     * Static cameras count as confirmed; other dangers when their last confirmation is later than
     * their last denial, unless set explicitly.
     */
    public boolean isConfirmed() {
        if (confirmed != null) {
            return confirmed;
        }
        // With equal dates the danger is not confirmed, because the comparison is strict and a tie
        // goes to the denial.
        return DangerInfo.isStaticCamera(type) || lastConfirmationDate.getTime() > lastDenialDate.getTime();
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    /**
     * The same danger, or one of the same type and direction at the same place.
     */
    public boolean isSimilarToDanger(Danger danger) {
        // Ignores speed limits, flags and periods, so two dangers with different valid identifiers
        // are still similar when type, direction, direction value and place all match.
        return equals(danger) || (danger != null && type == danger.type && directionType == danger.directionType
                && direction == danger.direction && coord.equals(danger.coord));
    }

    // Presentation

    /**
     * A static camera with a single flag shows the flag's image.
     */
    public int getImage() {
        DangerInfo dangerInfo = AntiRadarSystem.getInstance().getDangerInfo();
        if (type == DangerType.StaticCamera && hasOnlyOneFlag()) {
            // An image of 0 means the flag has none, and the type image is used instead.
            int image = dangerInfo.imageForDangerFlag(singleFlag());
            if (image != 0) {
                return image;
            }
        }
        return dangerInfo.imageForDangerType(type);
    }

    /**
     * A static camera with a single flag is named by the flag.
     */
    public String getTitle() {
        DangerInfo dangerInfo = AntiRadarSystem.getInstance().getDangerInfo();
        if (type == DangerType.StaticCamera && hasOnlyOneFlag()) {
            // Unlike getImage, there is no fallback here: the flag name is returned even if the
            // lookup has nothing for it.
            return dangerInfo.flagNameForFlag(singleFlag());
        }
        return dangerInfo.friendlyNameForDangerType(type);
    }

    // Identity

    /**
     * Dangers with identifiers are equal when the identifiers are; others when type, place and
     * direction are.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof Danger)) {
            return false;
        }
        Danger danger = (Danger) object;
        // If either side has a valid identifier, both identifiers are compared, so a saved danger
        // never equals an unsaved one at the same place; checking either side keeps the relation
        // symmetric.
        if (isValidObjectIdentifier() || danger.isValidObjectIdentifier()) {
            return Objects.equals(objectIdentifier, danger.objectIdentifier);
        }
        return type == danger.type && directionType == danger.directionType && direction == danger.direction
                && coord.equals(danger.coord);
    }

    @Override
    public int hashCode() {
        // Matches equals: a danger with a valid identifier hashes by it, so changing the
        // identifier, as a successful insert does, changes the hash of a danger already placed in
        // a hash set.
        if (isValidObjectIdentifier()) {
            return objectIdentifier.hashCode();
        }
        // directionType is left out of the hash; dangers that are equal still agree on every term
        // used, so they get equal hashes.
        return (type.hashCode() * 31 + coord.hashCode()) * 31 + direction;
    }

    @Override
    public Danger clone() {
        try {
            Danger danger = (Danger) super.clone();
            // super.clone shares every reference, so the period list is rebuilt from fresh
            // DangerPeriod objects. Coord and the Date fields stay shared with the original.
            danger.periods = new ArrayList<>();
            for (DangerPeriod period : periods) {
                danger.periods.add(DangerPeriod.createPeriod(period.getDays(), period.getPeriodStart(),
                        period.getPeriodEnd(), period.getSpeedLimit()));
            }
            return danger;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, since the class implements Cloneable.
            throw new AssertionError(e);
        }
    }

    // Getters and setters

    public DangerType getType() {
        return type;
    }

    public void setType(DangerType type) {
        this.type = type;
    }

    public Coord getCoord() {
        return coord;
    }

    public void setCoord(Coord coord) {
        this.coord = coord;
    }

    public DangerDirectionType getDirectionType() {
        return directionType;
    }

    public void setDirectionType(DangerDirectionType directionType) {
        this.directionType = directionType;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public int getSpeedLimit() {
        return speedLimit;
    }

    public void setSpeedLimit(int speedLimit) {
        this.speedLimit = speedLimit;
    }

    public int getAverageSpeedLimit() {
        return averageSpeedLimit;
    }

    public void setAverageSpeedLimit(int averageSpeedLimit) {
        this.averageSpeedLimit = averageSpeedLimit;
    }

    public String getObjectIdentifier() {
        return objectIdentifier;
    }

    public void setObjectIdentifier(String objectIdentifier) {
        // The value is not validated; the setter changes equals and hashCode in the same way a
        // successful save does.
        this.objectIdentifier = objectIdentifier;
    }

    public String getAverageSpeedRelationObjectIdentifer() {
        return averageSpeedRelationObjectIdentifier;
    }

    /**
     * The value is not validated; anything that is not ten letters or digits makes
     * getAverageSpeedRelationDanger return without effect.
     */
    public void setAverageSpeedRelationObjectIdentifer(String averageSpeedRelationObjectIdentifier) {
        this.averageSpeedRelationObjectIdentifier = averageSpeedRelationObjectIdentifier;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public int getRarityClass() {
        return rarityClass;
    }

    public void setRarityClass(int rarityClass) {
        this.rarityClass = rarityClass;
    }

    public DangerShotType getShotType() {
        return shotType;
    }

    public void setShotType(DangerShotType shotType) {
        this.shotType = shotType;
    }

    public String getCameraModel() {
        return cameraModel;
    }

    public void setCameraModel(String cameraModel) {
        this.cameraModel = cameraModel;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        // Raw bitmask; bits outside the known flags still count toward hasMultipleFlags and
        // hasOnlyOneFlag.
        this.flags = flags;
    }

    public boolean isRegular() {
        return regular;
    }

    public void setRegular(boolean regular) {
        this.regular = regular;
    }

    public List<DangerPeriod> getPeriods() {
        // Returns the live list, so changes to it affect the period checks and the next save
        // directly.
        return periods;
    }

    public Date getLastConfirmationDate() {
        return lastConfirmationDate;
    }

    public void setLastConfirmationDate(Date lastConfirmationDate) {
        // isConfirmed calls getTime on both dates, so neither may be set to null while that check
        // can run.
        this.lastConfirmationDate = lastConfirmationDate;
    }

    public Date getLastDenialDate() {
        return lastDenialDate;
    }

    public void setLastDenialDate(Date lastDenialDate) {
        this.lastDenialDate = lastDenialDate;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setUuid(String uuid) {
        // Setting null makes the danger count as one from the binary database, and toParseObject
        // then leaves the uuid key out.
        this.uuid = uuid;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSpeedWhenAdded(double speedWhenAdded) {
        // Takes effect only if it is set before the first save, as it is written only on insert.
        this.speedWhenAdded = speedWhenAdded;
    }

    public void setPlacedAtUserDefinedLocation(boolean placedAtUserDefinedLocation) {
        this.placedAtUserDefinedLocation = placedAtUserDefinedLocation;
    }
}
