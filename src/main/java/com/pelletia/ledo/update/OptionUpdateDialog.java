/*
 * Checks a gateway and its devices for newer firmware, then downloads and installs it. onCreate
 * shows a progress dialog and starts GetVersionThread, which reads local versions through
 * filllocalViwaInfo, asks WLanControl for the latest offers, marks outdated entries with
 * getAllNeedUpdateDev and posts FRESS_UPDATE_INFO so updateUI runs on the main thread. Pressing
 * download/install starts the gateway password step plus a one-second timer that posts
 * START_DOWNLOAD_IMAGE; the download callback's code 101 chains to START_UPDATE_IMAGE, whose
 * callbacks post 102 progress, 103 failure or 104 success. Background work reaches the UI only
 * through the handler's message codes, while mUpdateGatewayInfo and mUpdateViwaInfoList are built
 * on the worker thread and later read on the main thread.
 */
package com.pelletia.ledo.update;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selmemex.nikkeiluxxus.R;
import com.pelletia.ledo.util.SysTool;
import com.pelletia.ledo.widget.CustomToast;
import com.pelletia.ledo.widget.LampProgressDialog;
import com.pelletia.ledo.widget.ShowInfoTipDialog;
import com.pelletia.viwa.DownloadViwaImage;
import com.pelletia.viwa.UpgradeInfo;
import com.pelletia.viwa.UpgradeViwaImage;
import com.pelletia.viwa.UpgradeViwaInterface;
import com.pelletia.viwa.VersionInfo;
import com.pelletia.viwa.ViwaHandle;
import com.pelletia.viwa.ViwaInfo;
import com.pelletia.viwa.ViwaLib;
import com.pelletia.viwa.WLanControl;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint({"HandlerLeak", "UseSparseArrays"})
public class OptionUpdateDialog extends Activity implements View.OnClickListener {

	private TextView title;

	private ImageButton mButton;
	
	// Read from SysTool in onCreate; passed to every ViwaHandle call and parsed with
	// Long.parseLong in filllocalViwaInfo, so it must hold digits only.
	private String mGatewayID = null;

	private ArrayList<ViwaInfo> mViwaInfo = null;
		
	private UpdateGatewayInfo mUpdateGatewayInfo = null;

	// Built by filllocalViwaInfo, marked needUpdate by getAllNeedUpdateDev, and cleared entry by
	// entry by updateStatus after a failed upgrade.
	private ArrayList<UpdateViwaInfo> mUpdateViwaInfoList = null;

	private TextView mViwaVersion = null;

	private TextView mViwaLog = null;

	private LinearLayout mDetail = null;

	private LinearLayout mDownloadUpdate = null;

	private ShowInfoTipDialog dialog = null;
	
	private UpgradeInfo upgradeInfo;
	
	// Handler message codes from -5 to 2 are posted by this class itself; codes 100 to 104 arrive
	// from the download and upgrade callbacks.
	private final int READY_FOR_UPDATE = -5;
	
	private final int UNKNOWN_HOST_EXPTION = -4;
	
	private final int HAVE_NO_NETWORK = -3;

	private final int GET_UPDATE_INFO =	-2;
	
	private final int GET_UPDATE_INFO_FAIL =-1;
	
	private final int FRESS_UPDATE_INFO =0;
	
	private final int START_DOWNLOAD_IMAGE = 1 ;
	
	private final int START_UPDATE_IMAGE = 2 ;
	
	private Timer mTimer;
	 
	private TimerTask mTask;
	 	 
	// Set by the timer task once the password state leaves fillPasswordBefore, so a later return
	// to that state still starts the download.
	private boolean dissmissDialog = false;
	
	// Set when code 104 arrives and reset when a download starts; while true, updateUI skips the
	// gateway tip dialog.
	private boolean updateFinish = false;
	
	private AlertDialog mProgressDialog;

	private ImageView mViwaLogo, masterLogo;

	private UpgradeViwaInterface.ICallBack downloadDoneBack;

	private UpgradeViwaInterface.ICallBack updateDoneBack;

	// ID of the device named in the current progress dialog; an empty string means none yet, and
	// both 103 and 104 reset it.
	private String upgradeViwaID = "";
	private UpgradeViwaImage mUpdateViwa;
	
	// Becomes true when an outdated device appears in masterList and picks the master-device tip
	// text in updateUI.
	private boolean haveMasterDev = false;
	private ArrayList<String> masterList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_view);
		
		title = (TextView) findViewById(R.id.update_title);
		SysTool.setTextFontStyle(this, title, "AvenirNextLTPro-Bold.otf");
		title.setText(R.string.firmware_upgrade);
		mButton = (ImageButton)findViewById(R.id.update_return);
		mButton.setOnClickListener(this);
		masterLogo = (ImageView)findViewById(R.id.master_logo);
		mViwaLogo = (ImageView) findViewById(R.id.update_viwa_logo);
		mViwaVersion = (TextView) findViewById(R.id.update_viwa_info);
		SysTool.setTextFontStyle(this, mViwaVersion, "AvenirNextLTPro-Regular.otf");
		mViwaLog = (TextView) findViewById(R.id.viwa_update_log);
		SysTool.setTextFontStyle(this, mViwaLog, "AvenirNextLTPro-Regular.otf");
		TextView moredeTextView = (TextView)findViewById(R.id.more_detail);
		SysTool.setTextFontStyle(this, moredeTextView, "AvenirNextLTPro-Regular.otf");
		TextView downTextView = (TextView)findViewById(R.id.txt_down_install);
		SysTool.setTextFontStyle(this, downTextView, "AvenirNextLTPro-Regular.otf");
		mDetail = (LinearLayout) findViewById(R.id.viwa_update_more_detail);
		mDetail.setOnClickListener(this);
		mDownloadUpdate = (LinearLayout) findViewById(R.id.update_download_install);
		mDownloadUpdate.setOnClickListener(this);
		
		downloadDoneBack = new DownloadInter();
		updateDoneBack = new UpdateInter();
		mGatewayID = SysTool.getCurrentGatewayID(this);
		
		// Queued before the thread starts, so the progress dialog is handled ahead of any result
		// the thread posts, and that result then dismisses it.
		handler.sendEmptyMessage(GET_UPDATE_INFO);
		GetVersionThread mThread = new GetVersionThread();
		mThread.start();
		mViwaLog.setText(R.string.update_notice_tip);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Acquired here and released in onPause, so the wake lock is held only while the screen is
		// in the foreground.
		ViwaHandle.acquireWakeLock(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		ViwaHandle.releaseWakeLock();
	}

	private boolean destroyed = false;

	// Runs on the main thread. Most cases dismiss and null mProgressDialog before creating a new
	// one, so only one progress dialog is tracked at a time.
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages that are already dispatching after onDestroy are dropped, so no dialog is
			// shown on a finished activity.
			if (destroyed) {
				return;
			}
			switch (msg.what) {
			case READY_FOR_UPDATE:
				mProgressDialog = LampProgressDialog.create(OptionUpdateDialog.this,R.string.ready_for_update_now);
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
				break;
			case UNKNOWN_HOST_EXPTION:
				if (null != mProgressDialog && mProgressDialog.isShowing()) {
					mProgressDialog.setCancelable(true);
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				showTipDialog(R.string.tips, R.string.unknown_host, false);
				break;
			case HAVE_NO_NETWORK:
				if (null != mProgressDialog && mProgressDialog.isShowing()) {
					mProgressDialog.setCancelable(true);
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				showTipDialog(R.string.tips, R.string.have_no_network_open_network, false);
				break;
			case GET_UPDATE_INFO:
				if (null != mProgressDialog && mProgressDialog.isShowing()) {
					mProgressDialog.setCancelable(true);
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				mProgressDialog = LampProgressDialog.create(OptionUpdateDialog.this,R.string.get_version_now);
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
				break;
			case GET_UPDATE_INFO_FAIL:
				if (null != mProgressDialog && mProgressDialog.isShowing()) {
					mProgressDialog.setCancelable(true);
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				mViwaVersion.setText(R.string.unknown);
				showTipDialog(R.string.tips, R.string.get_version_fail_check_network,false);
				// Leaves the download/install row disabled, since nothing is known to update.
				mDownloadUpdate.setClickable(false);
				break;
			case FRESS_UPDATE_INFO:
				if (null != mProgressDialog && mProgressDialog.isShowing()) {
					mProgressDialog.setCancelable(true);
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				updateUI();
				break;
			case START_DOWNLOAD_IMAGE:
				// Stops the password polling so the download is started only once per click.
				killTimer();
				if (null != mProgressDialog && mProgressDialog.isShowing()) {
					mProgressDialog.setCancelable(true);
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				mProgressDialog = LampProgressDialog.create(OptionUpdateDialog.this,R.string.download_package_now);
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
				updateFinish = false;
				// Downloads one package per type listed by getDownloadTypeList; results come back
				// to DownloadInter as codes 100 or 101.
				DownloadViwaImage mThread = new DownloadViwaImage(OptionUpdateDialog.this, mGatewayID, getDownloadTypeList(), downloadDoneBack);
				mThread.start();
				break;
			case START_UPDATE_IMAGE :
				if (null != mProgressDialog && mProgressDialog.isShowing()) {
					mProgressDialog.setCancelable(true);
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				mProgressDialog = LampProgressDialog.create(OptionUpdateDialog.this, getString(R.string.update_firmware_wait));
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
				mUpdateViwa = new UpgradeViwaImage(OptionUpdateDialog.this, mGatewayID, getUpdateViwaList(), updateDoneBack);
				mUpdateViwa.start();
				break ;
			// Download failure reported through DownloadInter.
			case 100:
				if (null != mProgressDialog && mProgressDialog.isShowing()) {
					mProgressDialog.setCancelable(true);
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				showTipDialog(R.string.tips, R.string.download_fail_check_network, false);
				break;
			case 101:
				// Download done: goes straight on to installing the packages.
				handler.sendEmptyMessage(START_UPDATE_IMAGE) ;
				break ;
			case 102:
				// Progress: obj is the device ID and arg1 the percent. For example arg1 = 40 gives
				// status 2 (updating) and arg1 = 100 gives status 3 (finished).
				CustomToast.showToast(OptionUpdateDialog.this, getString(R.string.complete) + msg.arg1 + "%", 10000);
				setUpdateStatus((String)msg.obj, msg.arg1 < 100 ? 2 : 3);
				// The dialog is rebuilt only when the ID changes; further progress for the same
				// device returns early and keeps the existing dialog.
				if (upgradeViwaID.equals("")) {
					upgradeViwaID = (String)msg.obj;
				}else {
					if (upgradeViwaID.equals((String)msg.obj)) {
						return;
					}
					upgradeViwaID = (String)msg.obj;
				}
				if (null != mProgressDialog && mProgressDialog.isShowing()) {
					mProgressDialog.setCancelable(true);
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				mProgressDialog = LampProgressDialog.create(OptionUpdateDialog.this, getString(R.string.update_firmware_wait)+"\n"+getString(R.string.update_device_id)+upgradeViwaID);
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
				break;
			// Failure: obj lists IDs whose needUpdate is cleared, the rest go back to status 0,
			// and the button is enabled again for a retry.
			case 103:
				if (mProgressDialog != null) {
					mProgressDialog.setCancelable(true);
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				showTipDialog(R.string.tips, R.string.update_fail_ready_for_retry, false);
				updateStatus((ArrayList<String>)msg.obj);
				setUpdateStatus(null, 0);
				mDownloadUpdate.setClickable(true);
				break;
			case 104:
				if (null != mProgressDialog && mProgressDialog.isShowing()) {
					mProgressDialog.setCancelable(true);
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				// Success: drops the cached device list for this gateway; this is the only tip
				// shown with close set to true.
				ViwaHandle.clearViwaListWithGateWayID(mGatewayID);
				showTipDialog(R.string.tips, R.string.update_all_device_success,true);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	// Dismisses any tip still showing first, so at most one tip is tracked in dialog.
	private void showTipDialog(int title, int infoString, boolean close){
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		
		dialog = new ShowInfoTipDialog(this, close);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.createDilaog(title, infoString);
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.update_return:
			finish();
			break;
		case R.id.viwa_update_more_detail:
			Intent intent = new Intent(this, UpdateDetailList.class);
			Bundle mBundle = new Bundle();
			// Hands the lists built by the worker thread to UpdateDetailList; before they are
			// built these extras may be null.
			mBundle.putStringArrayList("masterlist", masterList);
			mBundle.putSerializable("UpdateViwaInfo", mUpdateViwaInfoList);
			mBundle.putSerializable("UpdateGatewayInfo", mUpdateGatewayInfo);
			intent.putExtras(mBundle);
			startActivity(intent);
			break;
		case R.id.update_download_install:
			// Without a network the button stays clickable and only a tip is shown.
			if (!SysTool.isNetworkConnected(OptionUpdateDialog.this)) {
				handler.sendEmptyMessage(HAVE_NO_NETWORK);
				break ;
			}
			// Disabled to block a second start; only code 103 makes it clickable again.
			v.setClickable(false);
			handler.sendEmptyMessage(READY_FOR_UPDATE);
			SysTool.lanFillGatewayPassword(OptionUpdateDialog.this, SysTool.getCurrentGatewayID(this), false, false, false,getString(R.string.tips), 32);
			// The timer watches the password state set by lanFillGatewayPassword and posts
			// START_DOWNLOAD_IMAGE once that step ends.
			startTimer();
			break;
		default:
			break;
		}
	}

	 // Runs off the main thread because filllocalViwaInfo sleeps and calls the ViwaHandle and
	 // WLanControl layers.
	 class GetVersionThread extends Thread{
	    	@Override
	    	public void run() {
	    		if (!SysTool.isNetworkConnected(OptionUpdateDialog.this)) {
	    			handler.sendEmptyMessage(HAVE_NO_NETWORK);
				}else{
					if (!filllocalViwaInfo()) {
						handler.sendEmptyMessage(GET_UPDATE_INFO_FAIL);
					}else{
						// Without gateway info the query is sent with ID "0" and version 0.
						upgradeInfo = WLanControl.getLatestVersionInfo((mUpdateGatewayInfo==null)?"0":mUpdateGatewayInfo.getGateWayID(), 
							(mUpdateGatewayInfo==null)?0:mUpdateGatewayInfo.getOldVersion());
						if (null == upgradeInfo) {
							Log.d("qjp","=-----------------getLatestVersionInfo fail");
							handler.sendEmptyMessage(GET_UPDATE_INFO_FAIL);
						}else {
							Log.d("qjp","-----------------getLatestVersionInfo success");
							switch (upgradeInfo.getStatus()) {
							case 2:		// occurs error
								handler.sendEmptyMessage(GET_UPDATE_INFO_FAIL);
								break;
							case 1:		// unknown host exception
								handler.sendEmptyMessage(UNKNOWN_HOST_EXPTION);
								break;
							// Any status other than 1 or 2 counts as success.
							default:
								getAllNeedUpdateDev(mUpdateGatewayInfo, mUpdateViwaInfoList, upgradeInfo);
								handler.sendEmptyMessage(FRESS_UPDATE_INFO);
								break;
							}
						}
					}
				}
	    	}
	    }
	    
	   // Turns device auto-detect on, asks for fresh versions and reads the gateway version, then
	   // builds mUpdateViwaInfoList from the device list. It waits up to twice 3 s while the list
	   // is empty, then makes up to five passes; a pass is restarted after 1.5 s when a device of
	   // type 27, 25, 26 or 21 reports version 0. Worst case the sleeps add up to 6 s plus 4 × 1.5
	   // s. Auto-detect is switched off again before returning.
	   private boolean filllocalViwaInfo(){
			ViwaHandle.SetViwaAutoDetect(mGatewayID, true);
			mUpdateViwaInfoList = new ArrayList<UpdateViwaInfo>();
			ViwaHandle.updateViwaVersion(mGatewayID);
			int version = ViwaLib.ViwaGetVgVersion(Long.parseLong(mGatewayID));
			mUpdateGatewayInfo = new UpdateGatewayInfo();
			mUpdateGatewayInfo.setGateWayID(mGatewayID);
			mUpdateGatewayInfo.setOldVersion(version);
			int i ;
			mViwaInfo = SysTool.orderViwaInfoList(ViwaHandle.getViwaListDirect(mGatewayID));
			if (null != mViwaInfo) {
				// Repeats only while the list exists and is empty, at most two times.
				for (i = 0; mViwaInfo != null && i < 2 && mViwaInfo.size() == 0; i++) {
					try {
						Thread.sleep(3000L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					mViwaInfo = SysTool.orderViwaInfoList(ViwaHandle.getViwaListDirect(mGatewayID));
				}
				masterList = SysTool.getMasterLampList(this, false);
				
				boolean rightVer;
				int retry = 5;
				for (i = 0; i < retry; i++) {
					rightVer = true;
					mViwaInfo = SysTool.orderViwaInfoList(ViwaHandle.getViwaListDirect(mGatewayID));
					if (null == mViwaInfo) {
						continue;
					}
					Log.d("qjp","ver--------mViwaInfo size:"+ mViwaInfo.size());
					for (ViwaInfo item : mViwaInfo) {
						// only these device types take part in the upgrade
						if (item.getViwaType() == 27 
								|| item.getViwaType() == 25
								|| item.getViwaType() == 26
								|| item.getViwaType() == 21
								) {
							UpdateViwaInfo mUpdateViwaInfo = new UpdateViwaInfo();
							mUpdateViwaInfo.setViwaID(item.getViwaID());
							mUpdateViwaInfo.setViwaType(item.getViwaType());
							// On the last pass (i = 4, so retry == i + 1) a version of 0 is
							// accepted and stored instead of causing another retry.
							if (item.getViwaVersion() == 0 && retry != i + 1) {
								Log.d("qjp","id"+item.getViwaID()+"ver---------0----retry:"+i+"1");
								
								rightVer = false;
								break;
							}
							mUpdateViwaInfo.setOldVersion(item.getViwaVersion());
							if (mGatewayID != null) {
								mUpdateViwaInfo.setGateWayID(mGatewayID);
							}
							mUpdateViwaInfoList.add(mUpdateViwaInfo);
						}
					}
					if (rightVer) {
						break;
					}else {
						// Drops entries added before the zero-version device so the next pass does
						// not add them twice.
						mUpdateViwaInfoList.clear();
						ViwaHandle.updateViwaVersion(mGatewayID);
						try {
							Thread.sleep(1500L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
			ViwaHandle.SetViwaAutoDetect(mGatewayID, false);
			return true;
	   }
		
		// The gateway is flagged when its old version is below the second offered version, the
		// one shown. Devices are matched to offers by type only. When several offers of one type
		// are higher, the last one in versionList sets the new version and log.
		private void getAllNeedUpdateDev(UpdateGatewayInfo gInfo, ArrayList<UpdateViwaInfo> mUpdateViwaList, UpgradeInfo updateGwVwStruct){
			if ( null == updateGwVwStruct) {
				return ;
			}
			if (gInfo != null  //Viwa UpgradeVersion  > local Viwa OldVersion
					&& gInfo.getOldVersion() < updateGwVwStruct.getGid_version2()) {
				gInfo.setNewFirstVersion(updateGwVwStruct.getGid_version1());
				gInfo.setNewSecondVersion(updateGwVwStruct.getGid_version2());
				gInfo.setLog(updateGwVwStruct.getUplog());
				gInfo.setNeedUpdate(true);
			}
			
			// The gateway check above runs even when no device offers exist.
			ArrayList<VersionInfo> versionList = updateGwVwStruct.getVersionList();
			if (mUpdateViwaList==null || versionList==null) {
				return ;
			}
			for (UpdateViwaInfo mUpdateViwaInfo : mUpdateViwaList) {
				for (VersionInfo versionInfo : versionList) {
					if(mUpdateViwaInfo.getViwaType() == versionInfo.getViwatype()){
						if (mUpdateViwaInfo.getOldVersion() < versionInfo.getViwaversion()) // To update viwa(device).
						{
							mUpdateViwaInfo.setNeedUpdate(true);
							// masterList was filled in filllocalViwaInfo; a match selects the
							// master-device tip.
							if (masterList.contains(mUpdateViwaInfo.getViwaID())) {
								haveMasterDev = true;
							}
							mUpdateViwaInfo.setNewVersion(versionInfo.getViwaversion());
							mUpdateViwaInfo.setLog(versionInfo.getUpdateLog());
						}
					}
				}
			}
		}
		
		// Maps an ID prefix to a display name, for example an ID starting with "26" gives
		// color_lamp; an ID with none of these prefixes gets gateway_device.
		private String getViwaNameWithID(String viwaID){
			if(viwaID.startsWith("25"))
				return getString(R.string.white_lamp);
			else if(viwaID.startsWith("26"))
				return getString(R.string.color_lamp);
			else if(viwaID.startsWith("21"))
				return getString(R.string.plug);
			else if(viwaID.startsWith("27"))
				return getString(R.string.warm_lamp);
			else if(viwaID.startsWith("22"))
				return getString(R.string.multi_plug);
			return getString(R.string.gateway_device);
		}
	    // A gateway update takes precedence over devices; otherwise only the first device in list
	    // order that needs an update is shown. When nothing needs updating, the up-to-date text is
	    // shown and the download row is disabled.
	    private void updateUI(){
	    	if (mUpdateGatewayInfo != null && mUpdateGatewayInfo.getNeedUpdate()) {
	    		mViwaLogo.setImageResource(R.drawable.ledo_ap_logo);
				mViwaVersion.setText(getViwaNameWithID(mUpdateGatewayInfo.getGateWayID())+ getString(R.string.need_to_update) + "\n"
						+ getString(R.string.current_version) + mUpdateGatewayInfo.getOldVersion() + "\n"
						+ getString(R.string.available_version) + mUpdateGatewayInfo.getNewSecondVersion());
				// After a successful upgrade the version text is still refreshed, but no new tip
				// is shown.
				if (!updateFinish) {
					if (haveMasterDev) {
						showTipDialog(R.string.tips, R.string.update_dev_master_tip, false);
					}else {
						showTipDialog(R.string.tips, R.string.update_tip_msg, false);
					}
				}
			}else if (null != mUpdateViwaInfoList) {
				boolean bUpgrade = false;
				for (UpdateViwaInfo item : mUpdateViwaInfoList) {
					if (item.getNeedUpdate()) {
						bUpgrade = true;
						if (item.getViwaID().startsWith("25")){
							mViwaLogo.setImageResource(R.drawable.light_white);
							if (masterList.contains(item.getViwaID())) {
								masterLogo.setVisibility(View.VISIBLE);;
							}
						}
						else if(item.getViwaID().startsWith("26")){
							if (masterList.contains(item.getViwaID())) {
								masterLogo.setVisibility(View.VISIBLE);;
							}
							mViwaLogo.setImageResource(R.drawable.light_color);
						}
						else if (item.getViwaID().startsWith("21")) {
							mViwaLogo.setImageResource(R.drawable.plug_icon);
						}
						else if (item.getViwaID().startsWith("27")) {
							if (masterList.contains(item.getViwaID())) {
								masterLogo.setVisibility(View.VISIBLE);;
							}
							mViwaLogo.setImageResource(R.drawable.warm_lamp);
						}
						else if (item.getViwaID().startsWith("22")) {
							mViwaLogo.setImageResource(R.drawable.plug_icon);
						}
						else {
							mViwaLogo.setImageResource(R.drawable.ledo_ap_logo);
						}
						mViwaVersion.setText(getViwaNameWithID(item.getViwaID())+ getString(R.string.need_to_update) + "\n"
								+ getString(R.string.current_version) + item.getOldVersion() + "\n"
								+ getString(R.string.available_version) + item.getNewVersion());
						if (haveMasterDev) {
							showTipDialog(R.string.tips, R.string.update_dev_master_tip, false);
						}else {
							showTipDialog(R.string.tips, R.string.update_tip_msg, false);
						}
						break;
					}
				}
				if(!bUpgrade){
					mViwaLogo.setImageResource(R.drawable.ledo_ap_logo);
					mViwaVersion.setText(R.string.already_newest_version);
					mViwaLog.setText(R.string.latest_frameware_warning);
					mDownloadUpdate.setClickable(false);
				}
				
			}else {
				mViwaLogo.setImageResource(R.drawable.ledo_ap_logo);
				mViwaVersion.setText(R.string.already_newest_version);
				mViwaLog.setText(R.string.latest_frameware_warning);
				mDownloadUpdate.setClickable(false);
			}
	    }
	    
	    // A daemon timer that runs the task at once and then every 1000 ms until killTimer cancels
	    // it.
	    private void startTimer()
		{
			mTimer = new Timer(true);
			mTask = new task();
			mTimer.schedule(mTask, 0, 1000);
		}
		
		private void killTimer(){
			if (mTimer != null) {
				mTimer.cancel();
			}
			if (mTask != null) {
				mTask.cancel();
			}
		}
		
	// Watches SysTool.fillingWanGatewayPassword. Example: before → (any other state) sets
	// dissmissDialog; reaching fillingPasswordFinish resets the state to before and posts the
	// download. If the state instead falls back to before after having left it, the third check
	// posts the download too. Either way START_DOWNLOAD_IMAGE kills this timer.
	class task extends TimerTask{
		@Override
		public void run() {
			if (SysTool.fillingWanGatewayPassword != SysTool.fillPasswordBefore) {
				dissmissDialog = true;
			}
			if (SysTool.fillingWanGatewayPassword == SysTool.fillingPasswordFinish) {
				SysTool.fillingWanGatewayPassword = SysTool.fillPasswordBefore;
				handler.sendEmptyMessage(START_DOWNLOAD_IMAGE);
				dissmissDialog = false;
			}
			if (dissmissDialog && SysTool.fillingWanGatewayPassword == SysTool.fillPasswordBefore) {
				handler.sendEmptyMessage(START_DOWNLOAD_IMAGE);
				dissmissDialog = false;
			}
		}
	}
    
	   // obj[0] is an Integer message code that is forwarded unchanged to the handler.
	   class DownloadInter implements UpgradeViwaInterface.ICallBack{
			private static final long serialVersionUID = 1L;
			@Override
			public void CallBack(Object... obj) {  
				handler.sendEmptyMessage((Integer) obj[0]); 
			}
	   }
	   
	   // Code 103 carries the list of IDs in obj[1]. Code 104 is posted 10 s late and sets
	   // updateFinish first. Any other code must carry a String ID in obj[1] and an Integer
	   // percent in obj[2].
	   class UpdateInter implements UpgradeViwaInterface.ICallBack{
			private static final long serialVersionUID = 1L;
			@Override
			public void CallBack(Object... obj) {
				if ((Integer)obj[0] == 103) {
					upgradeViwaID = "";
					Message msg = new Message();
					msg.obj = obj[1];
					msg.what = (Integer) obj[0];
					handler.sendMessage(msg);
				}else if ((Integer)obj[0] == 104) {
					updateFinish = true;
					upgradeViwaID = "";
					handler.sendEmptyMessageDelayed((Integer) obj[0], 10000);
				}else {
					Message msg = new Message();
					msg.what = (Integer) obj[0];
					msg.obj = (String) obj[1];
					msg.arg1 = (Integer) obj[2];
					handler.sendMessage(msg); 
				}
			}
	   }
	   
	    // IDs of every device still needing an update, with the gateway ID last when it needs one;
	    // passed to UpgradeViwaImage.
	    private ArrayList<String> getUpdateViwaList(){
	    	ArrayList<String> list = new ArrayList<String>();
			if (null != mUpdateViwaInfoList) {
				for (UpdateViwaInfo item : mUpdateViwaInfoList) {
					if (item.needUpdate) {
						list.add(item.getViwaID());
					}
				}
			}
			if (mUpdateGatewayInfo != null && mUpdateGatewayInfo.needUpdate) {
				list.add(mUpdateGatewayInfo.getGateWayID());
			}
	    	return list;
	    }
	    
	    // Clears needUpdate for the gateway or any device whose ID appears in isUpdateList, so a
	    // retry leaves them out.
	    private void updateStatus(ArrayList<String> isUpdateList){
	    	// update info(need update or not) after update fail.
	    	if (mUpdateGatewayInfo != null && mUpdateGatewayInfo.needUpdate) {
				
				for (String item : isUpdateList) {
					if (mUpdateGatewayInfo.getGateWayID().equals(item)) {
						mUpdateGatewayInfo.setNeedUpdate(false);
					}
				}
			}
			if (null != mUpdateViwaInfoList) {
				for (UpdateViwaInfo item : mUpdateViwaInfoList) {
					if (item.needUpdate) {
						for (String item1 : isUpdateList) {
							if (item.getViwaID().equals(item1)) {
								item.setNeedUpdate(false);
							}
						}
					}
				}
			}
	    }
	    
	    // Sets the status (0 ready, 2 updating, 3 finish) of the gateway or device with this ID, or
	    // of every one still needing an update when the ID is null.
	    private void setUpdateStatus(String id, int status){
	    	if (mUpdateGatewayInfo != null && (id == null ? mUpdateGatewayInfo.needUpdate : id.equals(mUpdateGatewayInfo.getGateWayID()))) {
	    		mUpdateGatewayInfo.setUpdateStatus(status);
	    	}
	    	if (null != mUpdateViwaInfoList) {
	    		for (UpdateViwaInfo item : mUpdateViwaInfoList) {
	    			if (id == null ? item.needUpdate : id.equals(item.getViwaID())) {
	    				item.setUpdateStatus(status);
	    			}
	    		}
	    	}
	    }
	    
	    // Type 1 stands for the gateway, followed by each distinct device type that needs an
	    // update. Example: gateway plus two type-25 devices and one type-21 device gives [1, 25,
	    // 21].
	    private ArrayList<Integer> getDownloadTypeList(){
			ArrayList<Integer> mList = new ArrayList<Integer>();
			if (mUpdateGatewayInfo != null && mUpdateGatewayInfo.needUpdate) {
				mList.add(1);
			}
			if (null != mUpdateViwaInfoList) {
				for (UpdateViwaInfo item : mUpdateViwaInfoList) {
					if (item.needUpdate && !mList.contains(item.getViwaType())) {
						mList.add(item.getViwaType());
					}
				}
			}
			return mList;
		}
	    
	    @Override
	    protected void onDestroy() {
	    	super.onDestroy();
	    	// Cancels the password polling before queued messages are removed, so it cannot post a
	    	// new download after teardown.
	    	killTimer();
	    	destroyed = true;
	    	handler.removeCallbacksAndMessages(null);
	    }
}
