/*
 * Converts the app's gateway, lamp, plug, group and scene records between the local database and
 * one JSON array used for syncing. saveSyncDataToDatabase parses an array of {"type","data"}
 * entries. It turns each "data" array into model objects through a per-type parser and hands them
 * to the provider managers, whose add methods only add records not already stored.
 * getDataBaseToJson goes the other way: it reads all four kinds from the managers and builds the
 * same four-entry array by string concatenation, escaping names with JSONObject.quote. Device
 * state travels as a hex string whose layout differs for lamps and plugs, and addGuidConfig keeps
 * a delimited list of gateway IDs in SharedPreferences.
 */
package com.pelletia.viwa;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelletia.viwa.provider.GateWayManager;
import com.pelletia.viwa.provider.LampDataInfo;
import com.pelletia.viwa.provider.LampGroup;
import com.pelletia.viwa.provider.LampGroupManager;
import com.pelletia.viwa.provider.LampScene;
import com.pelletia.viwa.provider.LampScenesManager;
import com.pelletia.viwa.provider.PlugDataInfo;
import com.pelletia.viwa.provider.ViwaDataInfo;
import com.pelletia.viwa.provider.ViwaManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseJsonTool {
	/**
	 * Name of the SharedPreferences file that addGuidConfig reads and writes; GATEWAY_LIST is the
	 * key inside it.
	 */
	public final static String SHARE_PREFERENCES = "viwalamp";
	public final static String GATEWAY_LIST = "GATEWAY_LIST";
	/**
	 * Values of each top-level entry's "type" field. saveSyncDataToDatabase dispatches on them and
	 * the JSON builders write them, so both directions must use the same four strings.
	 */
	private static final String bridgeType="bridge";
	private static final String bulbType="bulb";
	private static final String groupType="group";
	private static final String sceneType="scene";
	/**
	 * Returns true only when the string parses as a JSON array with at least one element, so "[]"
	 * gives false. Text that is not a JSON array throws JSONException instead of returning false.
	 * The elements themselves are not checked.
	 */
	public static boolean isRightDataFormat(String jsonString) throws JSONException{
		boolean result=false;
		JSONArray jarray=new JSONArray(jsonString);
		if(jarray.length()>0){
			result=true;
		}
		return result;
	}
	/**
	 * Each element must be an object with a "type" and a "data" field holding a JSON array;
	 * entries of any other type are skipped. Entries are parsed and saved one at a time in array
	 * order. If a later entry fails to parse, the method returns false, but the entries before it
	 * are already written to the database.
	 */
	public static boolean saveSyncDataToDatabase(Context mContext,String jsonString){
		boolean isSaveSuccess=false;
		try {
			JSONArray jarray=new JSONArray(jsonString);
		for(int i=0;i<jarray.length();i++){
			JSONObject jsonObject=(JSONObject) jarray.opt(i);
			if(jsonObject.getString("type").equals(bridgeType)){
				// Parsing the gateway list already records guide gateway IDs in SharedPreferences,
				// so those IDs stay recorded even if saving or a later entry fails.
				ArrayList<GateWayInfo> gatewayInfoList=getGatewayInfoList(mContext, jsonObject.getString("data"));
				saveGatewayDB(mContext,gatewayInfoList);
			}
			if(jsonObject.getString("type").equals(bulbType)){
				ArrayList<ViwaDataInfo> viwaInfoList=getViwaInfoList(jsonObject.getString("data"));
				saveViwaDB(mContext,viwaInfoList);
			}
			if(jsonObject.getString("type").equals(groupType)){
				ArrayList<LampGroup> groupList=getViwaGroupList(jsonObject.getString("data"));
				saveGroupDB(mContext,groupList);
			}
			if(jsonObject.getString("type").equals(sceneType)){
				ArrayList<LampScene> sceneList=getSceneList(jsonObject.getString("data"));
				saveSceneDB(mContext,sceneList);
			}
		}
		isSaveSuccess= true;
		} catch (JSONException e) {
			isSaveSuccess= false;
			e.printStackTrace();
		}
		return isSaveSuccess;
	}
	/**
	 * Every object needs "gid", "mac", "name", "mkey" and "isguide"; a missing key throws
	 * JSONException. An empty array returns null instead of an empty list, and saveGatewayDB
	 * treats null as nothing to save.
	 */
	private static ArrayList<GateWayInfo> getGatewayInfoList(Context mContext, String jsonString) throws JSONException {
		ArrayList<GateWayInfo> result=new ArrayList<GateWayInfo>();
		JSONArray jarray=new JSONArray(jsonString);
		for(int i=0;i<jarray.length();i++){
			GateWayInfo info=new GateWayInfo();
			JSONObject jsonObject=(JSONObject) jarray.opt(i);
			info.setGateWayID(jsonObject.getString("gid"));
			info.setMacAddress(jsonObject.getString("mac"));
			info.setGateWayName(jsonObject.getString("name"));
			info.setEncryptKey(jsonObject.getString("mkey"));
			// Only the exact string "1" marks a guide gateway. Its ID is appended to the
			// SharedPreferences list at parse time, before the gateway itself is saved.
			if(jsonObject.getString("isguide").equals("1")){
				addGuidConfig(mContext,jsonObject.getString("gid"));
			}
			result.add(info);
		}
		if(result.size()==0){
			result=null;
		}
		return result;
	}
	/**
	 * Builds one device record per object and picks the subclass from the string "type": "25",
	 * "26" and "27" become LampDataInfo, and "21" becomes PlugDataInfo. Any other type adds
	 * nothing. Returns null when no object produced a record.
	 */
	private static ArrayList<ViwaDataInfo> getViwaInfoList(String jsonString) throws JSONException {
		ArrayList<ViwaDataInfo> viwaDataList=new ArrayList<ViwaDataInfo>();
		JSONArray jarray=new JSONArray(jsonString);
		for(int i=0;i<jarray.length();i++){
			JSONObject jsonObject=(JSONObject) jarray.opt(i);
			if(jsonObject.getString("type").equals("26")){
				LampDataInfo lampcolor=new LampDataInfo();
				lampcolor.setViwatype(26);
				lampcolor.setViwaid(jsonObject.getString("vid"));
				lampcolor.setViwaName(jsonObject.getString("name"));
				lampcolor.setViwaGateway(jsonObject.getString("gid"));
				// "state" needs at least eight characters: the first two become brightness and the
				// next six become colour, so "AB123456" gives "AB" and "123456".
				lampcolor.setLampBright(jsonObject.getString("state").substring(0, 2));
				lampcolor.setLampColor(jsonObject.getString("state").substring(2, 8));
				lampcolor.setLampFlicker(jsonObject.getString("flicker"));
				// Of the lamp branches, only type 26 reads "picname"; type 25 also skips the X/Y
				// reset to 0.
				lampcolor.setImagePath(jsonObject.getString("picname"));
				lampcolor.setLampX(0);
				lampcolor.setLampY(0);
				viwaDataList.add(lampcolor);
			}
			else if(jsonObject.getString("type").equals("25")){
				LampDataInfo lampWhite=new LampDataInfo();
				lampWhite.setViwatype(25);
				lampWhite.setViwaid(jsonObject.getString("vid"));
				lampWhite.setViwaName(jsonObject.getString("name"));
				lampWhite.setViwaGateway(jsonObject.getString("gid"));
				lampWhite.setLampBright(jsonObject.getString("state").substring(0, 2));
				lampWhite.setLampColor(jsonObject.getString("state").substring(2, 8));
				lampWhite.setLampFlicker(jsonObject.getString("flicker"));
				viwaDataList.add(lampWhite);
			}
			else if(jsonObject.getString("type").equals("27")){
				LampDataInfo lampWarm=new LampDataInfo();
				lampWarm.setViwatype(27);
				lampWarm.setViwaid(jsonObject.getString("vid"));
				lampWarm.setViwaName(jsonObject.getString("name"));
				lampWarm.setViwaGateway(jsonObject.getString("gid"));
				lampWarm.setLampBright(jsonObject.getString("state").substring(0, 2));
				lampWarm.setLampColor(jsonObject.getString("state").substring(2, 8));
				lampWarm.setLampFlicker(jsonObject.getString("flicker"));
				lampWarm.setLampX(0);
				lampWarm.setLampY(0);
				viwaDataList.add(lampWarm);
			}
			else if(jsonObject.getString("type").equals("21")){
				PlugDataInfo plugDataInfo=new PlugDataInfo();
				plugDataInfo.setViwatype(21);
				plugDataInfo.setViwaGateway(jsonObject.getString("gid"));
				plugDataInfo.setViwaid(jsonObject.getString("vid"));
				plugDataInfo.setViwaName(jsonObject.getString("name"));
				// state is hex: the last bit is the on/off state, the bits before it the delay
				Long hexData=Long.valueOf(jsonObject.getString("state"),16);
				// A leading zero keeps at least one delay digit, so the delay comes from every
				// digit but the last and the state from the last.
				String binData="0"+Long.toBinaryString(hexData);
				// Example: state "0B" is 11, binary "1011", padded to "01011". All digits but the
				// last, "0101", give delay 5, and the last digit gives state 1. State "0" pads to
				// "00", which gives delay 0 and state 0.
				Long delay=Long.valueOf(binData.substring(0, binData.length()-1), 2);
				plugDataInfo.setDelay(delay);
				// Long.valueOf without a radix reads the single last binary digit as the number 0
				// or 1.
				plugDataInfo.setPstate(Long.valueOf(binData.substring(binData.length()-1, binData.length())));
				// The electric type is set to 0 just before the switch, so the switch takes case 0
				// and "power" is not read for synced plugs.
				plugDataInfo.setElectricType(0);
				switch (plugDataInfo.getElectricType()) {
				case 0:
					break;
				default:
					plugDataInfo.setAmountInfo(ViwaManager.getSupperPlugDataInfo(jsonObject.getString("power")));
					break;
				}
				viwaDataList.add(plugDataInfo);
			}
			else if(jsonObject.getString("type").equals("22")){
				
			}
		}
		if(viwaDataList.size()==0){
			viwaDataList=null;
		}
		return viwaDataList;
	}
	/**
	 * Each group object needs "type", "name", "gid", a "dlist" array of member objects and, when
	 * it has members, an eight-character "state". Member IDs are read before the group's combined
	 * state because that state record takes its ID from the first member. An empty array returns
	 * null.
	 */
	private static ArrayList<LampGroup> getViwaGroupList(String string) throws JSONException {
		JSONArray jarray=new JSONArray(string);
		ArrayList<LampGroup> groupList=new ArrayList<LampGroup>();
		for(int i=0;i<jarray.length();i++){
			JSONObject jsonObject=(JSONObject) jarray.opt(i);
			LampGroup lampGroup=new LampGroup();
			lampGroup.setGroud_type(jsonObject.getInt("type"));
			lampGroup.setGroup_name(jsonObject.getString("name"));
			lampGroup.setVg_id(jsonObject.getString("gid"));
			lampGroup.setLamp_list(getviwaList(jsonObject.getString("dlist")));
			ViwaDataInfo dataInfo=getGroupViwaDataInfo(jsonObject,lampGroup.getLamp_list());
			lampGroup.setGroupViwaDataInfo(dataInfo);
			groupList.add(lampGroup);
		}
		if(groupList.size()==0){
			groupList=null;
		}
		return groupList;
	}
	/**
	 * Scene objects need "gid", "name", "picname", an integer "is_default" and a "dlist" array of
	 * device objects. An empty array returns null.
	 */
	private static ArrayList<LampScene> getSceneList(String string) throws JSONException {
		JSONArray jarray=new JSONArray(string);
		ArrayList<LampScene> sceneList=new ArrayList<LampScene>();
		for(int i=0;i<jarray.length();i++){
			LampScene scene=new LampScene();
			JSONObject jsonObject=(JSONObject) jarray.opt(i);
			scene.setGatewayid(jsonObject.getString("gid"));
			scene.setSceneName(jsonObject.getString("name"));
			scene.setSceneImage(jsonObject.getString("picname"));
			// The stored scene state is the inverse flag: is_default 1 becomes state 0, and any
			// other value becomes 1. getSceneViwaDataInfoJson reverses this by writing "0" for
			// state 1 and "1" otherwise, and getEnSceneName treats state 1 as a name to keep.
			scene.setSceneState(jsonObject.getInt("is_default")==1?0:1);
			scene.setSceneData(getSceneDataInfoList(jsonObject.getString("dlist")));
			sceneList.add(scene);
		}
		if(sceneList.size()==0){
			sceneList=null;
		}
		return sceneList;
	}
	/**
	 * Keeps only each member's "vid", in array order, and ignores the other member fields. An
	 * empty array gives null, which getGroupViwaDataInfo takes as a group without members.
	 */
	private static ArrayList<String> getviwaList(String json) throws JSONException {
		JSONArray jarray=new JSONArray(json);
		ArrayList<String> viwaIDList=new ArrayList<String>();
		for(int i=0;i<jarray.length();i++){
			JSONObject jsonObject=(JSONObject) jarray.opt(i);
			viwaIDList.add(jsonObject.getString("vid"));
		}
		if(viwaIDList.size()==0){
			viwaIDList=null;
		}
		return viwaIDList;
	}
	/**
	 * Builds one record holding the group's own state, read from the group object, not from any
	 * member. It returns null when the group has no members, when "state" is not exactly eight
	 * characters, or when the type is not 21, 25, 26 or 27. Lamp types split the eight characters
	 * into two for brightness and six for colour; type 21 decodes them as a hex delay plus an
	 * on/off bit.
	 */
	private static ViwaDataInfo getGroupViwaDataInfo(JSONObject jsonObject, ArrayList<String> idList) throws JSONException {
		ViwaDataInfo dataInfo=null;
		if(idList==null||idList.size()==0){
			return dataInfo;
		}
		if(jsonObject.getString("state").length()!=8){
			return dataInfo;
		}
		if(jsonObject.getString("type").equals("26")||jsonObject.getString("type").equals("27")||jsonObject.getString("type").equals("25")){
			LampDataInfo viwaDataInfo=new LampDataInfo();
			viwaDataInfo.setViwaid(idList.get(0));//should know this id is type. if it is not fit this type,that will be error.
			viwaDataInfo.setViwatype(jsonObject.getInt("type"));
			viwaDataInfo.setImagePath(jsonObject.getString("picname"));
			viwaDataInfo.setLampBright(jsonObject.getString("state").substring(0, 2));
			viwaDataInfo.setLampColor(jsonObject.getString("state").substring(2, 8));
			viwaDataInfo.setLampFlicker(jsonObject.getString("flicker"));
			viwaDataInfo.setLampX(0);
			viwaDataInfo.setLampY(0);
			dataInfo=viwaDataInfo;
		}
		if(jsonObject.getString("type").equals("21")){
			PlugDataInfo plugDataInfo=new PlugDataInfo();
			plugDataInfo.setViwaid(idList.get(0));
			plugDataInfo.setViwatype(21);
			String stateString=jsonObject.getString("state");
			// Decodes the same way as in getViwaInfoList. Because the length check allows only
			// eight hex digits, the delay has at most 31 bits, so Integer.parseInt stays within
			// int range.
			long data=Long.parseLong(stateString, 16);
			String binState=Long.toBinaryString(data);
			binState="0"+binState;
			plugDataInfo.setDelay(Integer.parseInt(binState.substring(0, binState.length()-1), 2));
			plugDataInfo.setPstate(Long.parseLong(binState.substring(binState.length()-1),binState.length()));
			dataInfo=plugDataInfo;
		}
		return dataInfo;
	}
	/**
	 * Scene members use the same state layout as devices, with "vid" taken from each object. Lamp
	 * types 25 to 27 and plug type 21 are kept; other types are dropped. An empty result returns
	 * null.
	 */
	private static ArrayList<ViwaDataInfo> getSceneDataInfoList(String json) throws JSONException { 
		ArrayList<ViwaDataInfo> scenenViwaDataInfoList=new ArrayList<ViwaDataInfo>();
		JSONArray jarray=new JSONArray(json);
		for(int i=0;i<jarray.length();i++){
			JSONObject jsonObject=(JSONObject) jarray.opt(i);
			if(jsonObject.getString("type").equals("26")||jsonObject.getString("type").equals("27")||jsonObject.getString("type").equals("25")){
				LampDataInfo viwaDataInfo=new LampDataInfo();
				viwaDataInfo.setViwaid(jsonObject.getString("vid"));
				viwaDataInfo.setViwatype(jsonObject.getInt("type"));
				viwaDataInfo.setImagePath(jsonObject.getString("picname"));
				viwaDataInfo.setLampBright(jsonObject.getString("state").substring(0, 2));
				viwaDataInfo.setLampColor(jsonObject.getString("state").substring(2, 8));
				viwaDataInfo.setLampFlicker(jsonObject.getString("flicker"));
				viwaDataInfo.setLampX(0);
				viwaDataInfo.setLampY(0);
				scenenViwaDataInfoList.add(viwaDataInfo);
			}
			if(jsonObject.getString("type").equals("21")){
				PlugDataInfo plugDataInfo=new PlugDataInfo();
				plugDataInfo.setViwaid(jsonObject.getString("vid"));
				plugDataInfo.setViwatype(21);
				String stateString=jsonObject.getString("state");
				long data=Long.parseLong(stateString, 16);
				String binState=Long.toBinaryString(data);
				binState="0"+binState;
				// The state length is not checked here. A hex state longer than eight digits can
				// therefore give a delay too large for Integer.parseInt, which then throws
				// NumberFormatException.
				plugDataInfo.setDelay(Integer.parseInt(binState.substring(0, binState.length()-1), 2));
				plugDataInfo.setPstate(Long.parseLong(binState.substring(binState.length()-1),binState.length()));
				scenenViwaDataInfoList.add(plugDataInfo);
			}
		}
		if(scenenViwaDataInfoList==null||scenenViwaDataInfoList.size()==0){
			scenenViwaDataInfoList=null;
		}
		return scenenViwaDataInfoList;
	}
	/**
	 * Each gateway is first written with updateGateWayDB, and then its key is stored separately
	 * through updateGateWayPassword. A null or empty list writes nothing.
	 */
	private static void saveGatewayDB(Context mContext,ArrayList<GateWayInfo> gatewayInfoList){
		if(gatewayInfoList==null||gatewayInfoList.size()==0){
			return;
		}
		for(GateWayInfo gatewayInfo:gatewayInfoList){
			GateWayManager.updateGateWayDB(mContext, gatewayInfo);
			GateWayManager.updateGateWayPassword(mContext, gatewayInfo.getGateWayID(), gatewayInfo.getEncryptKey());
		}
	}
	/**
	 * A null list from getViwaInfoList means the sync had no recognised devices, so nothing is
	 * passed on.
	 */
	private static void saveViwaDB(Context mContext,ArrayList<ViwaDataInfo> viwaInfoList){
		if(viwaInfoList==null||viwaInfoList.size()==0){
			return;
		}
		ViwaManager.AddNotExistViwaListWithGateway(mContext, viwaInfoList);//only add viwaInfoList which is not exists in database.
	}
	
	/**
	 * Same null and empty guard as the other save methods; the manager decides which groups are
	 * new.
	 */
	private static void saveGroupDB(Context mContext, ArrayList<LampGroup> groupList) {
		if(groupList==null||groupList.size()==0){
			return;
		}
		LampGroupManager.AddNotExistGroupListWithGateway(mContext, groupList);
	}
	/**
	 * Scenes go through LampScenesManager.AddNotExistLampScene only when the parsed list is
	 * non-empty.
	 */
	private static void saveSceneDB(Context mContext, ArrayList<LampScene> sceneList) {
		if(sceneList==null||sceneList.size()==0){
			return ;
		}
		LampScenesManager.AddNotExistLampScene(mContext, sceneList);		
	}
	
	/**
	 * Builds the array in a fixed order, bridge, bulb, group, scene, with each piece a complete
	 * object, joined by commas. This is the shape saveSyncDataToDatabase reads back. Each builder
	 * returns an object even for an empty or null list, so the result always holds four objects.
	 */
	public static String getDataBaseToJson(Context mContext){
		String result="";
		ArrayList<GateWayInfo> gatewayList=GateWayManager.getGateWayFromDB(mContext);
		result+="["+getGatewayJsonData(gatewayList)+",";
		ArrayList<ViwaDataInfo> viwaDataList=ViwaManager.getAllLampDataInfoList(mContext);
		result+=getBulbJsonData(viwaDataList)+",";
		ArrayList<LampGroup> groupList=LampGroupManager.getAllLampGroupWithVGID(mContext);
		result+=getGroupJsonData(mContext,groupList)+",";
		ArrayList<LampScene> sceneList=LampScenesManager.getAllLampSceneWithVGID(mContext);
		result+=getSceneJsonData(sceneList)+"]";
		return result;
	}
	/**
	 * This returns one {"type":"bridge","data":[...]} object, with an empty "data" array when there
	 * are no gateways.
	 */
	private static String getGatewayJsonData(ArrayList<GateWayInfo> gatewayList) {
		String result="";
		result+="{"+"\"type\":\""+bridgeType+"\","+"\"data\":[";
		if(gatewayList==null||gatewayList.size()==0){
			return result+"]}";
		}
		// The two branches differ only in the trailing comma, which the last gateway omits.
		// "isguide" is written as "1" for every gateway, and "mkey" and "vkey" both carry the
		// stored key, with null written as an empty string. Only the name is escaped with
		// JSONObject.quote; ID, MAC and key are inserted as they are.
		for(int i=0;i<gatewayList.size();i++){
			if(i==gatewayList.size()-1){
				result+="{"+"\"gid\":\""+gatewayList.get(i).getGateWayID()+"\","+
						"\"name\":"+JSONObject.quote(gatewayList.get(i).getGateWayName())+","+
						"\"mac\":\""+gatewayList.get(i).getMacAddress()+"\","+
						"\"isguide\":\""+"1"+"\","+
						"\"mkey\":\""+(gatewayList.get(i).getEncryptKey()==null?"":gatewayList.get(i).getEncryptKey())+"\","+
						"\"vkey\":\""+(gatewayList.get(i).getEncryptKey()==null?"":gatewayList.get(i).getEncryptKey())+"\""+"}";
			}
			else{
				result+="{"+"\"gid\":\""+gatewayList.get(i).getGateWayID()+"\","+
						"\"name\":"+JSONObject.quote(gatewayList.get(i).getGateWayName())+","+
						"\"mac\":\""+gatewayList.get(i).getMacAddress()+"\","+
						"\"isguide\":\""+"1"+"\","+
						"\"mkey\":\""+(gatewayList.get(i).getEncryptKey()==null?"":gatewayList.get(i).getEncryptKey())+"\","+
						"\"vkey\":\""+(gatewayList.get(i).getEncryptKey()==null?"":gatewayList.get(i).getEncryptKey())+"\""+"}"+",";
			}
		}
		result+="]}";
		return result;
	}
	/**
	 * Writes one object per device and chooses fields by type: lamps 25 to 27 carry brightness
	 * plus colour as state, and plugs (type 21) carry a hex state from getPlugState. Devices of
	 * any other type write nothing.
	 */
	private static String getBulbJsonData(ArrayList<ViwaDataInfo> viwaDataList) {
		String result="";
		result="{\"type\":\""+bulbType+"\",";
		result+="\"data\":[";
		if(viwaDataList==null||viwaDataList.size()==0){
			result+="]}";
			return result;
		}
		for(int i=0;i<viwaDataList.size();i++){
			switch (viwaDataList.get(i).getViwatype()) {
			case 25:
				// A lamp's state joins the two-character brightness and six-character colour, the
				// reverse of the split made when parsing; picx and picy are always written as "0".
				result+="{\"vid\":\""+viwaDataList.get(i).getViwaid()+"\","+
						"\"type\":\""+viwaDataList.get(i).getViwatype()+"\","+
						"\"name\":"+JSONObject.quote(viwaDataList.get(i).getViwaName())+","+
						"\"gid\":\""+viwaDataList.get(i).getViwaGateway()+"\","+
						"\"state\":\""+((LampDataInfo)viwaDataList.get(i)).getLampBright()+((LampDataInfo)viwaDataList.get(i)).getLampColor()+"\","+
						"\"flicker\":\""+((LampDataInfo)viwaDataList.get(i)).getLampFlicker()+"\","+
						"\"picname\":\""+((LampDataInfo)viwaDataList.get(i)).getImagePath()+"\","+
						"\"picx\":\""+0+"\","+
						"\"picy\":\""+0+"\""+
						(i==viwaDataList.size()-1?"}":"},");
				break;
			case 26:
				result+="{\"vid\":\""+viwaDataList.get(i).getViwaid()+"\","+
						"\"type\":\""+viwaDataList.get(i).getViwatype()+"\","+
						"\"name\":"+JSONObject.quote(viwaDataList.get(i).getViwaName())+","+
						"\"gid\":\""+viwaDataList.get(i).getViwaGateway()+"\","+
						"\"state\":\""+((LampDataInfo)viwaDataList.get(i)).getLampBright()+((LampDataInfo)viwaDataList.get(i)).getLampColor()+"\","+
						"\"flicker\":\""+((LampDataInfo)viwaDataList.get(i)).getLampFlicker()+"\","+
						"\"picname\":\""+((LampDataInfo)viwaDataList.get(i)).getImagePath()+"\","+
						"\"picx\":\""+0+"\","+
						"\"picy\":\""+0+"\""+
						(i==viwaDataList.size()-1?"}":"},");
				break;
			case 27:
				result+="{\"vid\":\""+viwaDataList.get(i).getViwaid()+"\","+
						"\"type\":\""+viwaDataList.get(i).getViwatype()+"\","+
						"\"name\":"+JSONObject.quote(viwaDataList.get(i).getViwaName())+","+
						"\"gid\":\""+viwaDataList.get(i).getViwaGateway()+"\","+
						"\"state\":\""+((LampDataInfo)viwaDataList.get(i)).getLampBright()+((LampDataInfo)viwaDataList.get(i)).getLampColor()+"\","+
						"\"flicker\":\""+((LampDataInfo)viwaDataList.get(i)).getLampFlicker()+"\","+
						"\"picname\":\""+((LampDataInfo)viwaDataList.get(i)).getImagePath()+"\","+
						"\"picx\":\""+0+"\","+
						"\"picy\":\""+0+"\""+
						(i==viwaDataList.size()-1?"}":"},");
				break;
			case 21:
				// Plugs with electric type 0 write an empty "power" string. Other plugs embed the
				// text returned by ViwaManager.getSuperPlugPowerJson without quotes, so it becomes
				// a nested JSON value. For every plug, "flicker" is fixed at "00" and "picname" is
				// empty.
				if(((PlugDataInfo)viwaDataList.get(i)).getElectricType()==0){
				result+="{\"vid\":\""+viwaDataList.get(i).getViwaid()+"\","+
						"\"type\":\""+viwaDataList.get(i).getViwatype()+"\","+
						"\"name\":"+JSONObject.quote(viwaDataList.get(i).getViwaName())+","+
						"\"gid\":\""+viwaDataList.get(i).getViwaGateway()+"\","+
						"\"state\":\""+getPlugState(((PlugDataInfo) viwaDataList.get(i)).getDelay(),((PlugDataInfo) viwaDataList.get(i)).getPstate())+"\","+
						"\"flicker\":\""+"00"+"\","+
						"\"electric_type\":\""+((PlugDataInfo)viwaDataList.get(i)).getElectricType()+"\","+
						"\"power\":\""+""+"\","+
						"\"picname\":\""+""+"\","+
						"\"picx\":\""+0+"\","+
						"\"picy\":\""+0+"\""+
						(i==viwaDataList.size()-1?"}":"},");
				break;
				}
				else{
					result+="{\"vid\":\""+viwaDataList.get(i).getViwaid()+"\","+
							"\"type\":\""+viwaDataList.get(i).getViwatype()+"\","+
							"\"name\":"+JSONObject.quote(viwaDataList.get(i).getViwaName())+","+
							"\"gid\":\""+viwaDataList.get(i).getViwaGateway()+"\","+
							"\"state\":\""+getPlugState(((PlugDataInfo) viwaDataList.get(i)).getDelay(),((PlugDataInfo) viwaDataList.get(i)).getPstate())+"\","+
							"\"flicker\":\""+"00"+"\","+
							"\"electric_type\":\""+((PlugDataInfo)viwaDataList.get(i)).getElectricType()+"\","+
							"\"power\":"+ViwaManager.getSuperPlugPowerJson((((PlugDataInfo)viwaDataList.get(i)).getAmountInfo()==null?null:((PlugDataInfo)viwaDataList.get(i)).getAmountInfo()))+","+
							"\"picname\":\""+""+"\","+
							"\"picx\":\""+0+"\","+
							"\"picy\":\""+0+"\""+
							(i==viwaDataList.size()-1?"}":"},");
					break;
				}
			default:
				break;
			}
		}
		return result+="]}";
	}
	/**
	 * For each group, the stored device data is fetched by group ID and type. When it exists, the
	 * group's state, flicker and image come from it. When it is null, state and image are written
	 * empty and flicker is written as 0 for lamps or "00" for plugs. Groups of other types write
	 * nothing.
	 */
	private static String getGroupJsonData(Context mContext,ArrayList<LampGroup> groupList) {
		String result="{\"type\":\""+groupType+"\","+
				"\"data\":[";
		if(groupList==null||groupList.size()==0){
			return result+="]}";
		}
		for(int i=0;i<groupList.size();i++){
			ViwaDataInfo viwaDataInfo=LampGroupManager.getGroupDataWithID(mContext, groupList.get(i).getGroud_id(),groupList.get(i).getGroud_type());
			if(viwaDataInfo!=null){
				switch (groupList.get(i).getGroud_type()) {
				case 25:
					result+="{\"type\":\""+groupList.get(i).getGroud_type()+"\","+
							"\"name\":"+JSONObject.quote(groupList.get(i).getGroup_name())+
							","+"\"gid\":\""+groupList.get(i).getVg_id()+"\""+
							","+"\"dlist\":"+
							"["+getGroupViwaListName(mContext,groupList.get(i).getLamp_list())+"]"+
							","+
							"\"state\":\""+((LampDataInfo)viwaDataInfo).getLampBright()+((LampDataInfo)viwaDataInfo).getLampColor()+"\""+
							","+"\"flicker\":\""+((LampDataInfo)viwaDataInfo).getLampFlicker()+"\""+
							","+"\"picname\":\""+((LampDataInfo)viwaDataInfo).getImagePath()+"\""+
							","+"\"picx\":\""+0+"\""+
							","+"\"picy\":\""+0+"\""
							+(i==groupList.size()-1?"}":"},");
					break;
				case 26:
					result+="{\"type\":\""+groupList.get(i).getGroud_type()+"\","+
							"\"name\":"+JSONObject.quote(groupList.get(i).getGroup_name())+
							","+"\"gid\":\""+groupList.get(i).getVg_id()+"\""+
							","+"\"dlist\":"+
							"["+getGroupViwaListName(mContext,groupList.get(i).getLamp_list())+"]"+
							","+
							"\"state\":\""+((LampDataInfo)viwaDataInfo).getLampBright()+((LampDataInfo)viwaDataInfo).getLampColor()+"\""+
							","+"\"flicker\":\""+((LampDataInfo)viwaDataInfo).getLampFlicker()+"\""+
							","+"\"picname\":\""+((LampDataInfo)viwaDataInfo).getImagePath()+"\""+
							","+"\"picx\":\""+0+"\""+
							","+"\"picy\":\""+0+"\""
							+(i==groupList.size()-1?"}":"},");
					break;
				case 27:
					result+="{\"type\":\""+groupList.get(i).getGroud_type()+"\","+
							"\"name\":"+JSONObject.quote(groupList.get(i).getGroup_name())+
							","+"\"gid\":\""+groupList.get(i).getVg_id()+"\""+
							","+"\"dlist\":"+
							"["+getGroupViwaListName(mContext,groupList.get(i).getLamp_list())+"]"+
							","+
							"\"state\":\""+((LampDataInfo)viwaDataInfo).getLampBright()+((LampDataInfo)viwaDataInfo).getLampColor()+"\""+
							","+"\"flicker\":\""+((LampDataInfo)viwaDataInfo).getLampFlicker()+"\""+
							","+"\"picname\":\""+((LampDataInfo)viwaDataInfo).getImagePath()+"\""+
							","+"\"picx\":\""+0+"\""+
							","+"\"picy\":\""+0+"\""
							+(i==groupList.size()-1?"}":"},");
					break;
				case 21:
					// A plug group's state goes through getPlugState, so a record with delay 5 and
					// state 1 writes "0000000b".
					result+="{\"type\":\""+groupList.get(i).getGroud_type()+"\","+
							"\"name\":"+JSONObject.quote(groupList.get(i).getGroup_name())+
							","+"\"gid\":\""+groupList.get(i).getVg_id()+"\""+
							","+"\"dlist\":"+
							"["+getGroupViwaListName(mContext,groupList.get(i).getLamp_list())+"]"+
							","+
							"\"state\":\""+getPlugState(((PlugDataInfo)viwaDataInfo).getDelay(),((PlugDataInfo)viwaDataInfo).getPstate())+"\""+
							","+"\"flicker\":\""+"00"+"\""+
							","+"\"picname\":\""+""+"\""+
							","+"\"picx\":\""+0+"\""+
							","+"\"picy\":\""+0+"\""
							+(i==groupList.size()-1?"}":"},");
					break;
				default:
					break;
				}
			}
			else{
				switch (groupList.get(i).getGroud_type()) {
				case 25:
					result+="{\"type\":\""+groupList.get(i).getGroud_type()+"\","+
							"\"name\":"+JSONObject.quote(groupList.get(i).getGroup_name())+
							","+"\"gid\":\""+groupList.get(i).getVg_id()+"\""+
							","+"\"dlist\":"+
							"["+getGroupViwaListName(mContext,groupList.get(i).getLamp_list())+"]"+
							","+
							"\"state\":\""+""+"\""+
							","+"\"flicker\":\""+0+"\""+
							","+"\"picname\":\""+""+"\""+
							","+"\"picx\":\""+0+"\""+
							","+"\"picy\":\""+0+"\""
							+(i==groupList.size()-1?"}":"},");
					break;
				case 26:
					result+="{\"type\":\""+groupList.get(i).getGroud_type()+"\","+
							"\"name\":"+JSONObject.quote(groupList.get(i).getGroup_name())+
							","+"\"gid\":\""+groupList.get(i).getVg_id()+"\""+
							","+"\"dlist\":"+
							"["+getGroupViwaListName(mContext,groupList.get(i).getLamp_list())+"]"+
							","+
							"\"state\":\""+""+"\""+
							","+"\"flicker\":\""+0+"\""+
							","+"\"picname\":\""+""+"\""+
							","+"\"picx\":\""+0+"\""+
							","+"\"picy\":\""+0+"\""
							+(i==groupList.size()-1?"}":"},");
					break;
				case 27:
					result+="{\"type\":\""+groupList.get(i).getGroud_type()+"\","+
							"\"name\":"+JSONObject.quote(groupList.get(i).getGroup_name())+
							","+"\"gid\":\""+groupList.get(i).getVg_id()+"\""+
							","+"\"dlist\":"+
							"["+getGroupViwaListName(mContext,groupList.get(i).getLamp_list())+"]"+
							","+
							"\"state\":\""+""+"\""+
							","+"\"flicker\":\""+0+"\""+
							","+"\"picname\":\""+""+"\""+
							","+"\"picx\":\""+0+"\""+
							","+"\"picy\":\""+0+"\""
							+(i==groupList.size()-1?"}":"},");
					break;
				case 21:
					result+="{\"type\":\""+groupList.get(i).getGroud_type()+"\","+
							"\"name\":"+JSONObject.quote(groupList.get(i).getGroup_name())+
							","+"\"gid\":\""+groupList.get(i).getVg_id()+"\""+
							","+"\"dlist\":"+
							"["+getGroupViwaListName(mContext,groupList.get(i).getLamp_list())+"]"+
							","+
							"\"state\":\""+""+"\""+
							","+"\"flicker\":\""+"00"+"\""+
							","+"\"picname\":\""+""+"\""+
							","+"\"picx\":\""+0+"\""+
							","+"\"picy\":\""+0+"\""
							+(i==groupList.size()-1?"}":"},");
					break;
				default:
					break;
				}
			}
			
		}
		return result+="]}";
	}
	/**
	 * Writes member objects {"vid","name"} separated by commas but without the surrounding
	 * brackets, which the caller adds. Each name is looked up by ID through ViwaManager and
	 * quoted. A null list gives an empty string, so "dlist" becomes [].
	 */
	private static String getGroupViwaListName(Context mContext,
			ArrayList<String> viwaIDList) {
		String result="";
		if(viwaIDList==null||viwaIDList.equals("")){
			return result;
		}
		for(int i=0;i<viwaIDList.size();i++){
			if(i==viwaIDList.size()-1){
				result+="{\"vid\":\""+viwaIDList.get(i)+"\""+","+
						"\"name\":"+JSONObject.quote(ViwaManager.getViwaNameWithID(mContext, viwaIDList.get(i)))+"}";
			}
			else{
				result+="{\"vid\":\""+viwaIDList.get(i)+"\""+","+
						"\"name\":"+JSONObject.quote(ViwaManager.getViwaNameWithID(mContext, viwaIDList.get(i)))+"},";
			}
		}
		return result;
	}
	/**
	 * Each scene object is opened here up to "dlist":[ and finished by getSceneViwaDataInfoJson.
	 * That method closes the array and adds "is_default", "picname" and the closing brace, so the
	 * two methods must change together. Scenes are separated by commas, and an empty or null list
	 * gives "data":[].
	 */
	private static String getSceneJsonData(ArrayList<LampScene> sceneList) {
		String result="{\"type\":\""+sceneType+"\","+
				"\"data\":";
		if(sceneList==null||sceneList.size()==0){
			return result+="[]}";
		}
		result+="[";
		for(int i=0;i<sceneList.size();i++){
			// The name passes through getEnSceneName, so built-in scenes are written under a
			// lowercase English name.
			result+="{\"name\":"+JSONObject.quote(getEnSceneName(sceneList.get(i).getSceneName(),sceneList.get(i).getSceneState()))+","+
					"\"gid\":\""+sceneList.get(i).getGatewayid()+"\","+
					"\"dlist\":[";
			result+=getSceneViwaDataInfoJson(sceneList.get(i).getSceneData(),sceneList.get(i).getSceneImage(),sceneList.get(i).getSceneState())+(i==sceneList.size()-1?"":",");
		}
		result+="]";
		return result+="}";
	}
	/**
	 * A scene with state 1 keeps its name. Otherwise, a name found in the first list maps by its
	 * index to the English name at the same index, and any other name is matched
	 * case-insensitively against the English list. The result is that English name in lowercase,
	 * or the original name when nothing matches. Example: "FILM" leaves position at 2 and returns
	 * "film"; "Garden" ends at position 7, equal to the list size, and is returned unchanged.
	 */
	private static String getEnSceneName(String sceneName, int state) {
		String sceneNameEn=sceneName;
		if(state==1){//edit
			return sceneNameEn;
		}
		// Both lists must keep the same length and matching order, since a position found in one
		// indexes the other.
		ArrayList<String> sceneNameZhs=new ArrayList<String>();
		int position=0;
		sceneNameZhs.add("狂欢时节");
		sceneNameZhs.add("随意变色");
		sceneNameZhs.add("看电影");
		sceneNameZhs.add("浪漫约会");
		sceneNameZhs.add("轻松一刻");
		sceneNameZhs.add("午休小憩");
		sceneNameZhs.add("烛光晚餐");
		ArrayList<String> sceneNameEns=new ArrayList<String>();
		sceneNameEns.add("Party");
		sceneNameEns.add("Colorful");
		sceneNameEns.add("Film");
		sceneNameEns.add("Romantic");
		sceneNameEns.add("Relax");
		sceneNameEns.add("Sleep");
		sceneNameEns.add("Delicacy");
		if(sceneNameZhs.contains(sceneName)){
			position=sceneNameZhs.indexOf(sceneName);
		}
		else{
			// position counts the English names passed before a match, so after the loop it is the
			// match index, or the list size when nothing matched.
			for(String checkString:sceneNameEns){
				if(!checkString.equalsIgnoreCase(sceneName)){
					++position;
				}
				else{
					break;
				}
			}
		}
		sceneNameEn=position<sceneNameEns.size()?sceneNameEns.get(position).toLowerCase():sceneName;
		return sceneNameEn;
	}
	/**
	 * The lamp and plug cases write the same fields as getBulbJsonData except "gid". A null
	 * sceneData adds no members, but the closing part is still written.
	 */
	private static String getSceneViwaDataInfoJson(ArrayList<ViwaDataInfo> sceneData,String imagePath,int isEdit) {
		String result="";
		for(int i=0;sceneData!=null&&i<sceneData.size();i++){
			switch (sceneData.get(i).getViwatype()) {
			case 25:
			case 26:
			case 27:	
				result+="{\"vid\":\""+sceneData.get(i).getViwaid()+"\","+
						"\"type\":\""+sceneData.get(i).getViwatype()+"\","+
						"\"name\":"+JSONObject.quote(sceneData.get(i).getViwaName())+","+
						"\"state\":\""+((LampDataInfo)sceneData.get(i)).getLampBright()+((LampDataInfo)sceneData.get(i)).getLampColor()+"\","+
						"\"flicker\":\""+((LampDataInfo)sceneData.get(i)).getLampFlicker()+"\","+
						"\"picname\":\""+((LampDataInfo)sceneData.get(i)).getImagePath()+"\","+
						"\"picx\":\""+0+"\","+
						"\"picy\":\""+0+"\""
						+(i==sceneData.size()-1?"}":"},");
				break;
			case 21:
				result+=			"{\"vid\":\""+sceneData.get(i).getViwaid()+"\","+
						"\"type\":\""+sceneData.get(i).getViwatype()+"\","+
						"\"name\":"+JSONObject.quote(sceneData.get(i).getViwaName())+","+
						"\"state\":\""+getPlugState(((PlugDataInfo)sceneData.get(i)).getDelay(), ((PlugDataInfo)sceneData.get(i)).getPstate())+"\","+
						"\"flicker\":\""+"00"+"\","+
						"\"picname\":\""+""+"\","+
						"\"picx\":\""+0+"\","+
						"\"picy\":\""+0+"\""
						+(i==sceneData.size()-1?"}":"},");
				break;
			default:
				break;
			}
		}
		// This closes the "dlist" array opened by getSceneJsonData, so it must be appended even
		// when there are no members; isEdit 1 writes is_default "0", and anything else writes "1".
		result+="]"+","+"\"is_default\":\""+(isEdit==1?"0":"1")+"\","+
				"\"picname\":\""+imagePath+"\"}";
		return result;
	}
	/**
	 * Rebuilds the hex plug state that getViwaInfoList decodes: the delay's binary digits,
	 * followed by pstate, read as binary and written as hex padded to eight characters. Example:
	 * delay 5 and state 1 give "101"+"1" = "1011", which is 11, "b", "0000000b". pstate is
	 * appended as text, so it must be 0 or 1. A combined string longer than 31 binary digits makes
	 * Integer.valueOf throw NumberFormatException.
	 */
	private static String getPlugState(long delay,long pstate){
		String state="";
		String binState=Long.toBinaryString(delay)+pstate;
		int intState=Integer.valueOf(binState, 2);
		String getStr=Long.toHexString(intState);
		state=hexFormat(getStr);
		return state;
	}
	// left-pads with zeros to 8 characters, or cuts to the first 8
	private static String hexFormat(String state){
		String format="00000000";
		String temp="";
		StringBuffer sb=null;
		temp=state;
		int length=temp.length();
		// Example: "b" becomes "0000000b", since seven zeros are taken from the format before the
		// one-character input.
		if(length>=format.length()){
			temp=temp.substring(0, format.length());
		}
		else{
			sb=new StringBuffer(format.substring(0, format.length()-length));
			sb.append(temp);
			temp=sb.toString();
		}
		return temp;
	}
	/**
	 * The list is stored as one string with "|" before every ID, for example "|g1|g2". Membership
	 * is tested on the whole ID between delimiters.
	 */
	public static void addGuidConfig(Context mContext,String gatewayID) {
		// MODE_PRIVATE limits the file to this app; the same file name and key must be used
		// wherever the list is read.
		SharedPreferences guidPreferences =mContext
				.getSharedPreferences(SHARE_PREFERENCES,
						Context.MODE_PRIVATE);
		String config = guidPreferences.getString(GATEWAY_LIST, "");
		// Appending "|" to the stored text delimits the last ID too, so membership is exact. With
		// "|g1|g2", ID "g2" finds "|g2|" and is skipped, while "g" finds no "|g|" and is added. A
		// repeated call for the same ID leaves the list unchanged.
		if (!(config + "|").contains("|" + gatewayID + "|")) {
			SharedPreferences.Editor mEditor = guidPreferences.edit();
			config = config + "|" + gatewayID;
			mEditor.putString(GATEWAY_LIST, config);
			// commit writes to storage before returning, so the new ID is persisted by the time
			// this method ends.
			mEditor.commit();
		}
	}
}
