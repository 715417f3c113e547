package com.draberel.antiradarbasemodule.testing;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The stand-in server's stored data as its REST API gives it (master key): what a test sets up
 * before the app starts and what it reads back afterwards.
 */
public class ParseServer {
    private static final String URL = "http://127.0.0.1:1337/parse/classes/";
    private static final List<String> cameras = new ArrayList<>();

    /** The rows of the class matching where (a JSON object), newest first. */
    public static JSONArray find(String className, JSONObject where) throws Exception {
        String query = "?order=-createdAt&where=" + URLEncoder.encode(where.toString(), "UTF-8");
        return new JSONObject(send("GET", URL + className + query, null)).getJSONArray("results");
    }

    public static JSONObject first(String className, JSONObject where) throws Exception {
        JSONArray rows = find(className, where);
        return rows.length() == 0 ? null : rows.getJSONObject(0);
    }

    /** Stores a new row and answers its objectId. */
    public static String create(String className, JSONObject row) throws Exception {
        return new JSONObject(send("POST", URL + className, row.toString())).getString("objectId");
    }

    /**
     * A static camera facing a car that drives east along latitude lat (course 90), rating 0, in the
     * shared danger base until removeCameras. Dangers that an earlier, broken off run left within 3 km go first.
     */
    public static String camera(double lat, double lon, int speedLimit) throws Exception {
        delete("Danger", new JSONObject().put("location", new JSONObject().put("$within", new JSONObject().put("$box", new JSONArray()
                .put(point(lat - 0.03, lon - 0.05)).put(point(lat + 0.03, lon + 0.05))))));
        String id = create("Danger", new JSONObject().put("type", 1).put("directionType", 1).put("direction", 270)
                .put("speed_limit", speedLimit).put("rating", 0)
                .put("location", new JSONObject().put("__type", "GeoPoint").put("latitude", lat).put("longitude", lon)));
        cameras.add(id);
        return id;
    }

    /** Removes the cameras this test made: the stand-in's data outlives a run and is shared. */
    public static void removeCameras() throws Exception {
        for (String id : cameras) {
            send("DELETE", URL + "Danger/" + id, null);
        }
        cameras.clear();
    }

    /** Removes every row of the class matching where. */
    public static void delete(String className, JSONObject where) throws Exception {
        for (JSONArray rows = find(className, where); rows.length() > 0; rows = find(className, where)) {
            for (int i = 0; i < rows.length(); i++) {
                send("DELETE", URL + className + "/" + rows.getJSONObject(i).getString("objectId"), null);
            }
        }
    }

    private static JSONObject point(double lat, double lon) throws Exception {
        return new JSONObject().put("__type", "GeoPoint").put("latitude", lat).put("longitude", lon);
    }

    public static JSONObject get(String className, String objectId) throws Exception {
        return new JSONObject(send("GET", URL + className + "/" + objectId, null));
    }

    private static String send(String method, String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Parse-Application-Id", "antiradar-local");
        connection.setRequestProperty("X-Parse-Master-Key", "antiradar-local-master-key");
        if (body != null) {
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            in.transferTo(data);
        }
        if (connection.getResponseCode() >= 400) {
            throw new AssertionError(method + " " + url + ": " + data);
        }
        return data.toString("UTF-8");
    }
}
