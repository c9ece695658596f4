package com.zaltatra.mbm;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * The url is set only in the constructor; icon and title can be replaced. The icon may be null,
 * and is not serialized.
 */
public class Bookmark implements Serializable {
	private transient Bitmap icon;
	private String title;
	private String url;

	public Bookmark(Bitmap icon, String title, String url) {
		this.icon = icon;
		this.title = title;
		this.url = url;
	}
	
	public Bitmap getIcon() {
		return icon;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public void setIcon(Bitmap icon) {
		this.icon = icon;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
