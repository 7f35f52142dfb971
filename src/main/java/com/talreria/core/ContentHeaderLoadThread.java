/*
 * Requests the content item for one header's cid from the resource manager on a background thread,
 * using the activity's session id. The callback it passes has an empty body, so the loaded item is
 * not used here. Exceptions from the request are logged with the same tag and message as the email
 * thread.
 */
package com.talreria.core;

import android.util.Log;

import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.ContentItem;
import com.talreria.core.resources.XmlResourceLoadedCallback;

class ContentHeaderLoadThread extends Thread {
	private final ContentHeader header;
	final LoaderCursorSupport.CursorLoaderListFragment owner;

	ContentHeaderLoadThread(LoaderCursorSupport.CursorLoaderListFragment fragment, ContentHeader header) {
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

			}
			
			});
		} catch (Exception e) {
			Log.e("SherlockBaseAppActivity", "init data", e);
		}
	}
}
