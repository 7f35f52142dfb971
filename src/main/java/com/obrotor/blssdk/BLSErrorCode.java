package com.obrotor.blssdk;

/**
 * Why tracking failed, passed to BLSClientInterface.
 */
public enum BLSErrorCode {
	LOCATION_SERVICES_DISABLED, BLS_ERROR, TRACKINGID_MISMATCH, GEOPACKET_GENERATION_ERROR
}
