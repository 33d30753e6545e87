package com.pelletia.viwa;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/**
 * The state strings each device type sends through ViwaHandle and reads back from the gateway
 * stand-in (gateway 1000000001 of its settings): lamps as brightness and colour, white lamps and
 * flicker, plugs with their delay, Wi-Fi plugs. Each test puts back the state it found.
 */
public class DeviceStateRulesTest {

	private static final String GW = "1000000001";

	private static ViwaInfo device(String id) {
		for (ViwaInfo info : ViwaHandle.getViwaListDirect(GW)) {
			if (info.getViwaID().equals(id)) {
				return info;
			}
		}
		return null;
	}

	@Test
	public void lampsSendBrightnessAndColourAndReadThemBack() {
		String colour = device("2600000001").getViwaState();
		String white = device("2500000001").getViwaState();

		// RRGGBB and the brightness go out byte-reversed and come back as LLRRGGBB
		assertEquals(0, ViwaHandle.SetLampState(GW, "2600000001", "123456", "7f"));
		LampInfo lamp = (LampInfo) device("2600000001");
		assertEquals("7f123456", lamp.getViwaState());
		assertEquals("7f", lamp.getLampBright());
		assertEquals("123456", lamp.getLampColor());

		// a flicker carries its period and the lamp takes its brightness and colour; a white lamp
		// is always ffffff
		assertEquals(0, ViwaHandle.ViwaSetFlickerVstate(GW, new ArrayList<String>(Arrays.asList("2600000001")), 8, "40abcdef"));
		assertEquals("40abcdef", device("2600000001").getViwaState());
		assertEquals(0, ViwaHandle.ViwaSetFlickerVstate(GW, new ArrayList<String>(Arrays.asList("2500000001")), 0, "20ffffff"));
		assertEquals("20", ((LampInfo) device("2500000001")).getLampBright());
		assertEquals("ffffff", ((LampInfo) device("2500000001")).getLampColor());

		// the power-on default is a lamp's LLRRGGBB; it leaves the present state alone
		assertEquals(0, ViwaHandle.ViwaSetDefaultState(GW, new ArrayList<String>(Arrays.asList("2600000001")), "ff00ff00"));
		assertEquals("40abcdef", device("2600000001").getViwaState());

		ViwaHandle.SetLampState(GW, "2600000001", colour.substring(2), colour.substring(0, 2));
		ViwaHandle.SetLampState(GW, "2500000001", "ffffff", white.substring(0, 2));
	}

	@Test
	public void plugsSendTheirDelayAboveTheOnOffBit() {
		String found = device("2100000001").getViwaState();

		// 180 minutes and on: 180 << 1 | 1 = 0x169, nine bits
		assertEquals(0, ViwaHandle.setPlugState(GW, "2100000001", 180, 1));
		assertEquals("169", device("2100000001").getViwaState());
		PlugInfo plug = ViwaHandle.getPlugState(GW, "2100000001");
		assertEquals(180L, (long) plug.getPlugDelay());
		assertEquals(1L, (long) plug.getPlugState());

		// the screens' way: the plug list of SysTool's shape through setViwaState
		PlugInfo off = new PlugInfo();
		off.setViwaID("2100000001");
		off.setViwaType(21);
		off.setPlugDelay(Long.valueOf(5));
		off.setPlugState(0);
		assertEquals(0, ViwaHandle.setViwaState(GW, new ArrayList<ViwaInfo>(Arrays.asList((ViwaInfo) off))));
		plug = (PlugInfo) device("2100000001");
		assertEquals(5L, (long) plug.getPlugDelay());
		assertEquals(0L, (long) plug.getPlugState());

		long bits = Long.parseLong(found, 16);
		ViwaHandle.setPlugState(GW, "2100000001", (int) (bits >> 1), (int) (bits & 1));
	}

	@Test
	public void wifiPlugsSendEightDigitStates() {
		String found = null;
		for (WifiPlugInfo info : ViwaHandle.ViwaGetWifiSocketList(0)) {
			if (info.getWifiPlugID() == 3000000001L) {
				found = info.getWifiPlugState();
			}
		}
		ArrayList<Long> ids = new ArrayList<Long>(Arrays.asList(3000000001L));
		for (String state : new String[] { "00000000", "00000001" }) {
			assertEquals(0, ViwaHandle.ViwaSetAllWifiSocketState(ids, state));
			for (WifiPlugInfo info : ViwaHandle.ViwaGetWifiSocketList(0)) {
				if (info.getWifiPlugID() == 3000000001L) {
					assertEquals(state, info.getWifiPlugState());
				}
			}
		}
		// no plug, nothing sent
		assertEquals(2, ViwaHandle.ViwaSetAllWifiSocketState(new ArrayList<Long>(), "00000001"));
		ViwaHandle.ViwaSetAllWifiSocketState(ids, found);
	}
}
