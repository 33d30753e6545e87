/*
 * Background service that starts the ViwaLib engine on its own thread and polls it once a second
 * for events. It turns those events into cached gateway and device lists in ViwaHandle and into
 * broadcasts that other screens listen for. A static flag keeps a second start command from
 * repeating the setup while the engine thread is still running. The timer task also holds a Wi-Fi
 * multicast lock, and onDestroy stops the engine, cancels the timer, releases the lock and clears
 * the shared caches.
 */
package com.pelletia.viwa;

import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.conn.util.InetAddressUtils;

public class LightServer extends Service {

	/**
	 * Static, so every instance shares it; it is set on the first start and cleared by
	 * LooperThread when ViwaStart returns.
	 */
	public static boolean isRunServer = false;
	/**
	 * Broadcast actions sent by the timer task, each triggered by event bits checked there.
	 */
	public static final String GATEWAY_UPDATE = "lightserver" + ".gateway.update";
	public static final String VIWALIST_UPDATE = "lightserver" + ".viwa.update";
	public static final String UDP_DATA = "lightserver" + ".sync.data";
	public static final String SYNC_SET_CONFIG_UPDATE = "lightserver" + ".set.sync.update";
	public static final String WIFI_SOCKET_LIST_UPDATE = "lightserver" + ".get.wifi.socket.update";
	public static final String SYNC_GET_CONFIG_UPDATE = "lightserver" + ".get.sync.update";
	
	private Timer timer;
	private String GateWayBuffer = "";
	private String ViwaListBuffer = "";
	private task mTask; 
	private int mUdpPort = 0;
	private int mTcpPort = 0;
	private String mIpAddress = "";
	public static final String SMART_APP_DOWNLOAD_APK_EVENT = "download_apk_event";

	private WifiManager.MulticastLock lock = null;
		
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A repeated start while the flag is set returns 0 and changes nothing.
		int rst = 0;
		if(!isRunServer)
		{
			isRunServer = true;

			// Without an intent, the ports stay 0 and the address stays empty, so the local
			// address lookup below is used.
			if(intent != null) {
				mUdpPort = intent.getIntExtra("UDP_PORT", 0);
				mTcpPort = intent.getIntExtra("TCP_PORT", 0);
				mIpAddress = intent.getStringExtra("IP_ADDRESS");
			}
			
			LooperThread t = new LooperThread();
			t.start();

			timer = new Timer(true);
			mTask = new task();
			timer.schedule(mTask, 0, 1000);

			if(mIpAddress != null && !mIpAddress.equals("")) {
				ViwaLib.ViwaSetIP(mIpAddress);
			}else {
				String ipAddress = getLocalIpAddress();
				if(ipAddress == null){
					// Falls back to a random host on 192.168.1.x, with x from 0 to 254, when no
					// usable local address is found.
					ipAddress = "192.168.1."+(int)(Math.random()*255);
				}			
				ViwaLib.ViwaSetIP(ipAddress);
			}			
			rst = super.onStartCommand(intent, flags, startId);
		}
		return rst;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		ViwaLib.ViwaStop();
		if (timer != null)
			timer.cancel();
		if (mTask != null)
			mTask.cancel();
		if (lock != null && lock.isHeld())
			lock.release();

		ViwaHandle.getGateWayList().clear();
		ViwaHandle.getViwaHashMap().clear();
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
	
	/**
	 * Returns the first non-loopback IPv4 address found. If that one fails validIP, the result is
	 * null and later addresses are not checked; a SocketException also yields null.
	 */
	public static String getLocalIpAddress() {
		try {
			ArrayList<NetworkInterface> mylist;

			mylist = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface ni: mylist) {
				ArrayList<InetAddress> ialist = Collections.list(ni.getInetAddresses());
				for (InetAddress address : ialist){
					if (!address.isLoopbackAddress()){
						String ip = address.getHostAddress();
						boolean isIPv4 = InetAddressUtils.isIPv4Address(ip);
						if(isIPv4) {
							boolean flag = validIP(ip);
							if(!flag)
								ip = null;

							return ip;
						}
					}
				}
    		}
    		
		} catch (SocketException e) {
		}

		return null;
	}
	
    private static boolean validIP(String ip){
    	boolean flag = true;
    	
    	String s = ip;
    	int t = 0;
    	String a = "";
    	if ( s.charAt(0)=='.'||s.charAt(s.length()-1)=='.'||s.length()>15) {
    		flag = false;  //针对前后出现“.”符号位，特殊处理
    		}
    	// The added dot lets the loop check the last part the same way as the others.
    	s += '.';   //这样保证最后一位肯定为“.”的位置  
    	for (int i = 0 ; i < s.length() ; i++){
    		if (s.charAt(i) == '.'){
    			t++;
    			if(Integer.parseInt(a) > 255){
    				flag = false; //判断是否大于0xff
    			}
    			a ="";
    		}else{
    			if(s.charAt(i) < '0' || s.charAt(i) > '9') {
    				flag = false;  //如果有非法字符
    			}
    			a += s.charAt(i) ;
    		}  
    	} 
    	if(t != 4){
    		flag = false;      //格式判断为三个“.”的格式
    	}
    	
    	return flag;
    }	

	/**
	 * Runs ViwaStart with the given address or, if none was given, the local address or an empty
	 * string, and clears isRunServer once that call returns.
	 */
	class LooperThread extends Thread{
		@Override
		public void run() {
			String arg = mIpAddress;
			if(arg == null || arg.equals(""))
				arg = getLocalIpAddress();
			Log.d("qjp", "--------------------lightserver start");
			if(arg == null)
				arg = "";
			ViwaLib.ViwaStart(arg, mUdpPort, mTcpPort);
			Log.d("qjp", "--------------------lightserver finish");
			isRunServer = false;
		}
	}

	class task extends TimerTask
	{
		@Override
		public void run() {
			// The multicast lock is created and acquired on the first tick; later ticks acquire it
			// again if it is no longer held.
			if (lock == null) {
				WifiManager manager = (WifiManager) getBaseContext().getSystemService(WIFI_SERVICE);
				lock = manager.createMulticastLock("pelletia.wifi");
				lock.acquire();
			} else if (!lock.isHeld()) {
				lock.release();
				lock.acquire();
			}
			Intent mIntent;
			// Each tick reads one event word and tests its bits independently, so several updates
			// can fire in one tick. For example, 98304 has bits 16 and 15 set and refreshes both
			// the gateway list and the device lists.
			int  event = ViwaLib.ViwaGetEvent();     
			if ((event &(1 << 16)) != 0) {
				GateWayBuffer = ViwaLib.ViwaGetVgList(0);
				if(GateWayBuffer == null)
					GateWayBuffer = "";
				ViwaHandle.setGateWayList(GateWayBuffer);		
				mIntent = new Intent(LightServer.GATEWAY_UPDATE);
				sendBroadcast(mIntent);
			}
			if ((event &(1 << 15)) != 0) {
				long vgid = ViwaLib.ViwaFindEventVg();
                boolean update = false;	 
				// Drains every gateway that has a pending event; only those whose event has bit 8
				// or bit 7 set reload their device list, keyed by the gateway id as a string.
				while (vgid > 0) {
					int vgEvent = ViwaLib.ViwaGetVgEvent(vgid);
					if ((vgEvent&(1 << 8)) != 0 || (vgEvent&(1 << 7)) != 0) {
						ViwaListBuffer = ViwaLib.ViwaGetViwaListWithVgID(vgid);	 
						if(ViwaListBuffer == null)
							ViwaListBuffer = "";
						ViwaHandle.setViwaHash(String.valueOf(vgid), ViwaListBuffer);	
						update = true;
					}
					vgid = ViwaLib.ViwaFindEventVg();
				}

				// The device list broadcast goes out only if at least one list was reloaded and
				// the cache is not empty.
				if (!ViwaHandle.getViwaHashMap().isEmpty() && update) {
					mIntent = new Intent(LightServer.VIWALIST_UPDATE);
					sendBroadcast(mIntent);
				}	
			}
			if ((event &(1<<14)) != 0){
				mIntent = new Intent(LightServer.SYNC_SET_CONFIG_UPDATE);
				sendBroadcast(mIntent);
			}
			// Bits 13 and 5 both lead to the same Wi-Fi socket list broadcast.
			if ((event &(1<<13)) != 0 || (event&(1<<5)) != 0){
				mIntent = new Intent(LightServer.WIFI_SOCKET_LIST_UPDATE);
				sendBroadcast(mIntent);
			}
		}
	}
}
