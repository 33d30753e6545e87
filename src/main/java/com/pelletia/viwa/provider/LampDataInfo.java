/*
 * Holds one lamp's display state: color, brightness and flicker as text, an image path and an X,Y
 * position, each with a default set in its field. LampGroupManager casts group data of module
 * types 25, 26 and 27 to this class before ViwaManager turns it into JSON.
 */
package com.pelletia.viwa.provider;

public class LampDataInfo extends ViwaDataInfo{

	private static final long serialVersionUID = 198855484212448428L;
	// 灯的颜色
	private String LampColor = "ffffff";
	// 灯的亮度
	private String LampBright = "ff";
	// 灯的图片
	private String ImagePath = "";
	//灯的X,Y的位置
	private int LampX = 0;
	private int LampY = 0;
	//灯的闪烁状态
	private String LampFlicker = "00";
	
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
	public String getLampFlicker() {
		return LampFlicker;
	}
	public void setLampFlicker(String lampFlicker) {
		LampFlicker = lampFlicker;
	}

}
