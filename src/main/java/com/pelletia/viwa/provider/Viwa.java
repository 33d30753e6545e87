/*
 * Holds the provider's constants, namely the database name and version and the gateway table and
 * column names, plus the mutable authority. setAuthority must run before GATEWAY_CONTENT_URI or
 * LampProvider.uriMatcher is used, since both stay null until then.
 */
package com.pelletia.viwa.provider;

import android.net.Uri;

public class Viwa {

	public static final String DATABASE_NAME = "viwa.db" ;
	
    /**
     * Raising this makes the helper's onUpgrade drop and recreate every table.
     */
    public static final int VERSION = 2;  
    
    public final static byte TT_CMD = (byte) 0xF6;
  
    public final static byte APPS_SCONFIG_FUN = (byte) 0xE8;
  
    public static final int LAN_REC_PORT = 41328;
    
    public static final int LAN_TCPSYNC_REC_PORT = 41440;
    
    public final static byte ONLY_PKG = (byte) 0x1D;
	private static String AUTHORITY = "";
    
    public static final String GATEWAY_TABLE_NAME = "gateway";
  
   
    
            //false标志  返回true标志
    public static final byte ERROR_STATE = (byte) 0x26;
    public static final byte SUCCESS_STATE = (byte) 0x20;
    
    
    /** 
     *数据库字段,网关列表   
     */  
    public static final String GATEWAY_ID = "_id";  
    public static final String GATEWAY_VGID = "vg_id";  
    public static final String GATEWAY_NAME = "name";  
    public static final String GATEWAY_IP  = "ipaddress";  
    public static final String GATEWAY_MAC  = "macaddress";
    public static final String GATEWAY_KEY  = "key";
        
   
	public static final int GATEWAY_ITEM = 1;
	
    
    /** 
     *安居设备网关列表  
     */  
    public static Uri GATEWAY_CONTENT_URI = null;
    
    
    public static void setAuthority(String author)
    {
    	 AUTHORITY = author; 
    	 GATEWAY_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + GATEWAY_TABLE_NAME);
    	 LampProvider.setUriMatcher();   	 
    }
    
    public static String getAuthority()
    {
    	return AUTHORITY; 
    }
    
  
}
