package com.calvetix.kaishutraditional;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.calvetix.kaishutraditional.play.PlayerManager;
import com.calvetix.kaishutraditional.player.PlayerActivity;

import org.junit.Test;

/** Jobs 4 and 5: the story list and playing from it. */
public class PlayerTest extends AppTest {

	@Test
	public void storyListShowsFirstPageAndChoosesItemZero() throws Exception {
		PlayerActivity player = openPlayer("传统故事", STORY_LIST);
		assertEquals(10, rows(player));
		assertEquals("孔融让梨", PlayerManager.getInstance(app).getCurrentStory().getName());
		assertEquals("1:30", ((TextView) player.findViewById(R.id.totaltime)).getText().toString());
	}

	@Test
	public void tappingRowPlaysIt() throws Exception {
		final PlayerActivity player = openPlayer("传统故事", STORY_LIST);
		ListView list = storyListView(player).getRefreshableView();
		list.getAdapter().getView(list.getHeaderViewsCount() + 1, null, list).performClick();
		waitFor(() -> PlayerManager.getInstance(app).isPlaying());
		assertEquals("司马光砸缸", PlayerManager.getInstance(app).getCurrentStory().getName());
		assertEquals("2:05", ((TextView) player.findViewById(R.id.totaltime)).getText().toString());
	}
}
