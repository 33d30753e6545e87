/*
 * Lamp record that adds brightness, colour, flicker and master values, all kept as strings, to the
 * fields inherited from ViwaInfo.
 */
package com.pelletia.viwa;

/*
 * Declaration of basic information about lamps.
*/
public class LampInfo extends ViwaInfo implements Cloneable{
	private static final long serialVersionUID = 1258685858147758574L;
	private String LampBright;
	private String LampColor;
	private String LampFlicker;
	private String LampMaster;
	public String getLampBright() {
		return LampBright;
	}
	public void setLampBright(String lampBright) {
		LampBright = lampBright;
	}
	public String getLampColor() {
		return LampColor;
	}
	public void setLampColor(String lampColor) {
		LampColor = lampColor;
	}
	public String getLampFlicker() {
		return LampFlicker;
	}
	public void setLampFlicker(String lampFlicker) {
		LampFlicker = lampFlicker;
	}
	public String getLampMaster() {
		return LampMaster;
	}
	public void setLampMaster(String lampMaster) {
		LampMaster = lampMaster;
	}
	
	/**
	 * Prints only the lamp-specific fields, not the inherited ones.
	 */
	@Override
	public String toString() {
		return "LampInfo [LampBright=" + LampBright + ", LampColor="
				+ LampColor + ", LampFlicker=" + LampFlicker + ", LampMaster="
				+ LampMaster + "]";
	}
	
	/**
	 * Copies the inherited values set here through their accessors, then the four lamp fields,
	 * into a fresh instance; a field added to this class or to ViwaInfo is not copied unless a
	 * line is added here.
	 */
	@Override
	public Object clone() {
		LampInfo mInfo = new LampInfo();
		mInfo.setGateWayID(this.getGateWayID());
		mInfo.setViwaID(this.getViwaID());
		mInfo.setViwaType(this.getViwaType());
		mInfo.setViwaRssi(this.getViwaRssi());
		mInfo.setViwaUpgradeFlag(this.getViwaUpgradeFlag());
		mInfo.setViwaVersion(this.getViwaVersion());
		
		mInfo.setLampBright(this.getLampBright());
		mInfo.setLampColor(this.getLampColor());
		mInfo.setLampFlicker(this.getLampFlicker());
		mInfo.setLampMaster(this.getLampMaster());

		return mInfo;
	}
}
