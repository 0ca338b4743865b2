/*
 * Integer codes for a download's state, kept in the task table's state column.
 */
package com.calvetix.kaishutraditional.download;

public class DownloadState {
	public static int DOWNLOADING = 0;
	public static int FINISH = 1; // 已完成
	public static int RUNNING = 2; // 运行中
	public static int PAUSING = 3; // 暂停中
	public static int WAITING = 4; // 等待中
	public static int ERROR = 5; // 错误
}
