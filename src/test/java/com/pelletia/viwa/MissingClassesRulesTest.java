package com.pelletia.viwa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import com.selmemex.nikkeiluxxus.R;
import com.pelletia.ledo.guid.MyPreferences;
import com.pelletia.ledo.scene.SceneMainView;
import com.pelletia.ledo.setting.SettingActivity;
import com.pelletia.viwa.superplug.SuperPlugWeekInfo;

/**
 * Rules of classes the first commit lacked: the week of a plug's weekly reading, the resource
 * lookup by name, the guide shown once per screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MissingClassesRulesTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void weeklyReadingTakesTheWeekOfItsDate() {
		Locale before = Locale.getDefault();
		Locale.setDefault(Locale.US);
		try {
			// the month counts from 1 (GetSuperPlugThread passes Calendar.MONTH + 1)
			assertEquals(10, new SuperPlugWeekInfo(2015, 3, 2, 7).getWeek());
			// the week that holds 1 January is week 1, even on its December days
			assertEquals(1, new SuperPlugWeekInfo(2014, 12, 29, 7).getWeek());
		} finally {
			Locale.setDefault(before);
		}
	}

	@Test
	public void resourceIdByTypeAndName() {
		// as AppStoreActivity finds its layout and views
		assertEquals(R.layout.pelletia_common_app_store_view,
				MResource.getIdByName(context, "layout", "pelletia_common_app_store_view"));
		assertEquals(R.id.app_store_webview, MResource.getIdByName(context, "id", "app_store_webview"));
		assertEquals(0, MResource.getIdByName(context, "string", "app_store_webview"));
	}

	@Test
	public void guideShownOncePerScreen() {
		String scenes = SceneMainView.class.getName();
		String settings = SettingActivity.class.getName();
		assertFalse(MyPreferences.activityIsGuided(context, scenes));
		MyPreferences.setIsGuided(context, scenes);
		assertTrue(MyPreferences.activityIsGuided(context, scenes));
		assertFalse(MyPreferences.activityIsGuided(context, settings));
		assertFalse(MyPreferences.activityIsGuided(context, "setting"));
	}
}
