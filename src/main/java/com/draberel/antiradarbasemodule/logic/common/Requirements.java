package com.draberel.antiradarbasemodule.logic.common;

public class Requirements {

    /**
     * Returns the value, or throws NullPointerException when it is null.
     */
    public static <T> T notNull(T value) {
        if (value == null) {
            throw new NullPointerException("Required value is null");
        }
        return value;
    }
}
