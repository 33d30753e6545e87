/*
 * Holds a multi-outlet plug's record: ViwaInfo's device fields plus keyed maps of delays and
 * states, with a hand-written clone.
 */
package com.pelletia.viwa;

import java.util.HashMap;

public class PlugMultiInfo extends ViwaInfo implements Cloneable{
    private static final long serialVersionUID = 187845645646451545L;
    private HashMap<Integer, Long> multiDelay;
    private HashMap<Integer, Integer> multiState;

    public HashMap<Integer, Long> getMultiDelay() {
        return multiDelay;
    }

    public void setMultiDelay(HashMap<Integer, Long> multiDelay) {
        this.multiDelay = multiDelay;
    }

    public HashMap<Integer, Integer> getMultiState() {
        return multiState;
    }

    public void setMultiState(HashMap<Integer, Integer> multiState) {
        this.multiState = multiState;
    }

    @Override
    public Object clone() {
        PlugMultiInfo mPlug = new PlugMultiInfo();
        mPlug.setGateWayID(getGateWayID());
        mPlug.setViwaID(getViwaID());
        mPlug.setViwaType(getViwaType());
        mPlug.setViwaRssi(getViwaRssi());
        mPlug.setViwaUpgradeFlag(getViwaUpgradeFlag());
        mPlug.setViwaVersion(getViwaVersion());
        mPlug.setMultiDelay(getMultiDelay());
        mPlug.setMultiState(getMultiState());
        return mPlug;
    }

}
