/*
 * Serializable record of a gateway's firmware update state, carried between screens as an Intent
 * extra. UpdateDetailList copies it and lists it only when needUpdate is true.
 */
package com.pelletia.ledo.update;

import com.pelletia.viwa.GateWayInfo;

import java.io.Serializable;

public class UpdateGatewayInfo extends GateWayInfo implements Serializable{

	private static final long serialVersionUID = 1L;

	/**
	 * Read by UpdateDetailList: 0 is ready, 1 downloading, 2 updating and 3 finished; any other
	 * value leaves the status text unchanged.
	 */
	public int updateStatus = 0;
	public boolean needUpdate = false;
	public int oldversion = 0;
	public int newFirstVersion = 0;
	/**
	 * Shown as the gateway's new version in the update list.
	 */
	public int newSecondVersion = 0;
	public String log="";
	public String gatewayID = "";
	
	public void setUpdateStatus(int status){
		updateStatus = status;
	}
	public int getUpdateStatus(){
		return updateStatus;
	}

	public void setGateWayID(String id){
		gatewayID = id;
	}
	public String getGateWayID(){
		return gatewayID;
	}
	
	public void setNeedUpdate(boolean need){
		this.needUpdate = need;
	}
	public boolean getNeedUpdate(){
		return this.needUpdate;
	}
	public void setOldVersion(int version){
		this.oldversion = version;
	}
	public int getOldVersion(){
		return this.oldversion;
	}
	public void setNewFirstVersion(int version){
		this.newFirstVersion = version;
	}
	public int getNewFirstVersion(){
		return this.newFirstVersion;
	}
	public void setNewSecondVersion(int version){
		this.newSecondVersion = version;
	}
	public int getNewSecondVersion(){
		return this.newSecondVersion;
	}
	public void setLog(String log){
		this.log = log;
	}
	public String getLog(){
		return this.log;
	}
}
