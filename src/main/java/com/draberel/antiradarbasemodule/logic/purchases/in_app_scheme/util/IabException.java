package com.draberel.antiradarbasemodule.logic.purchases.in_app_scheme.util;

/**
 * Exception thrown when something went wrong with in-app.
 */
public class IabException extends Exception {

    IabResult mResult;

    public IabException(IabResult r) {
        this(r, null);
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    public IabException(IabResult r, Exception cause) {
        // r must be non-null because its message becomes this exception's message, and the cause
        // may be null.
        super(r.getMessage(), cause);
        mResult = r;
    }

    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /**
     * Returns the result attached to this exception.
     */
    public IabResult getResult() {
        return mResult;
    }
}
