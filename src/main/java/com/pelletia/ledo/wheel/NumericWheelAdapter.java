package com.pelletia.ledo.wheel;

/**
 * Wheel adapter for the whole numbers from min to max. Item i stands for the value min + i.
 * <p>
 * An hour adapter built with the is24h flag keeps its values 0-23 in either mode; in 12-hour mode
 * only the labels change, to 12, 1, ..., 11 for the hours 0-11 and again for 12-23, and a separate
 * AM/PM wheel tells the halves apart.
 */
public class NumericWheelAdapter implements WheelAdapter {

	private int minValue;
	private int maxValue;

	/** String.format pattern for the labels, or null for the plain number. */
	private String format;

	private boolean hour24 = true;

	/**
	 * @param format String.format pattern for the labels, for example "%02d"
	 */
	public NumericWheelAdapter(int minValue, int maxValue, String format) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	/**
	 * An hour adapter whose labels follow the 12 or 24-hour clock.
	 */
	public NumericWheelAdapter(int minValue, boolean is24h, int maxValue) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.hour24 = is24h;
	}

	public void setHour24Format(boolean is24h) {
		hour24 = is24h;
	}

	@Override
	public int getItemsCount() {
		return maxValue - minValue + 1;
	}

	@Override
	public String getItem(int index) {
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		int value = minValue + index;
		if (!hour24) {
			value = value % 12 == 0 ? 12 : value % 12;
		}
		return format != null ? String.format(format, value) : Integer.toString(value);
	}

	@Override
	public int getMaximumLength() {
		int max = 0;
		for (int i = 0; i < getItemsCount(); i++) {
			max = Math.max(max, getItem(i).length());
		}
		return max;
	}
}
