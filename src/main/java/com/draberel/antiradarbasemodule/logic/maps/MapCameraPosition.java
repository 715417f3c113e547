/*
 * A camera target made of a coordinate plus an optional bearing and zoom, which are left null by
 * the shorter factories. The static helpers turn a latitude or longitude span into a zoom level on
 * 256-point tiles, where each zoom step doubles the scale.
 */
package com.draberel.antiradarbasemodule.logic.maps;

import com.draberel.antiradarbasemodule.logic.location.Coord;

public class MapCameraPosition {
    private static final int TILE_SIZE = 256;
    /**
     * Natural log of 2; dividing by it turns Math.log into log base 2.
     */
    private static final double M_LN2 = 0.693147180559945309417;

    public static MapCameraPosition cameraWithCoordinate(Coord coordinate, Double bearing, Float zoom) {
        return new MapCameraPosition(coordinate, bearing, zoom);
    }

    public static MapCameraPosition cameraWithCoordinate(Coord coordinate, Double bearing) {
        return new MapCameraPosition(coordinate, bearing, null);
    }

    public static MapCameraPosition cameraWithCoordinate(Coord coordinate) {
        return new MapCameraPosition(coordinate, null, null);
    }

    private Double bearing;
    private Coord coordinate;
    private Float zoom;

    public MapCameraPosition(Coord coordinate, Double bearing, Float zoom) {
        this.bearing = bearing;
        this.coordinate = coordinate;
        this.zoom = zoom;
    }

    public Double getBearing() {
        return bearing;
    }

    public Coord getCoordinate() {
        return coordinate;
    }

    public Float getZoom() {
        return zoom;
    }

    public static float zoomForWestLongitude(double westLongitude, double eastLongitude, float viewportWidth) {
        // The span is taken as a fraction of the full 360°; for example, a 512-point width with a
        // 360° span gives log2(512 / 256 / 1) = 1.0.
        double angularWidth = Math.abs(eastLongitude - westLongitude) / 360;
        return (float) (Math.floor(Math.log(viewportWidth / TILE_SIZE / angularWidth)/M_LN2 * 10.0)/10.0);
    }

    public static float zoomForNorthLatitude(double latitude, double centerLatitude, float viewportHeight) {
        double latRadians = Math.toRadians(latitude);
        double centerLatRadians = Math.toRadians(centerLatitude);

        double x = Math.sin(latRadians);
        double y = Math.sin(centerLatRadians);

        // Mercator y of each latitude, clamped to ±π, the edge of the projected world square.
        double mercY = Math.log((1 + x)/(1 - x)) / 2.0;
        double mercCenterY = Math.log((1 + y)/(1 - y)) / 2.0;

        mercY = Math.max(Math.min(mercY, Math.PI), -Math.PI);
        mercCenterY = Math.max(Math.min(mercCenterY, Math.PI), -Math.PI);

        // The span between the two y values is divided by π; the zoom is log2 of height / 256 /
        // span, floored to one decimal and then raised by 1, which doubles the scale.
        double angularHeight = Math.abs(mercY - mercCenterY) / Math.PI;
        return (float) (Math.floor(Math.log(viewportHeight / TILE_SIZE / angularHeight) / M_LN2 * 10.0)/10.0 + 1.0 /* half of viewport height */);
    }
}
