/*
 * Holds the column and table names for the lamp, group, scene and master tables, plus builders for
 * their content URIs. The group and master managers use these names in selections and
 * ContentValues and reach the provider through the URI methods. Each URI method parses a fresh Uri
 * from Viwa.getAuthority() on every call. Its path segment, such as lamp_group, is not the same
 * text as the matching table name constant, such as lampgroup.
 */
package com.pelletia.viwa.provider;

import android.net.Uri;

public class Lamp extends Viwa {
	// Lamp Table - column names
	public static final String LAMP_ID = "_id";
	public static final String LAMP_GID = "gateway_id";
	public static final String LAMP_VID = "lamp_id";
	public static final String LAMP_DATA = "lamp_data";
	public static final String LAMP_NAME = "lamp_name";
	public static final String LAMP_TABLE_NAME = "lamp";
	// Lamp Table
	public static final int LAMP_ITEM = 2;

	// Group Table - column names
	public static final String GROUP_ID = "_id";
	/**
	 * Group rows are matched to a gateway through this column, while GROUP_ID shares the _id name
	 * with the other tables.
	 */
	public static final String GROUP_VGID = "group_vgid";
	public static final String GROUP_NAME = "group_name";
	public static final String GROUP_TYPE = "group_type";
	public static final String GROUP_DATA= "group_data";
	public static final String GROUP_NUM = "group_num";
	public static final String GROUP_LIST = "group_list";
	public static final String LAMPGROUP_TABLE_NAME = "lampgroup";
	// Group Table
	public static final int GROUP_ITEM = 3;

	// Scene Table - column names
	public static final String SCENE_ID = "_id";
	public static final String SCENE_VGID = "scene_vgid";
	public static final String SCENE_NAME = "scene_name";
	public static final String SCENE_STATE = "scene_state";
	public static final String SCENE_DATA = "scene_data";
	public static final String SCENE_IMAGE = "scene_image";
	public static final String LAMPSCENE_TABLE_NAME = "scene";
	// Scene Table
	public static final int SCENE_ITEM = 4;
	
	// Master Table
	public static final String MASTER_ID = "master_id";
	/**
	 * Column holding a master lamp's affiliated lamp IDs as one string, each ID followed by a bar,
	 * as LampMasterManager writes it.
	 */
	public static final String AFFILIATED_ID = "affiliated";
	public static final String LAMPMASTER_TABLE_NAME = "master";
	public static final int MASTER_ITEM = 5;

	public static Uri Get_LAMP_CONTENT_URI() {
		return Uri.parse("content://" + Lamp.getAuthority() + "/lamp");
	}

	public static Uri Get_LAMP_GROUP_CONTENT_URI() {
		return Uri.parse("content://" + Lamp.getAuthority() + "/lamp_group");
	}
	
	public static Uri Get_LAMP_SCENE_CONTENT_URI() {
		return Uri.parse("content://" + Lamp.getAuthority() + "/lamp_scene");
	}
	public static Uri Get_LAMP_MASTER_CONTENT_URI() {
		return Uri.parse("content://" + Lamp.getAuthority() + "/lamp_master");
	}
}
