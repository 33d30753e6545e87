package com.pelletia.ledo.viwa.plug;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelletia.ledo.util.Parameter;
import com.pelletia.viwa.ViwaAPIInterface;
import com.pelletia.viwa.provider.PlugDataInfo;
import com.pelletia.viwa.superplug.GetSuperPlugThread;
import com.pelletia.viwa.superplug.SuperPlugAmountInfo;
import com.pelletia.viwa.superplug.SuperPlugDayInfo;
import com.pelletia.viwa.superplug.SuperPlugHourInfo;
import com.pelletia.viwa.superplug.SuperPlugMinuteInfo;
import com.pelletia.viwa.superplug.SuperPlugMonthInfo;
import com.pelletia.viwa.superplug.SuperPlugWeekInfo;
import com.selmemex.nikkeiluxxus.R;

/**
 * The rules the plug screens rest on: the switch-off delay's steps on PlugActivity's bar and its
 * tip, and the periods of the power chart as GetSuperPlugThread reads them from the plug vendor
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PlugRulesTest {

	/** The plug screen for a plug whose stored delay and state are given. */
	private static PlugActivity plugScreen(long delay, long state) {
		PlugDataInfo info = new PlugDataInfo();
		info.setViwaid("2100000001");
		info.setViwatype(21);
		info.setDelay(delay);
		info.setPstate(state);
		Intent intent = new Intent();
		intent.putExtra(Parameter.DRAG_MODEL, "scene model");
		intent.putStringArrayListExtra("viwaid_list", new ArrayList<String>(Arrays.asList("2100000001")));
		intent.putExtra(Parameter.LAMP_DATA_INFO, info);
		return Robolectric.buildActivity(PlugActivity.class, intent).setup().get();
	}

	@Test
	public void delayStepsAreMinutesThenFivesThenQuartersUpTo180() {
		PlugActivity screen = plugScreen(0, 1);
		SeekBar bar = (SeekBar) screen.findViewById(R.id.single_plug_seekbar);
		TextView tip = (TextView) screen.findViewById(R.id.delay_show);
		int[] progress = { 1, 10, 11, 14, 20, 21, 28 };
		int[] minutes = { 1, 10, 15, 30, 60, 75, 180 };
		for (int i = 0; i < progress.length; i++) {
			bar.setProgress(progress[i]);
			assertEquals("The plug will turn off in " + minutes[i] + " min.", tip.getText().toString());
		}

		// a stored delay puts the bar on the step at or below it and the tip tells it whole
		screen = plugScreen(33, 0);
		assertEquals(14, ((SeekBar) screen.findViewById(R.id.single_plug_seekbar)).getProgress());
		assertEquals("The plug will turn on in 33 min.", ((TextView) screen.findViewById(R.id.delay_show)).getText().toString());
		screen = plugScreen(180, 1);
		assertEquals(28, ((SeekBar) screen.findViewById(R.id.single_plug_seekbar)).getProgress());
		assertEquals("The plug will turn off in 180 min.", ((TextView) screen.findViewById(R.id.delay_show)).getText().toString());
		screen = plugScreen(181, 1);
		assertEquals(0, ((SeekBar) screen.findViewById(R.id.single_plug_seekbar)).getProgress());
		assertEquals("", ((TextView) screen.findViewById(R.id.delay_show)).getText().toString());
	}

	@Test
	public void chartPeriodsFromTheVendorInTheLocalZone() throws Exception {
		// watt hours a minute for each local hour, from the vendor stand-in's readings of this plug
		int[] perMinute = { 1, 1, 1, 1, 1, 1, 1, 4, 6, 1, 1, 1, 1, 1, 1, 1, 1, 6, 9, 12, 12, 9, 4, 1 };
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"));
		vendorweb.VendorWebServer.start();
		final Object[][] result = new Object[1][];
		try {
			Calendar before = Calendar.getInstance();
			new GetSuperPlugThread(new ViwaAPIInterface.ViwaCallBack() {
				@Override
				public void CallBack(Object... status) {
					result[0] = status;
				}
			}, 2100000001L, 0).run();

			assertEquals(GetSuperPlugThread.REQUEST_SUCCESS, result[0][0]);
			SuperPlugAmountInfo amount = (SuperPlugAmountInfo) result[0][1];
			assertEquals(24 * 60, amount.getMinuteInfos().size());
			for (Object o : amount.getMinuteInfos()) {
				SuperPlugMinuteInfo m = (SuperPlugMinuteInfo) o;
				assertEquals(m.getHour() + ":" + m.getMinute(), perMinute[m.getHour()], m.getPower());
			}
			// (the fetch may cross into the next hour, day or month: either side counts)
			Calendar after = Calendar.getInstance();
			// the last day back from now: 24 hours, the newest the hour before this one
			assertEquals(24, amount.getHourInfos().size());
			assertEither(before, after, Calendar.HOUR_OF_DAY, -1, ((SuperPlugHourInfo) amount.getHourInfos().get(23)).getHour());
			// 90 days up to today, 12 weeks, 3 months up to this one; a whole day is 4680 Wh
			assertEquals(90, amount.getDayInfos().size());
			SuperPlugDayInfo today = (SuperPlugDayInfo) amount.getDayInfos().get(89);
			assertEither(before, after, Calendar.DATE, 0, today.getDay());
			assertEquals(4680, today.getPower());
			assertEquals(12, amount.getWeekInfos().size());
			assertEquals(7 * 4680, ((SuperPlugWeekInfo) amount.getWeekInfos().get(11)).getPower());
			assertEquals(3, amount.getMonthInfos().size());
			assertEither(before, after, Calendar.MONTH, 0, ((SuperPlugMonthInfo) amount.getMonthInfos().get(2)).getMonth() - 1);
		} finally {
			vendorweb.VendorWebServer.stop();
			TimeZone.setDefault(zone);
		}
	}

	/** The field of before or of after, each moved by add, is the value. */
	private static void assertEither(Calendar before, Calendar after, int field, int add, int value) {
		Calendar b = (Calendar) before.clone();
		Calendar a = (Calendar) after.clone();
		b.add(field, add);
		a.add(field, add);
		if (b.get(field) != value) {
			assertEquals(a.get(field), value);
		}
	}
}
