/*
 * Holds an icon resource id and a text resource id for one list row, both 0 until set.
 */
package com.welteza.free;

public class IconTextItem {
	private int iconRes;
	private int textRes;
	public int getTextRes() {
		return textRes;
	}
	public int getIconRes() {
		return iconRes;
	}
	public void setTextRes(int textRes) {
		this.textRes = textRes;
	}
	public void setIconRes(int iconRes) {
		this.iconRes = iconRes;
	}

}
