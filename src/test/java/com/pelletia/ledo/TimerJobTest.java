package com.pelletia.ledo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestWatcher;
import org.junit.runner.Description;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.pelletia.ledo.timetask.TimeTaskListActivity;
import com.pelletia.ledo.widget.WarmPickerView;
import com.pelletia.viwa.ViwaHandle;
import com.pelletia.viwa.ViwaInfo;
import com.pelletia.viwa.ViwaLib;
import com.selmemex.nikkeiluxxus.R;

/**
 * The timer jobs (steps/timers_*.txt): a device's and a group's timer list, adding timers, editing
 * and deleting them, and a Wi-Fi plug's timers; each ends on what the gateway stand-in then holds,
 * read through the app's ViwaLib / ViwaHandle. Each test uses its own devices.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimerJobTest {

	private static final String GW = "1000000001";

	/** A failed test prints the screen it stopped on; every test stops the app. */
	@Rule
	public TestWatcher watcher = new TestWatcher() {
		@Override
		protected void failed(Throwable e, Description description) {
			AppStart.printScreen();
		}

		@Override
		protected void finished(Description description) {
			AppStart.stop();
		}
	};

	@Test
	public void listShowsTheTimersSortedAndAGroupThatDisagreesIsAskedToReset() throws Exception {
		AppStart.launch();
		AppStart.tap("first_escape_btn");
		assertTrue(AppStart.waitFor("next_btn", 10));
		// the guide's Next adds the devices waiting to be paired: now there are two plugs
		AppStart.tap("next_btn");
		AppStart.tap("add_device_btn");
		AppStart.button("Add device");
		waitWhileShown("tv_loading", 20);
		AppStart.tap("next_btn");
		AppStart.tap("rename_device_skip_btn");
		AppStart.tap("netmode_skip_btn");
		assertTrue(AppStart.waitFor("btnDevice", 10));
		// the first plug holds three timers, out of order; the second none
		assertEquals(0, ViwaHandle.SetLampConfig(GW, "2100000001", "011f12050001000000000001"
				+ "027f071e0001000000000000" + "0340fd0f0002000000000001"));
		assertEquals(0, ViwaHandle.SetLampConfig(GW, "2100000002", "000000000000000000000000"));

		AppStart.tab("Tab_Device_List");
		assertTrue(AppStart.waitFor("2100000001", 10));
		AppStart.tap("2100000001");
		// the plug's first opening asks what it powers
		AppStart.tap("Refrigerator");
		AppStart.tap("home_device_modify_ok");
		AppStart.tap("timer_button");
		awaitList();
		assertEquals("2100000001", text("time_list_title", 1));
		assertEquals(Arrays.asList("7:30 AM|Every day", "6:05 PM|Mon,Tue,Wed,Thu,Fri", "After sunrise 15 min|Sun"), rows());
		assertTrue(shows(AppStart.find("time_task_item_plug_stat_btn", 1), R.drawable.plug_state_off));
		assertTrue(shows(AppStart.find("time_task_item_plug_stat_btn", 2), R.drawable.plug_state_on));
		assertTrue(shows(AppStart.find("time_task_item_plug_stat_btn", 3), R.drawable.plug_state_on));
		AppStart.tap("time_list_retbtn");
		AppStart.back();

		// a group of both plugs: they disagree, so the list asks to reset them
		AppStart.tab("Tab_Group");
		AppStart.tap("group_add_btn");
		AppStart.tap("Plug");
		AppStart.type("group_modify_name", "Sockets");
		AppStart.tap("group_modify_light_check_all");
		AppStart.tap("group_modify_ok");
		AppStart.pick("group_main_list", "Sockets");
		AppStart.tap("timer_button");
		assertTrue(AppStart.waitFor("Continue", 10));
		AppStart.button("Continue");
		assertEquals("Sockets", text("time_list_title", 1));
		assertEquals(0, rows().size());
		saveList();
		assertEquals("", ViwaLib.ViwaGetConfig(Long.parseLong(GW), 2100000001L));
		assertEquals("", ViwaLib.ViwaGetConfig(Long.parseLong(GW), 2100000002L));

		// a timer for the group goes to both plugs, and their list opens without the question
		AppStart.tap("timer_button");
		awaitList();
		AppStart.tap("time_task_list_addbtn");
		AppStart.drag("hour", 0.5f, 0.6f, 0.5f, 0.4f);
		AppStart.tap("time_task_add_modify_saveBt");
		saveList();
		String held = ViwaLib.ViwaGetConfig(Long.parseLong(GW), 2100000001L);
		assertTrue(held, held.matches("0100[0-9a-f]{4}0001000000000001"));
		assertEquals(held, ViwaLib.ViwaGetConfig(Long.parseLong(GW), 2100000002L));
		AppStart.tap("timer_button");
		awaitList();
		assertTrue(!AppStart.screenText().contains("Continue"));
		assertEquals(1, rows().size());
	}

	@Test
	public void addingTimersOnTheWheelsAndAtSunriseWritesThemToTheLamps() throws Exception {
		openDevice("2600000001");
		Settings.System.putString(AppStart.app().getContentResolver(), Settings.System.TIME_12_24, "24");
		AppStart.tap("timer_btn");
		awaitList();
		AppStart.tap("time_task_list_addbtn");
		// a 24-hour phone: no AM/PM wheel
		assertEquals(View.GONE, AppStart.topActivity().findViewById(R.id.am_pm).getVisibility());
		AppStart.drag("hour", 0.5f, 0.6f, 0.5f, 0.4f);
		AppStart.drag("mins", 0.5f, 0.5f, 0.5f, 0.3f);
		String runsIn = text("effect_time", 1);
		Calendar now = Calendar.getInstance();
		AppStart.tap("time_task_modify_period");
		AppStart.tap("period_mon_to_fri");
		assertEquals("Mon Tue Wed Thu Fri", text("time_task_modify_period_value", 1));
		AppStart.tap("time_task_modify_color_state");
		AppStart.seek("color_lamp_ct_seekbar", 25);
		AppStart.seek("color_lamp_bright_seekbar", 128);
		// the lamp shows the colour while it is chosen
		assertEquals("80fdebc4", awaitState("2600000001", "80fdebc4"));
		AppStart.tap("time_task_color_bright_drag_save_btn");
		AppStart.tap("time_task_modify_select_flicker");
		AppStart.seek("popuwindow_seekbar", 15);
		AppStart.back();
		assertEquals("1.5s", text("flicker_time_txt", 1));
		AppStart.tap("time_task_add_modify_saveBt");
		List<String> rows = rows();
		assertEquals(1, rows.size());
		Matcher clock = Pattern.compile("(\\d\\d):(\\d\\d)\\|Mon,Tue,Wed,Thu,Fri").matcher(rows.get(0));
		assertTrue(rows.get(0), clock.matches());
		int hour = Integer.parseInt(clock.group(1));
		int minute = Integer.parseInt(clock.group(2));
		// "runs in" counted from the time the wheels were set (a once timer then)
		Matcher left = Pattern.compile("Runs in (\\d+) hours? and (\\d+) minutes?").matcher(runsIn);
		assertTrue(runsIn, left.matches());
		int expected = ((hour * 60 + minute) - (now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)) + 1440) % 1440;
		int shown = Integer.parseInt(left.group(1)) * 60 + Integer.parseInt(left.group(2));
		assertTrue(runsIn + " for " + expected, Math.abs(shown - expected) <= 1);
		saveList();
		assertEquals("011f" + hex(hour) + hex(minute) + "0001" + "0f02" + "80fdebc4",
				ViwaLib.ViwaGetConfig(Long.parseLong(GW), 2600000001L));

		// the warm lamp: a timer before sunrise, at the weekend, fading in to a warm colour
		AppStart.back();
		AppStart.tap("2700000001");
		AppStart.tap("warm_view_timer_button");
		awaitList();
		AppStart.tap("time_task_list_addbtn");
		AppStart.tap("sum_image");
		AppStart.drag("sunrise_or_set_min", 0.5f, 0.6f, 0.5f, 0.4f);
		AppStart.tap("time_task_modify_period");
		AppStart.tap("period_custom");
		AppStart.tap("time_task_modify_period_sat");
		AppStart.tap("time_task_modify_period_sun");
		AppStart.tap("time_task_period_retbtn");
		assertEquals("Sat Sun", text("time_task_modify_period_value", 1));
		AppStart.tap("time_task_modify_color_state");
		// level with the ring's centre, on its right: the ring's first colour, taken back whole
		AppStart.drag("time_task_picker_view", 0.95f, 0.5f, 0.95f, 0.5f);
		AppStart.tap("time_task_warm_complete_btn");
		AppStart.tap("time_task_modify_color_state");
		AppStart.drag("time_task_picker_view", 0.5f, 0.95f, 0.5f, 0.95f);
		AppStart.seek("time_task_set_bright", 128);
		String warm = ((WarmPickerView) AppStart.find("time_task_picker_view", 1)).getCurrentColor();
		assertNotEquals("ffffff", warm);
		assertEquals("80" + warm, awaitState("2700000001", "80" + warm));
		AppStart.tap("time_task_warm_complete_btn");
		AppStart.tap("time_task_modify_select_gradual");
		AppStart.seek("popuwindow_seekbar", 14);
		AppStart.back();
		assertEquals("30m", text("gradual_time_txt", 1));
		AppStart.tap("time_task_add_modify_saveBt");
		rows = rows();
		assertEquals(1, rows.size());
		Matcher sun = Pattern.compile("Before sunrise (\\d+) min\\|Sat,Sun").matcher(rows.get(0));
		assertTrue(rows.get(0), sun.matches());
		int offset = Integer.parseInt(sun.group(1));
		assertNotEquals(1, offset);
		saveList();
		assertEquals("0160fc" + hex(offset) + "0002" + "1e01" + "80" + warm,
				ViwaLib.ViwaGetConfig(Long.parseLong(GW), 2700000001L));
	}

	@Test
	public void editingAndDeletingTimersIsSavedAndClosingWithoutSavingPutsTheLampBack() throws Exception {
		openDevice("2500000001");
		assertEquals(0, ViwaHandle.SetLampConfig(GW, "2500000001", "017f060000010000ffffffff"
				+ "0200161e00010a0280ffffff" + "03400c000001000033ffffff"));
		AppStart.tap("white_timer_btn");
		awaitList();
		assertEquals(Arrays.asList("6:00 AM|Every day|100%", "12:00 PM|Sun|20%", "10:30 PM|Today|50%"), rows());

		// the flicker timer: switched off and on it keeps its flicker; a new brightness
		AppStart.pick("time_task_list", "10:30");
		assertEquals("1.0s", text("flicker_time_txt", 1));
		assertEquals("50%", text("time_task_modify_bright_persent", 1));
		AppStart.tap("plug_stat_btn");
		assertEquals("0.0s", text("flicker_time_txt", 1));
		AppStart.tap("plug_stat_btn");
		assertEquals("1.0s", text("flicker_time_txt", 1));
		AppStart.tap("time_task_modify_color_state");
		AppStart.seek("popuwindow_seekbar", 64);
		AppStart.back();
		assertEquals("40ffffff", awaitState("2500000001", "40ffffff"));
		assertEquals("25%", text("time_task_modify_bright_persent", 1));
		AppStart.tap("time_task_add_modify_saveBt");
		assertEquals(Arrays.asList("6:00 AM|Every day|100%", "12:00 PM|Sun|20%", "10:30 PM|Today|25%"), rows());

		// one deleted by a long press, one by the edit mode's delete button
		AppStart.longPress(text("time_task_item_time", 1));
		AppStart.button("OK");
		AppStart.tap("time_task_list_view_edit_btn");
		AppStart.tap("time_task_item_delete_btn");
		AppStart.back();
		assertEquals(Arrays.asList("10:30 PM|Today|25%"), rows());
		saveList();
		assertEquals("0300161e00010a0240ffffff", ViwaLib.ViwaGetConfig(Long.parseLong(GW), 2500000001L));
		// the list closed: the lamp is back as it was
		assertEquals("80ffffff", awaitState("2500000001", "80ffffff"));

		// a new timer tried on the lamp, then both screens closed without saving
		AppStart.tap("white_timer_btn");
		awaitList();
		AppStart.tap("time_task_list_addbtn");
		AppStart.tap("time_task_modify_color_state");
		AppStart.seek("popuwindow_seekbar", 10);
		AppStart.back();
		assertEquals("0affffff", awaitState("2500000001", "0affffff"));
		AppStart.tap("time_task_add_modify_retbtn");
		assertEquals(1, rows().size());
		AppStart.tap("time_list_retbtn");
		assertEquals("80ffffff", awaitState("2500000001", "80ffffff"));
		assertEquals("0300161e00010a0240ffffff", ViwaLib.ViwaGetConfig(Long.parseLong(GW), 2500000001L));
	}

	@Test
	public void wifiPlugTimersAreKeptInThePlug() throws Exception {
		openDevice("3000000001");
		AppStart.tap("wifi_plug_timer_button");
		awaitList();
		AppStart.tap("time_task_list_addbtn");
		AppStart.drag("hour", 0.5f, 0.6f, 0.5f, 0.4f);
		AppStart.tap("time_task_modify_state");
		assertEquals("Fade out", text("fade_in_out", 1));
		AppStart.tap("time_task_add_modify_saveBt");
		AppStart.tap("time_task_list_addbtn");
		AppStart.tap("sum_image");
		AppStart.tap("time_task_add_modify_saveBt");
		saveList();

		String held = ViwaLib.ViwaGetWifiSocketAlarmClock(3000000001L);
		assertEquals(48, held.length());
		assertTrue(held, held.matches("0100[0-9a-f]{4}0001000000000000" + "0200fc010002000000000001"));
		int hour = Integer.parseInt(held.substring(4, 6), 16);
		int minute = Integer.parseInt(held.substring(6, 8), 16);

		// opened again, the list shows what the plug holds
		AppStart.tap("wifi_plug_timer_button");
		awaitList();
		List<String> rows = rows();
		assertEquals(2, rows.size());
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		assertEquals(android.text.format.DateFormat.getTimeFormat(AppStart.app()).format(c.getTime()).replace('\u202f', ' ')
				+ "|Today", rows.get(0));
		assertEquals("Before sunrise 1 min|Today", rows.get(1));
		assertTrue(shows(AppStart.find("time_task_item_plug_stat_btn", 1), R.drawable.plug_state_off));
		assertTrue(shows(AppStart.find("time_task_item_plug_stat_btn", 2), R.drawable.plug_state_on));
	}

	// ------------------------------------------------------------------ helpers

	/** From the start: the intro and the guide skipped, the Devices tab, the device's row. */
	private static void openDevice(String id) throws Exception {
		Devices.openDeviceList();
		assertTrue(AppStart.waitFor(id, 10));
		AppStart.tap(id);
	}

	/** Waits until the timer list has read the devices (its progress dialog gone). */
	private static void awaitList() {
		assertEquals(TimeTaskListActivity.class, AppStart.topActivity().getClass());
		waitWhileShown("tv_loading", 10);
	}

	/** Saves the timer list and waits until the devices have taken it ("Timer saved."). */
	private static void saveList() {
		int before = Collections.frequency(AppStart.toasts(), "Timer saved.");
		AppStart.tap("time_list_save");
		long end = System.currentTimeMillis() + 10000;
		while (Collections.frequency(AppStart.toasts(), "Timer saved.") == before && System.currentTimeMillis() < end) {
			AppStart.waitSeconds(0.2);
		}
		assertEquals(before + 1, Collections.frequency(AppStart.toasts(), "Timer saved."));
	}

	private static void waitWhileShown(String text, double secs) {
		long end = System.currentTimeMillis() + (long) (secs * 1000);
		while (AppStart.screenText().contains(text) && System.currentTimeMillis() < end) {
			AppStart.waitSeconds(0.2);
		}
		assertTrue(text + " still shown", !AppStart.screenText().contains(text));
	}

	private static String text(String name, int n) {
		return ((TextView) AppStart.find(name, n)).getText().toString().replace('\u202f', ' ');
	}

	/** The timer list's rows as the user sees them: time|days[|percent]. */
	private static List<String> rows() {
		List<String> rows = new ArrayList<String>();
		android.widget.ListView list = (android.widget.ListView) AppStart.find("time_task_list", 1);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			String s = ((TextView) row.findViewById(R.id.time_task_item_time)).getText() + "|"
					+ ((TextView) row.findViewById(R.id.time_task_item_period)).getText();
			TextView percent = (TextView) row.findViewById(R.id.time_task_item_persent_txt);
			if (percent.getVisibility() == View.VISIBLE && percent.getText().length() > 0) {
				s += "|" + percent.getText();
			}
			rows.add(s.replace('\u202f', ' '));
		}
		return rows;
	}

	/** Whether the view's background is the app's drawable with that id. */
	private static boolean shows(View v, int drawableId) {
		return v.getBackground() != null
				&& v.getBackground().getConstantState() == v.getResources().getDrawable(drawableId).getConstantState();
	}

	/** Waits (at most 3 s, the app running) until the device's state is the one given. */
	private static String awaitState(String id, String expected) {
		long end = System.currentTimeMillis() + 3000;
		String s = state(id);
		while (!expected.equals(s) && System.currentTimeMillis() < end) {
			AppStart.waitSeconds(0.1);
			s = state(id);
		}
		return s;
	}

	private static String state(String id) {
		ArrayList<ViwaInfo> list = ViwaHandle.getViwaListDirect(GW);
		if (list != null) {
			for (ViwaInfo info : list) {
				if (info.getViwaID().equals(id)) {
					return info.getViwaState();
				}
			}
		}
		return null;
	}

	private static String hex(int value) {
		return String.format("%02x", value);
	}
}
