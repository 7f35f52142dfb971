package com.velvetec.client;

/**
 * Why a geolocation failed. The first three carry the codes of VelveTecLocator.Error.
 */
public enum Error {

    NONE(0), UNKNOWN(1), NETWORK_CONNECTION(2), LICENSE_EXPIRED(3);

    private final int code;

    Error(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    static Error forCode(int code) {
        for (Error error : values()) {
            if (error.code == code) {
                return error;
            }
        }
        return UNKNOWN;
    }
}
