// Stand-in for the Umeng analytics client (com.umeng.analytics.MobclickAgent): only the static
// calls QuickBox makes, each doing nothing. Written from the callers, not from the library.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	private MobclickAgent() {
	}

	public static void setSessionContinueMillis(long millis) {
	}

	public static void openActivityDurationTrack(boolean track) {
	}

	public static void updateOnlineConfig(Context context) {
	}

	public static void onPageStart(String page) {
	}

	public static void onPageEnd(String page) {
	}

	/**
	 * Umeng's client starts timing a session here; this stub keeps no state.
	 */
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
