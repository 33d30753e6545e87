/*
 * Adds plug fields to the shared device fields of ViwaDataInfo. When a scene is read back,
 * getSceneDataListFromDB restores only pstate and delay, with viwatype 21.
 */
package com.pelletia.viwa.provider;

import com.pelletia.viwa.superplug.SuperPlugAmountInfo;

public class PlugDataInfo extends ViwaDataInfo {

	private static final long serialVersionUID = 156346456456546546L;
	/**
	 * 查询数据包用插座状态
	 */
	private long pstate;
	/**
	 * 定时延时用时间
	 */
	private long delay;
	/**
	 * 共用
	 */
	private int type;
	/**
	 * 超级插座用
	 */
	private SuperPlugAmountInfo amountInfo;
	
	public long getPstate() {
		return pstate;
	}
	public void setPstate(long pstate) {
		this.pstate = pstate;
	}
	public long getDelay() {
		return delay;
	}
	public void setDelay(long delay) {
		this.delay = delay;
	}
	/**
	 * The electric-type accessors read and write the field type.
	 */
	public int getElectricType() {
		return type;
	}
	public void setElectricType(int type) {
		this.type = type;
	}
	public SuperPlugAmountInfo getAmountInfo() {
		return amountInfo;
	}
	public void setAmountInfo(SuperPlugAmountInfo amountInfo) {
		this.amountInfo = amountInfo;
	}
	
}
