/*
 * Stand-in for the umeng analytics SDK (an outside service this machine cannot reach):
 * only the members the app calls. Events are kept in memory; no online parameter is set here.
 */
package com.umeng.analytics;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;

public class MobclickAgent {
	private static final List<String> events = new ArrayList<String>();

	public static void onEvent(Context context, String eventId) {
		synchronized (events) {
			events.add(eventId);
		}
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void updateOnlineConfig(Context context) {
	}

	/** The online parameter of that name: "" since none is set here. */
	public static String getConfigParams(Context context, String key) {
		return "";
	}
}
