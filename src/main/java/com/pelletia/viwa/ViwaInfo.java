/*
 * Serializable base record for one device, holding its identity, type, signal, state and firmware
 * fields behind plain accessors; PlugInfo and PlugMultiInfo extend it and copy these fields in
 * their clone methods.
 */
package com.pelletia.viwa;

import java.io.Serializable;

public class ViwaInfo implements Serializable {
	
	/**
	 * Fixed so serialized records stay readable across builds while the fields remain compatible;
	 * each subclass declares its own.
	 */
	private static final long serialVersionUID = 1121548124854878158L;
	
	private String GateWayID;
	private String ViwaID;
	private int ViwaType;
	private String ViwaRssi;
	private String ViwaState;
	private int ViwaUpgradeFlag;
	private int ViwaVersion;
	
	public String getViwaID() {
		return ViwaID;
	}
	public void setViwaID(String viwaID) {
		ViwaID = viwaID;
	}
	public int getViwaType() {
		return ViwaType;
	}
	public void setViwaType(int viwaType) {
		ViwaType = viwaType;
	}
	public String getViwaRssi() {
		return ViwaRssi;
	}
	public void setViwaRssi(String viwaRssi) {
		ViwaRssi = viwaRssi;
	}
	public String getViwaState() {
		return ViwaState;
	}
	public void setViwaState(String viwaState) {
		ViwaState = viwaState;
	}
	public int getViwaUpgradeFlag() {
		return ViwaUpgradeFlag;
	}
	public void setViwaUpgradeFlag(int viwaUpgradeFlag) {
		ViwaUpgradeFlag = viwaUpgradeFlag;
	}
	public int getViwaVersion() {
		return ViwaVersion;
	}
	public void setViwaVersion(int viwaVersion) {
		ViwaVersion = viwaVersion;
	}
	public String getGateWayID() {
		return GateWayID;
	}
	public void setGateWayID(String gateWayID) {
		GateWayID = gateWayID;
	}
}
