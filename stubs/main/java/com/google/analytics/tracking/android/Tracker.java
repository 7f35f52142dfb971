package com.google.analytics.tracking.android;

/**
 * Stand-in for the analytics service's tracker, which no registry serves: it only keeps whether
 * the next hit starts a new session.
 */
public class Tracker {

	public boolean startSession;

	public void setStartSession(boolean startSession) {
		this.startSession = startSession;
	}
}
