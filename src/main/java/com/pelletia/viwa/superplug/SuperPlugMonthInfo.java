package com.pelletia.viwa.superplug;

import java.io.Serializable;

/**
 * The power reading of a plug for one month. The month counts from 1. The shorter periods' readings
 * extend it with their day, hour and minute.
 */
public class SuperPlugMonthInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private int year;
	private int month;
	private int power;

	public SuperPlugMonthInfo(int year, int month, int power) {
		this.year = year;
		this.month = month;
		this.power = power;
	}

	public int getYear() {
		return year;
	}

	public int getMonth() {
		return month;
	}

	public int getPower() {
		return power;
	}
}
