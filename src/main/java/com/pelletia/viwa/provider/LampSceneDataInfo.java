/*
 * Serializable settings for one lamp in a scene: its ID, colour and brightness as hex text, an
 * image path and an X/Y position. Each has a default, so a new instance is usable before any
 * setter runs.
 */
package com.pelletia.viwa.provider;

import java.io.Serializable;

public class LampSceneDataInfo implements Serializable {

	private static final long serialVersionUID = 198855484212448428L;
	
	private String LampID = "";
	
	/**
	 * Six hex digits, all f, by default; LampBright defaults to two.
	 */
	private String LampColor = "ffffff";
	
	private String LampBright = "ff"; 
	
	private String ImagePath = "";
	
	private int LampX = 0;
	
	private int LampY = 0;
	
	
	public String getLampID() {
		return LampID;
	}
	public void setLampID(String lampID) {
		LampID = lampID;
	}
	public String getLampColor() {
		return LampColor;
	}
	public void setLampColor(String lampColor) {
		LampColor = lampColor;
	}
	public String getLampBright() {
		return LampBright;
	}
	public void setLampBright(String lampBright) {
		LampBright = lampBright;
	}
	public String getImagePath() {
		return ImagePath;
	}
	public void setImagePath(String imagePath) {
		ImagePath = imagePath;
	}
	public int getLampX() {
		return LampX;
	}
	public void setLampX(int lampX) {
		LampX = lampX;
	}
	public int getLampY() {
		return LampY;
	}
	public void setLampY(int lampY) {
		LampY = lampY;
	}
	
	
}
