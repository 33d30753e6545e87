package com.pelletia.ledo.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

import com.pelletia.ledo.util.SysTool;
import com.pelletia.viwa.AppStoreActivity;
import com.pelletia.viwa.ViwaHandle;
import com.pelletia.viwa.provider.Viwa;
import com.selmemex.nikkeiluxxus.R;

/**
 * The rules the settings jobs rest on, against the gateway stand-in's settings (gateway
 * 1000000001) and the vendor web stand-in (its app list page at version 3): the gateway's
 * 62-digit settings read into the network screen and written back from it, and the app list's
 * version compared with the one the phone has seen.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SettingRulesTest {

	private static final String GW = "1000000001";
	private static final String ZEROS = "000000000000";
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Viwa.setAuthority(context.getPackageName());
		SysTool.saveDefaultGateway(context, GW);
	}

	@After
	public void tearDown() {
		vendorweb.VendorWebServer.stop();
	}

	/** Runs the main looper while real time passes until the condition holds. */
	private static void idleUntil(String what, double seconds, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail(what + " within " + seconds + " s");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	private static String text(ActivityController<?> c, int id) {
		return ((EditText) c.get().findViewById(id)).getText().toString();
	}

	@Test
	public void networkSettingsReadFromAndWrittenAsTheGatewaysSixtyTwoDigits() throws Exception {
		// a gateway with the password 012345 (stored by the phone as the number 12345), WAN
		// allowed, a static address
		String config = "012345012345" + "1" + "0" + "192168001020" + "255255255000" + "192168001001"
				+ "008008008008";
		assertEquals(0, ViwaHandle.SetLampConfig(GW, "0", config));
		ViwaHandle.setPasswordIntoDevice(GW, 12345, 0);
		SysTool.saveGatewayDb(context, GW, "12345");
		try {
			final ActivityController<OpitionIPSetDialog> c = Robolectric.buildActivity(OpitionIPSetDialog.class).setup();
			idleUntil("the addresses shown", 10, new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return text(c, R.id.ipedit).length() > 0;
				}
			});
			assertTrue(((CompoundButton) c.get().findViewById(R.id.staticIP)).isChecked());
			assertEquals("192.168.1.20", text(c, R.id.ipedit));
			assertEquals("255.255.255.0", text(c, R.id.maskedit));
			assertEquals("192.168.1.1", text(c, R.id.gatewayedit));
			assertEquals("8.8.8.8", text(c, R.id.dnsedit));

			// automatic addresses saved: the six-digit keys, the WAN flag kept, DHCP, zeros
			c.get().findViewById(R.id.autoIP).performClick();
			View save = c.get().findViewById(R.id.ip_setting_save);
			save.performClick();
			final String expected = "012345012345" + "1" + "1" + ZEROS + ZEROS + ZEROS + ZEROS;
			idleUntil("the gateway holding " + expected, 10, new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return expected.equals(ViwaHandle.GetLampConfig(GW));
				}
			});
			c.pause().stop().destroy();
		} finally {
			// the stand-in's settings as they were: no password, DHCP, its loopback addresses
			ViwaHandle.SetLampConfig(GW, "0", "000000000000" + "1" + "1" + "127000000001" + "255000000000"
					+ "127000000001" + "127000000001");
			ViwaHandle.setPasswordIntoDevice(GW, 0, 0);
		}
	}

	@Test
	public void theAppListsVersionIsNewerOnlyAsALargerNumber() throws Exception {
		vendorweb.VendorWebServer.start();
		// seen 10 (newer than the page's 3, though "10" sorts before "3"), then 2, then 3
		String[] seen = { "10", "2", "3" };
		int[] badge = { View.GONE, View.VISIBLE, View.GONE };
		for (int i = 0; i < seen.length; i++) {
			AppStoreActivity.updateAppStoreVerion(context, seen[i]);
			// the page is read when the screen shows; the badge is marked unset until then
			final ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class).create();
			final View logo = c.get().findViewById(R.id.setting_main_app_store_logo);
			final int expected = badge[i];
			logo.setVisibility(View.INVISIBLE);
			c.start().resume().visible();
			idleUntil("the badge " + (expected == View.GONE ? "hidden" : "shown") + " after " + seen[i], 20,
					new Callable<Boolean>() {
						@Override
						public Boolean call() {
							return logo.getVisibility() != View.INVISIBLE;
						}
					});
			assertEquals(seen[i], expected, logo.getVisibility());
			c.pause().stop().destroy();
		}
	}
}
