/*
 * Keeps an app update's URL, its local APK path and the transfer fetching it, in memory only.
 */
package com.dortanex.quickbox.download;

/**
 * The new app version being downloaded; not stored.
 */
public class NewVersionItem {

	private String url;
	/** local APK path */
	private String path;
	private DownloadFile downloadFile;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setDownloadFile(DownloadFile downloadFile) {
		this.downloadFile = downloadFile;
	}
}
