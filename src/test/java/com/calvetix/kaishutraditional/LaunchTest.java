/*
 * Finds the launcher activity the way the home screen does, by resolving ACTION_MAIN with
 * CATEGORY_LAUNCHER in the app's package, then starts it. Checks the activity it opens: login for
 * a new user, or the story list with its title, path and nine ids once user info is set.
 */
package com.calvetix.kaishutraditional;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.calvetix.kaishutraditional.player.PlayerActivity;

import org.junit.Test;

/** Job 1, and the app's start: the launcher as a new user meets it. */
public class LaunchTest extends AppTest {

	@SuppressWarnings("unchecked")
	private Intent launch() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		// Resolving instead of naming EntranceActivity also checks that the manifest declares the
		// launcher entry.
		ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
		start((Class<? extends Activity>) Class.forName(launcher.activityInfo.name), main);
		Intent opened = nextStarted();
		System.out.println("The app opened " + opened.getComponent().getShortClassName());
		return opened;
	}

	@Test
	public void newUserMeetsLogin() throws Exception {
		assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());
	}

	@Test
	public void loggedInUserMeetsStoryList() throws Exception {
		// A user JSON and a token passed to setUserInfo are enough for isLogin to hold.
		app.setUserInfo("{\"user_id\":\"1\"}", "t");
		Intent opened = launch();
		assertEquals(PlayerActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("传统故事", opened.getStringExtra("openTitle"));
		assertEquals("/res/show_category/media/list", opened.getStringExtra("openUrl"));
		assertEquals(9, new org.json.JSONArray(opened.getStringExtra("openParams")).length());
	}
}
