/*
 * Serializable firmware update record for one device, passed in a list as an Intent extra;
 * UpdateDetailList shows only entries whose needUpdate is true.
 */
package com.pelletia.ledo.update;

import com.pelletia.viwa.ViwaInfo;

import java.io.Serializable;

public class UpdateViwaInfo extends ViwaInfo implements Serializable {

	public UpdateViwaInfo(){
		
	}

	private static final long serialVersionUID = 1L;
	/**
	 * Same codes as the gateway record: 0 is ready, 1 downloading, 2 updating and 3 finished.
	 */
	public int updateStatus = 0;
	public boolean needUpdate = false;
	public int oldVersion = 0;
	/**
	 * Shown as the device row's new version.
	 */
	public int newVersion = 0;
	public String log="";
	
	public void setUpdateStatus(int status){
		updateStatus = status;
	}
	public int getUpdateStatus(){
		return updateStatus;
	}
	
	public void setNeedUpdate(boolean need){
		this.needUpdate = need;
	}
	public boolean getNeedUpdate(){
		return this.needUpdate;
	}
	public void setOldVersion(int version){
		this.oldVersion = version;
	}
	public int getOldVersion(){
		return this.oldVersion;
	}
	public void setNewVersion(int version){
		this.newVersion = version;
	}
	public int getNewVersion(){
		return this.newVersion;
	}
	public void setLog(String log){
		this.log = log;
	}
	public String getLog(){
		return this.log;
	}
}
