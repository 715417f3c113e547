/*
 * Builds and sends one HTTP request and turns every outcome into an HttpResponse instead of an
 * exception. Callers set the method and form parameters first, then call send on their own thread
 * or sendAsynchronously, which runs send on a shared daemon pool and passes the result to a
 * handler. send opens the connection, writes a form-encoded body for a POST and copies the headers
 * into a case-insensitive map. It reads the body only for answers below 400 that are not HEAD, and
 * disconnects in every case.
 */
package com.draberel.android_tools.http;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A plain HTTP client over HttpURLConnection. GET by default; HEAD returns headers only; POST sends
 * the added parameters form-encoded.
 */
public class HttpRequest {

    /**
     * Called once per asynchronous send, on the pool thread, with the response send returned.
     */
    public interface HttpResponseHandler {
        void onResponseDidReceive(HttpResponse response);
    }

    /**
     * Receives whatever send caught. Without a logger, a failure shows only as status -1.
     */
    public interface ExceptionLogger {
        void logException(Exception e);
    }

    /**
     * Milliseconds: 15 s to connect and 30 s of silence while reading. Either timeout lands in
     * send's catch and gives status -1.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    /**
     * The cached pool adds a thread for each concurrent request and reuses idle ones. The threads
     * are daemons, so a pending request does not keep the JVM alive.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "HttpRequest");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final String url;
    private final ExceptionLogger logger;
    private String method = "GET";
    /**
     * Insertion order is the order of the encoded body. Adding a name twice keeps its first
     * position with the last value.
     */
    private final Map<String, String> postParameters = new LinkedHashMap<>();

    public HttpRequest(String url, ExceptionLogger logger) {
        this.url = url;
        this.logger = logger;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void addPostParameter(String name, String value) {
        postParameters.put(name, value);
    }

    /**
     * Sends on a background thread; the handler is called on that thread.
     */
    public void sendAsynchronously(final HttpResponseHandler handler) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                HttpResponse response = send();
                if (handler != null) {
                    handler.onResponseDidReceive(response);
                }
            }
        });
    }

    /**
     * Sends on the calling thread. Never returns null.
     */
    public HttpResponse send() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestMethod(method);

            // Parameters are ignored for every other method, and a POST without parameters sends
            // no body.
            if ("POST".equals(method) && !postParameters.isEmpty()) {
                byte[] body = encodeParameters().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // Fixed-length streaming sends Content-Length up front instead of buffering the
                // body. The length counts bytes, so a non-ASCII character counts more than once.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }
            }

            // getResponseCode sends the request, if the body write has not already done so, and
            // reads the status line.
            int statusCode = connection.getResponseCode();
            Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                // The status line comes back under a null key, which the case-insensitive TreeMap
                // cannot hold, so it is skipped. Each value list is copied into a new ArrayList.
                if (entry.getKey() != null) {
                    headers.put(entry.getKey(), new ArrayList<>(entry.getValue()));
                }
            }

            byte[] data = null;
            // For statuses of 400 and above, getInputStream throws, so such answers keep their
            // headers and have null data. A HEAD answer has no body to read.
            if (statusCode < 400 && !"HEAD".equals(method)) {
                try (InputStream input = connection.getInputStream()) {
                    data = readAll(input);
                }
            }
            return new HttpResponse(statusCode, headers, data);
        } catch (Exception e) {
            if (logger != null) {
                logger.logException(e);
            }
            // Status -1 and an empty map keep getHeaders non-null even on failure. Any data read
            // so far is dropped.
            return new HttpResponse(-1, new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER), null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private String encodeParameters() throws Exception {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : postParameters.entrySet()) {
            if (builder.length() > 0) {
                builder.append('&');
            }
            // A null value becomes empty, giving "a=". Example: name "q" with value "a b&c"
            // encodes as q=a+b%26c, and a second pair follows after '&'.
            builder.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
        }
        return builder.toString();
    }

    private static byte[] readAll(InputStream input) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Reads in 16 KB chunks until end of stream, so the whole body is held in memory.
        byte[] buffer = new byte[16384];
        int count;
        while ((count = input.read(buffer)) != -1) {
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }
}
