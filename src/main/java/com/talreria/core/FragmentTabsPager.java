package com.talreria.core;

import android.content.Intent;
import android.os.Bundle;

/**
 * The app's start: lists the category given by the extra "tag", or else the first category of the
 * tab at ITEM_POSITION (the first tab by default). Tablets go on to TabletFragmentTabsPager.
 */
public class FragmentTabsPager extends SherlockBaseAppActivity {

	public static final String ITEM_POSITION = "itemPosition";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (App.isTablet) {
			startActivity(new Intent(this, TabletFragmentTabsPager.class));
			finish();
			return;
		}
		setContentView(R.layout.fragment_tabs_pager);
		if (savedInstanceState == null) {
			String key = getIntent().getStringExtra("tag");
			showCategory(key != null ? key : getFirstCategory(getIntent().getIntExtra(ITEM_POSITION, 0)));
		}
	}
}
