/*
 * Drives the app from launch through the gateway list against gateways.conf. The first launch
 * checks that each of the three gateways shows its MAC and online state, and that back followed by
 * OK closes the app and stops the LightServer service. A second launch taps an online gateway and
 * skips its guide to reach the tabs. That gateway must then be the current one, marked as
 * configured, and stored in the database with its MAC.
 */
package com.pelletia.ledo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import com.pelletia.ledo.util.SysTool;
import com.pelletia.viwa.GateWayInfo;
import com.pelletia.viwa.provider.GateWayManager;

/**
 * Job 3 from the start, with the gateway stand-in's settings of gateways.conf (two gateways
 * online, one offline), which the stand-in reads when the test's JVM loads it.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GatewayListTest {

	static {
		// The path is relative, so it resolves against the working directory the tests run in.
		System.setProperty("viwa.light.conf", "src/test/resources/com/pelletia/ledo/gateways.conf");
	}

	@After
	public void tearDown() {
		// JUnit runs this after a failed test too, so a failure doesn't leave the app running for
		// the next test.
		AppStart.stop();
	}

	@Test
	public void gatewaysListedBackLeavesAndATappedOneOpensTheTabs() throws Exception {
		AppStart.launch();
		AppStart.tap("first_escape_btn");
		// Waits up to 25 s for the offline gateway's row before the screen is read.
		assertTrue(AppStart.waitFor("1000000003", 25));
		String screen = AppStart.screenText();
		assertTrue(screen.contains("GatewayListActivity"));
		assertTrue(screen.contains("\"1000000001\"\n   TextView#gateway_list_item_mac \"00:1a:2b:3c:4d:01\"\n"
				+ "   TextView#gateway_list_item_status \"Online\""));
		assertTrue(screen.contains("\"1000000002\"\n   TextView#gateway_list_item_mac \"00:1a:2b:3c:4d:02\"\n"
				+ "   TextView#gateway_list_item_status \"Online\""));
		assertTrue(screen.contains("\"1000000003\"\n   TextView#gateway_list_item_mac \"00:1a:2b:3c:4d:03\"\n"
				+ "   TextView#gateway_list_item_status \"Offline\""));

		// Back on the list asks for confirmation, and OK leaves with no activity on top and
		// LightServer stopped.
		AppStart.back();
		AppStart.button("OK");
		assertNull(AppStart.topActivity());
		assertFalse(AppStart.serviceRunning("LightServer"));

		AppStart.launch();
		assertTrue(AppStart.waitFor("1000000003", 25));
		AppStart.tap("1000000002");
		assertTrue(AppStart.waitFor("skip_btn", 20));
		assertEquals("1000000002", SysTool.getCurrentGatewayID(AppStart.app()));
		AppStart.tap("skip_btn");
		AppStart.button("OK");
		assertTrue(AppStart.waitFor("TabMain", 10));
		assertEquals(Arrays.asList("AnimationActivity", "SplashActivity", "GatewayListActivity",
				"GuidMainActivity", "TabMain"), AppStart.history());
		assertEquals("1000000002", SysTool.getCurrentGatewayID(AppStart.app()));
		assertTrue(SysTool.GatewayIsConfig(AppStart.app(), "1000000002"));
		// get(0) needs at least one gateway row in the database; here it must be the one that was
		// chosen.
		GateWayInfo stored = GateWayManager.getGateWayFromDB(AppStart.app()).get(0);
		assertEquals("00:1a:2b:3c:4d:02", stored.getMacAddress());
	}
}
