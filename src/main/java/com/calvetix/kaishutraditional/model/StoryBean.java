/*
 * Story fields as parsed from the media list, read-only through getters.
 */
package com.calvetix.kaishutraditional.model;

/**
 * One story as the media list sends it. duration is in seconds.
 */
public class StoryBean {
	private String id;
	private String name;
	private String author;
	private String publisher;
	private String summary;
	private String icon_url;
	private String cover_url;
	private String media_url;
	/**
	 * The digest a downloaded file must match; DownloadTest compares it with
	 * DownloadManager.getFileMD5 of the saved file.
	 */
	private String md5;
	private String time_text;
	private int duration;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getAuthor() {
		return author;
	}

	public String getPublisher() {
		return publisher;
	}

	public String getSummary() {
		return summary;
	}

	public String getIcon_url() {
		return icon_url;
	}

	public String getCover_url() {
		return cover_url;
	}

	public String getMedia_url() {
		return media_url;
	}

	public String getMd5() {
		return md5;
	}

	public String getTime_text() {
		return time_text;
	}

	public int getDuration() {
		return duration;
	}
}
