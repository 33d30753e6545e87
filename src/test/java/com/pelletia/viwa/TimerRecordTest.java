/*
 * Writes lists of TaskInfo timers with setViwaConfig or ViwaSetWifiSocketAlarmClock. It then
 * checks both the raw hex string read from ViwaLib and the TaskInfo objects the matching getter
 * parses back. Records are 24 characters each and are joined end to end, so a second timer starts
 * at character 24. The helpers build a timer with reserved 0000, wrap timers in a list and read a
 * device's stored string by its numeric id.
 */
package com.pelletia.viwa;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the timer jobs rest on, through ViwaHandle and the gateway stand-in: a timer is one
 * 24-character record (id, days, hour, minute, event, effect or reserved, then the lamp's
 * brightness and colour or the plug's state), written and read back the same for lamps, plugs,
 * Wi-Fi plugs and sunrise/sunset timers; the days are one byte, Monday its lowest bit.
 */
@RunWith(RobolectricTestRunner.class)
public class TimerRecordTest {

	private static final String GW = "1000000001";

	@Test
	public void lampTimersAreRecordsOfEffectBrightnessAndColour() {
		// Days 0011111 become the byte 1f, since the seven flags are read as binary digits:
		// 0011111 is 31.
		TaskInfo flicker = task(1, 26, "0011111", 7, 5, "0001");
		flicker.setReserved_data("0f");
		flicker.setReserved_type(TaskInfo.FLICKER_TYPE);
		flicker.setBright("80");
		flicker.setColor("fdebc4");
		TaskInfo fadeOff = task(2, 26, "1000001", 22, 30, "0001");
		fadeOff.setReserved_data("1e");
		fadeOff.setReserved_type(TaskInfo.GRADUAL_TYPE);
		fadeOff.setBright("00");
		fadeOff.setColor("ff0000");
		assertEquals(0, ViwaHandle.setViwaConfig(GW, "2600000001", list(flicker, fadeOff)));
		// First record: 01 id, 1f days, 07 hour, 05 minute, 0001 event, 0f reserved data, 02
		// FLICKER_TYPE, 80 brightness, fdebc4 colour. The second writes 22:30 as 16 and 1e, and
		// GRADUAL_TYPE as 01.
		assertEquals("011f070500010f0280fdebc4" + "0241161e00011e0100ff0000", held(2600000001L));

		ArrayList<TaskInfo> back = ViwaHandle.GetViwaConfig(GW, "2600000001", 26);
		assertEquals(2, back.size());
		TaskInfo first = back.get(0);
		// Read back, the days stay in hex (1f, not 0011111), while hour and minute are decimal
		// numbers.
		assertEquals(Arrays.asList("1", "26", "1f", "7", "5", "0001", "0f", "02", "80", "fdebc4"), fields(first));
		assertEquals(Arrays.asList("2", "26", "41", "22", "30", "0001", "1e", "01", "00", "ff0000"), fields(back.get(1)));

		// white and warm lamps: the same record
		TaskInfo white = task(3, 25, "1111111", 6, 0, "0001");
		white.setBright("33");
		white.setColor("ffffff");
		assertEquals(0, ViwaHandle.setViwaConfig(GW, "2500000001", list(white)));
		// With no reserved data or type set, both are written as 00.
		assertEquals("037f060000010000" + "33ffffff", held(2500000001L));
		TaskInfo warm = task(4, 27, "0000000", 23, 59, "0001");
		warm.setBright("c0");
		warm.setColor("ffd080");
		assertEquals(0, ViwaHandle.setViwaConfig(GW, "2700000001", list(warm)));
		// No days at all gives 00, and 23:59 gives 17 and 3b.
		assertEquals("0400173b00010000c0ffd080", held(2700000001L));
		assertEquals(Arrays.asList("4", "27", "00", "23", "59", "0001", "00", "00", "c0", "ffd080"),
				fields(ViwaHandle.GetViwaConfig(GW, "2700000001", 27).get(0)));
	}

	@Test
	public void plugAndSunTimersAreRecordsOfStateAndSunCode() {
		TaskInfo on = task(1, 21, "1111111", 18, 0, TaskInfo.EVENT_DEFAULT);
		on.setState("00000001");
		// fifteen minutes after sunrise on Sundays, off
		TaskInfo sun = task(2, 21, "1000000", Integer.parseInt(TaskInfo.SUN_RISE_AFTER, 2), 15, TaskInfo.EVENT_SUNRS);
		sun.setState("00000000");
		assertEquals(0, ViwaHandle.setViwaConfig(GW, "2100000001", list(on, sun)));
		// Plug records end with the reserved 0000 and the eight-character state: 18:00 daily, on,
		// reads 01, 7f, 12, 00, 0001, 0000, 00000001.
		assertEquals("017f12000001000000000001" + "0240fd0f0002000000000000", held(2100000001L));
		ArrayList<TaskInfo> back = ViwaHandle.GetViwaConfig(GW, "2100000001", 21);
		assertEquals("00000001", back.get(0).getState());
		// The sun code comes back as hour 253 and the offset of 15 as the minute.
		assertEquals(253, back.get(1).getHour());
		assertEquals(15, back.get(1).getMinute());
		assertEquals(TaskInfo.EVENT_SUNRS, back.get(1).getEvent());
		assertEquals("00000000", back.get(1).getState());

		// a Wi-Fi plug keeps the same records itself, sunset timers read back as such
		TaskInfo sunset = task(1, 30, "0011111", Integer.parseInt(TaskInfo.SUN_SET_BEFORE, 2), 30, TaskInfo.EVENT_SUNRS);
		sunset.setState("00000001");
		assertEquals(0, ViwaHandle.ViwaSetWifiSocketAlarmClock(3000000001L, list(sunset)));
		// Same 24-character layout as a gateway plug: id 01, days 1f, fe, 30 minutes as 1e, event
		// 0002, reserved, state.
		assertEquals("011ffe1e0002000000000001", ViwaLib.ViwaGetWifiSocketAlarmClock(3000000001L));
		TaskInfo read = ViwaHandle.ViwaGetWifiSocketAlarmClock(3000000001L).get(0);
		// The record holds no type, yet the parsed timer is expected to carry type 30.
		assertEquals(30, read.getType());
		assertEquals(254, read.getHour());
		assertEquals(TaskInfo.EVENT_SUNRS, read.getEvent());
		assertEquals("00000001", read.getState());
	}

	@Test
	public void daysAreOneByteMondayLowest() {
		// Each pair is a days value and the byte its record should hold; the last, 2a, already has
		// two characters and is expected unchanged.
		String[][] days = { { "0000001", "01" }, { "0000010", "02" }, { "1000000", "40" }, { "1100000", "60" },
				{ "1111111", "7f" }, { "0000000", "00" }, { "2a", "2a" } };
		ArrayList<TaskInfo> tasks = new ArrayList<TaskInfo>();
		for (int i = 0; i < days.length; i++) {
			TaskInfo t = task(i + 1, 21, days[i][0], 12, 0, "0001");
			t.setState("00000001");
			tasks.add(t);
		}
		assertEquals(0, ViwaHandle.setViwaConfig(GW, "2100000001", tasks));
		String held = held(2100000001L);
		for (int i = 0; i < days.length; i++) {
			// Days sit at characters 2 and 3 of each record, so timer i's byte starts at i × 24 +
			// 2; the failure message names the days value.
			assertEquals(days[i][0], days[i][1], held.substring(i * 24 + 2, i * 24 + 4));
		}
	}

	private static TaskInfo task(int id, int type, String days, int hour, int minute, String event) {
		TaskInfo t = new TaskInfo();
		t.setTaskid(id);
		t.setType(type);
		t.setDays(days);
		t.setHour(hour);
		t.setMinute(minute);
		t.setEvent(event);
		// The four characters after the event hold this 0000 in plug records, and the reserved
		// data and type in lamp records.
		t.setReserved("0000");
		return t;
	}

	private static ArrayList<TaskInfo> list(TaskInfo... tasks) {
		return new ArrayList<TaskInfo>(Arrays.asList(tasks));
	}

	private static String held(long device) {
		return ViwaLib.ViwaGetConfig(Long.parseLong(GW), device);
	}

	/**
	 * The parsed fields in record order, so one list comparison checks a whole timer.
	 */
	private static java.util.List<String> fields(TaskInfo t) {
		return Arrays.asList(String.valueOf(t.getTaskid()), String.valueOf(t.getType()), t.getDays(),
				String.valueOf(t.getHour()), String.valueOf(t.getMinute()), t.getEvent(), t.getReserved_data(),
				t.getReserved_type(), t.getBright(), t.getColor());
	}
}
