/*
 * Holds the format version and the raw holders filled while reading a danger file, each with
 * fields in the order the parser reads them.
 */
package com.draberel.antiradarbasemodule.logic.database;

public interface BinaryDBPrefs {
    /**
     * Written into every header, and readers refuse any header with a lower version.
     */
    int BINARY_VERSION = 12;

    class DangerBinDataHeader {
        byte version;
        byte treeMarker;
    }

    class DangerBinData {
        short type;
        byte directionType;
        short direction;
        short speedLimit;
        short averageSpeedLimit;
        long latitudeLong;
        long longitudeLong;
        long lastConfirmationDate;
        long lastDenialDate;
        String objectId;
        short rating;
        byte rarityClass;
        byte shotType;
        byte cameraModel;
        int flags;
        String averageSpeedRelationObjectIdentifier;
        byte regular;
        int firstPeriodIndex;
        int periodsCount;
    }

    class DangerBinPeriodData {
        byte days;
        int start_time;
        int end_time;
        short speedLimit;
    }
}
