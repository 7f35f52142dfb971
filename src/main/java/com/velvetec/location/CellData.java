/*
 * Holds the home network codes, the radio type, the carrier and the visible towers as immutable
 * fields, read through getters.
 */
package com.velvetec.location;

import java.util.List;

/**
 * The phone's home network and the cell towers it sees, for WifiGsmLocationService.
 */
public class CellData {

    /**
     * Stored as ints, with no marker for unknown values, unlike CellTower.
     */
    private final int mobileCountryCode, mobileNetworkCode;
    private final String radioType, carrier;
    /**
     * The constructor keeps the caller's list reference, so later changes to that list show
     * through getCellTowers.
     */
    private final List<CellTower> cellTowers;

    public CellData(int mobileCountryCode, int mobileNetworkCode, String radioType, String carrier,
                    List<CellTower> cellTowers) {
        this.mobileCountryCode = mobileCountryCode;
        this.mobileNetworkCode = mobileNetworkCode;
        this.radioType = radioType;
        this.carrier = carrier;
        this.cellTowers = cellTowers;
    }

    public int getMobileCountryCode() {
        return mobileCountryCode;
    }

    public int getMobileNetworkCode() {
        return mobileNetworkCode;
    }

    public String getRadioType() {
        return radioType;
    }

    public String getCarrier() {
        return carrier;
    }

    public List<CellTower> getCellTowers() {
        return cellTowers;
    }
}
