/*
 * Holds a briefcase entry's title; ApplicationConfiguration keeps these by key.
 */
package com.talreria.core.model;

public class BriefcaseItem {

	private final String title;

	public BriefcaseItem(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
}
