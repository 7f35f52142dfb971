/*
 * Turns a loaded content item into navigation, taking the item's detail text as a category key. It
 * looks up the tab whose category list holds that key in the application configuration, then moves
 * the app to that tab. Tablets navigate the current TabletFragmentTabsPager on the UI thread.
 * Other devices start FragmentTabsPager with the key and the tab position as extras.
 */
package com.talreria.core;

import android.content.Intent;
import android.os.Bundle;

import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.ContentItem;
import com.talreria.core.model.TabConfiguration;
import com.talreria.core.resources.XmlResourceLoadedCallback;
import com.talreria.core.tablet.fragment.TabletListFragment;

import java.util.ArrayList;

class ContentItemCategoryCallback implements XmlResourceLoadedCallback<ContentItem> {
	/**
	 * Set from the first non-null item and never changed afterwards.
	 */
	private String oldKey;
	final LoaderCursorSupport.CursorLoaderListFragment owner;

	ContentItemCategoryCallback(LoaderCursorSupport.CursorLoaderListFragment fragment) {
		owner = fragment;
	}
	
	@Override
	public void xmlResourceLoaded(ContentItem resource) {
		if (resource != null) {
			String key = resource.getContentDetail();
			// Ignore a repeat of the first key that was loaded
			if (oldKey == null) {
				oldKey = key;
			} else if (oldKey.equals(key)) {
				return;
			}
			
			// Stays null when no tab's categories hold the key; when several tabs hold it, the
			// first matching tab is kept.
			String tabKey = null;
			for (TabConfiguration tc : ((SherlockBaseAppActivity)owner.getActivity()).getApplicationConfiguration().getTabs()) {
				boolean categoryFound = false;
				for (CategoryConfiguration cc : tc.getCategories()) {
					if (key.equals(cc.getKey())) {
						categoryFound = true;
						tabKey = tc.getKey();
						break;
					}
				}
				if (categoryFound) {
					break;
				}
			}
			final Intent showCategoryIntent = new Intent(owner.getActivity(), FragmentTabsPager.class);
			showCategoryIntent.putExtra("tag", key);
			showCategoryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			int position = 0;
			ArrayList<TabConfiguration> tabs = ((SherlockBaseAppActivity)owner.getActivity()).getApplicationConfiguration().getTabs();
			// With tabs A, B, C and the key under B, position becomes 1 and the extra is set. With
			// no match, position stays 0 and the extra is never added. If two tabs shared a key,
			// the later index would be kept.
			for (int i = 0; i < tabs.size(); i++) {
				if (tabs.get(i).getKey().equals(tabKey)) {
					position = i;
					showCategoryIntent.putExtra(FragmentTabsPager.ITEM_POSITION, i);
				}
			}

			final int finalPosition = position;
			
			if (App.isTablet) {
				TabletListFragment listFragment = (TabletListFragment)owner.getActivity().getSupportFragmentManager().findFragmentById(R.id.list_fragment);

				final Bundle bundle = new Bundle();
				bundle.putString("tab", key);
				
				owner.getActivity().runOnUiThread(new Runnable(){
					public void run(){
						// Position 0 covers both the first tab and a key that matched no tab; in
						// either case itemPosition is reset to -1 before navigating.
						if (finalPosition == 0) {
							TabletFragmentTabsPager.itemPosition = -1;
						}
						((TabletFragmentTabsPager)owner.getActivity()).navigate(finalPosition, bundle);						
					}
				});
			} else {
				owner.startActivity(showCategoryIntent);
			}
		}
	}
}
