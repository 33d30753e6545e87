/*
 * Keeps, for each master lamp ID, the list of lamp IDs affiliated with it, stored as one row in
 * the master table. The list is saved as IDs each followed by a bar and parsed back with empty
 * pieces dropped. Updates merge new IDs into the stored list, so IDs leave it only when the
 * master's whole row is deleted.
 */
package com.pelletia.viwa.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

public class LampMasterManager {

	/**
	 * Returns null when the master has no row or no cursor comes back; a stored empty string gives
	 * an empty list.
	 */
	public static ArrayList<String> getAffiliatedLampList(Context context,
			String lampID) {

		ArrayList<String> affiliaed_list = null;
		ContentResolver res = context.getContentResolver();
		String where = Lamp.MASTER_ID + "=?";
		String[] whereArgs = new String[] { String.valueOf(lampID) };
		Cursor set = res.query(Lamp.Get_LAMP_MASTER_CONTENT_URI(), null,
				where, whereArgs, null);
		if (set != null) {
			// 找到
			if (set.moveToFirst()) {
				affiliaed_list = getAffiliatedLamps(set
						.getString(set.getColumnIndex(Lamp.AFFILIATED_ID)));
				set.close();
			} else {
				// 关闭查询cursor
				set.close();
			}

		}
		return affiliaed_list;
	}

	public static void updateOrAddAffiliatedLampList(Context context,
			String master_lampID, ArrayList<String> affiliaedLampList) {

		ContentResolver res = context.getContentResolver();
		ContentValues values = new ContentValues();
		String where = Lamp.MASTER_ID + "=?";
		String[] whereArgs = new String[] { String.valueOf(master_lampID) };
		// Reads the stored list first and merges the new IDs into it; for example, stored [a, b]
		// and new [b, c] are saved as a|b|c|.
		ArrayList<String> all_list =getAllList(getAffiliatedLampList(context,master_lampID),affiliaedLampList);
		values.put(Lamp.AFFILIATED_ID, getAffiliatedLampString(all_list));
		Cursor set = res.query(Lamp.Get_LAMP_MASTER_CONTENT_URI(), null,
				where, whereArgs, null);
		if (set != null) {
			if (set.moveToFirst()) {
				res.update(Lamp.Get_LAMP_MASTER_CONTENT_URI(), values, where, whereArgs);
			} else {
				values.put(Lamp.MASTER_ID, master_lampID);
				res.insert(Lamp.Get_LAMP_MASTER_CONTENT_URI(), values);
			}
			set.close();
		}
	}

	public static void deleteAffiliatedLampList(Context context, String master_id) {
		ContentResolver res = context.getContentResolver();
		String where = Lamp.MASTER_ID + "=?";
		String[] whereArgs = new String[] { String.valueOf(master_id) };
		Cursor set = res.query(Lamp.Get_LAMP_MASTER_CONTENT_URI(), null,
				where, whereArgs, null);
		if (set != null) {
			if (set.moveToFirst()) {
				res.delete(Lamp.Get_LAMP_MASTER_CONTENT_URI(), where, whereArgs);
			}
			set.close();
		}
	}

	/**
	 * When origin_list is null the update list itself is returned, possibly null; duplicates
	 * within update_list are kept because only origin_list is checked.
	 */
	private static ArrayList<String> getAllList(ArrayList<String> origin_list,
			ArrayList<String> update_list) {
		ArrayList<String> all_list = new ArrayList<String>();
		if(origin_list != null){
			for(String lamp_id: origin_list){
				all_list.add(lamp_id);
			}
			if(update_list != null){
				for(String update_id: update_list){
					if(!origin_list.contains(update_id)){
						all_list.add(update_id);
					}
				}
			}
		}else{
			all_list = update_list;
		}
		return all_list;
	}

	private static ArrayList<String> getAffiliatedLamps(String affiliated_list) {

		ArrayList<String> affiliaed_list = new ArrayList<String>();
		// Splitting a|b| gives [a, b] because split drops trailing empty strings, and the empty
		// check removes any other empty pieces, such as the one from a leading bar.
		String[] mSplit = affiliated_list.split("\\|");
		for(String lamp_id: mSplit){
			if(!lamp_id.equals("")){
				affiliaed_list.add(lamp_id);
			}
		}
		return affiliaed_list;
	}

	private static String getAffiliatedLampString(ArrayList<String> affiliaedLampList) {

		String list_string = "";
		if(affiliaedLampList != null){
			for (String lamp_id: affiliaedLampList) {
				list_string =  list_string + lamp_id + "|";
			}
		}

		return list_string;
	}

}
