/*
 * Exercises downloads end to end. A row's download button queues the story, DownloadManager
 * reports its state by key, the file lands under files/music as key.mp3, and the download_info
 * table records it. The row's image follows the state. Also covers waiting off Wi-Fi, a failing
 * address ending in ERROR, and a finished record whose file has gone.
 */
package com.calvetix.kaishutraditional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ImageView;

import com.calvetix.kaishutraditional.download.DBHelper;
import com.calvetix.kaishutraditional.download.DownloadManager;
import com.calvetix.kaishutraditional.download.DownloadService;
import com.calvetix.kaishutraditional.download.DownloadState;
import com.calvetix.kaishutraditional.download.DownloadTask;
import com.calvetix.kaishutraditional.download.IDownloadOp;
import com.calvetix.kaishutraditional.play.PlayerManager;
import com.calvetix.kaishutraditional.player.PlayerActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

/** Job 13: downloading stories, and what it rests on. */
public class DownloadTest extends AppTest {

	/**
	 * Reports an active, connected Wi-Fi network; without it downloads stay WAITING, as
	 * downloadWaitsOffWifi shows.
	 */
	private void wifi() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/**
	 * Resource id the row's download image was created from, so each state can be told by its
	 * drawable.
	 */
	private int stateImage(PlayerActivity player, int row) {
		ImageView state = (ImageView) row(player, row).findViewById(R.id.playItemDownloadImg);
		return shadowOf(state.getDrawable()).getCreatedFromResId();
	}

	private DownloadManager downloads() {
		return DownloadManager.getInstance(app);
	}

	@Test
	public void downloadedStoryIsKeptAndPlayedFromFile() throws Exception {
		wifi();
		final PlayerActivity player = openPlayer("传统故事", STORY_LIST);
		assertEquals(R.drawable.begin_download, stateImage(player, 3));
		row(player, 3).findViewById(R.id.playItemDownloadBtn).performClick();
		// Polls the state string; waitFor idles the main looper between polls so the service's
		// callbacks get delivered.
		waitFor(() -> "FINISH".equals(downloads().getState("1004")));

		File file = new File(app.getFilesDir(), "music/1004.mp3");
		assertTrue(file.isFile());
		// this story's digest begins with two zero digits
		assertEquals(PlayerManager.getInstance(app).playList.get(3).getMd5(), downloads().getFileMD5(file));
		// Opens download.db directly to check that FINISH was also written to download_info, not
		// only reported by the manager.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("download.db").getPath(), null, 0);
		Cursor row = db.rawQuery("select state from download_info where taskKey=?", new String[] { "1004" });
		assertTrue(row.moveToNext());
		assertEquals(DownloadState.FINISH, row.getInt(0));
		row.close();
		db.close();
		assertEquals(R.drawable.finish_download, stateImage(player, 3));

		row(player, 3).performClick();
		waitFor(() -> PlayerManager.getInstance(app).isPlaying());
		// The last source handed to MediaPlayer must not be the remote media address, so the story
		// played from the saved file.
		assertNotEquals(DataSource.toDataSource("https://api.example/media/1004.mp3"), dataSources.get(dataSources.size() - 1));
	}

	@Test
	public void downloadWaitsOffWifi() throws Exception {
		final PlayerActivity player = openPlayer("传统故事", STORY_LIST);
		row(player, 0).findViewById(R.id.playItemDownloadBtn).performClick();
		// Gives the queue a full second of looper time in which, off Wi-Fi, nothing may start.
		long until = System.currentTimeMillis() + 1000;
		waitFor(() -> System.currentTimeMillis() > until);
		assertEquals("WAITING", downloads().getState("1001"));
		assertEquals(R.drawable.doing_download, stateImage(player, 0));
		assertFalse(new File(app.getFilesDir(), "music/1001.mp3").exists());

		// on Wi-Fi, binding the service again starts the queue
		wifi();
		downloadService.onBind(new Intent(app, DownloadService.class));
		waitFor(() -> "FINISH".equals(downloads().getState("1001")));
	}

	@Test
	public void failedDownloadIsMarkedError() throws Exception {
		wifi();
		// Queues a task straight through the service's IDownloadOp binder, bypassing the list
		// screen.
		IDownloadOp op = (IDownloadOp) bindable(DownloadService.class).onBind(new Intent(app, DownloadService.class));
		op.addATask(new DownloadTask("404", "https://api.example/media/404.mp3", "", "", DownloadState.WAITING));
		waitFor(() -> "ERROR".equals(downloads().getState("404")));
		// An errored task has no local path, so getLocalPath gives the empty string.
		assertEquals("", op.getLocalPath("404"));
	}

	@Test
	public void finishedDownloadWithoutItsFileIsQueuedAgain() throws Exception {
		// Writes a FINISH record whose file was never created; reading it back must reset the
		// state to WAITING and the path to empty.
		new DBHelper(app).updateTask(new DownloadTask("1005", "https://api.example/media/1005.mp3",
				new File(app.getFilesDir(), "music/1005.mp3").getPath(), "", DownloadState.FINISH));
		assertEquals("WAITING", downloads().getState("1005"));
		assertEquals("", downloads().getLocalPath("1005"));
	}
}
