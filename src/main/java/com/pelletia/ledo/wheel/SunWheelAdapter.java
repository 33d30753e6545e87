package com.pelletia.ledo.wheel;

/**
 * Interface to populate Wheel view
 */
public interface SunWheelAdapter { 
    
    /**
     * get sun wheel count
     * @return the wheel count
     */
    public int getItemsCount();

    /**
     * Gets a wheel item by index.
     * @param index the item index
     * @return the item string
     */
    public String getItem(int index);
    
    /**
     * Gets maximum item length.
     * @return the maximum item length
     */
    public int getMaximumLength();
}
