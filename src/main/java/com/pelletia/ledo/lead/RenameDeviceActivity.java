/*
 * Guides the user through naming each device on a gateway. A background thread stops auto-detect,
 * loads the gateway's device list into a RenameAdapter wired to two callbacks, and then, on the UI
 * thread, sets the Next button's label from the result of setting the gateway key. Tapping a
 * device makes it flicker on a worker thread so the user can see which physical device they are
 * naming. lockThread lets only one flicker run at a time, and the shared flickerCount lets the
 * refresh callback end a flicker early. Next stays blocked until the adapter reports every device
 * renamed. It then either ends the guide through guidInter or opens NetModePassword, depending on
 * the button's label.
 */
package com.pelletia.ledo.lead;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.selmemex.nikkeiluxxus.R;
import com.pelletia.ledo.CustomInterface;
import com.pelletia.ledo.util.SysTool;
import com.pelletia.ledo.util.UserEvent;
import com.pelletia.ledo.widget.CustomToast;
import com.pelletia.viwa.PlugInfo;
import com.pelletia.viwa.PlugMultiInfo;
import com.pelletia.viwa.ViwaHandle;
import com.pelletia.viwa.ViwaInfo;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class RenameDeviceActivity extends Activity implements View.OnClickListener {
	private Thread mGetInfo;
	private ListView listView;
	/**
	 * Kept static so destroyActivity can finish this screen from elsewhere. onDestroy sets it
	 * back to null.
	 */
	private static Context context;
	private RenameAdapter adapter;
	private Button nextBtn;
	private Button skipBtn;
	private CustomInterface.ICallBack clickListener;
	private CustomInterface.ICallBack freshCallback;
	/**
	 * Skip and Next call this callback with null whenever the button reads Finish, with no null
	 * check, so it must be assigned before this screen is used.
	 */
	public static CustomInterface.ICallBack guidInter;
	
	private String gatewayID;
	
	
	/**
	 * The on/off value SwitchPlug applies at each step, flipped after every step and never reset,
	 * so each flicker starts from wherever the previous one left it.
	 */
	private boolean openPlug = false;
	/**
	 * ClickRenameInterface sets this before starting SwitchPlug, and SwitchPlug only flickers
	 * while it is true.
	 */
	private boolean settingPlug = false;
	/**
	 * Volatile so that a worker's plain write of false is seen by the next tryLockThread call on
	 * another thread.
	 */
	private volatile boolean lockThread = false;
	/**
	 * Step counter shared by both flicker threads and FreshCallInterface; setting it to
	 * flickerMaxCount makes a running loop exit after its current step.
	 */
	private int flickerCount = 0;
	private int flickerMaxCount = 3;
	private ArrayList<ViwaInfo> viwalist;
	/**
	 * Gate for the Next button, written from the loading thread, the UI thread and the refresh
	 * callback.
	 */
	private boolean enableNext = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rename_device_tip_view);
		context = this;
		listView = (ListView) findViewById(R.id.rename_listview);
		
		SysTool.setTextFontStyle(this, (TextView) findViewById(R.id.titleShow),"AvenirNextLTPro-Bold.otf");
		// Forwarded unchanged to NetModePassword by Skip and Next.
		gatewayID = getIntent().getStringExtra("GATEWAYID");

		nextBtn = (Button)findViewById(R.id.rename_device_next_btn);
		SysTool.setButtonFontStyle(this, nextBtn,"AvenirNextLTPro-Bold.otf");
		nextBtn.setOnClickListener(this);
		enableNext = false;
		
		((ImageButton)findViewById(R.id.rename_device_return)).setOnClickListener(this);
		skipBtn = (Button)findViewById(R.id.rename_device_skip_btn);
		SysTool.setButtonFontStyle(this, skipBtn,"AvenirNextLTPro-Bold.otf");
		skipBtn.setOnClickListener(this);
		clickListener = new ClickRenameInterface();
		freshCallback = new FreshCallInterface();
		
		// Started only after both callbacks exist, because the thread hands them to the adapter.
		mGetInfo = new GetListAndJudgePasswd();
		mGetInfo.start();
		
		SysTool.setTextFontStyle(this, (TextView) findViewById(R.id.rename_title_tip),"AvenirNextLTPro-Regular.otf");
		SysTool.setTextFontStyle(this, (TextView) findViewById(R.id.notice_location),"AvenirNextLTPro-Regular.otf");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rename_device_return:
			// Interrupting only signals the loading thread; its result is simply discarded once
			// the screen finishes.
			if(mGetInfo != null) {
	        	mGetInfo.interrupt();
	        	mGetInfo = null;
	        }
			context = null;
			finish();
			break;
		case R.id.rename_device_skip_btn:
			if(mGetInfo != null) {
	        	mGetInfo.interrupt();
	        	mGetInfo = null;
	        }
			
			// The label was chosen by the loading thread, so Skip ends the guide only when it
			// shows Finish; otherwise it still goes on to the password screen.
			if(nextBtn.getText().equals(getString(R.string.finish))){
				if(!UserEvent.EVENT_DEBUG_MODE)
					MobclickAgent.onEvent(this, "guid_give_up");
				guidInter.CallBack((Object) null);
				context = null;
				finish();
			} else {
				Intent intent = new Intent();
				intent.putExtra("GATEWAYID", gatewayID);
				intent.setClass(this, NetModePassword.class);
				startActivity(intent);
			}
			break;
		case R.id.rename_device_next_btn:
			// Until the adapter reports every device renamed, Next only shows a 3000 ms toast.
			if(enableNext == false) {
				CustomToast.showToast(RenameDeviceActivity.this,
						R.string.rename_all_bulbs_for_use, 3000);
				break;
			}
			if(mGetInfo != null) {
	        	mGetInfo.interrupt();
	        	mGetInfo = null;
	        }
			
			if(nextBtn.getText().equals(getString(R.string.finish))){
				guidInter.CallBack((Object) null);
				context = null;
				finish();
				// finish() does not end this method, so the analytics event is still sent.
				if(!UserEvent.EVENT_DEBUG_MODE)
					MobclickAgent.onEvent(this, "guid_finish");
				
			}else{
				//jump to password set activity
				Intent intent = new Intent();
				intent.putExtra("GATEWAYID", gatewayID);
				intent.setClass(this, NetModePassword.class);
				startActivity(intent);
			}
			break;
		default: break;
		}
	}
	
	/**
	 * Finishes whichever instance last stored itself in context; does nothing once Return, a
	 * finishing click or onDestroy has cleared it.
	 */
	public static void destroyActivity() {
		if(context != null) {
			((Activity) context).finish();
			context = null;
		}
	}
	
	/**
	 * Rename click callback, if needed to rename, turn on the device so thats the
	 * user can know which device is for this name
	 */
	class ClickRenameInterface implements CustomInterface.ICallBack {
		private static final long serialVersionUID = 1L;

		@Override
		public void CallBack(Object... result) {
			// result[0] is the tapped device ID. Types 25–27 flicker as a lamp, types 21–22 as a
			// plug, and any other type is ignored. Each tap starts a new thread, which
			// tryLockThread discards if a flicker is already running.
			String viwaID = null;
			ArrayList<String> list = new ArrayList<String>();
			if(result != null) {
				viwaID = (String)result[0];
				int type = SysTool.getViwaTypeWithID(viwaID);
				switch(type) {
					// bulbs
					case 25:
					case 26:
					case 27:
						list.add(viwaID);
						new SwitchLamp(list).start();
						break;
					// plugs
					case 21:
					case 22:
						settingPlug = true;
						new SwitchPlug(viwaID).start();
						break;
				}
			}
		}	
	}
	
	class RenameDoneInterface implements CustomInterface.ICallBack {
		private static final long serialVersionUID = 1L;

		@Override
		public void CallBack(Object... result) {
		}
		
	}
	
	/**
	 * Refresh callback, enables the Next button only when all devices are renamed
	 * and stops the current flicker
	 */
	class FreshCallInterface implements CustomInterface.ICallBack {
		private static final long serialVersionUID = 1L;

		@Override
		public void CallBack(Object... result) {
			
			// Forcing flickerCount to its maximum ends the running flicker loop after its current
			// step, and that thread then restores the device's stored state.
			if(adapter.haveRenameAllDevice() == true) {
				enableNext = true;
			} else {
				enableNext = false;
			}
			
			flickerCount = flickerMaxCount;
		}
		
	}
	
	class GetListAndJudgePasswd extends Thread{

		@Override
		public void run() {
			super.run();
			
			// stop auto detect first
			ViwaHandle.SetViwaAutoDetect(gatewayID, false);
			// get device list
			viwalist = ViwaHandle.getViwaListDirect(gatewayID);
			// A null or empty list enables Next at once, but the UI step below recomputes it from
			// the adapter.
			if( viwalist == null || viwalist.size() == 0 ) {
				enableNext = true;
			}
			// A result of 0 labels the button Next, leading on to the password screen; any other
			// value labels it Finish.
			int result = SysTool.setKeyForGateway(RenameDeviceActivity.this, "", "000000");
			// The adapter is built on this thread but attached to the ListView only inside the
			// posted UI runnable.
			adapter = new RenameAdapter(RenameDeviceActivity.this);
			adapter.setAdapter(viwalist, gatewayID, freshCallback, clickListener);
			
			// set button text
			RenameDeviceActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if( result == 0 ) {
						nextBtn.setText(R.string.next_btn_txt);
					} else {
						nextBtn.setText(R.string.finish);
					}
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
					
					if(adapter.haveRenameAllDevice() == true) {
						enableNext = true;
					} else {
						enableNext = false;
					}
				}
			});
			
			// runOnUiThread only posts the runnable, so this reset can run before the label is
			// set.
			SysTool.setKeyForGateway(RenameDeviceActivity.this, "", "");
		}
		
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// Clears the static only if it still points here, so a newer instance's reference is not
		// erased.
		if(context == this) {
			context = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Synchronized so that the check and the set happen as one step; the matching release is the
	 * plain write at the end of each flicker thread.
	 */
	private synchronized boolean tryLockThread() {
		if(lockThread) {
			return false;
		}
		lockThread = true;
		return true;
	}
	
	class SwitchLamp extends Thread {
		
		private ArrayList<String> lamps;
		
		public SwitchLamp(ArrayList<String> viwas) {
			lamps = viwas;
		}

		@Override
		public void run() {
			super.run();
			if(tryLockThread()) {
				// With flickerMaxCount 3, the loop sends two lamp states 500 ms apart three times,
				// about 3 s in all; an interrupt only prints the stack trace, and the loop goes
				// on.
				flickerCount = 0;
				
				while(flickerCount < flickerMaxCount) {
					ViwaHandle.SetLampState(gatewayID, lamps, "ffffff", "19");
					try {
						sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					ViwaHandle.SetLampState(gatewayID, lamps, "ffffff", "ff");
					
					try {
						sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					flickerCount++;
				}
				
				// restore the lamp's stored state
				for(ViwaInfo info : viwalist) {
					if(info.getViwaID().equals(lamps.get(0))) {
						ArrayList<ViwaInfo> viwas = new ArrayList<ViwaInfo>();
						viwas.add(info);
						ViwaHandle.setViwaState(gatewayID, viwas);
						break;
					}
				}
				
				lockThread = false;
			}
		}
	}
	
	class SwitchPlug extends Thread {

		private String plugID;

		public SwitchPlug(String viwaID) {
			plugID = viwaID;
		}

		@Override
		public void run() {
			super.run();
			if(tryLockThread()) {
				
				if(settingPlug) {
					ArrayList<ViwaInfo> mViwaInfoList = new ArrayList<ViwaInfo>();
					
					flickerCount = 0;
					while(flickerCount < flickerMaxCount) {
						// Worked trace for type 21 starting with openPlug false: step 0 sends 0,
						// step 1 sends 1, step 2 only collects the stored entry. After the three
						// flips, openPlug ends true. Type 22 does the same with outlets 2 and 3,
						// each with delay 0, and steps are 1 s apart.
						int type = SysTool.getViwaTypeWithID(plugID);
						switch(type) {
						case 21:
							PlugInfo mPlugInfo =  ViwaHandle.getPlugState(gatewayID, plugID);
							
							if(flickerCount == 2) {
								mViwaInfoList.clear();
								for(ViwaInfo info : viwalist) {
									if(info.getViwaID().equals(mPlugInfo.getViwaID())) {
										mViwaInfoList.add(info);
									}
								}
								break;
							}
							
							ViwaHandle.setPlugState(gatewayID, mPlugInfo.getViwaID(), 0, openPlug ? 1 : 0);
							break;
						case 22:
							PlugMultiInfo mPlugMultiInfo = ViwaHandle.getMultiPlugState(gatewayID, plugID);
							if(openPlug) {
								mPlugMultiInfo.getMultiState().put(2, 1);
								mPlugMultiInfo.getMultiDelay().put(2, (long) 0);
								mPlugMultiInfo.getMultiState().put(3, 1);
								mPlugMultiInfo.getMultiDelay().put(3, (long) 0);
							} else {
								mPlugMultiInfo.getMultiState().put(2, 0);
								mPlugMultiInfo.getMultiDelay().put(2, (long) 0);
								mPlugMultiInfo.getMultiState().put(3, 0);
								mPlugMultiInfo.getMultiDelay().put(3, (long) 0);
							}
							
							mViwaInfoList.clear();
							if(flickerCount == 2) {
								for(ViwaInfo info : viwalist) {
									if(info.getViwaID().equals(mPlugMultiInfo.getViwaID())) {
										mViwaInfoList.add(info);
									}
								}
								break;
							}
							mViwaInfoList.add(mPlugMultiInfo);
							
							ViwaHandle.setViwaState(gatewayID, mViwaInfoList);
							break;
						}
						
						try {
							sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						openPlug = !openPlug;
						flickerCount++;
					}
					
					
					// The plug's stored entry is collected again here, so the restore also
					// holds when the loop was ended early.
					mViwaInfoList.clear();
					for(ViwaInfo info : viwalist) {
						if(info.getViwaID().equals(plugID)) {
							mViwaInfoList.add(info);
						}
					}
					ViwaHandle.setViwaState(gatewayID, mViwaInfoList);
				}
				
				// Released only when the lock was taken, so a discarded thread never frees another
				// thread's lock.
				lockThread = false;
			}
		}
		
	}
}
