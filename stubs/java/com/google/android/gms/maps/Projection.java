// Stand-in for Google Maps' Projection (the real SDK draws through Google Play services and online tiles, neither of which is here).
// Web-Mercator with 256 dp tiles, the camera target at the view's centre, the camera bearing
// pointing up; tilt is not modelled.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private static final double MAX_LATITUDE = 85.05112878;
    private static final double EARTH_RADIUS = 6378137.0;

    private final double world;
    private final double centerX;
    private final double centerY;
    private final double sin;
    private final double cos;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.width = width;
        this.height = height;
        world = 256.0 * density * Math.pow(2.0, camera.zoom);
        centerX = worldX(camera.target.longitude);
        centerY = worldY(camera.target.latitude);
        double bearing = Math.toRadians(camera.bearing);
        sin = Math.sin(bearing);
        cos = Math.cos(bearing);
    }

    private double worldX(double longitude) {
        return (longitude + 180.0) / 360.0 * world;
    }

    private double worldY(double latitude) {
        double s = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * world;
    }

    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location.longitude) - centerX;
        dx -= world * Math.floor(dx / world + 0.5);
        double dy = worldY(location.latitude) - centerY;
        return new Point((int) Math.round(width / 2.0 + dx * cos + dy * sin),
                (int) Math.round(height / 2.0 - dx * sin + dy * cos));
    }

    public LatLng fromScreenLocation(Point point) {
        double sx = point.x - width / 2.0;
        double sy = point.y - height / 2.0;
        double x = centerX + sx * cos - sy * sin;
        double y = centerY + sx * sin + sy * cos;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world))));
        return new LatLng(latitude, x / world * 360.0 - 180.0);
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(fromScreenLocation(new Point(0, height)), fromScreenLocation(new Point(width, height)),
                fromScreenLocation(new Point(0, 0)), fromScreenLocation(new Point(width, 0)));
    }

    /** Screen pixels for a ground distance at the given latitude (used to draw circles). */
    float metersToPixels(double meters, double latitude) {
        return (float) (meters * world / (2 * Math.PI * EARTH_RADIUS * Math.cos(Math.toRadians(latitude))));
    }
}
