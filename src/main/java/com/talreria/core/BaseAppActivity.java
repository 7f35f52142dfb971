package com.talreria.core;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.talreria.core.model.ApplicationConfiguration;

/**
 * Base of the app's screens: the application configuration, read from its XML resource once and
 * shared, and the navigation drawables made from its colours.
 */
public class BaseAppActivity extends FragmentActivity {

	private static ApplicationConfiguration applicationConfiguration;

	public ApplicationConfiguration getApplicationConfiguration() {
		return getApplicationConfiguration(false);
	}

	/**
	 * Reads the configuration again when reload is set. Null when it can't be read.
	 */
	public ApplicationConfiguration getApplicationConfiguration(boolean reload) {
		if (applicationConfiguration == null || reload) {
			try {
				applicationConfiguration = new ApplicationConfiguration(getResources().getXml(R.xml.configuration));
			} catch (Exception e) {
				Log.e("BaseAppActivity", "read configuration", e);
			}
		}
		return applicationConfiguration;
	}

	public Drawable getNavigationBarDrawable(ApplicationConfiguration ac) {
		return new ColorDrawable(Utils.getColorValue(ac.getNavBarTint()));
	}

	public Drawable getBottomNavigationBarDrawable(ApplicationConfiguration ac) {
		return new ColorDrawable(Utils.getColorValue(ac.getBackgroundColor(), ac.getBackgroundOpacity()));
	}

	/**
	 * The bar's tint, half as bright while pressed.
	 */
	public Drawable getNavigationButtonsDrawable(ApplicationConfiguration ac) {
		int tint = Utils.getColorValue(ac.getNavBarTint());
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] { android.R.attr.state_pressed },
				new ColorDrawable(Color.rgb(Color.red(tint) / 2, Color.green(tint) / 2, Color.blue(tint) / 2)));
		states.addState(new int[] {}, new ColorDrawable(tint));
		return states;
	}

	public BaseAppHelper getBaseAppActivityHelper() {
		return new BaseAppHelper(this);
	}

	/**
	 * Styles the screen from the configuration; each screen does its own.
	 */
	public void initUI(ApplicationConfiguration ac) throws Exception {
	}
}
