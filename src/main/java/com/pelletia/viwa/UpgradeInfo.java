package com.pelletia.viwa;

import java.util.ArrayList;

/**
 * The firmware-version reply for one gateway: a status code, the gateway id, the two gateway
 * firmware versions on offer, their update log and the versions offered per device type.
 */
public class UpgradeInfo {
	private int status;
	private String gid;
	private int gid_version1;
	private int gid_version2;
	private String uplog;
	private ArrayList<VersionInfo> versionList;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setGid(String gid) {
		this.gid = gid;
	}

	public int getGid_version1() {
		return gid_version1;
	}

	public void setGid_version1(int gid_version1) {
		this.gid_version1 = gid_version1;
	}

	public int getGid_version2() {
		return gid_version2;
	}

	public void setGid_version2(int gid_version2) {
		this.gid_version2 = gid_version2;
	}

	public String getUplog() {
		return uplog;
	}

	public void setUplog(String uplog) {
		this.uplog = uplog;
	}

	public ArrayList<VersionInfo> getVersionList() {
		return versionList;
	}

	public void setVersionList(ArrayList<VersionInfo> versionList) {
		this.versionList = versionList;
	}
}
