/*
 * Covers the menu reached by tapping the title bar: it marks the entry matching the open screen's
 * title and leads to the story list, the categories or the activity page. Also covers
 * MoreCatesActivity, which loads groups, shows a fresh cache without asking, and opens a
 * category's list. Last, ActDetailActivity loading its openUrl.
 */
package com.calvetix.kaishutraditional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;

import com.calvetix.kaishutraditional.cates.CatesGridView;
import com.calvetix.kaishutraditional.cates.MoreCatesActivity;
import com.calvetix.kaishutraditional.player.PlayerActivity;

import java.util.Date;

import org.junit.Test;

/** Jobs 14, 15 and 16: the menu, the categories and the activity page. */
public class MenuTest extends AppTest {

	/**
	 * Opens the menu as if from a screen with that title; the title alone picks which entry is
	 * marked.
	 */
	private MenuActivity menu(String openTitle) {
		return start(MenuActivity.class, new Intent().putExtra("openTitle", openTitle));
	}

	/**
	 * Resource id of a view's background, used to tell the pressed look from the plain one.
	 */
	private int background(MenuActivity menu, int id) {
		return shadowOf(menu.findViewById(id).getBackground()).getCreatedFromResId();
	}

	@Test
	public void titleOpensMenuWhoseButtonsLead() throws Exception {
		PlayerActivity player = openPlayer("传统故事", STORY_LIST);
		player.getActionBar().getCustomView().findViewById(R.id.titleRegion).performClick();
		Intent opened = nextStarted();
		assertEquals(MenuActivity.class.getName(), opened.getComponent().getClassName());
		// Robolectric only records started intents, so the test starts the menu from the recorded
		// one by hand.
		MenuActivity menu = start(MenuActivity.class, opened);
		assertEquals(R.drawable.menu_box_pressed, background(menu, R.id.albumBtn));

		menu.findViewById(R.id.albumBtn).performClick();
		// The album entry opens a screen on the same nine ids as the launcher's list.
		assertEquals(STORY_LIST, nextStarted().getStringExtra("openParams"));
		assertTrue(menu.isFinishing());
		// Each entry finishes the menu, so a fresh one is started for the next check.
		menu = menu("传统故事");
		menu.findViewById(R.id.categoryBtn).performClick();
		assertEquals(MoreCatesActivity.class.getName(), nextStarted().getComponent().getClassName());
		menu = menu("传统故事");
		menu.findViewById(R.id.activityBtn).performClick();
		assertTrue(nextStarted().getStringExtra("openUrl").startsWith("http://promo.example/huodong.html?"));

		menu = menu("传统故事");
		// Tapping the title inside the menu must finish the menu itself.
		menu.getActionBar().getCustomView().findViewById(R.id.titleRegion).performClick();
		assertTrue(menu.isFinishing());
		menu = menu("传统故事");
		menu.findViewById(R.id.quitLayout).performClick();
		assertTrue(menu.isFinishing());
	}

	@Test
	public void menuMarksTheEntryOfTheOpenScreen() {
		// The category title marks the category entry and leaves the album entry plain.
		MenuActivity menu = menu("分类");
		assertEquals(R.drawable.menu_box, background(menu, R.id.albumBtn));
		assertEquals(R.drawable.menu_box_pressed, background(menu, R.id.categoryBtn));
		menu = menu("活动");
		assertEquals(R.drawable.bottom_menu_pressed, background(menu, R.id.activityBtn));
		// A title matching no entry leaves all three plain.
		menu = menu("寓言");
		assertEquals(R.drawable.menu_box, background(menu, R.id.albumBtn));
		assertEquals(R.drawable.menu_box, background(menu, R.id.categoryBtn));
		assertEquals(R.drawable.bottom_menu, background(menu, R.id.activityBtn));
	}

	@Test
	public void categoriesOpenTheirStoryList() throws Exception {
		MoreCatesActivity cates = start(MoreCatesActivity.class, new Intent().putExtra("openTitle", "分类"));
		final ExpandableListView list = (ExpandableListView) cates.findViewById(R.id.moreCategories);
		// Groups arrive asynchronously; waitFor idles the looper until all three are in.
		waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 3);
		assertTrue(list.isGroupExpanded(0) && list.isGroupExpanded(1));
		assertFalse(list.isGroupExpanded(2));
		// The fetched answer is also saved raw under more_categories, for later use as the cache.
		assertTrue(app.getRawData("more_categories").contains("神话传说"));

		// Child 0 of group 1 is the group's whole grid, not a single category.
		View grid = list.getExpandableListAdapter().getChildView(1, 0, true, null, list);
		CatesGridView cateGrid = (CatesGridView) grid.findViewById(R.id.cates_gridview);
		cateGrid.performItemClick(null, 0, 0);
		Intent opened = nextStarted();
		assertEquals(PlayerActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("上古神话", opened.getStringExtra("openTitle"));
		assertEquals("[\"100016100009\"]", opened.getStringExtra("openParams"));
	}

	@Test
	public void freshCategoriesCacheIsShownWithoutAsking() throws Exception {
		app.saveRawData("more_categories", "{\"result\":{\"view_content\":{\"show_data\":{\"more_show_category\":"
				+ "[{\"name\":\"缓存分类\",\"category_list\":[]}]}}}}");
		// Stamps the cache as saved 100 seconds ago, in Unix seconds, recent enough to count as
		// fresh.
		app.saveRawData("more_categories_update", String.valueOf(new Date().getTime() / 1000 - 100));
		MoreCatesActivity cates = start(MoreCatesActivity.class, new Intent());
		long until = System.currentTimeMillis() + 1000;
		// A second of looper time in which a network answer would replace the cached group, had
		// one been requested.
		waitFor(() -> System.currentTimeMillis() > until);
		ExpandableListView list = (ExpandableListView) cates.findViewById(R.id.moreCategories);
		assertEquals(1, list.getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void activityPageShowsItsAddress() {
		ActDetailActivity page = start(ActDetailActivity.class,
				new Intent().putExtra("openUrl", "http://promo.example/huodong.html").putExtra("openTitle", "活动"));
		// The activity's content is the bare WebView, the first child of the content frame.
		WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://promo.example/huodong.html", shadowOf(web).getLastLoadedUrl());
	}
}
