package com.pelletia.ledo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import android.widget.SeekBar;
import android.widget.TextView;

import com.pelletia.ledo.viwa.lamp.WarmLampActivity;
import com.pelletia.ledo.viwa.lamp.WhiteLampActivity;
import com.pelletia.ledo.widget.ColorPickView;
import com.pelletia.ledo.widget.WarmPickerView;
import com.pelletia.viwa.provider.LampDataInfo;
import com.pelletia.viwa.provider.ViwaManager;
import com.selmemex.nikkeiluxxus.R;

/**
 * The lamp screens from the device list (steps/colour_lamp.txt, steps/white_lamp.txt,
 * steps/warm_lamp.txt): each changes its own lamp of the gateway stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LampJobTest {

	@After
	public void tearDown() {
		// JUnit runs this after every test, whether it passed or failed, so the app each test
		// launches is stopped before the next test.
		AppStart.stop();
	}

	@Test
	public void colourLampTakesTheWheelsColourAndBrightnessAndSavesThemOnBack() throws Exception {
		Devices.openDeviceList();
		AppStart.tap("2600000001");
		assertEquals(DragTextActivity.class, AppStart.topActivity().getClass());
		ColorPickView wheel = (ColorPickView) AppStart.find("color_pick_view", 1);

		// a finger lifted within a pixel inside the wheel's right rim (at 7/8 of its width)
		AppStart.drag("color_pick_view", 0.8f, 0.5f, 0.8745f, 0.5f);
		// The colour is read from the wheel after both drags, and the only rule checked on it is
		// that it differs from 00ff00.
		AppStart.drag("color_pick_view", 0.2f, 0.5f, 0.25f, 0.5f);
		String colour = wheel.getCurrentColor();
		assertNotEquals("00ff00", colour);
		AppStart.seek("color_lamp_bright_seekbar", 128);
		// 128 is 0x80, so the lamp must be listed as "80" followed by the six-digit colour the
		// wheel reports.
		assertEquals("80" + colour, Devices.awaitState("2600000001", "80" + colour, 3));

		// the wheel's centre turns it off, then back on at its brightness
		AppStart.tap("color_pick_view");
		// After the first tap on the centre, the bar reads 0 and the lamp is listed as "00" with
		// the same colour. The second tap brings back 128 on the bar and "80" at the gateway.
		assertEquals(0, ((SeekBar) AppStart.find("color_lamp_bright_seekbar", 1)).getProgress());
		assertEquals("00" + colour, Devices.awaitState("2600000001", "00" + colour, 3));
		AppStart.tap("color_pick_view");
		assertEquals(128, ((SeekBar) AppStart.find("color_lamp_bright_seekbar", 1)).getProgress());
		assertEquals("80" + colour, Devices.awaitState("2600000001", "80" + colour, 3));

		AppStart.back();
		assertTrue(AppStart.screenText().contains("LightListView"));
		LampDataInfo saved = (LampDataInfo) ViwaManager.getViwaDataWithID(AppStart.app(), "2600000001", 26);
		// The brightness is stored as the same hex pair the gateway received, "80" for 128.
		assertEquals("80", saved.getLampBright());
		assertEquals(colour, saved.getLampColor());
		// The row's switch is polled until it shows the on drawable, because the list may redraw
		// after returning from the lamp screen.
		AppStart.await("2600000001's switch on", 5, () -> Devices.shows(Devices.row("2600000001").findViewById(R.id.light_view_item_slip_switch), R.drawable.plug_state_on));
	}

	@Test
	public void whiteLampKeepsItsFlickerThroughOffAndOn() throws Exception {
		Devices.openDeviceList();
		AppStart.tap("2500000001");
		assertEquals(WhiteLampActivity.class, AppStart.topActivity().getClass());

		AppStart.seek("white_lamp_bright_seekbar", 100);
		// 100 is 0x64, and this white lamp's colour part stays "ffffff".
		assertEquals("64ffffff", Devices.awaitState("2500000001", "64ffffff", 3));
		AppStart.seek("white_lamp_flicker_seekbar", 16);

		AppStart.tap("white_lamp_switch");
		assertTrue(Devices.shows(AppStart.find("white_lamp_switch", 1), R.drawable.white_lamp_off));
		assertEquals("00ffffff", Devices.awaitState("2500000001", "00ffffff", 3));
		AppStart.tap("white_lamp_switch");
		assertTrue(Devices.shows(AppStart.find("white_lamp_switch", 1), R.drawable.white_lamp_on));
		// The flicker set before switching off is still 16 after switching back on.
		assertEquals(16, ((SeekBar) AppStart.find("white_lamp_flicker_seekbar", 1)).getProgress());
		assertEquals("64ffffff", Devices.awaitState("2500000001", "64ffffff", 3));

		AppStart.back();
		LampDataInfo saved = (LampDataInfo) ViwaManager.getViwaDataWithID(AppStart.app(), "2500000001", 25);
		assertEquals("64", saved.getLampBright());
		// Flicker 16 is saved as "10", its hex form.
		assertEquals("10", saved.getLampFlicker());
	}

	@Test
	public void warmLampTakesTheRingsColourAndKeepsItsFlicker() throws Exception {
		Devices.openDeviceList();
		AppStart.tap("2700000001");
		assertEquals(WarmLampActivity.class, AppStart.topActivity().getClass());
		assertEquals("2700000001", ((TextView) AppStart.find("warm_title", 1)).getText().toString());
		WarmPickerView ring = (WarmPickerView) AppStart.find("picker_view", 1);

		// it starts from the colour the gateway lists for it
		String listed = Devices.state("2700000001").substring(2);
		AppStart.seek("warm_lamp_bright_seekbar", 64);
		assertEquals("40" + listed, Devices.awaitState("2700000001", "40" + listed, 3));
		// the bottom of the ring: halfway from warm to cool
		AppStart.drag("picker_view", 0.5f, 0.95f, 0.5f, 0.95f);
		String colour = ring.getCurrentColor();
		// The drag on the ring has to change the colour, or the checks that follow could pass with
		// the listed colour.
		assertNotEquals(listed, colour);
		assertEquals("40" + colour, Devices.awaitState("2700000001", "40" + colour, 3));
		AppStart.seek("warm_lamp_flicker_seekbar", 8);

		AppStart.tap("warm_view_lamp_button");
		assertEquals("00" + colour, Devices.awaitState("2700000001", "00" + colour, 3));
		AppStart.tap("warm_view_lamp_button");
		assertEquals(8, ((SeekBar) AppStart.find("warm_lamp_flicker_seekbar", 1)).getProgress());
		assertEquals("40" + colour, Devices.awaitState("2700000001", "40" + colour, 3));

		AppStart.back();
		LampDataInfo saved = (LampDataInfo) ViwaManager.getViwaDataWithID(AppStart.app(), "2700000001", 27);
		assertEquals("40", saved.getLampBright());
		assertEquals(colour, saved.getLampColor());
		// Flicker 8 is saved as "08", two hex digits with a leading zero.
		assertEquals("08", saved.getLampFlicker());
	}
}
