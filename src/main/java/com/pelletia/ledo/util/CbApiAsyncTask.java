/*
 * Runs one gateway or lamp operation off the UI thread, chosen by the integer code in params[0],
 * and passes its result to an ICallBack in onPostExecute. ShowDialog must be called before
 * execute, because onPreExecute reads its flag to decide whether to show a progress dialog. The
 * optional watchdog is started by timeoutHandle and ticks once a second on a daemon Timer. At the
 * limit it posts message 1 to the handler, which stops the timer and delivers -1. Operations 32,
 * 34 and 33 post message 0 when done, which only stops the timer.
 */
package com.pelletia.ledo.util;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.pelletia.ledo.CustomInterface;
import com.pelletia.viwa.GateWayInfo;
import com.pelletia.viwa.ViwaHandle;
import com.pelletia.viwa.ViwaLib;
import com.pelletia.viwa.WifiPlugConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class CbApiAsyncTask extends AsyncTask<Object, Integer, Object>
{
	private Context context;
	private CustomInterface.ICallBack inter;
	private AlertDialog mProgressDialog = null;
	private int mTimeOut = 0;
	/**
	 * Watchdog limit in one-second ticks; the default 15 counts only after timeoutHandle is
	 * called.
	 */
	private int timeoutHandle = 15;
	private ScanTask mScanTask = null;
	private Timer mScanTimer;
	//是否显示等待框
	private boolean show = false;
	private final int SCAN_WIFI_GATEWAY_TIMEOUT = 20;
	private String msg = "";
	public void ShowDialog(boolean mshow, String msg)
	{
		this.show = mshow;
		this.msg = msg;
	}
	/**
	 * A value of zero or less stores the limit but starts no timer.
	 */
	public void timeoutHandle(int timeOut)
	{
		this.timeoutHandle = timeOut;
		if(timeoutHandle>0)
		{
			startTimer();
		}
	}
	/**
	 * The first tick runs at once, so with a limit of 15 the timeout fires on the 15th tick, about
	 * 14 seconds after the start.
	 */
	private void startTimer()
	{
		mTimeOut = 0;
		mScanTimer = new Timer(true);
		mScanTask = new ScanTask();
		mScanTimer.schedule(mScanTask, 0, 1000);
	}
	
	private void stopTimer()
	{
		if (mScanTimer != null)
			mScanTimer.cancel();
		if (mScanTask != null)
			mScanTask.cancel();
		mTimeOut = 0;
	}
	
	class ScanTask extends TimerTask
	{
		public void run()
		{
			mTimeOut++;
			// Equality rather than greater-or-equal makes the timeout message fire once, on the
			// exact tick.
			if (mTimeOut == timeoutHandle)
			{
				handler.sendEmptyMessage(1);				
			}
		}
	}
	
	public CbApiAsyncTask(Context context, CustomInterface.ICallBack inter)
	{
		this.context = context;
		this.inter = inter;
	}
	
	@Override  
    protected void onPreExecute() {  
       if(show)
       {
    	     mProgressDialog = SysTool.CreateDialog(context, msg);
             mProgressDialog.show();
       }
        super.onPreExecute();          
    }  
	 
	@Override
	protected void onPostExecute(Object result)
	{
		if(show)
		{
			if (mProgressDialog != null && mProgressDialog.isShowing()) 
			{ 
            	mProgressDialog.dismiss(); 
            	mProgressDialog = null;
	        } 
		}
		inter.CallBack(result);
		super.onPostExecute(result);
	}
	
	@Override
	protected Object doInBackground(Object... params)
	{
		Object tObject = null;
		switch((Integer)params[0])
		{
		case 35: // 设备列表
			// params[1] must be a decimal string, or parseLong throws.
			tObject = ViwaLib.ViwaGetViwaListWithVgID(Long.parseLong((String) params[1]));
			break;
		case 31: // 开一个或者全部
		{
			// setLampStatus runs at most SET_LAMP_STATUS_MAXCOUNT + 1 times, 100 ms apart; if none
			// returns 0, the last failure code is the result.
			int res;
			int failTimes = 0;
			// retry until the lamp state is accepted or the retry limit is exceeded
			do
			{
				res = setLampStatus(params);
				failTimes++;
				if (failTimes > Parameter.SET_LAMP_STATUS_MAXCOUNT)
				{
					break;
				}
				
				try
				{
					Thread.sleep(100);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			} while (res != 0);
			
			tObject = res;
			break;
		}
		case 32: // 判断，看是否有密码
			tObject = judgeWhetherNeedPasswd((String) params[1]);
			handler.sendEmptyMessage(0);  
			break;
		case 34: // 写入密码
		{
			// When the gateway key is 0, the fallback below is never tried.
			long key = SysTool.getKeyFromDefaultGateway(context, (String) params[1]);
			int res;
			if (key == 0)
			{
				res = ViwaHandle.setPassword((String) params[1], key);
			}else
			{
				res = ViwaHandle.setPassword((String) params[1], key);
				// fall back to the empty key when the gateway key is rejected
				if (res != 0 && res != -1)
				{
					res = ViwaHandle.setPassword((String) params[1], 0);
				}
			}
			// The callback gets false when the final setPassword returns 0, and true for any other
			// code.
			if (res == 0)
			{
				tObject = false;
			}else
			{
				tObject = true;
			}
			
			handler.sendEmptyMessage(0); 
			break;
		}
				
		case 33: //设置wifi
		{
			// params[1] is a WifiPlugConfig and params[2] the MAC address to look for; a nonzero
			// config code is returned as is and skips the rest.
			tObject=ViwaHandle.ViwaSetWifiSocketIPConfig((WifiPlugConfig)params[1]);
			if ((Integer) tObject == 0)
			{
				ViwaHandle.stopViwaServer(context);
				// Cycling Wi-Fi, with a 3-second gap when it was on, makes the device rejoin
				// before the server restarts.
				WifiManager webManage = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				if (webManage.isWifiEnabled())
				{
					webManage.setWifiEnabled(false);
					
					try
					{
						Thread.sleep(3000);
					} catch (InterruptedException e1)
					{
						e1.printStackTrace();
					}

					webManage.setWifiEnabled(true);
				}else
				{
					webManage.setWifiEnabled(true);
				}

				ViwaHandle.startViwaServer(context, 41328, 41330);
				
				String macAddress = (String)params[2];
				
				boolean isFoundPlug = false;
				// Polls the gateway list up to 20 times, one second apart, so the search lasts
				// about 20 seconds at most.
				for (int i = 0;i<SCAN_WIFI_GATEWAY_TIMEOUT;i++)
				{
					ArrayList<GateWayInfo> gList = ViwaHandle.getGateWayList();
					
					if (gList != null)
					{
						Iterator<GateWayInfo> iterator = gList.iterator();
						GateWayInfo gateWayInfo = null;
						while (iterator.hasNext())
						{
							gateWayInfo = iterator.next();

							if (gateWayInfo.getMacAddress().equals(macAddress))
							{
								isFoundPlug = true;
								break;
							}
						}
					}
					
					if (isFoundPlug)
					{
						break;
					}
					
					try
					{
						Thread.sleep(1000);
					} catch (InterruptedException e1)
					{
						e1.printStackTrace();
					}
				}

				// After the server stops and 3 seconds pass, 0 means the plug was found and 3
				// means it was not.
				ViwaHandle.stopViwaServer(context);
				
				try
				{
					Thread.sleep(3000);
				} catch (InterruptedException e1)
				{
					e1.printStackTrace();
				}

				if(isFoundPlug){
					tObject=0;
				}else{
					tObject=3;
				}
				
			}
			handler.sendEmptyMessage(0);  
			break;
		}
		default:
			break;
		}
		return tObject;
	}
	
	/**
	 * Handler() binds to the looper of the thread that constructs this task, so messages from the
	 * timer thread are handled there.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{

			switch (msg.what)
			{
			case 0:
				stopTimer();
				break;

			case 1:
				stopTimer();
				// On timeout the callback gets the status -1, which no operation returns.
				onPostExecute(-1);
				break;

			default:
				break;
			}
		};
	};
	
	/**
	 * Reads params[1] to params[4] as the gateway id, device id, color and brightness strings.
	 */
	private int setLampStatus(Object[] params)
	{
		String gateway_id = (String) params[1];
		String device_id = (String) params[2];
		String color = (String) params[3];
		String bright = (String) params[4];
		int result = ViwaHandle.SetLampState(gateway_id, device_id, color, bright);
		return result;
	}
	
	//看是否需要密码
	private boolean judgeWhetherNeedPasswd(String vg_id)
	{
		boolean result = ViwaHandle.isHavePassword(vg_id);
		return result;
	}
	private boolean judgeWhetherHavePasswd(String vg_id)
	{
		ViwaHandle.setPassword(vg_id, 0);
		boolean result = ViwaHandle.isHavePassword(vg_id);
		return result;
	}
	
}
