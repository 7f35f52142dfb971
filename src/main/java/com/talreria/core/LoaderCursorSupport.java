/*
 * Holds the list fragment behind the content screens. On activity creation it looks up its
 * category key in the configuration and chooses which callback the resource manager will call with
 * the category's content. When the content arrives, it flattens every group's headers into one
 * list and starts a load thread per header. A tap either asks the resource manager for the item of
 * a Category header or wraps the header into a one-entry list handed to CategoryContentCallback.
 */
package com.talreria.core;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.TabConfiguration;
import com.talreria.core.resources.XmlResourceLoadedCallback;

import java.util.ArrayList;

/**
 * The category list of the content screens.
 */
public class LoaderCursorSupport {

	/**
	 * Lists the headers of one category, the argument CATEGORY, and preloads their items. A
	 * category whose configured type is HTML opens its entry at once. Choosing a header opens its
	 * entry or, for a header of type Category, the category its item names; a long press emails
	 * the item.
	 */
	public static class CursorLoaderListFragment extends ListFragment implements XmlResourceLoadedCallback<CategoryContentList> {

		/**
		 * The key is "tab", the same one TabletFragmentTabsPager.navigate reads from its bundle.
		 */
		static final String CATEGORY = "tab";

		/**
		 * One instance, built with this fragment, serves every Category tap.
		 */
		private final ContentItemCategoryCallback categoryCallback = new ContentItemCategoryCallback(this);

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			SherlockBaseAppActivity activity = (SherlockBaseAppActivity) getActivity();
			String key = getArguments().getString(CATEGORY);
			// By default the content goes back to this fragment, which lists the headers.
			XmlResourceLoadedCallback<CategoryContentList> callback = this;
			for (TabConfiguration tc : activity.getApplicationConfiguration().getTabs()) {
				for (CategoryConfiguration cc : tc.getCategories()) {
					// Every tab and category is checked with no break, so a key matched under any
					// tab with type "HTML" switches the callback.
					if (cc.getKey().equals(key) && "HTML".equals(cc.getType())) {
						callback = new CategoryContentCallback(this);
					}
				}
			}
			BaseAppHelper.getResourceManager().getCategoryContentList(activity.getSessionId(), key, callback);

			getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					// The header is taken from the adapter at the pressed position. Returning true
					// keeps the long press from also counting as a click.
					new ContentHeaderEmailThread(CursorLoaderListFragment.this, (ContentHeader) parent.getItemAtPosition(position)).start();
					return true;
				}
			});
		}

		@Override
		public void xmlResourceLoaded(CategoryContentList resource) {
			// Headers of all groups are joined in group order; the adapter shows each through
			// toString, which is its title.
			ArrayList<ContentHeader> headers = new ArrayList<ContentHeader>();
			for (CategoryContent cc : resource.getCategoryContent()) {
				headers.addAll(cc.getHeaders());
			}
			setListAdapter(new ArrayAdapter<ContentHeader>(getActivity(), android.R.layout.simple_list_item_1, headers));
			// Load threads start only after the adapter is set, one per header.
			for (ContentHeader header : headers) {
				new ContentHeaderLoadThread(this, header).start();
			}
		}

		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			ContentHeader header = (ContentHeader) l.getItemAtPosition(position);
			// Only the exact string "Category" takes this branch; a null type goes to the else
			// branch.
			if ("Category".equals(header.getContentDataType())) {
				BaseAppHelper.getResourceManager().getContentItem(((SherlockBaseAppActivity) getActivity()).getSessionId(),
						header.getCid(), categoryCallback);
			} else {
				// A one-group, one-header list lets the chosen header go through the same callback
				// as an HTML category.
				CategoryContent content = new CategoryContent();
				content.getHeaders().add(header);
				CategoryContentList chosen = new CategoryContentList();
				chosen.getCategoryContent().add(content);
				new CategoryContentCallback(this).xmlResourceLoaded(chosen);
			}
		}
	}
}
