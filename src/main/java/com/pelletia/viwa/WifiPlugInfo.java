/*
 * Mutable record of one Wi-Fi plug's reported values: ID, IP, MAC, state text, on flag, RSSI,
 * version and key, each with a plain getter and setter and no checks. Because the class declares
 * no constructor, numeric fields start at 0 and string fields at null until they are set.
 */
package com.pelletia.viwa;

public class WifiPlugInfo {

	private long wifiPlugID;
	private String wifiPlugIP;
	private String wifiPlugMAC;
	private String wifiPlugState;
	/**
	 * This is an int, not a boolean, so any value can be stored; nothing here limits it to 0 or 1.
	 */
	private int wifiPlugIsOn;
	private int wifiPlugRssi;
	private int wifiPlugVer;
	private int wifiPlugKey;
	
	public long getWifiPlugID() {
		return wifiPlugID;
	}
	
	public void setWifiPlugID(long wifiPlugID) {
		this.wifiPlugID = wifiPlugID;
	}
	
	public String getWifiPlugIP() {
		return wifiPlugIP;
	}
	
	public void setWifiPlugIP(String wifiPlugIP) {
		this.wifiPlugIP = wifiPlugIP;
	}
	
	public String getWifiPlugMAC() {
		return wifiPlugMAC;
	}
	
	public void setWifiPlugMAC(String wifiPlugMAC) {
		this.wifiPlugMAC = wifiPlugMAC;
	}
	
	public String getWifiPlugState() {
		return wifiPlugState;
	}
	
	public void setWifiPlugState(String wifiPlugState) {
		this.wifiPlugState = wifiPlugState;
	}
	
	public int getWifiPlugIsOn() {
		return wifiPlugIsOn;
	}
	
	public void setWifiPlugIsOn(int wifiPlugIsOn) {
		this.wifiPlugIsOn = wifiPlugIsOn;
	}
	
	public int getWifiPlugRssi() {
		return wifiPlugRssi;
	}
	
	public void setWifiPlugRssi(int wifiPlugRssi) {
		this.wifiPlugRssi = wifiPlugRssi;
	}
	
	public int getWifiPlugVer() {
		return wifiPlugVer;
	}
	
	public void setWifiPlugVer(int wifiPlugVer) {
		this.wifiPlugVer = wifiPlugVer;
	}
	
	public int getWifiPlugKey() {
		return wifiPlugKey;
	}
	
	public void setWifiPlugKey(int wifiPlugKey) {
		this.wifiPlugKey = wifiPlugKey;
	}

	/**
	 * Unset string fields print as "null", because string concatenation turns a null reference
	 * into that text.
	 */
	@Override
	public String toString() {
		return  "WifiPlugInfo [wifiPlugID=" + wifiPlugID + ", wifiPlugIP="
				+ wifiPlugIP + ", wifiPlugMAC=" + wifiPlugMAC
				+ ", wifiPlugState=" + wifiPlugState + ", wifiPlugIsOn="
				+ wifiPlugIsOn + ", wifiPlugRssi=" + wifiPlugRssi
				+ ", wifiPlugVer=" + wifiPlugVer + ", wifiPlugKey="
				+ wifiPlugKey + "]";
	}

}
