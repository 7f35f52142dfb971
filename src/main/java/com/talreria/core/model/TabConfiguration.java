/*
 * A tab's key and its categories in configuration order; the first category is the one the tab
 * opens with.
 */
package com.talreria.core.model;

import java.util.ArrayList;

public class TabConfiguration {

	private final String key;
	private final ArrayList<CategoryConfiguration> categories = new ArrayList<CategoryConfiguration>();

	public TabConfiguration(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public ArrayList<CategoryConfiguration> getCategories() {
		return categories;
	}
}
