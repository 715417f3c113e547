package com.draberel.antiradarbasemodule.logic.common;

import com.draberel.android_tools.http.HttpRequest;

/**
 * Passes the failures of HttpRequest to LogWriter.
 */
public class HttpExceptionLogger implements HttpRequest.ExceptionLogger {

    @Override
    public void logException(Exception e) {
        LogWriter.logException(e);
    }
}
