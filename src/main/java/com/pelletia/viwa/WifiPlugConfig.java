/*
 * Holds network settings for a Wi-Fi plug: a dhcp flag, static IP, mask, gateway and DNS
 * addresses, and the SSID and password of the router to join. It is a mutable bean with no
 * validation, and its setters store whatever they are given.
 */
package com.pelletia.viwa;

public class WifiPlugConfig {

	private int dhcp;
	private String ipAddress;
	private String maskAddress;
	private String gatewayAddress;
	private String dnsAddress;
	private String routingSSID;
	private String routingPW;
	
	/**
	 * Starts with dhcp at 1 and every string empty rather than null, so the getters return
	 * non-null values until a setter is passed null.
	 */
	public WifiPlugConfig(){
		dhcp = 1;
		ipAddress = "";
		maskAddress = "";
		gatewayAddress = "";
		dnsAddress = "";
		routingSSID = "";
		routingPW = "";
	}

	public int getDhcp() {
		return dhcp;
	}

	public void setDhcp(int dhcp) {
		this.dhcp = dhcp;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getMaskAddress() {
		return maskAddress;
	}

	public void setMaskAddress(String maskAddress) {
		this.maskAddress = maskAddress;
	}

	public String getGatewayAddress() {
		return gatewayAddress;
	}

	public void setGatewayAddress(String gatewayAddress) {
		this.gatewayAddress = gatewayAddress;
	}

	public String getDnsAddress() {
		return dnsAddress;
	}

	public void setDnsAddress(String dnsAddress) {
		this.dnsAddress = dnsAddress;
	}

	public String getRoutingSSID() {
		return routingSSID;
	}

	public void setRoutingSSID(String routingSSID) {
		this.routingSSID = routingSSID;
	}

	public String getRoutingPW() {
		return routingPW;
	}

	public void setRoutingPW(String routingPW) {
		this.routingPW = routingPW;
	}

	/**
	 * Lists every field in plain text, routingPW included.
	 */
	@Override
	public String toString() {
		return "WifiPlugConfig [dhcp=" + dhcp + ", ipAddress=" + ipAddress
				+ ", maskAddress=" + maskAddress + ", gatewayAddress="
				+ gatewayAddress + ", dnsAddress=" + dnsAddress
				+ ", routingSSID=" + routingSSID + ", routingPW=" + routingPW
				+ "]";
	}
}
