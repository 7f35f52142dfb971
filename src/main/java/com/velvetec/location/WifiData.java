/*
 * Holds one access point's values as final fields, each with a has method that tells a real value
 * from an absent one.
 */
package com.velvetec.location;

/**
 * One access point of a Wi-Fi scan. Integer.MAX_VALUE marks a value the scan did not give, which
 * WifiGsmLocationService then leaves out of its request.
 */
public class WifiData {

    /**
     * Absent when null or empty, not marked by a sentinel.
     */
    private final String macAddress;
    /**
     * Integer.MAX_VALUE in any of these means the scan gave no value.
     */
    private final int signalStrength, age, channel, signalToNoiseRatio;

    public WifiData(String macAddress, int signalStrength, int age, int channel, int signalToNoiseRatio) {
        this.macAddress = macAddress;
        this.signalStrength = signalStrength;
        this.age = age;
        this.channel = channel;
        this.signalToNoiseRatio = signalToNoiseRatio;
    }

    /**
     * Both null and "" give false, so a scan result without a BSSID is treated as having no
     * address.
     */
    public boolean hasMacAddress() {
        return macAddress != null && macAddress.length() > 0;
    }

    public String getMacAddress() {
        return macAddress;
    }

    /**
     * For example, a signal strength of -60 gives true, while Integer.MAX_VALUE gives false and
     * getSignalStrength then returns 2147483647.
     */
    public boolean hasSignalStrength() {
        return signalStrength != Integer.MAX_VALUE;
    }

    public int getSignalStrength() {
        return signalStrength;
    }

    public boolean hasAge() {
        return age != Integer.MAX_VALUE;
    }

    public int getAge() {
        return age;
    }

    public boolean hasChannel() {
        return channel != Integer.MAX_VALUE;
    }

    public int getChannel() {
        return channel;
    }

    public boolean hasSignalToNoiseRatio() {
        return signalToNoiseRatio != Integer.MAX_VALUE;
    }

    public int getSignalToNoiseRatio() {
        return signalToNoiseRatio;
    }
}
