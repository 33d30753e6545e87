package com.pelletia.ledo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import android.widget.TextView;

import com.pelletia.ledo.util.SysTool;
import com.pelletia.ledo.wifiplug.ConfigWifiPlugActivity;
import com.pelletia.ledo.wifiplug.WifiPlugActivity;
import com.pelletia.viwa.WifiPlugInfo;
import com.selmemex.nikkeiluxxus.R;

/**
 * The Wi-Fi plugs of the gateway stand-in: the one already on the network from the device list
 * (steps/wifi_plug.txt), and setting up the one that waits (steps/wifi_plug_setup.txt). The screen's
 * test runs first: the stand-in, loaded once a JVM, keeps the plug that the setup puts on the router.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WifiPlugJobTest {

	@After
	public void tearDown() {
		AppStart.stop();
	}

	@Test
	public void wifiPlugScreenSwitchesThePlug() throws Exception {
		Devices.openDeviceList();
		boolean on = !Devices.wifiPlug(3000000001L).getWifiPlugState().equals("00000000");
		AppStart.tap("3000000001");
		assertEquals(WifiPlugActivity.class, AppStart.topActivity().getClass());
		assertEquals("3000000001", ((TextView) AppStart.find("wifi_plug_title", 1)).getText().toString());

		AppStart.tap("wifi_plug_status_view");
		assertTrue(Devices.shows(AppStart.find("wifi_plug_status_view", 1), on ? R.drawable.white_lamp_off : R.drawable.white_lamp_on));
		assertTrue(waitForState(on ? "00000000" : "00000001"));
		AppStart.waitSeconds(1.5);
		AppStart.tap("wifi_plug_status_view");
		assertTrue(waitForState(on ? "00000001" : "00000000"));

		// the screen's rename answers that a Wi-Fi plug's name cannot be changed
		AppStart.tap("wifi_plug_rename");
		assertTrue(AppStart.toasts().contains("it not support now"));
		AppStart.back();
		assertTrue(AppStart.screenText().contains("LightListView"));

		// on the tabs, the waiting plug's access point in range: the tabs' prompt opens its setup
		AppStart.plugAp(true, null);
		AppStart.awaitShown("The Wi-Fi socket is not set up yet. Set it up now?", 20);
		AppStart.button("OK");
		AppStart.awaitShown("btn_ok", 10);
		assertEquals(ConfigWifiPlugActivity.class, AppStart.topActivity().getClass());
	}

	@Test
	public void wifiPlugSetupJoinsTheRouterWithTheRightPasswordOnly() throws Exception {
		assertNull(Devices.wifiPlug(3000000002L));
		AppStart.launch();
		AppStart.plugAp(true, null);
		AppStart.tap("first_escape_btn");
		assertTrue(AppStart.waitFor("btn_ok", 15));
		assertEquals(ConfigWifiPlugActivity.class, AppStart.topActivity().getClass());

		pickHomeNet();
		AppStart.type("config_wifi_passwd", "wrongpass");
		AppStart.tap("btn_ok");
		assertTrue(AppStart.waitFor("The password for HomeNet is wrong", 60));
		assertNull(Devices.wifiPlug(3000000002L));
		AppStart.button("OK");

		// back to the start, which opens the setup again while the plug's access point is there
		AppStart.back();
		assertTrue(AppStart.waitFor("btn_ok", 15));
		pickHomeNet();
		assertEquals("", ((TextView) AppStart.find("config_wifi_passwd", 1)).getText().toString());
		AppStart.type("config_wifi_passwd", "homenet123");
		AppStart.tap("static_radio_button");
		AppStart.type("wifi_plug_ipedit", "192.168.1.50");
		AppStart.type("wifi_plug_maskedit", "255.255.255.0");
		AppStart.type("wifi_plug_gatewayedit", "192.168.1.1");
		AppStart.type("wifi_plug_dnsedit", "192.168.1.1");
		AppStart.tap("btn_ok");
		assertTrue(AppStart.waitFor("The Wi-Fi socket is now connected to your Wi-Fi network.", 60));

		WifiPlugInfo plug = Devices.wifiPlug(3000000002L);
		assertNotNull(plug);
		assertEquals("192.168.1.50", plug.getWifiPlugIP());
		assertEquals("homenet123", SysTool.getWifiKey(AppStart.app(), "HomeNet"));

		// the access point gone, back to the start: it takes the plug, found by its MAC, as the
		// gateway, which has no password, and the tabs list the plug
		AppStart.button("OK");
		AppStart.plugAp(false, null);
		AppStart.back();
		AppStart.awaitShown("skip_btn", 20);
		AppStart.tap("skip_btn");
		AppStart.button("OK");
		AppStart.awaitShown("TabMain", 10);
		AppStart.tap("btnDevice");
		AppStart.awaitShown("3000000002", 10);
	}

	/** Picks the router's network from the list the setup screen offers. */
	private static void pickHomeNet() {
		AppStart.tap("config_wifi_select_wifi_ssid");
		AppStart.tap("HomeNet");
		assertEquals("HomeNet", ((TextView) AppStart.find("wifi_plug_select_wifi_ssid_name", 1)).getText().toString());
	}

	/** Whether the Wi-Fi plug 3000000001 has that state in the stand-in within 3 s. */
	private static boolean waitForState(String state) {
		for (int i = 0; i < 30; i++) {
			if (Devices.wifiPlug(3000000001L).getWifiPlugState().equals(state)) {
				return true;
			}
			AppStart.waitSeconds(0.1);
		}
		return false;
	}
}
