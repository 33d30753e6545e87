package com.pelletia.ledo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelletia.viwa.LampInfo;
import com.pelletia.viwa.PlugInfo;
import com.pelletia.viwa.ViwaHandle;
import com.selmemex.nikkeiluxxus.R;

/**
 * The Devices tab (steps/device_list.txt, steps/device_switch.txt): every device of the gateway
 * stand-in with its icon and switch, kept up to date, and the rows' switches.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceListJobTest {

	@After
	public void tearDown() {
		AppStart.stop();
	}

	@Test
	public void listShowsEveryDeviceAndFollowsAChangeFromElsewhere() throws Exception {
		Devices.openDeviceList();
		ListView list = (ListView) AppStart.find("gateway_list", 1);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.light_view_Item_name)).getText().toString());
		}
		assertEquals(Arrays.asList("2100000001", "2500000001", "2600000001", "2700000001", "3000000001"), names);
		int[] icons = { R.drawable.plug_icon, R.drawable.light_white, R.drawable.light_color, R.drawable.warm_lamp,
				R.drawable.wifi_socket_logo };
		for (int i = 0; i < icons.length; i++) {
			ImageView icon = (ImageView) list.getChildAt(i).findViewById(R.id.light_view_item_logo);
			assertTrue(names.get(i), icon.getDrawable().getConstantState()
					== icon.getResources().getDrawable(icons[i]).getConstantState());
		}

		// another phone turns the white lamp off and back on: the row follows the gateway
		ViwaHandle.SetLampState(Devices.GW, "2500000001", "ffffff", "00");
		assertTrue(waitForSwitch(2, R.drawable.plug_state_off));
		ViwaHandle.SetLampState(Devices.GW, "2500000001", "ffffff", "a0");
		assertTrue(waitForSwitch(2, R.drawable.plug_state_on));
	}

	@Test
	public void rowSwitchesTurnPlugLampAndWifiPlugOffAndOn() throws Exception {
		Devices.openDeviceList();
		int plug = ((PlugInfo) Devices.device("2100000001")).getPlugState().intValue();
		String bright = ((LampInfo) Devices.device("2600000001")).getLampBright();
		String wifi = Devices.wifiPlug(3000000001L).getWifiPlugState();

		// (each tap waits for the list the gateway's answer redraws, as a user's next tap does)
		AppStart.tap("light_view_item_slip_switch", 1);
		assertEquals(plug == 1 ? "00" : "01", Devices.awaitState("2100000001", plug == 1 ? "00" : "01", 3));
		AppStart.waitSeconds(1);
		assertTrue(waitForSwitch(1, plug == 1 ? R.drawable.plug_state_off : R.drawable.plug_state_on));
		AppStart.tap("light_view_item_slip_switch", 5);
		String other = wifi.equals("00000000") ? "00000001" : "00000000";
		assertTrue(waitForWifiPlug(other));
		AppStart.waitSeconds(1);

		// the colour lamp goes off and comes back at its brightness
		if (!bright.equals("00")) {
			AppStart.tap("light_view_item_slip_switch", 3);
			assertEquals("00", waitForBright("00"));
			AppStart.waitSeconds(1);
			assertTrue(waitForSwitch(3, R.drawable.plug_state_off));
		}
		AppStart.tap("light_view_item_slip_switch", 3);
		String on = bright.equals("00") ? "ff" : bright;
		assertEquals(on, waitForBright(on));
		AppStart.waitSeconds(1);
		assertTrue(waitForSwitch(3, R.drawable.plug_state_on));

		AppStart.tap("light_view_item_slip_switch", 5);
		assertTrue(waitForWifiPlug(wifi));
		assertTrue(waitForSwitch(5, wifi.equals("00000000") ? R.drawable.plug_state_off : R.drawable.plug_state_on));
	}

	/** Whether the n-th row's switch shows that image within 5 s. */
	private static boolean waitForSwitch(int n, int drawableId) {
		for (int i = 0; i < 50; i++) {
			View v = Devices.findSoon("light_view_item_slip_switch", n);
			if (Devices.shows(v, drawableId)) {
				return true;
			}
			AppStart.waitSeconds(0.1);
		}
		return false;
	}

	/** The colour lamp's brightness once it is the one given, or after 3 s. */
	private static String waitForBright(String bright) {
		String b = null;
		for (int i = 0; i < 30; i++) {
			b = ((LampInfo) Devices.device("2600000001")).getLampBright();
			if (b.equals(bright)) {
				break;
			}
			AppStart.waitSeconds(0.1);
		}
		return b;
	}

	/** Whether the Wi-Fi plug's state in the stand-in becomes that one within 3 s. */
	private static boolean waitForWifiPlug(String state) {
		for (int i = 0; i < 30; i++) {
			if (Devices.wifiPlug(3000000001L).getWifiPlugState().equals(state)) {
				return true;
			}
			AppStart.waitSeconds(0.1);
		}
		return false;
	}
}
