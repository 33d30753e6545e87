package com.pelletia.ledo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.pelletia.ledo.viwa.lamp.WarmLampActivity;
import com.pelletia.ledo.viwa.lamp.WhiteLampActivity;
import com.pelletia.ledo.viwa.plug.PlugActivity;
import com.pelletia.viwa.LightServer;
import com.pelletia.viwa.provider.LampDataInfo;
import com.pelletia.viwa.provider.LampGroup;
import com.pelletia.viwa.provider.LampGroupManager;
import com.selmemex.nikkeiluxxus.R;

/**
 * The group jobs (steps/groups_*.txt) against a gateway stand-in holding two or three devices
 * of each kind (groups_scenes.conf): the list and its switches, adding, editing and deleting a
 * group, and opening a group on its device screen.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupJobsTest {

	static {
		System.setProperty("viwa.light.conf",
				new File("src/test/resources/com/pelletia/ledo/groups_scenes.conf").getAbsolutePath());
	}

	private static final String GW = Devices.GW;

	@After
	public void tearDown() {
		AppStart.stop();
	}

	@Test
	public void listShowsTheGatewaysGroupsAndTheirSwitchesSwitchEveryDevice() throws Exception {
		addGroup(GW, "Lamps", 26, "2600000001", "2600000002");
		addGroup(GW, "Plugs", 21, "2100000001", "2100000002");
		addGroup("1000000009", "Elsewhere", 26, "2600000009");
		openGroups();

		AppStart.await("Lamps and Plugs listed", 10, () -> new HashSet<String>(Arrays.asList("Lamps", "Plugs")).equals(new HashSet<String>(rowNames())));
		// a switch shows the state of the group's first device the gateway lists
		boolean lampsOn = !bright("2600000001").equals("00");
		boolean plugsOn = Devices.state("2100000001").equals("01");
		assertTrue(Devices.shows(status("Lamps"), lampsOn ? R.drawable.plug_state_on : R.drawable.plug_state_off));
		assertTrue(Devices.shows(status("Plugs"), plugsOn ? R.drawable.plug_state_on : R.drawable.plug_state_off));

		// the switch turns every device of the group off, then on again
		for (int i = 0; i < 2; i++) {
			boolean on = !bright("2600000002").equals("00");
			tapAndAwaitReport("group_main_light_status", rowNames().indexOf("Lamps") + 1);
			String expected = on ? "00" : "ff";
			assertTrue(awaitBright("2600000001", expected) && awaitBright("2600000002", expected));
			AppStart.await("the Lamps switch " + (on ? "off" : "on"), 5, () -> Devices.shows(status("Lamps"), on ? R.drawable.plug_state_off : R.drawable.plug_state_on));
			AppStart.await("the Lamps group stored at " + expected, 5, () -> expected.equals(((LampDataInfo) group("Lamps").getGroupViwaDataInfo()).getLampBright()));
		}
		for (int i = 0; i < 2; i++) {
			String expected = plugsOn ? "00" : "01";
			tapAndAwaitReport("group_main_light_status", rowNames().indexOf("Plugs") + 1);
			assertEquals(expected, Devices.awaitState("2100000001", expected, 3));
			assertEquals(expected, Devices.awaitState("2100000002", expected, 3));
			AppStart.await("the Plugs switch " + (plugsOn ? "off" : "on"), 5, () -> Devices.shows(status("Plugs"), expected.equals("00") ? R.drawable.plug_state_off : R.drawable.plug_state_on));
			plugsOn = !plugsOn;
		}
	}

	@Test
	public void addingAGroupAsksItsTypeRefusesBadInputBlinksTheTickedLampsAndSaves() throws Exception {
		addGroup(GW, "Lamps", 26, "2600000001");
		openGroups();
		String before1 = Devices.state("2700000001");
		String before2 = Devices.state("2700000002");
		AppStart.tap("group_add_btn");
		// the gateway holds several kinds: the type is asked, and the list shows that kind
		assertTrue(AppStart.screenText().contains("Choose the device type for this group"));
		AppStart.tap("Warm lamp");
		assertEquals(Arrays.asList("2700000001", "2700000002", "2700000003"), modifyRows());

		AppStart.tap("group_modify_ok");
		assertTrue(AppStart.screenText().contains("The group name cannot be empty."));
		AppStart.button("Yes");
		AppStart.type("group_modify_name", "Lamps");
		AppStart.tap("group_modify_ok");
		assertTrue(AppStart.screenText().contains("This group name is already in use."));
		AppStart.button("Yes");
		AppStart.type("group_modify_name", "Desk lamps");
		AppStart.tap("group_modify_ok");
		assertTrue(AppStart.screenText().contains("Please select at least one device."));
		AppStart.button("Yes");

		// ticked one by one, the ticked lamps blink, then come back as they were
		AppStart.tap("group_modify_light_check", 1);
		AppStart.waitSeconds(1);
		AppStart.tap("group_modify_light_check", 2);
		assertTrue(awaitBright("2700000001", "19") && awaitBright("2700000002", "19"));
		assertEquals(before1, Devices.awaitState("2700000001", before1, 6));
		assertEquals(before2, Devices.awaitState("2700000002", before2, 6));
		// all ticked at once, then one unticked
		AppStart.tap("group_modify_light_check_all");
		AppStart.tap("group_modify_light_check", 3);
		AppStart.tap("group_modify_light_check", 3);
		AppStart.tap("group_modify_light_check", 2);
		AppStart.tap("group_modify_ok");

		AppStart.await("Desk lamps listed", 10, () -> rowNames().contains("Desk lamps"));
		LampGroup g = group("Desk lamps");
		assertEquals(27, g.getGroud_type());
		assertEquals(new HashSet<String>(Arrays.asList("2700000001", "2700000003")), new HashSet<String>(g.getLamp_list()));
		assertEquals(2, g.getGroup_num());
	}

	@Test
	public void editingAGroupRenamesItChangesItsDevicesAndDeletesItAfterTheConfirmation() throws Exception {
		addGroup(GW, "Whites", 25, "2500000001");
		openGroups();
		AppStart.tap("group_main_light_edit");
		assertEquals("White lamp", ((TextView) AppStart.find("group_modify_title", 1)).getText().toString());
		assertEquals(Arrays.asList("2500000001", "2500000002"), modifyRows());
		assertTrue(((CheckBox) AppStart.find("group_modify_light_check", 1)).isChecked());
		assertFalse(((CheckBox) AppStart.find("group_modify_light_check", 2)).isChecked());

		AppStart.type("group_modify_name", "Hall");
		AppStart.tap("group_modify_light_check", 2);
		AppStart.tap("group_modify_ok");
		AppStart.await("only Hall listed", 10, () -> rowNames().equals(Arrays.asList("Hall")));
		LampGroup g = group("Hall");
		assertEquals(new HashSet<String>(Arrays.asList("2500000001", "2500000002")), new HashSet<String>(g.getLamp_list()));
		assertEquals(2, g.getGroup_num());

		// a member unticked stays so when the app comes back to the editor, and is saved out
		AppStart.tap("group_main_light_edit");
		View row = AppStart.find("group_modify_light_check", 1);
		AppStart.tap("group_modify_light_check", 1);
		AppStart.home();
		AppStart.await("the rows built again", 10, () -> AppStart.find("group_modify_light_check", 1) != row);
		assertFalse(((CheckBox) AppStart.find("group_modify_light_check", 1)).isChecked());
		AppStart.tap("group_modify_ok");
		AppStart.await("Hall holds 2500000002 alone", 10, () -> Arrays.asList("2500000002").equals(group("Hall").getLamp_list()));

		AppStart.tap("group_main_light_edit");
		AppStart.tap("group_modify_delete");
		AppStart.button("Cancel");
		AppStart.tap("group_modify_delete");
		assertTrue(AppStart.screenText().contains("Delete this group?"));
		AppStart.button("OK");
		AppStart.await("no group listed", 10, () -> rowNames().equals(new ArrayList<String>()));
		assertNull(LampGroupManager.getLampGroupWithVGID(AppStart.app(), GW));
	}

	@Test
	public void openingAGroupShowsItsKindsScreenWhoseChangesReachEveryDevice() throws Exception {
		addGroup(GW, "Plugs", 21, "2100000001", "2100000002");
		addGroup(GW, "Whites", 25, "2500000001", "2500000002");
		addGroup(GW, "Colours", 26, "2600000001", "2600000002");
		addGroup(GW, "Warms", 27, "2700000001", "2700000002");
		addGroup(GW, "Mixed", 21, "2100000001", "2600000001");
		openGroups();

		// a group of several kinds has no screen: the list stays
		AppStart.pick("group_main_list", "Mixed");
		assertEquals(TabMain.class, AppStart.topActivity().getClass());

		openGroup("Whites", WhiteLampActivity.class, "white_lamp_title");
		AppStart.seek("white_lamp_bright_seekbar", 0x30);
		assertTrue(awaitBright("2500000001", "30") && awaitBright("2500000002", "30"));
		AppStart.tap("white_lamp_return");
		assertEquals("30", ((LampDataInfo) group("Whites").getGroupViwaDataInfo()).getLampBright());

		openGroup("Colours", DragTextActivity.class, "titleShow");
		AppStart.seek("color_lamp_bright_seekbar", 0x50);
		assertTrue(awaitBright("2600000001", "50") && awaitBright("2600000002", "50"));
		AppStart.back();

		openGroup("Warms", WarmLampActivity.class, "warm_title");
		AppStart.seek("warm_lamp_bright_seekbar", 0x70);
		assertTrue(awaitBright("2700000001", "70") && awaitBright("2700000002", "70"));
		AppStart.back();

		openGroup("Plugs", PlugActivity.class, "plug_title");
		// the switch turns the plugs to the other state than the one it shows
		String expected = Devices.shows(AppStart.find("plug_status_view", 1), R.drawable.white_lamp_on) ? "00" : "01";
		AppStart.tap("plug_status_view");
		assertEquals(expected, Devices.awaitState("2100000001", expected, 3));
		assertEquals(expected, Devices.awaitState("2100000002", expected, 3));
		AppStart.back();
	}

	// ------------------------------------------------------------------ helpers

	/**
	 * A group stored on an earlier run of the app (its provider created first, as the phone does
	 * when the app's process starts).
	 */
	private static void addGroup(String gw, String name, int type, String... ids) {
		RuntimeEnvironment.getApplication().getContentResolver()
				.acquireContentProviderClient(RuntimeEnvironment.getApplication().getPackageName()).release();
		LampGroupManager.addLampGroup(RuntimeEnvironment.getApplication(), gw, name,
				new ArrayList<String>(Arrays.asList(ids)), type, null);
	}

	/** The group of that name on the gateway, as the app's database holds it, or null. */
	private static LampGroup group(String name) {
		ArrayList<LampGroup> groups = LampGroupManager.getLampGroupWithVGID(AppStart.app(), GW);
		if (groups != null) {
			for (LampGroup g : groups) {
				if (g.getGroup_name().equals(name)) {
					return g;
				}
			}
		}
		return null;
	}

	/** From the start: the intro and the guide skipped, then the Groups tab. */
	private static void openGroups() throws Exception {
		AppStart.launch();
		AppStart.tap("first_escape_btn");
		assertTrue(AppStart.waitFor("skip_btn", 10));
		AppStart.tap("skip_btn");
		AppStart.button("OK");
		assertTrue(AppStart.waitFor("btnGroup", 10));
		AppStart.tap("btnGroup");
		assertTrue(AppStart.waitFor("group_main_list", 5));
	}

	/**
	 * Taps the n-th view of that name, then waits until the gateway's report of the change has
	 * reached the app, so that the screens have rebuilt their rows before the next tap.
	 */
	private static void tapAndAwaitReport(String name, int n) {
		int before = reports();
		AppStart.tap(name, n);
		awaitReport(before);
	}

	/** Waits (at most 3 s, the app running) until a report has come since the count given. */
	static void awaitReport(int before) {
		for (int i = 0; i < 30 && reports() == before; i++) {
			AppStart.waitSeconds(0.1);
		}
		AppStart.waitSeconds(0.2);
	}

	/** How many device list reports (LightServer.VIWALIST_UPDATE) the app has broadcast. */
	static int reports() {
		return broadcasts(i -> LightServer.VIWALIST_UPDATE.equals(i.getAction()));
	}

	/** How many of the broadcasts the app has sent are of that kind. */
	static int broadcasts(Predicate<Intent> which) {
		int n = 0;
		for (Intent i : shadowOf(AppStart.app()).getBroadcastIntents()) {
			if (which.test(i)) {
				n++;
			}
		}
		return n;
	}

	/** The lamp's brightness as the gateway lists it. */
	private static String bright(String id) {
		return Devices.state(id).substring(0, 2);
	}

	/** Whether the lamp's brightness becomes that one within 3 s, the app running. */
	private static boolean awaitBright(String id, String expected) {
		for (int i = 0; i < 30 && !bright(id).equals(expected); i++) {
			AppStart.waitSeconds(0.1);
		}
		return bright(id).equals(expected);
	}

	/** The names the group list shows, in its order. */
	private static List<String> rowNames() {
		ListView list = (ListView) AppStart.find("group_main_list", 1);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.group_main_light_name)).getText().toString());
		}
		return names;
	}

	/** Opens the group from the list: its kind's screen shows, in group mode, with the group's name. */
	private static void openGroup(String name, Class<?> screen, String title) {
		AppStart.pick("group_main_list", name);
		assertEquals(screen, AppStart.topActivity().getClass());
		assertEquals(name, ((TextView) AppStart.find(title, 1)).getText().toString());
	}

	/** The device ids the add or edit screen lists, in its order. */
	private static List<String> modifyRows() {
		ListView list = (ListView) AppStart.find("group_modify_light_list", 1);
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			ids.add(((TextView) list.getChildAt(i).findViewById(R.id.group_modify_light_id)).getText().toString());
		}
		return ids;
	}

	/** The switch of the group's row. */
	private static View status(String name) {
		return AppStart.find("group_main_light_status", rowNames().indexOf(name) + 1);
	}
}
