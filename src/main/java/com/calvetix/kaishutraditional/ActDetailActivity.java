package com.calvetix.kaishutraditional;

import android.os.Bundle;
import android.webkit.WebView;

/**
 * The activity page: openUrl in a WebView filling the screen.
 */
public class ActDetailActivity extends BaseActionBarActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		webView.loadUrl(openUrl);
	}
}
