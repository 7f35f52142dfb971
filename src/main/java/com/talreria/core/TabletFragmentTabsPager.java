package com.talreria.core;

import android.os.Bundle;
import android.view.View;

/**
 * The tablet's screen: a drawer, the category list and the entry pane side by side.
 */
public class TabletFragmentTabsPager extends SherlockBaseAppActivity {

	/**
	 * The tab shown last; -1 for none.
	 */
	public static int itemPosition;
	int orientation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tablet_tabs_pager);
		orientation = getResources().getConfiguration().orientation;
		if (savedInstanceState == null) {
			int position = Math.max(itemPosition, 0);
			Bundle args = new Bundle();
			args.putString("tab", getFirstCategory(position));
			navigate(position, args);
		}
	}

	public void closeDrawer() {
		findViewById(R.id.list_fragment).setVisibility(View.GONE);
	}

	/**
	 * Shows the tab at this position with the category whose key is the argument "tab".
	 */
	public void navigate(int position, Bundle args) {
		itemPosition = position;
		showCategory(args.getString("tab"));
	}
}
