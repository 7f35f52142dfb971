/*
 * One content group of a category, holding its headers in order.
 */
package com.talreria.core.model;

import java.util.ArrayList;

public class CategoryContent {

	private final ArrayList<ContentHeader> headers = new ArrayList<ContentHeader>();

	public ArrayList<ContentHeader> getHeaders() {
		return headers;
	}
}
