package com.talreria.core.model;

/**
 * One entry of a category list: the id of its content item, the type of its content, and the title
 * and summary the list shows.
 */
public class ContentHeader {

	private final String cid;
	private final String contentDataType;
	private final String title;
	private final String summary;

	public ContentHeader(String cid, String contentDataType, String title, String summary) {
		this.cid = cid;
		this.contentDataType = contentDataType;
		this.title = title;
		this.summary = summary;
	}

	public String getCid() {
		return cid;
	}

	public String getContentDataType() {
		return contentDataType;
	}

	public String getTitle() {
		return title;
	}

	public String getSummary() {
		return summary;
	}

	@Override
	public String toString() {
		return title;
	}
}
