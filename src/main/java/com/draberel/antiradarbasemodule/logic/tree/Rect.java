package com.draberel.antiradarbasemodule.logic.tree;

/**
 * Rectangle in coordinate units: x is the minimum longitude, y the minimum latitude.
 */
public class Rect {
    public double x;
    public double y;
    public double width;
    public double height;

    public Rect(double x, double y, double width, double height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
