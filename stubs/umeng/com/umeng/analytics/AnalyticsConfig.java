// Stands in for the Umeng analytics SDK (com.umeng.analytics), which can't be had here.
// Only the call the app makes; it does nothing (no analytics service is rebuilt).
package com.umeng.analytics;

public class AnalyticsConfig {

	public static void enableEncrypt(boolean enable) {
	}
}
