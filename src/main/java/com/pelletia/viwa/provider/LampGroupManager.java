/*
 * Reads and writes device groups in the provider's group table through the lamp_group URI. Member
 * lamp IDs are stored as one bar-joined string by getGroupLampString and split back by
 * getGroupLampList, with GROUP_NUM written beside it as the list size. Group data is stored as
 * JSON built by ViwaManager: lamp JSON for module types 25 to 27, and plug JSON for type 21 and,
 * on a data update, for any other type. It is decoded again by module type when read. Methods that
 * take a group id select the row by _id, while gateway-based lookups bind their values as
 * arguments.
 */
package com.pelletia.viwa.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

public class LampGroupManager {
	/**
	 * Inserts only those groups whose gateway ID and name pair is not already stored; for example,
	 * with (g1, Kitchen) stored, passing (g1, Kitchen) and (g1, Hall) adds only Hall.
	 */
	public static void AddNotExistGroupListWithGateway(Context context,
			ArrayList<LampGroup> group_list) {
		ArrayList<LampGroup> need_Group_list = getNeedAddGroup(context,
				group_list);
		if (need_Group_list != null) {
			for (LampGroup mGroup : need_Group_list) {
				addLampGroup(context, mGroup.getVg_id(),
						mGroup.getGroup_name(), mGroup.getLamp_list(),
						mGroup.getGroud_type(),mGroup.getGroupViwaDataInfo());
			}
		}
	}

	/**
	 * Returns null for a null or empty input, else the subset of groups with no row matching both
	 * gateway ID and name; a null cursor counts as no match, so that group is added.
	 */
	private static ArrayList<LampGroup> getNeedAddGroup(Context context,
			ArrayList<LampGroup> group_list) {
		ArrayList<LampGroup> need_Group_list = null;
		if (group_list != null && group_list.size() != 0) {
			need_Group_list = new ArrayList<LampGroup>();
			ContentResolver res = context.getContentResolver();
			for (LampGroup mGroup : group_list) {
				// Query if exists
				String where = Lamp.GROUP_VGID + "=? AND " + Lamp.GROUP_NAME + "=?";
				String[] whereArgs = new String[] {
						String.valueOf(mGroup.getVg_id()),
						String.valueOf(mGroup.getGroup_name()) };
				Cursor set = res.query(Lamp.Get_LAMP_GROUP_CONTENT_URI(),
						null, where, whereArgs, null);
				if (set != null) {
					if (!set.moveToFirst()) {
						need_Group_list.add(mGroup);
					}
					set.close();
				}
				 else {
						need_Group_list.add(mGroup);
				}
			}
		}
		return need_Group_list;
	}

	// if vg_id == null,return all group from db
	public static ArrayList<LampGroup> getLampGroupWithVGID(Context context,
			String vg_id) {
		ArrayList<LampGroup> mGroupList = new ArrayList<LampGroup>();

		ContentResolver resolver = context.getContentResolver();
		String where = null;
		String[] whereArgs = null;
		if (vg_id != null) {
			where = Lamp.GROUP_VGID + "=?";
			whereArgs = new String[] { vg_id };
		}
		Cursor queryCursor = resolver.query(Lamp.Get_LAMP_GROUP_CONTENT_URI(),
				null, where, whereArgs, null);
		if (queryCursor != null) {
			// An empty result returns null rather than an empty list, so callers must check for
			// null.
			if (queryCursor.getCount() == 0) {// 没有数据
				mGroupList = null;
				queryCursor.close();
			} else {
				// 从最后一行开始倒序读取
				 queryCursor.moveToLast() ;
				 // The list therefore comes out in the reverse of the provider's row order; the
				 // non-empty check above ensures moveToLast lands on a row.
				 do {
					LampGroup mGroup = new LampGroup();
					mGroup.setGroud_id(queryCursor.getInt(queryCursor
							.getColumnIndex(Lamp.GROUP_ID)));
					mGroup.setGroup_name(queryCursor.getString(queryCursor
							.getColumnIndex(Lamp.GROUP_NAME)));
					mGroup.setVg_id(queryCursor.getString(queryCursor
							.getColumnIndex(Lamp.GROUP_VGID)));
					mGroup.setGroup_num(queryCursor.getInt(queryCursor
							.getColumnIndex(Lamp.GROUP_NUM)));
					mGroup.setLamp_list(getGroupLampList(queryCursor
							.getString(queryCursor
									.getColumnIndex(Lamp.GROUP_LIST))));
					mGroup.setGroud_type(queryCursor.getInt(queryCursor
							.getColumnIndex(Lamp.GROUP_TYPE)));
					String groupData = queryCursor.getString(queryCursor
							.getColumnIndex(Lamp.GROUP_DATA));
					// Empty stored data, as left when updataLampGroup changes the type, leaves the
					// group's data null instead of being decoded.
					if (groupData != null && !groupData.equals("")) {
						mGroup.setGroupViwaDataInfo(ViwaManager.getViwaDataInfo(groupData, mGroup.getGroud_type()));
					}
					mGroupList.add(mGroup);
				} while(queryCursor.moveToPrevious());
				queryCursor.close();
			}
		} else {
			mGroupList = null;
		}
		return mGroupList;
	}

	public static ArrayList<LampGroup> getAllLampGroupWithVGID(Context context) {
		return getLampGroupWithVGID(context, null);
	}
	
	/**
	 * Decodes the stored data of the group with this _id using the caller's module type, not the
	 * stored GROUP_TYPE; returns null when no row matches or the data is empty.
	 */
	public static ViwaDataInfo getGroupDataWithID(Context context, int group_id,int moduletype) {
		ViwaDataInfo viwaDataInfo = null;
		ContentResolver resolver = context.getContentResolver();
		String where = new String(Lamp.GROUP_ID + "=" + group_id);
		Cursor queryCursor = resolver.query(Lamp.Get_LAMP_GROUP_CONTENT_URI(),
				null, where, null, null);
		if (queryCursor != null) {
			if (queryCursor.getCount() == 0) {// 没有数据
				viwaDataInfo = null;
				queryCursor.close();
			} else {
				String lampdata = null;
				if (queryCursor.moveToFirst()) {
					lampdata = queryCursor.getString(queryCursor
							.getColumnIndex(Lamp.GROUP_DATA));
				}
				queryCursor.close();
				if (lampdata != null && !lampdata.equals("")) {
					viwaDataInfo = ViwaManager.getViwaDataInfo(lampdata,moduletype);
				}

			}
		} 
		return viwaDataInfo;
	}

	/**
	 * Inserts a new group without checking for duplicates; LampList must be non-null since its
	 * size becomes GROUP_NUM. Module types outside 21 and 25 to 27 store no group data even when
	 * one is given.
	 */
	public static void addLampGroup(Context context, String vg_id,
			String group_name, ArrayList<String> LampList, int moduletype,ViwaDataInfo viwaDataInfo) {
		ContentResolver resolver = context.getContentResolver();
		ContentValues contentValues = new ContentValues();
		contentValues.put(Lamp.GROUP_TYPE, moduletype);
		contentValues.put(Lamp.GROUP_VGID, vg_id);
		contentValues.put(Lamp.GROUP_NAME, group_name);
		contentValues.put(Lamp.GROUP_NUM, LampList.size());
		contentValues.put(Lamp.GROUP_LIST, getGroupLampString(LampList));
		if (viwaDataInfo != null) {
			// 25/26/27 为灯类数据，21 为插座数据
			if(moduletype == 25||moduletype == 26||moduletype == 27){
				contentValues.put(Lamp.GROUP_DATA, ViwaManager.getLampJsonStr((LampDataInfo)viwaDataInfo));
			}else if(moduletype == 21){
				contentValues.put(Lamp.GROUP_DATA, ViwaManager.getPlugJsonStr((PlugDataInfo)viwaDataInfo));	
			}
		}
		resolver.insert(Lamp.Get_LAMP_GROUP_CONTENT_URI(), contentValues);
	}

	/**
	 * Renames the group with this _id; the query only guards against a null cursor and does not
	 * check that a row matched.
	 */
	public static void updataLampGroup(Context context, int group_id,
			String new_group_name) {
		ContentResolver resolver = context.getContentResolver();
		ContentValues contentValues = new ContentValues();
		String where = new String(Lamp.GROUP_ID + "=" + group_id);
		Cursor queryCursor = resolver.query(Lamp.Get_LAMP_GROUP_CONTENT_URI(),
				null, where, null, null);
		if (queryCursor != null) {
			contentValues.put(Lamp.GROUP_NAME, new_group_name);
			resolver.update(Lamp.Get_LAMP_GROUP_CONTENT_URI(), contentValues,
					where, null);
			queryCursor.close();
		} 
	}

	/**
	 * Returns the non-null names of groups on this gateway, an empty list when none, or null when
	 * no cursor comes back.
	 */
	public static ArrayList<String> getGroupNameList(Context context, String gwID) {
		ArrayList<String> groupNameList = null;
		ContentResolver resolver = context.getContentResolver();
		String where = Lamp.GROUP_VGID + "=?";
		String[] whereArgs = new String[] { String.valueOf(gwID) };
		Cursor queryCursor = resolver.query(Lamp.Get_LAMP_GROUP_CONTENT_URI(),
				null, where, whereArgs, null);
		if (queryCursor != null) {
			groupNameList = new ArrayList<String>();
			if(queryCursor.moveToFirst())
			{
				do{
					String group_name = queryCursor.getString(queryCursor.getColumnIndex(Lamp.GROUP_NAME));
					if(group_name != null){
						groupNameList.add(group_name);
					}			
				}while(queryCursor.moveToNext());
			}
			queryCursor.close();
		}
		return groupNameList;
	}

	/**
	 * Overwrites only the stored group data; viwaDataInfo must be of the class matching moduletype
	 * or the cast fails.
	 */
	public static void updataLampGroup(Context context, int group_id,
			ViwaDataInfo viwaDataInfo, int moduletype) {
		ContentResolver resolver = context.getContentResolver();
		ContentValues contentValues = new ContentValues();
		String where = new String(Lamp.GROUP_ID + "=" + group_id);
		Cursor queryCursor = resolver.query(Lamp.Get_LAMP_GROUP_CONTENT_URI(),
				null, where, null, null);
		if (queryCursor != null) {
			// 25/26/27 为灯类数据，其余按插座数据保存
			if(moduletype == 25||moduletype == 26||moduletype == 27){
				contentValues.put(Lamp.GROUP_DATA, ViwaManager.getLampJsonStr((LampDataInfo) viwaDataInfo));
			}else{
				contentValues.put(Lamp.GROUP_DATA, ViwaManager.getPlugJsonStr((PlugDataInfo)viwaDataInfo));	
			}
			resolver.update(Lamp.Get_LAMP_GROUP_CONTENT_URI(), contentValues,
					where, null);
			queryCursor.close();
		}
	}

	/**
	 * Updates name, type and optionally members in one write; a null name or a null list leaves
	 * that column unchanged.
	 */
	public static void updataLampGroup(Context context, int group_id,
			String group_name, int group_type, ArrayList<String> lamp_list) {
		ContentResolver resolver = context.getContentResolver();
		ContentValues contentValues = new ContentValues();
		String where = new String(Lamp.GROUP_ID + "=" + group_id);
		Cursor queryCursor = resolver.query(Lamp.Get_LAMP_GROUP_CONTENT_URI(),
				null, where, null, null);
		if (queryCursor != null) {
			queryCursor.moveToFirst();
			if(group_name != null){
				contentValues.put(Lamp.GROUP_NAME, group_name);
			}
			int groud_type = queryCursor.getInt(queryCursor
					.getColumnIndex(Lamp.GROUP_TYPE));
			// Stored data was encoded for the old type, so a type change blanks it, which the read
			// methods treat as no data.
			if (groud_type != group_type) {
				// need clear old data
				contentValues.put(Lamp.GROUP_DATA, "");
			}
			contentValues.put(Lamp.GROUP_TYPE, group_type);
			if(lamp_list != null){
				contentValues.put(Lamp.GROUP_LIST, getGroupLampString(lamp_list));
				contentValues.put(Lamp.GROUP_NUM, lamp_list.size());
			}
			resolver.update(Lamp.Get_LAMP_GROUP_CONTENT_URI(), contentValues,
					where, null);
			queryCursor.close();
		}
	}

	/**
	 * Replaces the member list and its count.
	 */
	public static void updataLampGroup(Context context, int group_id,
			ArrayList<String> lamp_list) {
		ContentResolver resolver = context.getContentResolver();
		ContentValues contentValues = new ContentValues();
		String where = new String(Lamp.GROUP_ID + "=" + group_id);
		Cursor queryCursor = resolver.query(Lamp.Get_LAMP_GROUP_CONTENT_URI(),
				null, where, null, null);
		if (queryCursor != null) {
			// The string and the count come from the same list here, so this write keeps them
			// consistent; lamp_list must not be null.
			contentValues.put(Lamp.GROUP_LIST, getGroupLampString(lamp_list));
			contentValues.put(Lamp.GROUP_NUM, lamp_list.size());
			resolver.update(Lamp.Get_LAMP_GROUP_CONTENT_URI(), contentValues,
					where, null);
			queryCursor.close();
		} 
	}

	/**
	 * Deletes the group row with this _id directly, without the existence query the update methods
	 * run.
	 */
	public static void deleteLampGroup(Context context, int group_id) {
		ContentResolver resolver = context.getContentResolver();
		String where = new String(Lamp.GROUP_ID + "=" + group_id);
		resolver.delete(Lamp.Get_LAMP_GROUP_CONTENT_URI(), where, null);
	}

	/**
	 * Joins IDs with a bar between them and none at the end; for example [a, b, c] gives a|b|c,
	 * and an empty list gives an empty string.
	 */
	private static String getGroupLampString(ArrayList<String> lamp_list) {
		String lampString = "";
		for (int i = 0; i < lamp_list.size(); i++) {
			if (i == lamp_list.size() - 1) {
				lampString = lampString + lamp_list.get(i);
			} else {
				lampString = lampString + lamp_list.get(i) + "|";
			}
		}
		return lampString;
	}

	/**
	 * Splits on a literal bar, escaped because split takes a regex; a|b|c gives [a, b, c], while
	 * an empty string gives a one-element list holding an empty string.
	 */
	private static ArrayList<String> getGroupLampList(String listStr) {
		ArrayList<String> mGroup = new ArrayList<String>();
		String[] mSplit = listStr.split("\\|");
		int len = mSplit.length;
		for (int i = 0; i < len; i++) {
			mGroup.add(mSplit[i]);
		}
		return mGroup;
	}

}
