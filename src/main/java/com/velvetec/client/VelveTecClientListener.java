package com.velvetec.client;

/**
 * Receives either the geopacket of a geolocation or why it failed.
 */
public interface VelveTecClientListener {

    public void onGeolocationAvailable(String data);

    public void onGeolocationFailed(Error errorCode, String errorMessage);
}
