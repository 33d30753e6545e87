package com.pelletia.ledo.scene;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import android.content.Context;

import com.pelletia.ledo.util.Parameter;
import com.pelletia.ledo.util.SysTool;
import com.pelletia.viwa.ViwaHandle;
import com.pelletia.viwa.provider.LampDataInfo;
import com.pelletia.viwa.provider.LampScene;
import com.pelletia.viwa.provider.LampScenesManager;
import com.pelletia.viwa.provider.PlugDataInfo;
import com.pelletia.viwa.provider.ViwaDataInfo;

/**
 * The seven built-in scenes the Scenes tab makes for a gateway once its devices are known: one
 * for each built-in image, every lamp at that image's preset colour, brightness and flicker from
 * Parameter (a colourful scene gives its lamps Parameter.colorful's colours in turn), every plug
 * as it is.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class BuiltInSceneRulesTest {

	private static final String GW = "1000000001";

	@Test
	public void eachBuiltInSceneHoldsItsImagesPresetForEveryLampAndThePlugsAsTheyAre() {
		Context context = RuntimeEnvironment.getApplication();
		context.getContentResolver().acquireContentProviderClient(context.getPackageName()).release();
		SysTool.saveDefaultGateway(context, GW);
		// the gateway's device list as the app last read it: two colour lamps, a warm lamp, a plug
		ViwaHandle.setViwaHash(GW, "[" + lamp(26, "2600000001") + "," + lamp(26, "2600000002") + ","
				+ lamp(27, "2700000001") + ",{\"t\":21,\"vid\":\"2100000001\",\"rssi\":\"3c\",\"vstate\":\"01\",\"ver\":3}]");

		Robolectric.buildActivity(SceneMainView.class).setup();

		ArrayList<LampScene> scenes = LampScenesManager.getLampSceneWithVGID(context, GW);
		List<String> images = new ArrayList<String>();
		for (LampScene scene : scenes) {
			images.add(scene.getSceneImage());
			String[] preset = preset(scene.getSceneImage());
			List<String> colours = new ArrayList<String>();
			for (ViwaDataInfo d : scene.getSceneData()) {
				if (d instanceof PlugDataInfo) {
					assertEquals(1L, ((PlugDataInfo) d).getPstate());
					continue;
				}
				LampDataInfo lamp = (LampDataInfo) d;
				assertEquals(scene.getSceneImage(), Arrays.asList(preset[1], preset[2]),
						Arrays.asList(lamp.getLampBright(), lamp.getLampFlicker()));
				colours.add(lamp.getLampColor());
			}
			List<String> expected = preset[0] != null ? Arrays.asList(preset[0], preset[0], preset[0])
					: Arrays.asList(Parameter.colorful[0], Parameter.colorful[1], Parameter.colorful[2]);
			assertEquals(scene.getSceneImage(), expected, colours);
		}
		assertEquals(SysTool.defaultSceneImageList(), images);
	}

	/** The image's preset colour (null: Parameter.colorful's in turn), brightness and flicker. */
	private static String[] preset(String image) {
		if (image.equals(Parameter.colorfulSceneName)) {
			return new String[] { null, Parameter.colorful_bright, Parameter.colorful_flicker };
		} else if (image.equals(Parameter.filmSceneName)) {
			return new String[] { Parameter.film_color, Parameter.film_bright, Parameter.film_flicker };
		} else if (image.equals(Parameter.partySceneName)) {
			return new String[] { Parameter.party_color, Parameter.party_bright, Parameter.party_flicker };
		} else if (image.equals(Parameter.romanticSceneName)) {
			return new String[] { Parameter.romantic_color, Parameter.romantic_bright, Parameter.romantic_flicker };
		} else if (image.equals(Parameter.relaxSceneName)) {
			return new String[] { Parameter.relax_color, Parameter.relax_bright, Parameter.relax_flicker };
		} else if (image.equals(Parameter.sleepSceneName)) {
			return new String[] { Parameter.sleep_color, Parameter.sleep_bright, Parameter.sleep_flicker };
		}
		return new String[] { Parameter.delicacy_color, Parameter.delicacy_bright, Parameter.delicacy_flicker };
	}

	/** A lamp as the gateway lists it. */
	private static String lamp(int type, String id) {
		return "{\"t\":" + type + ",\"vid\":\"" + id + "\",\"rssi\":\"3c\",\"vstate\":\"80ffffff\",\"ver\":4,\"affi\":\"00\"}";
	}
}
