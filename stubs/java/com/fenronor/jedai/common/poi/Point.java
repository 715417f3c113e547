// Stand-in for the JedAI activity SDK's Point (the SDK is not served): a location.
package com.fenronor.jedai.common.poi;

public class Point {
    private final double latitude;
    private final double longitude;

    public Point(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
