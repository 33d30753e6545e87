/*
 * Plain holder for a device type, its version number and the update log text; setters store values
 * unchecked, and this class neither compares versions nor ties a record to a device.
 */
package com.pelletia.viwa;

public class VersionInfo {
    private int viwatype;
    private int viwaversion;
    private String updateLog;

    public int getViwatype() {
        return viwatype;
    }

    public void setViwatype(int viwatype) {
        this.viwatype = viwatype;
    }

    public int getViwaversion() {
        return viwaversion;
    }

    public void setViwaversion(int viwaversion) {
        this.viwaversion = viwaversion;
    }

    public String getUpdateLog() {
        return updateLog;
    }

    public void setUpdateLog(String updateLog) {
        this.updateLog = updateLog;
    }

}
