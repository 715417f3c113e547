/*
 * Point on a sphere of mean Earth radius, with distance, initial bearing and destination-point
 * calculations. distanceTo uses the haversine formula, and coordWithBearing uses the spherical
 * direct formula. Bearings come from Functions.headingInDegrees. Equality is exact on both doubles
 * and agrees with hashCode, so nearly equal coordinates count as different keys.
 */
package com.draberel.antiradarbasemodule.logic.location;

import com.draberel.antiradarbasemodule.logic.common.tools.Functions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Geographic coordinate in degrees. Distances are in metres on a sphere, bearings in degrees
 * clockwise from north.
 */
public class Coord implements Serializable {
    /**
     * Mean Earth radius in metres; every distance and angular distance here is derived from it.
     */
    private static final double EARTH_RADIUS = 6371000.0;

    private double latitude;
    private double longitude;

    public Coord(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public static Coord coord(double latitude, double longitude) {
        return new Coord(latitude, longitude);
    }

    public static Coord zeroCoord() {
        return new Coord(0, 0);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Great-circle (haversine) distance in metres.
     */
    public float distanceTo(Coord coord) {
        double lat1 = Math.toRadians(latitude);
        double lat2 = Math.toRadians(coord.latitude);
        double sinLat = Math.sin((lat2 - lat1) / 2);
        double sinLon = Math.sin(Math.toRadians(coord.longitude - longitude) / 2);
        double a = sinLat * sinLat + Math.cos(lat1) * Math.cos(lat2) * sinLon * sinLon;
        // The min clamp stops rounding from pushing sqrt(a) just above 1, which would make asin
        // return NaN for nearly antipodal points. The result is narrowed to float.
        return (float) (2 * EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(a))));
    }

    /**
     * Initial bearing to the given coordinate, 0 to 360.
     */
    public double headingTo(Coord coord) {
        return Functions.headingInDegrees(latitude, longitude, coord.latitude, coord.longitude);
    }

    /**
     * The coordinate reached by going the given distance in metres along the given bearing.
     */
    public Coord coordWithBearing(double bearing, double distance) {
        // Angular distance in radians: 1000 m gives 1000 / 6371000, about 0.000157.
        double angularDistance = distance / EARTH_RADIUS;
        double bearingRa = Math.toRadians(bearing);
        double lat1 = Math.toRadians(latitude);
        double lon1 = Math.toRadians(longitude);
        // asin keeps the new latitude within -90..90, so only the longitude needs a wrap.
        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(angularDistance)
                + Math.cos(lat1) * Math.sin(angularDistance) * Math.cos(bearingRa));
        double lon2 = lon1 + Math.atan2(Math.sin(bearingRa) * Math.sin(angularDistance) * Math.cos(lat1),
                Math.cos(angularDistance) - Math.sin(lat1) * Math.sin(lat2));
        // The longitude passes through Functions.normalize180 before it is stored.
        return new Coord(Math.toDegrees(lat2), Functions.normalize180(Math.toDegrees(lon2)));
    }

    /**
     * Points at the given distance to the north, east, south and west, in that order (top, right,
     * bottom, left).
     */
    public List<Coord> bboxWithRadius(double radius) {
        List<Coord> result = new ArrayList<>();
        // Each point is computed separately from this coordinate, so all four lie the same
        // great-circle distance away.
        result.add(coordWithBearing(0, radius));
        result.add(coordWithBearing(90, radius));
        result.add(coordWithBearing(180, radius));
        result.add(coordWithBearing(270, radius));
        return result;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Coord)) {
            return false;
        }
        Coord coord = (Coord) object;
        // Double.compare counts NaN as equal to NaN and 0.0 as unequal to -0.0, which matches
        // Double.hashCode.
        return Double.compare(latitude, coord.latitude) == 0 && Double.compare(longitude, coord.longitude) == 0;
    }

    @Override
    public int hashCode() {
        return Double.valueOf(latitude).hashCode() * 31 + Double.valueOf(longitude).hashCode();
    }
}
