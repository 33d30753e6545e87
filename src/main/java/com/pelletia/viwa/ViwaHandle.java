/*
 * Gives the rest of the program one static entry point for talking to gateways and their attached
 * devices through the native ViwaLib calls, and for starting or stopping the Android services that
 * do the network work. Data from the library arrives as JSON or packed hex strings. setGateWayList
 * and setViwaHash parse it into GateWayInfo and ViwaInfo objects kept in two static collections,
 * keyed by gateway ID left-padded to ten characters. State and config setters go the other way:
 * they concatenate fixed-width hex fields per device into one flat string for ViwaSetStateByDma or
 * ViwaSetConfig. getLampInfoWithGateWayID and GetViwaState read only the cached map, so one of the
 * refresh calls (isHaveViwaListWithID, updateViwaVersion, updateViwaRssi, getViwaListDirect) must
 * run first for a gateway.
 */
package com.pelletia.viwa;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so every caller in the process shares the same gateway list, device map
 * and wake lock.
 */
public class ViwaHandle {
	
	private static boolean isNotify=false;
	/**
	 * Rebuilt wholesale by setGateWayList; callers get per-element clones through getGateWayList
	 * rather than these objects.
	 */
	private static ArrayList<GateWayInfo> mGateWayList=new ArrayList<GateWayInfo>();
	/**
	 * Keys come from getCurrentVgID, so "123" and "0000000123" address the same entry. A value may
	 * be null after a JSON failure in setViwaHash.
	 */
	private static HashMap<String, ArrayList<ViwaInfo>> mViwaLampHash=new HashMap<String, ArrayList<ViwaInfo>>();
	
	public static void startSyncUdpServer(Context context)
	{
		Intent udpService = new Intent();
		udpService.setClass(context, SyncConfigUdpServer.class);
		context.startService(udpService);
	}
	
	public static void stopSyncUdpServer(Context context)
	{
		Intent udpService = new Intent();
		udpService.setClass(context, SyncConfigUdpServer.class);
		context.stopService(udpService);
	}
	
	/**
	 * The IP extra is the current Wi-Fi address from getIpAdrress, or an empty string when Wi-Fi
	 * is disabled.
	 */
	public static void startViwaServer(Context context,int udp_port,int tcp_port)
	{
		Intent mServiceIntent = new Intent();
		mServiceIntent.putExtra("UDP_PORT", udp_port);
    	mServiceIntent.putExtra("TCP_PORT", tcp_port);
        mServiceIntent.putExtra("IP_ADDRESS", getIpAdrress(context));
        mServiceIntent.setClass(context, LightServer.class);
        context.startService(mServiceIntent);
	}
	
	public static void stopViwaServer(Context context)
	{
		Intent mServiceIntent = new Intent();
        mServiceIntent.setClass(context, LightServer.class);
        context.stopService(mServiceIntent);
        isNotify=false;
	}
	
	public static void setPasswordIntoDevice(String vg_id,long root_key,long vis_key)
	{
		ViwaLib.ViwaSetKey(Long.parseLong(vg_id), root_key,root_key);
	}
	
	public static int AddViwaIntoDevice(String vg_id,int open)
	{
		return ViwaLib.ViwaSendPeer(Long.parseLong(vg_id), open);
	}
	
	
	
	/**
	 * Empties the cached list in place, so any list handed out earlier by getLampInfoWithGateWayID
	 * or getViwaListDirect empties too.
	 */
	public static void clearViwaListWithGateWayID(String vg_id)
	{
		if(mViwaLampHash!=null)
			if(mViwaLampHash.get(getCurrentVgID(vg_id))!=null)
				mViwaLampHash.get(getCurrentVgID(vg_id)).clear();
	}
	
	/**
	 * The cached device list is refreshed only when the library reports 0; any other result leaves
	 * the cache as it was.
	 */
	public static int updateViwaVersion(String vg_id)
	{
		int result=ViwaLib.ViwaUpdateVersion(Long.parseLong(vg_id));
		if(result==0)
		{
			String jsonList=ViwaLib.ViwaGetViwaListWithVgID(Long.parseLong(vg_id));
			if(jsonList!=null)
				setViwaHash(vg_id, jsonList);
		}
		return result;
	}
	
	/**
	 * Unlike updateViwaVersion, the cache is refreshed whatever ViwaUpdateVRssi returns.
	 */
	public static void updateViwaRssi(String vg_id)
	{
		ViwaLib.ViwaUpdateVRssi(Long.parseLong(vg_id));
		String jsonList=ViwaLib.ViwaGetViwaListWithVgID(Long.parseLong(vg_id));
		if(jsonList!=null)
			setViwaHash(vg_id, jsonList);
	}
	public static void SetViwaAutoDetect(String vg_id,boolean auto_detect)
	{
		ViwaLib.ViwaAutoDetect(Long.parseLong(vg_id),auto_detect);
	}
	
	/**
	 * Returns clones so callers cannot alter the shared list. An element whose clone throws is
	 * skipped, so the copy can be shorter than the source.
	 */
	public static ArrayList<GateWayInfo> getGateWayList()
	{
		if(mGateWayList!=null)
		{	
			ArrayList<GateWayInfo> list=new ArrayList<GateWayInfo>();
			for(int i=0;i<mGateWayList.size();i++)
			{
				try {
					list.add((GateWayInfo)mGateWayList.get(i).clone());
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}
			}
			return list;
		}
		else
			return null;
	}
	
	/**
	 * Because the list is cleared first, a JSONException partway through leaves only the entries
	 * parsed before it. A non-integer "on" value throws NumberFormatException out of the method
	 * instead. An empty string fails to parse and leaves the list empty.
	 */
	public static void setGateWayList(String json_gateway)
	{
		
		mGateWayList.clear();
		try {
			JSONArray jobj;
			jobj = new JSONArray(json_gateway);
			for (int i = 0; i < jobj.length(); i++) {
				JSONObject jsonObject2 = (JSONObject) jobj.opt(i);					
					GateWayInfo mInfo=new GateWayInfo();
					
					mInfo.setIPAddress(jsonObject2.get("ip").toString());
					mInfo.setGateWayID(jsonObject2.get("gid").toString());
					mInfo.setMacAddress(jsonObject2.get("mac").toString());
					mInfo.setEncryptKey(jsonObject2.get("key").toString());
					mInfo.setState(Integer.parseInt(jsonObject2.get("on").toString()));
					mGateWayList.add(mInfo);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public static boolean isHaveViwaListWithID(String vg_id)
	{
		boolean result=false;
		String jsonStr=ViwaLib.ViwaGetViwaListWithVgID(Long.parseLong(vg_id));
		// A reply shorter than 10 characters counts as no device list, and the cache is not
		// touched.
		if (jsonStr==null||jsonStr.length()<10) {
			return result;
		}
		setViwaHash(vg_id, jsonStr);
		ViwaLib.ViwaSetEvent(128);
		result=true;
		return result;
	}
	
	/**
	 * Returns the cached list itself, not a copy; null when no refresh has stored anything for
	 * this gateway.
	 */
	public static ArrayList<ViwaInfo> getLampInfoWithGateWayID(String vg_id)
	{
		return mViwaLampHash.get(getCurrentVgID(vg_id));
	}
	
	
	 /**
	  * Exposes the live map, so changes made by callers affect every later lookup.
	  */
	 public static HashMap<String, ArrayList<ViwaInfo>> getViwaHashMap()
	 {
		 return mViwaLampHash;
	 }
	 
	/**
	 * Parses a gateway's device JSON and stores the resulting list in the cache. Entries with type
	 * code 21 become PlugInfo; 25, 26 and 27 become LampInfo; any other type is skipped. A missing
	 * field or a non-object element throws JSONException, which stores null for this gateway.
	 */
	public static void setViwaHash(String vg_id,String json_viwa)
	 {
		if(json_viwa!=null)
		{
			// Blank input becomes "[{}]". That single empty object has no "t", so getInt throws
			// and the catch below stores null for the gateway.
			if(json_viwa.trim().toString().equals(""))
			{
				json_viwa="[{}]";
			}
			JSONArray jobj;
			try {
				jobj = new JSONArray(json_viwa);
					ArrayList<ViwaInfo> mList=new ArrayList<ViwaInfo>();
					
				for (int i = 0; i < jobj.length(); i++) {
					JSONObject jsonObject2 = (JSONObject) jobj.opt(i);
					
					int type=jsonObject2.getInt("t");
					
					
					switch (type) {
					case 21:
					{
						PlugInfo mPlugInfo=new PlugInfo();
						mPlugInfo.setViwaID(jsonObject2.get("vid").toString());
						// The signal field is hex and is shifted down by 110. For example "3c" is
						// 60, stored as "-50".
						mPlugInfo.setViwaRssi(String.valueOf(Integer.parseInt(jsonObject2.get("rssi").toString( ),16)-110));
						mPlugInfo.setViwaState(jsonObject2.get("vstate").toString());
						mPlugInfo.setViwaVersion(jsonObject2.getInt("ver"));
						mPlugInfo.setViwaType(jsonObject2.getInt("t"));
						// The plug's vstate is turned into binary and left-padded to 8 digits. The
						// last bit is the on/off state and all bits before it form the delay. For
						// example "0b" is 11, "1011", padded "00001011", giving delay 5 and state
						// 1. Longer values keep all their bits, because hexFormat never truncates.
						Long hexCount=Long.valueOf(jsonObject2.get("vstate").toString(),16);
						String  hexStr=hexFormat(Long.toBinaryString( hexCount));
						Long value=Long.valueOf(hexStr.substring(0, hexStr.length()-1),2);
						mPlugInfo.setPlugDelay(value);
						mPlugInfo.setPlugState(Integer.valueOf(hexStr.substring(hexStr.length()-1,hexStr.length())));
						mList.add(mPlugInfo);
					}
						break;
					case 26:
					case 27:
					{
						LampInfo mColorInfo=new LampInfo();
						mColorInfo.setViwaID(jsonObject2.get("vid").toString());
						mColorInfo.setViwaRssi(String.valueOf(Integer.parseInt(jsonObject2.get("rssi").toString( ),16)-110));
						mColorInfo.setViwaState(jsonObject2.get("vstate").toString());
						mColorInfo.setViwaVersion(jsonObject2.getInt("ver"));
						mColorInfo.setViwaType(jsonObject2.getInt("t"));
						// Lamp vstate is read as 2 brightness characters then 6 colour characters.
						// A vstate shorter than 8 throws StringIndexOutOfBoundsException, which
						// the JSONException catch does not handle.
						mColorInfo.setLampBright(jsonObject2.get("vstate").toString().substring(0, 2));
						mColorInfo.setLampColor(jsonObject2.get("vstate").toString().substring(2, 8));
						mColorInfo.setLampMaster(jsonObject2.getString("affi"));
						mList.add(mColorInfo);
					}
						break;
					case 25:
					{
						LampInfo mWhiteInfo=new LampInfo();
						mWhiteInfo.setViwaID(jsonObject2.get("vid").toString());
						mWhiteInfo.setViwaRssi(String.valueOf(Integer.parseInt(jsonObject2.get("rssi").toString( ),16)-110));
						mWhiteInfo.setViwaState(jsonObject2.get("vstate").toString());
						mWhiteInfo.setViwaVersion(jsonObject2.getInt("ver"));
						mWhiteInfo.setViwaType(jsonObject2.getInt("t"));
						mWhiteInfo.setLampBright(jsonObject2.get("vstate").toString().substring(0, 2));
						// Type 25 carries no colour in its vstate, so white is filled in, matching
						// the fixed "ffffff" setViwaState sends for it.
						mWhiteInfo.setLampColor("ffffff");
						mWhiteInfo.setLampMaster(jsonObject2.getString("affi"));
						mList.add(mWhiteInfo);
					}
						break;
					default:
						break;
					}
				}
				// A reply with no recognised device type leaves any earlier cached list in place
				// instead of clearing it.
				if(mList.size()>0)
					mViwaLampHash.put(getCurrentVgID(vg_id), mList);
			} catch (JSONException e) {
				e.printStackTrace();
				mViwaLampHash.put(getCurrentVgID(vg_id), null);
			}
		}
	 }
	
	/**
	 * Linear search of the cached list by device ID. Returns null when the gateway has no cached
	 * list or no entry matches.
	 */
	public static String GetViwaState(String vg_id,String vw_id)
	{
		 ArrayList<ViwaInfo> mList=getLampInfoWithGateWayID(vg_id);
		 if(mList!=null)
		 {
			 for(int i=0;i<mList.size();i++)
			 {
				 if(mList.get(i).getViwaID().equals(vw_id))
				 {
					 return mList.get(i).getViwaState();
				 }
			 }
		 }
		 else
		 	return null;
		 return null;
	}
	
	 public static int SetLampState(String vg_id,String vw_id,String color,String bright)
	 {
		 	ArrayList<String> lamp_list=new ArrayList<String>();
		 	lamp_list.add(vw_id);
		 	
		 	return SetLampState(vg_id,lamp_list,color,bright);
	 }
	 
	 /**
	  * Each lamp adds ID + colour + brightness with no separator, so every field must already be
	  * its fixed width. The colour's byte pairs are reversed, so "112233" is sent as "332211". An
	  * empty lamp_list sends an empty string.
	  */
	 public static int SetLampState(String vg_id,ArrayList<String> lamp_list,String color,String bright)
	 {
		 
		String colorBuffer=color.substring(4, 6)+color.substring(2, 4)+color.substring(0, 2);
		String AllBuffer="";
		for(int i=0;i<lamp_list.size();i++)
		{
			AllBuffer=AllBuffer+lamp_list.get(i)+colorBuffer+bright;
		}
		return ViwaLib.ViwaSetStateByDma(Long.parseLong(vg_id),AllBuffer);
		 
	 }
	 
	public static void StopDmaModel()
	{
		ViwaLib.ViwaStopDma();
	}
	
	 /**
	  * Same packing as the list-of-IDs overload, but each lamp supplies its own colour and
	  * brightness.
	  */
	 public static int SetLampState(String vg_id,ArrayList<LampInfo> mLampList)
	 {
		 
		 String AllBuffer="";
		 
		 for(int i=0;i<mLampList.size();i++)
			{
			 AllBuffer=AllBuffer+mLampList.get(i).getViwaID()+transcodeColor(mLampList.get(i).getLampColor())+mLampList.get(i).getLampBright();
			}
		return ViwaLib.ViwaSetStateByDma(Long.parseLong(vg_id),AllBuffer);
		 
	 }
	 /**
	  * Builds one record per device according to its type. Types other than 21, 22, 25, 26 and 27
	  * add nothing. Each cast assumes the object's subclass matches its type code, otherwise
	  * ClassCastException.
	  */
	 public static int setViwaState(String vg_id,ArrayList<ViwaInfo> mViwaInfoList)
	 {
		 String mBuffer="";
		 for(int i=0;i<mViwaInfoList.size();i++)
		 {
			 if(mViwaInfoList.get(i).getViwaType()==26||mViwaInfoList.get(i).getViwaType()==27)
			 {
				 mBuffer=mBuffer+mViwaInfoList.get(i).getViwaID()+transcodeColor(((LampInfo)mViwaInfoList.get(i)).getLampColor())+((LampInfo)mViwaInfoList.get(i)).getLampBright();
			 }
			 else if(mViwaInfoList.get(i).getViwaType()==25)
			 {
				 mBuffer=mBuffer+mViwaInfoList.get(i).getViwaID()+"ffffff"+((LampInfo)mViwaInfoList.get(i)).getLampBright();
			 }
			 else if(mViwaInfoList.get(i).getViwaType()==21)
			 {
				 mBuffer=mBuffer+createPlugState((PlugInfo)mViwaInfoList.get(i));
			 }
			 
			 else if(mViwaInfoList.get(i).getViwaType()==22)
			 {
				 mBuffer=mBuffer+createMultiPlugState((PlugMultiInfo)mViwaInfoList.get(i));
			 }
		 }
		 return ViwaLib.ViwaSetStateByDma(Long.parseLong(vg_id),mBuffer);
	 }
	 
	 /**
	  * Builds one timer record with fields in this order: index, day mask, hour, minute (2 hex
	  * digits each), the fixed "00010000", then brightness and colour. For example index 3, hour
	  * 7, minute 30 give "03", "07", "1e". Days must be 7 characters of 0/1 or 2 hex characters;
	  * any other length leaves the day field empty. Colour is passed through without the byte
	  * reversal SetLampState applies.
	  */
	 public static int  SetLampConfig(String vg_id,String vw_id,int index,String days,int hour,int minute,String color,String bright)
	 {
		 String indexStr=getHex2String(index);
		 String hourStr=getHex2String(hour);
		 String minuteStr=getHex2String(minute);
		 String dayStr="";
		 if(days.length()==7)
			 dayStr=getHex2DayString(days);
		 else if(days.length()==2)
		 	 dayStr=days;
		 
		 String configBuffer=indexStr+dayStr+hourStr+minuteStr+"00010000"+bright+color;
		 
		 return ViwaLib.ViwaSetConfig(Long.parseLong(vg_id),Long.parseLong(vw_id),configBuffer);
	 }
	 
	 public static int setViwaConfig(String vg_id,String vw_id,ArrayList<TaskInfo> mTaskList)
	 {
		return SetLampConfig(vg_id,vw_id,mTaskList);
	 }
	 
	 private static int SetLampConfig(String vg_id,String vw_id,ArrayList<TaskInfo> mTaskList)
	 {		 
		 String AllBuffer="";
		 // An empty task list returns 0 without calling the library.
		 if(mTaskList.size()<1)
			 return 0;
		
		 for(int i=0;i<mTaskList.size();i++)
		 {
			 AllBuffer=AllBuffer+getConfigBufferFromTaskInfo(mTaskList.get(i));
		 }
		 
		return ViwaLib.ViwaSetConfig(Long.parseLong(vg_id),Long.parseLong(vw_id),AllBuffer);
	 }
	 
	 
	  public static int  SetLampConfig(String vg_id,String vw_id,String configBuffer)
	  {
		  return ViwaLib.ViwaSetConfig(Long.parseLong(vg_id),Long.parseLong(vw_id),configBuffer);
	  }
	 
	 public static ArrayList<TaskInfo> GetViwaConfig(String vg_id,String vw_id,int type)
	 {
		 return GetLampConfig(vg_id,vw_id,type);
	 }
	 
	 /**
	  * Splits the device's config into 24-character records: characters 0-2 task ID, 2-4 days, 4-6
	  * hour, 6-8 minute, 8-12 event, 12-16 reserved (also kept as two halves). Characters 16-24
	  * hold brightness plus colour for lamp types, or an 8-character state for type 21. Other
	  * types leave that tail unread.
	  */
	 private static ArrayList<TaskInfo> GetLampConfig(String vg_id,String vw_id,int type)
	 {
		 ArrayList<TaskInfo> mList=new ArrayList<TaskInfo>();
		
		 String getConfig=ViwaLib.ViwaGetConfig(Long.parseLong(vg_id),Long.parseLong(vw_id));
		 // A null reply or a length that is not a multiple of 24 yields null. An empty string
		 // passes the check and yields an empty list.
		 if(getConfig!=null&&getConfig.length()%24==0)
		 {
			 int count=getConfig.length()/24;
			 for(int i=0;i<count;i++)
			 {
				 String subStr=getConfig.substring(i*24, i*24+24);
				 TaskInfo mInfo=new TaskInfo();
				 
				 mInfo.setTaskid(Integer.parseInt(subStr.substring(0, 2), 16));
				
				 mInfo.setType(type);
				 mInfo.setDays(subStr.substring(2, 4));
				 mInfo.setHour(Integer.parseInt(subStr.substring(4, 6), 16));
				 mInfo.setMinute(Integer.parseInt(subStr.substring(6, 8), 16));
				 mInfo.setEvent(subStr.substring(8, 12));
				 mInfo.setReserved_data(subStr.substring(12, 14));
				 mInfo.setReserved_type(subStr.substring(14, 16));
				 mInfo.setReserved(subStr.substring(12, 16));
				 if(type==26||type==25||type==27)
				 {
					 mInfo.setBright(subStr.substring(16, 18));
					 mInfo.setColor(subStr.substring(18, 24));
				 }
				 else if(type==21)
				 {
					 mInfo.setState(subStr.substring(16,16+8));
				 }
				 
				 mList.add(mInfo);
			 }
		 }
		 else
		 {
			 mList=null;
		 }
		 return mList;
	 }
	 public static String getGatewayConfig(String vg_id)
	{
		// Device ID 0 reads the gateway's own config instead of an attached device's.
		String getConfig=ViwaLib.ViwaGetConfig(Long.parseLong(vg_id),0);
		
		 return getConfig;
	}
	 
	public static String GetLampConfig(String vg_id)
	{
		return ViwaLib.ViwaGetConfig(Long.parseLong(vg_id),0);
	}
	
	/**
	 * Rewrites the gateway network config only when the caller's root key matches the first 6
	 * characters of the current config. Returns -1 if the stored config is shorter than 62
	 * characters, 3 on a key mismatch, otherwise the library result. A null read falls back to a
	 * fixed default string.
	 */
	public static int setNetWorkConfig(String vg_id,NetWorkInfo info)
	{
		String getConfig=getGatewayConfig(vg_id);
		
		if(getConfig!=null)
		{
			if(getConfig.length()<(3+3+4+4+12+12+12+12))
			{
				return -1;
			}
		}
		else
		{
			getConfig="00000000000001000000000000000000000000000000000000000000000000";
		}
		
		
		String oldRootKey=getConfig.substring(0, 6);
		
		if(!oldRootKey.equals(info.getRootKey()))
		{
			return 3;
		}
		else
		{
			// The fields are concatenated with no separators, so each NetWorkInfo getter must
			// return exactly the width the device expects.
			String configBuffer=info.getRootKey()+info.getVisKey()+info.getNetMode()+info.getNetType()+info.getIpAddress()+info.getNetMask()+info.getRoute()+info.getDns();
			return ViwaLib.ViwaSetConfig(Long.parseLong(vg_id),0,configBuffer);
		}
	}
	
	/**
	 * Decides whether the gateway rejects the current key, based on the mode ViwaGetNetMode
	 * reports. In mode 0 a result of 3 from ViwaUpdateVRssi means rejected, and any other non-zero
	 * result triggers one retry. In mode 1 the list reply is searched for "KeyError". Other modes
	 * report false.
	 */
	public static boolean isHavePassword(String vg_id)
	{
		int ret=ViwaLib.ViwaGetNetMode();
		switch (ret) {
		case 0:
			ret=ViwaLib.ViwaUpdateVRssi(Long.parseLong(vg_id));
			if(ret==3||(ret!=0&&ViwaLib.ViwaUpdateVRssi(Long.parseLong(vg_id))==3))
			{
				return true;
			}
			
			break;
		case 1:
			String jsonStr=ViwaLib.ViwaGetViwaListWithVgID(Long.parseLong(vg_id));
			if(jsonStr!=null)
			{
				if(jsonStr.contains("KeyError"))
				{
					return true;
				}
			}
			break;
		default:
			break;
		}
		return false;
	}
	
	/**
	 * Stores the key, then probes with the same checks as isHavePassword. Returns -1 if the key is
	 * still rejected, including after one retry in mode 0. Otherwise it returns the last mode 0
	 * result, or 0.
	 */
	public static int setPassword(String vg_id,long root_key)
	{

		ViwaLib.ViwaSetKey(Long.parseLong(vg_id), root_key,root_key);
		int ret=ViwaLib.ViwaGetNetMode();
		switch (ret) {
		case 0:
			ret=ViwaLib.ViwaUpdateVRssi(Long.parseLong(vg_id));
			if(ret==3)
			{
				ret=ViwaLib.ViwaUpdateVRssi(Long.parseLong(vg_id));
				if(ret==3)
				{
					return -1;
				}
			}
			return ret;
			
		case 1:
			String jsonStr=ViwaLib.ViwaGetViwaListWithVgID(Long.parseLong(vg_id));
			if(jsonStr!=null)
			{
				if(jsonStr.contains("KeyError"))
				{
					return -1;
				}
			}
			return 0;
		default:
			return 0;
		}
		
	}
	
	public static int setPlugState(String vg_id,String vw_id,int delay,int open)
	{
		// Packs delay bits followed by the open bit into one binary number, then into hex padded
		// to 8. For example delay 5 and open 1 give "1011", 11, "b", then "0000000b". open must be
		// 0 or 1 and the joined bits must fit 31, or Integer.valueOf throws NumberFormatException.
		long count=Integer.valueOf((Integer.toBinaryString(delay)+open),2);
		String getStr=Long.toHexString(count);
		int result=ViwaLib.ViwaSetStateByDma(Long.parseLong(vg_id),vw_id+hexFormat(getStr));
		return result;
	}
	
	private static String createPlugState(PlugInfo mInfo)
	{
		long count=Integer.valueOf((Integer.toBinaryString(mInfo.getPlugDelay().intValue())+mInfo.getPlugState()),2);
		String getStr=Long.toHexString(count);
		return (mInfo.getViwaID()+hexFormat(getStr));
	}
	
	/**
	 * Encodes four channels, each packed like a single plug and cut to exactly 2 hex digits. For
	 * example a packed value 0x1ab becomes "1ab", then "1a". The delay and state maps must hold
	 * keys 0 to 3.
	 */
	private static String createMultiPlugState(PlugMultiInfo mInfo)
	{
		String stateBuffer="";
		for(int i=0;i<4;i++)
		{
			long count=Integer.valueOf((Integer.toBinaryString(((Long)mInfo.getMultiDelay().get(i)).intValue())+mInfo.getMultiState().get(i)),2);
			String getStr=Long.toHexString(count);
			stateBuffer=stateBuffer+hexMultiFormat(getStr);
		}
		return (mInfo.getViwaID()+stateBuffer);
	}
	/**
	 * Decodes the cached vstate with the same bit layout as setViwaHash. Returns null when the
	 * device is not in the cache.
	 */
	public static PlugInfo getPlugState(String vg_id,String vw_id)
	{
		PlugInfo mInfo=null;
		String getState=GetViwaState(vg_id,vw_id);
		if(getState==null)
			return mInfo;
		mInfo=new PlugInfo();
		mInfo.setGateWayID(vg_id);
		mInfo.setViwaID(vw_id);
		Long hexCount=Long.valueOf(getState,16);
		String  hexStr=hexFormat(Long.toBinaryString( hexCount));
		Long value=Long.valueOf(hexStr.substring(0, hexStr.length()-1),2);
		mInfo.setPlugDelay(value);
		mInfo.setPlugState(Long.valueOf(hexStr.substring(hexStr.length()-1,hexStr.length())));
		return mInfo;
	}
	
	/**
	 * Returns null when the device is not cached. If the state is not 8 characters, getMultiState
	 * leaves the delay and state maps unset.
	 */
	public static PlugMultiInfo getMultiPlugState(String vg_id,String vw_id)
	{
		PlugMultiInfo mInfo=null;
		String getState=GetViwaState(vg_id,vw_id);
		if(getState==null)
			return mInfo;
		mInfo=new PlugMultiInfo();
		mInfo.setViwaType(22);
		mInfo.setGateWayID(vg_id);
		mInfo.setViwaID(vw_id);
		getMultiState(getState,mInfo);
		return mInfo;
	}
	/**
	 * Left-pads to 8 characters with '0' and is used for both binary and hex strings. Longer input
	 * is returned unchanged, never truncated.
	 */
	private static String hexFormat(String str)
	{
		String reStr="00000000";
		int len=str.length();
		if(len>=reStr.length())
		{
			return str;
		}
		else
		{
			return reStr.substring(0, reStr.length()-len)+str;
		}
	}
	
	/**
	 * Forces exactly 2 characters: pads one digit with '0', and keeps only the first two of a
	 * longer string.
	 */
	private static String hexMultiFormat(String str)
	{
		String reStr="00";
		int len=str.length();
		if(len>=reStr.length())
		{
			return str.substring(0, reStr.length());
		}
		else
		{
			return reStr.substring(0, reStr.length()-len)+str;
		}
	}
	
	/**
	 * Inverse of the record layout GetLampConfig parses. Lamp types append the two reserved
	 * halves, brightness and colour; types 21, 22 and 30 append the whole reserved field and the
	 * state. Any other type returns an empty string.
	 */
	private static String getConfigBufferFromTaskInfo(TaskInfo mInfo)
	{
		String indexStr=getHex2String(mInfo.getTaskid());
		String hourStr=getHex2String(mInfo.getHour());
		String minuteStr=getHex2String(mInfo.getMinute());
		String dayStr="";
		if(mInfo.getDays().length()==7)
			dayStr=getHex2DayString(mInfo.getDays());
		else if(mInfo.getDays().length()==2)
			 	 dayStr=mInfo.getDays();
		String configBuffer="";
		
		if(mInfo.getType()==26||mInfo.getType()==27)
		{
			 configBuffer=indexStr+dayStr+hourStr+minuteStr+mInfo.getEvent()+mInfo.getReserved_data()+mInfo.getReserved_type()+mInfo.getBright()+mInfo.getColor();		
		}
		else if(mInfo.getType()==25)
		{
			configBuffer=indexStr+dayStr+hourStr+minuteStr+mInfo.getEvent()+mInfo.getReserved_data()+mInfo.getReserved_type()+mInfo.getBright()+mInfo.getColor();
		}
		else if(mInfo.getType()==21)
		{
			configBuffer=indexStr+dayStr+hourStr+minuteStr+mInfo.getEvent()+mInfo.getReserved()+mInfo.getState();
		}
		else if(mInfo.getType()==30)
		{
			configBuffer=indexStr+dayStr+hourStr+minuteStr+mInfo.getEvent()+mInfo.getReserved()+mInfo.getState();
		}
		 else if(mInfo.getType()==22)
		 {
			 configBuffer=indexStr+dayStr+hourStr+minuteStr+mInfo.getEvent()+mInfo.getReserved()+mInfo.getState();
		 }
		return configBuffer;
	}
	
	/**
	 * Left-pads with zeros to 10 characters, so "123" becomes "0000000123". IDs of 10 or more
	 * characters are returned as they are.
	 */
	private static String getCurrentVgID(String vg_id)
	{
		if(vg_id.length()<10)
		{
			int count=10-vg_id.length();
			String newVg_id="";
			for(int i=0;i<count;i++)
			{
				newVg_id=newVg_id+"0";
			}
			vg_id=newVg_id+vg_id;
			return vg_id;
		}
		else
			return vg_id;
	}
	
	/**
	 * True when the remote version is non-empty and the local one is empty or numerically smaller.
	 * A non-numeric version throws NumberFormatException.
	 */
	private static boolean comparableVersion(String localVer,String htmlVer)
	{
		if(htmlVer.equals(""))
		{
			return false;
		}
		else
		{
			if(localVer.equals(""))
			{
				return true;
			}
			else
			{
				if(Integer.parseInt(localVer)<Integer.parseInt(htmlVer))
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			
		}
	}
	
	/**
	 * Returns null for null or empty input, or when any element fails to parse. The "st" field is
	 * read as hex.
	 */
	private static ArrayList<ParkLineInfo> getParkLineInfo(String parkLineJson)
	{
		ArrayList<ParkLineInfo> infos=new ArrayList<ParkLineInfo>();
		if(parkLineJson!=null&&!parkLineJson.equals(""))
		{
			try {
				JSONArray array=new JSONArray(parkLineJson);
				for(int i=0;i<array.length();i++)
				{
					ParkLineInfo info=new ParkLineInfo();
					JSONObject jsonObject= (JSONObject) array.opt(i);
					info.setLineID(jsonObject.getInt("line"));
					info.setLineDevCount(jsonObject.getInt("l")); 
					info.setWarningCount(jsonObject.getInt("w")); 
					info.setSensorCount(jsonObject.getInt("s"));
					info.setLineState(Integer.parseInt(jsonObject.getString("st"),16));
					infos.add(info);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				infos=null;
			}
		}
		else
		{
			infos=null;
		}
		return infos;
	}
	
	
	/**
	 * Returns null when the SSID is empty or the JSON cannot be read.
	 */
	private static WifiPlugConfig getWifiConfigFromJson(String json)
	{
		WifiPlugConfig config=null;
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(json);
			if(!jsonObject.getString("ssid").equals(""))
			{
				config=new WifiPlugConfig();
				
				config.setRoutingSSID(jsonObject.getString("ssid"));
				config.setRoutingPW(jsonObject.getString("passwd"));
				config.setDhcp(jsonObject.getInt("dhcp"));
				config.setIpAddress(jsonObject.getString("ip"));
				config.setMaskAddress(jsonObject.getString("mask"));
				config.setGatewayAddress(jsonObject.getString("gw"));
				config.setDnsAddress(jsonObject.getString("dns"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return config;
	}
	
	/**
	 * Field names here are the same keys getWifiConfigFromJson reads, so a config survives a round
	 * trip.
	 */
	private static String getJsonFromWifiConfig(WifiPlugConfig config)
	{
		JSONObject jsonObject=new JSONObject();
		try {
			jsonObject.put("ssid", config.getRoutingSSID());
			jsonObject.put("passwd", config.getRoutingPW());
			jsonObject.put("dhcp", config.getDhcp());
			jsonObject.put("ip", config.getIpAddress());
			jsonObject.put("mask", config.getMaskAddress());
			jsonObject.put("gw", config.getGatewayAddress());
			jsonObject.put("dns", config.getDnsAddress());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}
	
	/**
	 * Builds 24-character records with the plug layout for every task, whatever its type. Null or
	 * empty input gives an empty string.
	 */
	private static String getWifiSocketAlarmTaskListConfig(ArrayList<TaskInfo> taskList)
	{
		String config="";
		if(taskList==null||taskList.size()==0)
			return config;
		
		for(TaskInfo item:taskList)
		{
			config=config+getHex2String(item.getTaskid());
			
			String dayStr="";
			if(item.getDays().length()==7)
				dayStr=getHex2DayString(item.getDays());
			else if(item.getDays().length()==2)
				 	 dayStr=item.getDays();
			
			config=config+dayStr;
			
			config=config+getHex2String(item.getHour());
			config=config+getHex2String(item.getMinute());
			config=config+item.getEvent();
			config=config+item.getReserved();
			config=config+item.getState();			
		}
		return config;
	}
	
	/**
	 * Inverse of getWifiSocketAlarmTaskListConfig. Every parsed task is tagged type 30, so writing
	 * it back takes the state branch of getConfigBufferFromTaskInfo.
	 */
	private static ArrayList<TaskInfo> getWifiSocketAlarmTaskList(String taskData)
	{
		if(taskData==null||taskData.equals("")||taskData.length()%24!=0)
		{
			return null;
		}
		ArrayList<TaskInfo> taskList=new ArrayList<TaskInfo>();
		for(int i=0;i<taskData.length()/24;i++)
		{
			TaskInfo info=new TaskInfo();
			String subStr=taskData.substring(i*24, i*24+24);
			info.setTaskid(Integer.parseInt(subStr.substring(0, 2), 16));
			info.setType(30);
			info.setDays(subStr.substring(2, 4));
			info.setHour(Integer.parseInt(subStr.substring(4, 6), 16));
			info.setMinute(Integer.parseInt(subStr.substring(6, 8), 16));
			info.setEvent(subStr.substring(8, 12));
			info.setReserved_data(subStr.substring(12, 14));
			info.setReserved_type(subStr.substring(14, 16));
			info.setReserved(subStr.substring(12, 16));
			info.setState(subStr.substring(16, 24));
			taskList.add(info);
		}
		
		
		
		return taskList;
	}
	
	/**
	 * Any JSON error discards the whole list and returns null, not a partial list.
	 */
	private static ArrayList<WifiPlugInfo> getWifiPlugList(String json)
	{
		ArrayList<WifiPlugInfo> wifiPlugInfos;
		
		if(json==null)
		{
			wifiPlugInfos=null;
		}
		else
		{
			wifiPlugInfos=new ArrayList<WifiPlugInfo>();
			try {
				JSONArray array=new JSONArray(json);
				for(int i=0;i<array.length();i++)
				{
					WifiPlugInfo info=new WifiPlugInfo();
					JSONObject object=(JSONObject) array.opt(i);
					
					info.setWifiPlugID(object.getLong("wid"));
					info.setWifiPlugIP(object.getString("ip"));
					info.setWifiPlugKey(object.getInt("key"));
					info.setWifiPlugMAC(object.getString("mac"));
					info.setWifiPlugState(object.getString("state"));
					info.setWifiPlugRssi(object.getInt("rssi"));
					info.setWifiPlugVer(object.getInt("ver"));
					info.setWifiPlugIsOn(object.getInt("on"));
					wifiPlugInfos.add(info);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				wifiPlugInfos=null;
			}
			
			
		}
		
		
		
		return wifiPlugInfos;
					
	}
	
	
	/**
	 * Same per-type parsing as setViwaHash, but returns the list without touching the cache.
	 * Returns null on a JSON error.
	 */
	private static ArrayList<ViwaInfo> getViwaHash(String vg_id,String json_viwa) {
		JSONArray jobj;
		try {
			jobj = new JSONArray(json_viwa);
				ArrayList<ViwaInfo> mList=new ArrayList<ViwaInfo>();
				
			for (int i = 0; i < jobj.length(); i++) {
				JSONObject jsonObject2 = (JSONObject) jobj.opt(i);
				
				int type=jsonObject2.getInt("t");
				
				
				switch (type) {
				case 21:
				{
					PlugInfo mPlugInfo=new PlugInfo();
					mPlugInfo.setViwaID(jsonObject2.get("vid").toString());
					mPlugInfo.setViwaRssi(String.valueOf(Integer.parseInt(jsonObject2.get("rssi").toString( ),16)-110));
					mPlugInfo.setViwaState(jsonObject2.get("vstate").toString());
					mPlugInfo.setViwaVersion(jsonObject2.getInt("ver"));
					mPlugInfo.setViwaType(jsonObject2.getInt("t"));
					Long hexCount=Long.valueOf(jsonObject2.get("vstate").toString(),16);
					String  hexStr=hexFormat(Long.toBinaryString( hexCount));
					Long value=Long.valueOf(hexStr.substring(0, hexStr.length()-1),2);
					mPlugInfo.setPlugDelay(value);
					mPlugInfo.setPlugState(Integer.valueOf(hexStr.substring(hexStr.length()-1,hexStr.length())));
					mList.add(mPlugInfo);
				}
					break;
				case 26:
				case 27:
				{
					LampInfo mColorInfo=new LampInfo();
					mColorInfo.setViwaID(jsonObject2.get("vid").toString());
					mColorInfo.setViwaRssi(String.valueOf(Integer.parseInt(jsonObject2.get("rssi").toString( ),16)-110));
					mColorInfo.setViwaState(jsonObject2.get("vstate").toString());
					mColorInfo.setViwaVersion(jsonObject2.getInt("ver"));
					mColorInfo.setViwaType(jsonObject2.getInt("t"));
					mColorInfo.setLampBright(jsonObject2.get("vstate").toString().substring(0, 2));
					mColorInfo.setLampColor(jsonObject2.get("vstate").toString().substring(2, 8));
					mColorInfo.setLampMaster(jsonObject2.getString("affi"));
					mList.add(mColorInfo);
				}
					break;
				case 25:
				{
					LampInfo mWhiteInfo=new LampInfo();
					mWhiteInfo.setViwaID(jsonObject2.get("vid").toString());
					mWhiteInfo.setViwaRssi(String.valueOf(Integer.parseInt(jsonObject2.get("rssi").toString( ),16)-110));
					mWhiteInfo.setViwaState(jsonObject2.get("vstate").toString());
					mWhiteInfo.setViwaVersion(jsonObject2.getInt("ver"));
					mWhiteInfo.setViwaType(jsonObject2.getInt("t"));
					mWhiteInfo.setLampBright(jsonObject2.get("vstate").toString().substring(0, 2));
					mWhiteInfo.setLampColor("ffffff");
					mWhiteInfo.setLampMaster(jsonObject2.getString("affi"));
					mList.add(mWhiteInfo);
					
				}
					break;
				default:
					break;
				}
			}
			return mList;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
		
	}
	
	/**
	 * Reads four one-byte channels from 8 hex characters, each decoded as delay bits plus a final
	 * state bit. For example "03" is "00000011", giving delay 1 and state 1. Map keys are 0 to 3,
	 * which createMultiPlugState expects.
	 */
	private static void getMultiState(String state,PlugMultiInfo info)
	{
		if(state.length()==8)
		{
			HashMap<Integer ,Long> mDelayHash=new HashMap<Integer ,Long>();
			HashMap<Integer ,Integer>mStateHash=new HashMap<Integer, Integer>();
			for(int i=0;i<4;i++)
			{
				Long hexCount=Long.valueOf(state.substring(i*2, (i+1)*2),16);
				
				String  hexStr=hexFormat(Long.toBinaryString( hexCount));
				
				Long value=Long.valueOf(hexStr.substring(0, hexStr.length()-1),2);
				
				mDelayHash.put(i, value);
				
				
				mStateHash.put(i, Integer.valueOf(hexStr.substring(hexStr.length()-1,hexStr.length())));
				
			}
			info.setMultiDelay(mDelayHash);
			info.setMultiState(mStateHash);
		}
	}
	private static String getIpAdrress(Context context)
	{
		String ipStr="";
		WifiManager wifimanage=(WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		if(wifimanage.isWifiEnabled())
		{
			WifiInfo wifiinfo= wifimanage.getConnectionInfo();
			ipStr=intToIp(wifiinfo.getIpAddress());
		}
		
		return ipStr;
		
	}
	
	private static String intToIp(int i) {       
		 
		 return (i & 0xFF)+ "." + ((i >> 8 ) & 0xFF)+ "." + ((i >> 16 ) & 0xFF) +  "." + (i >> 24 & 0xFF);
	}
	
	/**
	 * Pads to at least 2 hex digits: 5 gives "05" and 255 gives "ff", but 256 gives the
	 * 3-character "100".
	 */
	private static String getHex2String(int data)
	{
		String dataStr=Integer.toHexString(data);
		if(dataStr.length()<2)
		{
			dataStr="0"+dataStr;
		}
		return dataStr;
	}
	
	/**
	 * Treats the string as bits, first character highest. For example "1000001" is 64 + 1 = 65,
	 * giving "41". Every character must be a digit, and only '1' sets a bit.
	 */
	private static String getHex2DayString(String days)
	{
		int queue=0;
		for(int i=0;i<days.length();i++)
		{
			queue=queue+getCurrentValue(Integer.parseInt(days.substring(i,i+1)), days.length()-i-1);
		}
		
		return Integer.toHexString(queue).length()<2?("0"+Integer.toHexString(queue)):Integer.toHexString(queue);
	}
	
	private static int getCurrentValue(int value,int count)
	{
		if(value==1)
		{
			return 0x01 << count;
		}
		else
		{
			return 0;
		}
	}
	
	private static String transcodeColor(String color)
	{
		// Swaps the first and last byte pairs, so "aabbcc" becomes "ccbbaa".
		String colorBuffer=color.substring(4, 6)+color.substring(2, 4)+color.substring(0, 2);
		return colorBuffer;
	}
	
	
	
	
	
	

	/**
	 * Joins the IDs with commas for the library. A null or empty array returns 0 without starting.
	 * lampCount is passed on as given and is not checked against the array.
	 */
	public static int ViwaMusicLampStart(int style,long gwid,long[] lampList,int lampCount,int isFull,int musicCode)
	{
		if(lampList==null||lampList.length==0)
		{
			return 0;
		}
		else
		{
			String str="";
			for(int i=0;i<lampList.length;i++)
			{
				str=str+lampList[i];
				if(i!=lampList.length-1)
					str=str+",";
			}
			
			return ViwaLib.MusicLampStart(style, gwid, str, lampCount, isFull, musicCode);
		}
	}

	
	public static void ViwaMusicLampStop()
	{
		ViwaLib.MusicLampStop();
	}

	public static void ViwaMusicLampData(int voice)
	{
		ViwaLib.MusicLampData(voice);
	}

	public static int ViwaMusicLampIsPlaying()
	{
		return ViwaLib.MusicLampIsPlaying();
	}

	public static int ViwaMusicLampGwIsAllow(Long vgID, int isFull, int musicCode)
	{
		return ViwaLib.MusicLampGwIsAllow(vgID, isFull, musicCode);
	}
	public static int ViwaMusicLampVwIsAllow(long vgID, long lampID, int isFull, int musicCode)
	{
		return ViwaLib.MusicLampVwIsAllow(vgID, lampID, isFull, musicCode);
	}
	public static int ViwaSetDefaultState(String vg_id, ArrayList<String> viwaList, String vstate)
	{
		String msg   = "";
		for(String item : viwaList)
		{
			msg = msg + item + vstate;
		}
		// An empty gateway ID is sent as 0 rather than parsed.
		return ViwaLib.ViwaSetDefaultVstate(vg_id.equals("")?0:Long.parseLong(vg_id), msg);
	}
	/**
	 * Only lamp types 25 to 27 add a record: ID, "01", flicker value, colour with byte pairs
	 * reversed, then brightness. An empty or null list returns -1 without calling the library.
	 */
	public static int ViwaSetFlickerVstate(String vg_id, ArrayList<ViwaInfo> viwaList)
	{
		if(viwaList == null || viwaList.size() == 0)
		{
			return -1;
		}
		else
		{
			String state = "";
			for(ViwaInfo item  : viwaList)
			{
				switch(item.getViwaType())
				{
					case 25:
					case 26:
					case 27:
						state = state + ((LampInfo)item).getViwaID() +"01"+((LampInfo)item).getLampFlicker() +
						                     ((LampInfo)item).getLampColor().subSequence(4, 6)+
						                     ((LampInfo)item).getLampColor().subSequence(2, 4)+
						                     ((LampInfo)item).getLampColor().subSequence(0, 2)+
						                     ((LampInfo)item).getLampBright();
						break;
				}
			}
			return ViwaLib.ViwaSetFlickerVstate(Long.parseLong(vg_id),state);
		}
		
	}

	public static int ViwaSetFlickerMultiVstate(String vg_id, ArrayList<String> viwaList,ArrayList<String> argbList,String flickerTime)
	{
		if(viwaList == null ||viwaList.size() == 0)
			return -1;
		else
		{
			String state = "";
			int count = argbList.size();
			for (String item : viwaList) 
			{
				// The first two characters of each device ID are read as a decimal type code; IDs
				// that do not start with 25, 26 or 27 are skipped.
				switch(Integer.parseInt(item.substring(0, 2)))
				{
					case 25:
					case 26:
					case 27:
						state = state + item;
						// The colour count goes in as 2 hex digits. Each 8-character colour is
						// then written with its four byte pairs reversed, so "11223344" becomes
						// "44332211", each preceded by flickerTime.
						state = state + hexMultiFormat(String.format("%02x",count));
						for(String mColor : argbList)
						{
							state = state + flickerTime +mColor.subSequence(6, 8)+ mColor.subSequence(4, 6)+
				                        mColor.subSequence(2, 4)+mColor.subSequence(0, 2);
						}
						break;
				}
			}
			return ViwaLib.ViwaSetFlickerVstate(Long.parseLong(vg_id),state);
		}
		
	}
	public static int ViwaSetFlickerVstate(String vg_id,
            ArrayList<String> viwaList, int flickerTime, String vstate)
	{
		// vstate must be exactly 8 characters, otherwise -1 is returned without calling the
		// library.
		if(vstate == null || vstate.length() != 8)
			return -1;
		else
		{
			String state = "";
			for (String item : viwaList) 
			{
				// flickerTime is formatted as at least 2 hex digits, so values above 255 widen the
				// record.
				state = state + item + "01" +String.format("%02x",flickerTime)
				+ vstate.subSequence(6, 8)+ vstate.subSequence(4, 6)+
                      vstate.subSequence(2, 4)+vstate.subSequence(0, 2);

			}
			return ViwaLib.ViwaSetFlickerVstate(Long.parseLong(vg_id),state);
		}
	}
	
	public static String ViwaEncryptGatewayKey(long key)
	{
		// Left-pads the decimal key to 6 digits, so 42 becomes "000042". Longer keys pass
		// unchanged.
		String str = key+"";
		if(str.length() < 6)
			str = "000000".substring(0,"000000".length()-str.length())+str;
		return ViwaLib.ViwaEncryptGatewayKey(str);
	}
	public static String ViwaEncryptGatewayKey(String inputKey)
	{
		return ViwaLib.ViwaEncryptGatewayKey(inputKey);
	}
	public static String ViwaDecryptGatewayKey(String inputKey)
	{
		return ViwaLib.ViwaDecryptGatewayKey(inputKey);
	}
	
	public static int ViwaSendAppsConfig(String appConfig,int netType)
	{
		return ViwaLib.ViwaSendAppsConfig(appConfig,netType);
	}
	
	public static int ViwaLanAppsShareRequest(long ip,int receivePort, int syncReceivePort)
	{
		return ViwaLib.ViwaLanAppsShareRequest(ip, receivePort, syncReceivePort);
	}
	
	public static long ViwaGetIP()
	{
		return ViwaLib.ViwaGetIP();
	}
	
	public static boolean saveSyncDataToDatabase(Context context, String data)
	{
		return DatabaseJsonTool.saveSyncDataToDatabase(context,data);
	}
	public static String getSyncDataToDatabase(Context context)
	{
		return DatabaseJsonTool.getDataBaseToJson(context);
	}
	public static boolean isRightJsonFormat(String data)
	{
		boolean ret=false;
		try {
			ret= DatabaseJsonTool.isRightDataFormat(data);
		} catch (JSONException e) {
			e.printStackTrace();
			return ret;
		}
		return ret;
	}
	
	
	
	
	
	
	
	
	public static WifiPlugConfig ViwaGetWifiSocketIPConfig(long wifiSocketID)
	{
		return getWifiConfigFromJson(ViwaLib.ViwaGetWifiSocketIPConfig(wifiSocketID)); 
	}
	
	
	public static int ViwaSetWifiSocketIPConfig(WifiPlugConfig config)
	{
		return ViwaLib.ViwaSetWifiSocketIPConfig(getJsonFromWifiConfig(config));
	}
	
	public static ArrayList<WifiPlugInfo> ViwaGetWifiSocketList(int mode)
	{
		return getWifiPlugList(ViwaLib.ViwaGetWifiSocketList(mode));
	}

	
	public static int ViwaSetWifiSocketState(long wifiSocketID,String state)
	{
		return ViwaLib.ViwaSetWifiSocketState(wifiSocketID,state);
	}
	
	/**
	 * Returns 2 without calling the library when the list is null or empty.
	 */
	public static int ViwaSetAllWifiSocketState(ArrayList<Long> wifiSocketID,String state)
	{
		String myState="";
		if(wifiSocketID!=null)
		{
			for(Long socketID:wifiSocketID)
			{
				myState=myState+socketID+state;
			}
			if(!myState.equals(""))
				return ViwaLib.ViwaSetAllWifiSocketState(myState);
		}
		return 2;
	}
	
	public static ArrayList<TaskInfo> ViwaGetWifiSocketAlarmClock(long wifiSocketID)
	{
		return getWifiSocketAlarmTaskList(ViwaLib.ViwaGetWifiSocketAlarmClock(wifiSocketID));
	}
	
	public static int ViwaSetWifiSocketAlarmClock(long wifiSocketID,ArrayList<TaskInfo> taskList)
	{
		return ViwaLib.ViwaSetWifiSocketAlarmClock(wifiSocketID,getWifiSocketAlarmTaskListConfig(taskList));
	}
	
	public static void ViwaWifiPlugStart()
	{
		ViwaLib.ViwaWifiPlugStart();
	}
	
	/**
	 * Any exception from parsing the ID or from the library is swallowed, leaving the JSON empty,
	 * so the method returns null. On success it returns the live cached list, which is null if
	 * setViwaHash stored null.
	 */
	public static ArrayList<ViwaInfo> getViwaListDirect(String vg_id)
	{
		String json="";
		try{
			json=ViwaLib.ViwaGetViwaListWithVgID(Long.parseLong(vg_id));
		}catch(Exception ex)
		{
			
		}
		
		ArrayList<ViwaInfo> list=null;
		if(json!=null&&!json.equals(""))
		{
			setViwaHash(vg_id, json);
			list=mViwaLampHash.get(getCurrentVgID(vg_id));
		}
		return list;
	}
	
	
	public static long ViwaOpenAffiliate(String vgID, String viwaID,String vstate)
	{
		long result=ViwaLib.ViwaOpenAffiliate(Long.parseLong(vgID), Long.parseLong(viwaID), vstate);
		return result;
	}

	public static int ViwaCloseAffiliate(String vgID, String vstate)
	{
		return ViwaLib.ViwaCloseAffiliate(Long.parseLong(vgID),vstate);
	}

	public static int ViwaCloseAllAffiliate(String vgID)
	{
		// Sends 0xffffffff as its decimal string, "4294967295".
		long value=Long.parseLong("ffffffff",16);
		return ViwaLib.ViwaCloseAllAffiliate(Long.parseLong(vgID),value+"");
	}

	public static int ViwaGetAffiliate(String vgID)
	{
		return ViwaLib.ViwaGetAffiliate(Long.parseLong(vgID));
	}
	
	public static ArrayList<ParkLineInfo> ViwaGetCarParkLines(String gwID)
	{
		return getParkLineInfo(ViwaLib.ViwaGetCarParkLines(Long.parseLong(gwID),0));
	}

	public static int ViwaCarParkPeer(String gwID, int lineID)
	{
		return ViwaLib.ViwaCarParkPeer(Long.parseLong(gwID), lineID);
	}
	 
	public static int ViwaSetCarParkLineState(String gwID, short mode,int [] lineIDs, byte[] state, int count)
	{
		return ViwaLib.ViwaSetCarParkLineState(Long.parseLong(gwID),mode,lineIDs,state,count); 
	}

	/**
	 * context must be an Activity, or the cast throws ClassCastException. The notification is
	 * posted on the UI thread only when the store version is newer than the one saved in
	 * preferences.
	 */
	public static void autoShowAppStoreNotifycation(final Context context,final boolean needShowLoacalApp)
	{
		 final String appStoreVer=WLanControl.getVersionFromAppStore();
		 SharedPreferences preference=context.getSharedPreferences("appStore", Context.MODE_PRIVATE );
		 String lVer=preference.getString("app-store-version", "");
    	 boolean isHaveNewVersion=comparableVersion(lVer,appStoreVer);
    	 if(isHaveNewVersion)
    	 {
    		 ((Activity)context).runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						showAppStoreNotification(context,appStoreVer,needShowLoacalApp);
					}
				});
    	 }	
		
	}
	
	/**
	 * Notification.Builder.recoverBuilder needs API level 24 or later. Tapping the notification
	 * opens AppStoreActivity with the new version string and the show flag.
	 */
	private static void showAppStoreNotification(Context context,String newVer,boolean needShow) {
		{
			Notification mNotification = new Notification(); // create a new Notification.
			      
			mNotification.icon=MResource.getIdByName(context, "drawable",
					"pelletia_common_app_store_logo");
			mNotification.tickerText = context.getString(MResource.getIdByName(
					context, "string", "new_version_to_update"));
			mNotification.when=System.currentTimeMillis();
			mNotification.flags=Notification.FLAG_AUTO_CANCEL;
			mNotification.defaults |= Notification.DEFAULT_SOUND; 
			
			
			Intent intent=new Intent();
			intent.setClass(context, AppStoreActivity.class);
			intent.putExtra("show_in_app_store", needShow);
			intent.putExtra("app_store_new_version", newVer);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					intent, 0);
			
			
			mNotification = Notification.Builder.recoverBuilder(context, mNotification).setContentTitle(context.getString(MResource.getIdByName(
					context, "string", "new_version_to_update"))).setContentText(context.getString(MResource.getIdByName(
							context, "string", "new_version_app_update"))).setContentIntent(contentIntent).build();
			
			NotificationManager mNotificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.notify(19890206, mNotification);
		}
	}
	
	/**
	 * Runs the app-store version check off the calling thread, always passing false for showing
	 * the local app.
	 */
	public static class notifyThread extends Thread
	{
		
		private Context mContext;
			
		public notifyThread(Context context)
		{
			mContext=context;
		}
		@Override
		public void run()
		{
			super.run();
			autoShowAppStoreNotifycation(mContext,false);
		}
	}
	
	
	/**
	 * One lock shared by the process. acquireWakeLock does nothing while it exists, and
	 * releaseWakeLock clears it so a later acquire creates a new one.
	 */
	private static PowerManager.WakeLock wakeLock=null;  
	 
	 
	public static void acquireWakeLock(Context context)
	    {
	        if (wakeLock == null)  
	        {  
	            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
	            wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, context.getClass().getCanonicalName());
	            wakeLock.acquire();
	        }
	    }
	      
	    public static void releaseWakeLock()
	    {
	        if (wakeLock != null && wakeLock.isHeld()) 
	        {
	            wakeLock.release();  
	            wakeLock = null;  
	        }
	    }  
	
	public static boolean isRunViwaServer()
	{
		return LightServer.isRunServer;
	}

	
	public static byte[] ViwaDataTransmission(String gwID, String vwID,String data)
	{
		// Only 8-character payloads are forwarded; anything else, including null, returns null.
		if(data!=null&& data.length()==8)
			return ViwaLib.ViwaDataTransmission(Long.parseLong(gwID), Long.parseLong(vwID), data);
		else
			return null;
	}
	
	public static int ProductPeer(String mastGwID,String peerGwID,String rssi){
		
		return ViwaLib.ProductPeer(mastGwID,peerGwID,rssi);
	}
	

	
	public static int SetSunRs(String gwID,String viwaID,double longitude ,double latitude,int timezone)
	{
		return  ViwaLib.SetSunRs(gwID,viwaID,longitude,latitude,timezone);
	}
	
	public static int ARGBColorGetHue(int red,int green,int blue,int alpha) 
	{
		return (int) ViwaLib.ARGBColorGetHue(red,green,blue,alpha);
	}

	public static int ARGBColorSaturation(int red,int green,int blue,int alpha)
	{
		return (int) ViwaLib.ARGBColorSaturation(red,green,blue,alpha);
	}
	

	public static int ARGBColorGetBrightness(int red,int green,int blue,int alpha)
	{
		return (int) ViwaLib.ARGBColorGetBrightness(red,green,blue,alpha);
	}

	public static int ARGBColorGetAlpha(int red,int green,int blue,int alpha) 
	{
		return (int) ViwaLib.ARGBColorGetAlpha(red,green,blue,alpha);
	}
	
	public static ArrayList<GateWayInfo> getGatewayListDirect()
	{
	    
		// A null list from the library becomes an empty string. That fails JSON parsing in
		// setGateWayList and leaves the gateway list empty.
		String gwStr=ViwaLib.ViwaGetVgList(0);
		if (gwStr==null)
		{
			gwStr="";
		}
		setGateWayList(gwStr);
		return getGateWayList();
	}
	
}
