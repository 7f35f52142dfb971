package com.talreria.core.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A note of the briefcase. A note without a last-modified date has not been stored yet.
 */
public class Note implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final int TITLE_LENGTH = 30;

	private String note;
	private Date lastModified;

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public Date getLastModified() {
		return lastModified;
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}

	/**
	 * The first line of the note, cut to 30 characters.
	 */
	public String getTitle() {
		String title = note == null ? "" : note.split("\n", 2)[0];
		return title.length() > TITLE_LENGTH ? title.substring(0, TITLE_LENGTH) : title;
	}
}
