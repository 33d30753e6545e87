package com.pelletia.viwa.superplug;

/**
 * The power reading of a plug for one day. The month counts from 1.
 */
public class SuperPlugDayInfo extends SuperPlugMonthInfo {
	private static final long serialVersionUID = 1L;
	private int day;

	public SuperPlugDayInfo(int year, int month, int day, int power) {
		super(year, month, power);
		this.day = day;
	}

	public int getDay() {
		return day;
	}
}
