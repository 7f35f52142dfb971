/*
 * Receives either the packed geopacket string or a failure code with its message.
 */
package com.velvetec.locator;

public interface VelveTecLocatorListener {

    public void onGeoPacketPrepared(String geopacket);

    public void onGeoPacketFailed(int errorCode, String errorMessage);
}
