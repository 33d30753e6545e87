/*
 * Holds shared integer event codes, numbered 0 to 10, and ICallBack, a serializable callback that
 * takes any number of untyped arguments.
 */
package com.pelletia.ledo;

import java.io.Serializable;

public class CustomInterface implements Serializable {
	private static final long serialVersionUID = 1L;
	// 发现网关
	public static final int FRESS_GATEWAYS = 0;
	// 发现灯
	public static final int FRESS_LIGHTS = 1;
	// 发现单个灯的状态
	public static final int FRESS_ONE_LIGHT = 2;
	// 发现所有灯的状态
	public static final int FRESS_ALL_LIGHTS = 3;
	// 设置灯的闪烁
	public static final int SET_LIGHTS_FRESS = 4;
	// 主从器件同步请求
	public static final int SYNC_REQUEST = 5;
	// 同步失败
	public static final int SYNC_TIMEOUT = 6;
	// 同步成功
	public static final int SYNC_SUCCESS = 7;
	// 同步暂停
	public static final int SYNC_SUSPEND = 8;
	//退出应用
	public static final int EXIT_APP = 9;
	//进入gudi设备配置页面
	public static final int ENTER_GUID_ACTIVITY = 10;
	//ViWa回调函数接口
	public static interface ICallBack extends Serializable {
		/**
		 * The arguments are up to the caller: DragTextActivity passes an array holding one null to
		 * trigger sending, and a type, id, brightness and color on pause.
		 */
		public void CallBack(Object... result);
	}

}
