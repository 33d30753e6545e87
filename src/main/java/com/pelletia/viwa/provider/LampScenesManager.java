/*
 * Static helpers that read and write the scene table only through the ContentResolver and the
 * scene content URI. A scene's device list is stored in scene_data as one JSON array text.
 * transDataToJson and getJsonStr build it and getSceneDataListFromDB parses it back, both choosing
 * the class by ID prefix: 25, 26 or 27 for LampDataInfo and 21 for PlugDataInfo. Single rows are
 * addressed by an _id selection on the table URI.
 */
package com.pelletia.viwa.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LampScenesManager {
	/**
	 * A null or empty list changes nothing. Otherwise the listed scenes whose gateway holds no
	 * scene of that name are added; the stored scenes stay.
	 */
	public static void AddNotExistLampScene(Context context, ArrayList<LampScene> gwData)
	{
		// Every check runs before any insert, as for groups.
		ArrayList<LampScene> mNotExistGw = getNeedAddScene(context, gwData);
		// getNeedAddScene returns null for a null or empty list, hence this check.
		if(mNotExistGw != null)
		{
			for(LampScene itemData : mNotExistGw)
			{
				addLampScene(context, itemData.getGatewayid(), itemData.getSceneName(), itemData.getSceneImage(), itemData.getSceneState(), itemData.getSceneData());
			}
		}
	}
	
	// Returns the listed scenes whose gateway has no stored scene of that name
	private static ArrayList<LampScene> getNeedAddScene(Context context , ArrayList<LampScene> scenes){
		  ArrayList<LampScene> mScene=null;
		  if (scenes != null && scenes.size() != 0)
		  {
			  mScene = new ArrayList<LampScene>();
			  ContentResolver res = context.getContentResolver();
			  
			  for(LampScene item : scenes)
			  {
				  // A null gateway id or name becomes the text null through String.valueOf and is
				  // matched literally. Two entries in the list with the same gateway and name are
				  // both kept, since neither is stored yet when they are checked.
				  String where = "scene_vgid=? AND scene_name=?";
				  String[] whereArgs = new String[] { String.valueOf(item.getGatewayid()), String.valueOf(item.getSceneName()) };
				  Cursor cur = res.query(Lamp.Get_LAMP_SCENE_CONTENT_URI(), null, where , whereArgs, null);
				  if (cur == null || !cur.moveToFirst()) {
					  mScene.add(item);
				  }
				  if (cur != null) {
					  cur.close();
				  }
			  }
		  }
		  
		  return mScene;
	}
	
	
	/**
	 * Returns true when the gateway already has at least one scene row, and false otherwise,
	 * including when the query yields no cursor.
	 */
	public static boolean isCreateDefaultScene( Context context ,String gatewayID) {
		ContentResolver res = context.getContentResolver();
		
		String where = "scene_vgid=?";
		Cursor cur = res.query(Lamp.Get_LAMP_SCENE_CONTENT_URI(), null, where , new String[] { String.valueOf(gatewayID) }, null);
		if (cur != null && cur.getCount()>0 )
	    {
			cur.close();
			return true;
	    }
		else {
			if(cur!=null)
				cur.close();
			return false;
		}
	}
	

	public static void addLampScene(Context context, String vg_id, String scene_name, String scene_image, int state, ArrayList<ViwaDataInfo> scene_data) {
		
		ContentResolver res = context.getContentResolver();
	      
	    ContentValues values = new ContentValues();
	    
	    values.put("scene_vgid", vg_id);
		values.put("scene_name", scene_name);
		values.put("scene_image", scene_image);
		// A null list is stored as [], so scene_data always holds an array.
		values.put("scene_data", transDataToJson(scene_data));
	    values.put("scene_state", state);
	    res.insert(Lamp.Get_LAMP_SCENE_CONTENT_URI(), values);
	}
	
	/**
	 * A null vg_id leaves the selection empty and returns every scene. With no matching row the
	 * result is null, not an empty list, so callers must check for null.
	 */
	public static ArrayList<LampScene> getLampSceneWithVGID( Context context ,String vg_id){
		ArrayList<LampScene> mScenes=new ArrayList<LampScene>();
		
		ContentResolver res =context.getContentResolver();
		
		String where = null ;
		String[] whereArgs = null;
		if(vg_id != null) {
			where = "scene_vgid=?";
			whereArgs = new String[] { vg_id };
		}
		
	    Cursor cur = res.query(Lamp.Get_LAMP_SCENE_CONTENT_URI(), null, where, whereArgs, null);
	    
	    if (cur != null && cur.getCount() != 0) {
			cur.moveToFirst();
			do {
				LampScene scene =new LampScene();
				scene.setSceneID(cur.getInt(cur.getColumnIndex("_id")));
				scene.setGatewayid(cur.getString(cur.getColumnIndex("scene_vgid")));
				scene.setSceneName(cur.getString(cur.getColumnIndex("scene_name")));
				scene.setSceneImage(cur.getString(cur.getColumnIndex("scene_image")));
				scene.setSceneData(getSceneDataListFromDB(cur.getString(cur.getColumnIndex("scene_data"))));
				scene.setSceneState(cur.getInt(cur.getColumnIndex("scene_state")));
				mScenes.add(scene);
			} while (cur.moveToNext());
			cur.close();
	    }
	    else
	    {
	    	if (cur != null) {
	    		cur.close();
	    	}
	    	mScenes = null;
	    }
		return mScenes;
	} 
	
	public static ArrayList<LampScene> getAllLampSceneWithVGID( Context context ){
		ArrayList<LampScene> mScenes=null;
		
		mScenes = getLampSceneWithVGID(context,null);
		return mScenes;
	} 
	
	public static void updateLampScene(Context context, int scene_id, String scene_name, String scene_image, ArrayList<ViwaDataInfo> scene_data) {
		ContentResolver res = context.getContentResolver();
	      
		// The id is concatenated into the selection, so no selection args are passed.
		String where = new String("_id"  + "=" + scene_id);
	    Cursor cur = res.query(Lamp.Get_LAMP_SCENE_CONTENT_URI(), null, where , null, null);
		// Updates only when the row exists, and each null argument leaves its column unchanged.
		if (cur != null && cur.moveToFirst()) {	
			ContentValues values = new ContentValues();
			if (scene_name != null) {
				values.put("scene_name", scene_name);
			}
			if (scene_image != null) {
				values.put("scene_image", scene_image);
			}
			if (scene_data != null) {
			    
				values.put("scene_data", transDataToJson(scene_data));
			}	
			res.update(Lamp.Get_LAMP_SCENE_CONTENT_URI(), values, where, null);

			cur.close();
		}
		else if (cur != null) {
			cur.close();
		}
	}
	
	public static void updateLampSceneState(Context context, int scene_id, int state) {
		ContentResolver res = context.getContentResolver();
	      
		String where = new String("_id"  + "=" + scene_id);
	    Cursor cur = res.query(Lamp.Get_LAMP_SCENE_CONTENT_URI(), null, where , null, null);
		// Unlike updateLampScene, this makes no row check: for an unknown id the update simply
		// matches zero rows.
		if (cur != null) {
			ContentValues values = new ContentValues();
			values.put("scene_state", state);
			res.update(Lamp.Get_LAMP_SCENE_CONTENT_URI(), values, where, null);

			cur.close();
		}
	}

	
	public static void deleteLampScene(Context context, int scene_id) {
	    ContentResolver res = context.getContentResolver();
	    String where = new String("_id" +"=" + scene_id);
	    // Deleting an id that is not stored removes nothing and raises no error.
	    res.delete(Lamp.Get_LAMP_SCENE_CONTENT_URI(), where, null);

	}
	
	private static ArrayList<ViwaDataInfo> getSceneDataListFromDB(String jsonStr) {
		ArrayList<ViwaDataInfo> mSceneList =new ArrayList<ViwaDataInfo>();
		try {		
			// Example: an entry whose id is 2601 becomes a LampDataInfo of type 26 and needs the
			// keys color, bright, image, X, Y and flicker, while an id starting with 21 needs
			// pstate and delay. Entries with any other prefix are skipped. A missing key throws
			// JSONException, which ends parsing and returns the entries read so far.
			JSONArray jobj =new JSONArray(jsonStr);
			
			for(int i=0; i<jobj.length(); i++){
				String viwaID = ((JSONObject)jobj.opt(i)).get("id").toString();
				JSONObject jsonObject2 = (JSONObject)jobj.opt(i);
				
				if (viwaID.startsWith("25") || viwaID.startsWith("26") || viwaID.startsWith("27")) {					
					LampDataInfo mInfo = new LampDataInfo();
					mInfo.setViwaid(viwaID);
					mInfo.setViwatype(viwaID.startsWith("25") ? 25 : (viwaID.startsWith("26") ? 26 : 27));			
					mInfo.setLampColor( jsonObject2.get("color").toString() );
					mInfo.setLampBright( jsonObject2.get("bright").toString() );
					mInfo.setImagePath( jsonObject2.get("image").toString() );
					mInfo.setLampX( jsonObject2.getInt("X") );
					mInfo.setLampY( jsonObject2.getInt("Y") );
					mInfo.setLampFlicker( jsonObject2.getString("flicker"));
					mSceneList.add(mInfo);
				}
				else if (viwaID.startsWith("21")) {
					PlugDataInfo pInfo = new PlugDataInfo();
					pInfo.setViwatype(21);
					pInfo.setViwaid(viwaID);
					pInfo.setPstate(jsonObject2.getLong("pstate"));
					pInfo.setDelay( jsonObject2.getLong("delay"));
					mSceneList.add(pInfo);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		return mSceneList;
		
	}
	
	private static String transDataToJson(ArrayList<ViwaDataInfo> scene_data) {
		if (scene_data != null) {
			// Entries are joined with commas and no trailing comma; an empty list gives [].
			String jsonStr = "[";
			for (int i = 0; i < scene_data.size(); i++)
			{
				if (i == scene_data.size() - 1)
				{
					jsonStr += getJsonStr(scene_data.get(i));
				}
				else
				{
					jsonStr += getJsonStr(scene_data.get(i)) + ",";
				}
			}
			jsonStr = jsonStr + "]";
			return jsonStr;
		}
		return "[]";
	}
	
	// Strips the enclosing brackets so the single entry can be joined into the scene array
	private static String getJsonStr(ViwaDataInfo mInfo)
	{
		String returnStr =null;
		// The prefixes match those in getSceneDataListFromDB, and the casts rely on entries with
		// these prefixes being LampDataInfo or PlugDataInfo; any other prefix yields null.
		if(mInfo.getViwaid().startsWith("26") || mInfo.getViwaid().startsWith("25") || mInfo.getViwaid().startsWith("27"))
		{
			returnStr =ViwaManager.getLampJsonStr((LampDataInfo)mInfo);
			returnStr  =returnStr .substring(1, returnStr .length()-1);
		}
		else if (mInfo.getViwaid().startsWith("21")) {		
			returnStr =ViwaManager.getPlugJsonStr((PlugDataInfo)mInfo);
			returnStr  =returnStr .substring(1, returnStr .length()-1);
		}
		
		return returnStr;
	}
}
