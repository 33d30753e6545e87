/*
 * Lists the known gateways and switches the app's default gateway to the one the user taps. Rows
 * come from merging ViwaHandle's live list with the database copy, on each resume and on each
 * gateway-update broadcast. A tapped gateway that is online, in intranet mode and on Wi-Fi goes
 * through a local sync: GuidCallBack starts a 60-second timer, and a valid sync broadcast saves
 * the data, stops the timer and UDP server, and stores the choice. Any other tap shows the
 * progress dialog and runs WlanServerConnection, whose result code goes to the handler, which may
 * start SwitchGatewayThread to move to the external network. chooseGwID, set on each tap, is the
 * gateway every later step acts on.
 */
package com.pelletia.ledo.setting;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selmemex.nikkeiluxxus.R;
import com.pelletia.ledo.CustomInterface;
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

@SuppressLint({"NewApi", "HandlerLeak"})
public class OpitionSelectDialog extends Activity implements View.OnClickListener {
	// Built once in onResume; shown for remote switches and dismissed by handler codes 2, 3, 4 and
	// 6.
	private AlertDialog mProgress;
	// Reread on each resume; the adapter shows the check icon on the row whose ID equals this.
	private String mGateWayId = "";
	// Item clicks index this list by position, so it must be the same list handed to the adapter,
	// as it is in onResume and the receiver.
	private ArrayList<GateWayInfo> allGwList = new ArrayList<GateWayInfo>();
	private SelectAdapter mAdapter;
	private ListView mListView;
	private CustomInterface.ICallBack interBack;
	private SyncTimerTask syncTask;
	private Timer syncTimer;
	// Counted on the Timer thread, one per tick, and reset to 0 by each startSyncTimer.
	private int syncTime = 0;
	// Codes 4 to 6 are posted from within this class; the handler also takes 1 to 3, which come
	// through the WlanServerConnection callback, and 3 from SwitchGatewayThread.
	private final int SWITCH_WLAN_SUCCESS = 4;
	private final int SHOW_SWITCH_WLAN_DIALOG = 5;
	private final int DISMISS_DIALOG = 6;
	// Set on each tap and read later by the threads, handler, receiver and callbacks, so a new tap
	// changes which gateway pending steps save.
	private String chooseGwID;
	private IntentFilter filterSync;

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.opition_select_rssi_dialog);

		ImageButton mBtn = (ImageButton) findViewById(R.id.returnButton);
		mBtn.setOnClickListener(this);
		// One action carries sync data during a local switch, the other signals a changed gateway
		// list.
		filterSync = new IntentFilter();
		filterSync.addAction("lightserver.get.sync.update");
		filterSync.addAction("lightserver.gateway.update");
		// From API 33 the not-exported flag is passed, limiting delivery to broadcasts from this
		// app or the system; older releases take no flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(syncReceiver, filterSync, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(syncReceiver, filterSync);
		}

		// A single instance serves the local switch and both sync dialogs, so all their result
		// codes reach GuidCallBack.
		interBack = new GuidCallBack();
		TextView mTextView = (TextView) findViewById(R.id.titleName);
		// 修改字体
		SysTool.setTextFontStyle(this, mTextView, "AvenirNextLTPro-Bold.otf");
		mTextView.setText(R.string.option_select);
		mListView = (ListView) findViewById(R.id.optionList);
		mAdapter = new SelectAdapter(this);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int postion, long id) {
				chooseGwID = allGwList.get(postion).getGateWayID();
				// All three must hold: state 1 (shown as online), intranet mode and a Wi-Fi
				// connection; if any fails the remote path below is used.
				if (allGwList.get(postion).getState() == 1 && ViwaLib.ViwaGetNetMode() == Parameter.IntraNetModel
						&& SysTool.isWifiConnected(OpitionSelectDialog.this)) {
					SysTool.switchGatewaySync(OpitionSelectDialog.this, chooseGwID, interBack);
				} else {
					if (mProgress != null) {
						mProgress.show();
					}
					// Only the integer in result[0] is forwarded, so the UI work happens in the
					// handler on the main thread.
					WlanServerConnection mThread = new WlanServerConnection(chooseGwID, new CustomInterface.ICallBack() {

						private static final long serialVersionUID = 1L;

						@Override
						public void CallBack(Object... result) {

							handler.sendEmptyMessage((Integer) result[0]);

						}
					});
					mThread.start();
				}
			}
		});
	}

	/**
	 * 开始同步超时计时（每秒一次）
	 */
	private void startSyncTimer() {
		// Example: with delay 0 and period 1000 the task runs at 0 s, 1 s, 2 s and so on; syncTime
		// reaches 60 on the run at about 59 s, when SyncTimerTask gives up.
		syncTime = 0;
		syncTask = new SyncTimerTask();
		syncTimer = new Timer();
		syncTimer.scheduleAtFixedRate(syncTask, 0, 1000);
	}

	/**
	 * 停止同步计时
	 */
	private synchronized void killSyncTimer() {
		if (null != syncTask) {
			syncTask.cancel();
			syncTask = null;
		}
		if (null != syncTimer) {
			syncTimer.cancel();
			syncTimer = null;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Returning false leaves touch events unconsumed by the activity.
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Refreshed so the check mark follows a gateway saved while this screen was hidden.
		mGateWayId = SysTool.getCurrentGatewayID(this);
		// The progress dialog is built on the first resume, and the item click shows this instance.
		if (mProgress == null) {
			mProgress = SysTool.CreateDialog(this, getString(R.string.choosing_gateway_wait));
		}
		// Replaces the list object, so item clicks and the adapter both see the new rows.
		allGwList = SysTool.getAllGwList(ViwaHandle.getGateWayList(),
				GateWayManager.getGateWayFromDB(this));
		mAdapter.setData(allGwList);
		mAdapter.notifyDataSetChanged();
		mListView.setAdapter(mAdapter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);

	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// syncTimer is non-null only while a sync is pending, so the UDP server is stopped only in
		// that case.
		if (syncTimer != null) {
			killSyncTimer();
			ViwaHandle.stopSyncUdpServer(this);
		}
		if (syncReceiver != null) {
			// Matches the registration in onCreate.
			unregisterReceiver(syncReceiver);
			syncReceiver = null;
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.returnButton) {
			finish();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// finish() is called, then the default key handling still runs and its result is returned.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	class SelectAdapter extends BaseAdapter {
		/**
		 * Inflated rows cached per position; convexrtView is not used, so each position keeps its
		 * own view until setData replaces the map.
		 */
		private HashMap<Integer, View> mHash;
		private Context mContext;
		private ArrayList<GateWayInfo> mInfo;

		public SelectAdapter(Context mContext) {
			super();
			this.mContext = mContext;

		}

		/**
		 * A fresh map drops the cached views, so every row is rebuilt for the new data.
		 */
		public void setData(ArrayList<GateWayInfo> info) {
			mHash = new HashMap<Integer, View>();
			mInfo = info;
		}

		@Override
		public int getCount() {
			// Before the first setData the list is empty.
			return mInfo == null ? 0 : mInfo.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(final int position, View convexrtView, ViewGroup parent) {
			// A cache hit reuses the holder kept in the view's tag; a miss inflates the row and
			// caches it.
			View myView = mHash.get(position);
			ViwaHolder holder;
			if (myView == null) {
				holder = new ViwaHolder();
				myView = LayoutInflater.from(mContext).inflate(R.layout.gateway_list_item, null);
				holder.chooseImage = (ImageView) myView.findViewById(R.id.choose_gateway_icon);
				holder.itemImage = (ImageView) myView.findViewById(R.id.itemImage);
				holder.itemContent = (TextView) myView.findViewById(R.id.itemContent);
				SysTool.setTextFontStyle(mContext, holder.itemContent, "AvenirNextLTPro-Regular.otf");
				holder.itemContentMac = (TextView) myView.findViewById(R.id.itemContentMac);
				SysTool.setTextFontStyle(mContext, holder.itemContentMac, "AvenirNextLTPro-Regular.otf");
				holder.itemStatus = (TextView) myView.findViewById(R.id.itemStatus);
				SysTool.setTextFontStyle(mContext, holder.itemStatus, "AvenirNextLTPro-Regular.otf");

				myView.setTag(holder);
				mHash.put(position, myView);
			} else {
				holder = (ViwaHolder) myView.getTag();
			}
			// Every bind rewrites the content, so a cached row shows current data for its
			// position.
			holder.itemImage.setImageResource(R.drawable.option_gateway_icon);
			holder.itemContent.setText(mInfo.get(position).getGateWayID());
			holder.itemContentMac.setText(mInfo.get(position).getMacAddress());
			// State 1 shows as online and every other value as offline, the same test the item
			// click uses.
			if (mInfo.get(position).getState() == 1) {
				holder.itemStatus.setText(R.string.online);
			} else {
				holder.itemStatus.setText(R.string.outline);
			}
			// In external-network mode the status text is hidden.
			if (ViwaLib.ViwaGetNetMode() == Parameter.ExtraNetModel) {
				holder.itemStatus.setVisibility(View.GONE);
			}
			if (mGateWayId.equals(mInfo.get(position).getGateWayID())) {
				holder.chooseImage.setVisibility(View.VISIBLE);
			} else {
				holder.chooseImage.setVisibility(View.GONE);
			}
			return myView;

		}

		class ViwaHolder {
			TextView itemContent, itemContentMac, itemStatus;
			ImageView itemImage, chooseImage;

		}
	}

	class SyncTimerTask extends TimerTask {

		@Override
		public void run() {
			syncTime++;
			// At 60 ticks: stop the timer and UDP server, then on the main thread dismiss the
			// shared SysTool.alertDailag if it is showing and open a sync dialog given code 6.
			if (syncTime >= 60) {
				killSyncTimer();
				ViwaHandle.stopSyncUdpServer(OpitionSelectDialog.this);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (null != SysTool.alertDailag && SysTool.alertDailag.isShowing()) {
							SysTool.alertDailag.dismiss();
							SysTool.alertDailag = null;
						}
						SysTool.CreateSyncDialog(OpitionSelectDialog.this, interBack, 6);
					}
				});

			}
		}

	}

	class GuidCallBack implements CustomInterface.ICallBack {

		private static final long serialVersionUID = 1L;

		@Override
		public void CallBack(Object... result) {

			// 5 starts the sync timer and 6 does nothing; 7, the code given with the success
			// dialog, ends the guide, saves the default gateway and sets the key on a background
			// thread; any other value, including null, only ends the guide and stores its config.
			if (result[0] != null && (Integer) result[0] == 5) {
				startSyncTimer();
			}else if(result[0] != null && (Integer) result[0] == 6){
				
				
			}else if (result[0] != null && (Integer) result[0] == 7) {
				SysTool.destroAllGuidActivity();
				SysTool.addGuidConfig(OpitionSelectDialog.this, chooseGwID);
				SysTool.saveDefaultGateway(OpitionSelectDialog.this, chooseGwID);
				(new SetPwThread()).start();
				finish();
			} else {
				SysTool.destroAllGuidActivity();
				SysTool.addGuidConfig(OpitionSelectDialog.this, chooseGwID);
				finish();
			}

		}

	}

	class SetPwThread extends Thread {

		@Override
		public void run() {
			super.run();

			// Runs off the main thread.
			SysTool.setKeyForGateway(OpitionSelectDialog.this, "", "");

		}
	}

	class SwitchGatewayThread extends Thread {
		@Override
		public void run() {
			super.run();
			// A null reply or a nonzero status ends with code 3 and the "cannot search internet"
			// toast.
			MqttInfo mqttInfo = WLanControl.RequestMqttInfo(chooseGwID);
			if (null != mqttInfo) {
				if (0 == mqttInfo.getStatus()) {
					WLanControl.StopWLanService(OpitionSelectDialog.this);
					WLanControl.StartWLanService(OpitionSelectDialog.this, mqttInfo);
					try {
						// A fixed 3 s pause lies between restarting the WLan service and changing
						// the net mode.
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					ViwaLib.ViwaChangeNetMode(Parameter.ExtraNetModel);
					// chooseGwID must parse as a decimal long, or NumberFormatException ends the
					// thread.
					String viwaList = ViwaLib.ViwaGetViwaListWithVgID(Long.parseLong(chooseGwID));
					// On "KeyError" a stored password is tried; if that fails, an analytics event
					// records whether a key exists (0 meaning none) unless in debug mode, and the
					// password dialog is requested.
					if (null != viwaList && viwaList.equals("KeyError")) {
						// 尝试填充网关密码
						boolean ret = SysTool.fillBridgePassword(OpitionSelectDialog.this, chooseGwID);
						if (!ret) {
							// 判断当前网关是否有密码
							long mKey = SysTool.getKeyFromDefaultGateway(OpitionSelectDialog.this, chooseGwID);
							if (!UserEvent.EVENT_DEBUG_MODE) {
								if (mKey == 0) {
									MobclickAgent.onEvent(OpitionSelectDialog.this, "PWDDEBUG_switchBridge_WLan_NOPWD");
								} else {
									MobclickAgent.onEvent(OpitionSelectDialog.this, "PWDDEBUG_switchBridge_WLan_HASPWD");
								}
							}
							handler.sendEmptyMessage(SHOW_SWITCH_WLAN_DIALOG);
							return;
						}
					}
					// Reached when no key error came back or the password fill worked.
					handler.sendEmptyMessage(SWITCH_WLAN_SUCCESS);
				} else {
					handler.sendEmptyMessage(3);
				}
			} else {
				handler.sendEmptyMessage(3);
			}
		}
	}

	// Created while the activity is constructed on the main thread, so handleMessage runs there.
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// The remote switch runs on a new thread while the progress dialog stays up.
				SwitchGatewayThread mThread = new SwitchGatewayThread();
				mThread.start();
				break;
			case 2:
				if (null != mProgress && mProgress.isShowing()) {
					mProgress.dismiss();
				}
				CustomToast.showToast(OpitionSelectDialog.this, R.string.need_open_wlan_mode, 5000);
				break;

			case 3:
				if (null != mProgress && mProgress.isShowing()) {
					mProgress.dismiss();
				}
				CustomToast.showToast(OpitionSelectDialog.this, R.string.can_not_search_internet, 5000);
				break;
			case SWITCH_WLAN_SUCCESS:
				if (null != mProgress && mProgress.isShowing()) {
					mProgress.dismiss();
				}
				SysTool.saveDefaultGateway(OpitionSelectDialog.this, chooseGwID);
				// The gateway is saved before switch.net.mode is broadcast and the screen closes.
				sendBroadcast(new Intent("switch.net.mode"));
				finish();
				break;

			case SHOW_SWITCH_WLAN_DIALOG:
				// true from the password dialog takes the success path; false only dismisses the
				// progress and stays on this screen.
				SysTool.SwitchWlanNeedPasswdDialog(OpitionSelectDialog.this, chooseGwID, new CustomInterface.ICallBack() {

					private static final long serialVersionUID = 1L;

					@Override
					public void CallBack(Object... result) {
						boolean confWl = (Boolean) result[0];
						if (confWl) {
							handler.sendEmptyMessage(SWITCH_WLAN_SUCCESS);
						} else {
							handler.sendEmptyMessage(DISMISS_DIALOG);
						}
					}
				});
				break;

			case DISMISS_DIALOG:
				if (null != mProgress && mProgress.isShowing()) {
					mProgress.dismiss();
				}
				break;

			default:
				break;
			}

		}

	};
	private LightReciver syncReceiver = new LightReciver() {

		@Override
		public void onReceive(Context mContext, Intent mIntent) {
			super.onReceive(mContext, mIntent);
			// Data is accepted only when the JSON check and the save both pass; otherwise it is
			// logged and the timer keeps running, so the timeout can still fire.
			if (mIntent.getAction().equals("lightserver.get.sync.update")) {
				String UDP_DATA = mIntent.getStringExtra("lightserver.sync.data");
				Log.d("qjp", "-----------UDP_DATA--data:" + UDP_DATA);
				if (ViwaHandle.isRightJsonFormat(UDP_DATA)) {
					boolean result = ViwaHandle.saveSyncDataToDatabase(OpitionSelectDialog.this, UDP_DATA);
					Log.d("qjp", "--------------result:" + result);
					if (result) {
						killSyncTimer();
						ViwaHandle.stopSyncUdpServer(OpitionSelectDialog.this);
						// Stores the guide config, default gateway and empty key, then replaces
						// the sync dialog with one carrying code 7 for GuidCallBack.
						SysTool.addGuidConfig(OpitionSelectDialog.this, chooseGwID);
						SysTool.saveDefaultGateway(OpitionSelectDialog.this, chooseGwID);
						SysTool.setKeyForGateway(OpitionSelectDialog.this, "", "");

						SysTool.DissmissSyncDialog(OpitionSelectDialog.this);
						SysTool.CreateSyncDialog(OpitionSelectDialog.this, interBack, 7);
					} else {
						Log.d("qjp", "-----------not Right DataFormat---");
					}
				} else {
					Log.d("qjp", "-----------not Right DataFormat---");
				}
			} else if (mIntent.getAction().equals("lightserver.gateway.update")) {
				// Same reload as onResume; setData clears the cached rows before the list redraws.
				allGwList = SysTool.getAllGwList(ViwaHandle.getGateWayList(), GateWayManager.getGateWayFromDB(OpitionSelectDialog.this));
				mAdapter.setData(allGwList);
				mListView.setAdapter(mAdapter);
				mAdapter.notifyDataSetChanged();
			}

		}

	};

}
