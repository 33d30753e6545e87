/*
 * Holds two color strings: put fills SendBuffer while it is null and otherwise overwrites
 * WaitBuffer, so only the latest extra value is kept.
 */
package com.pelletia.ledo.widget;

public class ColorDoubleBuffer {
	public String WaitBuffer = null;
	public String SendBuffer = null;

	public synchronized void put(String value) {
		if (SendBuffer == null) {
			SendBuffer = value;
		} else {
			WaitBuffer = value;
		}
	}
}
