/*
 * Mutable pair of strings, an action and its data, set together by the constructor and changed
 * singly through unchecked setters.
 */
package com.miverel.esafeme.launcher.model;

public class Intention {
	private String action;
	private String data;

	public Intention(String action, String data) {		
		this.action = action;
		this.data = data;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
