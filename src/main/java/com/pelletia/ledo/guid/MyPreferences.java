package com.pelletia.ledo.guid;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers, per screen name, whether the one-time guide image has already been shown and
 * dismissed.
 */
public class MyPreferences {

	private static final String GUIDE_PREFERENCES = "guide_activity";

	public static boolean activityIsGuided(Context context, String name) {
		SharedPreferences preferences = context.getSharedPreferences(GUIDE_PREFERENCES,
				Context.MODE_PRIVATE);
		return preferences.getBoolean(name, false);
	}

	public static void setIsGuided(Context context, String name) {
		SharedPreferences.Editor editor = context.getSharedPreferences(GUIDE_PREFERENCES,
				Context.MODE_PRIVATE).edit();
		editor.putBoolean(name, true);
		editor.commit();
	}
}
