// Stands in for the Umeng analytics SDK (com.umeng.analytics), which can't be had here.
// Only the calls the app makes; they do nothing (no analytics service is rebuilt).
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void updateOnlineConfig(Context context) {
	}

	public static void onPageStart(String page) {
	}

	public static void onPageEnd(String page) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
