/*
 * Fetches the full content item for one header off the UI thread and emails it. The resource
 * manager is called with the activity's session id and the header's cid. Its callback builds an
 * email from the header's summary and title, using the item's detail as an HTML body. Any
 * exception thrown while starting the fetch is logged, not rethrown.
 */
package com.talreria.core;

import android.util.Log;

import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.ContentItem;
import com.talreria.core.resources.XmlResourceLoadedCallback;

class ContentHeaderEmailThread extends Thread {
	private final ContentHeader header;
	final LoaderCursorSupport.CursorLoaderListFragment owner;

	ContentHeaderEmailThread(LoaderCursorSupport.CursorLoaderListFragment fragment, ContentHeader header) {
		owner = fragment;
		this.header = header;
	}

	@Override
	public void run() {
		try {
			BaseAppHelper.getResourceManager().getContentItem(((SherlockBaseAppActivity)owner.getActivity()).getSessionId(),
					header.getCid(), new XmlResourceLoadedCallback<ContentItem>() {

				@Override
				public void xmlResourceLoaded(ContentItem resource) {
					Utils.sendEmail(owner.getActivity(), header.getSummary(), header.getTitle(), resource.getContentDetail(), Utils.EMAIL_CONTENT_TYPE_HTML);
				}
				
			});			
		} catch (Exception e) {
			Log.e("SherlockBaseAppActivity", "init data", e);
		}
	}
}
