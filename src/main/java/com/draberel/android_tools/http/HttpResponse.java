package com.draberel.android_tools.http;

import java.util.List;
import java.util.Map;

/**
 * Result of an HttpRequest. A failed connection gives status code -1, no headers and no data;
 * an error status (400 and above) gives its headers but no data.
 */
public class HttpResponse {

    private final int statusCode;
    private final Map<String, List<String>> headers;
    private final byte[] data;

    HttpResponse(int statusCode, Map<String, List<String>> headers, byte[] data) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.data = data;
    }

    /**
     * Never null. Header names are matched without regard to case.
     */
    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public String toString() {
        return "HttpResponse{statusCode=" + statusCode + ", length=" + (data == null ? 0 : data.length) + "}";
    }
}
