package com.talreria.core.model;

import java.util.ArrayList;

/**
 * A category as the content server sends it: its content groups, each with its headers.
 */
public class CategoryContentList {

	private final ArrayList<CategoryContent> categoryContent = new ArrayList<CategoryContent>();

	public ArrayList<CategoryContent> getCategoryContent() {
		return categoryContent;
	}
}
