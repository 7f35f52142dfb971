/*
 * Holds one tower's values as final ints. Each value has a has method, which checks it against the
 * marker, and a getter, which returns the raw int.
 */
package com.velvetec.location;

/**
 * One cell tower the phone sees. As in WifiData, Integer.MAX_VALUE marks a value that is not known.
 */
public class CellTower {

    /**
     * Any of these may be Integer.MAX_VALUE, the marker for a value that is not known.
     */
    private final int cellId, locationAreaCode, mobileCountryCode, mobileNetworkCode, age, signalStrength, timingAdvance;

    public CellTower(int cellId, int locationAreaCode, int mobileCountryCode, int mobileNetworkCode, int age,
                     int signalStrength, int timingAdvance) {
        this.cellId = cellId;
        this.locationAreaCode = locationAreaCode;
        this.mobileCountryCode = mobileCountryCode;
        this.mobileNetworkCode = mobileNetworkCode;
        this.age = age;
        this.signalStrength = signalStrength;
        this.timingAdvance = timingAdvance;
    }

    /**
     * Each has method compares its value with Integer.MAX_VALUE. A caller that skips the check
     * receives 2147483647 from the getter. For example, a tower built with timingAdvance
     * Integer.MAX_VALUE gives hasTimingAdvance() false.
     */
    public boolean hasCellId() {
        return cellId != Integer.MAX_VALUE;
    }

    public int getCellId() {
        return cellId;
    }

    public boolean hasLocationAreaCode() {
        return locationAreaCode != Integer.MAX_VALUE;
    }

    public int getLocationAreaCode() {
        return locationAreaCode;
    }

    public boolean hasMobileCountryCode() {
        return mobileCountryCode != Integer.MAX_VALUE;
    }

    public int getMobileCountryCode() {
        return mobileCountryCode;
    }

    public boolean hasMobileNetworkCode() {
        return mobileNetworkCode != Integer.MAX_VALUE;
    }

    public int getMobileNetworkCode() {
        return mobileNetworkCode;
    }

    public boolean hasAge() {
        return age != Integer.MAX_VALUE;
    }

    public int getAge() {
        return age;
    }

    public boolean hasSignalStrength() {
        return signalStrength != Integer.MAX_VALUE;
    }

    public int getSignalStrength() {
        return signalStrength;
    }

    public boolean hasTimingAdvance() {
        return timingAdvance != Integer.MAX_VALUE;
    }

    public int getTimingAdvance() {
        return timingAdvance;
    }
}
