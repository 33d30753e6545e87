/*
 * Four short codes, 0 to 3, each named after a line size from 1024 down to 128.
 */
package com.pelletia.viwa;

public class LineMode {
	public final static short MODE_1024 = 0;
    public final static short MODE_512 = 1; 	 
    public final static short MODE_256 = 2;
    public final static short MODE_128 = 3;

}
