package com.talreria.core.model;

/**
 * A content item: its detail is HTML for an entry, or a category key for a linked category.
 */
public class ContentItem {

	private final String contentDetail;

	public ContentItem(String contentDetail) {
		this.contentDetail = contentDetail;
	}

	public String getContentDetail() {
		return contentDetail;
	}
}
