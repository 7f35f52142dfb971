package com.velvetec.client;

/**
 * Thrown when a geolocation cannot be requested as the client is set up.
 */
public class VelveTecClientException extends Exception {

    public VelveTecClientException(String message) {
        super(message);
    }
}
