package com.talreria.core.resources;

/**
 * Receives a resource loaded from the content server, on the UI thread.
 */
public interface XmlResourceLoadedCallback<T> {

	void xmlResourceLoaded(T resource);
}
