/*
 * Holds one movie download: what to fetch, where it goes, how far it has got, and its order and
 * playback flags. FinalDBFrank stores it by reflection. Any new non-static, non-transient field
 * therefore becomes a text column that is parsed back by its type, and the no-argument constructor
 * must stay. Java serialization carries the same fields, and the running DownloadFile is dropped
 * by both.
 */
package com.dortanex.quickbox.download;

import java.io.Serializable;

/**
 * One movie download; a row of download_movie. Every declared field is a column (FinalDBFrank
 * stores the values as text); the static and transient fields are left out of the rows.
 * equals and hashCode look only at id.
 */
public class DownloadMovieItem implements Serializable {

	private static final long serialVersionUID = 5454155825314635342L;

	private Long id;
	/**
	 * A null String field is stored as the text "null" and read back as that text, not as null,
	 * because setValue copies String columns unchanged.
	 */
	private String movieName;
	/** absolute URL of the poster */
	private String movieCoverUrl;
	/** one URL, or segment URLs joined with "#" */
	private String downloadUrl;
	/** local file; segment i goes to filePath + i */
	private String filePath;
	/** MB as text from the movie, later the formatted total */
	private String fileSize;
	/** in hundredths; <= 0 is free */
	private int price;
	/**
	 * Starts at 0 rather than null, so a fresh item is stored as "0". A stored "null" also reads
	 * back as 0, since setValue then keeps this initial value.
	 */
	private Integer downloadState = 0;
	/** a paid movie chosen for the order */
	private boolean checked;
	/** "25%" */
	private String percentage;
	/** bytes of one URL, or the running segment index for "#" URLs */
	private Long currentProgress = 0L;
	/** total bytes, or the segment count */
	private Long progressCount = 0L;
	/** true until the first transfer starts; the first one is reported to the server */
	private boolean firstDownload = true;
	/** play position in ms */
	private long currentPosition;
	/** selected for deletion in the offline list */
	private boolean delSelected;
	/** the running transfer, kept in memory only */
	private transient DownloadFile downloadFile;

	/**
	 * FinalDBFrank.getBeans builds each row's item through Class.newInstance with this
	 * constructor, then fills the fields.
	 */
	public DownloadMovieItem() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getMovieName() {
		return movieName;
	}

	public void setMovieName(String movieName) {
		this.movieName = movieName;
	}

	public String getMovieCoverUrl() {
		return movieCoverUrl;
	}

	public void setMovieCoverUrl(String movieCoverUrl) {
		this.movieCoverUrl = movieCoverUrl;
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

	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public Integer getDownloadState() {
		return downloadState;
	}

	public void setDownloadState(Integer downloadState) {
		this.downloadState = downloadState;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public String getPercentage() {
		return percentage;
	}

	public void setPercentage(String percentage) {
		this.percentage = percentage;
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

	public long getCurrentPosition() {
		return currentPosition;
	}

	public void setCurrentPosition(long currentPosition) {
		this.currentPosition = currentPosition;
	}

	public boolean isDelSelected() {
		return delSelected;
	}

	public void setDelSelected(boolean delSelected) {
		this.delSelected = delSelected;
	}

	/**
	 * Null after the item is read from the database or deserialized, since the field is transient.
	 */
	public DownloadFile getDownloadFile() {
		return downloadFile;
	}

	public void setDownloadFile(DownloadFile downloadFile) {
		this.downloadFile = downloadFile;
	}

	@Override
	public int hashCode() {
		// Matches equals by using id alone; every item with a null id hashes to 0.
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof DownloadMovieItem))
			return false;
		DownloadMovieItem other = (DownloadMovieItem) obj;
		// Two items with the same id are equal whatever their other fields, so a copy read back
		// with id 7 matches the in-memory item with id 7 in contains or remove. All items with a
		// null id equal one another.
		return id == null ? other.id == null : id.equals(other.id);
	}
}
