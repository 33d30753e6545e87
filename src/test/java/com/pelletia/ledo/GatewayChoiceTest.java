package com.pelletia.ledo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import com.pelletia.ledo.util.SysTool;

/**
 * Settings job 2, choosing the gateway, from the start with the gateway stand-in's settings of
 * gateways.conf (1000000001 and 1000000002 online, 1000000003 offline), which the stand-in reads
 * when the test's JVM loads it.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GatewayChoiceTest {

	static {
		System.setProperty("viwa.light.conf", "src/test/resources/com/pelletia/ledo/gateways.conf");
	}

	@After
	public void tearDown() {
		AppStart.stop();
	}

	private static String row(String id, String mac, String state, boolean ticked) {
		return "TextView#itemContent \"" + id + "\"\n   TextView#itemContentMac \"" + mac + "\"\n"
				+ "   TextView#itemStatus \"" + state + "\"\n"
				+ (ticked ? "   ImageView#choose_gateway_icon\n" : "   ImageView#itemImage\n");
	}

	@Test
	public void anotherOnlineGatewayChosenTakesItsConfigurationAndBecomesTheDefault() throws Exception {
		// from the start: the first gateway chosen on the list, its guide skipped, then the settings
		AppStart.launch();
		AppStart.tap("first_escape_btn");
		AppStart.awaitShown("1000000003", 25);
		AppStart.tap("1000000001");
		AppStart.awaitShown("skip_btn", 20);
		AppStart.tap("skip_btn");
		AppStart.button("OK");
		AppStart.awaitShown("group_setting_btn", 10);
		AppStart.tap("group_setting_btn");

		AppStart.tap("txt_select_gateway");
		AppStart.awaitShown("Select gateway", 5);
		String screen = AppStart.screenText();
		assertTrue(screen, screen.contains(row("1000000001", "00:1a:2b:3c:4d:01", "Online", true)));
		assertTrue(screen, screen.contains(row("1000000002", "00:1a:2b:3c:4d:02", "Online", false)));
		assertTrue(screen, screen.contains("TextView#itemContent \"1000000003\"\n"
				+ "   TextView#itemContentMac \"00:1a:2b:3c:4d:03\"\n   TextView#itemStatus \"Offline\""));

		// the other online gateway: the default at once, then its first-time guide (skipped)
		AppStart.tap("1000000002");
		assertEquals("1000000002", SysTool.getCurrentGatewayID(AppStart.app()));
		AppStart.awaitShown("skip_btn", 10);
		AppStart.tap("skip_btn");
		AppStart.button("OK");
		assertEquals("SettingActivity", AppStart.topActivity().getClass().getSimpleName());
		assertTrue(SysTool.GatewayIsConfig(AppStart.app(), "1000000002"));
		assertTrue(SysTool.isGwOnline(AppStart.app()));

		AppStart.tap("txt_select_gateway");
		AppStart.awaitShown("Select gateway", 5);
		screen = AppStart.screenText();
		assertTrue(screen, screen.contains(row("1000000001", "00:1a:2b:3c:4d:01", "Online", false)));
		assertTrue(screen, screen.contains(row("1000000002", "00:1a:2b:3c:4d:02", "Online", true)));
	}
}
