/*
 * Shows a content item's detail as HTML in a WebView built in code. The item is fetched by cid
 * through the shared ResourceManager, and the page is filled once the answer arrives on the UI
 * thread.
 */
package com.talreria.core.tablet.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.talreria.core.BaseAppHelper;
import com.talreria.core.SherlockBaseAppActivity;
import com.talreria.core.model.ContentItem;
import com.talreria.core.resources.XmlResourceLoadedCallback;

/**
 * Shows a content item's detail: the entry pane of a tablet, or, with the argument CID, an entry
 * on its own.
 */
public class TabletEntryViewFragment extends Fragment {

	public static final String CID = "cid";

	private WebView entryView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is created in code, so no layout is inflated.
		entryView = new WebView(getActivity());
		return entryView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without arguments nothing loads here; the host must call updateEntryView itself.
		if (getArguments() != null) {
			updateEntryView(getArguments().getString(CID), getActivity(), false, false, false);
		}
	}

	/**
	 * The activity must be a SherlockBaseAppActivity, because the cast supplies the session id for
	 * the request.
	 */
	public void updateEntryView(String cid, Activity activity, boolean fromSearch, boolean fromMap, boolean modal) {
		BaseAppHelper.getResourceManager().getContentItem(((SherlockBaseAppActivity) activity).getSessionId(), cid,
				new XmlResourceLoadedCallback<ContentItem>() {
					public void xmlResourceLoaded(ContentItem resource) {
						// Runs on the UI thread after the load, with a null base URL, so the
						// detail is rendered as a standalone HTML string.
						entryView.loadDataWithBaseURL(null, resource.getContentDetail(), "text/html", "UTF-8", null);
					}
				});
	}
}
