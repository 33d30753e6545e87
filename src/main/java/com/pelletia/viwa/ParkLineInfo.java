/*
 * Serializable record for one line: its id, device count, warning count, sensor count and state,
 * all ints starting at 0, with toString printing all five.
 */
package com.pelletia.viwa;

import java.io.Serializable;

public class ParkLineInfo implements Serializable {

	/**
	 * Changing this value makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
	private int lineID = 0 ;
	private int lineDevCount = 0 ;
	private int warningCount = 0 ;
	private int sensorCount = 0 ;
	private int lineState = 0 ;


	@Override
	public String toString() {
		return "parkLineInfo [lineID=" + lineID + ", lineDevCount="+ lineDevCount + ", warningCount=" + warningCount + ", sensorCount=" + sensorCount+", lineState=" + lineState +"]";
	}
	
	public int getLineID(){
		return lineID;
	}
	public void setLineID(int lineID){
		this.lineID = lineID;
	}
	
	public int getLineDevCount() {
		return lineDevCount;
	}
	public void setLineDevCount(int lineDevCount) {
		this.lineDevCount = lineDevCount;
	}
	
	public int getWarningCount() {
		return warningCount;
	}
	public void setWarningCount(int warningCount) {
		this.warningCount = warningCount;
	}

	public int getSensorCount() {
		return sensorCount;
	}

	public void setSensorCount(int sensorCount) {
		this.sensorCount = sensorCount;
	}
	
	public int getLineState() {
		return lineState;
	}

	public void setLineState(int lineState) {
		this.lineState = lineState;
	}
	
	
}
