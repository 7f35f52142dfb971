package com.velvetec.core;

/**
 * Receives the outcome of VelveTecMonitor.requestVerification, with the server's message.
 */
public interface EventListener {

    public void onVerificationPassed(String message);

    public void onVerificationFailed(String message);
}
