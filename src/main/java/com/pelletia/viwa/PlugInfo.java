/*
 * Holds one plug device's record: the device fields inherited from ViwaInfo plus a boxed delay and
 * state, with clone building a copy field by field instead of through Object.clone.
 */
package com.pelletia.viwa;

public class PlugInfo extends ViwaInfo implements Cloneable {
    private static final long serialVersionUID = 1258685858133578574L;
    private Long plugDelay;
    private Long plugState;

    public Long getPlugDelay() {
        return plugDelay;
    }

    public void setPlugDelay(Long plugDelay) {
        this.plugDelay = plugDelay;
    }

    public Long getPlugState() {
        return plugState;
    }

    public void setPlugState(long plugState) {
        this.plugState = plugState;
    }

    @Override
    public Object clone() {
        PlugInfo mPlug = new PlugInfo();
        mPlug.setGateWayID(getGateWayID());
        mPlug.setViwaID(getViwaID());
        mPlug.setViwaType(getViwaType());
        mPlug.setViwaRssi(getViwaRssi());
        mPlug.setViwaUpgradeFlag(getViwaUpgradeFlag());
        mPlug.setViwaVersion(getViwaVersion());
        mPlug.setPlugDelay(getPlugDelay());
        mPlug.setPlugState(getPlugState());
        return mPlug;
    }

}
