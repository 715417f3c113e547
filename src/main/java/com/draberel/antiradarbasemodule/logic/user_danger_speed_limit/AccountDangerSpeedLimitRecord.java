/*
 * Serializable value plus the time it was set, stored in the pending-record map and sent by the
 * client. It also converts to and from a plain map.
 */
package com.draberel.antiradarbasemodule.logic.user_danger_speed_limit;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AccountDangerSpeedLimitRecord implements Serializable {

    private Date actualDate;
    private int value;

    public AccountDangerSpeedLimitRecord(Date date, int value)
    {
        this.actualDate = date;
        this.value = value;
    }

    public AccountDangerSpeedLimitRecord(Map<String, Object> dictionaryRepresentation)
    {
        // Reads the same keys dictionaryRepresentation writes; a missing "value" throws when it is
        // unboxed to int.
        this((Date)dictionaryRepresentation.get("actualDate"),
                (int)dictionaryRepresentation.get("value"));
    }

    public Date getActualDate() {
        return actualDate;
    }

    public int getValue() {
        return value;
    }

    public Map<String, Object> dictionaryRepresentation()
    {
        HashMap<String, Object> map = new HashMap<>();
        map.put("actualDate", actualDate);
        map.put("value", value);
        return map;
    }
}
