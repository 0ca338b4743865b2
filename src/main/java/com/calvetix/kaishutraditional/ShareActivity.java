/*
 * Builds a vertical column of buttons, one per SHARE_MEDIA value, each labelled from the
 * share_platforms string array by the value's ordinal. A tap calls shareAction, which takes the
 * story PlayerManager holds as current and hands its name, summary, cover and media address to
 * ShareService. It then toasts the outcome and closes.
 */
package com.calvetix.kaishutraditional;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.calvetix.kaishutraditional.model.StoryBean;
import com.calvetix.kaishutraditional.play.PlayerManager;
import com.umeng.socialize.ShareService;
import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * One button per platform; a choice shares the current story there and closes the screen.
 */
public class ShareActivity extends Activity implements ShareActionInterface {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		String[] labels = getResources().getStringArray(R.array.share_platforms);
		for (final SHARE_MEDIA platform : SHARE_MEDIA.values()) {
			Button button = new Button(this);
			// The array must hold at least as many labels as SHARE_MEDIA has values, in enum
			// order, or this index throws.
			button.setText(labels[platform.ordinal()]);
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					shareAction(platform);
				}
			});
			layout.addView(button);
		}
		setContentView(layout);
	}

	@Override
	public void shareAction(SHARE_MEDIA platform) {
		StoryBean story = PlayerManager.getInstance(getApplicationContext()).getCurrentStory();
		boolean shared = ShareService.share(this, platform, story.getName(), story.getSummary(),
				story.getCover_url(), story.getMedia_url());
		Toast.makeText(getApplicationContext(), shared ? "分享成功" : "分享失败", Toast.LENGTH_SHORT).show();
		// Closes whether the share succeeded or not.
		finish();
	}
}
