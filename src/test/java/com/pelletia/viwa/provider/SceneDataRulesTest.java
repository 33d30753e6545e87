/*
 * Stores scenes through LampScenesManager, reads them back by gateway id, and checks each field of
 * a lamp and a plug after the round trip. A second test imports three scenes with
 * AddNotExistLampScene. A scene whose gateway id and name match a stored one keeps its stored
 * devices, while the others are added. The lamp helper takes the type from the first two digits of
 * the id.
 */
package com.pelletia.viwa.provider;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import android.content.Context;

/**
 * A scene's devices as the scene table stores them (JSON text in scene_data) and reads them
 * back, and the import of scenes from another phone, which adds only the scenes not stored yet.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SceneDataRulesTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// the phone creates the app's provider as its process starts
		context.getContentResolver().acquireContentProviderClient(context.getPackageName()).release();
	}

	@Test
	public void everyFieldOfALampAndAPlugIsReadBackAsStored() {
		// The lamp helper sets this same text as each lamp's image path, so the scene image and
		// the lamp's path are checked against one value.
		LampScenesManager.addLampScene(context, "1000000001", "Evening", "IMG_20240102_153012.jpg", 1,
				new ArrayList<ViwaDataInfo>(Arrays.asList(lamp("2700000001", "ffd080", "c0", "03", 272, 280),
						plug("2100000001", 1, 5))));

		LampScene scene = LampScenesManager.getLampSceneWithVGID(context, "1000000001").get(0);
		assertEquals("Evening", scene.getSceneName());
		assertEquals("IMG_20240102_153012.jpg", scene.getSceneImage());
		assertEquals(1, scene.getSceneState());
		LampDataInfo lamp = (LampDataInfo) scene.getSceneData().get(0);
		// Flicker 03 and the coordinates 272 and 280 are nonzero, so a field lost on the way would
		// show up here.
		assertEquals(Arrays.asList("2700000001", "27", "ffd080", "c0", "03", "IMG_20240102_153012.jpg", "272", "280"),
				Arrays.asList(lamp.getViwaid(), String.valueOf(lamp.getViwatype()), lamp.getLampColor(),
						lamp.getLampBright(), lamp.getLampFlicker(), lamp.getImagePath(),
						String.valueOf(lamp.getLampX()), String.valueOf(lamp.getLampY())));
		// Devices come back in the order stored: the lamp at index 0, the plug at 1.
		PlugDataInfo plug = (PlugDataInfo) scene.getSceneData().get(1);
		assertEquals(Arrays.asList("2100000001", "21", "1", "5"), Arrays.asList(plug.getViwaid(),
				String.valueOf(plug.getViwatype()), String.valueOf(plug.getPstate()), String.valueOf(plug.getDelay())));
	}

	@Test
	public void importAddsOnlyTheScenesTheirGatewayDoesNotHoldYet() {
		LampScenesManager.addLampScene(context, "1000000001", "Evening", "film", 1,
				new ArrayList<ViwaDataInfo>(Arrays.asList(lamp("2600000001", "a64516", "bc", "00", 0, 0))));

		ArrayList<LampScene> imported = new ArrayList<LampScene>();
		// Same gateway and name as the stored Evening but another colour: skipped, so the stored
		// a64516 stays.
		imported.add(scene("1000000001", "Evening", lamp("2600000001", "009684", "47", "00", 0, 0)));
		// A new name on the same gateway: added.
		imported.add(scene("1000000001", "Night", lamp("2600000001", "67361f", "b9", "00", 0, 0)));
		// The same name on another gateway counts as a different scene and is added.
		imported.add(scene("1000000002", "Evening", lamp("2600000002", "5a8dff", "fa", "00", 0, 0)));
		LampScenesManager.AddNotExistLampScene(context, imported);

		Map<String, String> first = colours(LampScenesManager.getLampSceneWithVGID(context, "1000000001"));
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("Evening", "a64516");
		expected.put("Night", "67361f");
		assertEquals(expected, first);
		// The second gateway ends with just its one imported scene.
		assertEquals(1, LampScenesManager.getLampSceneWithVGID(context, "1000000002").size());
	}

	/** Each scene's name with its first device's colour. */
	private static Map<String, String> colours(ArrayList<LampScene> scenes) {
		Map<String, String> map = new HashMap<String, String>();
		for (LampScene s : scenes) {
			// The cast relies on each scene's first device being a lamp, as in every scene built
			// in this test.
			map.put(s.getSceneName(), ((LampDataInfo) s.getSceneData().get(0)).getLampColor());
		}
		return map;
	}

	private static LampScene scene(String gw, String name, ViwaDataInfo data) {
		LampScene scene = new LampScene();
		scene.setGatewayid(gw);
		scene.setSceneName(name);
		scene.setSceneImage("film");
		scene.setSceneState(1);
		scene.setSceneData(new ArrayList<ViwaDataInfo>(Arrays.asList(data)));
		return scene;
	}

	private static LampDataInfo lamp(String id, String color, String bright, String flicker, int x, int y) {
		LampDataInfo d = new LampDataInfo();
		d.setViwaid(id);
		// "2600000001" gives type 26.
		d.setViwatype(Integer.parseInt(id.substring(0, 2)));
		d.setLampColor(color);
		d.setLampBright(bright);
		d.setLampFlicker(flicker);
		d.setImagePath("IMG_20240102_153012.jpg");
		d.setLampX(x);
		d.setLampY(y);
		return d;
	}

	private static PlugDataInfo plug(String id, long state, long delay) {
		PlugDataInfo d = new PlugDataInfo();
		d.setViwaid(id);
		d.setViwatype(21);
		d.setPstate(state);
		d.setDelay(delay);
		return d;
	}
}
