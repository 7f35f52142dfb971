/*
 * A serializable holder for a single key string, set after construction.
 */
package com.talreria.core.model;

import java.io.Serializable;

public class Passkey implements Serializable {

	private static final long serialVersionUID = 1L;

	private String key;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
}
