package com.talreria.core;

import android.content.Context;

import com.talreria.core.resources.ResourceManager;

/**
 * The app's resource manager, made when the app starts, and what a screen needs of the
 * configuration.
 */
public class BaseAppHelper {

	private static ResourceManager resourceManager;
	private final BaseAppActivity activity;

	BaseAppHelper(BaseAppActivity activity) {
		this.activity = activity;
	}

	static void init(Context context) {
		resourceManager = new ResourceManager(context.getString(R.string.contentServer));
	}

	public static ResourceManager getResourceManager() {
		return resourceManager;
	}

	public String getPasskeyLabel() {
		return activity.getApplicationConfiguration().getPasskeyLabelText();
	}
}
