package com.calvetix.kaishutraditional;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

/**
 * Screens with the title bar. openTitle, openUrl and openParams come from the intent extras of
 * those names; the title shows openTitle, and a tap on it opens the menu.
 */
public class BaseActionBarActivity extends FragmentActivity {
	protected MyApplication application;
	protected ActionBar actionBar;
	protected String openTitle;
	protected String openUrl;
	protected String openParams;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (MyApplication) getApplication();
		Intent intent = getIntent();
		openTitle = intent.getStringExtra("openTitle");
		if (openTitle == null) {
			openTitle = "";
		}
		openUrl = intent.getStringExtra("openUrl");
		openParams = intent.getStringExtra("openParams");

		actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.action_bar_title);
		TextView titleView = (TextView) actionBar.getCustomView().findViewById(R.id.titleView);
		titleView.setText(openTitle);
		// MenuActivity replaces this listener with one that closes the menu.
		actionBar.getCustomView().findViewById(R.id.titleRegion).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent menuIntent = new Intent(BaseActionBarActivity.this, MenuActivity.class);
				menuIntent.putExtra("openTitle", openTitle);
				startActivity(menuIntent);
			}
		});
	}
}
