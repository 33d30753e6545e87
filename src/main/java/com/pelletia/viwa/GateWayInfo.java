/*
 * Mutable holder for one gateway's id, network addresses, state, key and name, whose clone
 * produces an independent copy.
 */
package com.pelletia.viwa;

public class GateWayInfo {
	private String GateWayID = "";  			//GateWay唯一识别码
	private String IPAddress = "";				//GateWay的IP地址信息
	private String MacAddress = "";				//GateWay的Mac地址信息
 	private int    State;						//GateWay的状态信息
	private String EncryptKey = "";				//密钥数据
	private String GateWayName = "";			//网关设备名称
		
	public String getGateWayID() {
		return GateWayID;
	}
	public void setGateWayID(String gateWayID) {
		GateWayID = gateWayID;
	}
	public String getIPAddress() {
		return IPAddress;
	}
	public void setIPAddress(String iPAddress) {
		IPAddress = iPAddress;
	}
	public String getMacAddress() {
		return MacAddress;
	}
	public void setMacAddress(String macAddress) {
		MacAddress = macAddress;
	}
	public int getState() {
		return State;
	}
	public void setState(int state) {
		State = state;
	}
	public String getEncryptKey() {
		return EncryptKey;
	}
	public void setEncryptKey(String encryptKey) {
		EncryptKey = encryptKey;
	}
	public String getGateWayName() {
		return GateWayName;
	}
	public void setGateWayName(String gateWayName) {
		GateWayName = gateWayName;
	}
	/**
	 * Builds a new instance through the setters instead of calling super.clone, so it never throws
	 * despite the declaration. String fields end up shared, which is harmless because strings are
	 * immutable. Any new field must be added here to be copied.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		GateWayInfo gateWay = new GateWayInfo();
		gateWay.setEncryptKey(this.getEncryptKey());
		gateWay.setGateWayID(this.getGateWayID());
		gateWay.setGateWayName(this.getGateWayName());
		gateWay.setIPAddress(this.getIPAddress());
		gateWay.setMacAddress(this.getMacAddress());
		gateWay.setState(this.getState());		
		return gateWay;
	}
}
