package com.draberel.antiradarbasemodule.logic.danger;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A time window when a regular danger works, with its own speed limit. Days are Calendar
 * DAY_OF_WEEK values (stored as bits 1 << (day - 1)). Start and end are minutes since midnight; an
 * end before the start runs past midnight into the next day.
 */
public class DangerPeriod implements Serializable {
    private Set<Integer> days;
    private int periodStart;
    private int periodEnd;
    private int speedLimit;

    public static DangerPeriod createPeriod(Set<Integer> days, int start, int end, int speedLimit) {
        DangerPeriod period = new DangerPeriod();
        period.days = new HashSet<>(days);
        period.periodStart = start;
        period.periodEnd = end;
        period.speedLimit = speedLimit;
        return period;
    }

    public static Set<Integer> daysSetFromInt(int value) {
        Set<Integer> days = new HashSet<>();
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
            if ((value & (1 << (day - 1))) != 0) {
                days.add(day);
            }
        }
        return days;
    }

    public static int daysIntegerFromSet(Set<Integer> days) {
        int value = 0;
        for (int day : days) {
            value |= 1 << (day - 1);
        }
        return value;
    }

    /**
     * Reads a map written by toMap, as stored in the Parse field "periods".
     */
    static DangerPeriod fromMap(Map<?, ?> map) {
        return createPeriod(daysSetFromInt(intValue(map.get("days"))), intValue(map.get("start")),
                intValue(map.get("end")), intValue(map.get("speedLimit")));
    }

    private static int intValue(Object object) {
        return (object instanceof Number) ? ((Number) object).intValue() : 0;
    }

    public Set<Integer> getDays() {
        return days;
    }

    public int getPeriodStart() {
        return periodStart;
    }

    public int getPeriodEnd() {
        return periodEnd;
    }

    public int getSpeedLimit() {
        return speedLimit;
    }

    public void setSpeedLimit(int speedLimit) {
        this.speedLimit = speedLimit;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("days", daysIntegerFromSet(days));
        map.put("start", periodStart);
        map.put("end", periodEnd);
        map.put("speedLimit", speedLimit);
        return map;
    }

    boolean containsDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        int minutes = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        if (periodStart <= periodEnd) {
            return days.contains(day) && minutes >= periodStart && minutes < periodEnd;
        }
        // Past midnight the window belongs to the day it started on.
        int previousDay = (day == Calendar.SUNDAY) ? Calendar.SATURDAY : day - 1;
        return (days.contains(day) && minutes >= periodStart) || (days.contains(previousDay) && minutes < periodEnd);
    }
}
