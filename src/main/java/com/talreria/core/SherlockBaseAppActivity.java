package com.talreria.core;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;

import com.talreria.core.tablet.fragment.TabletEntryViewFragment;

import java.util.UUID;

/**
 * Base of the content screens: the session the app opens with the content server once per run,
 * and the category list and entry shown in the screen's fragment_container.
 */
public class SherlockBaseAppActivity extends BaseAppActivity {

	private static final String SESSION_ID = UUID.randomUUID().toString();

	public String getSessionId() {
		return SESSION_ID;
	}

	/**
	 * Shows the content item's detail in place of the list; Back returns to the list. An HTML
	 * category lists nothing, so its entry takes its place and Back leaves the screen.
	 */
	public void showEntry(boolean animate, String cid) {
		Bundle args = new Bundle();
		args.putString(TabletEntryViewFragment.CID, cid);
		TabletEntryViewFragment entry = new TabletEntryViewFragment();
		entry.setArguments(args);
		Fragment shown = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.fragment_container, entry);
		if (!(shown instanceof ListFragment) || ((ListFragment) shown).getListAdapter() != null) {
			ft.addToBackStack(null);
		}
		if (animate) {
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		}
		ft.commit();
	}

	/**
	 * Lists the headers of the category with this key.
	 */
	void showCategory(String categoryKey) {
		Bundle args = new Bundle();
		args.putString(LoaderCursorSupport.CursorLoaderListFragment.CATEGORY, categoryKey);
		LoaderCursorSupport.CursorLoaderListFragment list = new LoaderCursorSupport.CursorLoaderListFragment();
		list.setArguments(args);
		getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, list).commit();
	}

	String getFirstCategory(int tabPosition) {
		return getApplicationConfiguration().getTabs().get(tabPosition).getCategories().get(0).getKey();
	}
}
