package com.velvetec.core;

import android.location.Location;

/**
 * One provider's fix, as the location managers report it.
 */
public class LocationData {

    private final Location location;

    public LocationData(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
