package com.dortanex.quickbox.download;

/**
 * Download state codes kept in the downloadState column of download_movie and download_app and
 * sent as the "movie"/"app" broadcast extras. Implementers use these names unqualified, so none of
 * them repeats a name of ConstantValue or Context.
 */
public interface ContentValue {

	/** Only in memory: a newer task owns the id */
	int DOWNLOAD_STATE_NONE = 0;

	/** 下载中 */
	int DOWNLOAD_STATE_DOWNLOADING = 2;

	/** 暂停 */
	int DOWNLOAD_STATE_PAUSE = 3;

	/** 等待下载; a paid movie after checkout */
	int DOWNLOAD_STATE_WAITING = 4;

	/** 下载失败 */
	int DOWNLOAD_STATE_FAIL = 5;

	/** 下载完成 */
	int DOWNLOAD_STATE_SUCCESS = 6;

	/** Started, waiting for the first bytes (等待中) */
	int DOWNLOAD_STATE_START = 7;

	/** Removed from the download list (broadcast only) */
	int DOWNLOAD_STATE_DELETE = 8;

	/** Paid movie in the checkout list */
	int DOWNLOAD_STATE_CHECKOUT = 14;

	/** Paid movie in a placed, unpaid order */
	int DOWNLOAD_STATE_ORDERED = 15;
}
