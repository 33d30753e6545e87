/*
 * Lists gateways for the user to pick, then opens the main tab screen for the chosen one. onResume
 * and the gateway-update broadcast merge the live gateway list from ViwaHandle with the gateways
 * stored in the database into allGws, which backs both the adapter rows and click positions.
 * Clicking a gateway with state 1 goes through a password check whose callback either finishes
 * setup or starts a sync wait. Other gateways go through WlanServerConnection and the handler,
 * which on code 1 runs SwitchGatewayThread in the background. The sync wait is a one-second timer
 * that either the sync broadcast or a 60-tick timeout ends, coordinated through the task field
 * under the activity lock.
 */
package com.pelletia.ledo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.selmemex.nikkeiluxxus.R;
import com.pelletia.ledo.util.Parameter;
import com.pelletia.ledo.util.SysTool;
import com.pelletia.ledo.util.UserEvent;
import com.pelletia.ledo.util.WlanServerConnection;
import com.pelletia.ledo.widget.CustomToast;
import com.pelletia.viwa.GateWayInfo;
import com.pelletia.viwa.LightReciver;
import com.pelletia.viwa.MqttInfo;
import com.pelletia.viwa.ViwaHandle;
import com.pelletia.viwa.ViwaLib;
import com.pelletia.viwa.WLanControl;
import com.pelletia.viwa.provider.GateWayManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class GatewayListActivity extends Activity implements
		AdapterView.OnItemClickListener, View.OnClickListener {
	/**
	 * mProgress covers gateway switching and is dismissed by handler codes 2, 3, START_TABMAIN and
	 * DISMISS_DIALOG; mProgDialog covers list refresh and is dismissed only by
	 * UpdateGatewayListThread.
	 */
	private AlertDialog mProgress, mProgDialog;
	private ListView gListView;
	private GatewayAdapter gatewayAdapter;
	private ArrayList<GateWayInfo> gateWayInfos;
	private CustomInterface.ICallBack interBack;
	private String selectGateway;
	/**
	 * Static so destroyActivity can finish the most recently created instance from elsewhere; each
	 * onCreate overwrites it.
	 */
	private static Context context;
	private Timer mTimer;
	private MyTimerTask task;
	/**
	 * Counts timer ticks since startTimer; MyTimerTask ends the wait when it reaches 60.
	 */
	private int syncTime = 0;
	/**
	 * Kept in the same order as the adapter rows, so onItemClick can index it by list position.
	 */
	private ArrayList<GateWayInfo> allGws = new ArrayList<GateWayInfo>();
	/**
	 * These share the handler's what values with the codes 1 to 3 that WlanServerConnection sends,
	 * so they have to stay distinct from them.
	 */
	private final int START_TABMAIN = 4;
	private final int SHOW_SWITCH_WLAN_DIALOG = 5;
	private final int DISMISS_DIALOG = 6;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.gateway_list_view);
		TextView t = (TextView) this.findViewById(R.id.gateway_list_title);
		SysTool.setTextFontStyle(this, t, "AvenirNextLTPro-Bold.otf");
		context = this;
		((ImageButton) this.findViewById(R.id.returnButton))
				.setOnClickListener(this);
		gListView = (ListView) this.findViewById(R.id.scan_gateway_list);
		gListView.setOnItemClickListener(this);

		mProgress = SysTool.CreateDialog(this,
				getString(R.string.choosing_gateway_wait));
		mProgDialog = SysTool.CreateDialog(this,
				getString(R.string.fress_device_list));
		gatewayAdapter = new GatewayAdapter(this);
		interBack = new interfaceCallBack();

		// Both receivers stay registered until onDestroy unregisters them.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("lightserver.gateway.update");
		this.registerReceiver(gwReceiver, intentFilter);

		IntentFilter filterSync = new IntentFilter();
		filterSync.addAction("lightserver.get.sync.update");
		this.registerReceiver(syncReceiver, filterSync);
	}

	/**
	 * Resets the counter and schedules a fresh task with no initial delay and a one-second period,
	 * so the first tick runs at once and the 60th, which times out, runs about 59 seconds later.
	 */
	private void startTimer() {
		syncTime = 0;
		task = new MyTimerTask();
		mTimer = new Timer();
		mTimer.scheduleAtFixedRate(task, 0, 1000);
	}

	/**
	 * Synchronized on the activity so it cannot interleave with the guarded blocks in MyTimerTask
	 * and syncReceiver; setting task to null is what tells those blocks the wait has already
	 * ended.
	 */
	private synchronized void killTimer() {
		if (task != null) {
			task.cancel();
			task = null;
		}
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// The position maps into allGws because the adapter was given the same list.
		selectGateway = allGws.get(arg2).getGateWayID();
		// State 1 is the case the adapter labels online.
		if (allGws.get(arg2).getState() == 1) {
			SysTool.checkGatewayHavePasswordSync(GatewayListActivity.this,
					selectGateway, interBack);
		} else {
			if (mProgress != null)
				mProgress.show();
			// Runs on its own thread; its callback passes its first argument as the handler's what
			// value, so results arrive on the main thread through handleMessage.
			WlanServerConnection w = new WlanServerConnection(selectGateway,
					new CustomInterface.ICallBack() {
						private static final long serialVersionUID = 1L;

						@Override
						public void CallBack(Object... arg0) {
							handler.sendEmptyMessage((Integer) arg0[0]);
						}
					});
			w.start();
		}
	}

	@Override
	public void onClick(View arg0) {
		if ((arg0.getId()) == R.id.returnButton) {
			SysTool.wantToExit(this);
		}
	}

	class interfaceCallBack implements CustomInterface.ICallBack {
		private static final long serialVersionUID = 1L;

		@Override
		public void CallBack(Object... arg0) {
			// Any result other than 5, including null, completes setup for the chosen gateway and
			// finishes; 5 starts the timed wait for sync data instead.
			if (arg0[0] == null || (Integer) arg0[0] != 5) {
				SysTool.destroAllGuidActivity();
				SysTool.addGuidConfig(GatewayListActivity.this, selectGateway);
				SysTool.saveDefaultGateway(GatewayListActivity.this,
						selectGateway);
				SysTool.saveGatewayDb(GatewayListActivity.this, selectGateway);
				SysTool.startTabMainActivity(GatewayListActivity.this,
						selectGateway);
				GatewayListActivity.this.finish();
			} else {
				GatewayListActivity.this.startTimer();
			}

		}
	}

	/**
	 * Created during activity construction on the main thread, so handleMessage runs there and may
	 * touch dialogs and views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Moves the network work off the main thread.
				new SwitchGatewayThread().start();
				break;
			case 2:
				if (mProgress != null && mProgress.isShowing())
					mProgress.dismiss();
				CustomToast.showToast(GatewayListActivity.this,
						R.string.need_open_wlan_mode, 6000);
				break;
			case 3:
				if (mProgress != null && mProgress.isShowing())
					mProgress.dismiss();
				CustomToast.showToast(GatewayListActivity.this,
						R.string.can_not_search_internet, 6000);
				break;
			case START_TABMAIN:
				if (mProgress != null && mProgress.isShowing())
					mProgress.dismiss();
				SysTool.saveDefaultGateway(GatewayListActivity.this,
						selectGateway);
				// Tells other components to switch network mode before the main tab screen opens.
				Intent switchModel = new Intent("switch.net.mode");
				GatewayListActivity.this.sendBroadcast(switchModel);
				SysTool.startTabMainActivity(GatewayListActivity.this,
						selectGateway);
				GatewayListActivity.this.finish();
				break;
			case SHOW_SWITCH_WLAN_DIALOG:
				// The dialog's boolean result picks the next message: true opens the main tab
				// screen, false only dismisses the progress dialog.
				SysTool.SwitchWlanNeedPasswdDialog(GatewayListActivity.this,
						selectGateway, new CustomInterface.ICallBack() {
							private static final long serialVersionUID = 1L;

							@Override
							public void CallBack(Object... arg0) {
								boolean rel = (Boolean) arg0[0];
								if (rel) {
									handler.sendEmptyMessage(START_TABMAIN);
								} else {
									handler.sendEmptyMessage(DISMISS_DIALOG);
								}
							}
						});
				break;
			case DISMISS_DIALOG:
				if (mProgress != null && mProgress.isShowing())
					mProgress.dismiss();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Runs off the main thread and reports back only through handler messages, since it cannot
	 * touch views.
	 */
	class SwitchGatewayThread extends Thread {
		public void run() {
			super.run();
			MqttInfo info = WLanControl.RequestMqttInfo(selectGateway);
			if (info != null) {
				// Status 0 continues the switch; any other status, or no info at all, ends with
				// code 3, which shows the same toast as a failed search.
				if (info.getStatus() == 0) {
					WLanControl.StopWLanService(GatewayListActivity.this);
					WLanControl.StartWLanService(GatewayListActivity.this,
							info);
					// Waits three seconds after restarting the service before changing net mode;
					// an interrupt is only printed, and the remaining steps still run.
					try {
						sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					ViwaLib.ViwaChangeNetMode(Parameter.ExtraNetModel);
					// parseLong needs a decimal gateway ID; any other ID throws
					// NumberFormatException and ends the thread without sending a message.
					String deviceListString = ViwaLib
							.ViwaGetViwaListWithVgID(Long
									.parseLong((selectGateway)));
					 // A "KeyError" reply means the bridge password must be supplied: first
					 // automatically, and only if that fails by asking the user.
					 if(deviceListString!=null &&
					 deviceListString.equals("KeyError")){
						 boolean fillStatue = SysTool.fillBridgePassword(GatewayListActivity.this, selectGateway);
						 if(!fillStatue){
							 // password could not be filled in automatically, ask the user for it
							 long key = SysTool.getKeyFromDefaultGateway(GatewayListActivity.this, selectGateway);
							 // Outside debug mode, one of two analytics events is chosen by the
							 // key stored for the gateway before the dialog is requested.
							 if(!UserEvent.EVENT_DEBUG_MODE){
								 if(key ==0l){
									 MobclickAgent.onEvent(context ,"PWDDEBUG_switchBridge_WLan_NOPWD");
								 }else{
									 MobclickAgent.onEvent(context ,"PWDDEBUG_switchBridge_WLan_HASPWD"); 
								 }
							 }
							 handler.sendEmptyMessage(SHOW_SWITCH_WLAN_DIALOG);
							 // Returns so START_TABMAIN is not also sent; the dialog's result
							 // decides what follows.
							 return;
						 }
					 }
					handler.sendEmptyMessage(START_TABMAIN);
				} else {
					handler.sendEmptyMessage(3);
				}
			} else {
				handler.sendEmptyMessage(3);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isKeyDown;
		// Back is consumed and handled like the return button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			SysTool.wantToExit(this);
			isKeyDown = true;
		} else {
			isKeyDown = super.onKeyDown(keyCode, event);
		}
		return isKeyDown;
	}

	class MyTimerTask extends TimerTask {
		@Override
		public void run() {
			// Runs on the Timer's own thread, not the main thread.
			syncTime++;
			if (syncTime >= 60) {
				Log.d("qjp", "-----------timeout syncTime:" + syncTime);
				// Both this timeout and a successful sync in syncReceiver try to end the wait.
				// Whichever takes the lock first kills the timer; the other finds task changed and
				// returns, so teardown and the result dialog happen once.
				synchronized (GatewayListActivity.this) {
					if (task != this)
						return;
					killTimer();
				}
				ViwaHandle.stopSyncUdpServer(GatewayListActivity.this);
				if (SysTool.alertDailag != null
						&& SysTool.alertDailag.isShowing()) {
					SysTool.alertDailag.dismiss();
					SysTool.alertDailag = null;
				}
				// The dialog must be created on the main thread, hence runOnUiThread; code 6 goes
				// to synccallBack, which acts only on 7.
				GatewayListActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						SysTool.CreateSyncDialog(GatewayListActivity.this,
								synccallBack, 6);
					}
				});
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilt on every resume so the list reflects gateways found or stored while the screen
		// was away.
		gateWayInfos = ViwaHandle.getGateWayList();
		allGws = SysTool.getAllGwList(gateWayInfos,GateWayManager.getGateWayFromDB(this));
		gatewayAdapter.setData(allGws);
		gListView.setAdapter(gatewayAdapter);
		gatewayAdapter.notifyDataSetChanged();
	}

	/**
	 * Caches one inflated row per position in tabView instead of reusing convertView; setData
	 * clears the cache, so rows are rebuilt from the new data.
	 */
	class GatewayAdapter extends BaseAdapter {

		private Context mContext;
		private ArrayList<GateWayInfo> mList;
		private HashMap<Integer, View> tabView;

		public GatewayAdapter(Context paramContext) {
			mContext = paramContext;
		}

		public void setData(ArrayList<GateWayInfo> paramList) {
			mList = paramList;
			tabView = new HashMap<Integer, View>();
		}

		@Override
		public int getCount() {
			// A null list and an empty list both give zero rows.
			if (mList != null && mList.size() != 0) {
				return mList.size();
			}
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View mView = tabView.get(position);
			if (mView == null) {
				mView = LayoutInflater.from(mContext).inflate(
						R.layout.scan_gateway_list_item, null);
				GatewayStruct gatewayStruct = new GatewayStruct();
				gatewayStruct.id = (TextView) mView
						.findViewById(R.id.gateway_list_item_id);
				gatewayStruct.id.setText(mList.get(position).getGateWayID());
				SysTool.setTextFontStyle(mContext, gatewayStruct.id,
						"AvenirNextLTPro-Regular.otf");
				gatewayStruct.mac = (TextView) mView
						.findViewById(R.id.gateway_list_item_mac);
				gatewayStruct.mac.setText(mList.get(position).getMacAddress());
				SysTool.setTextFontStyle(mContext, gatewayStruct.mac,
						"AvenirNextLTPro-Regular.otf");
				gatewayStruct.status = (TextView) mView
						.findViewById(R.id.gateway_list_item_status);
				SysTool.setTextFontStyle(mContext, gatewayStruct.status,
						"AvenirNextLTPro-Regular.otf");
				// State 1 shows as online and anything else as offline; the status view is hidden
				// entirely in the ExtraNetModel net mode.
				if (mList.get(position).getState() == 1) {
					gatewayStruct.status.setText(R.string.online);
				} else {
					gatewayStruct.status.setText(R.string.outline);
				}
				if (ViwaLib.ViwaGetNetMode() == Parameter.ExtraNetModel) {
					gatewayStruct.status.setVisibility(View.GONE);
				}
				mView.setTag(gatewayStruct);
				tabView.put(position, mView);
			} else {
				GatewayStruct gatewayStruct = (GatewayStruct) mView.getTag();
			}
			return mView;
		}

		public void mNotifyDataSetChanged() {
			notifyDataSetChanged();
		}
	}

	class GatewayStruct {
		TextView id, mac, status;
	}

	public static void destroyActivity() {
		if (context != null) {
			((Activity) context).finish();
			context = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A non-null task means a sync wait is running, so its timer and UDP server stop with the
		// activity.
		if (task != null) {
			killTimer();
			ViwaHandle.stopSyncUdpServer(this);
		}
		// Setting each receiver to null prevents a second unregister, which would throw
		// IllegalArgumentException.
		if (gwReceiver != null) {
			this.unregisterReceiver(gwReceiver);
			gwReceiver = null;
		}
		if (syncReceiver != null) {
			this.unregisterReceiver(syncReceiver);
			syncReceiver = null;
		}
	}

	private BroadcastReceiver gwReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("lightserver.gateway.update")) {
				gateWayInfos = ViwaHandle.getGateWayList();
				// An empty or missing live list keeps the rows already shown instead of clearing
				// them.
				if (gateWayInfos == null || gateWayInfos.size() <= 0) {
				} else {
					gateWayInfos = ViwaHandle.getGateWayList();
					allGws = SysTool.getAllGwList(gateWayInfos,GateWayManager.getGateWayFromDB(GatewayListActivity.this));
					gatewayAdapter.setData(allGws);
					gListView.setAdapter(gatewayAdapter);
					gatewayAdapter.notifyDataSetChanged();
				}
			}
		}
	};

	/**
	 * Only well-formed JSON is saved, and only while this screen waits for sync data. A successful save ends the wait (dialog, timer, UDP server),
	 * records the gateway and shows the success dialog with code 7.
	 */
	private LightReciver syncReceiver = new LightReciver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			super.onReceive(context, intent);
			
			// task is non-null only between startTimer and killTimer, so broadcasts outside a sync
			// wait are ignored.
			if (task != null && intent.getAction().equals("lightserver.get.sync.update")) {
				String rel = intent.getStringExtra("lightserver.sync.data");
				
				if (ViwaHandle.isRightJsonFormat(rel)) {
					boolean ret = ViwaHandle.saveSyncDataToDatabase(
							GatewayListActivity.this, rel);
					if (ret) {
						// Rechecks task under the lock because the timeout may have ended the wait
						// while the data was being saved.
						synchronized (GatewayListActivity.this) {
							if (task == null)
								return;
							killTimer();
						}
						SysTool.DissmissSyncDialog(GatewayListActivity.this);
						ViwaHandle.stopSyncUdpServer(GatewayListActivity.this);
						SysTool.addGuidConfig(GatewayListActivity.this,
								selectGateway);
						SysTool.saveDefaultGateway(GatewayListActivity.this,
								selectGateway);
						SysTool.saveGatewayDb(GatewayListActivity.this,
								selectGateway);
						SysTool.setKeyForGateway(GatewayListActivity.this, "",
								"");
							SysTool.CreateSyncDialog(GatewayListActivity.this, synccallBack, 7); //successful 
					}
				}
			}
		}
	};

	private CustomInterface.ICallBack synccallBack = new CustomInterface.ICallBack() {
		private static final long serialVersionUID = 1L;

		@Override
		public void CallBack(Object... arg0) {
			// Only code 7, the success dialog, moves on to the main tab screen; other codes, such
			// as the timeout's 6, leave this screen open.
			if ((Integer) arg0[0] == 7) {// successful
				SysTool.saveDefaultGateway(GatewayListActivity.this,selectGateway);		
				SysTool.startTabMainActivity(GatewayListActivity.this,selectGateway);
				GatewayListActivity.this.finish();
			}
		}
	};

	/**
	 * The thread only posts the refresh to the main thread, where the list is rebuilt and the
	 * refresh dialog dismissed.
	 */
	class UpdateGatewayListThread extends Thread {
		@Override
		public void run() {
			super.run();
			GatewayListActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					gateWayInfos = ViwaHandle.getGateWayList();
					allGws = SysTool.getAllGwList(gateWayInfos,GateWayManager.getGateWayFromDB(GatewayListActivity.this));
					gatewayAdapter.setData(allGws);
					gListView.setAdapter(gatewayAdapter);
					gatewayAdapter.mNotifyDataSetChanged();
					mProgDialog.dismiss();
				}
			});
		}

	}
}
