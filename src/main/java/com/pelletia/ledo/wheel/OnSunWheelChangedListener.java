package com.pelletia.ledo.wheel;

/**
 * sun View go change listener
 */
public interface OnSunWheelChangedListener {
    /**
     * Callback method to be invoked when current item changed
     * @param wheel the wheel view whose state has changed
     * @param oldValue the old value of current item
     * @param newValue the new value of current item
     */
	void onChanged(SunSetWheelView wheel, int oldValue, int newValue);
}
