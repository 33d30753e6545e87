/*
 * Walks the user through sending home Wi-Fi credentials to a smart plug. On start it lists nearby
 * routers from scan results, minus the plug's own access point, and shows a progress dialog. If
 * the phone is not already on the plug's access point, it adds a network entry for it. A broadcast
 * receiver closes the progress dialog once the connected SSID matches, and a one-second timer
 * closes it after a timeout. Confirming validates the form and sends a WifiPlugConfig plus the
 * plug's BSSID through CbApiAsyncTask. Every exit path stops the Viwa server and returns to
 * SplashActivity.
 */
package com.pelletia.ledo.wifiplug;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.selmemex.nikkeiluxxus.R;
import com.pelletia.ledo.CustomInterface;
import com.pelletia.ledo.SplashActivity;
import com.pelletia.ledo.util.CbApiAsyncTask;
import com.pelletia.ledo.util.SysTool;
import com.pelletia.ledo.widget.CustomToast;
import com.pelletia.viwa.ViwaHandle;
import com.pelletia.viwa.WifiPlugConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The screen listens to its own buttons and to the DHCP/static radio buttons; all widget
 * references are filled once in onCreate.
 */
public class ConfigWifiPlugActivity extends Activity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private WifiManager wifiManager;
	private WifiReceiver wifiReceiver;
	private IntentFilter wifiFilter;
	private ConfigCallback configCallBack; 
	private RadioButton dhcpRadioBtn;
	private RadioButton staticRadioBtn;
	private LinearLayout ipLayout;
	private ArrayList<String> SSIDList;
	private EditText ipEdit, maskEdit, gwEdit, dnsEdit;
	private TextView wifiText, titleView1,wifiPassText;
	private EditText pwText;
	private LinearLayout wifiLinear;
	private DialogCallBack inter;
	private AlertDialog scanResultDialog,configDialog,configAlert;
	/**
	 * Holds the chosen router SSID, or the no_wifi_hotspots text as a marker for "nothing chosen";
	 * setWifiPlugConfig refuses to send while it equals that text.
	 */
	private String currentWifi = "";
	/**
	 * Taken from the "smart_ap_name" extra; it is matched as a substring against the connected
	 * SSID and used to drop the plug's own AP from the router list.
	 */
	private String appWifiName = "";
	private String giveName = "";
	/**
	 * Stays empty until isApMode has returned true, which copies the current BSSID here; it is
	 * sent with the config and saved on success.
	 */
	private String wifiMac = "";
	private CustomInterface.ICallBack configTip;
	/**
	 * Set by WifiReceiver when it unregisters itself, so onDestroy does not unregister it again
	 * (unregistering an unknown receiver throws IllegalArgumentException).
	 */
	private boolean isUnregister = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config_wifi_plug_view);
		wifiLinear = (LinearLayout) findViewById(R.id.config_wifi_select_wifi_ssid);
		wifiLinear.setOnClickListener(this);
		wifiText = (TextView) findViewById(R.id.wifi_plug_select_wifi_ssid_name);
		pwText = (EditText) findViewById(R.id.config_wifi_passwd);

		ipLayout = (LinearLayout) findViewById(R.id.set_wifi_ip_config_layout);
		ipEdit = (EditText) findViewById(R.id.wifi_plug_ipedit);
		maskEdit = (EditText) findViewById(R.id.wifi_plug_maskedit);
		gwEdit = (EditText) findViewById(R.id.wifi_plug_gatewayedit);
		dnsEdit = (EditText) findViewById(R.id.wifi_plug_dnsedit);
		dhcpRadioBtn = (RadioButton) findViewById(R.id.dhcp_radio_button);
		dhcpRadioBtn.setOnCheckedChangeListener(this);
		titleView1=(TextView)findViewById(R.id.set_config_title);
		wifiPassText = (TextView)findViewById(R.id.config_wifi_passwd_text);
		staticRadioBtn = (RadioButton) findViewById(R.id.static_radio_button);
		staticRadioBtn.setOnCheckedChangeListener(this);
		((Button) findViewById(R.id.btn_ok)).setOnClickListener(this);
		((Button) findViewById(R.id.btn_cancel)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.wifi_config_return_btn))
				.setOnClickListener(this);
		appWifiName = this.getIntent().getStringExtra("smart_ap_name");
		giveName =getString(R.string.smart_wifi_dev) ;
		wifiPassText.setText(getString(R.string.wifi_passwd));
		titleView1.setText(String.format(getString(R.string.wifi_product_config_tip), giveName));
		inter = new DialogCallBack();
		// Starts as the marker text; showWifiListData below replaces it with a scanned SSID or
		// leaves the marker.
		currentWifi = getString(R.string.no_wifi_hotspots);
		// This runs before the wifiManager field is set, which works because getWifiSSIDList gets
		// its own WifiManager.
		showWifiListData();
		configTip = new ConfigTipInter();
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		wifiManager.startScan();
		configCallBack = new ConfigCallback();
		// The progress dialog covers the wait for the phone to join the plug's AP; WifiReceiver or
		// MyTask dismisses it.
		mProgress = SysTool.CreateDialog(this, String.format(
				getString(R.string.is_connect_ap), giveName));
		
		
		mProgress.show();
		startTimer();
		// When not already on the plug's AP, a configuration for appWifiName with an empty key is
		// added so the phone can join it.
		if (!isApMode()) {
			WifiConfiguration configuration = SysTool.CreateWifiInfo(
					wifiManager, appWifiName, "", 1);
			SysTool.addNetwork(wifiManager, configuration);
		} 
		initReceiver();
	}

	/**
	 * Returns true only when the connected SSID contains appWifiName and Wi-Fi is reported
	 * connected. contains is used because getSSID may return the name wrapped in double quotes. A
	 * true result also records the BSSID in wifiMac.
	 */
	private boolean isApMode() {
		if (wifiManager.getConnectionInfo() != null) {
			if (wifiManager.getConnectionInfo().getSSID() != null) {
				if (wifiManager.getConnectionInfo().getSSID()
						.contains(appWifiName)&&isWifiConnected(this)) {
					wifiMac = wifiManager.getConnectionInfo().getBSSID();
					return true;
				}
			}
		}
		return false;
	}

	private void initReceiver() {
		wifiReceiver =new WifiReceiver();
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		wifiFilter = new IntentFilter();
		wifiFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		wifiFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		wifiFilter.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION);
		wifiFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		wifiFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		wifiFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
		registerReceiver(wifiReceiver, wifiFilter);
	}

	/**
	 * Only a false argument does anything. The isShowing guard stops dialogs from stacking on
	 * repeated taps. configCallBack opens the system Wi-Fi settings if the user confirms.
	 */
	private void showConfigDialog(boolean isApmode) {
		if (!isApmode) {
			if (configDialog == null || !configDialog.isShowing()) {
				configDialog = SysTool.createConfigWifiDeviceDialogTip(this, true,
						appWifiName, giveName, configCallBack);
				configDialog.show();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			// An empty password is allowed only after the user confirms; ConfigTipInter then runs
			// the same AP-mode check before setWifiPlugConfig.
			if(pwText.getText().toString().equals("")){
				if(configAlert==null || !configAlert.isShowing()){
					configAlert = SysTool.createDialogTip(this,
							getString(R.string.make_sure_enter_password) , configTip);
					configAlert.show();
				}
			}else{
			if (isApMode()) {
				setWifiPlugConfig();
			} else {
				showConfigDialog(false);
			}
			}
			break;
		case R.id.btn_cancel:
			// Cancel also asks for a new scan before leaving, unlike the return button.
			wifiManager.startScan();
			ViwaHandle.stopViwaServer(ConfigWifiPlugActivity.this);
			startSplashActivity();
			finish();
			break;
		case R.id.wifi_config_return_btn:
			ViwaHandle.stopViwaServer(ConfigWifiPlugActivity.this);
			startSplashActivity();
			finish();
			break;
		case R.id.config_wifi_select_wifi_ssid:

			// The list is rebuilt from the latest scan results, then passed to the picker under
			// request code 25.
			showWifiListData();
			Intent intent = new Intent();
			intent.putStringArrayListExtra("SSID_LIST", SSIDList);
			intent.setClass(this, WifiSSIDListActivity.class);
			startActivityForResult(intent, 25);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// data is null when the picker closes without a choice; resultCode is not checked. Any
		// password saved earlier for the chosen SSID is put back into the field.
		if (requestCode == 25 && data != null) {
			currentWifi = data.getStringExtra("SSID");
			wifiText.setText(currentWifi);
			pwText.setText(SysTool.getWifiKey(this,currentWifi));
		}
	}

	/**
	 * Checks run in order: a router must be chosen, then in static mode the IP, mask, gateway and
	 * DNS must each pass isIPFormat. The first failure shows its toast and stops.
	 */
	private void setWifiPlugConfig() {
		if (currentWifi
				.equals(getResources().getString(R.string.no_wifi_hotspots))) {
			CustomToast.showToast(this,
					getResources().getString(R.string.no_wifi_hotspots), 3000);
			return;
		}
		if (!dhcpRadioBtn.isChecked()
				&& (!SysTool.isIPFormat(ipEdit.getText().toString()))) {
			CustomToast.showToast(this,
					getResources().getString(R.string.ip_error), 3000);
			return;
		}

		if (!dhcpRadioBtn.isChecked()
				&& !SysTool.isIPFormat(maskEdit.getText().toString())) {
			CustomToast.showToast(this,
					getResources().getString(R.string.mask_error), 3000);
			return;
		}
		if (!dhcpRadioBtn.isChecked()
				&& !SysTool.isIPFormat(gwEdit.getText().toString())) {
			CustomToast.showToast(this,
					getResources().getString(R.string.route_error), 3000);
			return;
		}
		if (!dhcpRadioBtn.isChecked()
				&& !SysTool.isIPFormat(dnsEdit.getText().toString())) {
			CustomToast.showToast(this,
					getResources().getString(R.string.dns_error), 3000);
			return;
		}
		// All four address fields are copied even in DHCP mode; the dhcp flag below tells the
		// receiving side which applies.
		WifiPlugConfig wpc = new WifiPlugConfig();
		wpc.setIpAddress(ipEdit.getText().toString());
		wpc.setMaskAddress(maskEdit.getText().toString());
		wpc.setGatewayAddress(gwEdit.getText().toString());
		wpc.setDnsAddress(dnsEdit.getText().toString());

		// For example, DHCP checked gives setDhcp(1) and static gives setDhcp(0).
		wpc.setDhcp(dhcpRadioBtn.isChecked() ? 1 : 0);
		wpc.setRoutingSSID(currentWifi);
		wpc.setRoutingPW(pwText.getText().toString());

		CbApiAsyncTask cbApiAsyncTask = new CbApiAsyncTask(this, new CustomInterface.ICallBack() {

			private static final long serialVersionUID = 1L;

			@Override
			public void CallBack(Object... objs) {
				// objs[0] is an Integer result code. 0 means success, 3 shows the wrong-password
				// dialog, and anything else shows a retry toast.
				if (objs != null) {
					// Any earlier result dialog is dismissed first, so at most one is on screen.
					if(scanResultDialog!= null  && scanResultDialog.isShowing()){
						scanResultDialog.dismiss();
						scanResultDialog = null;
					}
					if (((Integer) objs[0]).intValue() == 0) {
						// Only on success are the SSID and password saved as defaults, so the next
						// visit preselects them.
						SysTool.setWifiDefaultName(ConfigWifiPlugActivity.this,currentWifi);
						SysTool.setWifiKey(ConfigWifiPlugActivity.this,currentWifi, pwText.getText().toString());
						// The success dialog's callback is inter (DialogCallBack), which leaves
						// the screen. The wrong-password dialog below has no callback, so the user
						// stays and can retry.
						scanResultDialog = SysTool.showDialogWithMsgCallback(
								ConfigWifiPlugActivity.this,
								false,
								false,
								String.format(getString(R.string.set_wifi_socket_success), giveName),
								inter);
						
						scanResultDialog.show();
						SysTool.setDefaultWifiMac(ConfigWifiPlugActivity.this, wifiMac);

					} else if (((Integer) objs[0]).intValue() == 3){
						scanResultDialog = SysTool.showDialogWithMsgCallback(
								ConfigWifiPlugActivity.this,
								false,
								false,
								String.format(getString(R.string.passwd_not_right), currentWifi, giveName),
								null);
						
						scanResultDialog.show();
					}else {
						CustomToast.showToast(ConfigWifiPlugActivity.this, String
								.format(getString(R.string.set_wifi_socket_fail_retry), getString(R.string.smart_wifi_dev),
										appWifiName), 3000);
					}
				}
			}
		});
		cbApiAsyncTask.ShowDialog(true,
				getString(R.string.setting_wifi_plug));
		// The task shows its own progress dialog and times out after 30000 ms. Its arguments are
		// the command number 33, the config and the plug BSSID.
		cbApiAsyncTask.timeoutHandle(30000);
		cbApiAsyncTask.execute(Integer.valueOf(33), wpc, wifiMac);
	}

	/**
	 * Counts one-second ticks since startTimer; SCAN_TIME_OUT is the tick count at which the
	 * progress dialog is dismissed.
	 */
	private int timeCounter = 0;
	private final int SCAN_TIME_OUT = 35;
	private Timer myTimer;
	private MyTask myTask;
	private AlertDialog mProgress;

	private void startTimer() {
		timeCounter = 0;
		myTimer = new Timer();
		myTask = new MyTask();
		// A delay of 0 and a period of 1000 ms mean the first tick runs at once, so tick 35
		// arrives at about 34 seconds.
		myTimer.schedule(myTask, 0, 1000);
	}

	class MyTask extends TimerTask {
		@Override
		public void run() {
			timeCounter++;
			// Uses >= because the task keeps running after the timeout until stopTimer. Later
			// ticks find the dialog already gone and do nothing.
			if (timeCounter >= SCAN_TIME_OUT) {
				if (mProgress != null && mProgress.isShowing()) {
					mProgress.dismiss();
				}
			}
		}
	}

	/**
	 * Cancels both the Timer thread and the task, then nulls them; it is called from onDestroy.
	 */
	private void stopTimer() {
		if (myTimer != null) {
			myTimer.cancel();
			myTimer = null;
		}
		if (myTask != null) {
			myTask.cancel();
			myTask = null;
		}

	}

	/**
	 * Runs after the user confirms sending with an empty password; it makes the same AP-mode
	 * choice as the OK button.
	 */
	class ConfigTipInter implements CustomInterface.ICallBack {
		private static final long serialVersionUID = 1L;

		@Override
		public void CallBack(Object... objs) {
			if (isApMode()) {
				setWifiPlugConfig();
			} else {
				showConfigDialog(false);
			}
		}
	}

	/**
	 * objs[0] must be a Boolean; true opens the system Wi-Fi settings so the user can join the
	 * plug's AP by hand.
	 */
	class ConfigCallback implements CustomInterface.ICallBack {
		private static final long serialVersionUID = 1L;

		@Override
		public void CallBack(Object... objs) {
			boolean isCancel = (Boolean) objs[0];
			if (isCancel) {
				ConfigWifiPlugActivity.this
						.startActivity(new Intent(
								android.provider.Settings.ACTION_WIFI_SETTINGS));
			}
		}
	}

	private void startSplashActivity() {
		Intent intent=new Intent();
		intent.setClass(this, SplashActivity.class);
		// With CLEAR_TOP, an existing SplashActivity in the task is brought forward and the
		// activities above it are removed.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * Unchecked events are ignored, so the static-IP fields show only when the static button
	 * becomes checked and hide when DHCP becomes checked.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.dhcp_radio_button:
			if (isChecked) {
				ipLayout.setVisibility(View.GONE);
			}
			break;
		case R.id.static_radio_button:
			if (isChecked) {
				ipLayout.setVisibility(View.VISIBLE);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Selects the saved default SSID if it is in the scan list, otherwise the first entry. For
	 * example, with list [A, B], a default of B selects B, while a default of C, or none, selects
	 * A. An empty list gets the marker text as its only entry.
	 */
	private void showWifiListData() {
		SSIDList = getWifiSSIDList();
		if (SSIDList == null || SSIDList.size() == 0) {
			SSIDList.add(getString(R.string.no_wifi_hotspots));
			wifiText.setText(SSIDList.get(0));
			currentWifi = SSIDList.get(0);
			
		} else {
			String dfWifi = SysTool.getWifiDefaultName(this);
			if (!dfWifi.equals("")) {

				int index = SSIDList.indexOf(dfWifi);
				if (index == -1) {
					wifiText.setText(SSIDList.get(0));
					currentWifi = SSIDList.get(0);
					
				} else {
					wifiText.setText(SSIDList.get(index));
					currentWifi = SSIDList.get(index);
				}
			} else {
				wifiText.setText(SSIDList.get(0));
				currentWifi = SSIDList.get(0);
			}
			// A saved password is restored only when a real SSID was selected.
			pwText.setText(SysTool.getWifiKey(this,currentWifi));

		}

	}

	/**
	 * Reads the TYPE_WIFI NetworkInfo; a null context or null info gives false.
	 */
	private boolean isWifiConnected(Context context) {
			if (context != null) {
				ConnectivityManager mConnectivityManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo mWiFiNetworkInfo = mConnectivityManager
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (mWiFiNetworkInfo != null) {
					return mWiFiNetworkInfo.isConnected();
				}
			}
			return false;
		}
	/**
	 * Any SSID containing appWifiName is skipped, so the plug's AP is never offered as a router.
	 * Entries are not deduplicated, so an SSID heard from several access points appears once per
	 * scan result.
	 */
	private ArrayList<String> getWifiSSIDList(){
		ArrayList<String> SSIDList = new ArrayList<String>();
		WifiManager wifiManager = (WifiManager) ConfigWifiPlugActivity.this.getSystemService(Context.WIFI_SERVICE);
		List<ScanResult> tempList= wifiManager.getScanResults();
		if (tempList != null) {
			Iterator<ScanResult> iterator = tempList.iterator();
			ScanResult next = null;
			while (iterator.hasNext()) {
				next = iterator.next();
				if (!next.SSID.contains(appWifiName)) {
					SSIDList.add(next.SSID);
				}
			}
		}
		return SSIDList;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Skips unregistering when WifiReceiver has already unregistered itself after connecting.
		if(isUnregister==false){
		unregisterReceiver(wifiReceiver);
		wifiReceiver=null;
	}
		stopTimer();
		if (mProgress != null && mProgress.isShowing()) mProgress.dismiss();
		if (configDialog != null && configDialog.isShowing()) configDialog.dismiss();
		if (configAlert != null && configAlert.isShowing()) configAlert.dismiss();
		if (scanResultDialog != null && scanResultDialog.isShowing()) scanResultDialog.dismiss();
	}

	/**
	 * When any listed Wi-Fi broadcast arrives and the connected SSID contains appWifiName while
	 * the progress dialog shows, it dismisses the dialog and unregisters itself. Unlike isApMode,
	 * it does not check that Wi-Fi is connected.
	 */
	class WifiReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)
					|| WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)
					|| WifiManager.NETWORK_IDS_CHANGED_ACTION.equals(action)
					|| WifiManager.SUPPLICANT_STATE_CHANGED_ACTION
							.equals(action)
					|| WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)
					|| WifiManager.RSSI_CHANGED_ACTION.equals(action)) {
				if (wifiManager.getConnectionInfo() != null) {
					if (wifiManager.getConnectionInfo().getSSID() != null) {
						if (wifiManager.getConnectionInfo().getSSID()
								.contains(appWifiName)) {

							if (mProgress != null && mProgress.isShowing()) {
								mProgress.dismiss();
								isUnregister =true;
								unregisterReceiver(wifiReceiver);
								wifiReceiver=null;
								return;

							}
						}
					}
				}
			}
		}
	}

	/**
	 * Callback for the success dialog: stops the Viwa server and returns to SplashActivity.
	 */
	class DialogCallBack implements CustomInterface.ICallBack {
		private static final long serialVersionUID = 1L;

		@Override
		public void CallBack(Object... objs) {
			ViwaHandle.stopViwaServer(ConfigWifiPlugActivity.this);
			startSplashActivity();
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handled like the return button, then still passed on to the default handler.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ViwaHandle.stopViwaServer(ConfigWifiPlugActivity.this);
			startSplashActivity();
			finish();
			
		}

		return super.onKeyDown(keyCode, event);
	}
}
