/*
 * Checks the player's toolbar and back key: toggling love, sharing through the share screen, the
 * toast shown when no story is current, and the three choices of the exit dialog. The back helper
 * sends a back key-down to the player and returns the latest dialog, which must be an ExitDialog.
 * The two back-key tests tap row 0 and wait for playback, so each choice can be judged by whether
 * playing goes on.
 */
package com.calvetix.kaishutraditional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.calvetix.kaishutraditional.play.PlayerManager;
import com.calvetix.kaishutraditional.player.PlayerActivity;
import com.umeng.socialize.ShareService;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 11, 12 and 17: love, share and the back key on the player. */
public class ToolbarTest extends AppTest {

	private ExitDialog back(PlayerActivity player) {
		player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The cast fails if the back key showed no dialog or a dialog of another kind.
		return (ExitDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void loveButtonTogglesTheCurrentStory() throws Exception {
		PlayerActivity player = openPlayer("传统故事", STORY_LIST);
		// With no row tapped, the current story is 1001, the list's first.
		player.findViewById(R.id.toolbarLove).performClick();
		assertTrue(app.isLovedStory("1001"));
		// The love must also be saved in shared preferences under lovedStory.
		assertTrue(app.sharedPreferences.getStringSet("lovedStory", null).contains("1001"));
		assertEquals(R.drawable.love_btn_selected,
				shadowOf(player.findViewById(R.id.toolbarLove).getBackground()).getCreatedFromResId());
		// A second click undoes the love in both places.
		player.findViewById(R.id.toolbarLove).performClick();
		assertFalse(app.isLovedStory("1001"));
		assertFalse(app.sharedPreferences.getStringSet("lovedStory", null).contains("1001"));
	}

	@Test
	public void shareSendsTheCurrentStory() throws Exception {
		PlayerActivity player = openPlayer("传统故事", STORY_LIST);
		player.findViewById(R.id.toolbarShare).performClick();
		Intent share = nextStarted();
		ShareActivity activity = start(ShareActivity.class, share);
		ViewGroup buttons = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// The share screen's buttons are the children of its root layout. Four are expected, and
		// the first records its share with the WECHAT tag.
		assertEquals(4, buttons.getChildCount());
		buttons.getChildAt(0).performClick();
		waitForToast("分享成功");
		// The recorded share begins with the platform tag, then the story's name, each followed by
		// a bar.
		assertTrue(ShareService.lastShare.startsWith("WECHAT|孔融让梨|"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void noStoryToLoveOrShare() throws Exception {
		PlayerActivity player = openPlayerBound("", "[\"0\"]"); // a category with no stories
		player.findViewById(R.id.toolbarLove).performClick();
		waitForToast("当前没有播放故事");
		// With no current story, the love button must leave the loved set empty.
		assertTrue(app.lovedStories.isEmpty());
		// Clearing the toasts keeps the next wait from matching the toast the love button already
		// showed.
		org.robolectric.shadows.ShadowToast.reset();
		player.findViewById(R.id.toolbarShare).performClick();
		waitForToast("当前没有播放故事");
	}

	@Test
	public void backKeyCancelsOrLeavesPlaying() throws Exception {
		PlayerActivity player = openPlayer("传统故事", STORY_LIST);
		row(player, 0).performClick();
		waitFor(() -> PlayerManager.getInstance(app).isPlaying());
		ExitDialog dialog = back(player);
		// Cancel only hides the dialog; the player stays open.
		dialog.cancelBtn.performClick();
		assertFalse(dialog.isShowing());
		assertFalse(player.isFinishing());

		// The minimise choice closes the player but leaves the story playing.
		back(player).minBtn.performClick();
		assertTrue(player.isFinishing());
		assertTrue(PlayerManager.getInstance(app).isPlaying());
	}

	@Test
	public void backKeyExitsAll() throws Exception {
		PlayerActivity player = openPlayer("传统故事", STORY_LIST);
		row(player, 0).performClick();
		waitFor(() -> PlayerManager.getInstance(app).isPlaying());
		// Exit ends playback and stops the play service, as well as closing the player.
		back(player).exitBtn.performClick();
		waitFor(() -> player.isFinishing());
		assertFalse(PlayerManager.getInstance(app).isPlaying());
		assertTrue(shadowOf(playerService).isStoppedBySelf());
	}
}
