package com.pelletia.viwa.superplug;

import java.io.Serializable;

/**
 * The power reading of a plug for one minute. The month counts from 1.
 */
public class SuperPlugMinuteInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private int year;
	private int month;
	private int day;
	private int hour;
	private int minute;
	private int power;

	public SuperPlugMinuteInfo(int year, int month, int day, int hour, int minute, int power) {
		this.year = year;
		this.month = month;
		this.day = day;
		this.hour = hour;
		this.minute = minute;
		this.power = power;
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

	public int getHour() {
		return hour;
	}

	public int getMinute() {
		return minute;
	}

	public int getPower() {
		return power;
	}
}
