/*
 * Opens each entry in a loaded category content list whose header has content type HTML, ModalHTML
 * or HTMLUniqueID. On tablets it brings the entry pane to the front and hides the search and map
 * fragments, which it finds by tag. It then loads the entry's cid into the existing entry pane, or
 * into a new one placed in fragment_container when there is none. On other devices it passes the
 * cid to the activity's showEntry. The owning list fragment supplies the activity and fragment
 * manager for all of this.
 */
package com.talreria.core;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.resources.XmlResourceLoadedCallback;
import com.talreria.core.tablet.fragment.SearchFragment;
import com.talreria.core.tablet.fragment.TabletEntryViewFragment;
import com.talreria.core.tablet.fragment.TabletMapViewFragment;

class CategoryContentCallback implements XmlResourceLoadedCallback<CategoryContentList> {
	/**
	 * The activity behind this fragment is cast to TabletFragmentTabsPager on tablets and to
	 * SherlockBaseAppActivity otherwise, so it must be the matching type for the branch taken.
	 */
	final LoaderCursorSupport.CursorLoaderListFragment owner;

	CategoryContentCallback(LoaderCursorSupport.CursorLoaderListFragment fragment) {
		owner = fragment;
	}

	@Override
	public void xmlResourceLoaded(CategoryContentList resource) {
		for (CategoryContent cc : resource.getCategoryContent()) {
			for (ContentHeader ch : cc.getHeaders()) {
				// The three accepted types are compared exactly, so any other spelling or case
				// skips the header. Each matching header runs the whole display sequence again.
				if (ch.getContentDataType().equals("HTML") 
						|| ch.getContentDataType().equals("ModalHTML") || ch.getContentDataType().equals("HTMLUniqueID")) {
					
					if (App.isTablet) {
						// The drawer is closed only when the activity reports portrait
						// orientation; in landscape it is left as it is.
						if (((TabletFragmentTabsPager)owner.getActivity()).orientation == Configuration.ORIENTATION_PORTRAIT)
							((TabletFragmentTabsPager)owner.getActivity()).closeDrawer();
						
						TabletEntryViewFragment details = (TabletEntryViewFragment) owner.getActivity().getSupportFragmentManager().findFragmentById(
								R.id.entry_view_fragment);

						// Showing the pane, hiding search and hiding the map each use their own
						// transaction, and the two hide steps run only for fragments actually
						// found by tag.
						FragmentTransaction ft = owner.getActivity().getSupportFragmentManager().beginTransaction();
						if (details != null) {
							ft.show(details);
						}
						ft.commit();
						
						SearchFragment ef = (SearchFragment) owner.getActivity().getSupportFragmentManager().findFragmentByTag("SEARCH_FRAGMENT");
						if(ef != null) {
							ft = owner.getActivity().getSupportFragmentManager().beginTransaction();
							ft.hide(ef);
							ft.commit();
						}
						
						TabletMapViewFragment mf = (TabletMapViewFragment) owner.getActivity().getSupportFragmentManager().findFragmentByTag("MAP_FRAGMENT");
						if(mf != null) {
							ft = owner.getActivity().getSupportFragmentManager().beginTransaction();
							ft.hide(mf);
							ft.commit();
						}
						
						
						// An existing pane is reused and refilled with this cid, and the three
						// false flags are passed straight to updateEntryView.
						if (details != null) {
							details.updateEntryView(ch.getCid(), owner.getActivity(), false, false, false);
						} else {
							// With no entry pane, a new fragment for this entry replaces
							// fragment_container and joins the back stack, so Back returns to the
							// previous content.
							Bundle args = new Bundle();
							args.putString(TabletEntryViewFragment.CID, ch.getCid());
							details = new TabletEntryViewFragment();
							details.setArguments(args);
							ft = owner.getActivity().getSupportFragmentManager().beginTransaction();
							ft.replace(R.id.fragment_container, details);
							ft.addToBackStack(null);
							ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
							ft.commit();
						}
					} else {
						((SherlockBaseAppActivity)owner.getActivity()).showEntry(false, ch.getCid());
					}
				}
			}
		}
	}
}
