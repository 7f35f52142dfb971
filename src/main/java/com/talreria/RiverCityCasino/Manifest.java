/*
 * Holds the app's custom permission names as string constants, one for C2D messages and one for
 * map receiving.
 */
package com.talreria.RiverCityCasino;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.talreria.RiverCityCasino.permission.C2D_MESSAGE";

        public static final String MAPS_RECEIVE="com.talreria.RiverCityCasino.permission.MAPS_RECEIVE";
    }
}
