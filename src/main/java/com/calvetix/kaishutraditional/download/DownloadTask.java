/*
 * Holds one download's key, remote URL, local path, checksum and state, the same fields as one row
 * of the task table.
 */
package com.calvetix.kaishutraditional.download;

import com.calvetix.kaishutraditional.model.StoryBean;

public class DownloadTask {
	public String taskKey; // 下载任务KEY
	public String srcUrl; // 远程地址
	public String filePath; // 本地路径
	public int state; // 下载状态
	public String md5Sum;

	public DownloadTask(String key, String url,String path,String md5, int inputState) {
		taskKey = key;
		srcUrl = url;
		md5Sum = md5;
		state = inputState;
		filePath = path;
	}
	
	/**
	 * Builds a new WAITING task from a story; filePath stays empty until DownloadManager sets it
	 * when the task is added.
	 */
	public DownloadTask(StoryBean story) {
		this.taskKey = story.getId();
		this.srcUrl = story.getMedia_url();
		this.md5Sum = story.getMd5();
		this.state = DownloadState.WAITING;
		this.filePath = "";
	}
}
