/*
 * Drives a control screen for white lamps behind a gateway: a brightness slider, a flicker slider
 * and an on/off switch, for one lamp, a scene entry or a group. User actions keep two-digit hex
 * strings in mBrightValue, mRecordBright, mFlickerValue and mRecordFlicker, put pending values
 * into the SendQueue's first_buffer (brightness) and second_buffer (flicker), then start a
 * LooperThread. That thread drains the buffers through ViwaHandle, and the isRuning flag lets only
 * one such thread send at a time. Send results 3 and 4 reach the UI thread through handler as
 * messages 3 and 4. On return or back, saveViwaConfig stores the state in the form the current
 * model needs.
 */
package com.pelletia.ledo.viwa.lamp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selmemex.nikkeiluxxus.R;
import com.pelletia.ledo.CustomInterface;
import com.pelletia.ledo.setting.ExpandTabView;
import com.pelletia.ledo.timetask.TimeTaskListActivity;
import com.pelletia.ledo.util.Parameter;
import com.pelletia.ledo.util.SendQueue;
import com.pelletia.ledo.util.SysTool;
import com.pelletia.ledo.util.UserEvent;
import com.pelletia.ledo.widget.CustomToast;
import com.pelletia.viwa.ViwaHandle;
import com.pelletia.viwa.ViwaLib;
import com.pelletia.viwa.provider.LampDataInfo;
import com.pelletia.viwa.provider.LampGroupManager;
import com.pelletia.viwa.provider.ViwaManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * The activity is the listener for both seek bars and for the switch, return and timer buttons, so
 * the callbacks below branch on the view id.
 */
@SuppressLint("HandlerLeak")
public class WhiteLampActivity extends Activity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener{
	
	private SeekBar flickerSeek, brightSeek;
	private ImageView switchBtn;
	private ImageView brightIcon, flickerIcon; 
	private ImageButton retBtn;
	private TextView whiteTitle;
	
	/**
	 * Read in onCreate and again in onResume; ViwaAutoDetect parses it with Long.parseLong, so it
	 * must hold a decimal number.
	 */
	private String mGateWayID;
	
	/*String[0]=viwaID*/
	private ArrayList<String> mViwaList = null;
	
	/**
	 * Guarded by synchronizing on the activity; set by the LooperThread that starts sending and
	 * cleared when that thread's loop ends.
	 */
	private boolean isRuning = false;
	/**
	 * A non-null first_buffer means a brightness value is waiting to be sent, and a non-null
	 * second_buffer means a flicker value is waiting; LooperThread sets each back to null before
	 * it sends.
	 */
	private SendQueue sendMsg;
	/**
	 * Compared with "scene model", "light model" and "group model"; any value other than the first
	 * two takes the group branch in onCreate and saveViwaConfig.
	 */
	private String model;
	/**
	 * Static and set from outside this file; onPause passes it 25, the first lamp id and the
	 * current brightness.
	 */
	public static CustomInterface.ICallBack callBack;
	
	private ExpandTabView rename;
	/**
	 * Stays -1 unless the group branch of onCreate reads GROUP_ID from the extras.
	 */
	private int groupID = -1;
	private String mRecordFlicker = Parameter.LAMP_OFF; //记录闪烁开关之前的闪烁值
	/**
	 * The switch restores this value when turning the lamp on, and uses LAMP_ON instead if it
	 * holds LAMP_OFF.
	 */
	private String mRecordBright  = Parameter.LAMP_ON;  //记录亮度开关之前的亮度值
	private ImageButton timeTask;
	
	/**
	 * Current brightness and flicker as hex strings; mFlickerValue stays null until the switch or
	 * the flicker slider assigns it.
	 */
	private String mBrightValue, mFlickerValue;
	private boolean isMaster;
	
	/*连续网络异常达到此次数时提示*/
	private int exceptionTimeout = 3;
	/**
	 * Flicker value parsed from hex inside LooperThread, e.g. "1a" gives 26.
	 */
	private int secondBuf;
	/**
	 * Set when the network toast is shown; onDestroy reads it to decide on the net-mode broadcast.
	 */
	private boolean fressDevListForNetworkException = false;
	
	/*请求获取的灯属性值*/ 
	private LampDataInfo dataInfo;
	
	/**
	 * 处理密码错误与网络异常的提示
	 */
	private Handler handler = new Handler(){
		
		// Runs on the main thread, so the dialog and toast raised from LooperThread results are
		// shown here and not on the worker.
		public void handleMessage(Message msg){
			switch(msg.what){
			
			case 3: //密码错误
				// The key dialog opens only while SysTool.showPwdDialog is false, so repeated
				// status-3 results do not stack dialogs.
				if( SysTool.showPwdDialog == false )
					SysTool.showSetKeyDialog(WhiteLampActivity.this, mGateWayID, 
							false, false, false, false);
		        break;
		        
			case 4: //网络异常
				CustomToast.showToast(WhiteLampActivity.this, 
						R.string.net_exception, 3000);
				fressDevListForNetworkException = true;
				//退出时据此发送广播刷新设备列表
				
				break;
				 
				default:
					break;
			
			}
			
			super.handleMessage(msg);
		}
	};

	/**
	 * The extras must be present and "viwaid_list" must be non-empty, since the bundle is read
	 * without a null check and get(0) is used throughout.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.white_lamp);
		
		flickerSeek = (SeekBar)findViewById(R.id.white_lamp_flicker_seekbar);
		flickerSeek.setOnSeekBarChangeListener(this);
		brightSeek  = (SeekBar)findViewById(R.id.white_lamp_bright_seekbar);
		brightSeek.setOnSeekBarChangeListener(this);
		switchBtn   = (ImageView)findViewById(R.id.white_lamp_switch);
		switchBtn.setOnClickListener(this);
		brightIcon  = (ImageView)findViewById(R.id.white_lamp_bright_icon);
		flickerIcon = (ImageView)findViewById(R.id.white_lamp_flicker_icon);
		whiteTitle = (TextView)findViewById(R.id.white_lamp_title);
		retBtn = (ImageButton)findViewById(R.id.white_lamp_return);
		retBtn.setOnClickListener(this);
		timeTask = (ImageButton)findViewById(R.id.white_timer_btn);
		timeTask.setOnClickListener(this);
		Intent intent = getIntent();	
		Bundle bundle = intent.getExtras();
		isMaster = bundle.getBoolean(Parameter.IS_MASTER);
		model = bundle.getString(Parameter.DRAG_MODEL);
		mViwaList = bundle.getStringArrayList("viwaid_list");
		
		rename = (ExpandTabView)findViewById(R.id.white_lamp_rename);
		mGateWayID = SysTool.getCurrentGatewayID(this);
		dataInfo = (LampDataInfo) bundle.getSerializable(Parameter.LAMP_DATA_INFO);

		// Scene mode hides renaming and the timer button, light mode titles the screen with the
		// lamp's stored name, and any other mode shows the group name and reads the group id.
		if(model.equals("scene model")){
			rename.setVisibility(View.GONE);
			whiteTitle.setText(ViwaManager.getViwaNameWithID(this, mViwaList.get(0)));
			timeTask.setVisibility(View.GONE);
		}
		else if(model.equals("light model")){
			whiteTitle.setText(ViwaManager.getViwaNameWithID(this, mViwaList.get(0)));
		}
		else
		{
			whiteTitle.setText(bundle.getString(Parameter.GROUP_NAME));
			groupID = bundle.getInt(Parameter.GROUP_ID);
		}
		
		// The device type is the first two characters of the first lamp id read as a decimal int,
		// e.g. "31ab..." gives 31; non-digits there throw NumberFormatException.
		rename.setCtlModeAndDevType(groupID, model, 
				Integer.parseInt(mViwaList.get(0).substring(0, 2)), 
				SysTool.getCurrentGatewayID(this), 
				mViwaList, isMaster);
		rename.setOnButtonClickListener(new ExpandTabView.OnButtonClickListener() {
					@Override
					public void onClick(int selectPosition) {
						// Brightness is passed with "ffffff" appended, the same value string
						// LooperThread sends.
						rename.setContentValue(model, mGateWayID, 
								 mViwaList, mRecordBright+"ffffff", whiteTitle);
					}
		});
		
		//搜索一次
		ViwaLib.ViwaAutoDetect(Long.parseLong(mGateWayID), false); 
		// The LooperThread started at the end of onCreate drains whatever this queue already
		// holds.
		sendMsg = new SendQueue();
		
		/**
		 * 首次读取用户记录的状态值
		 */
		if ( dataInfo != null ){
			
			// The stored brightness chooses the switch and sun drawables; only LAMP_OFF shows them
			// as off.
			mBrightValue = dataInfo.getLampBright();
			
			if ( mBrightValue.equals(Parameter.LAMP_OFF) ){
				switchBtn.setBackgroundResource(R.drawable.white_lamp_off);
				brightIcon.setBackgroundResource(R.drawable.sun_off);
			} else {
				switchBtn.setBackgroundResource(R.drawable.white_lamp_on);
				brightIcon.setBackgroundResource(R.drawable.sun_on);
			}
			
			//显示闪烁
			mRecordFlicker = dataInfo.getLampFlicker();
			
			if ( mRecordFlicker.equals(Parameter.LAMP_OFF) ){
				flickerIcon.setBackgroundResource(R.drawable.thunder_off);
			} else {
				flickerIcon.setBackgroundResource(R.drawable.thunder_on);
			}
			
			// Stored values are hex, so Integer.valueOf(..., 16) maps e.g. "1f" to progress 31; a
			// non-hex value throws here.
			flickerSeek.setProgress(Integer.valueOf(mRecordFlicker, 16));
			
			//显示亮度 
			mRecordBright = mBrightValue;
			brightSeek.setProgress(Integer.valueOf(mBrightValue, 16));
			
		} 
		else 
		{
			/*如果失败，则显示正常状态*/
			switchBtn.setBackgroundResource(R.drawable.white_lamp_on);
			// Without stored data the screen shows the lamp as on at LAMP_ON brightness, while
			// mRecordFlicker keeps its initial LAMP_OFF and the flicker slider is left unset.
			mBrightValue = Parameter.LAMP_ON;
			brightIcon.setBackgroundResource(R.drawable.sun_on);
			mRecordBright = mBrightValue;
			brightSeek.setProgress(Integer.valueOf(mBrightValue, 16));
		}
		
		new LooperThread().start();
	}

	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
		
		// The timer screen receives the gateway, the lamp list, the mode and the recorded flicker,
		// plus the title as group name in group mode only.
		case R.id.white_timer_btn:
			Intent mintent = new Intent();
			mintent.putExtra("GATEWAY_ID", mGateWayID);
			mintent.putExtra("VIWA_LIST", mViwaList);
			if(model.equals("group model")){
				mintent.putExtra(Parameter.GROUP_NAME, whiteTitle.getText().toString());
			}
			mintent.putExtra("FLICKER", mRecordFlicker);
			mintent.putExtra(Parameter.TIME_TASK_MODE, model);
			mintent.setClass(this, TimeTaskListActivity.class);
			this.startActivity(mintent);
			break;
		case R.id.white_lamp_return:
			// saveViwaConfig also calls finish before returning.
			saveViwaConfig();
			finish();
			break;

		case R.id.white_lamp_switch:
			
			/*开关事件*/
			if ( mBrightValue.equals(Parameter.LAMP_OFF) == false ){
				mBrightValue = Parameter.LAMP_OFF;
				mFlickerValue = Parameter.LAMP_OFF; //闪烁状态关闭
				switchBtn.setBackgroundResource(R.drawable.white_lamp_off);
			} else {
				/*防止首次灯状态关闭时，无法开启 !*/
				if ( mRecordBright.equals(Parameter.LAMP_OFF) ){
					mRecordBright = Parameter.LAMP_ON;
				}
				mBrightValue = mRecordBright;				//恢复记录的亮度值
				mFlickerValue = mRecordFlicker;				//恢复记录的闪烁值
				if ( mFlickerValue.equals(Parameter.LAMP_OFF) == false ){
					// Queuing the flicker as well makes LooperThread send it in a second pass,
					// after the brightness queued below.
					sendMsg.second_buffer = mFlickerValue;	//恢复闪烁值后，需要重新设置闪烁值
				}
			}
			
			/*恢复或关闭后，状态图标的替换*/
			if ( mBrightValue.equals(Parameter.LAMP_OFF) == false ){
				switchBtn.setBackgroundResource(R.drawable.white_lamp_on);
			}else{
				switchBtn.setBackgroundResource(R.drawable.white_lamp_off);
			}
			
			/*恢复或关闭后，闪烁图标的替换*/
			if ( mFlickerValue.equals(Parameter.LAMP_OFF) ){
				flickerIcon.setBackgroundResource(R.drawable.thunder_off);
			} else {
				flickerIcon.setBackgroundResource(R.drawable.thunder_on);
			}
			
			/*亮度，元素 ICON 也需要随之更新 !*/
			if ( mBrightValue.equals(Parameter.LAMP_OFF) ){
				brightIcon.setBackgroundResource(R.drawable.sun_off);
			} else {
				brightIcon.setBackgroundResource(R.drawable.sun_on);
			}
			
			// Analytics are skipped in debug mode; the event name depends on whether the net mode
			// is IntraNetModel.
			if( UserEvent.EVENT_DEBUG_MODE != true ){
				if (ViwaLib.ViwaGetNetMode() == Parameter.IntraNetModel) {
					MobclickAgent.onEvent(this, "whitelamp_lan_status_control");
				} else {
					MobclickAgent.onEvent(this, "whitelamp_wlan_status_control");
				}
			}
			
			/*统一更新  SeekBar 进度值 !*/
			brightSeek.setProgress(Integer.parseInt(mBrightValue, 16));	
			
			if ( mFlickerValue.equals(Parameter.LAMP_OFF) == false ){
				flickerSeek.setProgress(Integer.parseInt(mFlickerValue, 16));
			} else {
				flickerSeek.setProgress(0);
			}
			
			/*刷新亮度*/
			sendMsg.first_buffer = mBrightValue;
			new LooperThread().start();
			break;

		default:
			break;
		}
	}

	/**
	 * 保存白灯配置
	 */
	private void saveViwaConfig(){
		
		// Saves the recorded flicker rather than mFlickerValue, so the flicker from before
		// switching off is kept. Scene mode hands the info back as the activity result, light mode
		// stores it under the lamp's current name and type, and group mode copies image path,
		// colour and position from dataInfo before updating the group with type 25.
		LampDataInfo info = new LampDataInfo();
		info.setViwaid(mViwaList.get(0));  //灯id
	
		info.setLampBright(mBrightValue); //亮度	
		info.setLampFlicker(mRecordFlicker); //闪烁
		if(model.equals("scene model")){
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putSerializable(Parameter.LAMP_DATA_INFO, info);
			intent.putExtras(bundle);
			setResult(Activity.RESULT_OK, intent);
		}
		else if(model.equals("light model")){
			ViwaManager.updateViwaNameOrAdd(this, mGateWayID, mViwaList.get(0), ViwaManager.getViwaNameWithID(this, mViwaList.get(0)), info, SysTool.getViwaTypeWithID(mViwaList.get(0)));
		}
		else
		{
			if ( dataInfo != null ){
				info.setImagePath(dataInfo.getImagePath());
				info.setLampColor(dataInfo.getLampColor());
				info.setLampX(dataInfo.getLampX());
				info.setLampY(dataInfo.getLampY());
			}
			LampGroupManager.updataLampGroup(this, groupID, info, 25);
		}
		
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Each pause reports the first lamp id and current brightness to the callback when one is
		// set.
		if(null != callBack)
			callBack.CallBack(25, mViwaList.get(0),mBrightValue);//25 标识白灯
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		MobclickAgent.onResume(this);
		// The gateway id is read again on every resume, and a LooperThread is started for any
		// values still queued.
		mGateWayID = SysTool.getCurrentGatewayID(this);
		new LooperThread().start();
	}
	
	@Override
	protected void onDestroy() {
		
		// The "switch.net.mode" broadcast goes out only after a network toast was shown and only
		// while the net mode is ExtraNetModel.
		if ( fressDevListForNetworkException == true ){
			/*发送切换网络模式的广播*/
			if (ViwaLib.ViwaGetNetMode() == Parameter.ExtraNetModel) {
				Intent intent = new Intent("switch.net.mode");
				sendBroadcast(intent);
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// dispatchKeyEvent sees both the down and the up event of the back key, and saveViwaConfig
		// runs for each of them.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			saveViwaConfig();
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

		/*拖动事件*/
		if (fromUser)
		{
			switch(seekBar.getId())
			{
			case R.id.white_lamp_bright_seekbar:
				mBrightValue = String.format("%02x", seekBar.getProgress());
				mRecordBright = mBrightValue; //记录最后一次滑动值
				/*亮度元素*/
				if ( mBrightValue.equals(Parameter.LAMP_OFF) ){
					brightIcon.setBackgroundResource(R.drawable.sun_off);
				} else {
					brightIcon.setBackgroundResource(R.drawable.sun_on);
				}
				/*控制关灯状态开关按钮*/
				if ( mBrightValue.equals("00") ){
					switchBtn.setBackgroundResource(R.drawable.white_lamp_off);
				} else {
					switchBtn.setBackgroundResource(R.drawable.white_lamp_on);
				}
				
				/*同步刷新沉入底层*/
				if ( ViwaLib.ViwaGetNetMode() == Parameter.IntraNetModel ) {
					sendMsg.first_buffer = mBrightValue;
					new LooperThread().start();
				}
				break;
			
			case R.id.white_lamp_flicker_seekbar:
				mFlickerValue = String.format("%02x", seekBar.getProgress());
				mRecordFlicker = mFlickerValue;
				
				if ( mFlickerValue.equals(Parameter.LAMP_OFF) ){
					flickerIcon.setBackgroundResource(R.drawable.thunder_off);
				} else {
					flickerIcon.setBackgroundResource(R.drawable.thunder_on);
				}
				
				/*同步刷新沉入底层*/
				if ( ViwaLib.ViwaGetNetMode() == Parameter.IntraNetModel ) {
					sendMsg.second_buffer = mFlickerValue;
					new LooperThread().start();
				}
				break;
				
			default:
				break;
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Whatever the net mode, the value at release is queued and a LooperThread is started, so the
	 * lamp always receives the final slider position.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
		/*下发滑杆最终的状态*/
		switch(seekBar.getId())
		{
		case R.id.white_lamp_bright_seekbar:
			mBrightValue = String.format("%02x", seekBar.getProgress());
			mRecordBright = mBrightValue; //记录最后一次滑动值
			
			
			/*亮度元素*/							
			if ( mBrightValue.equals(Parameter.LAMP_OFF) ){
				brightIcon.setBackgroundResource(R.drawable.sun_off);
			} else {
				brightIcon.setBackgroundResource(R.drawable.sun_on);
			}
			
			/*控制关灯状态开关按钮*/
			if ( mBrightValue.equals("00") ){
				switchBtn.setBackgroundResource(R.drawable.white_lamp_off);
			} else {
				switchBtn.setBackgroundResource(R.drawable.white_lamp_on);
			}
			
			if( UserEvent.EVENT_DEBUG_MODE != true){

				if (ViwaLib.ViwaGetNetMode() == Parameter.IntraNetModel) {
					MobclickAgent.onEvent(this, "whitelamp_lan_bright_control");
				} else {
					MobclickAgent.onEvent(this, "whitelamp_wlan_bright_control");
				}
			}
			sendMsg.first_buffer = mBrightValue;
			new LooperThread().start();

			break;
		
		case R.id.white_lamp_flicker_seekbar:
			mFlickerValue = String.format("%02x", seekBar.getProgress());
			mRecordFlicker = mFlickerValue;
			
			if ( mFlickerValue.equals(Parameter.LAMP_OFF) ){
				flickerIcon.setBackgroundResource(R.drawable.thunder_off);
			} else {
				flickerIcon.setBackgroundResource(R.drawable.thunder_on);
			}
			
			sendMsg.second_buffer = mFlickerValue;
			
			if( UserEvent.EVENT_DEBUG_MODE != true ){

				if (ViwaLib.ViwaGetNetMode() == Parameter.IntraNetModel) {
					MobclickAgent.onEvent(this, "whitelamp_lan_flicker_control");
				} else {
					MobclickAgent.onEvent(this, "whitelamp_wlan_flicker_control");
				}
			}
			
			new LooperThread().start();

			break;

		default:
			break;
		}
	}
	
	/**
	 * The worker thread that drains the SendQueue buffers.
	 */
	class LooperThread extends Thread {

		@Override
		public void run() {
			
			boolean isLampSetState = true;
			int status = -1;
			int exceptionTime = 0;			//连续捕获异常次数
			
			boolean canRun;
			// Test-and-set under the activity lock: a thread that finds another one already
			// sending returns at once, and the running thread picks up the new values because its
			// loop rechecks both buffers on each pass.
			synchronized (WhiteLampActivity.this) {
				canRun = (isRuning == false);
				isRuning = true;
			}
			if (canRun) {
				
				while( sendMsg.first_buffer != null || 
						sendMsg.second_buffer != null){
					
					try {
						// Brightness goes first, through ViwaSetFlickerVstate, with the flicker
						// slider's current progress and the brightness followed by "ffffff".
						if ( sendMsg.first_buffer != null ) {
							
							sendMsg.first_buffer = null;
							status = ViwaHandle.ViwaSetFlickerVstate(mGateWayID, mViwaList, flickerSeek.getProgress(), 
									mBrightValue+"ffffff");
							
							isLampSetState = false; 	//调用的是 ViwaSetFlickerVstate 接口
							
						} else if( sendMsg.second_buffer != null ){
							
							//避免用户拖动过程丢值、断值，先赋值，然后进行 null 操作
							secondBuf = Integer.valueOf(sendMsg.second_buffer, 16);
							sendMsg.second_buffer = null;
							
							// A flicker of 0 is sent as two SetLampState calls, first with "00"
							// and then with the current brightness, 100 ms apart.
							if ( secondBuf == 00 ) {
								status = ViwaHandle.SetLampState(mGateWayID, mViwaList, "ffffff", "00");
								Thread.sleep(100);   //两条命令之间延时，防止粘包
								status = ViwaHandle.SetLampState(mGateWayID, mViwaList, "ffffff", mBrightValue);
								isLampSetState = true;	//调用的是 SetLampState 接口
							} else {
								status = ViwaHandle.ViwaSetFlickerVstate(mGateWayID, mViwaList, secondBuf, 
										mBrightValue+"ffffff");
								isLampSetState = false;
							}
						}
					}
					catch(Exception e){
						e.printStackTrace();
					}
					
					// If a call above threw, status keeps the value from the previous pass, or -1
					// on the first pass.
					switch( status )
					{
					case 3: //密码错误
					{
						// On status 3 the gateway's default key is applied again. Only when that
						// returns non-zero is the handler told to show the key dialog, after an
						// analytics event named by which interface was last called and whether the
						// key is 0.
						long mKey = SysTool.getKeyFromDefaultGateway(WhiteLampActivity.this, mGateWayID);
						int ret = SysTool.setKeyForGateway(WhiteLampActivity.this, mGateWayID, String.valueOf(mKey));
						if ( ret != 0 )
						{
							if( UserEvent.EVENT_DEBUG_MODE != true ){

								if ( isLampSetState ) { //表示是 SetLampState 接口调用时发生的异常
									if ( mKey == 0 ){
										MobclickAgent.onEvent(WhiteLampActivity.this, "PWDDEBUG_SetLampState_NOPWD");
									} else {
										MobclickAgent.onEvent(WhiteLampActivity.this, "PWDDEBUG_SetLampState_HASPWD");
									}
								} else {
									if ( mKey == 0 ){
										MobclickAgent.onEvent(WhiteLampActivity.this, "PWDDEBUG_SetFlickerVstate_NOPWD");
									} else {
										MobclickAgent.onEvent(WhiteLampActivity.this, "PWDDEBUG_SetFlickerVstate_HASPWD");
									}
								}
							}
							handler.sendEmptyMessage(3);
						}
						break;
					}
						
					case 4: //网络异常
						//如果连续多次失败，提示网络异常
						exceptionTime++;
						if ( exceptionTime == exceptionTimeout ){
							exceptionTime = 0;
							handler.sendEmptyMessage(4);
						}
						break;
						
					default:
						break;
					}
					
					try {
						// A 100 ms pause between passes spaces the commands sent to the gateway.
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
			    // Values queued after the loop ended but before the flag was cleared would be
			    // lost, since other threads saw isRuning as true and returned; the recheck below
			    // starts a new thread for them.
			    synchronized (WhiteLampActivity.this) {
			    	isRuning = false;
			    }
			    if (sendMsg.first_buffer != null || sendMsg.second_buffer != null) {
			    	new LooperThread().start();
			    }
			}	
	    }
	}

}
