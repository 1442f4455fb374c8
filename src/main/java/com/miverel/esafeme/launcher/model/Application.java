/*
 * Mutable holder of five strings for one app entry: label, package, activity, service and data.
 * The constructor sets all five at once, and each field then has its own getter and setter that
 * only read or assign it.
 */
package com.miverel.esafeme.launcher.model;

public class Application {
	private String label;
	private String pkg;
	private String activity;
	private String service;
	private String data;

	/**
	 * Each argument is stored as given with no check, so any field may be null or empty.
	 */
	public Application(String label, String pkg, String activity, String service, String data) {		
		this.label = label;
		this.pkg = pkg;
		this.activity = activity;
		this.service = service;
		this.data = data;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
	
	public String getPackage() {
		return pkg;
	}

	public void setPackage(String pkg) {
		this.pkg = pkg;
	}

	public String getActivity() {
		return activity;
	}

	public void setActivity(String activity) {
		this.activity = activity;
	}

	public String getService() {
		return service;
	}

	public void setService(String service) {
		this.service = service;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
	
}
