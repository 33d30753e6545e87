/*
 * Serializable holder for one row of the scene table, as built by
 * LampScenesManager.getLampSceneWithVGID: sceneID is _id, gatewayid is scene_vgid, and sceneData
 * holds the decoded scene_data list.
 */
package com.pelletia.viwa.provider;

import java.io.Serializable;
import java.util.ArrayList;

public class LampScene implements Serializable {

	private static final long serialVersionUID = 136658855885858558L;
	
	private String gatewayid = "";
	private String sceneName = "";
	private String sceneImage = "";
	/**
	 * Stays null until set, while the string fields start as empty text.
	 */
	private ArrayList<ViwaDataInfo> sceneData;
	private int sceneID;
	/**
	 * Stored in the integer scene_state column and changed on its own by
	 * LampScenesManager.updateLampSceneState.
	 */
	private int sceneState;
	
	
	public String getSceneName() {
		return sceneName;
	}
	public void setSceneName(String sceneName) {
		this.sceneName = sceneName;
	}
	public int getSceneID() {
		return sceneID;
	}
	public void setSceneID(int sceneID) {
		this.sceneID = sceneID;
	}
	public ArrayList<ViwaDataInfo> getSceneData() {
		return sceneData;
	}
	public void setSceneData(ArrayList<ViwaDataInfo> sceneData) {
		this.sceneData = sceneData;
	}
	public String getGatewayid() {
		return gatewayid;
	}
	public void setGatewayid(String gatewayid) {
		this.gatewayid = gatewayid;
	}
	public int getSceneState() {
		return sceneState;
	}
	public void setSceneState(int sceneState) {
		this.sceneState = sceneState;
	}
	public String getSceneImage() {
		return sceneImage;
	}
	public void setSceneImage(String sceneImage) {
		this.sceneImage = sceneImage;
	}


}
