package com.pelletia.ledo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/**
 * Job 5 from the start, with the gateway stand-in's settings of no_gateway.conf (only the
 * router), which the stand-in reads when the test's JVM loads it.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NoGatewayTest {

	static {
		System.setProperty("viwa.light.conf", "src/test/resources/com/pelletia/ledo/no_gateway.conf");
	}

	@After
	public void tearDown() {
		AppStart.stop();
	}

	@Test
	public void noGatewayTipSearchesAgainAndQuits() throws Exception {
		AppStart.launch();
		AppStart.tap("first_escape_btn");
		assertTrue(AppStart.waitFor("No gateway found. Search again?", 30));
		assertEquals("LampTipDialog", AppStart.topActivity().getClass().getSimpleName());

		// retry closes the tip and searches again, which, finding nothing, shows a second tip
		AppStart.tap("retry");
		assertTrue(AppStart.waitFor("No gateway found. Search again?", 30));
		assertEquals(2, Collections.frequency(AppStart.history(), "LampTipDialog"));

		AppStart.tap("cancle");
		assertNull(AppStart.topActivity());
		assertFalse(AppStart.serviceRunning("LightServer"));
	}
}
