/*
 * Fetches XML documents over HTTP on a pool thread and parses them with a pull parser. Results go
 * back to the caller through the main looper. The request URL is built in open as serverUrl + kind
 * + "/" + encoded key + "?session=" + encoded session id. getContentItem keeps a ContentItem for
 * each cid in contentItems. getCategoryContentList reads the server again on every call.
 */
package com.talreria.core.resources;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Xml;

import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.ContentItem;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads category lists and content items from the content server off the UI thread and answers on
 * it. Content items are kept once loaded, so a later request for one is answered from memory. A
 * load that fails is logged and not answered.
 */
public class ResourceManager {

	/**
	 * Concatenated with no separator, so it must end with "/" for open to form paths such as
	 * ".../item/<cid>".
	 */
	private final String serverUrl;
	/**
	 * A cached pool runs each request on a free thread, creating one when none is idle, so
	 * requests do not queue behind each other.
	 */
	private final ExecutorService loader = Executors.newCachedThreadPool();
	private final Handler uiThread = new Handler(Looper.getMainLooper());
	/**
	 * Written from loader threads, hence a concurrent map. Two requests for the same uncached cid
	 * both load it, and the later put is the one kept.
	 */
	private final Map<String, ContentItem> contentItems = new ConcurrentHashMap<String, ContentItem>();

	public ResourceManager(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public void getContentItem(final String sessionId, final String cid, final XmlResourceLoadedCallback<ContentItem> callback) {
		loader.execute(new Runnable() {
			public void run() {
				try {
					ContentItem item = contentItems.get(cid);
					if (item == null) {
						XmlPullParser parser = open("item", cid, sessionId);
						// Stays "" when the document has no detail element. When there are
						// several, the last one read wins.
						String detail = "";
						while (parser.next() != XmlPullParser.END_DOCUMENT) {
							if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("detail")) {
								detail = parser.nextText();
							}
						}
						item = new ContentItem(detail);
						contentItems.put(cid, item);
					}
					// Cache hits are also delivered through answer, so the callback always runs on
					// the UI thread.
					answer(callback, item);
				} catch (Exception e) {
					// On any failure, including a network error, a parse error or a null
					// sessionId, the callback is never called.
					Log.e("ResourceManager", "content item " + cid, e);
				}
			}
		});
	}

	public void getCategoryContentList(final String sessionId, final String key,
			final XmlResourceLoadedCallback<CategoryContentList> callback) {
		loader.execute(new Runnable() {
			public void run() {
				try {
					XmlPullParser parser = open("category", key, sessionId);
					CategoryContentList list = new CategoryContentList();
					while (parser.next() != XmlPullParser.END_DOCUMENT) {
						if (parser.getEventType() != XmlPullParser.START_TAG) {
							continue;
						}
						// Each content element opens a new group, and later header elements attach
						// to the most recent group. A header before any content calls get(-1),
						// which throws, so the load is logged and not answered.
						if (parser.getName().equals("content")) {
							list.getCategoryContent().add(new CategoryContent());
						} else if (parser.getName().equals("header")) {
							list.getCategoryContent().get(list.getCategoryContent().size() - 1).getHeaders().add(
									new ContentHeader(parser.getAttributeValue(null, "cid"), parser.getAttributeValue(null, "type"),
											parser.getAttributeValue(null, "title"), parser.getAttributeValue(null, "summary")));
						}
					}
					answer(callback, list);
				} catch (Exception e) {
					Log.e("ResourceManager", "category " + key, e);
				}
			}
		});
	}

	/**
	 * Builds the URL from its parts. For example, kind "item", key "a b" and session "s1" give
	 * serverUrl + "item/a+b?session=s1", because URLEncoder writes a space as "+".
	 */
	private XmlPullParser open(String kind, String key, String sessionId) throws Exception {
		InputStream in = new URL(serverUrl + kind + "/" + URLEncoder.encode(key, "UTF-8") + "?session="
				+ URLEncoder.encode(sessionId, "UTF-8")).openStream();
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, "UTF-8");
		return parser;
	}

	/**
	 * Posting to the main looper's Handler runs the callback on the UI thread, whichever loader
	 * thread finished the work.
	 */
	private <T> void answer(final XmlResourceLoadedCallback<T> callback, final T resource) {
		uiThread.post(new Runnable() {
			public void run() {
				callback.xmlResourceLoaded(resource);
			}
		});
	}
}
