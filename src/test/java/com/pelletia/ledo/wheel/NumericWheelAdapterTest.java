package com.pelletia.ledo.wheel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The timer's hour wheel keeps the hours 0-23 in either form; on a 12-hour phone its labels run
 * 12, 1 ... 11 twice (the AM/PM wheel tells the halves apart). The minute wheel shows two digits.
 */
public class NumericWheelAdapterTest {

	@Test
	public void hourLabelsFollowThe12Or24HourForm() {
		NumericWheelAdapter hours = new NumericWheelAdapter(0, false, 23);
		assertEquals(24, hours.getItemsCount());
		assertEquals("12", hours.getItem(0));
		assertEquals("1", hours.getItem(1));
		assertEquals("11", hours.getItem(11));
		assertEquals("12", hours.getItem(12));
		assertEquals("7", hours.getItem(19));
		assertEquals("11", hours.getItem(23));
		assertNull(hours.getItem(24));

		hours.setHour24Format(true);
		assertEquals(24, hours.getItemsCount());
		assertEquals("0", hours.getItem(0));
		assertEquals("12", hours.getItem(12));
		assertEquals("19", hours.getItem(19));
	}

	@Test
	public void minuteLabelsHaveTwoDigits() {
		NumericWheelAdapter minutes = new NumericWheelAdapter(0, 59, "%02d");
		assertEquals(60, minutes.getItemsCount());
		assertEquals("05", minutes.getItem(5));
		assertEquals("59", minutes.getItem(59));
		assertEquals(2, minutes.getMaximumLength());
	}
}
