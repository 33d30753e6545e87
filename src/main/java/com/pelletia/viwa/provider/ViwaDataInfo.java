/*
 * Serializable base for the devices in a scene list, which PlugDataInfo and LampDataInfo extend.
 * LampScenesManager picks the subclass from the prefix of viwaid and sets viwatype to that same
 * prefix number when parsing.
 */
package com.pelletia.viwa.provider;

import java.io.Serializable;

public class ViwaDataInfo  implements Serializable{

	private static final long serialVersionUID = 198855784212448428L;
	
	private int viwatype;
	
	/**
	 * Defaults to empty text, so an unset id matches none of the scene prefixes.
	 */
	private String viwaid = "";
	
	private String viwaGateway = "";
	
	/**
	 * 灯具自己的名字
	 */
	private String name = "";

	
	public String getViwaName() {
		return name;
	}

	public void setViwaName(String viwaName) {
		this.name = viwaName;
	}
	
	public int getViwatype() {
		return viwatype;
	}
	public void setViwatype(int viwatype) {
		this.viwatype = viwatype;
	}
	
	public String getViwaid() {
		return viwaid;
	}
	public void setViwaid(String viwaid) {
		this.viwaid = viwaid;
	}
	
	public String getViwaGateway() {
		return viwaGateway;
	}
	public void setViwaGateway(String gatewayID) {
		this.viwaGateway = gatewayID;
	}
	

	
}
