package com.pelletia.ledo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelletia.ledo.scene.SceneModifyView;
import com.pelletia.ledo.viwa.lamp.WhiteLampActivity;
import com.pelletia.ledo.util.Parameter;
import com.pelletia.ledo.util.SysTool;
import com.pelletia.viwa.ViwaHandle;
import com.pelletia.viwa.provider.LampDataInfo;
import com.pelletia.viwa.provider.LampScene;
import com.pelletia.viwa.provider.LampScenesManager;
import com.pelletia.viwa.provider.PlugDataInfo;
import com.pelletia.viwa.provider.ViwaDataInfo;
import com.selmemex.nikkeiluxxus.R;

/**
 * The scene jobs (steps/scenes_*.txt) against a gateway stand-in holding two or three devices
 * of each kind (groups_scenes.conf): the grid with its built-in scenes, applying a scene, and
 * adding, editing and deleting one.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SceneJobsTest {

	static {
		System.setProperty("viwa.light.conf",
				new File("src/test/resources/com/pelletia/ledo/groups_scenes.conf").getAbsolutePath());
	}

	private static final String GW = Devices.GW;
	private static final List<String> LAMPS = Arrays.asList("2500000001", "2500000002", "2600000001",
			"2600000002", "2600000003", "2700000001", "2700000002", "2700000003");

	@After
	public void tearDown() {
		AppStart.stop();
	}

	@Test
	public void gridShowsAddAllOnAllOffAndTheSevenBuiltInScenesMadeOnce() throws Exception {
		openScenes();
		assertEquals(Arrays.asList("Add", "All on", "All off", "Colorful", "Film", "Party", "Romantic", "Relax",
				"Sleep", "Candlelight dinner"), tiles());
		assertTrue(Devices.shows(AppStart.find("scene_main_item_pic", 2), R.drawable.scene_light_on));
		assertTrue(Devices.shows(AppStart.find("scene_main_item_pic", 3), R.drawable.scene_light_off));

		ArrayList<LampScene> scenes = LampScenesManager.getLampSceneWithVGID(AppStart.app(), GW);
		List<String> images = new ArrayList<String>();
		for (LampScene s : scenes) {
			images.add(s.getSceneImage());
			assertEquals(0, s.getSceneState());
			assertEquals(10, s.getSceneData().size());
		}
		assertEquals(SysTool.defaultSceneImageList(), images);

		// started again, the app makes them no second time
		openScenes();
		assertEquals(10, tiles().size());
		assertEquals(7, LampScenesManager.getLampSceneWithVGID(AppStart.app(), GW).size());
	}

	@Test
	public void applyingAScenePutsItsStatesOnTheDevicesAndAllOnAndAllOffSwitchEverything() throws Exception {
		openScenes();
		ArrayList<ViwaDataInfo> data = new ArrayList<ViwaDataInfo>();
		data.add(lamp("2600000001", "123456", "80"));
		data.add(plug("2100000002", 1));
		LampScenesManager.addLampScene(AppStart.app(), GW, "Reading", "film", 1, data);
		// the grid is read again when the tab shows again
		AppStart.tap("btnDevice");
		AppStart.tap("btnScene");

		// a built-in scene: its image's preset on every lamp, plugs on
		apply("Party");
		assertTrue(AppStart.waitFor("Scene applied.", 5));
		for (String id : LAMPS) {
			assertEquals(id, id.startsWith("25") ? "47ffffff" : "47009684", awaitState(id, id.startsWith("25") ? "47ffffff" : "47009684"));
		}
		assertEquals("01", awaitState("2100000002", "01"));

		// the presets follow the scene's image, not its place: Colorful deleted, Film is still Film
		AppStart.tap("scene_edit_btn");
		AppStart.tap("scene_main_edit", 1);
		assertTrue(AppStart.screenText().contains("Delete this scene?"));
		AppStart.button("OK");
		AppStart.tap("scene_edit_btn");
		assertFalse(tiles().contains("Colorful"));
		apply("Film");
		assertEquals("bca64516", awaitState("2600000002", "bca64516"));

		// a scene of the user's: its stored states
		apply("All off");
		assertEquals("00", awaitState("2100000002", "00"));
		apply("Reading");
		assertEquals("80123456", awaitState("2600000001", "80123456"));
		assertEquals("01", awaitState("2100000002", "01"));
		assertEquals("00", Devices.state("2600000002").substring(0, 2));

		apply("All on");
		for (String id : LAMPS) {
			assertEquals(id, "ffffffff", awaitState(id, "ffffffff"));
		}
		assertEquals("01", awaitState("2100000001", "01"));
		apply("All off");
		for (String id : LAMPS) {
			assertEquals(id, "00", awaitState(id, "00ffffff").substring(0, 2));
		}
		assertEquals("00", awaitState("2100000001", "00"));
		assertEquals("00", awaitState("2100000002", "00"));
	}

	@Test
	public void addingAndEditingASceneSavesItsNameImageDevicesAndTheirStatesThenDeletesIt() throws Exception {
		openScenes();
		AppStart.pick("scene_gridview", "Add");
		assertEquals(SceneModifyView.class, AppStart.topActivity().getClass());
		assertEquals(10, rowCount());
		AppStart.tap("scene_modify_ok");
		assertTrue(AppStart.screenText().contains("The scene name cannot be empty."));
		AppStart.button("Yes");
		AppStart.type("scene_modify_scene_name", "Party");
		AppStart.tap("scene_modify_ok");
		assertTrue(AppStart.screenText().contains("This scene name is already in use."));
		AppStart.button("Yes");
		AppStart.type("scene_modify_scene_name", "Evening");
		AppStart.tap("scene_modify_ok");
		assertTrue(AppStart.screenText().contains("There are no devices in this scene."));
		AppStart.button("Yes");

		// a built-in image
		AppStart.tap("select_img_btn");
		AppStart.tap("select_default");
		AppStart.pick("grid", String.valueOf(SysTool.getDefaultNativePic().indexOf("play")));
		// two devices ticked, each set on its own screen
		int lamp = modifyRows().indexOf("2600000001") + 1;
		int plug = modifyRows().indexOf("2100000002") + 1;
		tick(lamp, true);
		tick(plug, true);
		ListView list = (ListView) AppStart.find("scene_modify_light_list", 1);
		View row = list.getChildAt(0);
		edit(lamp);
		assertEquals(DragTextActivity.class, AppStart.topActivity().getClass());
		AppStart.seek("color_lamp_bright_seekbar", 0x33);
		assertEquals("33", awaitState("2600000001", "33").substring(0, 2));
		AppStart.back();
		// the list is rebuilt on the gateway's report of the change
		row = awaitRebuilt(list, row);
		edit(plug);
		boolean plugOn = Devices.shows(AppStart.find("plug_status_view", 1), R.drawable.white_lamp_on);
		AppStart.tap("plug_status_view");
		AppStart.back();
		awaitRebuilt(list, row);
		AppStart.tap("scene_modify_ok");

		assertTrue(tiles().contains("Evening"));
		LampScene evening = scene("Evening");
		assertEquals("play", evening.getSceneImage());
		assertEquals(1, evening.getSceneState());
		Map<String, ViwaDataInfo> saved = byId(evening.getSceneData());
		assertEquals(Arrays.asList("2100000002", "2600000001"), new ArrayList<String>(saved.keySet()));
		assertEquals("33", ((LampDataInfo) saved.get("2600000001")).getLampBright());
		assertEquals("play", ((LampDataInfo) saved.get("2600000001")).getImagePath());
		assertEquals(plugOn ? 0L : 1L, ((PlugDataInfo) saved.get("2100000002")).getPstate());

		// a built-in scene edited: renamed, one device unticked; the list still shows every device
		AppStart.tap("scene_edit_btn");
		AppStart.pick("scene_gridview", "Relax");
		assertEquals("Relax", ((TextView) AppStart.find("scene_modify_scene_name", 1)).getText().toString());
		assertTrue(((CheckBox) AppStart.find("scene_modify_light_select", 1)).isChecked());
		// a device unticked, then all ticked and unticked at once: the list keeps every device
		tick(3, false);
		AppStart.tap("scene_modify_light_check_all");
		AppStart.tap("scene_modify_light_check_all");
		// none is ticked, and so it stays when another phone sets a lamp and the report rebuilds the rows
		ListView rows = (ListView) AppStart.find("scene_modify_light_list", 1);
		View first = rows.getChildAt(0);
		int reports = GroupJobsTest.reports();
		ViwaHandle.SetLampState(GW, "2700000003", "ffd080", "40");
		AppStart.await("the report of the lamp", 10, () -> GroupJobsTest.reports() > reports && rows.getChildAt(0) != first);
		assertEquals(10, rowCount());
		AppStart.type("scene_modify_scene_name", "Calm");
		// a picture from the gallery, as far as the phone here offers one: the gallery's and then
		// the cropper's results are returned to the screen
		AppStart.tap("select_img_btn");
		AppStart.tap("select_album");
		Activity editor = AppStart.topActivity();
		shadowOf(editor).callOnActivityResult(2, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/internal/images/media/1")));
		AppStart.waitSeconds(0.2);
		shadowOf(editor).callOnActivityResult(3, Activity.RESULT_OK, new Intent().putExtra("data", ""));
		AppStart.waitSeconds(0.2);
		String photo = SysTool.currentImagePathNameString;
		assertTrue(photo, photo.matches("IMG_\\d{8}_\\d{6}\\.jpg"));
		// an unticked device's state can still be set
		edit(3);
		assertEquals(WhiteLampActivity.class, AppStart.topActivity().getClass());
		AppStart.back();
		tick(1, true);
		AppStart.tap("scene_modify_ok");
		LampScene calm = scene("Calm");
		assertEquals(1, calm.getSceneState());
		assertEquals(photo, calm.getSceneImage());
		assertEquals(Arrays.asList("2100000001"), new ArrayList<String>(byId(calm.getSceneData()).keySet()));

		// deleted after the confirmation (the grid is still in edit mode)
		AppStart.pick("scene_gridview", "Evening");
		AppStart.tap("scene_modify_delete_scene");
		assertTrue(AppStart.screenText().contains("Delete this scene?"));
		AppStart.button("Yes");
		assertFalse(tiles().contains("Evening"));
		assertEquals(null, scene("Evening"));
	}

	/** A gateway report while a finger is on a ticked device's edit button: the device stays ticked. */
	@Test
	public void aTickedDeviceStaysTickedWhenTheListIsRebuiltUnderTheFinger() throws Exception {
		openScenes();
		AppStart.pick("scene_gridview", "Add");
		int plug = modifyRows().indexOf("2100000002") + 1;
		tick(plug, true);
		ListView list = (ListView) AppStart.find("scene_modify_light_list", 1);
		View row = list.getChildAt(0);
		AppStart.press("scene_modify_light_edit", plug, () -> {
			// another phone sets a lamp: the gateway reports, and the list is rebuilt
			ViwaHandle.SetLampState(GW, "2700000003", "ffd080", "40");
			awaitRebuilt(list, row);
		});
		AppStart.type("scene_modify_scene_name", "Evening");
		AppStart.tap("scene_modify_ok");
		assertTrue(tiles().contains("Evening"));
		assertEquals(Arrays.asList("2100000002"), new ArrayList<String>(byId(scene("Evening").getSceneData()).keySet()));
	}

	// ------------------------------------------------------------------ helpers

	/**
	 * From the start: the intro skipped, and the gateway's guide when it comes (the first time),
	 * then the Scenes tab.
	 */
	private static void openScenes() throws Exception {
		AppStart.launch();
		if (AppStart.screenText().contains("first_escape_btn")) {
			AppStart.tap("first_escape_btn");
		}
		for (int i = 0; i < 150 && !AppStart.screenText().contains("btnScene"); i++) {
			if (AppStart.screenText().contains("skip_btn")) {
				AppStart.tap("skip_btn");
				AppStart.button("OK");
			}
			AppStart.waitSeconds(0.1);
		}
		AppStart.tap("btnScene");
		assertTrue(AppStart.waitFor("Candlelight dinner", 5) || AppStart.waitFor("scene_gridview", 1));
	}

	/** The tiles' texts, in the grid's order. */
	private static List<String> tiles() {
		GridView grid = (GridView) AppStart.find("scene_gridview", 1);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			texts.add(((TextView) grid.getChildAt(i).findViewById(R.id.scene_main_text)).getText().toString());
		}
		return texts;
	}

	/** How many devices the add or edit screen lists. */
	private static int rowCount() {
		return ((ListView) AppStart.find("scene_modify_light_list", 1)).getAdapter().getCount();
	}

	/** The device ids of the rows the add or edit screen shows, in its order. */
	private static List<String> modifyRows() {
		ListView list = (ListView) AppStart.find("scene_modify_light_list", 1);
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			ids.add(((TextView) list.getChildAt(i).findViewById(R.id.scene_modify_light_name)).getText().toString());
		}
		return ids;
	}

	/** The scene of that name as the app's database holds it, or null. */
	private static LampScene scene(String name) {
		ArrayList<LampScene> scenes = LampScenesManager.getLampSceneWithVGID(AppStart.app(), GW);
		if (scenes != null) {
			for (LampScene s : scenes) {
				if (s.getSceneName().equals(name)) {
					return s;
				}
			}
		}
		return null;
	}

	/** A scene's device data by device id, in id order. */
	private static Map<String, ViwaDataInfo> byId(List<ViwaDataInfo> data) {
		Map<String, ViwaDataInfo> map = new TreeMap<String, ViwaDataInfo>();
		for (ViwaDataInfo d : data) {
			map.put(d.getViwaid(), d);
		}
		return map;
	}

	private static LampDataInfo lamp(String id, String color, String bright) {
		LampDataInfo d = new LampDataInfo();
		d.setViwaid(id);
		d.setViwatype(SysTool.getViwaTypeWithID(id));
		d.setLampColor(color);
		d.setLampBright(bright);
		d.setLampFlicker("00");
		d.setImagePath("film");
		return d;
	}

	private static PlugDataInfo plug(String id, long state) {
		PlugDataInfo d = new PlugDataInfo();
		d.setViwaid(id);
		d.setViwatype(21);
		d.setPstate(state);
		d.setDelay(0L);
		return d;
	}

	/**
	 * Picks a scene on the grid and waits until the app has sent it (its wait dialog gone) and the
	 * gateway's report of the change has rebuilt the grid, which would lose a tap under way.
	 */
	private static void apply(String scene) {
		int reports = GroupJobsTest.reports();
		int rebuilds = gridRebuilds();
		AppStart.pick("scene_gridview", scene);
		AppStart.await(scene + " sent and the grid rebuilt on the gateway's report", 10,
				() -> GroupJobsTest.reports() > reports && gridRebuilds() - rebuilds >= GroupJobsTest.reports() - reports
						&& !AppStart.screenText().contains("Applying the scene"));
	}

	/** Ticks or unticks the n-th row of the add or edit screen, tapping again when the tap was lost (see tapUntil). */
	private static void tick(int n, boolean on) {
		tapUntil("scene_modify_light_select", n,
				() -> ((CheckBox) AppStart.find("scene_modify_light_select", n)).isChecked() == on);
	}

	/** Opens the n-th row's own screen from the add or edit screen, tapping again when the tap was lost. */
	private static void edit(int n) {
		Activity editor = AppStart.topActivity();
		tapUntil("scene_modify_light_edit", n, () -> AppStart.topActivity() != editor);
	}

	/**
	 * Taps the n-th view with that id until the tap has taken. Each gateway report builds the
	 * editor's rows anew, and a tap under way on a row that is replaced is lost, so a user taps
	 * again; while ticked devices flash, reports come every 0.4 s.
	 */
	private static void tapUntil(String target, int n, BooleanSupplier taken) {
		AppStart.await(target + " " + n + " tapped", 10, () -> {
			if (!taken.getAsBoolean()) {
				AppStart.tap(target, n);
			}
			return taken.getAsBoolean();
		});
	}

	/**
	 * Waits until the add or edit screen's rows are built anew from the gateway's report (a tap
	 * on a row under way would be lost), and returns the new first row.
	 */
	private static View awaitRebuilt(ListView list, View row) {
		AppStart.await("the rows rebuilt on the gateway's report", 10, () -> list.getChildAt(0) != row);
		return list.getChildAt(0);
	}

	/** How many times the device list has told the scene grid to rebuild (Parameter.UPDATE_SCENE_LIST). */
	private static int gridRebuilds() {
		return GroupJobsTest.broadcasts(i -> Parameter.UPDATE_SCENE_LIST.equals(i.getStringExtra(Parameter.DEVICE_BROADCAST)));
	}

	/** Waits (at most 5 s, the app running) until the device's state starts with the given text. */
	private static String awaitState(String id, String prefix) {
		String s = Devices.state(id);
		for (int i = 0; i < 50 && !s.startsWith(prefix); i++) {
			AppStart.waitSeconds(0.1);
			s = Devices.state(id);
		}
		return s;
	}
}
