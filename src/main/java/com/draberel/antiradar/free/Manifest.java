/*
 * Holds the package-scoped C2D_MESSAGE permission name as a constant.
 */
package com.draberel.antiradar.free;

public final class Manifest {
    public static final class permission {
        public final static String C2D_MESSAGE = "com.draberel.antiradar.free.permission.C2D_MESSAGE";
    }
}
