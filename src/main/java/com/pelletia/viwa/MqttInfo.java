/*
 * Serializable holder for an MQTT host, port, UTC value and gateway id, plus a status.
 */
package com.pelletia.viwa;

import java.io.Serializable;

public class MqttInfo implements Serializable{
	private static final long serialVersionUID = 1125548124854878158L;
	private String mqttHost;
	private int mqttPort;
	private int mqttUTC;
	private String gatewayID;
	/**
	 * Starts at -1 until set, while the other int fields default to 0.
	 */
	private int status = -1;
	
	public String getMqttHost() {
		return mqttHost;
	}
	public void setMqttHost(String mqttHost) {
		this.mqttHost = mqttHost;
	}
	public int getMqttPort() {
		return mqttPort;
	}
	public void setMqttPort(int mqttPort) {
		this.mqttPort = mqttPort;
	}
	public int getMqttUTC() {
		return mqttUTC;
	}
	public void setMqttUTC(int mqttUTC) {
		this.mqttUTC = mqttUTC;
	}
	public String getGatewayID() {
		return gatewayID;
	}
	public void setGatewayID(String gatewayID) {
		this.gatewayID = gatewayID;
	}
  	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
}
