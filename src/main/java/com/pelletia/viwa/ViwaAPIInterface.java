/*
 * Declares a varargs status callback and the three request outcome codes, zero to two.
 */
package com.pelletia.viwa;

public class ViwaAPIInterface {
	
	public interface ViwaCallBack {
		void CallBack(Object ...status);
	}
	
	public static final int REQUEST_SUCCESS = 0;
	public static final int REQUEST_SUCCESS_NOT_DATA = 1;
	public static final int REQUEST_FAIL = 2;

}
