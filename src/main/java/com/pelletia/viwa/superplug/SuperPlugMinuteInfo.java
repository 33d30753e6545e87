package com.pelletia.viwa.superplug;

/**
 * The power reading of a plug for one minute. The month counts from 1.
 */
public class SuperPlugMinuteInfo extends SuperPlugHourInfo {
	private static final long serialVersionUID = 1L;
	private int minute;

	public SuperPlugMinuteInfo(int year, int month, int day, int hour, int minute, int power) {
		super(year, month, day, hour, power);
		this.minute = minute;
	}

	public int getMinute() {
		return minute;
	}
}
