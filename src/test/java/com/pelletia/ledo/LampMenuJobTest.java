package com.pelletia.ledo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import android.view.View;
import android.widget.TextView;

import com.pelletia.viwa.LampInfo;
import com.selmemex.nikkeiluxxus.R;

/**
 * A lamp's menu (steps/lamp_menu.txt), from a first start whose guide pairs the gateway
 * stand-in's waiting devices.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LampMenuJobTest {

	@After
	public void tearDown() {
		AppStart.stop();
	}

	@Test
	public void lampMenuRenamesSetsTheDefaultColourAndMakesAndCancelsAMasterLamp() throws Exception {
		// the guide pairs the second colour lamp that waits, then a group of both colour lamps
		AppStart.launch();
		AppStart.tap("first_escape_btn");
		assertTrue(AppStart.waitFor("next_btn", 10));
		AppStart.tap("next_btn");
		AppStart.tap("add_device_btn");
		AppStart.button("Add device");
		// the search runs about 16 s
		AppStart.waitSeconds(20);
		assertTrue(AppStart.screenText().contains("6 devices found"));
		AppStart.tap("next_btn");
		AppStart.tap("rename_device_skip_btn");
		AppStart.tap("netmode_skip_btn");
		assertTrue(AppStart.waitFor("TabMain", 10));
		AppStart.tab("Tab_Group");
		AppStart.tap("group_add_btn");
		AppStart.tap("Color lamp");
		AppStart.type("group_modify_name", "Hall");
		AppStart.tap("group_modify_light_check_all");
		AppStart.tap("group_modify_ok");

		// the group's menu makes the lamp with the best signal the master of the other
		AppStart.tap("Hall");
		AppStart.tap("opitionBt");
		AppStart.tap("Set as master lamp");
		AppStart.button("OK");
		assertTrue(AppStart.waitFor("Master lamp set.", 10));
		// the group's screen closes
		assertTrue(AppStart.waitFor("GroupMainView", 5));
		assertEquals("01", ((LampInfo) Devices.device("2600000001")).getLampMaster());
		AppStart.tab("Tab_Device_List");
		AppStart.await("2600000001 marked as master", 10, () -> Devices.row("2600000001").findViewById(R.id.light_view_item_master).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, Devices.row("2600000002").findViewById(R.id.light_view_item_master).getVisibility());

		// the master lamp's own menu cancels it, renames it and sets its power-on colour
		AppStart.tap("2600000001");
		AppStart.tap("opitionBt");
		AppStart.tap("Unlink lamps");
		assertTrue(AppStart.waitFor("Master lamp links removed.", 10));
		assertEquals("00", ((LampInfo) Devices.device("2600000001")).getLampMaster());
		AppStart.tap("opitionBt");
		AppStart.tap("Rename");
		AppStart.type("rename", "Hall lamp");
		AppStart.button("OK");
		assertEquals("Hall lamp", ((TextView) AppStart.find("titleShow", 1)).getText().toString());
		AppStart.tap("opitionBt");
		AppStart.tap("Set default color");
		AppStart.button("OK");
		assertTrue(AppStart.waitFor("Default color set.", 5));
		AppStart.back();
		assertEquals(View.GONE, Devices.row("Hall lamp").findViewById(R.id.light_view_item_master).getVisibility());
	}
}
