/*
 * Routes each launch by login state: a logged-in user goes to PlayerActivity on the fixed story
 * list (title, list path, nine ids as a JSON array), and anyone else goes to LoginActivity.
 */
package com.calvetix.kaishutraditional;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.calvetix.kaishutraditional.player.PlayerActivity;

/**
 * The launcher: the story list when logged in, else the login screen.
 */
public class EntranceActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent();
		if (((MyApplication) getApplication()).isLogin()) {
			intent.setClass(this, PlayerActivity.class);
			intent.putExtra("openTitle", "传统故事");
			intent.putExtra("openUrl", "/res/show_category/media/list");
			intent.putExtra("openParams", "[\"100016100001\",\"100016100002\",\"100016100003\",\"100016100004\",\"100016100005\",\"100016100006\",\"100016100007\",\"100016100008\",\"100016100009\"]");
		} else {
			intent.setClass(this, LoginActivity.class);
		}
		startActivity(intent);
		// Finishing removes the entrance from the back stack, so back from the next screen leaves
		// the app instead of routing again.
		finish();
	}
}
