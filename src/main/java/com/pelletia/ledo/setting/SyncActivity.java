/*
 * Runs a gateway sync session that lasts at most 60 seconds. onCreate registers syncReceiver and
 * starts SyncThread, which starts the one-second timer, shows the progress bar through handler and
 * starts the UDP sync server via ViwaHandle. The session ends when the receiver saves valid data
 * or when the timer reaches 60 ticks. Either ending stops the timer and server and opens a result
 * dialog, whose answer SyncCallBack handles by restarting the session or finishing the activity.
 */
package com.pelletia.ledo.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selmemex.nikkeiluxxus.R;
import com.pelletia.ledo.CustomInterface;
import com.pelletia.ledo.util.SysTool;
import com.pelletia.viwa.LightReciver;
import com.pelletia.viwa.ViwaHandle;

import java.util.Timer;
import java.util.TimerTask;

public class SyncActivity extends Activity{

	private final int SHOW_PROGRESS = 1;
	private final int HIDE_PROGRESS = 2;
	private ProgressBar progressBar;
	private ImageButton retBt = null;
	
	private int syncTime = 0;
	private Timer syncTimer;
	/**
	 * Non-null only while a session runs; the receiver and the timer task check it under the
	 * activity's lock to tell whether the session is still theirs.
	 */
	private SyncTimerTask syncTask;
	
	private Thread syncThread;
	private CustomInterface.ICallBack syncInter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.sync_activity_view);
		SysTool.setTextFontStyle(this, (TextView)findViewById(R.id.sync_config_tip), "AvenirNextLTPro-Bold.otf");
		SysTool.setTextFontStyle(this, (TextView)findViewById(R.id.titleShow), "AvenirNextLTPro-Bold.otf");
		progressBar = (ProgressBar)findViewById(R.id.wait_loading);
		retBt = (ImageButton) findViewById(R.id.sync_return);
		retBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViwaHandle.stopSyncUdpServer(SyncActivity.this);
				killSyncTimer();
		        SyncActivity.this.finish();
			}
		});
		
		syncInter = new SyncCallBack();
			
		IntentFilter filterSync = new IntentFilter();
		filterSync.addAction("lightserver.get.sync.update");	
		registerReceiver(syncReceiver,filterSync);
		
        syncThread = new SyncThread();
        syncThread.start();
	}

	
	/**
	 * Fixed-rate with no initial delay, so the first tick runs at once and the 60th tick, which
	 * triggers the timeout, comes about 59 seconds later.
	 */
	private void startSyncTimer(){
		syncTime = 0;
		syncTask = new SyncTimerTask();
		syncTimer = new Timer();
		syncTimer.scheduleAtFixedRate(syncTask, 0, 1000);
	}
	
	/**
	 * Locks the activity, the same monitor the timer task and receiver take, so clearing both
	 * fields is atomic with their checks; with nothing running it does nothing.
	 */
	private synchronized void killSyncTimer(){
		if(syncTask != null){
			syncTask.cancel();
			syncTask = null;
		}
		if(syncTimer != null){
			syncTimer.cancel();
			syncTimer = null;
		}
	}
	
	class SyncTimerTask extends TimerTask{
		@Override
		public void run() {
			syncTime++;
			//60秒超時
			if(syncTime >= 60){
				// If a success or restart already cleared or replaced syncTask, this stale task
				// returns without stopping the server or showing a dialog.
				synchronized (SyncActivity.this) {
					if (syncTask != this)
						return;
					killSyncTimer();
				}
				ViwaHandle.stopSyncUdpServer(SyncActivity.this);			
				// Timer runs tasks on its own thread, so the dialog is built on the UI thread.
				runOnUiThread(new Runnable() {
				
					@Override
					public void run() {
						handler.sendEmptyMessage(HIDE_PROGRESS);
						SysTool.CreateSyncResultDialog(SyncActivity.this, syncInter, 6);					
					}
				});
			}		
		}		
	}
	
	class SyncThread extends Thread{
		@Override
		public void run() {
			super.run();
			// The timer starts first so the limit also covers server startup; progress is shown
			// through handler because this is not the UI thread.
			startSyncTimer();	
			handler.sendEmptyMessage(SHOW_PROGRESS);
			ViwaHandle.startSyncUdpServer(SyncActivity.this);		
		}
	}		
	
    private LightReciver syncReceiver = new LightReciver() {

        @Override
        public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);
                if (intent.getAction().equals("lightserver.get.sync.update")) {
                        final String data = intent
                                        .getStringExtra("lightserver.sync.data");
                        Log.d("qjp" , "-----------UDP_DATA--data:" + data);
                        // Data that fails the format check or fails to save is ignored, and the
                        // session keeps waiting.
                        if(ViwaHandle.isRightJsonFormat(data)){
                        	boolean result = ViwaHandle.saveSyncDataToDatabase(SyncActivity.this,data);
                        	if(result){
                        		synchronized (SyncActivity.this) {
                        			// Null means the timeout or a cancel already ended the
                        			// session: the data stays saved, but gateway setup and the
                        			// success dialog are skipped.
                        			if (syncTask == null)
                        				return;
                        			killSyncTimer();
                        		}
                        		ViwaHandle.stopSyncUdpServer(SyncActivity.this);
                        		SysTool.addGuidConfig(SyncActivity.this,SysTool.getCurrentGatewayID(SyncActivity.this));
                        		//將同步的网关设置为默认网关
                        		SysTool.saveDefaultGateway(SyncActivity.this,SysTool.getCurrentGatewayID(SyncActivity.this));
                        		SysTool.setKeyForGateway(SyncActivity.this, "", "");
                        		handler.sendEmptyMessage(HIDE_PROGRESS);
                        		runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										SysTool.CreateSyncResultDialog(SyncActivity.this, syncInter, 7);
									}
								});
                        	}
                        }
                }
        }

};
	
	/**
	 * Built during field initialisation on the main thread, so handleMessage runs there and may
	 * touch progressBar.
	 */
	Handler handler = new  Handler(){
        public void handleMessage(Message msg) {	       
        	switch (msg.what) {
			case SHOW_PROGRESS:
				progressBar.setVisibility(View.VISIBLE);
				break;
			case HIDE_PROGRESS:
				progressBar.setVisibility(View.GONE);
				break;
			}
        };
	};
	

	@Override
	protected void onDestroy() {
		super.onDestroy();		
		killSyncTimer();
		ViwaHandle.stopSyncUdpServer(SyncActivity.this);
		if(syncThread != null){
			syncThread.interrupt();
			syncThread = null;
		}
		if(syncReceiver != null){
			unregisterReceiver(syncReceiver);
			syncReceiver = null;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			//停止udp服務器
			killSyncTimer();
			ViwaHandle.stopSyncUdpServer(SyncActivity.this);
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	class SyncCallBack implements CustomInterface.ICallBack{

		private static final long serialVersionUID = 1L;
		@Override
		public void CallBack(Object... objs) {
			if(objs[0] != null){
				switch ((Integer)objs[0]) {
				// Code 5 tears down the current timer and server, then starts a fresh SyncThread,
				// which resets syncTime to 0.
				case 5:
					killSyncTimer();
					ViwaHandle.stopSyncUdpServer(SyncActivity.this);
					syncThread = new SyncThread();
					syncThread.start();
					break;
				// These match the codes the timeout and success paths pass to
				// CreateSyncResultDialog; either one closes the screen.
				case 6:
				case 7:
					SyncActivity.this.finish();
					break;
				default:
					break;
				}
			}
		}		
	}
	
}
