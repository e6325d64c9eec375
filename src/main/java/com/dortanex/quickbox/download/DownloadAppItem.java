/*
 * Carries one app's download between the list screens, the download code and the database.
 * BaseActivity.DownloadClick reads downloadState to choose between starting a download and
 * installing the file at filePath. When starting, it sets the state to 4 and inserts or updates
 * the row whose id matches.
 */
package com.dortanex.quickbox.download;

/**
 * One app download; a row of download_app. Every declared field is a column (FinalDBFrank stores
 * the values as text); the transient downloadFile is left out of the rows.
 */
public class DownloadAppItem {

	/**
	 * Rows are matched on this id, which DownloadClick compares as text.
	 */
	private Long id;
	private String appName;
	private String appIconUrl;
	private String downloadUrl;
	/** local APK path, ending in "_downloading" until the file is complete */
	private String filePath;
	/** formatted total size */
	private String fileSize;
	/** "25%" */
	private String percentage;
	/**
	 * State codes as DownloadClick reads them: 4 and 8 start a download and 6 means a finished
	 * APK. A new item is 0, which that click ignores.
	 */
	private Integer downloadState = 0;
	/** bytes received */
	private Long currentProgress = 0L;
	/** total bytes */
	private Long progressCount = 0L;
	/** true until the first bytes arrive; the first download is reported to the server */
	private boolean firstDownload = true;
	/** the running transfer, kept in memory only */
	private transient DownloadFile downloadFile;

	/**
	 * Kept public and argument-free; the database lookup in DownloadClick is handed
	 * DownloadAppItem.class to build its results.
	 */
	public DownloadAppItem() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppIconUrl() {
		return appIconUrl;
	}

	public void setAppIconUrl(String appIconUrl) {
		this.appIconUrl = appIconUrl;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFileSize() {
		return fileSize;
	}

	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}

	public String getPercentage() {
		return percentage;
	}

	public void setPercentage(String percentage) {
		this.percentage = percentage;
	}

	/**
	 * Returns the boxed value; a null stored through setDownloadState makes any caller that
	 * unboxes it into an int throw NullPointerException.
	 */
	public Integer getDownloadState() {
		return downloadState;
	}

	public void setDownloadState(Integer downloadState) {
		this.downloadState = downloadState;
	}

	public Long getCurrentProgress() {
		return currentProgress;
	}

	public void setCurrentProgress(Long currentProgress) {
		this.currentProgress = currentProgress;
	}

	public Long getProgressCount() {
		return progressCount;
	}

	public void setProgressCount(Long progressCount) {
		this.progressCount = progressCount;
	}

	public boolean isFirstDownload() {
		return firstDownload;
	}

	public void setFirstDownload(boolean firstDownload) {
		this.firstDownload = firstDownload;
	}

	public DownloadFile getDownloadFile() {
		return downloadFile;
	}

	public void setDownloadFile(DownloadFile downloadFile) {
		this.downloadFile = downloadFile;
	}
}
