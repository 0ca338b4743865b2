/*
 * A background service that holds the shared DownloadManager. It starts the queue whenever a
 * client binds, and it gives clients a binder for adding tasks and looking up a task's local file.
 * It listens for the app's exit broadcast, and when that broadcast arrives it cancels requests and
 * stops itself. When destroyed, it cancels requests and unregisters that receiver.
 */
package com.calvetix.kaishutraditional.download;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;

import com.calvetix.kaishutraditional.model.Constants;

public class DownloadService extends Service {

	DownloadManager downloadManager;
	DownloadOpBinder binder;
	BroadcastReceiver receiver;

	@Override
	public void onCreate() {
		super.onCreate();
		downloadManager = DownloadManager
				.getInstance(getApplicationContext());
		binder = new DownloadOpBinder();
		initReceiver();
	}

	private void initReceiver() {
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (binder != null) {
					String action = intent.getAction();
					// Only the exit action is registered, and this check makes sure no other
					// action stops the service.
					if (action.equalsIgnoreCase(Constants.CTR_EXIT_ACTION)) {
						downloadManager.stopDownload();
						DownloadService.this.stopSelf();
					}
				}
			}
		};
		// filter只有一个action,即退出
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.CTR_EXIT_ACTION);
		registerReceiver(receiver, filter);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind lets the queue start a WAITING task if no download is running and Wi-Fi is
		// active.
		downloadManager.startDownloadQueue();
		return binder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		downloadManager.stopDownload();
		unregisterReceiver(receiver);
	}

	private class DownloadOpBinder extends Binder implements IDownloadOp {

		@Override
		public void addATask(DownloadTask task) {
			downloadManager.addADownloadTask(task);
			// addADownloadTask already starts the queue; this second call does nothing while the
			// download it started is still running.
			downloadManager.startDownloadQueue();
		}

		@Override
		public String getLocalPath(String taskKey) {
			return downloadManager.getLocalPath(taskKey);
		}
	}
}
