/*
 * Shows the devices of the current gateway in a list and opens a detail screen for the tapped one.
 * Worker threads fetch the device list in one of two ways, chosen by ViwaLib.ViwaGetNetMode():
 * through WLanControl in ExtraNetModel, or through ViwaHandle auto-detect otherwise. They then
 * post to the UI thread to rebind mlightListAdapter and restore the saved scroll position.
 * Broadcast receivers, the refresh button (a Timer plus the Handler messages) and callbacks from
 * detail screens all rewrite the shared lightList, wifiPlugInfos and masterList before rebinding.
 * The adapter rows list lightList entries first and wifiPlugInfos after them, and onItemClick
 * relies on that order.
 */
package com.pelletia.ledo.viwa.lamp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.selmemex.nikkeiluxxus.R;
import com.pelletia.ledo.CustomInterface;
import com.pelletia.ledo.DragTextActivity;
import com.pelletia.ledo.mservice.mLightReciver;
import com.pelletia.ledo.setting.SettingActivity;
import com.pelletia.ledo.util.Parameter;
import com.pelletia.ledo.util.SysTool;
import com.pelletia.ledo.viwa.plug.PlugActivity;
import com.pelletia.ledo.viwa.plug.PlugGuidDeviceActivity;
import com.pelletia.ledo.viwa.plug.SuperPlugMultiActivity;
import com.pelletia.ledo.widget.CustomCircle;
import com.pelletia.ledo.wifiplug.WifiPlugActivity;
import com.pelletia.viwa.LampInfo;
import com.pelletia.viwa.LightReciver;
import com.pelletia.viwa.PlugInfo;
import com.pelletia.viwa.ViwaHandle;
import com.pelletia.viwa.ViwaInfo;
import com.pelletia.viwa.ViwaLib;
import com.pelletia.viwa.WLanControl;
import com.pelletia.viwa.WifiPlugInfo;
import com.pelletia.viwa.provider.LampDataInfo;
import com.pelletia.viwa.provider.PlugDataInfo;
import com.pelletia.viwa.provider.ViwaDataInfo;
import com.pelletia.viwa.provider.ViwaManager;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.Conversation;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class LightListView extends Activity implements
		AdapterView.OnItemClickListener, View.OnClickListener, AbsListView.OnScrollListener {

	public static final String TAG = "LightListView";
	private ListView mListView;

	private boolean isRunFressThread = false;

	private LightListAdapter mlightListAdapter;

	/**
	 * Replaced wholesale, not edited, by worker threads, receivers and the Handler, and ordered
	 * through SysTool.orderViwaInfoList each time, so row positions match this list's order.
	 */
	private ArrayList<ViwaInfo> lightList = new ArrayList<ViwaInfo>();

	private String mGatewayID = "";

	private ImageButton fressBtn;
	private ImageButton settingBtn;

	/**
	 * Counts one-second ScanTask ticks since startTimer. It is reset to 0 by both startTimer and
	 * killTimer.
	 */
	private int mTimeOut = 0;
	private AlertDialog mProgDialog;
	private ScanTask mScanTask = null;
	private Timer mScanTimer;
	/**
	 * Tick limit for a refresh. With a one-second period and the first run at zero delay, the
	 * limit is reached on the 15th run, about 14 seconds after the start.
	 */
	private int getViwaListTimeout = 15;
	/**
	 * what codes handled by the Handler below; only the Handler interprets them.
	 */
	private final int FRESS_LIGHT_LIST = 1;
	private final int DISMISS_DIALOG_KILL_TIMER = 2;
	private final int SHOW_DIALOG = 3;
	private final int CLICK_FRESS_LIGHT_LIST = 4;
	private CustomInterface.ICallBack minter;
	private CustomInterface.ICallBack freshSwitchStatus;
	/**
	 * True while a ShowDevListThread is running. onCreate, onResume and the switch.net.mode
	 * receiver check it, so they don't start a second one.
	 */
	private boolean threadLock = false;
	private FeedbackAgent agent;
	private Conversation conversation;
	private CustomCircle circle;
	/**
	 * First visible row and its pixel offset, saved when scrolling stops. Every rebind reapplies
	 * them, because setAdapter resets the list to the top.
	 */
	private int scrollPos = 0;
	private int scrollTop = 0;
	/**
	 * True while a FressBtnThread runs. CLICK_FRESS_LIGHT_LIST ignores requests until it clears.
	 */
	private boolean FressBtnThreadLock = false;
	private ArrayList<WifiPlugInfo> wifiPlugInfos;

	/**
	 * Static so that the static unregeditBroadcast can unregister receivers. It holds the most
	 * recently created instance.
	 */
	private static Context context;

	/**
	 * Master lamp IDs. Only ShowDevListThread in non-ExtraNetModel mode and updateList fill it; in
	 * other modes it keeps its previous value, which may be null.
	 */
	ArrayList<String> masterList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.light_main_layout);

		// Recorded before the receivers are registered, so that onDestroy can tell whether this
		// instance is the one that owns them.
		context = LightListView.this;

		SysTool.setTextFontStyle(this, (TextView) this
				.findViewById(R.id.titleShow), "AvenirNextLTPro-Bold.otf");

		mGatewayID = SysTool.getCurrentGatewayID(this);

		mListView = (ListView) this.findViewById(R.id.gateway_list);

		mListView.setOnScrollListener(this);

		fressBtn = (ImageButton) findViewById(R.id.light_fress_btn);
		fressBtn.setOnClickListener(this);

		settingBtn = (ImageButton) findViewById(R.id.light_setting_btn);
		settingBtn.setOnClickListener(this);

		circle = (CustomCircle) findViewById(R.id.circle);
		mProgDialog = SysTool.CreateDialog(this,
				getString(R.string.fress_device_list));

		minter = new interfaceListener();
		freshSwitchStatus = new interFressSwitchStatus();
		
		mlightListAdapter = new LightListAdapter(this, minter);

		mGatewayID = SysTool.getCurrentGatewayID(this);

		// Loaded here so the first bind from ShowDevListThread already includes the wifi plug rows
		// that follow the lamp rows.
		wifiPlugInfos = ViwaHandle
				.ViwaGetWifiSocketList(ViwaLib.ViwaGetNetMode());

		IntentFilter mfilter = new IntentFilter();
		mfilter.addAction("lightserver.gateway.update");
		mfilter.addAction("lightserver.viwa.update");
		mfilter.addAction("lightserver.get.wifi.socket.update");
		registerReceiver(mScanListener, mfilter);
		// The receiver is also kept in a static field of SysTool, where unregeditBroadcast finds
		// it even when called from elsewhere.
		SysTool.scanListener = mScanListener;

		IntentFilter filter = new IntentFilter();
		filter.addAction("change.viwa.update");
		filter.addAction("have.network");
		filter.addAction("switch.net.mode");
		filter.addAction(Intent.ACTION_DEVICE_STORAGE_LOW);
		registerReceiver(onReceiveGatewayChange, filter);
		SysTool.onReceiveGatewayChange = onReceiveGatewayChange;

		mListView.setOnItemClickListener(this);

		if (!threadLock) {
			new ShowDevListThread().start();
		}

		agent = new FeedbackAgent(this);

		conversation = agent.getDefaultConversation();
	}

	/**
	 * isRunFressThread keeps repeated taps from starting a second timer and detect while one
	 * refresh runs. It is cleared by FressBtnThread's UI runnable, or when the refresh times out.
	 */
	private void getLampListFromWlanMode(boolean showDialog) {
		if (!isRunFressThread) {
			isRunFressThread = true;
			if (showDialog) {
				handler.sendEmptyMessage(SHOW_DIALOG);
			}

			startTimer();

			// Long.parseLong requires mGatewayID to be a numeric string. An empty or non-numeric
			// ID throws NumberFormatException here.
			ViwaLib.ViwaAutoDetect(Long.parseLong(mGatewayID), false);
			// Starts the password step. ScanTask polls SysTool.fillingWanGatewayPassword and
			// starts the actual list fetch only once that step reports it has finished.
			SysTool.wanFillGatewayPassword(this, mGatewayID);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.light_fress_btn:
			getLampListFromWlanMode(true);
			break;
		case R.id.light_setting_btn:
			Intent intent = new Intent();
			intent.setClass(LightListView.this, SettingActivity.class);
			startActivity(intent);

			break;

		default:
			break;
		}

	}

	private void startTimer() {
		mTimeOut = 0;
		// Each call builds a new daemon Timer. The task runs at once and then every 1000 ms until
		// killTimer cancels it.
		mScanTimer = new Timer(true);
		mScanTask = new ScanTask();
		mScanTimer.schedule(mScanTask, 0, 1000);
	}

	private void killTimer() {
		if (mScanTimer != null) {
			mScanTimer.cancel();
		}
		if (mScanTask != null) {
			mScanTask.cancel();
		}
		mTimeOut = 0;
	}

	/**
	 * Loads the device list off the UI thread and binds it. Its steps depend on the net mode, and
	 * auto-detect is switched on and off around the calls that need it.
	 */
	class ShowDevListThread extends Thread {
		@Override
		public void run() {
			super.run();
			threadLock = true;
			if (ViwaLib.ViwaGetNetMode() == Parameter.ExtraNetModel) {
				ViwaHandle.isHaveViwaListWithID(mGatewayID);

			} else {
				// Auto-detect is enabled only while the master lamp list is read, then switched
				// off again.
				ViwaHandle.SetViwaAutoDetect(mGatewayID, true);
				masterList = SysTool.getMasterLampList(LightListView.this,
						false);
				ViwaHandle.SetViwaAutoDetect(mGatewayID, false);
			}

			ViwaLib.ViwaAutoDetect(Long.parseLong(mGatewayID), false);
			if (ViwaLib.ViwaGetNetMode() == Parameter.ExtraNetModel) {

				lightList = WLanControl.GetWLanViwaList(mGatewayID);
				lightList = SysTool.orderViwaInfoList(lightList);

				ViwaLib.ViwaAutoDetect(Long.parseLong(mGatewayID), false);
			} else {

				ViwaHandle.ViwaGetAffiliate(mGatewayID);
				lightList = ViwaHandle.getViwaListDirect(mGatewayID);

				lightList = SysTool.orderViwaInfoList(lightList);

				// In this mode auto-detect is left on after loading. onPause switches it off
				// again.
				ViwaLib.ViwaAutoDetect(Long.parseLong(mGatewayID), true);
			}

			// Adapter and ListView calls must run on the UI thread, so the fetched lists are
			// handed over through runOnUiThread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mlightListAdapter.setLightAdater(lightList, wifiPlugInfos,
							masterList);

					mListView.setAdapter(mlightListAdapter);
					mlightListAdapter.mNotifyDataSetChanged();
					mListView.setSelectionFromTop(scrollPos, scrollTop);
				}
			});
			// Cleared as soon as the runnable is posted, possibly before it runs, so a new thread
			// may start while the previous bind is still pending.
			threadLock = false;
		}
	}

	/* Handler logic to process the UI operation. */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the main thread; each case maps one message code to a UI step of the refresh
			// cycle.
			switch (msg.what) {
			// Sent for NO_DEVICE broadcasts. It reloads lamps by gateway ID, binds them without
			// the master list and turns auto-detect off.
			case FRESS_LIGHT_LIST:

				if (mProgDialog != null && mProgDialog.isShowing()) {
					mProgDialog.dismiss();
				}

				lightList = ViwaHandle.getLampInfoWithGateWayID(mGatewayID);
				lightList = SysTool.orderViwaInfoList(lightList);
				wifiPlugInfos = ViwaHandle
						.ViwaGetWifiSocketList(ViwaLib.ViwaGetNetMode());

				mlightListAdapter.setLightAdater(lightList, wifiPlugInfos, null);
				mListView.setAdapter(mlightListAdapter);
				mlightListAdapter.mNotifyDataSetChanged();
				mListView.setSelectionFromTop(scrollPos, scrollTop);
				ViwaHandle.SetViwaAutoDetect(mGatewayID, false);

				break;
			// Ends a refresh, either on timeout or after FressBtnThread finishes. Clearing
			// isRunFressThread lets the refresh button work again.
			case DISMISS_DIALOG_KILL_TIMER:
				if (mProgDialog != null && mProgDialog.isShowing()) {
					mProgDialog.dismiss();
				}
				killTimer();
				isRunFressThread = false;
				break;
			case SHOW_DIALOG:
				if (mProgDialog != null && !mProgDialog.isShowing()) {
					mProgDialog.show();
				}
				break;
			// Sent by ScanTask after the password step. The lock check stops a second fetch from
			// overlapping a running one.
			case CLICK_FRESS_LIGHT_LIST:
				if (!FressBtnThreadLock) {
					FressBtnThread mThread = new FressBtnThread(false);
					mThread.start();
				}
				break;
			}
		}
	};

	/**
	 * Builds an Intent for the tapped row's device type, attaching its stored data, ID, gateway
	 * and master flag. Lamp rows come first and wifi plug rows after them.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		Intent mIntent;
		ViwaDataInfo viwaInfo = null;
		// Positions 0 to size-1 address lightList. Larger positions fall to the wifi plug branch.
		if (lightList != null && lightList.size() > 0) {
			if (position <= lightList.size() - 1) {
				mIntent = new Intent();
				Bundle bundle = new Bundle();

				bundle.putString(Parameter.DRAG_MODEL, "light model");

				ArrayList<String> mlist = new ArrayList<String>();

				mlist.add(lightList.get(position).getViwaID());

				bundle.putStringArrayList("viwaid_list", mlist);

				// The row's type picks the target activity. Type 21 entries are cast to PlugInfo,
				// and 25, 26 and 27 to LampInfo.
				switch (lightList.get(position).getViwaType()) {
				case 21:
					int electricType = ViwaManager.getPlugElectricTypeWithID(
							LightListView.this, mlist.get(0));
					// -1 from the provider means no electric type is stored. A PlugDataInfo is
					// then built from the list entry and the guide screen is opened. For 0 the
					// stored data is used, falling back to the list entry; any other value opens
					// the multi screen with stored data only.
					if (electricType == -1) {
						viwaInfo = createPlugDataInfo(lightList.get(position));
						mIntent.setClass(LightListView.this,
								PlugGuidDeviceActivity.class);
					} else if (electricType == 0) {
						viwaInfo = (PlugDataInfo) com.pelletia.viwa.provider.ViwaManager
								.getViwaDataWithID(LightListView.this,
										mlist.get(0), 21);
						if (viwaInfo == null) {
							viwaInfo = createPlugDataInfo(lightList
									.get(position));
						}
						mIntent.setClass(LightListView.this, PlugActivity.class);
					} else {
						viwaInfo = (PlugDataInfo) com.pelletia.viwa.provider.ViwaManager
								.getViwaDataWithID(LightListView.this,
										mlist.get(0), 21);
						mIntent.setClass(LightListView.this,
								SuperPlugMultiActivity.class);
					}
					// The detail screens report state changes through static callBack fields,
					// which interFressSwitchStatus applies back to lightList.
					PlugActivity.callBack = freshSwitchStatus;
					break;
				case 25:

					mIntent.setClass(LightListView.this,
							WhiteLampActivity.class);

					viwaInfo = (LampDataInfo) com.pelletia.viwa.provider.ViwaManager
							.getViwaDataWithID(LightListView.this,
									mlist.get(0), 25);

					// Stored data is used, but its brightness is replaced with the live value from
					// the list, which callbacks may have updated.
					if (viwaInfo != null) {
						((LampDataInfo) viwaInfo)
								.setLampBright(((LampInfo) lightList
										.get(position)).getLampBright());
					} else {
						viwaInfo = getLampDataInfoFromLampInfo(lightList
								.get(position));
					}

					WhiteLampActivity.callBack = freshSwitchStatus;

					break;
				case 26:
				case 27:
					// Type 26 opens DragTextActivity and 27 opens WarmLampActivity. Each reads its
					// stored data under its own type and falls back to the list entry when none is
					// stored.
					if (lightList.get(position).getViwaType() == 26) {
						mIntent.setClass(LightListView.this,
								DragTextActivity.class);
					} else {
						mIntent.setClass(LightListView.this,
								WarmLampActivity.class);
					}

					if (lightList.get(position).getViwaType() == 26) {
						viwaInfo = (LampDataInfo) com.pelletia.viwa.provider.ViwaManager
								.getViwaDataWithID(LightListView.this,
										mlist.get(0), 26);
						DragTextActivity.callBack = freshSwitchStatus;
					} else {
						viwaInfo = (LampDataInfo) com.pelletia.viwa.provider.ViwaManager
								.getViwaDataWithID(LightListView.this,
										mlist.get(0), 27);
						WarmLampActivity.callBack = freshSwitchStatus;
					}

					if (viwaInfo == null) {
						viwaInfo = getLampDataInfoFromLampInfo(lightList
								.get(position));
					}
					break;
				default:
					mIntent.setClass(LightListView.this,
							DragTextActivity.class);
					DragTextActivity.callBack = freshSwitchStatus;

					break;
				}

				mIntent.putExtra("GatewayID", mGatewayID);

				// Only lamp types can be master. Their flag is true when their ID is in
				// masterList, and false when masterList is null or empty.
				switch (lightList.get(position).getViwaType()) {
				case 26:
				case 25:
				case 27:
					boolean isMaster = false;
					if (masterList != null && masterList.size() != 0) {
						isMaster = masterList
								.contains(((LampInfo) lightList.get(position))
										.getViwaID());
					}
					bundle.putBoolean(Parameter.IS_MASTER, isMaster);
					break;
				default:
					bundle.putBoolean(Parameter.IS_MASTER, false);
					break;
				}

				mIntent.putExtra("viwaid", lightList.get(position)
						.getViwaID());

				bundle.putSerializable(Parameter.LAMP_DATA_INFO, viwaInfo);
				bundle.putString(Parameter.DRAG_TITLE, mlist.get(0));

				mIntent.putExtras(bundle);

				startActivity(mIntent);

			} else {
				// Wifi plug rows follow the lamp rows, so the index is shifted. With 3 lamps,
				// position 4 opens wifiPlugInfos entry 1.
				Intent wifiPlugIntent = new Intent();
				ArrayList<String> mlist = new ArrayList<String>();
				mlist.add(wifiPlugInfos.get(position - lightList.size())
						.getWifiPlugID() + "");
				wifiPlugIntent.setClass(LightListView.this,
						WifiPlugActivity.class);

				Bundle bundle = new Bundle();
				// The plug is passed as on unless its state string is exactly "00000000".
				bundle.putBoolean("wifi_plug_is_on", !(wifiPlugInfos
						.get(position - lightList.size()).getWifiPlugState()
						.equals("00000000")));
				bundle.putString(Parameter.DRAG_MODEL, "light model");
				bundle.putStringArrayList("viwaid_list", mlist);

				wifiPlugIntent.putExtras(bundle);

				startActivity(wifiPlugIntent);
			}
		} else {
			// With no lamps, positions map directly onto wifiPlugInfos.
			Intent wifiPlugIntent = new Intent();
			ArrayList<String> mlist = new ArrayList<String>();
			mlist.add(wifiPlugInfos.get(position).getWifiPlugID() + "");
			wifiPlugIntent.setClass(LightListView.this, WifiPlugActivity.class);

			Bundle bundle = new Bundle();
			bundle.putBoolean(
					"wifi_plug_is_on",
					!(wifiPlugInfos.get(position).getWifiPlugState()
							.equals("00000000")));
			bundle.putString(Parameter.DRAG_MODEL, "light model");
			bundle.putStringArrayList("viwaid_list", mlist);

			wifiPlugIntent.putExtras(bundle);

			startActivity(wifiPlugIntent);
		}
	}

	/**
	 * Runs on the Timer thread and drives the refresh's timeout and its password handshake. It
	 * talks to the UI only through handler messages.
	 */
	class ScanTask extends TimerTask {
		@Override
		public void run() {
			mTimeOut++;
			// The limit only ends the dialog and timer through DISMISS_DIALOG_KILL_TIMER. Any
			// fetch already started still finishes on its own.
			if (mTimeOut >= getViwaListTimeout) {

				handler.sendEmptyMessage(DISMISS_DIALOG_KILL_TIMER);
			}

			// On finish, the state is reset to fillPasswordBefore first so the fetch is requested
			// only once. While filling, the decrement cancels this tick's increment and pauses the
			// timeout.
			if (SysTool.fillingWanGatewayPassword == SysTool.fillingPasswordFinish) {
				SysTool.fillingWanGatewayPassword = SysTool.fillPasswordBefore;
				handler.sendEmptyMessage(CLICK_FRESS_LIGHT_LIST);
			}
			else if (SysTool.fillingWanGatewayPassword == SysTool.fillingPassword) {
				// the timeout does not run while the password is being entered
				mTimeOut--;
			}
		}
	}

	/**
	 * Builds plug data from a list entry that must be a PlugInfo. Its plug state must print as an
	 * integer, or parseInt throws.
	 */
	private PlugDataInfo createPlugDataInfo(ViwaInfo mViwaInfo) {
		PlugDataInfo mDataInfo = new PlugDataInfo();
		mDataInfo.setViwaid(((PlugInfo) mViwaInfo).getViwaID());
		mDataInfo.setViwaGateway(mGatewayID);
		mDataInfo.setViwatype(21);
		mDataInfo.setDelay(((PlugInfo) mViwaInfo).getPlugDelay());
		mDataInfo.setPstate(Integer.parseInt(((PlugInfo) mViwaInfo)
				.getPlugState().toString()));
		return mDataInfo;
	}

	/**
	 * Registered in onCreate for the gateway, viwa and wifi socket update actions. Every one of
	 * them, including gateway updates, ends by setting the refresh button's visibility.
	 */
	private LightReciver mScanListener = new LightReciver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("lightserver.viwa.update")) {
				try {
					// A full reload goes through updateList, which does its fetches off the main
					// thread.
					new updateList().start();
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (action.equals("lightserver.get.wifi.socket.update")) {
				// Only the wifi plug rows are refetched; the current lightList is kept and rebound
				// with a null master list.
				wifiPlugInfos = ViwaHandle.ViwaGetWifiSocketList(ViwaLib
						.ViwaGetNetMode());

				mlightListAdapter.setLightAdater(lightList, wifiPlugInfos, null);
				mListView.setAdapter(mlightListAdapter);
				mlightListAdapter.mNotifyDataSetChanged();
				mListView.setSelectionFromTop(scrollPos, scrollTop);
			}
			// The refresh button is shown only in ExtraNetModel and hidden in every other mode.
			if (ViwaLib.ViwaGetNetMode() == Parameter.ExtraNetModel) {
				fressBtn.setVisibility(View.VISIBLE);
			} else {
				fressBtn.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Handles device list changes, network mode switches and the other actions registered in
	 * onCreate. Each device change rereads the current gateway ID first.
	 */
	private mLightReciver onReceiveGatewayChange = new mLightReciver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("change.viwa.update")) {
				mGatewayID = SysTool.getCurrentGatewayID(LightListView.this);

				// The DEVICE_BROADCAST extra selects the reload path. HAVE_DEVICE reloads lamps by
				// gateway ID and rebinds right away.
				if (intent.getStringExtra(Parameter.DEVICE_BROADCAST).equals(
						Parameter.HAVE_DEVICE)) {

					lightList = ViwaHandle.getLampInfoWithGateWayID(mGatewayID);
					lightList = SysTool.orderViwaInfoList(lightList);

					mlightListAdapter.setLightAdater(SysTool
							.orderViwaInfoList(lightList), wifiPlugInfos, null);
					mListView.setAdapter(mlightListAdapter);

					mlightListAdapter.mNotifyDataSetChanged();

					mListView.setSelectionFromTop(scrollPos, scrollTop);
				} else if (intent.getStringExtra(Parameter.DEVICE_BROADCAST)
						.equals(Parameter.NO_DEVICE)) {
					handler.sendEmptyMessage(FRESS_LIGHT_LIST);
				} else {
					// Any other extra value, including the one sent by updateList, reloads the
					// list directly and rebinds only if the device set changed.
					ArrayList<ViwaInfo> oldViwas = lightList;
					int oldSize = 0;
					if (oldViwas == null) {
						oldSize = 0;
					} else {
						oldSize = oldViwas.size();
					}
					lightList = ViwaHandle.getViwaListDirect(mGatewayID);
					lightList = SysTool.orderViwaInfoList(lightList);

					int newSize = 0;
					if (lightList == null) {
						newSize = 0;
					} else {
						newSize = lightList.size();
					}

					// A different count always rebinds. When both old and new are 0, nothing is
					// rebound.
					if (oldSize != newSize) {
						mlightListAdapter.setLightAdater(SysTool
								.orderViwaInfoList(lightList), wifiPlugInfos,
								null);
						mlightListAdapter.mNotifyDataSetChanged();
						mListView.setAdapter(mlightListAdapter);
						mListView.setSelectionFromTop(scrollPos, scrollTop);
					} else if (oldSize != 0 && oldSize == newSize) {
						// same size: refresh only if some old device is gone
						for (ViwaInfo oldViwa : oldViwas) {
							// Old [A, B] against new [A, C]: A is found, B is not, so the list is
							// rebound once and the loop stops.
							boolean mEqual = false;
							for (ViwaInfo newViwa : lightList) {
								if (oldViwa.getViwaID().equals(
										newViwa.getViwaID())) {
									mEqual = true;
									break;
								}
							}
							if (!mEqual) {
								mlightListAdapter.setLightAdater(SysTool
										.orderViwaInfoList(lightList),
										wifiPlugInfos, null);
								mListView.setAdapter(mlightListAdapter);
								mlightListAdapter.mNotifyDataSetChanged();
								mListView.setSelectionFromTop(scrollPos,
										scrollTop);
								break;
							}
						}
					}
				}
			} else if (intent.getAction().equals("have.network")) {
			} else if (intent.getAction().equals(
					"switch.net.mode")) {
				// In this branch the button is only ever shown, never hidden. onResume and
				// mScanListener set both states.
				if (ViwaLib.ViwaGetNetMode() != Parameter.IntraNetModel) {
					fressBtn.setVisibility(View.VISIBLE);
				}
				mGatewayID = SysTool.getCurrentGatewayID(LightListView.this);

				// Reloads the list for the new mode and gateway, unless a load is already running.
				if (!threadLock) {
					new ShowDevListThread().start();
				}
			}
		}
	};

	/**
	 * Receives state changes from the detail screens. result[0] is the type, result[1] the device
	 * ID, result[2] the brightness or plug state, and result[3] the color for types 26 and 27.
	 */
	class interFressSwitchStatus implements CustomInterface.ICallBack {
		private static final long serialVersionUID = 1L;

		@Override
		public void CallBack(Object... result) {
			if ((Integer) result[0] == 27
					|| (Integer) result[0] == 26) {
				if (lightList != null) {
					for (int i = 0; i < lightList.size(); i++) {
						if (lightList.get(i).getViwaID()
								.equals((String) result[1])) {
							((LampInfo) lightList.get(i))
									.setLampBright((String) result[2]);
							((LampInfo) lightList.get(i))
									.setLampColor((String) result[3]);
							break;
						}
					}
				}
			} else if ((Integer) result[0] == 25) {
				if (lightList != null) {
					for (ViwaInfo mViwaInfo : lightList) {
						if (mViwaInfo.getViwaID().equals((String) result[1])) {
							((LampInfo) mViwaInfo).setLampBright((String) result[2]);
							break;
						}
					}
				}
			} else if ((Integer) result[0] == 21) {
				if (lightList != null) {
					for (ViwaInfo mViwaInfo : lightList) {
						if (mViwaInfo.getViwaID().equals((String) result[1])) {
							// A plug state of -1 is ignored, so the cached state stays as it was.
							if ((Integer) result[2] != -1) {
								((PlugInfo) mViwaInfo).setPlugState((Integer) result[2]);
							}
							break;
						}
					}
				}
			}

			// The master list is passed only in IntraNetModel; other modes bind with null.
			if (ViwaLib.ViwaGetNetMode() == Parameter.IntraNetModel) {
				mlightListAdapter.setLightAdater(lightList, wifiPlugInfos,
						masterList);
			} else {
				mlightListAdapter.setLightAdater(lightList, wifiPlugInfos, null);
			}

			// The callback may arrive on any thread, so the ListView work is posted. The adapter
			// data is already set on the caller's thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mListView.setAdapter(mlightListAdapter);
					mlightListAdapter.mNotifyDataSetChanged();
					mListView.setSelectionFromTop(scrollPos, scrollTop);
				}
			});
		}
	}

	/**
	 * Used by the adapter. Unlike interFressSwitchStatus, result[1] is a row index into lightList,
	 * not an ID, and nothing is rebound.
	 */
	class interfaceListener implements CustomInterface.ICallBack {
		private static final long serialVersionUID = 1L;

		@Override
		public void CallBack(Object... result) {
			switch ((Integer) result[0]) {
			case 26:
				((LampInfo) lightList.get((Integer) result[1]))
						.setLampBright((String) result[2]);
				break;
			case 25:
				((LampInfo) lightList.get((Integer) result[1]))
						.setLampBright((String) result[2]);
				break;
			case 21:
				((PlugInfo) lightList.get((Integer) result[1]))
						.setPlugState((Integer) result[2]);
				break;
			}
		}
	}

	/**
	 * Refreshes all three lists off the main thread, then rebinds on the UI thread.
	 */
	class updateList extends Thread {
		@Override
		public void run() {
			super.run();

			masterList = SysTool.getMasterLampList(LightListView.this, false);

			wifiPlugInfos = ViwaHandle.ViwaGetWifiSocketList(ViwaLib
					.ViwaGetNetMode());

			lightList = ViwaHandle.getLampInfoWithGateWayID(mGatewayID);
			lightList = SysTool.orderViwaInfoList(lightList);

			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					// Broadcasts change.viwa.update with UPDATE_SCENE_LIST to whoever listens.
					// This activity's own receiver also gets it and compares old and new lists.
					Intent broadCastintent = new Intent(
							"change.viwa.update");
					broadCastintent.putExtra(Parameter.DEVICE_BROADCAST,
							Parameter.UPDATE_SCENE_LIST);

					sendBroadcast(broadCastintent);

					if (mProgDialog != null) {
						mProgDialog.dismiss();
					}
					mlightListAdapter.setLightAdater(lightList, wifiPlugInfos,
							masterList);

					mListView.setAdapter(mlightListAdapter);

					mlightListAdapter.mNotifyDataSetChanged();

					mListView.setSelectionFromTop(scrollPos, scrollTop);
				}
			});
		}
	}

	/**
	 * Converts a lamp entry into provider data when none is stored. Type 21 entries are not
	 * LampInfo, so an empty LampDataInfo is returned for them.
	 */
	private LampDataInfo getLampDataInfoFromLampInfo(ViwaInfo lamp) {
		LampDataInfo lampDataInfo = new LampDataInfo();
		if (lamp.getViwaType() != 21) {
			lampDataInfo.setViwaid(lamp.getViwaID());
			if (((LampInfo) lamp).getLampBright() != null) {
				lampDataInfo.setLampBright(((LampInfo) lamp).getLampBright());
			} else {
				// A missing brightness defaults to Parameter.LAMP_ON.
				lampDataInfo.setLampBright(Parameter.LAMP_ON);
			}
			lampDataInfo.setLampColor(((LampInfo) lamp).getLampColor());
		}
		return lampDataInfo;
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Pairs with ShowDevListThread leaving auto-detect on. The empty check avoids parseLong
		// throwing on an unset gateway.
		if (ViwaLib.ViwaGetNetMode() == Parameter.IntraNetModel
				&& !mGatewayID.equals("")) {
			ViwaLib.ViwaAutoDetect(Long.parseLong(mGatewayID), false);
		}
	}

	/**
	 * Unregisters both receivers stored in SysTool and nulls the fields, so a second call does
	 * nothing.
	 */
	public static void unregeditBroadcast() {
		if (SysTool.scanListener != null) {
			context.unregisterReceiver(SysTool.scanListener);
			SysTool.scanListener = null;
		}

		if (SysTool.onReceiveGatewayChange != null) {
			context.unregisterReceiver(SysTool.onReceiveGatewayChange);
			SysTool.onReceiveGatewayChange = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the instance saved in the static context unregisters. An older instance being
		// destroyed leaves the newer one's receivers alone.
		if (context == this) {
			unregeditBroadcast();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		MobclickAgent.onResume(this);

		// The badge circle is shown when SysTool reports at least one new feedback reply.
		int count = SysTool.feedBackNewReplyCount(this,
				conversation.getReplyList());

		if (count > 0) {
			circle.setVisibility(View.VISIBLE);
		} else {
			circle.setVisibility(View.GONE);
		}

		if (ViwaLib.ViwaGetNetMode() == Parameter.ExtraNetModel) {
			fressBtn.setVisibility(View.VISIBLE);
		} else {
			fressBtn.setVisibility(View.GONE);
		}

		// Reread on every resume, so a gateway chosen on another screen takes effect before the
		// reload.
		mGatewayID = SysTool.getCurrentGatewayID(LightListView.this);

		if (!threadLock) {
			new ShowDevListThread().start();
		}
	}

	@Override
	public void onBackPressed() {
		SysTool.wantToExit(this);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 0 is AbsListView.SCROLL_STATE_IDLE. Position and offset are saved only once scrolling
		// stops.
		if (scrollState == 0) {
			scrollPos = mListView.getFirstVisiblePosition();
			View v = mListView.getChildAt(0);
			// An empty list has no child 0, so the offset falls back to 0.
			scrollTop = (v == null) ? 0 : v.getTop();

			Log.d("qjp", "========scrollTop:" + scrollTop + " scrollPos:"
					+ scrollPos);
			mListView.setSelectionFromTop(scrollPos, scrollTop);
		}
	}

	/**
	 * Fetches the list through WLanControl after the password step finishes. Its lock and
	 * isRunFressThread keep one fetch running at a time.
	 */
	class FressBtnThread extends Thread {

		boolean delay = false;

		public FressBtnThread(boolean mDelay) {
			delay = mDelay;
		}

		@Override
		public void run() {
			super.run();
			FressBtnThreadLock = true;
			lightList = WLanControl.GetWLanViwaList(mGatewayID);
			lightList = SysTool.orderViwaInfoList(lightList);

			wifiPlugInfos = ViwaHandle
					.ViwaGetWifiSocketList(ViwaLib.ViwaGetNetMode());

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mlightListAdapter.setLightAdater(lightList, wifiPlugInfos,
							null);
					mListView.setAdapter(mlightListAdapter);
					mlightListAdapter.mNotifyDataSetChanged();
					mListView.setSelectionFromTop(scrollPos, scrollTop);
					// Runs on the UI thread after binding. The refresh button becomes usable again
					// even if the timer is still running.
					isRunFressThread = false;
				}
			});
			// When constructed with true, the lock is held two more seconds before it is released.
			if (delay) {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			FressBtnThreadLock = false;
			// Ends the refresh cycle: closes the dialog, cancels the ScanTask timer and clears
			// isRunFressThread.
			handler.sendEmptyMessage(DISMISS_DIALOG_KILL_TIMER);
		}
	}
}
