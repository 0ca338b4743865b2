/*
 * Checks the player screen's cover labels and image, its detail list and the comment editor
 * against the story data the backend serves. Each test opens the player on the same story list. In
 * the detail list, row 0 is the story header, so comment counts are rows minus one. The comment
 * test logs in, taps a row so that story becomes current, and follows the intent the comment
 * button starts into a separately started editor, pausing and later resuming the player around it.
 */
package com.calvetix.kaishutraditional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvetix.kaishutraditional.play.PlayerManager;
import com.calvetix.kaishutraditional.player.PlayerActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;

/** Jobs 8, 9 and 10: the cover page, the detail page and writing a comment. */
public class PagesTest extends AppTest {

	/**
	 * Finds the view by id under parent and reads its text; the id must name a TextView there, or
	 * the cast or the call fails.
	 */
	private static String text(android.view.View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static PullToRefreshListView detailView(PlayerActivity player) {
		return (PullToRefreshListView) player.findViewById(R.id.comment_listview);
	}

	/** Detail list row i: 0 is the story, then its comments. */
	private static android.view.View detailRow(PlayerActivity player, int i) {
		return row(detailView(player), i);
	}

	private static int comments(PlayerActivity player) {
		// Takes off the header row at position 0, so a story with no comments gives 0.
		return rows(detailView(player)) - 1;
	}

	@Test
	public void coverShowsCurrentStory() throws Exception {
		final PlayerActivity player = openPlayer("传统故事", STORY_LIST);
		// With no row tapped, the current story is the list's first one, 孔融让梨.
		assertEquals("孔融让梨", text(player.getWindow().getDecorView(), R.id.titleLabel));
		assertEquals("佚名", text(player.getWindow().getDecorView(), R.id.authorLabel));
		// The cover image arrives asynchronously, so the test waits for a drawable instead of
		// asserting at once.
		waitFor(() -> ((ImageView) player.findViewById(R.id.coverImg)).getDrawable() != null);
	}

	@Test
	public void detailShowsStoryAndCommentsPageByPage() throws Exception {
		final PlayerActivity player = openPlayer("传统故事", STORY_LIST);
		// The first page is expected to hold 15 comments, not counting the header row.
		waitFor(() -> comments(player) == 15);
		assertEquals("孔融让梨", text(detailRow(player, 0), R.id.detailTitleLabel));
		assertEquals("少儿出版社", text(detailRow(player, 0), R.id.detailPublisherLabel));
		// Comments come newest first: of 17, the first page shows comment 17 down to comment 3,
		// and the pull from the end adds the last two, so row 17 holds comment 1.
		assertEquals("第17条评论", text(detailRow(player, 1), R.id.commentContent));

		pull(detailView(player), Mode.PULL_FROM_END);
		// Waits for any change, then asserts the exact count, so a page that adds the wrong number
		// fails on the assertion rather than in the wait.
		waitFor(() -> comments(player) != 15);
		assertEquals(17, comments(player));
		assertEquals("第17条评论", text(detailRow(player, 1), R.id.commentContent));
		assertEquals("第1条评论", text(detailRow(player, 17), R.id.commentContent));
	}

	@Test
	public void writtenCommentShowsBackOnThePlayer() throws Exception {
		logIn("13900000010");
		final PlayerActivity player = openPlayer("传统故事", STORY_LIST);
		// Tapping row 1 makes story 1002 current, so the comment button must carry that id rather
		// than the first story's.
		row(player, 1).performClick();
		waitFor(() -> PlayerManager.getInstance(app).isPlaying());
		detailRow(player, 0).findViewById(R.id.commentBtnArea).performClick();
		Intent editor = nextStarted();
		assertEquals("1002", editor.getStringExtra("storyId"));
		// The player is paused while the editor is in front; the new comment is only expected
		// after the matching resume.
		playerController.pause();

		WriteCommentActivity write = start(WriteCommentActivity.class, editor);
		((EditText) write.findViewById(R.id.comment_edittext)).setText("  ");
		// Two spaces count as empty, so the send must be refused with the empty-comment toast.
		write.findViewById(R.id.send_btn).performClick();
		waitForToast("评论内容不能为空");
		((EditText) write.findViewById(R.id.comment_edittext)).setText("真好听");
		write.findViewById(R.id.send_btn).performClick();
		waitForToast("评论成功");
		// A successful send closes the editor.
		assertTrue(write.isFinishing());

		playerController.resume();
		// Story 1002 gets this one comment, and exactly one comment row must appear after the
		// resume.
		waitFor(() -> comments(player) == 1);
		assertEquals("真好听", text(detailRow(player, 1), R.id.commentContent));
		// BackendServer names a new user 用户 plus the mobile's last four digits, so 13900000010
		// gives 用户0010.
		assertEquals("用户0010", text(detailRow(player, 1), R.id.commentUserName));
		assertNotNull(text(detailRow(player, 1), R.id.commentDate));
	}
}
