package com.draberel.antiradarbasemodule.logic.purchases.in_app_scheme.util;

/**
 * The result of an in-app operation: a response code and its message.
 */
public class IabResult {

    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
