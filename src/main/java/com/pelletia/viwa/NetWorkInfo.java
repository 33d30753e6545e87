/*
 * Holds eight gateway network settings as plain fields: two keys, two int codes and four address
 * strings, each with a getter and setter.
 */
package com.pelletia.viwa;

/**
 * The gateway's network settings. ViwaHandle.setNetWorkConfig joins the fields in declaration
 * order into the config string it sends; the addresses are already in their fixed-width form.
 */
public class NetWorkInfo {
	/**
	 * No setter checks or converts its value; a string never set stays null and an int stays 0,
	 * and the getters return that.
	 */
	private String rootKey;
	private String visKey;
	private int netMode;
	private int netType;
	private String ipAddress;
	private String netMask;
	private String route;
	private String dns;

	public String getRootKey() {
		return rootKey;
	}

	public void setRootKey(String rootKey) {
		this.rootKey = rootKey;
	}

	public String getVisKey() {
		return visKey;
	}

	public void setVisKey(String visKey) {
		this.visKey = visKey;
	}

	public int getNetMode() {
		return netMode;
	}

	public void setNetMode(int netMode) {
		this.netMode = netMode;
	}

	public int getNetType() {
		return netType;
	}

	public void setNetType(int netType) {
		this.netType = netType;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	/**
	 * The address setters store the string as given, so the caller must supply the fixed-width
	 * form.
	 */
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getNetMask() {
		return netMask;
	}

	public void setNetMask(String netMask) {
		this.netMask = netMask;
	}

	public String getRoute() {
		return route;
	}

	public void setRoute(String route) {
		this.route = route;
	}

	public String getDns() {
		return dns;
	}

	public void setDns(String dns) {
		this.dns = dns;
	}
}
