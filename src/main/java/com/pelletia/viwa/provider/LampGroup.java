/*
 * Carries one group row between LampGroupManager and its callers: database id, name, member count,
 * member IDs, gateway ID, module type and decoded group data.
 */
package com.pelletia.viwa.provider;

import java.util.ArrayList;

public class LampGroup {

	private int groud_id;
	private String group_name;
	/**
	 * Set from the stored count column and not derived from lamp_list, so the two can differ if a
	 * caller changes only one.
	 */
	private int group_num;
	private ArrayList<String> lamp_list;
	private String vg_id;
	private int groud_type;
	/**
	 * Stays null when the stored group data is empty.
	 */
	private ViwaDataInfo viwaDataInfo;

	public int getGroud_id() {
		return groud_id;
	}

	public void setGroud_id(int groud_id) {
		this.groud_id = groud_id;
	}

	public String getGroup_name() {
		return group_name;
	}

	public void setGroup_name(String group_name) {
		this.group_name = group_name;
	}

	public int getGroup_num() {
		return group_num;
	}

	public void setGroup_num(int group_num) {
		this.group_num = group_num;
	}

	public ArrayList<String> getLamp_list() {
		return lamp_list;
	}

	public void setLamp_list(ArrayList<String> lamp_list) {
		this.lamp_list = lamp_list;
	}

	public String getVg_id() {
		return vg_id;
	}

	public void setVg_id(String vg_id) {
		this.vg_id = vg_id;
	}
	public ViwaDataInfo getGroupViwaDataInfo() {
		return viwaDataInfo;
	}

	public void setGroupViwaDataInfo(ViwaDataInfo viwaDataInfo) {
		this.viwaDataInfo = viwaDataInfo;
	}

	public int getGroud_type() {
		return groud_type;
	}

	public void setGroud_type(int groud_type) {
		this.groud_type = groud_type;
	}
}
