package com.obrotor.blssdk;

/**
 * The caller of BLSController: told of each tracking request and its outcome, on the UI thread.
 */
public interface BLSClientInterface {

	public void onBallyLocationServicePlayerTrackingSetupStarted();

	public void onBallyLocationServicePlayerTrackingSetupEnded();

	public void onBallyLocationServicePlayerTrackingStarted();

	public void onBallyLocationServicePlayerTrackingEnded();

	public void onBallyLocationServicePlayerTrackingSucceeded();

	public void onBallyLocationServicePlayerTrackingFailed(BLSErrorCode errorCode, String errorMessage);
}
