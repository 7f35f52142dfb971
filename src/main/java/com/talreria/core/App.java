package com.talreria.core;

import android.app.Application;

import com.google.analytics.tracking.android.Tracker;
import com.obrotor.blssdk.BLSController;

/**
 * The application: tells tablets from phones, creates the two analytics trackers and the resource
 * manager.
 */
public class App extends Application {

	public static boolean isTablet;
	public static Tracker mGaTracker;
	public static Tracker mBallyGaTracker;

	@Override
	public void onCreate() {
		super.onCreate();
		isTablet = BLSController.isTablet(this);
		mGaTracker = new Tracker();
		mBallyGaTracker = new Tracker();
		BaseAppHelper.init(this);
	}
}
