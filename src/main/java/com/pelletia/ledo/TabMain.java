/*
 * Hosts the main screen as a TabActivity with scene, device-list and group tabs, switched by a
 * radio group, and reopens the tab saved from the last session. It also watches connectivity and
 * Wi-Fi broadcasts. A repeating Wi-Fi scan prompts the user to configure a smart Wi-Fi device when
 * a matching SSID is joined or seen. Connectivity changes start background threads that move the
 * gateway link between LAN mode (IntraNetModel) and WAN mode (ExtraNetModel with the WLan
 * service). Those threads report through a Handler keyed by the message codes below, which closes
 * the progress dialog and shows toasts. Boolean fields set by short delay threads decide when the
 * receivers act. Receivers and the scan timer are set up in onCreate and released in onDestroy.
 */
package com.pelletia.ledo;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;

import com.selmemex.nikkeiluxxus.R;
import com.pelletia.ledo.CustomInterface.ICallBack;
import com.pelletia.ledo.group.GroupMainView;
import com.pelletia.ledo.scene.SceneMainView;
import com.pelletia.ledo.util.JudgeNetConnection;
import com.pelletia.ledo.util.JudgeNetConnection.ConnectionCall;
import com.pelletia.ledo.util.Parameter;
import com.pelletia.ledo.util.SysTool;
import com.pelletia.ledo.util.TableHistroy;
import com.pelletia.ledo.util.UserEvent;
import com.pelletia.ledo.viwa.lamp.LightListView;
import com.pelletia.ledo.widget.CustomToast;
import com.pelletia.ledo.widget.LampTipDialog;
import com.pelletia.ledo.wifiplug.ConfigWifiPlugActivity;
import com.pelletia.viwa.GateWayInfo;
import com.pelletia.viwa.LightReciver;
import com.pelletia.viwa.MqttInfo;
import com.pelletia.viwa.ViwaHandle;
import com.pelletia.viwa.ViwaLib;
import com.pelletia.viwa.WLanControl;
import com.pelletia.viwa.WLanService;
import com.pelletia.viwa.provider.Viwa;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/*
 * 首界面tab
 */
@SuppressLint("HandlerLeak")
public class TabMain extends TabActivity implements OnCheckedChangeListener {

	/**
	 * Maps each radio button ID to a tab tag. onCheckedChanged calls trim on the looked-up value,
	 * so every button in main_radio needs an entry here.
	 */
	private HashMap<Object, Object> mMapTab = new HashMap<Object, Object>();
	private LinearLayout linearLayout;
	/**
	 * Static, so it holds the TabHost of the most recently created TabMain.
	 */
	public static TabHost tabHost;
	public static final String TAB_SCENE = "Tab_Scene_Model";
	public static final String TAB_DEVICE = "Tab_Device_List";
	public static final String TAB_GROUP = "Tab_Group";
	public RadioGroup mainbtGroup;
	/**
	 * States that mConectionReciver stores in netStatus. HAVE_NET is set first and then usually
	 * replaced by MOB_NO_WIFI or WIFI_NO_MOB. Starting from UNKNOW_NET means the first no-network
	 * change is acted on.
	 */
	private final int UNKNOW_NET = 0;
	private final int WIFI_NO_MOB = 1;
	private final int MOB_NO_WIFI = 2;
	private final int NO_NET = 3;
	private final int HAVE_NET = 4;

	private int netStatus = UNKNOW_NET;
	private mConectionReciver connectionReceiver;
	
	/**
	 * What codes the Handler switches on. onCreate posts the literal 5, which is SET_SWITCH_STATUS
	 * and only breaks.
	 */
	private final int SHOW_DIALOG = 0;
	private final int SWITCH_SUCCESS = 1;
	private final int TURN_ON_WAN = 2;
	private final int NETWORK_WAN_WHETHER_OPEN = 3;
	private final int SWITCH_FAIL = 4;
	private final int SET_SWITCH_STATUS = 5;
	private final int SWITCH_TO_WAN = 6;
	private final int SWITCH_TO_LAN_SUCCESS = 7;
	private final int DELAY_SHOW_NO_NETWORK_DIALOG = 8;
	private final int HAVE_NETWORK_NOT_CONNECT=9;
	
	/**
	 * Codes 11 to 13 are results that judgeOpenWLan passes to its callback, not Handler messages.
	 * Codes 14 and 15 are Handler messages.
	 */
	private final int NOT_CONNECT_SERVER = 11;
	private final int NOT_OPEN_WLAN = 12;
	private final int HAVE_OPEN_WLAN = 13;
	private final int SHOW_SWITCH_WLAN_DIALOG = 14;
	private final int DISMISS_DIALOG = 15;

	/**
	 * Tag of the selected tab. It is saved in onDestroy and read back in onCreate.
	 */
	private String currentTag;

	/**
	 * Set to this activity in onCreate. onDestroy swaps it for the application context only while
	 * it still points at the instance being destroyed, so a newer TabMain keeps its own reference.
	 */
	private static Context mContext;
	private ICallBack inter;
	/**
	 * syncDialog is created once and reused. runThread is true while CloseSyncTipThread counts
	 * timeout toward closeTipTimeout, in one-second ticks.
	 */
	private Dialog syncDialog = null;
	private boolean runThread = false;
	private int timeout = 0;
	private final int closeTipTimeout = 10;

	/**
	 * SSID fragment that matched in WifiReceiver. It is handed to ConfigWifiPlugActivity as
	 * "smart_ap_name".
	 */
	private String appName = "";
	private boolean isPause = false;
	/**
	 * True when the showing prompt was raised because the phone is joined to a device SSID. False
	 * when the SSID was only found in scan results.
	 */
	private boolean isCurrentApp = false;
	/**
	 * Cleared when the user declines the configuration prompt. After that, WifiReceiver does
	 * nothing for the rest of this instance.
	 */
	private boolean allowShowApModeDlg = true;
	/**
	 * Gateway-offline checks run only while this is true. getRidOffOffLineGw holds it false for 5
	 * s after each onResume.
	 */
	private boolean allawOffline = false;
	/**
	 * mConectionReciver ignores every broadcast until StartNetworkListener sets this, 3 s after
	 * onCreate. That includes the connectivity broadcast delivered right at registration.
	 */
	private boolean startNetworkListener = false;
	/**
	 * Set while the gateway list is being scanned for the current gateway.
	 */
	private boolean lockData = false;
	private boolean offline = false;
	/**
	 * True while a LAN or WAN switch runs, so the gateway-offline toast is held back.
	 */
	private boolean notTipOffline = false;

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.table_main_view);
		linearLayout = (LinearLayout) findViewById(R.id.tab_view_background);
		linearLayout.setBackgroundResource(R.drawable.background);
		// Replaces the background set on the line above with the drawable from
		// SysTool.compressResIDToDrawable, so this second call is the one that stays.
		linearLayout.setBackgroundDrawable(SysTool.compressResIDToDrawable(
				this, R.drawable.background));

		// Permits all StrictMode thread operations, so network and disk calls made on the main
		// thread are not flagged. It applies from API 10 up.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll()
					.build();
			StrictMode.setThreadPolicy(policy);
		}
		// Results from LampTipDialog come back to dialogCallBack.
		inter = new dialogCallBack();
		LampTipDialog.setCallBack(inter);

		connectionReceiver = new mConectionReciver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// The connectivity receiver drives the LAN/WAN switching in mConectionReciver.
		this.registerReceiver(this.connectionReceiver, intentFilter);
		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("lightserver.gateway.update");
		mIntentFilter.addAction("download_apk_event");
		mIntentFilter.addAction("lightserver.set.sync.update");
		// Gateway status, APK download and sync-config broadcasts all go to mScanListener.
		registerReceiver(mScanListener, mIntentFilter);// 绑定消息接收
		mContext = this;
		tabHost = getTabHost();

		TabHost.TabSpec spec1 = tabHost.newTabSpec(TAB_SCENE)
				.setIndicator(TAB_SCENE);
		spec1.setContent(new Intent(this, SceneMainView.class)); // 设置显示的内容
		tabHost.addTab(spec1); // 添加Table

		TabHost.TabSpec spec3 = tabHost.newTabSpec(TAB_DEVICE).setIndicator(
				TAB_DEVICE);
		spec3.setContent(new Intent(this, LightListView.class)); // 设置显示的内容
		tabHost.addTab(spec3); // 添加Table

		TabHost.TabSpec spec4 = tabHost.newTabSpec(TAB_GROUP).setIndicator(
				TAB_GROUP);
		spec4.setContent(new Intent(this, GroupMainView.class)); // 设置显示的内容
		tabHost.addTab(spec4); // 添加Table

		mainbtGroup = (RadioGroup) findViewById(R.id.main_radio);
		mainbtGroup.setOnCheckedChangeListener(this);

		tabHost.setOnTabChangedListener(new OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
			}
		});

		mMapTab.put(R.id.btnScene, TAB_SCENE);
		mMapTab.put(R.id.btnDevice, TAB_DEVICE);
		mMapTab.put(R.id.btnGroup, TAB_GROUP);
		// Selecting each tab makes TabHost create its activity. So the device-list and scene
		// activities are started before the saved tab is chosen, even when that tab is group.
		tabHost.setCurrentTabByTag(TAB_DEVICE);
		tabHost.setCurrentTabByTag(TAB_SCENE);
		
		// 取得上一次用户选择的界面
		currentTag = SysTool.getCurrentModeTag(TabMain.this);
		// Any saved tag other than device or scene, including an unknown one, falls through to the
		// group tab. check can fire onCheckedChanged, which also updates currentTag and
		// TableHistroy.historyTab.
		if (currentTag.equals(TAB_DEVICE)) {
			tabHost.setCurrentTabByTag(TAB_DEVICE);
			mainbtGroup.check(R.id.btnDevice);
		} else if (currentTag.equals(TAB_SCENE)) {
			tabHost.setCurrentTabByTag(TAB_SCENE);
			mainbtGroup.check(R.id.btnScene);
		} else {
			tabHost.setCurrentTabByTag(TAB_GROUP);
			mainbtGroup.check(R.id.btnGroup);
		}

		// Loads the picture tables off the main thread.
		GetImageInfoBackground mThread = new GetImageInfoBackground();
		mThread.start();
		handler.sendEmptyMessageDelayed(5, 3000);
		wifiReceiver = new WifiReceiver();
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// Scans once now. startScanWifiTimer repeats the scan, and each result arrives at
		// wifiReceiver as SCAN_RESULTS.
		wifiManager.startScan();
		wifiFilter = new IntentFilter();
		wifiFilter.addAction("newRssi");
		wifiFilter.addAction("wifi_state");
		wifiFilter.addAction("networkInfo");
		// Both the custom actions above and the system Wi-Fi actions lead to the same scan-result
		// check in WifiReceiver.
		wifiFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
		wifiFilter.addAction("android.net.wifi.SCAN_RESULTS");
		wifiFilter.addAction("android.net.wifi.NETWORK_IDS_CHANGED");
		wifiFilter.addAction("android.net.wifi.supplicant.STATE_CHANGE");
		wifiFilter.addAction("android.net.wifi.STATE_CHANGE");
		wifiFilter.addAction("android.net.wifi.RSSI_CHANGED");
		registerReceiver(wifiReceiver, wifiFilter);

		configCallback = new ConfigCallback();
		startScanWifiTimer();
		// Closes any tip activity left over from an earlier instance.
		LampTipDialog.destroyTipActivity();
		StartNetworkListener mStartNetworkListener = new StartNetworkListener();
		mStartNetworkListener.start();
	}

	// 配网提示的回调：确认则进入配网界面，否则不再提示
	class ConfigCallback implements ICallBack {
		private static final long serialVersionUID = 1L;

		@Override
		public void CallBack(Object... result) {
			// result[0] must be a Boolean. True opens the configuration screen; false stops all
			// further prompts.
			if ((Boolean) result[0]) {
				gotoConfigActivity();
			} else {
				allowShowApModeDlg = false;
			}
		}
	}

	/**
	 * Even if the sleep is interrupted, startNetworkListener is still set, only sooner.
	 */
	class StartNetworkListener extends Thread {
		@Override
		public void run() {
			super.run();
			try {
				sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			startNetworkListener = true;
		}
	}
	private WifiReceiver wifiReceiver;
	private WifiManager wifiManager;
	private IntentFilter wifiFilter;
	private ArrayList<ScanResult> wifis;
	private AlertDialog alertDialog;
	private ConfigCallback configCallback;

	private Timer myTimer;
	private MyTask myTask;

	/**
	 * Runs on the Timer's own thread. It only asks for a scan, and the results come back later as
	 * a broadcast.
	 */
	class MyTask extends TimerTask {
		@Override
		public void run() {
			wifiManager.startScan();
		}
	}

	private void startScanWifiTimer() {
		myTimer = new Timer();
		myTask = new MyTask();
		// The first scan runs 1 s after start, then one every 10 s until stopScanWifiTimer.
		myTimer.schedule(myTask, 1000L, 10000L);
	}

	/**
	 * Nulls both fields after cancelling, so calling this again does nothing.
	 */
	private void stopScanWifiTimer() {
		if (myTimer != null) {
			myTimer.cancel();
			myTimer = null;
		}

		if (myTask != null) {
			myTask.cancel();
			myTask = null;
		}
	}

	private void gotoConfigActivity() {
		// In WAN mode the WLan service is stopped before handing over to the configuration screen.
		if (ViwaLib.ViwaGetNetMode() == Parameter.ExtraNetModel) {
			WLanControl.StopWLanService(mContext);
		}
		Intent confgIntent = new Intent();
		confgIntent.putExtra("smart_ap_name", appName);
		confgIntent.setClass(TabMain.this, ConfigWifiPlugActivity.class);
		startActivity(confgIntent);
		// finish ends this activity, so onDestroy unregisters the receivers and stops the scan
		// timer.
		finish();
	}

	class WifiReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Any action registered in wifiFilter passes. Only allowShowApModeDlg can turn the
			// check off.
			if (allowShowApModeDlg
					&& (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)
							|| "newRssi".equals(action)
							|| "wifi_state".equals(action)
							|| "networkInfo".equals(action)
							|| WifiManager.SCAN_RESULTS_AVAILABLE_ACTION
									.equals(action)
							|| WifiManager.NETWORK_IDS_CHANGED_ACTION
									.equals(action)
							|| WifiManager.SUPPLICANT_STATE_CHANGED_ACTION
									.equals(action)
							|| WifiManager.NETWORK_STATE_CHANGED_ACTION
									.equals(action)
							|| WifiManager.RSSI_CHANGED_ACTION.equals(action))) {
				wifis = (ArrayList<ScanResult>) wifiManager.getScanResults();

				// Prompts are considered only while Wi-Fi is connected, even when the scan lists a
				// matching SSID.
				if (wifis != null && SysTool.isWifiConnected(TabMain.this)) {
					String names = "ST_SMART_SOCKET|ST_SMART_WIFI";
					// Yields two names tried in order. For each name, the joined SSID is checked
					// first and then the scan results. Example: joined to "ST_SMART_WIFI_1" with
					// an "ST_SMART_SOCKET" AP in range gives the scan-type prompt for SOCKET
					// before WIFI is checked against the joined SSID.
					String[] ssidNames = names.split("\\|");
					if (ssidNames != null) {
						for (String name : ssidNames) {
							// contains is used, so the quotes that getSSID can add around the name
							// do not stop a match.
							if (wifiManager.getConnectionInfo() != null
									&& wifiManager.getConnectionInfo()
											.getSSID() != null
									&& wifiManager.getConnectionInfo().getSSID()
											.contains(name)) {
								appName = name;
								// A joined-type prompt that is already showing is kept. A showing
								// scan-type prompt is dismissed and replaced.
								if (isCurrentApp && alertDialog != null && alertDialog.isShowing()) {
									return;
								}
								
								if (alertDialog != null && alertDialog.isShowing()) {
									alertDialog.dismiss();
								}
								isCurrentApp = true;
								alertDialog = SysTool.showDialogWithMsgCallback(context, false, false, String.format(getString(R.string.please_config_wifi_device), getString(R.string.smart_wifi_dev)), configCallback);
								alertDialog.show();
								return;
							}
							for (ScanResult r : wifis) {
								// 配网界面正在运行时不弹出需要配网的提示
								if (r.SSID.contains(name)
										&& !SysTool.isRunningActivity(TabMain.this, "ConfigWifiPlugActivity")) {
									appName = name;
									// A scan-type prompt that is already showing is kept. A
									// showing joined-type prompt is dismissed and replaced by a
									// scan-type one.
									if (!isCurrentApp && alertDialog != null && alertDialog.isShowing()) {
										return;
									}
									
									if (alertDialog != null && alertDialog.isShowing()) {
										alertDialog.dismiss();
									}
									isCurrentApp = false;
									alertDialog = SysTool.showDialogWithMsgCallback(context, true, true, String.format(getString(R.string.please_config_wifi_device), getString(R.string.smart_wifi_dev)), configCallback);
									alertDialog.show();
									return;
								}
							}
						}
						// 如果不存在需要配网的设备，则隐藏配网的弹窗
						if (alertDialog != null && alertDialog.isShowing()) {
							alertDialog.dismiss();
						}
					}
				}
			}
		}
	}

	/**
	 * Runs on a worker thread (SwitchWanModeThread) and reports only through handler messages. It
	 * first checks that the server is reachable, then asks for MQTT info for the current gateway.
	 * Status 0 starts the WLan service and switches to ExtraNetModel, status 1 sends TURN_ON_WAN,
	 * any other status sends NETWORK_WAN_WHETHER_OPEN, a null result sends SWITCH_FAIL, and an
	 * unreachable server sends HAVE_NETWORK_NOT_CONNECT.
	 */
	private void SwitchToWan() {
		        notTipOffline = true;
		       final String mGateWayID = SysTool.getCurrentGatewayID(TabMain.this);
				JudgeNetConnection mbb = JudgeNetConnection.getInstance();
				mbb.doConnection("http://api.lighthub.example/message/index.php/api/util/mqtt_request.json?vg_id=0123456789", new ConnectionCall() {
					@Override
					public void onCallback(Object... result) {
				if ((Boolean) result[0]) {
					final MqttInfo mqttInfo = WLanControl.RequestMqttInfo(mGateWayID);
					if (mqttInfo != null) {
						if (mqttInfo.getStatus() == 0) {
							WLanControl.StartWLanService(mContext, mqttInfo);
							try {
								// Gives the WLan service 3 s to start before the net mode changes
								// and the list is fetched.
								Thread.sleep(3000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
				      	ViwaLib.ViwaChangeNetMode(Parameter.ExtraNetModel);
						// The gateway ID must parse as a long here, or a NumberFormatException
						// ends the callback before any message is sent.
						String viwaList = ViwaLib.ViwaGetViwaListWithVgID(Long.parseLong(mGateWayID));
						if (viwaList != null) {
							// "KeyError" means the bridge password is filled in first. If that
							// fails, the password dialog is shown and SWITCH_SUCCESS is left to
							// that dialog's callback.
							if (viwaList.equals("KeyError")) {
								boolean ret = SysTool.fillBridgePassword(TabMain.this, mGateWayID);
								if(!ret){
									handler.sendEmptyMessage(SHOW_SWITCH_WLAN_DIALOG);
									return ;
								}

							}
							}
						
			handler.sendEmptyMessage(SWITCH_SUCCESS);
							} else if (mqttInfo.getStatus() == 1) {
								handler.sendEmptyMessage(TURN_ON_WAN);
							} else {
								handler.sendEmptyMessage(NETWORK_WAN_WHETHER_OPEN);
							}
						} else {
							handler.sendEmptyMessage(SWITCH_FAIL);
						}
					} else {
								handler.sendEmptyMessage(HAVE_NETWORK_NOT_CONNECT);
					}
			}
		}, 8);
	// Releasing the lock here lets a later Wi-Fi change start a new LAN switch. It also lets
	// offline toasts appear again.
	switchToLanModeThreadLock=false;
	notTipOffline = false;
	}

	/**
	 * Created on the main thread, so worker threads use it to touch dialogs and toasts.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_DIALOG:
			if (mProgDialog != null && !mProgDialog.isShowing()) {
				mProgDialog.show();
					}
			break;
					
			// Here the "switch.net.mode" broadcast is sent only when the app is in the foreground.
			// SWITCH_TO_LAN_SUCCESS sends its broadcast every time.
			case SWITCH_SUCCESS:
				if (mProgDialog != null && mProgDialog.isShowing()) {
					mProgDialog.dismiss();
				}
				if (SysTool.isAppOnForeground(TabMain.this)) {
					TabMain.this.sendBroadcast(new Intent(
							"switch.net.mode"));
					CustomToast.showToast(mContext, R.string.switch_wan,
							3000);
				}
			break;
					
			case TURN_ON_WAN:
				if (mProgDialog != null && mProgDialog.isShowing()) {
					mProgDialog.dismiss();
					}
				if (SysTool.isAppOnForeground(TabMain.this)) {
							CustomToast.showToast(mContext, R.string.turn_on_wan,
									3000);
				}
			break;
					
			case NETWORK_WAN_WHETHER_OPEN:
				if (mProgDialog != null && mProgDialog.isShowing()) {
					mProgDialog.dismiss();
				}
				if (SysTool.isAppOnForeground(TabMain.this)) {
					CustomToast.showToast(mContext, R.string.network_wan_whether_open,
							3000);
					}
			break;
			// Shown for 10 s, while the other switch toasts last 3 s.
			case SWITCH_FAIL:
				if (mProgDialog != null && mProgDialog.isShowing()) {
					mProgDialog.dismiss();
				}
				if (SysTool.isAppOnForeground(TabMain.this)) {
					CustomToast.showToast(mContext, R.string.need_open_wlan_mode,
							10000);
				}
			break;
			case SWITCH_TO_WAN:
							// Replaces the stored reference, so onDestroy interrupts only the
							// newest WAN thread.
							switchWLanThread = new SwitchWanModeThread();
							switchWLanThread.start();
			break;
					
			case SWITCH_TO_LAN_SUCCESS:
							if (mProgDialog != null && mProgDialog.isShowing()) {
								// Made cancelable before dismissing, the same way the
								// judgeOpenWLan callbacks handle it.
								mProgDialog.setCancelable(true);
								mProgDialog.dismiss();
							}
							TabMain.this.sendBroadcast(new Intent("switch.net.mode"));
							if (SysTool.isAppOnForeground(TabMain.this)) {
							// The bridge password fill starts only in the foreground. It runs on
							// its own thread because it may do network work.
							FillBridgePasswd mFillBridgePasswd = new FillBridgePasswd();
							mFillBridgePasswd.start();
							CustomToast.showToast(mContext, R.string.switch_lan,
									3000);
					}
			break;
					
				case HAVE_NETWORK_NOT_CONNECT:
						if (mProgDialog != null && mProgDialog.isShowing()) {
							mProgDialog.dismiss();
					}
						if (SysTool.isAppOnForeground(TabMain.this)) {
					CustomToast.showToast(mContext, R.string.have_network_not_connect,
							3000);
				}
					
			break;
			case SHOW_SWITCH_WLAN_DIALOG:
				// The password dialog decides the outcome. True reports a successful switch; false
				// only closes the progress dialog.
				SysTool.SwitchWlanNeedPasswdDialog(TabMain.this, SysTool.getCurrentGatewayID(TabMain.this), new ICallBack() {
				 private static final long serialVersionUID = 1L;

				 @Override
				 public void CallBack(Object... result) {
				 	if ((Boolean) result[0]) {
							handler.sendEmptyMessage(SWITCH_SUCCESS);
					} else {
								handler.sendEmptyMessage(DISMISS_DIALOG);
							}
					}
				 });
						break;
						case DISMISS_DIALOG:
						if (mProgDialog != null && mProgDialog.isShowing()) {
						mProgDialog.dismiss();
			}
			break;
					
			// Both this code and SET_SWITCH_STATUS do nothing beyond the final super call.
			case DELAY_SHOW_NO_NETWORK_DIALOG:
				break;
					
			case SET_SWITCH_STATUS:
				break;
					
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The checked button ID is looked up in mMapTab. The tag it gives is selected and recorded
		// as the history tab.
		String aa = (String) mMapTab.get(checkedId);
		currentTag = aa;
		tabHost.setCurrentTabByTag(aa.trim());
		TableHistroy.historyTab = tabHost.getCurrentTabTag();
	}

	@Override
	protected void onResume() {
		super.onResume();
		isPause = false;
		// Restarts the local server when it is not running, for example after the process was kept
		// but the server stopped.
		if (!ViwaHandle.isRunViwaServer()) {
			SysTool.startServer(TabMain.this);
		}
		MobclickAgent.onResume(this);
		// Each resume holds gateway-offline toasts back for 5 s.
		getRidOffOffLineGw mgetRidOffOffLineGw = new getRidOffOffLineGw();
		mgetRidOffOffLineGw.start();
	}

	/**
	 * Each onResume starts another thread, and they all share allawOffline. With resumes at t=0 s
	 * and t=3 s, the first thread sets the flag true at t=5 s, only 2 s after the second resume.
	 */
	class getRidOffOffLineGw extends Thread {
		@Override
		public void run() {
			super.run();
			allawOffline = false;
			try {
				sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			allawOffline = true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// While paused, offline toasts are held back, though the offline check still runs.
		isPause = true;
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// On recreation from saved state, the provider authority is set to this package before the
		// server is restarted.
		Viwa.setAuthority(getPackageName());
		// SetKeyToGwThread starts the server again 1 s later, then pushes the gateway key after 3
		// more seconds.
		ViwaHandle.stopViwaServer(mContext);
		SetKeyToGwThread thread = new SetKeyToGwThread();
		thread.start();

	}

	class SetKeyToGwThread extends Thread {
		@Override
		public void run() {
			super.run();
			try {
				sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			SysTool.startServer(TabMain.this);
			try {
				sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			String id = SysTool.getCurrentGatewayID(TabMain.this);
			// With no gateway chosen, only the server restart happens.
			if (!id.equals(Parameter.EMPTY_GATEWAY_ID)) {
				ViwaHandle.setPassword(id,
						SysTool.getKeyFromDefaultGateway(TabMain.this, id));
				ViwaHandle.setPasswordIntoDevice(id,
						SysTool.getKeyFromDefaultGateway(TabMain.this, id), 0L);
				// The gateway ID must parse as a long.
				ViwaLib.ViwaAutoDetect(Long.parseLong(id), true);
			}
		}
	}

	private LightReciver mScanListener = new LightReciver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			String gatewayID = SysTool.getCurrentGatewayID(TabMain.this);

			if (action.equals("lightserver.gateway.update")) {
				// Updates inside the post-resume hold-off are ignored whole; offline is not
				// recomputed.
				if (allawOffline) {
					StringBuilder builder = new StringBuilder();
				if (!lockData) {
				ArrayList<GateWayInfo> gateInfos = ViwaHandle.getGateWayList();
				lockData = true;
				offline = false;
				if (gateInfos != null) {
					for (GateWayInfo item : gateInfos) {
					// Only the gateway chosen in settings is checked. A state of 0 is treated as
					// offline, and its ID is added to the toast text.
					if (item.getGateWayID().equals(gatewayID)) {
						if (item.getState() == 0) {
							offline = true;
							builder.append(item.getGateWayID());
						}
					}
				}
						// offline is recomputed on every scan. If the screen is paused or a switch
						// is running, the toast appears on a later update only if the gateway is
						// still offline, at the earliest 5 s after onResume.
						if (!notTipOffline) {
							if (offline && !isPause) {
								CustomToast.showToast(
										TabMain.this,
										getString(R.string.current_gateway)
												+ builder.toString()
												+ getString(R.string.is_offline),
										3000);
								offline=false;
							}
						}
					}
					lockData = false;
				}
			}
			} else if (action.equals("lightserver.set.sync.update")) {
				// The dialog is built on the first sync broadcast and reused after that.
				if (syncDialog == null) {
					syncDialog = SysTool.CreateTipSyncDialog(TabMain.this, syncTipInter, R.string.share_config, true);
				}

				// While the close thread runs, resetting timeout pushes the dismissal back.
				// Example: broadcasts at 0 s and 6 s close the dialog at about 16 s.
				if (runThread) {
					timeout = 0;
				} else {
					syncDialog.show();
					new CloseSyncTipThread().start();
				}
			} else if (action.equals("download_apk_event")) {
				// The download is logged to analytics unless debug mode is on.
				if (!UserEvent.EVENT_DEBUG_MODE) {
					MobclickAgent.onEvent(TabMain.this, "smart_app_download");
				}
			}
		}
	};

	class CloseSyncTipThread extends Thread {
		@Override
		public void run() {
			super.run();
			runThread = true;

			// Sleeps one second per loop until timeout reaches closeTipTimeout (10). Resetting it
			// from the receiver restarts the count.
			do {
				try {
					sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				timeout++;
			} while (timeout < closeTipTimeout);

			// The dialog must be dismissed on the UI thread, so the work is posted there.
			TabMain.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (syncDialog != null && syncDialog.isShowing()) {
						syncDialog.dismiss();
					}
				}
			});

			// Reset after dismissal, so the next sync broadcast shows the dialog and starts a new
			// thread.
			timeout = 0;
			runThread = false;
		}
	}

	private ICallBack syncTipInter = new ICallBack() {
	private static final long serialVersionUID = 1L;

	@Override
	public void CallBack(Object... result) {
			// The callback result is ignored; any callback sends the config.
			new SendConfigThread().start();
		}
	};

	class SendConfigThread extends Thread {
		@Override
		public void run() {
			super.run();
			// Reads the sync data from the database and sends it using the current net mode. It
			// runs off the main thread.
			String data = ViwaHandle.getSyncDataToDatabase(mContext);
			ViwaHandle.ViwaSendAppsConfig(data, ViwaLib.ViwaGetNetMode());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Saves the tab tag so onCreate can reopen that tab next time.
		SysTool.setCurrentModeTag(TabMain.this, currentTag);
		if (mScanListener != null) {
			unregisterReceiver(mScanListener);
			mScanListener = null;
		}
		if (connectionReceiver != null) {
			this.unregisterReceiver(this.connectionReceiver);
			connectionReceiver = null;
		}
		if(wifiReceiver!=null){
			unregisterReceiver(wifiReceiver);
			wifiReceiver=null;
		}
		
		stopScanWifiTimer();
		SysTool.exit(TabMain.this);
		// Interrupting only cuts a sleep short. A SwitchToLanModeThread woken early skips the rest
		// of its 15 s wait and goes straight to the gateway check.
		if (wlanThread!=null) {
			wlanThread.interrupt();
		}
		if (switchWLanThread!=null) {
			switchWLanThread.interrupt();
		}
		if (switchLanThread!=null) {
			switchLanThread.interrupt();
		}
		if (mContext == TabMain.this) {
			mContext = getApplicationContext();
		}
	}
	/**
	 * This returns the last created TabMain, or the application context once that one is destroyed.
	 */
	public static Context getInstance() {
		return mContext;
	}

	/**
	 * Switch progress dialog. It is created by dialogCallBack or the judgeOpenWLan callbacks and
	 * closed by the handler cases.
	 */
	private AlertDialog mProgDialog;

	private class GetImageInfoBackground extends Thread {
		@Override
		public void run() {
			super.run();
			SysTool.initDefaultNativePic();
			SysTool.initPicHashMap();
		}
	};
	public class mConectionReciver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Ignored until StartNetworkListener sets startNetworkListener.
			if (startNetworkListener
					&& intent.getAction().equals(
							ConnectivityManager.CONNECTIVITY_ACTION)) {
				Log.d("qjp", "  ...network change......");
				ConnectivityManager connectMgr = (ConnectivityManager) TabMain.this
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo mobNetInfo = connectMgr
						.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				NetworkInfo wifiNetInfo = connectMgr
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

				// getNetworkInfo returns null for a type the device does not support. So without a
				// mobile radio this receiver only logs.
				if (wifiNetInfo != null && mobNetInfo != null) {
					// Acts only on the change into NO_NET. It broadcasts the change and schedules
					// myRun in 10 s, and myRun shows the tip only if the state is still NO_NET by
					// then.
					if (!mobNetInfo.isConnected() && !wifiNetInfo.isConnected()) {
						Log.d("qjp", "  ...network change......no net1");
						if(netStatus != NO_NET){
							netStatus = NO_NET;
							Intent intent1 = new Intent("change.viwa.update");
							intent1.putExtra(Parameter.DEVICE_BROADCAST, Parameter.HAVE_DEVICE);
							TabMain.this.sendBroadcast(intent1);
							handler.removeCallbacks(myRun);
							handler.postDelayed(myRun, 10000);
						}
					} else {
						// Any connection cancels a pending no-network tip.
						handler.removeCallbacks(myRun);
						if (mobNetInfo.isConnected()
								&& !wifiNetInfo.isConnected()) {
							Log.d("qjp", "  ...network change......mobNetInfo net2");
							// Acts only when the state is not already MOB_NO_WIFI.
							if (netStatus != MOB_NO_WIFI) {
								if(netStatus == NO_NET || netStatus == WIFI_NO_MOB){
									LampTipDialog.destroyTipActivity();
								}
								netStatus = HAVE_NET;
								// A nonzero last WAN result and a non-WAN net mode both lead to a
								// WLan check. If neither applies, the app is already in WAN mode,
								// so it only logs and netStatus stays HAVE_NET.
								if (WLanService.getLastWanConnectResultCode() != 0) {
									if(switchWLanThread != null){
										switchWLanThread.interrupt();
									}
									netStatus = MOB_NO_WIFI;
									LampTipDialog.destroyTipActivity();
										wlanThread = new judgeOpenWLan(
												SysTool.getCurrentGatewayID(TabMain.this),
												new ICallBack() {
													private static final long serialVersionUID = 1L;
													@Override
													public void CallBack(
															Object... result) {
														// Callbacks run on whatever thread doConnection
														// reports on, so the dialog is replaced on the UI
														// thread before SWITCH_TO_WAN is posted.
														if (result != null
																&& ((Integer) result[0] == HAVE_OPEN_WLAN)) {
															TabMain.this
																	.runOnUiThread(new Runnable() {
																		@Override
																		public void run() {
																			if (mProgDialog != null
																					&& mProgDialog
																							.isShowing()) {
																				mProgDialog
																						.setCancelable(true);
																				mProgDialog
																						.dismiss();
																				mProgDialog = null;
																			}
																			mProgDialog = SysTool
																					.CreateDialog(
																							TabMain.this,
																							getString(R.string.switching_wan));
																			mProgDialog
																					.show();
																		}
																	});
															handler.sendEmptyMessage(SWITCH_TO_WAN);
														} else if (result != null
																&& ((Integer) result[0] == NOT_OPEN_WLAN)) {
															handler.sendEmptyMessage(SWITCH_FAIL);
														} else {
															handler.sendEmptyMessage(HAVE_NETWORK_NOT_CONNECT);
														}
													}
												});
										wlanThread.start();
								} else if(ViwaLib.ViwaGetNetMode() != Parameter.ExtraNetModel){
										Log.d("qjp",
												"  ...network change......wifiNetInfo net2");
										if (switchWLanThread != null) {
											switchWLanThread.interrupt();
									}
									netStatus = MOB_NO_WIFI;
									LampTipDialog.destroyTipActivity();
									wlanThread = new judgeOpenWLan(
											SysTool.getCurrentGatewayID(TabMain.this),
											new ICallBack() {
												private static final long serialVersionUID = 1L;
												@Override
												public void CallBack(
														Object... result) {
													if (result != null
															&& ((Integer) result[0] == HAVE_OPEN_WLAN)) {
														TabMain.this
																.runOnUiThread(new Runnable() {
																	@Override
																	public void run() {
																		if (mProgDialog != null
																				&& mProgDialog
																						.isShowing()) {
																			mProgDialog
																					.setCancelable(true);
																			mProgDialog
																					.dismiss();
																			mProgDialog = null;
																		}
																		mProgDialog = SysTool
																				.CreateDialog(
																						TabMain.this,
																						getString(R.string.switching_wan));
																		mProgDialog
																				.show();
																	}
																});
														// Unlike the branch above, the WAN switch here
														// starts after a 1 s delay.
														handler.sendEmptyMessageDelayed(SWITCH_TO_WAN, 1000);
													} else if (result != null
															&& ((Integer) result[0] == NOT_OPEN_WLAN)) {
														handler.sendEmptyMessage(SWITCH_FAIL);
													} else {
														handler.sendEmptyMessage(HAVE_NETWORK_NOT_CONNECT);
													}
												}
											});
									wlanThread.start();
								}else{
									Log.d("qjp",
											"  ...network change......wifiNetInfo net3");
								}
							}
						} else if (wifiNetInfo.isConnected()) {
							if(netStatus == NO_NET){
								Log.d("qjp", "--------------WIFI_NO_MOB dissmiss no_net dialog");
								LampTipDialog.destroyTipActivity();
							}
							netStatus = HAVE_NET;
							Log.d("qjp", "--------------WIFI_NO_MOBs dissmiss no_net dialog");
							if (WLanService.getLastWanConnectResultCode() != 0) {
								Log.d("qjp",
	  											"--------------wifi_no_mob switch auto lan ");
									// The lock stops a second LAN switch from starting while one
									// runs. If it is held, netStatus stays HAVE_NET.
									if(!switchToLanModeThreadLock){
										switchToLanModeThreadLock=true;
										switchLanThread = new SwitchToLanModeThread();
										switchLanThread.start();
										netStatus = WIFI_NO_MOB;
									}
							} else {
								Log.d("qjp",
  											"--------------======1");
								if (netStatus != WIFI_NO_MOB) {
									Log.d("qjp",
  	  											"--------------======2");
									// If a LAN switch already holds the lock, returns with
									// netStatus still HAVE_NET.
									if(switchToLanModeThreadLock){
										return;
									}
									switchToLanModeThreadLock=true;
									switchLanThread = new SwitchToLanModeThread();
									switchLanThread.start();
									
								}
								netStatus = WIFI_NO_MOB;
							}
						}
					}
				}else{
					Log.d("qjp","  ...network change......no net");
				}
			}
		}
	}
	/**
	 * Kept so onDestroy can interrupt the latest thread of each kind.
	 */
	private Thread wlanThread;
	private Thread switchWLanThread,switchLanThread;
	/**
	 * Checks that the server is reachable, then asks for MQTT info for gwID. HAVE_OPEN_WLAN needs
	 * status 0 and a non-empty MQTT host. If RequestMqttInfo returns null, no callback runs at
	 * all, and the dialog and handler are left as they are.
	 */
	class judgeOpenWLan extends Thread {

		String gwID = "";
		ICallBack callBack;

		public judgeOpenWLan(String mgwID, ICallBack callback) {
			gwID = mgwID;
			callBack = callback;
		}

		@Override
		public void run() {
			super.run();
				JudgeNetConnection mbb = JudgeNetConnection.getInstance();
				mbb.doConnection("http://api.lighthub.example/message/index.php/api/util/mqtt_request.json?vg_id=0123456789", new ConnectionCall() {
					@Override
			public void onCallback(Object... result) {
			if ((Boolean) result[0]) {
				final MqttInfo mqttInfo = WLanControl.RequestMqttInfo(gwID);
				if (mqttInfo != null) {
				if (mqttInfo.getStatus() == 0 && mqttInfo.getMqttHost() != null && !mqttInfo.getMqttHost().equals("")) {
							callBack.CallBack(HAVE_OPEN_WLAN);
						} else {
						callBack.CallBack(NOT_OPEN_WLAN);
						}
				}
			} else {
				callBack.CallBack(NOT_CONNECT_SERVER);
					}
				}
			}, 8);
		}
	}

	/* 后台为当前网关填充桥接密码 */
	class FillBridgePasswd extends Thread {
		@Override
		public void run() {
			super.run();
			// Runs on its own thread, started from the SWITCH_TO_LAN_SUCCESS handler case.
			SysTool.fillBridgePassword(TabMain.this,
					SysTool.getCurrentGatewayID(TabMain.this));
		}
	}

	/**
	 * Takes the lock and holds back offline toasts, then waits 15 s. If the gateway is online by
	 * then, it stops the WLan service, switches to IntraNetModel, sets the key and posts
	 * SWITCH_TO_LAN_SUCCESS. Otherwise it starts the WAN switch, and SwitchToWan releases the lock
	 * when it ends.
	 */
	class SwitchToLanModeThread extends Thread {
		@Override
		public void run() {
			super.run();
			switchToLanModeThreadLock=true;
			notTipOffline = true;
			try {
				Thread.sleep(15000);
			} catch (InterruptedException e2) {
				e2.printStackTrace();
			}
			if (SysTool.isGwOnline(TabMain.this)) {
					WLanControl.StopWLanService(mContext);
			ViwaLib.ViwaChangeNetMode(Parameter.IntraNetModel);
			String mGateWayID = SysTool.getCurrentGatewayID(TabMain.this);
			if (!mGateWayID.equals(Parameter.EMPTY_GATEWAY_ID)) {
			long key = SysTool.getKeyFromDefaultGateway(TabMain.this, mGateWayID);
			// A key of 0 is not pushed to the gateway.
			if(key!=0){
				ViwaHandle.setPassword(mGateWayID, key);
				}
			}
				switchToLanModeThreadLock=false;
			handler.sendEmptyMessage(SWITCH_TO_LAN_SUCCESS);
			} else {
					// Any earlier WAN thread is interrupted before a new one replaces it.
					if(switchWLanThread != null){
						switchWLanThread.interrupt();
					}
					switchWLanThread = new SwitchWanModeThread();
					switchWLanThread.start();
			}
		}
	}

	class SwitchWanModeThread extends Thread {
		@Override
		public void run() {
			super.run();
			// Puts SwitchToWan, with its sleeps and network calls, on a worker thread.
			SwitchToWan();
		}
	}
	// 网络状态反弹提示
	Runnable myRun = new Runnable() {
		@Override
		public void run() {
			// After the 10 s delay, the tip opens only if there is still no network. It uses code
			// 40, the same value dialogCallBack checks for exit.
			if(netStatus == NO_NET){
				LampTipDialog.destroyTipActivity();
				LampTipDialog.setMyIntent(40);
				Intent mIntent2 = new Intent();
				mIntent2.setClass(TabMain.this.getBaseContext(), LampTipDialog.class);
				TabMain.this.startActivity(mIntent2);
			}
		}
	};
	/**
	 * Set by the Wi-Fi branch of mConectionReciver and by SwitchToLanModeThread. It is cleared on
	 * the LAN success path and at the end of SwitchToWan.
	 */
	private boolean switchToLanModeThreadLock=false;
	class dialogCallBack implements ICallBack {
		private static final long serialVersionUID = 1L;

		@Override
		public void CallBack(Object... result) {
			// result[0] must be the Intent returned by LampTipDialog. A null Intent is ignored.
			Intent data = (Intent) result[0];
			if (data != null) {
				switch (data.getIntExtra("tip_result", 0)) {
				case 42:
					// For tip code 42, the no-network tip's code 40 exits the app.
					if (data.getIntExtra("lampTip_Callback", 0) == 40) {
						SysTool.exit(TabMain.this);
					}
					break;
                case 43:
					// For tip code 43, code 49 starts a WAN switch after 1 s and code 50 starts a
					// LAN switch, each behind a new progress dialog.
					if (data.getIntExtra("lampTip_Callback", 0) == 49) {
						mProgDialog = SysTool.CreateDialog(
								TabMain.this,
								TabMain.this
								.getString(R.string.switching_wan));
						mProgDialog.show();
						handler.sendEmptyMessageDelayed(SWITCH_TO_WAN, 1000);
					}else if (data.getIntExtra("lampTip_Callback", 0) == 50) {
						mProgDialog = SysTool.CreateDialog(
								TabMain.this,
								TabMain.this
								.getString(R.string.switching_wan));
						mProgDialog.show();
						// This thread is not stored in switchLanThread, so onDestroy does not
						// interrupt it.
						SwitchToLanModeThread mthread = new SwitchToLanModeThread();
							mthread.start();
						}
					break;
				}
			}
		}
	}
}
