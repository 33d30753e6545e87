/*
 * Runs the configuration-sync step of the guide. Tapping the sync button shows a progress dialog,
 * starts a UDP sync server through ViwaHandle and starts a one-second timer. Sync data arrives as
 * a "lightserver.get.sync.update" broadcast. Data that passes the JSON check and saves to the
 * database stops the timer and server, records the gateway as configured and as default, and shows
 * sync dialog code 7, whose callback ends the guide through guidInter. Without such data by the
 * 60th tick, the timer task shows code 6 instead, and that callback leaves the screen open.
 */
package com.pelletia.ledo.lead;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selmemex.nikkeiluxxus.R;
import com.pelletia.ledo.CustomInterface;
import com.pelletia.ledo.util.SysTool;
import com.pelletia.ledo.util.UserEvent;
import com.pelletia.viwa.LightReciver;
import com.pelletia.viwa.ViwaHandle;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

public class SyncConfigActivity extends Activity implements View.OnClickListener {
	
	private String gatewayID;
	private static Context context;
	private Timer mTimer;
	/**
	 * Incremented on the Timer thread and reset to 0 by startTimer.
	 */
	private int syncTime = 0;
	/**
	 * The current task; a timeout runnable from any other task returns without acting, because
	 * killTimer nulls this field and startTimer replaces it.
	 */
	private MyTimerTask task;
	/**
	 * Created in onCreate but shown only on a tap; nulled after dismissal so the next tap builds a
	 * new one.
	 */
	private AlertDialog mProgressDialog;
	
	public static CustomInterface.ICallBack guidInter;
	
	/**
	 * Ticks once a second from startTimer. From the 60th tick, on the UI thread and only while this
	 * task is still the current one, it stops the timer and the UDP server and replaces the progress
	 * dialog with sync dialog code 6.
	 */
	class MyTimerTask extends TimerTask {

		@Override
		public void run() {
			syncTime++;
			if(syncTime>=60){
	        	runOnUiThread(new Runnable(){
					@Override
					public void run() {
						if (task != MyTimerTask.this){
							return;
						}
						killTimer();
						ViwaHandle.stopSyncUdpServer(SyncConfigActivity.this);
						if (mProgressDialog != null && mProgressDialog.isShowing()){
				            mProgressDialog.dismiss();
				            mProgressDialog = null;
						}
						SysTool.CreateSyncDialog(SyncConfigActivity.this, syncCallBack,6);
					}
	        	});
	        }
		}
	}
	
	private CustomInterface.ICallBack syncCallBack = new CustomInterface.ICallBack() {
		private static final long serialVersionUID = 1L;

		@Override
		public void CallBack(Object... result) {
			// Code 6 (the timeout) does nothing, so the user can tap sync again; code 7 passes 7
			// on to guidInter, logs the event and finishes.
			if((Integer)result[0]!=null&&(Integer)result[0] == 6){
				
			}else if((Integer)result[0]!=null&&(Integer)result[0] == 7){
				SyncConfigActivity.guidInter.CallBack(7);
				if(!UserEvent.EVENT_DEBUG_MODE)
					MobclickAgent.onEvent(SyncConfigActivity.this, "guid_finish");
				context = null;
				finish();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.guid_sync_config_view);
		context = this;
		((ImageButton)findViewById(R.id.sync_config_return)).setOnClickListener(this);
		Button btn  = (Button)findViewById(R.id.sync_config_btn);
		SysTool.setButtonFontStyle(this, btn,"AvenirNextLTPro-Bold.otf");
		btn.setOnClickListener(this);
		
		gatewayID = getIntent().getStringExtra("GATEWAYID");
		SysTool.setTextFontStyle(this, (TextView) findViewById(R.id.titleShow),"AvenirNextLTPro-Bold.otf");
		SysTool.setTextFontStyle(this, (TextView) findViewById(R.id.txt_sync_tip),"AvenirNextLTPro-Regular.otf");
		
		IntentFilter filterSync = new IntentFilter();
		filterSync.addAction("lightserver.get.sync.update");
		// From API 33 a runtime receiver must declare whether it is exported;
		// RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(syncReceiver, filterSync, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(syncReceiver, filterSync);
		}
		
		mProgressDialog = SysTool.CreateDialog(this, getString(R.string.syncing_config));
	}
	
	/**
	 * With delay 0, the first tick runs at once, so tick 60 arrives about 59 s after the tap.
	 */
	private void startTimer(){
		syncTime = 0;
		task = new MyTimerTask();
		mTimer =new Timer();
		mTimer.scheduleAtFixedRate(task , 0 , 1000);
	}
	
	private void killTimer(){
		if(task!=null){
			task.cancel();
			task = null;
		}
		if(mTimer!=null){
			mTimer.cancel();
			mTimer = null;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sync_config_return:{
			context = null;
			finish();
			break;
		}
		case R.id.sync_config_btn:{
		
			
			// Reuses the dialog from onCreate, or rebuilds it when a previous sync dismissed and
			// nulled it.
			if (mProgressDialog == null ){
				mProgressDialog = SysTool.CreateDialog(this, getString(R.string.syncing_config));
				mProgressDialog.show();
			} else {
				mProgressDialog.show();
			}
			
			ViwaHandle.startSyncUdpServer(this);
			startTimer();
			break;
		}
		default: break;
		}
	}
	
	private LightReciver syncReceiver = new LightReciver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);
            if (intent.getAction().equals("lightserver.get.sync.update")) {
                String data = intent.getStringExtra("lightserver.sync.data");
                Log.d("qjp", "-----------UDP_DATA--data:"+data);
                // Data that fails the JSON check or the save is only logged, and the timer keeps
                // running toward the timeout.
                if(ViwaHandle.isRightJsonFormat(data)){
                	boolean result = ViwaHandle.saveSyncDataToDatabase(SyncConfigActivity.this, data);
                	Log.d("qjp", "--------------result:"+result);
                	if(result){
		            	if (mProgressDialog != null && mProgressDialog.isShowing()){
				            mProgressDialog.dismiss();
				            mProgressDialog = null;
						}
		            	killTimer();
		            	ViwaHandle.stopSyncUdpServer(SyncConfigActivity.this);
		            	
		            	SysTool.addGuidConfig(SyncConfigActivity.this, gatewayID);
		            	SysTool.saveDefaultGateway(SyncConfigActivity.this, gatewayID);
		            	
		            	SysTool.setKeyForGateway(SyncConfigActivity.this, "", "");
		    			SysTool.CreateSyncDialog(SyncConfigActivity.this, syncCallBack,7);
                	}else{
                		Log.d("qjp", "-----------not Right DataFormat---");
                	}
                }else{
                	Log.d("qjp", "-----------not Right DataFormat---");
                }
            }
        }
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A non-null task means a sync is still running, so the UDP server is stopped along with
		// the timer.
		if(task != null){
			killTimer();
			ViwaHandle.stopSyncUdpServer(this);
		}
		if(context == this){
			context = null;
		}
		// Nulled after unregistering so the receiver is never unregistered twice.
		if(syncReceiver!=null){
			unregisterReceiver(syncReceiver);
			syncReceiver = null;
		}
	}
	
	/**
	 * Finishes the instance last stored in context and clears it; does nothing once Return, the
	 * code 7 callback or onDestroy has cleared it.
	 */
	public static void destroyActivity() {
		if(context != null) {
			((Activity) context).finish();
			context = null;
		}
	}

}
