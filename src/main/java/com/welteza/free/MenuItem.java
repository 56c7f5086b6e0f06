package com.welteza.free;

/**
 * Holds the title and summary strings for MenuAdapter rows; both are empty until set.
 */
public class MenuItem {
	private String title = "";
	private String summary = "";
	public String getMainText() {
		return title;
	}
	public String getSubText() {
		return summary;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setSummary(String summary) {
		this.summary = summary;
	}

}
