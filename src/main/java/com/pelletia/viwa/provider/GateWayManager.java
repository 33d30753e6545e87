/*
 * Keeps gateway records in a content provider table and converts them to and from GateWayInfo
 * objects. Rows are found by the vg_id column, which the writers fill with the gateway ID. The
 * same ID is also stored in name, which getGateWayFromDB reads back as the ID. Writers query first
 * and then either update the matching row or insert a new one. The key column holds the gateway's
 * encryption key and is also read and written on its own by the password methods.
 */
package com.pelletia.viwa.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.pelletia.viwa.GateWayInfo;

import java.util.ArrayList;

public class GateWayManager {

	/**
	 * Returns null only when no resolver is available; a null cursor or an empty table gives an
	 * empty list.
	 */
	public static ArrayList<GateWayInfo> getGateWayFromDB(Context context) {
		ArrayList<GateWayInfo> mList = new ArrayList<GateWayInfo>();

		// 获取内容提供器的引用
		ContentResolver resolver = context.getContentResolver();
		// 执行查询操作，将查询结果返回到cursor
		if (resolver != null) {

			Cursor queryCursor = resolver.query(Viwa.GATEWAY_CONTENT_URI, null,
					null, null, null);

			if (queryCursor != null) {
				// moveToFirst returns false on an empty result, which skips the do-while so no row
				// is read from an invalid position.
				if (queryCursor.moveToFirst()) {
					do {
						GateWayInfo mInfo = new GateWayInfo();
						mInfo.setGateWayID(queryCursor.getString(queryCursor
								.getColumnIndex("name")));
						mInfo.setIPAddress(queryCursor.getString(queryCursor
								.getColumnIndex("ipaddress")));
						mInfo.setMacAddress(queryCursor.getString(queryCursor
								.getColumnIndex("macaddress")));
						mInfo.setEncryptKey(queryCursor.getString(queryCursor
								.getColumnIndex("key")));
						mList.add(mInfo);
					} while (queryCursor.moveToNext());
				}
				queryCursor.close();
			}
		} else {
			Log.d("qjp",
					"------------------------resolver == null Viwa.GATEWAY_CONTENT_URI:"
							+ Viwa.GATEWAY_CONTENT_URI);
			mList = null;
		}

		return mList;
	}

	/**
	 * Upserts one gateway keyed by its ID; the ID goes into vg_id only on insert, since a row
	 * found by the query already holds it.
	 */
	public static void updateGateWayDB(Context context, GateWayInfo mInfo) {

		ContentResolver resolver = context.getContentResolver();
		ContentValues contentValues = new ContentValues();
		contentValues.put("ipaddress", mInfo.getIPAddress());
		contentValues.put("macaddress", mInfo.getMacAddress());
		contentValues.put("name", mInfo.getGateWayID());

		// 只有在 key 非空时才写入，避免覆盖已保存的 key
		if (mInfo.getEncryptKey() != null
				&& !mInfo.getEncryptKey().equals("")){
			contentValues.put("key", mInfo.getEncryptKey());
		}

		String where = "vg_id=?";
		// String.valueOf turns a null ID into the text "null", so the query still runs with that
		// text as its argument.
		String[] whereArgs = new String[] { String.valueOf(mInfo.getGateWayID()) };

		if (resolver != null) {
			Cursor queryCursor = resolver.query(Viwa.GATEWAY_CONTENT_URI, null, where, whereArgs, null);
			// 如果没有查询到数据，添加一行到数据库
			if (queryCursor != null) {
				if (queryCursor.moveToFirst()) {

					resolver.update(Viwa.GATEWAY_CONTENT_URI, contentValues, where, whereArgs);
				} else {
					contentValues.put("vg_id", mInfo.getGateWayID());
					resolver.insert(Viwa.GATEWAY_CONTENT_URI, contentValues);

				}
				queryCursor.close();
			}

		}
	}

	/**
	 * Returns an empty string when no row matches or no cursor comes back; otherwise it returns
	 * the stored key column value.
	 */
	public static String getGateWayPassword(Context context, String gatewayID) {
		String passwd = "";
		ContentResolver resolver = context.getContentResolver();
		String where = "vg_id=?";
		String[] whereArgs = new String[] { String.valueOf(gatewayID) };
		if (resolver != null) {
			Cursor queryCursor = resolver.query(Viwa.GATEWAY_CONTENT_URI, null, where, whereArgs, null);

			// 存在
			if (queryCursor != null) {
				if (queryCursor.moveToFirst()) {
					passwd = queryCursor.getString(queryCursor.getColumnIndex("key"));
				}
				queryCursor.close();
			}
		}
		return passwd;
	}

	/**
	 * Same query-then-upsert as updateGateWayDB but writes only the key, even when it is empty; a
	 * new row gets the ID in both vg_id and name so getGateWayFromDB lists it with that ID.
	 */
	public static void updateGateWayPassword(Context context,
			String gatewayID, String key) {
		ContentResolver resolver = context.getContentResolver();
		ContentValues contentValues = new ContentValues();

		contentValues.put("key", key);
		String where = "vg_id=?";
		String[] whereArgs = new String[] { String.valueOf(gatewayID) };
		Cursor queryCursor = resolver.query(Viwa.GATEWAY_CONTENT_URI, null,
				where, whereArgs, null);
		// 如果没有查询到数据，添加一行到数据库
		if (queryCursor != null) {
			if (queryCursor.moveToFirst()) {

				resolver.update(Viwa.GATEWAY_CONTENT_URI, contentValues, where,
						whereArgs);
			} else {
				contentValues.put("vg_id", gatewayID);
				contentValues.put("name", gatewayID);
				resolver.insert(Viwa.GATEWAY_CONTENT_URI, contentValues);
			}
			queryCursor.close();
		}

	}

	public static void deleteAllGateWayDB(Context context) {
		ContentResolver resolver = context.getContentResolver();
		// A null selection with no arguments asks the provider to remove every gateway row.
		resolver.delete(Viwa.GATEWAY_CONTENT_URI, null, null);
	}
}
