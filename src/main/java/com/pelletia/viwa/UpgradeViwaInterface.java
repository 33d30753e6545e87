/*
 * Declares the varargs callback that reports firmware download and upgrade results, with the
 * status code passed as the first argument.
 */
package com.pelletia.viwa;

import java.io.Serializable;

public class UpgradeViwaInterface {

	public interface ICallBack extends Serializable {
		void CallBack(Object ...obj);
	}
	public static final int DOWNLOAD_VIWA_IMAGE_FAIL = 100;
	public static final int DOWNLOAD_VIWA_IMAGE_DONE = 101;
	public static final int UPGRADING_VIWA_IMAGE  = 102;
	public static final int UPGRADE_VIWA_IMAGE_FAIL = 103;
	public static final int UPGRADE_VIWA_IMAGE_DONE = 104;

}
