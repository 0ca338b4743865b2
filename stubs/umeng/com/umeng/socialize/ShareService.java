/*
 * Stand-in for the share library: no platform is reached. A share is logged, kept as the last
 * one, and answered as done.
 */
package com.umeng.socialize;

import android.content.Context;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class ShareService {
	/** The last share, as "platform|title|text|image|url". */
	public static String lastShare;

	public static boolean share(Context context, SHARE_MEDIA platform, String title, String text,
			String imageUrl, String url) {
		lastShare = platform + "|" + title + "|" + text + "|" + imageUrl + "|" + url;
		Log.d("ShareService", "share " + lastShare);
		return true;
	}
}
