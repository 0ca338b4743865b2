/*
 * Runs a download queue of audio files one at a time, keeping the tasks in memory and writing each
 * state change through DBHelper. getInstance creates one shared instance. Its constructor reloads
 * the saved tasks, marks each unfinished task, and each finished task whose file is missing, as
 * WAITING, and creates the music folder under the app's files directory. startDownloadQueue starts
 * the first WAITING task only when no download is running and the active network is Wi-Fi. Each
 * download's success or failure callback clears isDownloading and calls startDownloadQueue again,
 * and this is how the queue moves forward. A newly added task and a finished download each send a
 * DOWNLOAD_STATE_CHANGE broadcast.
 */
package com.calvetix.kaishutraditional.download;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.calvetix.kaishutraditional.model.Constants;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;

import org.apache.http.Header;

public class DownloadManager {

	private Context context;
	private ArrayList<DownloadTask> taskList;
	/**
	 * Keeps to one request at a time; downloadATask sets it and both download callbacks clear it.
	 */
	private boolean isDownloading;
	private DBHelper dbHelper;
	/**
	 * Created lazily by getInstance, which keeps the context passed on the first call.
	 */
	private static DownloadManager instance = null;
	private String musicPath = "/music/";

	private DownloadManager(Context inputContext) {
		context = inputContext;
		isDownloading = false;
		dbHelper = new DBHelper(inputContext);

		taskList = dbHelper.loadTasks();

		// 检测已经下载的任务
		for (DownloadTask task : taskList) {
			// Any state other than FINISH, including ERROR, is reset to WAITING so the queue tries
			// the task again; the change is made in memory only until the next updateTaskState.
			if (DownloadState.FINISH != task.state) {
				task.state = DownloadState.WAITING;
				continue;
			}

			String filePath = task.filePath;
			File localFile = new File(filePath);
			// A FINISH task whose file no longer exists is queued again.
			if (!localFile.exists()) {
				task.state = DownloadState.WAITING;
			}

		}

		// 创建MUSIC目录
		File file = new File(context.getFilesDir(), musicPath);
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	public static DownloadManager getInstance(Context inputContext) {
		// Later calls ignore inputContext and return the first instance.
		if (null == instance) {
			instance = new DownloadManager(inputContext);
		}
		return instance;
	}

	public String getLocalPath(String taskKey) {
		for (DownloadTask task : taskList) {
			// Keys match case-insensitively, so "Ab" and "ab" count as the same task.
			if (task.taskKey.equalsIgnoreCase(taskKey)) {
				// An empty string means not downloaded yet, whether the task is unfinished or
				// unknown.
				return (DownloadState.FINISH == task.state) ? task.filePath : "";
			}
		}
		return "";
	}

	public String getState(String taskKey) {
		for (DownloadTask task : taskList) {
			if (task.taskKey.equalsIgnoreCase(taskKey)) {
				// A state other than FINISH or WAITING, such as ERROR, is reported as ERROR; an
				// unknown key gives EMPTY.
				return (DownloadState.FINISH == task.state) ? "FINISH"
						: ((DownloadState.WAITING == task.state) ? "WAITING"
								: "ERROR");
			}
		}
		return "EMPTY";
	}

	public boolean containTask(DownloadTask inputTask) {

		for (DownloadTask task : taskList) {
			if (task.taskKey.equalsIgnoreCase(inputTask.taskKey)) {
				return true;
			}
		}

		return false;
	}

	public void addADownloadTask(DownloadTask inputTask) {

		if (!containTask(inputTask)) {
			// Files are named after the task key, so key 42 becomes music/42.mp3 under the app's
			// files directory.
			String filePath = context.getFilesDir() + musicPath + inputTask.taskKey + ".mp3";
			System.out.println(filePath);
			inputTask.filePath = filePath;
			taskList.add(inputTask);
			// Tasks reach the database only through updateTaskState, so this call also saves the
			// new task.
			updateTaskState(inputTask.taskKey, DownloadState.WAITING);
			// 发送状态更改广播
			Intent intent = new Intent();
			intent.setAction(Constants.DOWNLOAD_STATE_CHANGE);
			context.sendBroadcast(intent);
		}
		// Runs even for a duplicate task, so adding a task also restarts a queue that has stopped.
		startDownloadQueue();
	}

	public void startDownloadQueue() {
		// 非WIFI条件下，不进行下载
		if (!isDownloading && isWifi()) {

			// Tasks start in list order, so the earliest WAITING task goes first.
			for (DownloadTask task : taskList) {
				if (task.state == DownloadState.WAITING) {
					downloadATask(task);
					break;
				}
			}
		}
	}

	public void updateTaskState(String taskKey, int state) {

		for (DownloadTask task : taskList) {
			if (task.taskKey.equalsIgnoreCase(taskKey)) {
				task.state = state;
				// Each in-memory change is written to the database at once, so a restart sees the
				// last state.
				dbHelper.updateTask(task);
				System.out
						.println("Update taskKey" + taskKey + "with state" + state);
			}
		}

	}

	public void stopDownload() {
		if (null != client) {
			// Passing true asks the library to interrupt requests that are already running.
			client.cancelAllRequests(true);
		}
	}

	AsyncHttpClient client = null;

	public void downloadATask(DownloadTask task) {
		System.out.println("begin to download " + task.taskKey);
		isDownloading = true;
		final String taskKey = task.taskKey;
		String url = task.srcUrl;
		final String destFilePath = task.filePath;
		// A new client is made for each download; stopDownload cancels through the client that was
		// created last.
		client = new AsyncHttpClient();
		client.get(url, new FileAsyncHttpResponseHandler(context) {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable exception, File file) {
				Log.e(getClass().getName(), "Error", exception);

				// A failed task becomes ERROR, so the queue moves on to the next WAITING task
				// instead of retrying this one.
				updateTaskState(taskKey, DownloadState.ERROR);
				isDownloading = false;
				startDownloadQueue();
			}

			@Override
			public void onProgress(int bytesWritten, int totalSize) {
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, File file) {
				boolean resultFlag = false;
				try {
					// The library writes to its own temporary file; this copy puts the download at
					// the task's fixed path and replaces any older file.
					resultFlag = copyFile(file.getAbsolutePath(), destFilePath,
							true);
				} catch (IOException e) {
					e.printStackTrace();
				}

				if (resultFlag) {
					System.out.println("Copy Success " + destFilePath);
					updateTaskState(taskKey, DownloadState.FINISH);
					// 发送状态更改广播
					Intent intent = new Intent();
					intent.setAction(Constants.DOWNLOAD_STATE_CHANGE);
					context.sendBroadcast(intent);
				} else {
					System.out.println("Copy Fail " + destFilePath);
					updateTaskState(taskKey, DownloadState.ERROR);
				}
				// Cleared on both branches before the queue is entered again, so the next WAITING
				// task can start.
				isDownloading = false;
				startDownloadQueue();
			}
		});
	}

	/**
	 * Returns false without copying when the source is missing, is not a regular file or cannot be
	 * read; otherwise copies in 1 KB chunks and returns true, and an IOException reaches the
	 * caller.
	 */
	public boolean copyFile(String srcFileName, String destFileName,
			boolean reWrite) throws IOException {
		String TAG = "downloadManager";
		boolean result = false;

		File srcFile = new File(srcFileName);
		File destFile = new File(destFileName);

		if (!srcFile.exists()) {
			Log.d(TAG, "copyFile, source file not exist.");
		} else if (!srcFile.isFile()) {
			Log.d(TAG, "copyFile, source file not a file.");
		} else if (!srcFile.canRead()) {
			Log.d(TAG, "copyFile, source file can't read.");
		} else {

			if (destFile.exists() && reWrite) {
				Log.d(TAG, "copyFile, before copy File, delete first.");
				destFile.delete();
			}

			try {
				InputStream inStream = new FileInputStream(srcFile);
				FileOutputStream outStream = new FileOutputStream(destFile);
				int byteRead = 0;
				byte[] buf = new byte[1024];

				while ((byteRead = inStream.read(buf)) != -1) {
					outStream.write(buf, 0, byteRead);
				}
				outStream.flush();

				outStream.close();
				inStream.close();

			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				e.printStackTrace();
			}
			result = true;
		}

		return result;
	}

	/**
	 * 检查网络是否已经连接上
	 * 
	 * @return
	 */
	public boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// A network that is still connecting counts as connected.
		return ni != null && ni.isConnectedOrConnecting();
	}

	/**
	 * 是否是WIFI
	 * 
	 * @return
	 */
	public boolean isWifi() {
		boolean result = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// With no active network the result is false, so downloads wait.
		if (networkInfo != null) {
			int nType = networkInfo.getType();
			if (nType == ConnectivityManager.TYPE_WIFI) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Returns null for a path that is not a regular file, and on any read or digest error.
	 */
	public String getFileMD5(File file) {
		if (!file.isFile()) {
			return null;
		}

		MessageDigest digest = null;
		FileInputStream in = null;
		byte buffer[] = new byte[1024];
		int len;
		try {
			digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			while ((len = in.read(buffer, 0, 1024)) != -1) {
				digest.update(buffer, 0, len);
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		// 32 lowercase hex digits, leading zeros kept.
		BigInteger bigInt = new BigInteger(1, digest.digest());
		return String.format("%032x", bigInt);
	}

}
