/*
 * Keeps lamp and plug records in a content provider table keyed by lamp_id, where each row holds
 * gateway_id, lamp_name and lamp_data, the device state as a JSON array string. Writes go through
 * updateLampNameOrAdd, which serializes a device with getLampJsonStr or getPlugJsonStr, and
 * getSuperPlugPowerJson adds the plug's power history. Reads parse that string back, either with
 * getViwaDataInfo using a type the caller supplies, or with getViwaDataInfoJson, which derives the
 * type from the id prefix. Type codes 25, 26 and 27 select lamp data and 21 selects plug data. All
 * methods are static and share nothing but the provider's table.
 */
package com.pelletia.viwa.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.pelletia.viwa.superplug.SuperPlugAmountInfo;
import com.pelletia.viwa.superplug.SuperPlugDayInfo;
import com.pelletia.viwa.superplug.SuperPlugHourInfo;
import com.pelletia.viwa.superplug.SuperPlugMinuteInfo;
import com.pelletia.viwa.superplug.SuperPlugMonthInfo;
import com.pelletia.viwa.superplug.SuperPlugWeekInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no fields; every method reaches the table through a fresh ContentResolver from the Context
 * passed in.
 */
public class ViwaManager {
	
	/**
	 * @Description: 批量添加灯具
	 * @Name: AddNotExistViwaListWithGateway
	 * @param @param context
	 * @param @param vw_list
	 * @return void
	 */	
	public static void AddNotExistViwaListWithGateway(Context context,ArrayList<ViwaDataInfo> vw_list){
		// A null list is ignored. Each element is upserted by its own id, so two elements with the
		// same id hit one row: the first inserts it and the later one updates it, so its name and
		// data win.
		if(vw_list!=null){
			for(ViwaDataInfo vw:vw_list)
				ViwaManager.updateViwaNameOrAdd(context,vw.getViwaGateway(), vw.getViwaid(), vw.getViwaName(),vw,vw.getViwatype());
		}
	}
	
		
	
	/**
	 * Yields the stored name, or the id itself when there is no matching row or the name is null.
	 */
	public static String getViwaNameWithID(Context context,String viwa_id){
		return getLampNameWithLampID(context,viwa_id);
	}
	
	/**
	 * @Description: 根据网关ID 获取名字列表
	 * @Name: getViwaNameList
	 * @param @param context
	 * @param @param gwID
	 * @param @return
	 * @return ArrayList<String>
	 * @throws
	 */
	public static ArrayList<String> getViwaNameList(Context context,String gwID){
		// Stays null, not an empty list, when the query returns no cursor or no rows for the
		// gateway.
		ArrayList<String> nameStrings=null;
		
		ContentResolver resolver= context.getContentResolver();
		String  where=new String("gateway_id" + "=?");
		String[] whereArgs=new String[]{String.valueOf(gwID)};
		
		Cursor cursor=resolver.query(Lamp.Get_LAMP_CONTENT_URI(), null, where, whereArgs, null);
	
		if(cursor!=null){
			if(cursor.moveToFirst()){
				nameStrings=new ArrayList<String>();
				do{
					String getString=null;
					getString=cursor.getString(cursor.getColumnIndex("lamp_name"));
					// Rows with a null lamp_name are skipped, so the list can be shorter than the
					// number of rows.
					if(getString!=null){
						nameStrings.add(getString);
					}
				}while(cursor.moveToNext());
				// The cursor is closed on both branches because the method has no later cleanup.
				cursor.close();
			}else{
				cursor.close();
			}
		}
	
	return nameStrings;
	}
	
	
	
	//根据设备的ID 获取设备名字的函数, 没有名字时返回ID
	private static String getLampNameWithLampID(Context context,String lamp_id){
		// Only the first matching row is read; the id is the fallback result.
		ContentResolver resolver= context.getContentResolver();
		String  where=new String("lamp_id" + "=?");
		String[] whereArgs=new String[]{String.valueOf(lamp_id)};

		Cursor cursor=resolver.query(Lamp.Get_LAMP_CONTENT_URI(), null, where, whereArgs, null);
		if(cursor!=null){
			String getString=null;
			if(cursor.moveToFirst()){
				 getString=cursor.getString(cursor.getColumnIndex("lamp_name"));
			}
			cursor.close();
			// Only null falls back to the id; an empty stored name is returned as is.
			if(getString!=null){
				lamp_id=getString;
			}
		}
		return lamp_id;
	}
	
	/**
	 * @Description: 根据设备ID 获取设备数据
	 * @Name: getViwaDataWithID
	 * @param @param context
	 * @param @param viwa_id
	 * @param @param type 设备类型
	 * @return ViwaDataInfo
	 */
	public static ViwaDataInfo getViwaDataWithID(Context context,String viwa_id,int type){
		// Stays null when there is no row, when lamp_data is null, or when getViwaDataInfo cannot
		// parse it or gets an unknown type.
		ViwaDataInfo m_info=null;
		ContentResolver resolver= context.getContentResolver();
		String  where=new String("lamp_id" + "=?");
		String[] whereArgs=new String[]{String.valueOf(viwa_id)};

		Cursor cursor=resolver.query(Lamp.Get_LAMP_CONTENT_URI(), null, where, whereArgs, null);
		if(cursor!=null){
			String getString=null;
			if(cursor.moveToFirst()){
				getString=cursor.getString(cursor.getColumnIndex("lamp_data"));
			}
			cursor.close();
			if(getString!=null){
				// The type comes from the caller, not from the stored JSON, so it must match the
				// kind of data saved under this id.
				m_info=getViwaDataInfo(getString,type);
			}
		}
		return m_info;
	}
	

	
	/**
	 * @Description: 更新设备名字和数据, 不存在时添加
	 * @Name: updateViwaNameOrAdd
	 * @param @param context
	 * @param @param vg_id
	 * @param @param viwa_id
	 * @param @param newName
	 * @param @param data
	 * @param @param type 设备类型
	 * @return void
	 * @throws
	 */
	public static void updateViwaNameOrAdd(Context context,String vg_id,String viwa_id,String newName,ViwaDataInfo data,int type){
		updateLampNameOrAdd(context, vg_id, viwa_id, newName, data, type);
	}
	
	/**
	 * @Description: 更新设备名字和数据, 不存在时添加
	 * @Name: updateLampNameOrAdd
	 * @param @param context
	 * @param @param vg_id
	 * @param @param viwa_id
	 * @param @param newName
	 * @param @param data
	 * @param @param type 25/26/27:lampdata; 21:plugdata
	 * @return void
	 * @throws
	 */
	private static void updateLampNameOrAdd(Context context,String vg_id,String viwa_id,String newName,ViwaDataInfo data,int type){
		// The values are built before the existence check so that update and insert write the same
		// name and data fields.
		ContentResolver resolver= context.getContentResolver();
		ContentValues values=new ContentValues();
		// A null name leaves lamp_name untouched on update and absent on insert.
		if(newName!=null){
			values.put("lamp_name", newName);
		}
		// A null data object, or a type other than 21, 25, 26 or 27, leaves lamp_data unchanged.
		if(data!=null){
			switch(type){
				case 27:
				case 26:
				case 25:
					// For these types the data must be a LampDataInfo and for 21 a PlugDataInfo,
					// or the cast throws ClassCastException.
					values.put("lamp_data", getLampJsonStr((LampDataInfo)data));
					break;
				case 21:
					values.put("lamp_data", getPlugJsonStr((PlugDataInfo)data));
					break;
			}
		}
		
		String  where=new String("lamp_id" + "=?");
		String[] whereArgs=new String[]{String.valueOf(viwa_id)};
		// Queries for an existing row with this id to choose between update and insert.
		Cursor cursor=resolver.query(Lamp.Get_LAMP_CONTENT_URI(), null, where, whereArgs, null);
		if(cursor!=null){
			
			if(cursor.moveToFirst()){ //如果有数据就更新名字 或者添加数据
				//更新值
				values.put("gateway_id",vg_id);
				resolver.update(Lamp.Get_LAMP_CONTENT_URI(), values, where, whereArgs);
			
			}else{//插入数据
				
				// lamp_id is only put on insert; on update the where clause already selects the
				// row by it.
				values.put("lamp_id",viwa_id);
				values.put("gateway_id",vg_id);
				resolver.insert(Lamp.Get_LAMP_CONTENT_URI(), values);
			}
			
			// When the query returns a null cursor, nothing is written at all.
			cursor.close();
		}
	}
	
	
	/*
	 * 
	 * @Title: deleteViwaWithID 
	 * @Description: 根据灯具ID 删除
	 * @param @param context
	 * @param @param viwa_id
	 * @return void
	 * @throws
	 */
    public static void deleteViwaWithID(Context context,String viwa_id){
		deleteLampWithID(context, viwa_id);
	}
	
    /*
     * @Title: deleteLampWithID 
     * @Description: 根据LampID 删除
     * @param @param context
     * @param @param lamp_id
     * @return void
     * @throws
     */
	private static void deleteLampWithID(Context context,String lamp_id){
		ContentResolver resolver= context.getContentResolver();
		String  where=new String("lamp_id" + "=?");
		String[] whereArgs=new String[]{String.valueOf(lamp_id)};
		// Removes every row with this lamp_id and reports nothing about how many rows went.
		resolver.delete(Lamp.Get_LAMP_CONTENT_URI(), where,whereArgs);
	}
	
	/*
	 * @Title: getLampJsonStr 
	 * @Description: 把传入的灯具数据转换为Json字符串
	 * @param @param scene_data
	 * @return String
	 * @throws
	 */
	public static String getLampJsonStr(LampDataInfo scene_data){
		// Builds a one-element JSON array in which every value, X and Y included, is written as a
		// quoted string. For example, id 26A with bright 80 gives [{"id":"26A","color":"...",
		// "bright":"80", ...}]. The readers fetch X and Y with getInt, which org.json accepts for
		// numeric strings.
		final String str="[{\"id\":\""+scene_data.getViwaid()+"\",\"color\":\""+scene_data.getLampColor()
	 +"\", \"bright\":\""+scene_data.getLampBright()+"\", \"image\":\""+scene_data.getImagePath()+"\", \"X\":\""+scene_data.getLampX()
	 +"\", \"Y\":\""+scene_data.getLampY()+"\",\"flicker\":\""+scene_data.getLampFlicker()+"\"}]";
		
		return str;
	}
    
    /*
     * @Title: getPlugJsonStr 
     * @Description: 把传入的插座数据转换为JSON字符串
     * @param @param scene_data
     * @param @return
     * @return String
     * @throws
     */
    public static String getPlugJsonStr(PlugDataInfo scene_data){
		
    	String str = null;
    	// With electric_type 0, power is written as the empty string. Otherwise it becomes the
    	// unquoted array from getSuperPlugPowerJson, or the empty string when there is no amount
    	// info; getSupperPlugDataInfo reads an empty string back as null.
    	if(scene_data.getElectricType() == 0){
    		str="[{\"id\":\""+scene_data.getViwaid()+"\", \"pstate\":\""+scene_data.getPstate()
   	    		 +"\", \"delay\":\""+scene_data.getDelay()+"\",\"electric_type\":\""+scene_data.getElectricType()+"\",\"power\":\"\"}]";
    	}else{
    		// Logs only on the branch that writes power data.
    		Log.d("qjp-sdk", "-----------save data plug to json");
    		str="[{\"id\":\""+scene_data.getViwaid()+"\", "+"\"pstate\":\""+scene_data.getPstate()
   	    		 +"\", \"delay\":\""+scene_data.getDelay()+"\",\"electric_type\":\""+scene_data.getElectricType()+"\"," +
   	    		 		"\"power\":"+getSuperPlugPowerJson(scene_data.getAmountInfo()==null?null:scene_data.getAmountInfo())+"}]";
    	}
		
		return str;
	}
	
	/*
	 * @Title: getViwaDataInfo 
	 * @Description: 把传入的json 字符串转换成派发的灯具数据
	 * @param @param json_str
	 * @param @param type
	 * @param @return
	 * @return ViwaDataInfo
	 * @throws
	 */
	public static ViwaDataInfo getViwaDataInfo(String json_str,int type){
		// Stays null on a JSONException or a type outside 21 and 25 to 27.
		ViwaDataInfo m_info=null;
		JSONArray j_obj;
		try {
			j_obj = new JSONArray(json_str);
            switch(type){
			case 27:
			case 26:
			case 25:
				m_info=new LampDataInfo();
				// Every element writes into the same object, so the last element wins. An empty
				// array yields an object with only its type-default fields, since the setters
				// never run.
				for(int i = 0;i < j_obj.length();i++){
					JSONObject tempObj=(JSONObject) j_obj.opt(i);
					((LampDataInfo)m_info).setViwaid(tempObj.get("id").toString());
					((LampDataInfo)m_info).setViwatype(type);
					((LampDataInfo)m_info).setLampColor(tempObj.get("color").toString());
					((LampDataInfo)m_info).setLampBright(tempObj.get("bright").toString());
					((LampDataInfo)m_info).setImagePath(tempObj.get("image").toString());
					((LampDataInfo)m_info).setLampX(tempObj.getInt("X"));
					((LampDataInfo)m_info).setLampY(tempObj.getInt("Y"));
					((LampDataInfo)m_info).setLampFlicker(tempObj.getString("flicker"));
                   
				}
				break;
			case 21:
				m_info =new PlugDataInfo();
				for(int i = 0;i < j_obj.length();i++){
					JSONObject tempObj=(JSONObject) j_obj.opt(i);
					((PlugDataInfo)m_info).setViwaid(tempObj.get("id").toString());
					((PlugDataInfo)m_info).setViwatype(type);
					((PlugDataInfo)m_info).setPstate(tempObj.getLong("pstate")); 
					((PlugDataInfo)m_info).setDelay(tempObj.getLong("delay"));
					((PlugDataInfo)m_info).setElectricType(tempObj.getInt("electric_type"));
					((PlugDataInfo)m_info).setAmountInfo(getSupperPlugDataInfo(tempObj.getString("power")));
				}
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			m_info=null;
		}
		return m_info;
	}
	
	
	/**
	 * @Name: getAllLampDataInfoList
	 * @Description: 从数据库中返回所有的视化装置列表
	 * @param @param context
	 * @param @return
	 * @return ArrayList<ViwaDataInfo>
	 */
	public static ArrayList<ViwaDataInfo> getAllLampDataInfoList(Context context){
		// Becomes null at the end if no row produced an entry.
		ArrayList<ViwaDataInfo> mInfoList=new ArrayList<ViwaDataInfo>();
		
		ContentResolver resolver= context.getContentResolver();
			
		Cursor cursor=resolver.query(Lamp.Get_LAMP_CONTENT_URI(), null, null, null, null);

		if(cursor!=null){
			if(cursor.moveToFirst()){
			
				do{
					try {
						// getViwaDataInfoJson takes the type from the id inside the stored JSON
						// and returns null when lamp_data is null or empty. In that case the row
						// is rebuilt below from its columns.
						ViwaDataInfo m_info=getViwaDataInfoJson(cursor.getString(cursor.getColumnIndex("lamp_data")),cursor.getString(cursor.getColumnIndex("gateway_id")),cursor.getString(cursor.getColumnIndex("lamp_name")));
						if(m_info==null){
							// 没有保存数据时按ID前缀判断设备类型
							int type=21;//默认是插座
							if(cursor.getString(cursor.getColumnIndex("lamp_id")).startsWith("26")){
								type=26;
							}else if(cursor.getString(cursor.getColumnIndex("lamp_id")).startsWith("27")){
								type=27;
							}else if(cursor.getString(cursor.getColumnIndex("lamp_id")).startsWith("25")){
								type=25;
							}
							
							
							switch(type){
							case 25:
							case 26:
							case 27:
								m_info=new LampDataInfo();
								m_info.setViwaGateway(cursor.getString(cursor.getColumnIndex("gateway_id")));
								m_info.setViwaid(cursor.getString(cursor.getColumnIndex("lamp_id")));
								m_info.setViwaName(cursor.getString(cursor.getColumnIndex("lamp_name")));
								m_info.setViwatype(type);
								break;
							case 21:
								m_info=new PlugDataInfo();
								m_info.setViwaGateway(cursor.getString(cursor.getColumnIndex("gateway_id")));
								m_info.setViwaid(cursor.getString(cursor.getColumnIndex("lamp_id")));
								m_info.setViwaName(cursor.getString(cursor.getColumnIndex("lamp_name")));
								m_info.setViwatype(type);
								break;
							}
						}
						// Fallback objects carry only gateway, id, name and type; their remaining
						// fields stay at their defaults.
						mInfoList.add(m_info);
					} catch (JSONException e) {
						e.printStackTrace();
					}
						
				}while(cursor.moveToNext());
			}
			cursor.close();
		}
		// Callers get null rather than an empty list when the table has no usable rows.
		if(mInfoList.size()==0)
			mInfoList=null;
		
		return mInfoList;
		
	}
	
	/**
	 * @Name:getSupperPlugDataInfo
	 * @Description:转化json字符串中的超级插座数据
	 * @param @param json
	 * @param @return
	 * @return SuperPlugAmountInfo
	 * @throws
	 */
	public static SuperPlugAmountInfo getSupperPlugDataInfo(String json){
		// Null or empty input yields null. On a JSONException the object is returned holding
		// whatever lists were filled before the error, not null.
		SuperPlugAmountInfo info = new SuperPlugAmountInfo();
		if(json == null || json.equals("")){
			info = null;
		}else{
			try {
				JSONArray j_array = new JSONArray(json);
				for(int i = 0; i < j_array.length(); i++){
					JSONObject tempObj = (JSONObject)j_array.opt(i);
					String type = tempObj.getString("type");
					if(type.equals("min")){
						ArrayList<SuperPlugMinuteInfo> list = new ArrayList<SuperPlugMinuteInfo>();
						// Each data value is read as a string and parsed again as an array. If a
						// type appears twice, the later list replaces the earlier one.
						JSONArray dataArray = new JSONArray(tempObj.getString("data"));
						for(int j = 0; j < dataArray.length(); j++){
							JSONObject dataObj = (JSONObject)dataArray.opt(j);
							SuperPlugMinuteInfo minInfo = new SuperPlugMinuteInfo(dataObj.getInt("year"), dataObj.getInt("month"), 
									dataObj.getInt("day"), dataObj.getInt("hour"), dataObj.getInt("minute"), dataObj.getInt("power"));
							list.add(minInfo);
						}
						info.setMinuteInfos(list);
					}else if(type.equals("hour")){
						ArrayList<SuperPlugHourInfo> list = new ArrayList<SuperPlugHourInfo>();
						JSONArray dataArray = new JSONArray(tempObj.getString("data"));
						for(int j = 0; j < dataArray.length(); j++){
							JSONObject dataObj = (JSONObject)dataArray.opt(j);
							SuperPlugHourInfo minInfo = new SuperPlugHourInfo(dataObj.getInt("year"), dataObj.getInt("month"), 
									dataObj.getInt("day"), dataObj.getInt("hour"), dataObj.getInt("power"));
							list.add(minInfo);
						}
						info.setHourInfos(list);
					}else if(type.equals("day")){
						ArrayList<SuperPlugDayInfo> list = new ArrayList<SuperPlugDayInfo>();
						JSONArray dataArray = new JSONArray(tempObj.getString("data"));
						for(int j = 0; j < dataArray.length(); j++){
							JSONObject dataObj = (JSONObject)dataArray.opt(j);
							SuperPlugDayInfo minInfo = new SuperPlugDayInfo(dataObj.getInt("year"), dataObj.getInt("month"), 
									dataObj.getInt("day"), dataObj.getInt("power"));
							list.add(minInfo);
						}
						info.setDayInfos(list);
					}else if(type.equals("month")){
						ArrayList<SuperPlugMonthInfo> list = new ArrayList<SuperPlugMonthInfo>();
						JSONArray dataArray = new JSONArray(tempObj.getString("data"));
						for(int j = 0; j < dataArray.length(); j++){
							JSONObject dataObj = (JSONObject)dataArray.opt(j);
							SuperPlugMonthInfo minInfo = new SuperPlugMonthInfo(dataObj.getInt("year"), dataObj.getInt("month"), 
									dataObj.getInt("power"));
							list.add(minInfo);
						}
						info.setMonthInfos(list);
					}else{//type == week
						ArrayList<SuperPlugWeekInfo> list = new ArrayList<SuperPlugWeekInfo>();
						JSONArray dataArray = new JSONArray(tempObj.getString("data"));
						for(int j = 0; j < dataArray.length(); j++){
							JSONObject dataObj = (JSONObject)dataArray.opt(j);
							SuperPlugWeekInfo minInfo = new SuperPlugWeekInfo(dataObj.getInt("year"), dataObj.getInt("month"), 
									dataObj.getInt("day"), dataObj.getInt("power"));
							list.add(minInfo);
						}
						info.setWeekInfos(list);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return info;
	}
	
	public static String getSuperPlugPowerJson(SuperPlugAmountInfo info){
		// Null info gives a quoted empty string, so the plug JSON holds "power":"". Otherwise the
		// output always lists five entries in the order min, hour, day, week, month. A null list
		// becomes [], and only the last entry has no trailing comma. With only a one-entry day
		// list set, the result starts
		// [{"type":"min","data":[]},{"type":"hour","data":[]},{"type":"day","data":[{...}]}.
		String json = "";
		if(info == null){
			json = "\"\"";
		}else{
			json += "[";
			ArrayList<SuperPlugMinuteInfo> min_list = info.getMinuteInfos();
			if(min_list != null){
				json += "{"+"\"type\""+":"+"\"min\","+"\"data\""+":"+getJsonByMinInfo(min_list)+"},";
			}else{
				json += "{"+"\"type\""+":"+"\"min\","+"\"data\""+":"+"[]"+"},";
			}
			ArrayList<SuperPlugHourInfo> hour_list = info.getHourInfos();
			if(hour_list != null){
				json += "{"+"\"type\""+":"+"\"hour\","+"\"data\""+":"+getJsonByHourInfo(hour_list)+"},";
			}else{
				json += "{"+"\"type\""+":"+"\"hour\","+"\"data\""+":"+"[]"+"},";
			}
			ArrayList<SuperPlugDayInfo> day_list = info.getDayInfos();
			if(day_list != null){
				json += "{"+"\"type\""+":"+"\"day\","+"\"data\""+":"+getJsonByDayInfo(day_list)+"},";
			}else{
				json += "{"+"\"type\""+":"+"\"day\","+"\"data\""+":"+"[]"+"},";
			}
			ArrayList<SuperPlugWeekInfo> week_list = info.getWeekInfos();
			if(week_list != null){
				json += "{"+"\"type\""+":"+"\"week\","+"\"data\""+":"+getJsonByWeekInfo(week_list)+"},";
			}else{
				json += "{"+"\"type\""+":"+"\"week\","+"\"data\""+":"+"[]"+"},";
			}
			ArrayList<SuperPlugMonthInfo> month_list = info.getMonthInfos();
			if(month_list != null){
				json += "{"+"\"type\""+":"+"\"month\","+"\"data\""+":"+getJsonByMonthInfo(month_list)+"}";
			}else{
				json += "{"+"\"type\""+":"+"\"month\","+"\"data\""+":"+"[]"+"}";
			}
			json+="]";
		}
		return json;
	}
	// 分钟
	private static String getJsonByMinInfo(ArrayList<SuperPlugMinuteInfo> info){
		// Values are written as bare numbers. Each entry gets a comma unless its indexOf position
		// equals size-1, so two entries give [{...},{...}] and an empty list gives [].
		String json = "[";
		int size = info.size();
		SuperPlugMinuteInfo minInfo = null;
		for(int i = 0; i < info.size(); i++){
			minInfo = (SuperPlugMinuteInfo)info.get(i);
			json += "{"+"\"year\":"+minInfo.getYear()+","
					+"\"month\":"+minInfo.getMonth()+","
					+"\"day\":"+minInfo.getDay()+","
					+"\"hour\":"+minInfo.getHour()+","
					+"\"minute\":"+minInfo.getMinute()+","
					+"\"power\":"+minInfo.getPower()+"}"+(info.indexOf(minInfo)==size-1?"":",");
		}
		json += "]";
		return json;
	}
	// 小时
	private static String getJsonByHourInfo(ArrayList<SuperPlugHourInfo> info){
		String json = "[";
		int size = info.size();
		SuperPlugHourInfo hourInfo = null;
		for(int i = 0; i < info.size(); i++){
			hourInfo = (SuperPlugHourInfo)info.get(i);
			// minute is written as 0 so hour records carry the same keys as minute records; the
			// reader ignores it.
			json += "{"+"\"year\":"+hourInfo.getYear()+","
					+"\"month\":"+hourInfo.getMonth()+","
					+"\"day\":"+hourInfo.getDay()+","
					+"\"hour\":"+hourInfo.getHour()+","
					+"\"minute\":"+0+","
					+"\"power\":"+hourInfo.getPower()+"}"+(info.indexOf(hourInfo)==size-1?"":",");
		}
		json += "]";
		return json;
	}
	// 天
	private static String getJsonByDayInfo(ArrayList<SuperPlugDayInfo> info){
		String json = "[";
		int size = info.size();
		SuperPlugDayInfo dayInfo = null;
		for(int i = 0; i < info.size(); i++){
			dayInfo = (SuperPlugDayInfo)info.get(i);
			// hour and minute are written as 0 and are not read back for day records.
			json += "{"+"\"year\":"+dayInfo.getYear()+","
					+"\"month\":"+dayInfo.getMonth()+","
					+"\"day\":"+dayInfo.getDay()+","
					+"\"hour\":"+0+","
					+"\"minute\":"+0+","
					+"\"power\":"+dayInfo.getPower()+"}"+(info.indexOf(dayInfo)==size-1?"":",");
		}
		json += "]";
		return json;
	}
	// 周
	private static String getJsonByWeekInfo(ArrayList<SuperPlugWeekInfo> info){
		String json = "[";
		int size = info.size();
		SuperPlugWeekInfo weekInfo = null;
		for(int i = 0; i < info.size(); i++){
			weekInfo = (SuperPlugWeekInfo)info.get(i);
			// Adds a week key along with zeroed hour and minute. Of these, getSupperPlugDataInfo
			// reads back only year, month, day and power.
			json += "{"+"\"year\":"+weekInfo.getYear()+","
					+"\"month\":"+weekInfo.getMonth()+","
					+"\"day\":"+weekInfo.getDay()+","
					+"\"week\":"+weekInfo.getWeek()+","
					+"\"hour\":"+0+","
					+"\"minute\":"+0+","
					+"\"power\":"+weekInfo.getPower()+"}"+(info.indexOf(weekInfo)==size-1?"":",");
		}
		json += "]";
		return json;
	}
	// 月
	private static String getJsonByMonthInfo(ArrayList<SuperPlugMonthInfo> info){
		String json = "[";
		int size = info.size();
		SuperPlugMonthInfo monthInfo = null;
		for(int i = 0; i < info.size(); i++){
			monthInfo = (SuperPlugMonthInfo)info.get(i);
			// day, hour and minute are written as 0; the reader keeps only year, month and power.
			json += "{"+"\"year\":"+monthInfo.getYear()+","
					+"\"month\":"+monthInfo.getMonth()+","
					+"\"day\":"+0+","
					+"\"hour\":"+0+","
					+"\"minute\":"+0+","
					+"\"power\":"+monthInfo.getPower()+"}"+(info.indexOf(monthInfo)==size-1?"":",");
		}
		json += "]";
		return json;
	}
	/*
	 * @Title: getViwaDataInfoJson 
	 * @Description: 根据json字符串生成灯具信息
	 * @param @param jsonData
	 * @param @param gwID
	 * @param @param viwaName
	 * @param @return
	 * @param @throws JSONException
	 * @return ViwaDataInfo
	 * @throws
	 */
	private static ViwaDataInfo getViwaDataInfoJson(String jsonData,String gwID,String viwaName) throws JSONException{
		// Stays null for null or empty input. A JSONException is thrown to the caller, not caught
		// here.
		ViwaDataInfo m_info = null;
		if(jsonData != null && !jsonData.equals("")){
			JSONArray j_obj = new JSONArray(jsonData);
			int type=21;	//默认是插座
			// Only element 0 is used, and its id prefix picks the type: 26X gives 26, 25X gives
			// 25, and any other prefix, such as 21X, is treated as a plug.
			if(((JSONObject) j_obj.opt(0)).getString("id").startsWith("26")){ 
				type=26;
			}else if(((JSONObject) j_obj.opt(0)).getString("id").startsWith("27")){
				type=27;
			}else if(((JSONObject) j_obj.opt(0)).getString("id").startsWith("25")){
				type=25;
			}
			
            switch(type){
			case 27:
			case 26:
			case 25:
				LampDataInfo j_info = new LampDataInfo();
				j_info.setViwatype(type);
				j_info.setViwaGateway(gwID);
				j_info.setViwaid(((JSONObject) j_obj.opt(0)).getString("id"));
				// An empty or null stored name is replaced by the id, matching the fallback in
				// getViwaNameWithID.
				if(viwaName == null || viwaName.equals("")){
					j_info.setViwaName(((JSONObject) j_obj.opt(0)).getString("id"));
				}else{
					j_info.setViwaName(viwaName);
				}
				j_info.setLampBright(((JSONObject) j_obj.opt(0)).getString("bright"));
				j_info.setLampColor(((JSONObject) j_obj.opt(0)).getString("color"));
				j_info.setLampFlicker(((JSONObject) j_obj.opt(0)).getString("flicker"));
				j_info.setLampX(((JSONObject) j_obj.opt(0)).getInt("X"));
				j_info.setLampY(((JSONObject) j_obj.opt(0)).getInt("Y"));
				j_info.setImagePath(((JSONObject) j_obj.opt(0)).getString("image"));
				m_info = j_info;
				break;
			case 21:
				PlugDataInfo j_plug_info = new PlugDataInfo();
				j_plug_info.setViwatype(type);
				j_plug_info.setViwaGateway(gwID);
				j_plug_info.setViwaid(((JSONObject) j_obj.opt(0)).getString("id"));
				
				if(viwaName == null || viwaName.equals("")){
					j_plug_info.setViwaName(((JSONObject) j_obj.opt(0)).getString("id"));
				}else{
					j_plug_info.setViwaName(viwaName);
				}
				j_plug_info.setDelay(((JSONObject) j_obj.opt(0)).getLong("delay"));
				j_plug_info.setPstate(((JSONObject) j_obj.opt(0)).getLong("pstate"));
				j_plug_info.setElectricType(((JSONObject) j_obj.opt(0)).getInt("electric_type"));
				// power is decoded the same way as in getViwaDataInfo, so an empty value gives
				// null amount info.
				j_plug_info.setAmountInfo(getSupperPlugDataInfo(((JSONObject) j_obj.opt(0)).getString("power")));
				m_info = j_plug_info;
				break;
			}
		}
		return m_info;
	}



	/**
	 * 根据插座ID获取插座的electric_type
	 * @param context
	 * @param viwa_id
	 * @return int: -1 不是插座或没有数据, 否则为保存的electric_type
	 */
	public static int getPlugElectricTypeWithID(Context context,String viwa_id){
		// Stays -1 when the id is not a plug id, no row exists, lamp_data is empty, or parsing
		// fails.
		int electric_type=-1;
		
		// Non-plug ids return at once without a query; viwa_id must not be null, since startsWith
		// is called on it.
		if(!viwa_id.startsWith("21")){
			return electric_type;   //不是插座类
		}
	
		ContentResolver resolver= context.getContentResolver();
		String  where=new String("lamp_id" + "=?");
		String[] whereArgs=new String[]{String.valueOf(viwa_id)};
		

		Cursor cursor=resolver.query(Lamp.Get_LAMP_CONTENT_URI(), null, where, whereArgs, null);
		if(cursor!=null){
			String getString=null;
			if(cursor.moveToFirst()){
				getString=cursor.getString(cursor.getColumnIndex("lamp_data"));
				if(getString!=null && !getString.equals("")){
					try {
						JSONArray j_array = new JSONArray(getString);
						// Only the first array element is read, which is the one the serializers
						// write.
						JSONObject tempObj = (JSONObject)j_array.opt(0);
						electric_type=tempObj.getInt("electric_type");
					} catch (JSONException e) {
						e.printStackTrace();
					}
	
				}
			}
			cursor.close();

		}


		return electric_type;

	}
}
