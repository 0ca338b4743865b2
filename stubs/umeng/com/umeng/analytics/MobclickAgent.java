/*
 * Stand-in for the analytics library's MobclickAgent: the calls the app makes, each only logged.
 * No analytics service is reached.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Each method only logs, unlike the analytics library, which records these sessions, pages and
 * events.
 */
public class MobclickAgent {
	private static final String TAG = "MobclickAgent";

	public static void openActivityDurationTrack(boolean track) {
		Log.d(TAG, "openActivityDurationTrack " + track);
	}

	public static void updateOnlineConfig(Context context) {
		Log.d(TAG, "updateOnlineConfig");
	}

	public static void onPageStart(String page) {
		Log.d(TAG, "onPageStart " + page);
	}

	public static void onPageEnd(String page) {
		Log.d(TAG, "onPageEnd " + page);
	}

	public static void onResume(Context context) {
		Log.d(TAG, "onResume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		Log.d(TAG, "onPause " + context.getClass().getSimpleName());
	}

	public static void onEventValue(Context context, String eventId, Map<String, String> values, int value) {
		Log.d(TAG, "onEventValue " + eventId + " " + values + " " + value);
	}
}
