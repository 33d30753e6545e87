package com.pelletia.ledo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import com.pelletia.viwa.ViwaHandle;
import com.pelletia.viwa.ViwaInfo;
import com.pelletia.viwa.ViwaLib;

/**
 * Settings job 8, the firmware update, from the start against the gateway stand-in's settings
 * (gateway version 5; plug 21 at 3, lamps 25, 26 and 27 at 4) and the vendor stand-in's offers
 * (gateway 105; plug 9, lamps 13). It leaves the stand-in on the new versions, so it has a JVM of
 * its own.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirmwareUpdateJobTest {

	private static final String GW = SettingsJobTest.GW;

	@After
	public void tearDown() {
		AppStart.stop();
	}

	/** The versions the gateway stand-in reports for its paired devices, by id. */
	private static Map<String, Integer> deviceVersions() {
		ViwaHandle.updateViwaVersion(GW);
		Map<String, Integer> versions = new HashMap<String, Integer>();
		for (ViwaInfo info : ViwaHandle.getViwaListDirect(GW)) {
			versions.put(info.getViwaID(), info.getViwaVersion());
		}
		return versions;
	}

	@Test
	public void newerFirmwareIsSentInChunksGatewayLastThenNothingIsNewer() throws Exception {
		SettingsJobTest.openSettings();
		AppStart.tap("txt_upgrade");
		AppStart.awaitShown("Update now?", 20);
		assertTrue(AppStart.screenText().contains(
				"\"Gateway needs an update.\\nCurrent version: 5\\nAvailable version: 105\""));
		AppStart.back();

		// the details: the gateway and each device type against the vendor's offers, all ready
		AppStart.tap("more_detail");
		String details = AppStart.screenText();
		assertEquals("UpdateDetailList", AppStart.topActivity().getClass().getSimpleName());
		for (String row : new String[] { "1000000001\"\n   TextView#update_list_item_old_version \"Current version: 5\"\n"
				+ "   TextView#update_list_item_new_version \"New version: 105\"",
				"2100000001\"\n   TextView#update_list_item_old_version \"Current version: 3\"\n"
						+ "   TextView#update_list_item_new_version \"New version: 9\"",
				"2500000001\"\n   TextView#update_list_item_old_version \"Current version: 4\"\n"
						+ "   TextView#update_list_item_new_version \"New version: 13\"" }) {
			assertTrue(details, details.contains(row));
		}
		assertTrue(details, details.contains("\"Ready\""));
		AppStart.back();

		AppStart.tap("txt_down_install");
		AppStart.awaitShown("Updating device: 2", 30);
		AppStart.awaitShown("Updating device: " + GW, 120);
		AppStart.awaitShown("All devices are up to date.", 60);

		assertEquals(105, ViwaLib.ViwaGetVgVersion(Long.parseLong(GW)));
		Map<String, Integer> versions = deviceVersions();
		assertEquals(Integer.valueOf(9), versions.get("2100000001"));
		assertEquals(Integer.valueOf(13), versions.get("2500000001"));
		assertEquals(Integer.valueOf(13), versions.get("2600000001"));
		assertEquals(Integer.valueOf(13), versions.get("2700000001"));

		// the rows tell each one done; then, opened again, nothing is newer
		AppStart.back();
		AppStart.tap("more_detail");
		details = AppStart.screenText();
		assertTrue(details, details.contains("\"Done\"") && !details.contains("\"Ready\""));
		AppStart.back();
		AppStart.tap("update_return");
		AppStart.tap("txt_upgrade");
		AppStart.awaitShown("The firmware is up to date.", 30);
	}
}
