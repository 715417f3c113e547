/*
 * Holds a date and a total danger count that describe a loaded database.
 */
package com.draberel.antiradarbasemodule.logic.database;

import java.util.Date;

public class DatabaseInfo {
    private Date date;
    private int totalCount;

    public DatabaseInfo(Date date, int totalCount) {
        this.date = date;
        this.totalCount = totalCount;
    }

    public Date getDate() {
        return date;
    }

    public int getTotalCount() {
        return totalCount;
    }
}
