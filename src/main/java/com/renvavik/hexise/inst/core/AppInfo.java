/*
 * Holds one package archive's details for display and sorting. It keeps the name, package,
 * version, path and icon, plus the raw length and timestamp next to their preformatted size and
 * date strings.
 */
package com.renvavik.hexise.inst.core;

import android.graphics.drawable.Drawable;

public class AppInfo {
	public AppInfo(String name, String packageName, String versionName, String size, long length, String path,
			Drawable icon, String date, long lastModified) {
		this.name = name;
		this.packageName = packageName;
		this.versionName = versionName;
		this.size = size;
		this.path = path;
		this.icon = icon;
		this.date = date;
		this.length = length;
		this.lastModified = lastModified;
	}

	/**
	 * This is the display text and the name-sort key: the name, plus a space and the version when
	 * one is set, e.g. "Maps 2.1".
	 */
	public String toString() {
		String result = name;

		if (versionName != null && versionName.length() > 0)
			result += " " + versionName;

		return result;
	}

	public String name;
	public String versionName;
	public String packageName;
	public String date;
	public String size;
	public long length;
	public long lastModified;
	public String path;
	public Drawable icon;
}
