/*
 * Settings screen for a lamp gateway: a list of rows, most of which open a dialog or activity only
 * while the library reports intranet (local) mode and otherwise show a refusal alert. Tapping the
 * control-mode row shows a progress dialog and starts a one-second timer whose second tick posts
 * SWITCH_NOW to the main-thread handler, which starts SwitchModeThread to move between local and
 * internet mode; the thread reports back through the handler's result codes, which stop the timer,
 * dismiss the dialog and toast. On success the thread broadcasts "switch.net.mode", which this
 * activity's own receiver uses to refresh the mode label. onResume refreshes the feedback reply
 * badge and the app store badge, fetching the remote version on a worker thread until one is
 * known. The affiliate row checks for master lamps and clears affiliations on a thread that polls
 * until none remain.
 */
package com.pelletia.ledo.setting;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selmemex.nikkeiluxxus.R;
import com.pelletia.ledo.CustomInterface;
import com.pelletia.ledo.guid.GuidBasicActivity;
import com.pelletia.ledo.update.OptionUpdateDialog;
import com.pelletia.ledo.util.Parameter;
import com.pelletia.ledo.util.SysTool;
import com.pelletia.ledo.util.UserEvent;
import com.pelletia.ledo.widget.CustomToast;
import com.pelletia.viwa.AppStoreActivity;
import com.pelletia.viwa.LampInfo;
import com.pelletia.viwa.MqttInfo;
import com.pelletia.viwa.ViwaHandle;
import com.pelletia.viwa.ViwaInfo;
import com.pelletia.viwa.ViwaLib;
import com.pelletia.viwa.WLanControl;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.ConversationActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SettingActivity extends GuidBasicActivity implements
		View.OnClickListener {
	private ImageView newAppImg;
	private RelativeLayout feedbackTip;
	private TextView feedbackNew;
	private FeedbackAgent agent;
	private Conversation conversation;
	private ImageButton returnBtn;
	private TextView switchText;
	private String mGateWayID;
	/**
	 * Shared by the mode switch and the affiliate reset: SHOW_DIALOG and createAffiDialog each
	 * replace it with a new dialog, and later dismiss calls act on whichever dialog was stored
	 * last.
	 */
	private AlertDialog mProgress;
	/**
	 * Counts ScanTask ticks; startTimer and stopTimer reset it to 0 so each switch attempt starts
	 * counting afresh.
	 */
	private int mTimeOut = 0;
	private Timer mScanTimer;
	private ScanTask mScanTask = null;
	/**
	 * Message codes for the handler; SHOW_DIALOG and SWITCH_NOW drive a switch forward, and the
	 * rest are results posted by SwitchModeThread.
	 */
	private final int SHOW_DIALOG = 0;
	private final int SWITCH_LAN_SUCCESS = 1;
	private final int SWITCH_INTERNET_SUCCESS = 2;
	private final int TURN_ON_WAN = 3;
	private final int SWITCH_LAN_FAIL = 4;
	private final int NETWORK_WAN_WHETHER_OPEN = 5;
	private final int SWITCH_FAIL = 6;
	private final int SWITCH_NOW = 7;
	
	private IntentFilter switchFilter;
	private SwitchNetReceiver switchNetReceiver;
	
	/**
	 * Written by GetAppStoreVersion on a worker thread and read on the UI thread; an empty
	 * appStoreVer means no version has been fetched yet, so onResume starts another fetch.
	 */
	private boolean isHaveNewVersion = false;
	private String appStoreVer = "";
	/**
	 * True only while SwitchModeThread runs, so switchMode ignores taps during a switch.
	 */
	private boolean lockSwitchMode = false;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_main_view);    
		newAppImg = (ImageView) findViewById(R.id.setting_main_app_store_logo);
		
		LinearLayout ll = null;
		
		ll =(LinearLayout) findViewById(R.id.setting_main_select_gateway);
        ll.setOnClickListener(this);
        ll = (LinearLayout)findViewById(R.id.setting_main_network_setting);
        ll.setOnClickListener(this);
        ll = (LinearLayout)findViewById(R.id.setting_main_add_device);
        ll.setOnClickListener(this);
        ll = (LinearLayout)findViewById(R.id.setting_main_look_signal); 
        ll.setOnClickListener(this);
        ll = (LinearLayout)findViewById(R.id.setting_main_change_password);
        ll.setOnClickListener(this);
        ll = (LinearLayout)findViewById(R.id.setting_main_control_mode);
        ll.setOnClickListener(this);
        ll = (LinearLayout)findViewById(R.id.setting_main_sync_configuration);
        ll.setOnClickListener(this);
        ll = (LinearLayout)findViewById(R.id.setting_main_upgrade);
        ll.setOnClickListener(this);
        ll = (LinearLayout)findViewById(R.id.setting_main_app_store);
        ll.setOnClickListener(this);
        ll = (LinearLayout)findViewById(R.id.setting_main_feedback);
        ll.setOnClickListener(this);
        ll = (LinearLayout)findViewById(R.id.setting_main_about);
        ll.setOnClickListener(this);
        ll = (LinearLayout)findViewById(R.id.setting_main_exit);
        ll.setOnClickListener(this);
        ll = (LinearLayout)findViewById(R.id.setting_main_affi);
        ll.setOnClickListener(this);
        
        TextView text = (TextView)findViewById(R.id.setting_title);
        SysTool.setTextFontStyle(SettingActivity.this, text, "AvenirNextLTPro-Bold.otf");
        
        text = (TextView)findViewById(R.id.txt_select_gateway);
        SysTool.setTextFontStyle(SettingActivity.this, text, "AvenirNextLTPro-Regular.otf");
        
        text = (TextView)findViewById(R.id.txt_set_ip);
        SysTool.setTextFontStyle(SettingActivity.this, text, "AvenirNextLTPro-Regular.otf");
        
        text = (TextView)findViewById(R.id.txt_add_device);
        SysTool.setTextFontStyle(SettingActivity.this, text, "AvenirNextLTPro-Regular.otf");
        
        text = (TextView)findViewById(R.id.txt_signal);
        SysTool.setTextFontStyle(SettingActivity.this, text, "AvenirNextLTPro-Regular.otf");
        
        text = (TextView)findViewById(R.id.txt_passwd);
        SysTool.setTextFontStyle(SettingActivity.this, text, "AvenirNextLTPro-Regular.otf");
        
        text = (TextView)findViewById(R.id.setting_main_control_mode_text);
        SysTool.setTextFontStyle(SettingActivity.this, text, "AvenirNextLTPro-Regular.otf");
        
        text = (TextView)findViewById(R.id.txt_sync);
        SysTool.setTextFontStyle(SettingActivity.this, text, "AvenirNextLTPro-Regular.otf");
        
        text = (TextView)findViewById(R.id.txt_upgrade);
        SysTool.setTextFontStyle(SettingActivity.this, text, "AvenirNextLTPro-Regular.otf");
        
        text = (TextView)findViewById(R.id.txt_store);
        SysTool.setTextFontStyle(SettingActivity.this, text, "AvenirNextLTPro-Regular.otf");
        
        text = (TextView)findViewById(R.id.txt_feedback);
        SysTool.setTextFontStyle(SettingActivity.this, text, "AvenirNextLTPro-Regular.otf");
        
        text = (TextView)findViewById(R.id.txt_exit);
        SysTool.setTextFontStyle(SettingActivity.this, text, "AvenirNextLTPro-Regular.otf");
        
        feedbackTip = (RelativeLayout) findViewById(R.id.feedback_tip);
        feedbackNew = (TextView) findViewById(R.id.circle_count);
        SysTool.setTextFontStyle(SettingActivity.this, feedbackNew,
				"AvenirNextLTPro-Regular.otf");
        
        // Registered here and unregistered in onDestroy, so the label follows mode changes for the
        // whole life of the activity.
        switchNetReceiver = new SwitchNetReceiver();
		switchFilter = new IntentFilter();
		switchFilter.addAction("switch.net.mode");
		registerReceiver(switchNetReceiver, switchFilter);
        
        switchText = (TextView)findViewById(R.id.setting_main_control_mode_text);
        
        returnBtn = (ImageButton) findViewById(R.id.setting_return);
		returnBtn.setOnClickListener(this);
        
        StringBuilder switchNetMode = new StringBuilder();
        switchNetMode.append(getResources().getString(R.string.network_mode));
        // The label is the mode prefix plus the local or internet name, chosen by comparing the
        // library's current mode with IntraNetModel; the handler and receiver rebuild it the same
        // way.
        switchNetMode.append((ViwaLib.ViwaGetNetMode() == Parameter.IntraNetModel)?getResources().getString(R.string.locale_mode):getResources().getString(R.string.internet_mode));
        
        // Created up front so the non-null check in the SHOW_DIALOG case passes on the first
        // switch.
        mProgress = SysTool.CreateDialog(SettingActivity.this,new StringBuilder(String.valueOf(getString(R.string.switch_mode))).append("...").toString());
        switchText.setText(switchNetMode.toString());
        
        // Gateway used by the switch and affiliate threads; onResume reads it again in case
        // another gateway was selected meanwhile.
        mGateWayID = SysTool.getCurrentGatewayID(this);
        
        agent = new FeedbackAgent(this);
		// The default conversation is kept so onResume can count new replies in it.
		conversation = agent.getDefaultConversation();
	}

	/**
	 * Created while the activity is constructed on the main thread, so messages posted from the
	 * timer and worker threads are handled on the UI thread, where the dialog and views may be
	 * touched.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {			
			switch (msg.what){
			case SHOW_DIALOG:
				// Only a dialog that isn't already showing is replaced, so a repeated tap never
				// stacks a second dialog over the first.
				if(mProgress != null && !mProgress.isShowing()){
					mProgress = SysTool.CreateDialog(SettingActivity.this,new StringBuilder(String.valueOf(getString(R.string.switch_mode))).append("...").toString());
					mProgress.show();
				}
				break;
			case SWITCH_LAN_SUCCESS:
				// Every result case dismisses the dialog and stops the timer, so the next tap on
				// the mode row starts from a clean state.
				if(mProgress != null && mProgress.isShowing())
					mProgress.dismiss();
				stopTimer();
				CustomToast.showToast(SettingActivity.this, R.string.switch_lan, 3000);
				StringBuilder switchNetMode = new StringBuilder();
		        switchNetMode.append(getResources().getString(R.string.network_mode));
		        switchNetMode.append((ViwaLib.ViwaGetNetMode() == Parameter.IntraNetModel)?getResources().getString(R.string.locale_mode):getResources().getString(R.string.internet_mode));
				switchText.setText(switchNetMode.toString());
				break;
			case SWITCH_INTERNET_SUCCESS:
				if(mProgress != null && mProgress.isShowing())
					mProgress.dismiss();
				stopTimer();
				switchNetMode = new StringBuilder();
		        switchNetMode.append(getResources().getString(R.string.network_mode));
		        switchNetMode.append((ViwaLib.ViwaGetNetMode() == Parameter.IntraNetModel)?getResources().getString(R.string.locale_mode):getResources().getString(R.string.internet_mode));
				switchText.setText(switchNetMode.toString());
				CustomToast.showToast(SettingActivity.this, R.string.switch_wan, 3000);
				break;
			case TURN_ON_WAN:
				if(mProgress != null && mProgress.isShowing())
					mProgress.dismiss();
				stopTimer();
				CustomToast.showToast(SettingActivity.this, R.string.turn_on_wan, 3000);
				break;
			case SWITCH_LAN_FAIL:
				if(mProgress != null && mProgress.isShowing())
					mProgress.dismiss();
				stopTimer();
				CustomToast.showToast(SettingActivity.this, R.string.can_not_find_bridge_local_network, 3000);
				break;	
			case NETWORK_WAN_WHETHER_OPEN:
				if(mProgress != null && mProgress.isShowing())
					mProgress.dismiss();
				stopTimer();
				CustomToast.showToast(SettingActivity.this, R.string.network_wan_whether_open, 3000);
				break;
			case SWITCH_FAIL:
				if(mProgress != null && mProgress.isShowing())
					mProgress.dismiss();
				stopTimer();
				CustomToast.showToast(SettingActivity.this, R.string.switch_fail, 3000);
				break;
			case SWITCH_NOW:
				// The timer is left running here; ScanTask posts SWITCH_NOW only on its second
				// tick, so later ticks do nothing until a result case calls stopTimer.
				SwitchModeThread thread = new SwitchModeThread();
				thread.start();
				break;
			}
			super.handleMessage(msg);
		}	
	};
	
	@Override
	public void onClick(View v) {
		Intent mIntent = new Intent();
		switch (v.getId()) {
		case R.id.setting_return:
			finish();
			break;
		case R.id.setting_main_select_gateway:
			mIntent.setClass(SettingActivity.this, OpitionSelectDialog.class);
			startActivity(mIntent);
			break;
		case R.id.setting_main_network_setting:
			// Network setup, adding devices, signal, password, sync, upgrade and affiliate reset
			// all talk to the gateway directly and are refused with an alert in internet mode.
			if(ViwaLib.ViwaGetNetMode() == Parameter.IntraNetModel){
				mIntent.setClass(SettingActivity.this, OpitionIPSetDialog.class);
				startActivity(mIntent);
			}else SysTool.showAlertDialog(SettingActivity.this, R.string.wan_set_network_not_allow);
			break;
		case R.id.setting_main_add_device:
			if(ViwaLib.ViwaGetNetMode() == Parameter.IntraNetModel){
				mIntent.setClass(SettingActivity.this, OpitionAddDialog.class);
				startActivity(mIntent);
			}else SysTool.showAlertDialog(SettingActivity.this, R.string.wan_add_device_not_allow);
			break;
		case R.id.setting_main_look_signal:
			if(ViwaLib.ViwaGetNetMode() == Parameter.IntraNetModel){
				mIntent.setClass(SettingActivity.this, OpitionRssiDialog.class);
				startActivity(mIntent);
			}else SysTool.showAlertDialog(SettingActivity.this, R.string.wan_get_rssi_not_allow);
			break;
		case R.id.setting_main_change_password:
			if(ViwaLib.ViwaGetNetMode() == Parameter.IntraNetModel){
				mIntent.setClass(SettingActivity.this, OpitionPasswdDialog.class);
				startActivity(mIntent);
			}else SysTool.showAlertDialog(SettingActivity.this, R.string.wan_set_password_not_allow);
			break;
		case R.id.setting_main_control_mode:
			switchMode();
			break;
		case R.id.setting_main_sync_configuration:
			if(ViwaLib.ViwaGetNetMode() == Parameter.IntraNetModel){
                // Sync is also refused without Wi-Fi, and otherwise runs only after the user
                // confirms in the custom dialog.
                if (SysTool.isWifiConnected(this)) {
                    SysTool.createCustomDialogUnTip(SettingActivity.this, getString(R.string.want_to_sync), new CustomInterface.ICallBack() {
                        private static final long serialVersionUID = 1L;
                        @Override
                        public void CallBack(Object... result) {
                            startActivity(new Intent().setClass(SettingActivity.this, SyncActivity.class));
                        }
                    }).show();
                } else {
                    SysTool.showAlertDialog(SettingActivity.this, R.string.turn_on_wifi_and_try);
                }
			}else SysTool.showAlertDialog(SettingActivity.this, R.string.wan_sync_not_allow);
			break;
		
		case R.id.setting_main_upgrade:
			if(ViwaLib.ViwaGetNetMode() == Parameter.IntraNetModel){
				mIntent.setClass(SettingActivity.this, OptionUpdateDialog.class);
				startActivity(mIntent);
			}else SysTool.showAlertDialog(SettingActivity.this, R.string.wan_update_not_allow);
			break;
		case R.id.setting_main_app_store:
			// The fetched remote version is passed on only when onResume or GetAppStoreVersion
			// found it newer than the local one.
			if(isHaveNewVersion ){
				AppStoreActivity.updateAppStoreVerion(SettingActivity.this, appStoreVer);
			}
			// The analytics event is skipped in debug mode so test taps are not counted.
			if(!UserEvent.EVENT_DEBUG_MODE){
				MobclickAgent.onEvent(SettingActivity.this,"smart_app_enter");
			}
			mIntent.setClass(SettingActivity.this, AppStoreActivity.class);
			mIntent.putExtra("show_in_app_store", false);
			startActivity(mIntent);
			break;
		case R.id.setting_main_affi:
			if(ViwaLib.ViwaGetNetMode() == Parameter.IntraNetModel){
				if(haveAffiLamp()){
					createAffiDialog();
				}else{
					SysTool.showAlertDialog(SettingActivity.this, R.string.have_no_affi_dev);
				}
			}else SysTool.showAlertDialog(SettingActivity.this, R.string.wan_affi_not_allow);
			break;
		case R.id.setting_main_feedback:
			FeedbackAgent agent = new FeedbackAgent(this);
			// Syncs the feedback conversation before opening the conversation screen.
			agent.sync();
			Intent intent = new Intent();
			intent.setClass(SettingActivity.this, ConversationActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			break;
		case R.id.setting_main_about:
			mIntent.setClass(SettingActivity.this, OpitionAboutDialog.class);
			startActivity(mIntent);
			break;
		case R.id.setting_main_exit:
			SysTool.wantToExit(SettingActivity.this);
			
			break;
		}
	}
	
	/**
	 * Turns on auto-detect and requests affiliate data for the current gateway, then scans the
	 * device list: true as soon as a lamp of type 25, 26 or 27 reports master "01", and false for
	 * a null list or when none matches. Called from onClick on the UI thread and once per second
	 * from closeAffiThread.
	 */
	private boolean haveAffiLamp(){
		ViwaHandle.SetViwaAutoDetect(mGateWayID, true);
		ViwaHandle.ViwaGetAffiliate(mGateWayID);
		ArrayList<ViwaInfo> arrList = ViwaHandle.getViwaListDirect(mGateWayID);
		if(arrList != null){
			int type = 0;
			for(ViwaInfo viwaInfo:arrList){
				type = viwaInfo.getViwaType();
				// lamp device types that can act as an affiliate master
				if(type == 26 || type == 25 || type == 27){
					LampInfo sinfo = (LampInfo) viwaInfo;
					if(sinfo.getLampMaster().equals("01")){
						return true;
					}
				}
			}
			return false;
		}
		return false;
	}
	
	private void createAffiDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
		builder.setMessage(R.string.option_reset_affi)
		.setTitle(R.string.tips)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {  
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// The progress dialog is replaced with the reset message; closeAffiThread
				// dismisses whatever mProgress holds when it finishes.
				mProgress = SysTool.CreateDialog(SettingActivity.this,getString(R.string.reset_affi_now));
				mProgress.show();
				closeAffiThread thread = new closeAffiThread();
				thread.start();
			}
		})
		.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) { 	}
			});
		builder.create();
		builder.show();
	}

	/**
	 * stopTimer runs before startTimer so a second tap cancels the old timer instead of leaving
	 * two timers ticking. With delay 0 and period 1000 ms, tick 1 comes at once and tick 2 about 1
	 * s after the tap, so SWITCH_NOW arrives about a second later.
	 */
	private void switchMode(){
		if(!lockSwitchMode){
			handler.sendEmptyMessage(SHOW_DIALOG);
			stopTimer();
			startTimer();
		}
	}
	
	private void startTimer() {
		mTimeOut = 0;
		// A new daemon Timer is needed on each start because a cancelled Timer cannot schedule
		// again, and a daemon thread does not keep the process alive.
		mScanTimer = new Timer(true);
		mScanTask = new ScanTask();
		mScanTimer.schedule(mScanTask, 0, 1 * 1000);
	}
	
	private void stopTimer() {
		if(mScanTimer != null)
			mScanTimer.cancel();
		if (mScanTask != null)
			mScanTask.cancel();
		mTimeOut = 0;
	}
	
	/**
	 * An empty remote version gives false and an empty local one gives true; otherwise both are
	 * parsed as integers, e.g. local "3" and remote "5" give true and "5" and "5" give false. A
	 * non-numeric string throws NumberFormatException.
	 */
	private boolean comparableVersion(String localVer,String htmlVer){
		if(htmlVer.equals(""))return false;
		if(localVer.equals("")){
			return true;
		}else{
			if(Integer.parseInt(localVer) < Integer.parseInt(htmlVer))
				return true;
			else return false;
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
        // The badge shows the count of new replies only when it is above zero and is hidden
        // otherwise.
        int count = SysTool.feedBackNewReplyCount(this, conversation.getReplyList());
        if (count > 0) {
        	feedbackTip.setVisibility(View.VISIBLE);
        	feedbackNew.setText("" + count);
        } else {
        	feedbackTip.setVisibility(View.GONE);
        }
        mGateWayID = SysTool.getCurrentGatewayID(this);
      	// Once a remote version is known, only the local version is read again, since it can
      	// change after a visit to the store; until then a fetch thread is started on each resume.
      	if(!appStoreVer.equals("")){
      		if(comparableVersion(AppStoreActivity.getLocalAppStoreVerion(SettingActivity.this),appStoreVer))
            	newAppImg.setVisibility(View.VISIBLE);
            else 
            	newAppImg.setVisibility(View.GONE);
      	}else{
      		GetAppStoreVersion thread = new GetAppStoreVersion(AppStoreActivity.getLocalAppStoreVerion(SettingActivity.this));
      		thread.start();
      	}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (switchNetReceiver != null){
			unregisterReceiver(switchNetReceiver);
			// Set to null so a second pass through this method does not unregister the receiver
			// twice.
			switchNetReceiver = null;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// finish is called and the key still passes to super, which handles back as usual.
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	class SwitchModeThread extends Thread{
		@Override
		public void run() {
			super.run();
			// The lock is set only once the thread runs, after SWITCH_NOW is handled, and is
			// cleared at the end of run on every branch that returns normally.
			lockSwitchMode = true;
			// The mode before the switch; the loop below watches for the library's mode to move
			// away from it.
			int recordMode = ViwaLib.ViwaGetNetMode();
			Intent mIntent_send = new Intent("switch.net.mode");  
			if(ViwaLib.ViwaGetNetMode() == Parameter.IntraNetModel){
				// In intranet mode the gateway's MQTT info decides the path: status 0 starts the
				// WLan service, status 1 or no info posts TURN_ON_WAN, and any other status posts
				// NETWORK_WAN_WHETHER_OPEN.
				MqttInfo mqttInfo = WLanControl.RequestMqttInfo(mGateWayID);
				if(mqttInfo != null){
					if(mqttInfo.getStatus() == 0){
						WLanControl.StartWLanService(SettingActivity.this,mqttInfo);
						// Polls every 500 ms until the net mode differs from recordMode, for at
						// most 120 polls (about a minute), then reports SWITCH_FAIL.
						// An interrupt is only logged, and polling goes on.
						int polls = 0;
						while(recordMode == ViwaLib.ViwaGetNetMode() && polls < 120){
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							polls++;
						}
						// The mode is read once more after polling; if it still matches
						// recordMode, the WLan service is stopped again so it does not stay
						// running after a failed switch.
						if(recordMode == ViwaLib.ViwaGetNetMode()){
							WLanControl.StopWLanService(SettingActivity.this);
							handler.sendEmptyMessage(SWITCH_FAIL);
						}else{
						// Sets the internet mode explicitly once the change is seen, then
						// broadcasts NET_MODE so receivers, this activity's included, refresh.
						ViwaLib.ViwaChangeNetMode(Parameter.ExtraNetModel);
						handler.sendEmptyMessage(SWITCH_INTERNET_SUCCESS);
						mIntent_send.putExtra("NET_MODE", Parameter.ExtraNetModel);
						sendBroadcast(mIntent_send);
						}
					}else if(mqttInfo.getStatus() == 1){
						handler.sendEmptyMessage(TURN_ON_WAN);
					}else{
						handler.sendEmptyMessage(NETWORK_WAN_WHETHER_OPEN);
					}
				}else{
					handler.sendEmptyMessage(TURN_ON_WAN);
				}
			}else{
				// Going back to local mode needs both Wi-Fi and a reachable gateway; either
				// missing posts SWITCH_LAN_FAIL and leaves the mode as it was.
				if(SysTool.isWifiConnected(SettingActivity.this)){
					if(SysTool.isGwOnline(SettingActivity.this)){
						// The WLan service is stopped before the mode is set to intranet.
						WLanControl.StopWLanService(SettingActivity.this);
						ViwaLib.ViwaChangeNetMode(Parameter.IntraNetModel);
						handler.sendEmptyMessage(SWITCH_LAN_SUCCESS);
						mIntent_send.putExtra("NET_MODE", Parameter.IntraNetModel);
						sendBroadcast(mIntent_send);
					}else{
						handler.sendEmptyMessage(SWITCH_LAN_FAIL);
					}
				}else{
					handler.sendEmptyMessage(SWITCH_LAN_FAIL);
				}
			}	
			lockSwitchMode = false;
		}
	}
	/**
	 * Runs on the timer's own thread and touches no views; it only counts ticks and posts to the
	 * handler.
	 */
	class ScanTask extends TimerTask {
		@Override
		public void run() {
			mTimeOut ++;
			// Only tick 2 posts SWITCH_NOW, about one second after startTimer.
			if(mTimeOut == 2)handler.sendEmptyMessage(SWITCH_NOW);
		}
	}
	class SwitchNetReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The label is rebuilt from the library's current mode, not from the NET_MODE extra.
			if(action.equals("switch.net.mode")){
				StringBuilder switchNetMode = new StringBuilder();
				switchNetMode.append(getResources().getString(R.string.network_mode));
				switchNetMode.append((ViwaLib.ViwaGetNetMode() == Parameter.IntraNetModel)?getResources().getString(R.string.locale_mode):getResources().getString(R.string.internet_mode));
				switchText.setText(switchNetMode.toString());
			}
		}
	}
	class GetAppStoreVersion extends Thread{	
		private String lVer = "";
		/**
		 * The local version is read on the UI thread when the thread is created and compared once
		 * the remote version arrives.
		 */
		public GetAppStoreVersion(String ver){
			lVer = ver;
		}
		public void run() {
			super.run();		
			// An empty result leaves the badge unchanged and appStoreVer empty, so the next
			// onResume fetches again.
			appStoreVer = WLanControl.getVersionFromAppStore();
			if(!appStoreVer.equals("")){
				isHaveNewVersion = comparableVersion(lVer,appStoreVer);
				// The badge is a view, so its visibility is set on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(isHaveNewVersion)
							newAppImg.setVisibility(View.VISIBLE);
						else 
							newAppImg.setVisibility(View.GONE);
					}
				});
			}
		}
	}
	class closeAffiThread extends Thread{
		@Override
		public void run() {
			super.run();
			// A result of 0 is needed for success, but the loop below also checks that the lamps
			// have let go.
			final int result = ViwaHandle.ViwaCloseAllAffiliate(mGateWayID);
			boolean closeAffiSuccess = false;
			// Checks up to 60 times, 1 s apart (about a minute), and stops as soon as no master
			// lamp is found.
			for(int i = 0;i < 60;i++){
				if(!haveAffiLamp()){
					closeAffiSuccess = true;
					break;
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			final boolean state = closeAffiSuccess;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mProgress.dismiss();
					// Success is shown only when the close call returned 0 and polling saw no
					// master lamp; either failing shows the failure toast.
					if(result == 0 && state)
						CustomToast.showToast(SettingActivity.this, R.string.cancel_affi_success, 3000);
					else CustomToast.showToast(SettingActivity.this, R.string.cancel_affi_fail, 3000);
				}
			});
		}
	}
		
}
