/*
 * Runs the scene screen: a grid whose first three cells are fixed actions (add a scene, switch
 * everything on, switch everything off) and whose later cells are the current gateway's stored
 * scenes. updateGridView reloads the scenes, first creating and storing a default set for the
 * gateway if none was made yet; it runs on resume, on a scene-list broadcast and after a scene is
 * deleted. A tap builds a list of lamp and plug states and hands it to SendDataThread, which sends
 * it through ViwaHandle off the main thread and reports a result code to the handler for a toast.
 * The lockThread flag and the shared progress dialog keep one send running at a time, and
 * onResume/onPause bind and unbind the gateway on the local network.
 */
package com.pelletia.ledo.scene;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selmemex.nikkeiluxxus.R;
import com.pelletia.ledo.guid.GuidBasicActivity;
import com.pelletia.ledo.mservice.mLightReciver;
import com.pelletia.ledo.setting.SettingActivity;
import com.pelletia.ledo.util.Parameter;
import com.pelletia.ledo.util.SysTool;
import com.pelletia.ledo.util.UserEvent;
import com.pelletia.ledo.widget.CustomCircle;
import com.pelletia.ledo.widget.CustomToast;
import com.pelletia.viwa.LampInfo;
import com.pelletia.viwa.PlugInfo;
import com.pelletia.viwa.ViwaHandle;
import com.pelletia.viwa.ViwaInfo;
import com.pelletia.viwa.ViwaLib;
import com.pelletia.viwa.provider.LampDataInfo;
import com.pelletia.viwa.provider.LampScene;
import com.pelletia.viwa.provider.LampScenesManager;
import com.pelletia.viwa.provider.PlugDataInfo;
import com.pelletia.viwa.provider.ViwaDataInfo;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.Conversation;

import java.util.ArrayList;

@SuppressLint("HandlerLeak")
public class SceneMainView extends GuidBasicActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener {
	private GridView mGridView;
	private ImageButton editBtn, settingBtn;
	private CustomCircle circle;
	/**
	 * True while the grid shows scenes in edit mode; then a scene tap opens the editor instead of
	 * applying the scene.
	 */
	private boolean editModel = false;
	/**
	 * Set by onClick and cleared on the UI thread after the toggle, so fast repeated taps on the
	 * edit button queue at most one toggle.
	 */
	private boolean changingModel = false;
	/**
	 * Held from the start of a send until SendDataThread finishes, so a second tap does not start
	 * another send or reopen the dialog.
	 */
	private boolean lockThread = false;
	private SceneMainAdapter adapter;
	/**
	 * Static so that unregeditBroadcast and analytics calls can reach the most recently created
	 * screen; onDestroy clears it only when the receiver in SysTool is still this screen's
	 * receiver.
	 */
	private static Context context;

	/**
	 * Scenes of the current gateway, in grid order starting at position 3; refreshed only by
	 * updateGridView.
	 */
	private ArrayList<LampScene> lampSceneList;
	private ArrayList<String> colorList, brightList, flickerList;
	private ArrayList<Point> pointList;
	
	/**
	 * Re-read on create, on resume and after a delete, because the chosen gateway can change while
	 * this screen is in the background.
	 */
	private String currentGateWayId;
	private FeedbackAgent agent;
	private Conversation conversation;
	private AlertDialog mDialog;
	/**
	 * Names of all current scenes, passed to the scene editor on add and edit.
	 */
	ArrayList<String> sceneNameList;
	
	/**
	 * First visible grid position from the last time scrolling stopped, or -1 before any scroll;
	 * restored after each setAdapter call.
	 */
	private int recordPos = -1;
	/**
	 * Cleared just before the scene editor opens, so the following onPause keeps edit mode instead
	 * of leaving it.
	 */
	private boolean chageEditMode = true;

	/**
	 * Sets up views, the scroll tracker, the broadcast receiver, the default preset lists, the
	 * wait dialog and the adapter; the grid itself is first filled in onResume, not here.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) { // 创建一个界面
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_main_view);

		TextView titleShow = (TextView) findViewById(R.id.titleShow);
		SysTool.setTextFontStyle(this, titleShow,"AvenirNextLTPro-Bold.otf");
		
		mGridView = (GridView) findViewById(R.id.scene_gridview);
		// A scroll state of 0 is the idle state, so recordPos holds where the user stopped
		// scrolling, not every intermediate frame.
		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(scrollState == 0){
					recordPos = mGridView.getFirstVisiblePosition();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
		
		editBtn = (ImageButton) findViewById(R.id.scene_edit_btn);
		editBtn.setOnClickListener(this);
		settingBtn = (ImageButton) findViewById(R.id.scene_setting_btn);
		settingBtn.setOnClickListener(this);
        
		circle = (CustomCircle)findViewById(R.id.circle);
		// The receiver is also stored in SysTool so that unregeditBroadcast can unregister it from
		// outside this screen.
		context = this;
		IntentFilter filter = new IntentFilter();
		filter.addAction("change.viwa.update");
		registerReceiver(onSceneGatewayChange, filter);
		SysTool.onSceneGatewayChange = onSceneGatewayChange;
		//添加场景默认的值
		colorList = initColorList();
		brightList = initBrightList();
		flickerList = initFlickerList();
		pointList = initPointList();
		// One dialog is shared by every send and is dismissed at the end of SendDataThread.run.
		mDialog = SysTool.CreateDialog(this,getString(R.string.set_scene_please_wait));
		// After the adapter deletes a scene, this callback repeats the onResume refresh: feedback
		// badge, gateway id, local rebinding and grid reload.
		adapter = new SceneMainAdapter(this,new SceneMainAdapter.DelSceneInterface() {
			
			@Override
			public void onDelSceneCb(int sceneID) {
				int count = SysTool.feedBackNewReplyCount(SceneMainView.this,	conversation.getReplyList());
				if(count > 0){
					circle.setVisibility(View.VISIBLE);
				}else{
					circle.setVisibility(View.GONE);
				}
				currentGateWayId = SysTool.getCurrentGatewayID(SceneMainView.this);
				//重新绑定下网关
				if (SysTool.isWifiConnected(SceneMainView.this)&& ViwaLib.ViwaGetNetMode()
						== Parameter.IntraNetModel) {
					// Binds the gateway again on the local network; this only runs when Wi-Fi is
					// connected and the library reports the intranet mode.
					ViwaLib.ViwaAutoDetect(Long.parseLong(currentGateWayId),true);
				}
				updateGridView();
			}
		});
		mGridView.setOnItemClickListener(this);
		currentGateWayId = SysTool.getCurrentGatewayID(this);
		agent = new FeedbackAgent(this);
		conversation = agent.getDefaultConversation();
	}
	
	@Override
	  protected void onDestroy() {
	    super.onDestroy();
	    // The receiver may already be gone through unregeditBroadcast, in which case unregistering
	    // throws IllegalArgumentException, which is caught here.
	    try {
	    	unregisterReceiver(onSceneGatewayChange);
	    } catch (IllegalArgumentException e) {
	    	e.printStackTrace();
	    }
	    // The static fields are cleared only when they still belong to this screen, so a newer
	    // screen's registration is kept.
	    if (SysTool.onSceneGatewayChange == onSceneGatewayChange) {
	    	SysTool.onSceneGatewayChange = null;
	    	context = null;
	    }
	  }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.scene_edit_btn:
			// The toggle itself runs on the UI thread through ChangeModelThread; changingModel
			// blocks taps until it has run.
			if (!changingModel) {
				changingModel = true;
				ChangeModelThread mThread = new ChangeModelThread();
				mThread.start();
			}

			break;
		case R.id.scene_setting_btn:
			Intent intent = new Intent();  
	        intent.setClass(this, SettingActivity.class);  
	        startActivity(intent);
			break;
		default:
			break;
		}

	}

	/**
	 * Toggles edit mode and rebinds the adapter. setAdapter scrolls the grid back to the top, so
	 * the stored recordPos is reapplied afterwards.
	 */
	private void changeEditModel() {
		if (!editModel) {
			editModel = true;
		} else
			editModel = false;

		adapter.setData(lampSceneList, editModel);
		adapter.mNotifyDataSetChanged();
		mGridView.setAdapter(adapter);
		if(recordPos != -1){
			mGridView.setSelection(recordPos);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.d("qjp", "================arg2:" + position);
		// Positions 0 to 2 are fixed cells; a scene cell at position n uses lampSceneList entry n
		// - 3, for example position 5 uses entry 2.
		if (position == 0) {
			chageEditMode = false;
			Intent intent = new Intent();
			intent.setClass(this, SceneModifyView.class);
			Bundle bundle = new Bundle();
			bundle.putString(Parameter.SCENE_PUT_EXTRA_NAME, Parameter.SCENE_PUT_EXTRA_ADD);
			bundle.putStringArrayList("scene_name_list", sceneNameList);
			intent.putExtras(bundle);
			startActivityForResult(intent, 11);
			
		}else if(position == 1 || position == 2){
			
			// Positions 1 and 2 switch every device the gateway reports on or off respectively;
			// nothing happens when the list is null or empty.
			ArrayList<ViwaInfo> lightList = ViwaHandle.getLampInfoWithGateWayID(currentGateWayId);
			if(lightList == null || lightList.size() == 0){
				return;
			}
			ArrayList<String> lampList = new ArrayList<String>();
			ArrayList<String> plugList = new ArrayList<String>();
			for(ViwaInfo item:lightList){
				// Type 21 goes to the plug list; types 25 to 27 and any other type go to the lamp
				// list.
				if(item.getViwaType() == 26 ||
						item.getViwaType() == 25 ||
						item.getViwaType() == 27){
					lampList.add(item.getViwaID());
				}else if(item.getViwaType() == 21){
					plugList.add(item.getViwaID());
				}else{
					lampList.add(item.getViwaID());
				}
			}
			if(lampList.size() == 0 && plugList.size() == 0) return;
			
			// A tap during a running send is dropped, but the analytics event below is still
			// logged.
			if(!lockThread){
				lockThread = true;
				if(null != mDialog && !mDialog.isShowing()){
					mDialog.show();	
				}
				SendDataThread mSenDataThread = null;
				if(position == 1){
					mSenDataThread = new SendDataThread(null,lampList,plugList, true,true);
				}else{
					mSenDataThread = new SendDataThread(null,lampList,plugList, true,false);
				}
				mSenDataThread.start();
			}
			if(!UserEvent.EVENT_DEBUG_MODE){
				if (Parameter.IntraNetModel == ViwaLib.ViwaGetNetMode()) {
					MobclickAgent.onEvent(this, "scene_lan_control");
				}else{
					//外网
					MobclickAgent.onEvent(this, "scene_wlan_control");
				}
			}
		}else if (editModel) {
			// Keeps edit mode through the onPause caused by opening the editor; request code 10
			// marks an edit and 11 an add.
			chageEditMode = false;
			Intent intent = new Intent();
			intent.setClass(this, SceneModifyView.class);
			Bundle bundle = new Bundle();
			bundle.putStringArrayList("scene_name_list", sceneNameList);
			bundle.putString(Parameter.SCENE_PUT_EXTRA_NAME,Parameter.SCENE_PUT_EXTRA_EDIT);
			Log.d("qjp", "======edit===lampSceneList size:"
					+ lampSceneList.size() + " arg2:" + position);
			bundle.putSerializable(Parameter.LAMP_SCENE,
					lampSceneList.get(position - 3));
			intent.putExtras(bundle);
			startActivityForResult(intent, 10);
		} else {
			Log.d("qjp", "======not edit===lampSceneList size:"
					+ lampSceneList.size() + " arg2:" + position);
			String sceneName = lampSceneList.get(position - 3).getSceneName();
			ArrayList<ViwaDataInfo> mList = lampSceneList.get(position - 3)
					.getSceneData();
			ArrayList<ViwaInfo> mViwaInfoList = new ArrayList<ViwaInfo>();
			
			ArrayList<ViwaInfo> onlineDev = ViwaHandle.getLampInfoWithGateWayID(currentGateWayId);
			ArrayList<String> lineDevs = new ArrayList<String>();
			// A scene with state 1 replays its stored per-device values, but only for devices that
			// the gateway currently reports.
			if(lampSceneList.get(position - 3).getSceneState() == 1){
				if(onlineDev == null || onlineDev.size() <= 0){
					CustomToast.showToast(SceneMainView.this,R.string.device_offline_in_scene, 3000);
					return;	
				}
				
				for(ViwaInfo item:onlineDev){
					lineDevs.add(item.getViwaID());
				}
				
				// The branch is chosen by the type SysTool gives for the id, and the stored item
				// is cast to PlugDataInfo or LampDataInfo to match.
				for (ViwaDataInfo item : mList) {
					if(lineDevs.contains(item.getViwaid())){
						switch(SysTool.getViwaTypeWithID(item.getViwaid())){
						case 21:
							PlugInfo mPlugInfo = new PlugInfo();
							mPlugInfo.setViwaType(item.getViwatype());
							mPlugInfo.setGateWayID(currentGateWayId);
							mPlugInfo.setViwaID(((PlugDataInfo) item).getViwaid());
							mPlugInfo.setPlugDelay(((PlugDataInfo) item).getDelay());
							mPlugInfo.setPlugState(((PlugDataInfo) item).getPstate());
							mViwaInfoList.add(mPlugInfo);
							break;
						case 25:
						case 26:
						case 27:
							LampInfo mInfo = new LampInfo();
							mInfo.setViwaType(item.getViwatype());
							mInfo.setViwaID(((LampDataInfo) item).getViwaid());
							mInfo.setGateWayID(currentGateWayId);
							mInfo.setLampColor(((LampDataInfo) item).getLampColor());
							mInfo.setLampBright(((LampDataInfo) item).getLampBright());
							mInfo.setLampFlicker(((LampDataInfo) item).getLampFlicker());
							mViwaInfoList.add(mInfo);
						    break;
						default:
							break;
						}
						
					}
				}
				
				// All stored devices were offline or of another type, so there is nothing to send.
				if(mViwaInfoList.size() == 0){
					CustomToast.showToast(SceneMainView.this,R.string.device_offline_in_scene, 3000);
					return;
				}
				
			}else{
				// For any other scene state, values are built from the default lists for every
				// reported device, at the scene image's place in the default scene list, with plugs
				// switched to state 1.
				if(onlineDev == null || onlineDev.size() <= 0){
					CustomToast.showToast(SceneMainView.this,R.string.have_no_device_in_scene, 3000);
					return;	
				}
				String sceneImage = lampSceneList.get(position - 3).getSceneImage();
				// preset is the scene image's index in the default image list, and it indexes the
				// colour, brightness and flicker lists below.
				int preset = SysTool.defaultSceneImageList().indexOf(sceneImage);
				
				// For the colorful scene each lamp takes the next entry of Parameter.colorful and
				// wraps around: with a four-entry array, six lamps get entries 0, 1, 2, 3, 0, 1.
				// Plugs do not advance count.
				int colorKind = Parameter.colorful.length;
				int count = 0;
				for (ViwaInfo item : onlineDev) {
					
					switch(item.getViwaType()){
					case 21:
						PlugInfo mPlugInfo = new PlugInfo();
						mPlugInfo.setViwaType(item.getViwaType());
						mPlugInfo.setViwaID(item.getViwaID());
						mPlugInfo.setGateWayID(currentGateWayId);
						mPlugInfo.setPlugDelay(0L);
						mPlugInfo.setPlugState(1L);
						mViwaInfoList.add(mPlugInfo);						
						break;
					case 25:
					case 26:
					case 27:
						LampInfo mLampInfo = new LampInfo();
						mLampInfo.setViwaType(item.getViwaType());
						mLampInfo.setViwaID(item.getViwaID());
						mLampInfo.setGateWayID(currentGateWayId);
						if(sceneImage.equalsIgnoreCase(Parameter.colorfulSceneName)){
							mLampInfo.setLampColor(Parameter.colorful[count%colorKind]);
							++count;
						}else{
							mLampInfo.setLampColor(colorList.get(preset));
						}
						mLampInfo.setLampBright(brightList.get(preset));
						mLampInfo.setLampFlicker(flickerList.get(preset));
						mViwaInfoList.add(mLampInfo);
						break;
					default:
						break;
					}
					
				}
			}
			
			
			// Here the dialog and analytics are guarded by lockThread too, so a tap during a send
			// changes nothing.
			if(!lockThread){
				lockThread = true;

	       		if(null != mDialog && !mDialog.isShowing()){
	       			mDialog.show();
	    	   	}

				if(!UserEvent.EVENT_DEBUG_MODE){
					if (Parameter.IntraNetModel == ViwaLib.ViwaGetNetMode()) {
						MobclickAgent.onEvent(this, "scene_lan_control");
					}else{
						//外网
						MobclickAgent.onEvent(this, "scene_wlan_control");
					}
				}
			  
				// Passing false for the status flag makes the thread send the prepared per-device
				// states instead of building on/off states.
				SendDataThread mSenDataThread = new SendDataThread(mViwaInfoList,null,null, false,false);
				mSenDataThread.start();
			}
		}
	}

	/**
	 * Sends one batch of device states and reports the outcome. Either lampData is set, or
	 * lampList and plugList with isOn for the switch-all cells; the constructor does not check
	 * which. The result code goes to the handler, and 3 triggers key recovery.
	 */
	class SendDataThread extends Thread {
		private ArrayList<ViwaInfo> lampData;
		private ArrayList<String> lampList;
		private ArrayList<String> plugList;
		private boolean setLampStauts = false;
		private boolean isOn = false;
		public SendDataThread(ArrayList<ViwaInfo> mLampData,
				ArrayList<String> mLampList,ArrayList<String> mPlugList, boolean mSetLampStauts, boolean isOn){
			lampData = mLampData;
			lampList = mLampList;
			plugList = mPlugList;
			this.isOn = isOn;
			setLampStauts = mSetLampStauts;
		}

		@Override
		public void run() {
			super.run();
			int result = -1;
			// Scene path: lamps whose flicker value is not LAMP_OFF go out through the flicker
			// call, while plugs and steady lamps go through setViwaState.
			if(!setLampStauts){
				ArrayList<ViwaInfo> flickViwaList = new ArrayList<ViwaInfo>();
				ArrayList<ViwaInfo> uflickViwaList = new ArrayList<ViwaInfo>();
				for (ViwaInfo item : lampData) {
					switch(item.getViwaType()){
					case 21:
						uflickViwaList.add(item);
						break;
					case 25:
					case 26:
					case 27:
						if (!((LampInfo) item).getLampFlicker().equals(Parameter.LAMP_OFF)) {
							flickViwaList.add(item);
						} else {
							uflickViwaList.add(item);
						}
						break;
					default:
						break;
						
					}
				}

				// On the local network Wi-Fi alone is enough; the remote path also needs a network
				// connection and WLAN mode open for the gateway.
				if (ViwaLib.ViwaGetNetMode() == Parameter.IntraNetModel
						&& SysTool.isWifiConnected(SceneMainView.this)) {
					Log.d("qjp", "-------set scene------IntraNetModel");
					if (flickViwaList.size() != 0) {
						result = ViwaHandle.ViwaSetFlickerVstate(
								currentGateWayId, flickViwaList);
					}

					// The 200 ms pause separates the flicker command from the plain state command
					// when both lists are sent.
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					if (uflickViwaList.size() != 0) {
						result = ViwaHandle.setViwaState(currentGateWayId,
								uflickViwaList);
					}
				} else {
					// When either check fails nothing is sent and result stays -1; message 4 or 5
					// explains which check failed, and the later -1 message matches no handler
					// case.
					boolean isNetworkReady = SysTool.isNetworkConnecting(SceneMainView.this);
					boolean isOpenWLan = SysTool.isOpenWLanMode(currentGateWayId);
					if(isNetworkReady && isOpenWLan){
						if (flickViwaList.size() != 0) {
							result = ViwaHandle.ViwaSetFlickerVstate(
									currentGateWayId, flickViwaList);
						}

						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						if (uflickViwaList.size() != 0) {
							result = ViwaHandle.setViwaState(currentGateWayId,
									uflickViwaList);
						}	
					}else{
						if(!isNetworkReady){
							handler.sendEmptyMessage(4);
						}else if(!isOpenWLan){
							handler.sendEmptyMessage(5);
						}
					}
				}
			}else{
				//设置FF状态
				ArrayList<ViwaInfo> viwaList = new ArrayList<ViwaInfo>();
				// Switch-all path: every lamp gets brightness LAMP_ON or LAMP_OFF with colour
				// ffffff, every plug state 1 or 0 with no delay, all sent in one setViwaState
				// call.
				if(lampList.size() <= 0&&plugList.size() <= 0)
					return;
				if(lampList.size() > 0){
					for(String item:lampList){
						LampInfo lampInfo = new LampInfo();
						lampInfo.setViwaID(item);
						lampInfo.setGateWayID(currentGateWayId);
						lampInfo.setViwaType(SysTool.getViwaTypeWithID(item));
						if(isOn){
							lampInfo.setLampBright(Parameter.LAMP_ON);
						}else{
							lampInfo.setLampBright(Parameter.LAMP_OFF);
						}
						
						lampInfo.setLampColor("ffffff");
						viwaList.add(lampInfo);
					}
				}
				if(plugList.size() > 0){
					for(String item:plugList){
						PlugInfo plugInfo = new PlugInfo();
						plugInfo.setGateWayID(currentGateWayId);
						plugInfo.setViwaID(item);
						plugInfo.setViwaType(SysTool.getViwaTypeWithID(item));
						plugInfo.setPlugDelay(0L);
						plugInfo.setPlugState(isOn ? 1L : 0L);
						viwaList.add(plugInfo);
					}
				}
				result = ViwaHandle.setViwaState(currentGateWayId, viwaList);
			}
			
			
			// Every code except 3 goes straight to the handler. For 3, the key from the default
			// gateway is stored for this gateway; only a non-zero return from setKeyForGateway
			// logs analytics and shows the auth error, and a zero return posts no message.
			if (result != 3) {
				handler.sendEmptyMessage(result);
			} else {
				long mKey = SysTool.getKeyFromDefaultGateway(SceneMainView.this,currentGateWayId);
				if (SysTool.setKeyForGateway(SceneMainView.this,currentGateWayId, String.valueOf(mKey)) != 0) {
					if (!UserEvent.EVENT_DEBUG_MODE) {
						// The analytics event records whether the recovered key was zero.
						if (mKey == 0) {
							MobclickAgent.onEvent(context,"PWDDEBUG_SetLampState_NOPWD");
						} else {
							MobclickAgent.onEvent(context,"PWDDEBUG_SetLampState_HASPWD");
						}
					}
					handler.sendEmptyMessage(3);
				}
			}
			// Released before the dialog is dismissed, so a new tap may start a send while the
			// dismiss is still queued.
			lockThread = false;
			
			//关闭 dialog
			runOnUiThread(new Runnable() {
				
				// Dialogs must be dismissed on the UI thread, so the dismiss is posted from this
				// worker thread.
				@Override
				public void run() {
					mDialog.dismiss();
				}
			});
		}

	}

	/**
	 * Back leaves edit mode first; only outside edit mode does it go to SysTool.wantToExit.
	 */
	@Override
	public void onBackPressed() {
		if(editModel){
			changeEditModel();
		}else{
			SysTool.wantToExit(this);
		}
	}
	
	/**
	 * Created on the main thread, so these toasts run there. Codes 0 to 3 are send results from
	 * ViwaHandle, while 4 and 5 are posted by SendDataThread when the network or WLAN mode check
	 * fails.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				CustomToast.showToast(SceneMainView.this,
						R.string.set_scene_success, 1000);
				break;
			case 1:
				CustomToast
						.showToast(SceneMainView.this, R.string.set_scene_busy,
								1000);
				break;
			case 2:
				CustomToast.showToast(SceneMainView.this,
						R.string.set_scene_error, 3000);

				break;
			case 3:
				CustomToast.showToast(SceneMainView.this,
						R.string.set_scene_auth_error, 3000);

				// The key dialog is skipped while SysTool reports one already open, so repeated
				// auth failures do not stack dialogs.
				if (!SysTool.showPwdDialog) {
					SysTool.showSetKeyDialog(SceneMainView.this,
							currentGateWayId, false, false, false, false);
				}
				break;
			case 4:
				CustomToast.showToast(SceneMainView.this,
						R.string.net_exception, 3000);

				break;
			case 5:
				CustomToast.showToast(SceneMainView.this,
						R.string.need_open_wlan_mode, 3000);

				break;
			default:
				break;
			}
		};
	};
	
    /**
     * Reloads the grid only for the update-scene-list extra on this action; other update
     * broadcasts are ignored.
     */
    private mLightReciver onSceneGatewayChange = new mLightReciver() {		
		@Override
		public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("change.viwa.update")) {
					if (intent.getStringExtra(Parameter.DEVICE_BROADCAST).equals(
							Parameter.UPDATE_SCENE_LIST)) {
						updateGridView();
					} 
				}
		}
	};
	
	
	/**
	 * Unregisters the shared receiver from the last stored context and clears SysTool's reference;
	 * any exception, including a null context, is caught and printed.
	 */
	public static void unregeditBroadcast(){
		 try{
			 if(SysTool.onSceneGatewayChange!=null){
				 	context.unregisterReceiver(SysTool.onSceneGatewayChange);
	    		 	SysTool.onSceneGatewayChange = null;	    		 	
	    	 }
	     }catch(Exception e)
	     {
	    	 e.printStackTrace();
	     }
	}
	
	/**
	 * Moves the edit-mode toggle onto the UI thread through runOnUiThread; changingModel is
	 * cleared only after the toggle has run.
	 */
	class ChangeModelThread extends Thread {

		@Override
		public void run() {
			changingModel = true;
			super.run();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					changeEditModel();
					changingModel = false;
				}
			});
		}
	}

	/**
	 * Rebuilds lampSceneList, sceneNameList and the adapter from the scene store for
	 * currentGateWayId, creating default scenes first when needed.
	 */
	private void updateGridView() {
		ArrayList<ViwaInfo> lightList = ViwaHandle.getLampInfoWithGateWayID(currentGateWayId);

		// Default scenes are created once per gateway, only when the device list is non-null and
		// neither LampScenesManager nor SysTool marks them as created; both marks are set
		// afterwards.
		if (lightList!= null && !LampScenesManager.isCreateDefaultScene(this, currentGateWayId) && !SysTool.isCreateDefaultScene(this,currentGateWayId)) {
			saveSceneInDataBase(currentGateWayId,
					createDefaultScene(currentGateWayId, lightList));
			SysTool.updateHaveCreateScene(this, currentGateWayId, true);
		} 
		
		lampSceneList = LampScenesManager.getLampSceneWithVGID(this,currentGateWayId);
		
		sceneNameList = new ArrayList<String>();
		if(lampSceneList != null && lampSceneList.size() > 0){
			for(int i = 0; i< lampSceneList.size(); i++){
				sceneNameList.add(lampSceneList.get(i).getSceneName());
			}
		}
		
		if(lampSceneList != null && lampSceneList.size()>0){
			// 将场景中里面灯的场景的图片路径替换成场景的图片路径
			
			for (LampScene item : lampSceneList) {
				ArrayList<ViwaDataInfo> viwaDataInfo = item.getSceneData();
				for (ViwaDataInfo dataItem : viwaDataInfo) {
					switch(SysTool.getViwaTypeWithID(dataItem.getViwaid())){
					case 25:
					case 26:
					case 27:
						// For scenes with a non-native image, each lamp's image path follows the
						// scene image; without mounted external storage SysTool.FIRST_IMAGE is
						// used instead.
						if(!SysTool.getDefaultNativePic().contains(item.getSceneImage())){
							if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){							
								((LampDataInfo)dataItem).setImagePath(SysTool.FIRST_IMAGE);
							}else{
								((LampDataInfo)dataItem).setImagePath(item.getSceneImage());
							}
						}					
						break;
					default:
						break;
					}
					
				}

			}
			
			// The edit button is shown only when there is at least one scene to edit.
			editBtn.setVisibility(View.VISIBLE);
		}else{
			editBtn.setVisibility(View.GONE);
		}
		adapter.setData(lampSceneList, editModel);
		adapter.mNotifyDataSetChanged();
		mGridView.setAdapter(adapter);
		// Setting the adapter again resets the scroll position, so the last idle position is
		// restored.
		if(recordPos != -1){
			mGridView.setSelection(recordPos);
		}
	}

	/**
	 * Refreshes the feedback badge and the gateway id, binds the gateway on the local network,
	 * then reloads the grid; onPause undoes the binding.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		int count = SysTool.feedBackNewReplyCount(this,	conversation.getReplyList());
		if(count > 0){
			circle.setVisibility(View.VISIBLE);
		}else{
			circle.setVisibility(View.GONE);
		}
		
		currentGateWayId = SysTool.getCurrentGatewayID(this);
		
		//重新绑定下网关
		if (SysTool.isWifiConnected(SceneMainView.this)
				&& ViwaLib.ViwaGetNetMode() == Parameter.IntraNetModel) {
			ViwaLib.ViwaAutoDetect(Long.parseLong(currentGateWayId),true);
		}
		
		updateGridView();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		if (editModel) {
			// Leaving the screen normally ends edit mode; when the editor was opened,
			// chageEditMode is false, so edit mode is kept and the flag is reset for next time.
			if (chageEditMode) {
				changeEditModel();
			}else{
				chageEditMode = true;
			}
		}
		
		//每次切出去的时候，都解除一下绑定
		if (SysTool.isWifiConnected(SceneMainView.this)
				&& ViwaLib.ViwaGetNetMode() == Parameter.IntraNetModel) {
			// Unbinds with the gateway id read at the last resume or delete, matching the binding
			// made there.
			ViwaLib.ViwaAutoDetect(Long.parseLong(currentGateWayId),false);
		}
	}
	
	
	/**
	 * Colour, brightness, flicker and point lists each hold seven entries, indexed by
	 * default-scene order.
	 */
	private ArrayList<String> initColorList() {
		ArrayList<String> colorList = new ArrayList<String>();
		colorList.add("8dd5ff");
		colorList.add("a64516");
		colorList.add("009684");
		colorList.add("5a8dff");
		colorList.add("dfa2ff");
		colorList.add("67361f");
		colorList.add("b640ff");

		return colorList;
	}

	private ArrayList<String> initBrightList() {
		ArrayList<String> brightList = new ArrayList<String>();
		brightList.add("3e");
		brightList.add("bc");
		brightList.add("47");
		brightList.add("fa");
		brightList.add("fd");
		brightList.add("b9");
		brightList.add("d9");
		
		return brightList;
	}

	private ArrayList<String> initFlickerList() {
		ArrayList<String> flickerList = new ArrayList<String>();
		flickerList.add("01");
		flickerList.add("02");
		flickerList.add("00");
		flickerList.add("03");
		flickerList.add("04");
		flickerList.add("05");
		flickerList.add("06");
		
		return flickerList;
	}
	

	/**
	 * Screen positions stored as X and Y on each lamp of a default scene, indexed like the lists
	 * above.
	 */
	private ArrayList<Point> initPointList() {
		ArrayList<Point> pointList = new ArrayList<Point>();
		pointList.add(new Point(358,346));
		pointList.add(new Point(26,243));
		pointList.add(new Point(396,104));
		pointList.add(new Point(272,280));
		pointList.add(new Point(47,29));
		pointList.add(new Point(391,270));
		pointList.add(new Point(300,262));
		return pointList;
	}
	
	/**
	 * Builds one scene per default image, with index i selecting that scene's preset values. Plugs
	 * keep the state they report now, while lamps of types 25 to 27 get the preset brightness,
	 * flicker, colour, image and position; other types are left out.
	 */
	private ArrayList<LampScene> createDefaultScene(String gatewayID, ArrayList<ViwaInfo> mlampList) {
		ArrayList<LampScene> lampSceneList = new ArrayList<LampScene>();
		ArrayList<String> imageList = SysTool.defaultSceneImageList();
		for (int i = 0; i < imageList.size(); i++) {
			LampScene lampScene = new LampScene();
			int resID = getSceneNameID(imageList.get(i));
			if(resID != -1){
				lampScene.setSceneName(getString(resID));
			}else{
				lampScene.setSceneName(imageList.get(0));
			}
			
			lampScene.setSceneImage(imageList.get(i));
			lampScene.setGatewayid(gatewayID);
			
			ArrayList<ViwaDataInfo> viwaList = new ArrayList<ViwaDataInfo>();
			
			int colorKind = Parameter.colorful.length;
			int count = 0;
			for(ViwaInfo item:mlampList){
				switch(item.getViwaType()){
				case 21:
					PlugDataInfo info = new PlugDataInfo();
					info.setViwatype(21);
					info.setViwaid(item.getViwaID());
					info.setDelay(0L);
					// The plug state is copied through its string form, so it must be a whole
					// number that fits in an int.
					info.setPstate(Integer.parseInt(((PlugInfo)item).getPlugState().toString()));
					viwaList.add(info);						
					break;
				case 25:
				case 26:
				case 27:
					LampDataInfo info1 = new LampDataInfo();
					info1.setViwatype(item.getViwaType());
					info1.setViwaid(item.getViwaID());
					info1.setLampBright(brightList.get(i));
					info1.setLampFlicker(flickerList.get(i));
					info1.setImagePath(imageList.get(i));
					
					
					// The colorful check accepts the localised name or the literal name, and
					// spreads the colours across lamps the same way onItemClick does.
					if(imageList.get(i).equalsIgnoreCase(getString(R.string.colorful)) || imageList.get(i).equalsIgnoreCase("colorful")){
						//colorful
						info1.setLampColor(Parameter.colorful[count%colorKind]);
						++count;
					}else{
						info1.setLampColor(colorList.get(i));
					}
					
					
					info1.setLampX(pointList.get(i).x);
					info1.setLampY(pointList.get(i).y);
					viwaList.add(info1);
					break;
				default:
					break;
					
				}
			}
			lampScene.setSceneData(viwaList);
			lampSceneList.add(lampScene);
		}
		return lampSceneList;
	}

	/**
	 * Maps a default image name to its display-name string resource; -1 for any other name.
	 */
	private int getSceneNameID(String sceneName){
		if(sceneName.equals("rainbow")){
			return R.string.rainbow;
		}else if(sceneName.equals("party")){
			return  R.string.party;
		}else if(sceneName.equals("colorful")){
			return  R.string.colorful;
		}else if(sceneName.equals("film")){
			return  R.string.film;
		}else if(sceneName.equals("romantic")){
			return  R.string.romantic;
		}else if(sceneName.equals("relax")){
			return  R.string.relax;
		}else if(sceneName.equals("sleep")){
			return  R.string.sleep;
		}else if(sceneName.equals("play")){
			return  R.string.play;
		}else if(sceneName.equals("delicacy")){
			return  R.string.delicacy;
		}else if(sceneName.equals("game")){
			return  R.string.game;
		}
		return -1;
	}	
	
	/**
	 * Stores each scene with state 0, which is why tapping a default scene rebuilds values from
	 * the presets instead of the stored data. The preference entry for the gateway is written even
	 * when sceneList is null.
	 */
	private void saveSceneInDataBase(String gatewayID, ArrayList<LampScene> sceneList) {
		if (sceneList != null) {
			
			for (LampScene lampScene : sceneList) {
				LampScenesManager.addLampScene(this, gatewayID,lampScene.getSceneName(), lampScene.getSceneImage(), 0,lampScene.getSceneData());
			}
		}
		SharedPreferences sharedPref = getSharedPreferences("create_default_scene", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean(gatewayID, true);
		editor.commit();
	}
}
