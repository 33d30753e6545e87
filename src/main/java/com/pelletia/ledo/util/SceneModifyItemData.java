/*
 * Pairs one ViwaDataInfo with a selected flag and an int type, for an item in a scene edit list.
 * The constructor sets only the flag and the data, so getViwaType returns -1 until setViwaType is
 * called.
 */
package com.pelletia.ledo.util;

import com.pelletia.viwa.provider.ViwaDataInfo;

public class SceneModifyItemData {
	private boolean selectStatus = false;
	private ViwaDataInfo viwaDataInfo = null;
	private int type = -1;

	public SceneModifyItemData(boolean isChecked, ViwaDataInfo dataInfo) {
		this.selectStatus = isChecked;
		this.viwaDataInfo = dataInfo;
	}

	public ViwaDataInfo getViwaDataInfo() {
		return viwaDataInfo;
	}

	public void setViwaDataInfo(ViwaDataInfo dataInfo) {
		this.viwaDataInfo = dataInfo;
	}

	public void setSelectStatus(boolean selectStatus) {
		this.selectStatus = selectStatus;
	}

	public boolean getSelectStatus() {
		return selectStatus;
	}

	public void setViwaType(int mViwaType) {
		type = mViwaType;
	}

	public int getViwaType() {
		return type;
	}
}
