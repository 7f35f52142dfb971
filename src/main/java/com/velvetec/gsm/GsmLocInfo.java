package com.velvetec.gsm;

/**
 * The serving cell: cell id, location area code and the network's country and network codes.
 */
public class GsmLocInfo {

    private final int cid, lac, mnc, mcc;

    public GsmLocInfo(int cid, int lac, int mnc, int mcc) {
        this.cid = cid;
        this.lac = lac;
        this.mnc = mnc;
        this.mcc = mcc;
    }

    public int getCid() {
        return cid;
    }

    public int getLac() {
        return lac;
    }

    public int getMnc() {
        return mnc;
    }

    public int getMcc() {
        return mcc;
    }
}
