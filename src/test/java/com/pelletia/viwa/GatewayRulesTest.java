/*
 * Exercises ViwaHandle, ViwaLib, the provider managers and DatabaseJsonTool together against
 * gateway 1000000001, and asserts what each call returns. One test parses a device list into typed
 * objects. One walks the key check through its local and internet results and rebuilds the
 * gateway's config in a finally block. Two store gateways, devices, groups and scenes, export them
 * as JSON, delete them and import the JSON back. The net mode and the gateway's password outlive a
 * test, so the test that changes them puts them back before it ends.
 */
package com.pelletia.viwa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import com.pelletia.ledo.util.Parameter;

import com.pelletia.viwa.provider.GateWayManager;
import com.pelletia.viwa.provider.LampDataInfo;
import com.pelletia.viwa.provider.LampGroup;
import com.pelletia.viwa.provider.LampGroupManager;
import com.pelletia.viwa.provider.LampScene;
import com.pelletia.viwa.provider.LampScenesManager;
import com.pelletia.viwa.provider.PlugDataInfo;
import com.pelletia.viwa.provider.Viwa;
import com.pelletia.viwa.provider.ViwaDataInfo;
import com.pelletia.viwa.provider.ViwaManager;
import com.selmemex.nikkeiluxxus.R;

/**
 * The rules the start-up, guide, key and sharing jobs rest on, through the app's own classes and
 * against the gateway stand-in's settings (gateway 1000000001 without a password, with its lamps
 * and plugs): the device list read for every type, the key check's results, and the
 * configuration shared as JSON. Each test leaves the stand-in as it found it.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayRulesTest {

	/**
	 * Gateway id the tests address; each device id asserted below starts with the two digits of
	 * its type.
	 */
	private static final String GW = "1000000001";
	/**
	 * Robolectric's application context, used for the content provider, the shared preferences and
	 * the string resources.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Points the provider classes at this app's package name as authority before any manager
		// call in a test.
		Viwa.setAuthority(context.getPackageName());
	}

	@Test
	public void deviceListOfEveryType() {
		// a list as the gateway gives it, stored under a short gateway id and read back by it
		ViwaHandle.setViwaHash("42", "["
				+ "{\"t\":21,\"vid\":\"2100000009\",\"rssi\":\"3c\",\"vstate\":\"1ff\",\"ver\":3,\"affi\":\"00\"},"
				+ "{\"t\":25,\"vid\":\"2500000009\",\"rssi\":\"32\",\"vstate\":\"80ffffff\",\"ver\":4,\"affi\":\"00\"},"
				+ "{\"t\":26,\"vid\":\"2600000009\",\"rssi\":\"46\",\"vstate\":\"ff00ff00\",\"ver\":4,\"affi\":\"01\"},"
				+ "{\"t\":27,\"vid\":\"2700000009\",\"rssi\":\"3c\",\"vstate\":\"c0ffd080\",\"ver\":4,\"affi\":\"00\"}]");
		// The short id "42" keys only the list stored just above, so this read returns those four
		// entries in the order given.
		ArrayList<ViwaInfo> list = ViwaHandle.getLampInfoWithGateWayID("42");
		assertEquals(4, list.size());

		// Type 21 comes back as PlugInfo and types 25 to 27 as LampInfo; a cast fails if the
		// parser picks the wrong class.
		PlugInfo plug = (PlugInfo) list.get(0);
		assertEquals(21, plug.getViwaType());
		assertEquals("-50", plug.getViwaRssi());
		// nine bits: the delay is all but the last bit, the last one is on/off
		assertEquals(255L, (long) plug.getPlugDelay());
		// vstate 1ff is binary 111111111: dropping the last bit leaves 11111111, a delay of 255,
		// and that last bit, 1, is the on state.
		assertEquals(1L, (long) plug.getPlugState());

		LampInfo white = (LampInfo) list.get(1);
		assertEquals(25, white.getViwaType());
		// For lamp types the vstate splits into a first byte of brightness and three bytes of
		// colour: 80ffffff gives 80 and ffffff.
		assertEquals("80", white.getLampBright());
		assertEquals("ffffff", white.getLampColor());

		LampInfo colour = (LampInfo) list.get(2);
		assertEquals("00ff00", colour.getLampColor());
		// affi comes back as the lamp's master field, 01 here against 00 in the other entries.
		assertEquals("01", colour.getLampMaster());

		LampInfo warm = (LampInfo) list.get(3);
		assertEquals(27, warm.getViwaType());
		assertEquals("c0", warm.getLampBright());
		assertEquals("ffd080", warm.getLampColor());

		// the stand-in's own list, as the guide and the device screens read it
		Map<String, Integer> types = new HashMap<String, Integer>();
		// Reads the gateway's own list, not the one stored under "42"; the map is keyed by id, so
		// only id-to-type pairs are checked, not their order.
		for (ViwaInfo info : ViwaHandle.getViwaListDirect(GW)) {
			types.put(info.getViwaID(), info.getViwaType());
		}
		assertEquals(Integer.valueOf(21), types.get("2100000001"));
		assertEquals(Integer.valueOf(25), types.get("2500000001"));
		assertEquals(Integer.valueOf(26), types.get("2600000001"));
		assertEquals(Integer.valueOf(27), types.get("2700000001"));
	}

	@Test
	public void keyCheckResults() {
		// The config is kept so the finally block can rebuild it; only its first 12 characters,
		// where the password goes, are replaced.
		String config = ViwaHandle.getGatewayConfig(GW);
		// With no password set, key 0 is accepted.
		assertEquals(0, ViwaHandle.setPassword(GW, 0));
		// another phone gives the gateway a password, the password screen's way
		assertEquals(0, ViwaHandle.SetLampConfig(GW, "0", "246810246810" + config.substring(12)));
		try {
			// Once the password is set, key 0 is refused with -1 and isHavePassword is true. The
			// key 246810 then returns 0, after which isHavePassword is false.
			assertEquals(-1, ViwaHandle.setPassword(GW, 0));
			assertTrue(ViwaHandle.isHavePassword(GW));
			assertEquals(0, ViwaHandle.setPassword(GW, 246810));
			assertFalse(ViwaHandle.isHavePassword(GW));
			// a gateway out of reach answers with the link's error, not as a wrong key
			assertEquals(4, ViwaHandle.setPassword("1000000009", 246810));

			// over the internet a refused key shows as the list "KeyError"
			ViwaLib.ViwaChangeNetMode(1);
			// In mode 1 a wrong key gives the same -1 as over the local link, and the right one
			// still gives 0.
			assertEquals(-1, ViwaHandle.setPassword(GW, 135790));
			assertTrue(ViwaHandle.isHavePassword(GW));
			assertEquals(0, ViwaHandle.setPassword(GW, 246810));
		} finally {
			// Runs even when an assertion fails. The mode goes back to 0 first, so the next two
			// calls leave the internet path. Then the password is cleared with the known key, and
			// the config's first 12 characters are reset to zeros.
			ViwaLib.ViwaChangeNetMode(0);
			ViwaHandle.setPasswordIntoDevice(GW, 246810, 0);
			ViwaHandle.SetLampConfig(GW, "0", "000000000000" + config.substring(12));
		}
	}

	@Test
	public void configurationSharedAsJsonComesBackWhole() throws Exception {
		// a phone with nothing stored still sends a well-formed configuration
		assertEquals(4, new JSONArray(DatabaseJsonTool.getDataBaseToJson(context)).length());

		// The gateway row, its password and the devices are written through the managers, the way
		// the app stores them, before the export.
		GateWayInfo gateway = new GateWayInfo();
		gateway.setGateWayID(GW);
		gateway.setMacAddress("00:1a:2b:3c:4d:01");
		gateway.setIPAddress("127.0.0.1");
		GateWayManager.updateGateWayDB(context, gateway);
		GateWayManager.updateGateWayPassword(context, GW, "5c6e");
		ArrayList<ViwaDataInfo> devices = new ArrayList<ViwaDataInfo>();
		// The quotes in this name check that the export escapes them and the import restores them
		// unchanged.
		devices.add(lamp(27, "2700000001", "Reading \"warm\"", "c0", "ffd080"));
		devices.add(lamp(26, "2600000001", "Sofa", "ff", "00ff00"));
		PlugDataInfo plug = new PlugDataInfo();
		plug.setViwatype(21);
		plug.setViwaid("2100000001");
		plug.setViwaGateway(GW);
		plug.setViwaName("Fan");
		plug.setDelay(5);
		plug.setPstate(1);
		devices.add(plug);
		// Adds two lamps and the plug; all three are expected back after the import.
		ViwaManager.AddNotExistViwaListWithGateway(context, devices);
		// The group's device is a copy of the Sofa lamp with a null name, so a missing name has to
		// pass through the export.
		LampGroupManager.addLampGroup(context, GW, "Living", new ArrayList<String>(Arrays.asList("2600000001")),
				26, lamp(26, "2600000001", null, "ff", "00ff00"));
		ArrayList<ViwaDataInfo> sceneDevices = new ArrayList<ViwaDataInfo>();
		sceneDevices.add(lamp(26, "2600000001", "Sofa", "80", "ff0000"));
		sceneDevices.add(plug);
		// Scene state 1 here, against 0 for the built-in scene of the next test.
		LampScenesManager.addLampScene(context, GW, "Evening", "scene_1", 1, sceneDevices);
		// A scene with a null device list still has to export and come back; it is checked below
		// through its image name.
		LampScenesManager.addLampScene(context, GW, "Empty", "scene_2", 1, null);

		String json = DatabaseJsonTool.getDataBaseToJson(context);
		// The format check runs on the exported text before anything is deleted, so a failure here
		// points at the export, not the import.
		assertTrue(DatabaseJsonTool.isRightDataFormat(json));

		// the phone that asks holds none of it
		GateWayManager.deleteAllGateWayDB(context);
		// Devices are deleted by id, then groups and scenes, so the import starts from empty
		// tables. getAllLampDataInfoList gives null, not an empty list, when no device is left.
		for (ViwaDataInfo info : devices) {
			ViwaManager.deleteViwaWithID(context, info.getViwaid());
		}
		deleteGroupsAndScenes();
		assertNull(ViwaManager.getAllLampDataInfoList(context));

		// The import is expected to report success with true.
		assertTrue(DatabaseJsonTool.saveSyncDataToDatabase(context, json));

		ArrayList<GateWayInfo> gateways = GateWayManager.getGateWayFromDB(context);
		assertEquals(1, gateways.size());
		assertEquals(GW, gateways.get(0).getGateWayID());
		assertEquals("00:1a:2b:3c:4d:01", gateways.get(0).getMacAddress());
		assertEquals("5c6e", GateWayManager.getGateWayPassword(context, GW));
		// The import also records the gateway in the GATEWAY_LIST preference, as "|" followed by
		// its id.
		assertTrue(context.getSharedPreferences(DatabaseJsonTool.SHARE_PREFERENCES, 0)
				.getString(DatabaseJsonTool.GATEWAY_LIST, "").contains("|" + GW));

		Map<String, ViwaDataInfo> back = new HashMap<String, ViwaDataInfo>();
		// Devices are keyed by id because their read order is not asserted.
		for (ViwaDataInfo info : ViwaManager.getAllLampDataInfoList(context)) {
			back.put(info.getViwaid(), info);
		}
		assertEquals(3, back.size());
		LampDataInfo warm = (LampDataInfo) back.get("2700000001");
		assertEquals(27, warm.getViwatype());
		assertEquals("Reading \"warm\"", warm.getViwaName());
		assertEquals("c0", warm.getLampBright());
		assertEquals("ffd080", warm.getLampColor());
		PlugDataInfo plugBack = (PlugDataInfo) back.get("2100000001");
		assertEquals(5, plugBack.getDelay());
		assertEquals(1, plugBack.getPstate());

		ArrayList<LampGroup> groups = LampGroupManager.getAllLampGroupWithVGID(context);
		assertEquals(1, groups.size());
		assertEquals("Living", groups.get(0).getGroup_name());
		// The group keeps its member list of device ids, here one lamp.
		assertEquals(Arrays.asList("2600000001"), groups.get(0).getLamp_list());

		Map<String, LampScene> scenes = new HashMap<String, LampScene>();
		for (LampScene scene : LampScenesManager.getAllLampSceneWithVGID(context)) {
			scenes.put(scene.getSceneName(), scene);
		}
		assertEquals(2, scenes.size());
		// Evening keeps both its devices, with the scene's colour ff0000 rather than the Sofa
		// lamp's stored 00ff00.
		assertEquals(2, scenes.get("Evening").getSceneData().size());
		assertEquals("ff0000", ((LampDataInfo) scenes.get("Evening").getSceneData().get(0)).getLampColor());
		// The empty scene comes back as well; it is found by name and checked by its image.
		assertEquals("scene_2", scenes.get("Empty").getSceneImage());
	}

	@Test
	public void aBuiltInSceneAndALongPlugDelayAreSharedWhole() throws Exception {
		// a plug's delay of 128 s or more takes a ninth binary digit, in its device, group and
		// scene entries alike
		PlugDataInfo plug = new PlugDataInfo();
		// Delay 150 with the state on: with the state as the last bit, as in the first test, the
		// pair makes 150 × 2 + 1 = 301, binary 100101101, nine digits.
		plug.setViwatype(21);
		plug.setViwaid("2100000002");
		plug.setViwaGateway(GW);
		plug.setViwaName("Heater");
		plug.setDelay(150);
		plug.setPstate(1);
		ViwaManager.AddNotExistViwaListWithGateway(context, new ArrayList<ViwaDataInfo>(Arrays.asList(plug)));
		// The plug is both the group's only member and its device, so the delay also goes through
		// the group entry.
		LampGroupManager.addLampGroup(context, GW, "Heaters", new ArrayList<String>(Arrays.asList("2100000002")), 21, plug);
		ArrayList<ViwaDataInfo> sceneDevices = new ArrayList<ViwaDataInfo>(Arrays.asList((ViwaDataInfo) plug));
		LampScenesManager.addLampScene(context, GW, "Night", "scene_3", 1, sceneDevices);
		// a built-in scene as the scene tab stores it, under its name in the phone's language
		LampScenesManager.addLampScene(context, GW, context.getString(R.string.delicacy), Parameter.delicacySceneName, 0,
				sceneDevices);

		String json = DatabaseJsonTool.getDataBaseToJson(context);
		// Only this plug, the groups and the scenes are deleted before the import.
		ViwaManager.deleteViwaWithID(context, "2100000002");
		deleteGroupsAndScenes();
		assertTrue(DatabaseJsonTool.saveSyncDataToDatabase(context, json));

		// get(0) is taken to be the plug, the one device this test added.
		PlugDataInfo back = (PlugDataInfo) ViwaManager.getAllLampDataInfoList(context).get(0);
		assertEquals(150, back.getDelay());
		assertEquals(1, back.getPstate());
		PlugDataInfo inGroup = (PlugDataInfo) LampGroupManager.getAllLampGroupWithVGID(context).get(0)
				.getGroupViwaDataInfo();
		assertEquals(150, inGroup.getDelay());
		assertEquals(1, inGroup.getPstate());
		Map<String, LampScene> scenes = new HashMap<String, LampScene>();
		for (LampScene scene : LampScenesManager.getAllLampSceneWithVGID(context)) {
			scenes.put(scene.getSceneName(), scene);
		}
		assertEquals(150, ((PlugDataInfo) scenes.get("Night").getSceneData().get(0)).getDelay());
		// The built-in scene is found by its name in the phone's language, and its state 0
		// survives the round trip.
		assertEquals(0, scenes.get(context.getString(R.string.delicacy)).getSceneState());
	}

	/**
	 * Deletes every group and scene, each by the id read back from the provider, so no stored
	 * entry can hide one the import missed.
	 */
	private void deleteGroupsAndScenes() {
		for (LampGroup group : LampGroupManager.getAllLampGroupWithVGID(context)) {
			LampGroupManager.deleteLampGroup(context, group.getGroud_id());
		}
		for (LampScene scene : LampScenesManager.getAllLampSceneWithVGID(context)) {
			LampScenesManager.deleteLampScene(context, scene.getSceneID());
		}
	}

	/**
	 * Builds a lamp on gateway GW with flicker 00 and an empty image path; the name, brightness
	 * and colour are stored as given, null included.
	 */
	private static LampDataInfo lamp(int type, String id, String name, String bright, String colour) {
		LampDataInfo lamp = new LampDataInfo();
		lamp.setViwatype(type);
		lamp.setViwaid(id);
		lamp.setViwaGateway(GW);
		lamp.setViwaName(name);
		lamp.setLampBright(bright);
		lamp.setLampColor(colour);
		lamp.setLampFlicker("00");
		lamp.setImagePath("");
		return lamp;
	}
}
