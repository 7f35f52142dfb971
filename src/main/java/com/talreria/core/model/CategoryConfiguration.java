/*
 * A category's key and type; type "HTML" makes the list open its entry at once.
 */
package com.talreria.core.model;

public class CategoryConfiguration {

	private final String key;
	private final String type;

	public CategoryConfiguration(String key, String type) {
		this.key = key;
		this.type = type;
	}

	public String getKey() {
		return key;
	}

	public String getType() {
		return type;
	}
}
