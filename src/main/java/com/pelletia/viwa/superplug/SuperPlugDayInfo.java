package com.pelletia.viwa.superplug;

import java.io.Serializable;

/**
 * The power reading of a plug for one day. The month counts from 1.
 */
public class SuperPlugDayInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private int year;
	private int month;
	private int day;
	private int power;

	public SuperPlugDayInfo(int year, int month, int day, int power) {
		this.year = year;
		this.month = month;
		this.day = day;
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

	public int getPower() {
		return power;
	}
}
