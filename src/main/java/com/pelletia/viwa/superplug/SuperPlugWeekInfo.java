package com.pelletia.viwa.superplug;

import java.io.Serializable;
import java.util.Calendar;

/**
 * The power reading of a plug for one week, dated by a day of that week. The month counts from
 * 1. The week is the week of the year that holds this date, by the calendar rules of the default
 * locale.
 */
public class SuperPlugWeekInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private int year;
	private int month;
	private int day;
	private int week;
	private int power;

	public SuperPlugWeekInfo(int year, int month, int day, int power) {
		this.year = year;
		this.month = month;
		this.day = day;
		this.power = power;

		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, month - 1, day);
		this.week = calendar.get(Calendar.WEEK_OF_YEAR);
	}

	public int getYear() {
		return year;
	}

	public int getMonth() {
		return month;
	}

	public int getDay() {
		return day;
	}

	public int getWeek() {
		return week;
	}

	public int getPower() {
		return power;
	}
}
