package com.pelletia.viwa.superplug;

import java.util.Calendar;

/**
 * The power reading of a plug for one week, dated by a day of that week. The month counts from
 * 1. The week is the week of the year that holds this date, by the calendar rules of the default
 * locale.
 */
public class SuperPlugWeekInfo extends SuperPlugDayInfo {
	private static final long serialVersionUID = 1L;
	private int week;

	public SuperPlugWeekInfo(int year, int month, int day, int power) {
		super(year, month, day, power);

		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, month - 1, day);
		this.week = calendar.get(Calendar.WEEK_OF_YEAR);
	}

	public int getWeek() {
		return week;
	}
}
