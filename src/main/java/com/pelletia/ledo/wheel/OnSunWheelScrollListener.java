package com.pelletia.ledo.wheel;

/**
 * sun View scrolle listener
 */
public interface OnSunWheelScrollListener {
    /**
     * Callback method to be invoked when scrolling started.
     * @param wheel the wheel view whose state has changed.
     */
    void onScrollingStarted(SunSetWheelView wheel);
    
    /**
     * Callback method to be invoked when scrolling ended.
     * @param wheel the wheel view whose state has changed.
     */
    void onScrollingFinished(SunSetWheelView wheel);
}
