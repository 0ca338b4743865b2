/*
 * Plays stories from the player screen and checks that the screen, the notification, the broadcast
 * controls and audio focus keep PlayerManager in step. Most tests go through playing(), which
 * opens the player, taps a row and waits until the manager reports playback. Clicks and broadcasts
 * are followed by idling the main looper, so the work they post has run before any assertion.
 * Longer idleFor calls move the clock forward, letting progress updates and the end of a story
 * happen. Stories are checked by position: row 0 is 孔融让梨, row 1 司马光砸缸, row 2 曹冲称象, row 3 守株待兔 and
 * row 9 愚公移山.
 */
package com.calvetix.kaishutraditional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calvetix.kaishutraditional.model.Constants;
import com.calvetix.kaishutraditional.play.PlayerManager;
import com.calvetix.kaishutraditional.player.PlayerActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.util.DataSource;

/** Jobs 5, 6 and 7: playing, the notification's controls, audio focus. */
public class PlayerTest extends AppTest {

	private PlayerManager manager() {
		return PlayerManager.getInstance(app);
	}

	private String current() {
		return manager().getCurrentStory().getName();
	}

	/**
	 * Reads the drawable resource the view's background was created from, which is how the tests
	 * tell the play image from the pause image.
	 */
	private int background(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	private PlayerActivity playing(int row) throws Exception {
		PlayerActivity player = openPlayer("传统故事", STORY_LIST);
		row(player, row).performClick();
		waitFor(() -> manager().isPlaying());
		return player;
	}

	private void click(PlayerActivity player, int id) throws Exception {
		player.findViewById(id).performClick();
		// Without idling, anything the click posted to the main looper would still be queued when
		// the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void broadcast(String action) {
		// Sends the action app-wide, as the notification's controls do, then runs what the
		// receivers posted.
		app.sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tappedRowPlaysAndControlsFollow() throws Exception {
		PlayerActivity player = playing(1);
		assertEquals("司马光砸缸", current());
		// The last data source handed to the media player must be story 1002's audio URL: the
		// base, then /media/, the id and .mp3.
		assertEquals(DataSource.toDataSource("https://api.example/media/1002.mp3"), dataSources.get(dataSources.size() - 1));
		assertEquals("2:05", ((TextView) player.findViewById(R.id.totaltime)).getText().toString());
		assertEquals(R.drawable.paus_btn_style, background(player.findViewById(R.id.playBtn)));
		// The bar's maximum is 90000 ms although the label reads 2:05, so the label and the bar
		// come from different values. The 91000 ms idles below go just past this 90-second end.
		assertEquals(90000, ((SeekBar) player.findViewById(R.id.seekBar)).getMax());

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		// Inflating the notification's RemoteViews into a throwaway parent lets the test read the
		// track name it shows.
		View shown = notification.contentView.apply(app, new FrameLayout(app));
		assertEquals("司马光砸缸", ((TextView) shown.findViewById(R.id.statusbar_trackname)).getText().toString());

		// Advancing the clock by 3000 ms lets progress updates run, so progress must then be at
		// least 3000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		SeekBar seekBar = (SeekBar) player.findViewById(R.id.seekBar);
		assertTrue(seekBar.getProgress() >= 3000);
		// The play time label is taken as m:ss with one minute digit, so substring(2) keeps the
		// seconds. At progress 3400 the label 0:03 gives 3, matching 3400 / 1000.
		assertEquals(seekBar.getProgress() / 1000, Integer.parseInt(((TextView) player.findViewById(R.id.playtime)).getText().toString().substring(2)));

		click(player, R.id.playBtn);
		assertFalse(manager().isPlaying());
		assertEquals(R.drawable.play_btn_style, background(player.findViewById(R.id.playBtn)));

		// Next from row 1 goes to row 2, and previous comes back. Each step waits, because a
		// change of story has to load before it plays.
		click(player, R.id.nextBtn);
		waitFor(() -> manager().isPlaying());
		assertEquals("曹冲称象", current());
		click(player, R.id.preBtn);
		waitFor(() -> manager().isPlaying());
		assertEquals("司马光砸缸", current());

		// the story plays to its end and the next one starts
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(91000));
		waitFor(() -> manager().isPlaying());
		assertEquals("曹冲称象", current());
	}

	@Test
	public void storyTappedAgainWhileLoadingStillPlays() throws Exception {
		PlayerActivity player = openPlayer("传统故事", STORY_LIST);
		// The second tap arrives while the first story is still loading and must not keep it from
		// playing.
		row(player, 1).performClick();
		row(player, 1).performClick();
		waitFor(() -> manager().isPlaying());
		assertEquals("司马光砸缸", current());
	}

	@Test
	public void controlsWaitForThePlayService() throws Exception {
		// the services' connections have not come yet
		final PlayerActivity player = start(PlayerActivity.class, playerIntent("传统故事", STORY_LIST));
		// Only the rows are awaited here. The row tap, the download button and the play button all
		// come before those connections.
		waitFor(() -> rows(player) > 0);
		row(player, 1).performClick();
		row(player, 1).findViewById(R.id.playItemDownloadBtn).performClick();
		click(player, R.id.playBtn);
		// None of the early taps may start playback.
		assertFalse(manager().isPlaying());
		// Once PLAY_ACTION is broadcast, the play button must switch to the pause image.
		broadcast(Constants.PLAY_ACTION);
		assertEquals(R.drawable.paus_btn_style, background(player.findViewById(R.id.playBtn)));
	}

	@Test
	public void rotatedScreenKeepsWorking() throws Exception {
		playing(1);
		// Recreating the activity, as a rotation does, replaces the instance. The test therefore
		// takes the new one from the controller and waits for its binder and its rows before
		// tapping.
		playerController.recreate();
		PlayerActivity player = playerController.get();
		waitFor(() -> player.getBinder() != null && rows(player) > 0);
		row(player, 2).performClick();
		waitFor(() -> "曹冲称象".equals(current()) && manager().isPlaying());
	}

	@Test
	public void seekingMovesThePlayerPlayingOrPaused() throws Exception {
		PlayerActivity player = playing(0);
		SeekBar seekBar = (SeekBar) player.findViewById(R.id.seekBar);
		seekBar.setProgress(30000);
		// Setting progress alone does not seek; the stop-tracking callback is what lifting a
		// finger would call.
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// After 500 ms of playing from 30000, progress must lie in [30000, 31000): moved to the
		// new spot and advanced by under a second.
		assertTrue(seekBar.getProgress() >= 30000 && seekBar.getProgress() < 31000);

		// With playback paused, a seek must move the position and then hold it at exactly 60000
		// through 1000 ms of idling.
		click(player, R.id.playBtn);
		seekBar.setProgress(60000);
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(60000, seekBar.getProgress());
	}

	@Test
	public void previousAndNextStopAtTheEnds() throws Exception {
		PlayerActivity player = playing(0);
		// Previous on the first story stays on it and keeps playing.
		click(player, R.id.preBtn);
		assertEquals("孔融让梨", current());
		assertTrue(manager().isPlaying());

		// Row 9 is the last of the ten loaded stories. Pressing next on it, or playing past its
		// end, leaves it current.
		row(player, 9).performClick();
		waitFor(() -> "愚公移山".equals(current()) && manager().isPlaying());
		click(player, R.id.nextBtn);
		assertEquals("愚公移山", current());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(91000));
		assertEquals("愚公移山", current());
	}

	@Test
	public void reloadedListKeepsTheChosenStory() throws Exception {
		PlayerActivity player = playing(3);
		// A pull from the start reloads the list, and the story chosen from row 3 must stay
		// current and playing.
		pull(storyListView(player), com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.PULL_FROM_START);
		waitFor(() -> !storyListView(player).isRefreshing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals("守株待兔", current());
		assertTrue(manager().isPlaying());
	}

	@Test
	public void notificationControlsAndExit() throws Exception {
		PlayerActivity player = playing(1);
		// The CTR_ actions stand for the notification's buttons, and each must act on the manager
		// like the matching on-screen control.
		broadcast(Constants.CTR_PAUSE_ACTION);
		assertFalse(manager().isPlaying());
		broadcast(Constants.CTR_PLAY_ACTION);
		waitFor(() -> manager().isPlaying());
		assertEquals("司马光砸缸", current());
		broadcast(Constants.CTR_NEXT_ACTION);
		waitFor(() -> "曹冲称象".equals(current()) && manager().isPlaying());
		broadcast(Constants.CTR_PRE_ACTION);
		waitFor(() -> "司马光砸缸".equals(current()) && manager().isPlaying());

		// Exit must stop playback, clear every notification, stop both services and finish the
		// player.
		broadcast(Constants.CTR_EXIT_ACTION);
		assertFalse(manager().isPlaying());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());
		assertTrue(shadowOf(playerService).isStoppedBySelf());
		assertTrue(shadowOf(downloadService).isStoppedBySelf());
		assertTrue(player.isFinishing());
	}

	@Test
	public void audioFocusLossPausesAndRegainResumes() throws Exception {
		playing(1);
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
		// A transient loss pauses, and a later gain resumes the same story.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertFalse(manager().isPlaying());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		waitFor(() -> manager().isPlaying());
		assertEquals("司马光砸缸", current());

		// A permanent loss also pauses, but a later gain must not resume.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertFalse(manager().isPlaying());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(manager().isPlaying());
	}
}
