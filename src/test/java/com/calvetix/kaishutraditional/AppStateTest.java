/*
 * Checks that test mode moves both the login and data addresses, stays on after the application is
 * created again, and switches back on a second toggle. Also checks that after logout the launcher
 * opens login.
 */
package com.calvetix.kaishutraditional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.calvetix.kaishutraditional.player.PlayerActivity;

import org.junit.Test;

/** Job 18: test mode and logging out. */
public class AppStateTest extends AppTest {

	@Test
	public void testModeSwitchesBothAddressesAndIsKept() throws Exception {
		app.changeTestMode();
		assertEquals("https://test.login.example/user/login", app.getLoginUrl("/user/login"));
		assertEquals("https://test.api.example/user/index", app.getDataUrl("/user/index"));
		// Running onCreate again acts as a fresh start; test mode must still be on afterwards.
		app.onCreate();
		assertTrue(app.isTestMode());
		PlayerActivity player = openPlayer("传统故事", STORY_LIST);
		// The story list must still load against the test data host, with ten rows.
		assertEquals(10, rows(player));
		app.changeTestMode();
		assertEquals("https://api.example/user/index", app.getDataUrl("/user/index"));
	}

	@Test
	public void logoutSendsTheNextLaunchToLogin() throws Exception {
		logIn("13900000020");
		app.logout();
		start(EntranceActivity.class, new Intent());
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
	}
}
