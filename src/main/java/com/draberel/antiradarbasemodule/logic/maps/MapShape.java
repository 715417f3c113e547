/*
 * Describes a circle or polygon for map code to draw. Each static factory sets the type and only
 * the geometry fields for that type, leaving the others null or zero. Colours start at 0 until
 * set, and stroke width is fixed.
 */
package com.draberel.antiradarbasemodule.logic.maps;

import com.draberel.antiradarbasemodule.logic.location.Coord;

import java.util.List;

/**
 * A polygon or a circle (radius in meters) handed to a MapManager.
 */
public class MapShape {

    /**
     * No factory builds Polyline, so this class creates no shape of that type.
     */
    public enum Type { Polygon, Polyline, Circle }

    private static final float DEFAULT_STROKE_WIDTH = 2;

    private Type type;
    private List<Coord> coordinates;
    /**
     * Set only for Circle; polygons leave the centre null, and circles leave the coordinate list
     * null.
     */
    private Coord circleCenter;
    private double circleRadius;
    private int fillColor;
    private int strokeColor;

    public static MapShape circleWithCenter(Coord center, double radius) {
        MapShape shape = new MapShape(Type.Circle);
        shape.circleCenter = center;
        shape.circleRadius = radius;
        return shape;
    }

    public static MapShape polygonWithCoordinates(List<Coord> coordinates) {
        MapShape shape = new MapShape(Type.Polygon);
        // The caller's list is stored as passed, so later changes to it show through.
        shape.coordinates = coordinates;
        return shape;
    }

    private MapShape(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public List<Coord> getCoordinates() {
        return coordinates;
    }

    public Coord getCircleCenter() {
        return circleCenter;
    }

    public double getCircleRadius() {
        return circleRadius;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }

    public float getStrokeWidth() {
        // Always the constant 2, with no setter.
        return DEFAULT_STROKE_WIDTH;
    }
}
