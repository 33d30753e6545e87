package com.pelletia.viwa.superplug;

/**
 * The power reading of a plug for one hour. The month counts from 1.
 */
public class SuperPlugHourInfo extends SuperPlugDayInfo {
	private static final long serialVersionUID = 1L;
	private int hour;

	public SuperPlugHourInfo(int year, int month, int day, int hour, int power) {
		super(year, month, day, power);
		this.hour = hour;
	}

	public int getHour() {
		return hour;
	}
}
