package com.calvetix.kaishutraditional;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.calvetix.kaishutraditional.player.PlayerActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;

import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;

/** Job 4: the story list, its pages and its cache. */
public class StoryListTest extends AppTest {
	private static final String CACHED = "{\"code\":200,\"result\":{\"view_content\":{\"more\":false,"
			+ "\"show_data\":{\"media_list\":[{\"id\":\"9\",\"name\":\"缓存故事\",\"time_text\":\"1:00\",\"duration\":60}]}}}}";

	private String name(PlayerActivity player, int row) {
		return ((TextView) row(player, row).findViewById(R.id.playItemName)).getText().toString();
	}

	private int cachedStories() throws Exception {
		return new JSONObject(app.getRawData("playlist" + STORY_LIST)).getJSONObject("result")
				.getJSONObject("view_content").getJSONObject("show_data").getJSONArray("media_list").length();
	}

	/** A cached page 1 of one story, saved that many seconds ago. */
	private void cacheSavedAgo(long seconds) {
		app.saveRawData("playlist" + STORY_LIST, CACHED);
		app.saveRawData("playlist_update" + STORY_LIST, String.valueOf(new Date().getTime() / 1000 - seconds));
	}

	@Test
	public void pagesLoadAndLastPageEndsThePaging() throws Exception {
		final PlayerActivity player = openPlayer("传统故事", STORY_LIST);
		assertEquals(10, rows(player));
		assertEquals("孔融让梨", name(player, 0));
		assertEquals(10, cachedStories());

		pull(storyListView(player), Mode.PULL_FROM_END);
		waitFor(() -> rows(player) == 20);
		assertEquals("女娲补天", name(player, 11));

		// a pull from the start reloads all that is shown as page 1, and paging goes on after it
		pull(storyListView(player), Mode.PULL_FROM_START);
		waitFor(() -> cachedStories() == 20);
		pull(storyListView(player), Mode.PULL_FROM_END);
		waitFor(() -> rows(player) != 20);
		assertEquals(22, rows(player));
		assertEquals("草船借箭", name(player, 21));

		// no more pages: a pull from the end reloads as page 1
		pull(storyListView(player), Mode.PULL_FROM_END);
		waitFor(() -> cachedStories() == 22);
		assertEquals(22, rows(player));
		assertEquals("孔融让梨", name(player, 0));
	}

	@Test
	public void freshCacheIsShownWithoutAsking() throws Exception {
		cacheSavedAgo(100);
		PlayerActivity player = openPlayer("传统故事", STORY_LIST);
		long until = System.currentTimeMillis() + 1000;
		waitFor(() -> System.currentTimeMillis() > until);
		assertEquals(1, rows(player));
		assertEquals("缓存故事", name(player, 0));
	}

	@Test
	public void staleCacheIsReplaced() throws Exception {
		cacheSavedAgo(200);
		final PlayerActivity player = openPlayer("传统故事", STORY_LIST);
		// reloaded at the size shown, one story
		waitFor(() -> "孔融让梨".equals(name(player, 0)));
		assertEquals(1, rows(player));
	}
}
