/*
 * Lets the user set color, brightness and color temperature for one lamp or a lamp group on the
 * current gateway. The color picker and the two seek bars write the newest value into
 * myBuffer.first_buffer and then fire runInter. A brightness is written as two hex digits and a
 * color as six, RRGGBB. That callback starts a LooperThread only when none is running and onResume
 * has run. The thread drains the buffer through ViwaHandle and passes network and key errors to
 * handler on the main thread. A back key saves the state to the group store, the lamp store or the
 * caller's result, depending on the model string.
 */
package com.pelletia.ledo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selmemex.nikkeiluxxus.R;
import com.pelletia.ledo.setting.ExpandTabView;
import com.pelletia.ledo.timetask.TimeTaskListActivity;
import com.pelletia.ledo.util.Parameter;
import com.pelletia.ledo.util.SendQueue;
import com.pelletia.ledo.util.SysTool;
import com.pelletia.ledo.util.UserEvent;
import com.pelletia.ledo.widget.ColorPickView;
import com.pelletia.ledo.widget.CustomToast;
import com.pelletia.viwa.LampInfo;
import com.pelletia.viwa.ViwaHandle;
import com.pelletia.viwa.ViwaInfo;
import com.pelletia.viwa.ViwaLib;
import com.pelletia.viwa.provider.LampDataInfo;
import com.pelletia.viwa.provider.LampGroupManager;
import com.pelletia.viwa.provider.ViwaManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Iterator;

@SuppressWarnings("deprecation")
public class DragTextActivity extends Activity implements
		SeekBar.OnSeekBarChangeListener, android.view.View.OnClickListener {

	private ColorPickView mPickerView = null;
	private String gatewayID;
	private int groupID = -1;
	private String groupName = "";
	/**
	 * Last brightness sent, as two hex digits; the blink code restores it, and the rename panel
	 * and flicker call put it before the color, e.g. "80" + "ff8800" gives "80ff8800".
	 */
	private String recordBright = Parameter.LAMP_ON;//控制灯亮度
	/**
	 * Current color as six hex digits RRGGBB; setViwaConfig parses it in pairs, so it must hold at
	 * least six characters.
	 */
	private String mGetCurrentColor = "ffffff";
	private ImageButton timerBtn;
	private int devType = 26;

	private String mSeekBarValue = Parameter.LAMP_ON;
	private SeekBar mSeekBar;
	private SeekBar ctSeekBar;// 色温条

	private TextView dragtitle;
	private ArrayList<String> viwaList;
	//ExpandTabView 组件,作为单个灯名字 组名字 显示的自定义组件类,
	//点击时,出现对应的重命名界面,并且 NUMBER_L,NUMBER_M,NUMBER_R三个选项框出现
	private ExpandTabView nameBtn;

	private CustomInterface.ICallBack runInter;
	private SendQueue myBuffer;
	private String model;
	private boolean isMaster;//是否为主灯
	private LampDataInfo lampInfoConfig; //灯信息属性
	/**
	 * True while no LooperThread is running; the callback clears it before starting one, and the
	 * thread sets it again once both buffers are empty.
	 */
	private boolean runThread = true;
	/**
	 * Stays false until the first onResume, so no CallBack starts a sender before that.
	 */
	private boolean allowSetLampConfig = false;
	private final int exceptionTimeout = 3;
	/**
	 * Set once the network toast has shown; onDestroy then broadcasts switch.net.mode when the app
	 * is in extranet mode.
	 */
	private boolean fressDevListForNetworkException = false;
	/**
	 * Static hook; when set, onPause reports type 26, the first id, the brightness and the picker
	 * color to it.
	 */
	public static CustomInterface.ICallBack callBack = null;

	/**
	 * Built on the main thread, so LooperThread can post to it: message 3 opens the key dialog and
	 * message 4 shows the network toast.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3: {
				if (!SysTool.showPwdDialog)
					SysTool.showSetKeyDialog(DragTextActivity.this, gatewayID,
							false, false, false, false);
				break;
			}
			case 4: {
				CustomToast.showToast(DragTextActivity.this,getString(R.string.net_exception), 1000);
				fressDevListForNetworkException = true;
				break;
			}
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pick_view_layout);
		mPickerView = (ColorPickView) findViewById(R.id.color_pick_view);
		dragtitle = (TextView) findViewById(R.id.titleShow);
		SysTool.setTextFontStyle(this,dragtitle,"AvenirNextLTPro-Bold.otf");
		mSeekBar = (SeekBar) findViewById(R.id.color_lamp_bright_seekbar);
		mSeekBar.setOnSeekBarChangeListener(this);
		
		ctSeekBar = (SeekBar)findViewById(R.id.color_lamp_ct_seekbar);
		ctSeekBar.setOnSeekBarChangeListener(this);
		
		gatewayID = SysTool.getCurrentGatewayID(this);

		timerBtn = (ImageButton) findViewById(R.id.timer_btn);
		timerBtn.setOnClickListener(this);
		ImageButton backButton = (ImageButton) findViewById(R.id.returnButton);
		backButton.setOnClickListener(this);
		
		//获取传递过来的总数据
		viwaList = getIntent().getStringArrayListExtra("viwaid_list");
		Bundle bundle = getIntent().getExtras();
		// May be null when the caller sends no saved lamp data; setViwaConfig then falls back to
		// defaults or the gateway's lamp list.
		lampInfoConfig = (LampDataInfo) bundle.getSerializable(Parameter.LAMP_DATA_INFO);
		
		//获取传递过来的其他数据
		model = (String) (bundle.getString(Parameter.DRAG_MODEL));
		isMaster = bundle.getBoolean(Parameter.IS_MASTER);
		if (model.equals("group model")) {//群组
			groupID = bundle.getInt(Parameter.GROUP_ID);
			groupName = bundle.getString(Parameter.DRAG_TITLE);
			Log.d("qjp", "=================viwaList==null groupName:"+groupName);
			dragtitle.setText(groupName);
		} else {//灯
			if(viwaList == null){
				Log.d("qjp", "=================viwaList==null mode:"+model);
			}else{
				Log.d("qjp", "=================viwaList!=null");
			}
			// Needs viwaList to be non-null and non-empty here and at the next use; the check
			// above only logs.
			dragtitle.setText( ViwaManager.getViwaNameWithID(this,viwaList.get(0)));
		}

		// 重命名
		nameBtn = (ExpandTabView) findViewById(R.id.drag_rename_btn);
		// The device type passed in is the first two characters of the first id read as a decimal
		// number, e.g. "25..." gives 25.
		nameBtn.setCtlModeAndDevType(groupID,model,Integer.parseInt(
				viwaList.get(0).substring(0, 2)),gatewayID, viwaList,isMaster);

		nameBtn.setOnButtonClickListener(new ExpandTabView.OnButtonClickListener() {
			@Override
			public void onClick(int selectPosition) {
				// Builds the brightness-and-color string the rename panel saves, taking the color
				// from the picker when it exists.
				if (mPickerView != null) {
					nameBtn.setContentValue(
							model,
							gatewayID,
							viwaList,
							recordBright + mPickerView.getCurrentColor(),
							dragtitle);
				} else
					nameBtn.setContentValue(
							model,
							gatewayID,
							viwaList,
							recordBright + mGetCurrentColor,
							dragtitle);
			}

		});

		if(viwaList != null){
			if ((viwaList.get(0)).startsWith("27")) {
				devType = 27;
			} else if ((viwaList.get(0)).startsWith("26")) {
				devType = 26;
			} else if ((viwaList.get(0)).startsWith("21")) {
				devType = 21;
			} else if ((viwaList.get(0)).startsWith("25")) {
				devType = 25;
			} else
				devType = 26;
		}
		runInter = new interfaceListenFressBackColor();
		myBuffer = new SendQueue();
		mPickerView
				.setPickViewChangeListener(new ColorPickView.PickViewChangeListener() {
					@Override
					public void onPickViewStatusChange(int action,
							int bright, String color) {
						if (action == MotionEvent.ACTION_UP
								&& !UserEvent.EVENT_DEBUG_MODE) {
							if (ViwaLib.ViwaGetNetMode() == Parameter.IntraNetModel)
								MobclickAgent.onEvent(DragTextActivity.this,
										"colorlamp_lan_color_control");
							else
								MobclickAgent.onEvent(DragTextActivity.this,
										"colorlamp_wlan_color_control");
						}
						// Brightness becomes two lowercase hex digits, e.g. 128 gives "80"; only
						// the six-digit color goes into the queue, and the thread sends it with
						// this brightness.
						mSeekBarValue = String.format("%02x", bright);
						
						recordBright = mSeekBarValue;
						
						mGetCurrentColor = color;
						myBuffer.first_buffer = color;
						runInter.CallBack(new Object[] { null });
						// This is not a user change, so onProgressChanged does not send it again.
						mSeekBar.setProgress(bright);
						Log.d("qjp", "===========bright:"+bright+" color:"+color+" mSeekBarValue:"+mSeekBarValue+" recordBright:"+recordBright);
					}
				});
		setViwaConfig(bundle);
	}

	private void setViwaConfig(Bundle bundle){
		if(lampInfoConfig!= null){
			mSeekBarValue = lampInfoConfig.getLampBright();
			recordBright = lampInfoConfig.getLampBright();
			// The stored brightness is hex, e.g. "80" sets progress 128.
			mSeekBar.setProgress(Integer.valueOf(mSeekBarValue,16)); //值和位置变换有待考虑
			mPickerView.setBright(mSeekBar.getProgress());
			mGetCurrentColor = lampInfoConfig.getLampColor();
			if (mGetCurrentColor != null) {
				mPickerView.setColor(mGetCurrentColor);
				// Splits RRGGBB into three bytes, e.g. "fdebc4" gives 253, 235 and 196, to place
				// the color temperature bar.
				int[] color = new int[]{
						Integer.parseInt(	mGetCurrentColor.substring (0,2),16),
						Integer.parseInt(	mGetCurrentColor.substring (2,4),16),
						Integer.parseInt(   mGetCurrentColor.substring (4,6),16)};
				colorTempSet(color);
			}

			mPickerView.setDefaultColor(mGetCurrentColor);
		}else{
			mPickerView.setBright(Integer.valueOf(mSeekBarValue,16));
			mPickerView.setColor(mGetCurrentColor);
			mPickerView.setDefaultColor(mGetCurrentColor);
			mSeekBar.setProgress(Integer.valueOf(mSeekBarValue,16));
			SysTool.currentImagePathNameString = SysTool.FIRST_IMAGE;
		}
		// For a single lamp without saved data, brightness and color are reloaded from the
		// gateway's lamp list; only the fields change, and the picker keeps the defaults set
		// above.
		if (model.equals("light model")) {
			if (lampInfoConfig == null){
				recordBright = getCurrentBright(viwaList.get(0));
				mGetCurrentColor = getCurrentColor(viwaList.get(0));
			}
		} else if(!model.equals("group model")){
			nameBtn.setVisibility(View.GONE);
			timerBtn.setVisibility(View.GONE);
		}
	}
	// 获取灯的亮度
	private String getCurrentBright(String viwa) {
		// Linear search of the gateway's lamps by id; a match must be a LampInfo, and with no
		// match the lamp is taken as on.
		Iterator<ViwaInfo> it;
		for (it = ViwaHandle.getLampInfoWithGateWayID(gatewayID).iterator(); it
				.hasNext();) {
			ViwaInfo ele = it.next();
			if (!ele.getViwaID().equals(viwa))
				continue;
			else
				return ((LampInfo) ele).getLampBright();
		}
		return 	Parameter.LAMP_ON;
	}

	// colorTempSet 色温灯颜色根据获取到图标位置显示
	private void colorTempSet(int[] color) {
		// Inverts getRangeKColorByValue onto the 0 to 100 bar: warm colors have blue below red and
		// cool ones blue above red. Anything outside these bounds, or with equal red and blue,
		// puts the bar at 50, white.
		if ((color[0] >= 207 
				&& color[1] >= 215 
				&& color[2] >= 138)) {
			if (color[2] < color[0]) {
				// Warm half: blue 138 to 255 maps to 0 to 50, e.g. (253, 235, 196) gives 58 * 50 /
				// 117 = 24.
				ctSeekBar.setProgress((color[2] - 138) * 50
						/ (255 - 138));
				return;
			}
			if (color[2] > color[0]) {
				// Cool half: red 255 down to 207 maps to 50 to 100, e.g. red 207 gives 48 * 50 /
				// 48 + 50 = 100.
				ctSeekBar.setProgress((255 - color[0]) * 50
						/ (255 - 207) + 50);
				return;
			}
		}
		ctSeekBar.setProgress(50);
	}
	
	// 获取颜色值
	private String getCurrentColor(String viwa) {
		Iterator<ViwaInfo> it;
		for (it = ViwaHandle.getLampInfoWithGateWayID(gatewayID).iterator(); it
				.hasNext();) {
			ViwaInfo ele = it.next();
			if (!ele.getViwaID().equals(viwa))
				continue;
			else
				return ((LampInfo) ele).getLampColor();
		}
		return "ffffff";
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.returnButton:
			// A synthetic back-key event runs the save in dispatchKeyEvent before the screen
			// closes.
			KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN,
					KeyEvent.KEYCODE_BACK);
			dispatchKeyEvent(event);
			finish();
			break;
		case R.id.timer_btn:// 定时任务
			intent = new Intent();
			// The timer list receives the mode, gateway, all ids and blink code "00", and the
			// group name only in group mode.
			intent.putExtra(Parameter.TIME_TASK_MODE, model);
			intent.putExtra("GATEWAY_ID", gatewayID);
			if (model.equals("group model")) {
				intent.putExtra(Parameter.GROUP_NAME, groupName);
			}
			intent.putStringArrayListExtra("VIWA_LIST", viwaList);
			intent.putExtra("FLICKER", "00");
			intent.setClass(DragTextActivity.this,
					TimeTaskListActivity.class);
			DragTextActivity.this.startActivity(intent);
			break;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Only user drags send while moving, and only in intranet mode; in other modes the value
		// is sent once on release.
		if (fromUser) {
			switch (seekBar.getId()){
			case R.id.color_lamp_bright_seekbar:
				mSeekBarValue = String.format("%02x", (int) progress);
				if (ViwaLib.ViwaGetNetMode() == Parameter.IntraNetModel) {
					// A two-character entry tells the thread this is brightness, to be sent with
					// the current color.
					myBuffer.first_buffer = mSeekBarValue;
					recordBright = mSeekBarValue;
					runInter.CallBack(new Object[] { null });
					mPickerView.setBright(seekBar.getProgress());
				}
				break;
			case R.id.color_lamp_ct_seekbar: //改变色温
				if (ViwaLib.ViwaGetNetMode() == Parameter.IntraNetModel) {
					// A six-character entry tells the thread this is a color, to be sent with the
					// current brightness.
					mGetCurrentColor = getRangeKColorByValue(progress);
					myBuffer.first_buffer = mGetCurrentColor;
					mPickerView.setColor(mGetCurrentColor);
					runInter.CallBack(new Object[] { null });
				}
				break;
			}
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Sends the final value on release whatever the network mode, so extranet use still
		// reaches the lamp once per drag.
		switch (seekBar.getId()){
		case R.id.color_lamp_bright_seekbar:
			if (!UserEvent.EVENT_DEBUG_MODE) {
				if (ViwaLib.ViwaGetNetMode() == Parameter.IntraNetModel)
					MobclickAgent.onEvent(this,"colorlamp_lan_bright_control");
				else
					MobclickAgent.onEvent(this,"colorlamp_wlan_bright_control");
			}
			mPickerView.setBright(seekBar.getProgress());
			mSeekBarValue = String.format("%02x", seekBar.getProgress());
			recordBright = mSeekBarValue;
			myBuffer.first_buffer = mSeekBarValue;
			runInter.CallBack(new Object[] { null });
			break;
		case R.id.color_lamp_ct_seekbar:
			if (!UserEvent.EVENT_DEBUG_MODE) {
				if (ViwaLib.ViwaGetNetMode() == Parameter.IntraNetModel)
					MobclickAgent.onEvent(this, "colorlamp_lan_warmcolor_control");
				else
					MobclickAgent.onEvent(this,"colorlamp_wlan_warmcolor_control");
			}
			
			mGetCurrentColor = getRangeKColorByValue(seekBar.getProgress());
			mPickerView.setColor(mGetCurrentColor);
			myBuffer.first_buffer = mGetCurrentColor;
			runInter.CallBack(new Object[] { null });
			break;
		}
	}
	
	/**
	 * Maps a bar position to RRGGBB: below 50 ramps from (252, 215, 138) toward white, 50 is
	 * white, and above 50 lowers red fastest; e.g. 0 gives "fcd78a" and 25 gives "fdebc4".
	 */
	private String getRangeKColorByValue(int value) {
		int[] color = new int[3];
		if (value < 50) {
			color[0] = 252 + (int)(0.06f*value);
			color[1] = 215 + (int)(0.8f*value);
			color[2] = 138 + (int)(2.34f*value);
			
		} else if(value > 50){
			color[0] = 255 - (int)(0.96f*(value-50));
			color[1] = 255 - (int)(0.30f*(value-50));
			color[2] = 255 - (int)(0.24f*(value-50));
			
		} else {
			color[0] = 255;
			color[1] = 255;
			color[2] = 255;
		}
		
		return 	String.format("%02x", (int) color[0])+
				String.format("%02x", (int) color[1]) +
				String.format("%02x", (int) color[2]);
	}

	// 设置灯光状态(颜色/亮度)
	private int SetLampState(String color, String value) {
		// Returns the ViwaHandle status for all ids in viwaList, or -1 if the call throws;
		// LooperThread acts on 3 and 4.
		int operation = -1;
		try {
			operation = ViwaHandle.SetLampState(gatewayID, viwaList, color,
					value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return operation;
	}

	// 保存Viwa数据（单个viwa/viwa组）
	private void saveViwaConfig() {
		int type = 26;
		// The record is built from the first id only, with the picker's color, the current
		// brightness and blink code "00"; type stays 26 unless that id starts with "25".
		LampDataInfo info = new LampDataInfo();
		info.setViwaid(viwaList.get(0));
		info.setViwaGateway(gatewayID);
		info.setImagePath(SysTool.currentImagePathNameString);
		info.setLampColor(mPickerView.getCurrentColor());
		info.setLampBright(mSeekBarValue);
		info.setLampFlicker(String.format("%02x", 0));	
		
		if (model.equals("group model")) {//群组
			if (viwaList.get(0).startsWith("25")) {
				type = 25;
			}
			LampGroupManager.updataLampGroup(this, groupID, info,type);
		} else{
			if (model.equals("light model")) {
				if (viwaList.get(0).startsWith("25")) {
					type = 25;
				}
				//在这里吧名字改变,可以吧从名字编辑中,获取的ViwaManager.getViwaNameWithID(this,viwaList.get(0)), 放到
				//onClick 中的 完成,按钮中,就不用在退出编辑界面的时候,更新名字了
				ViwaManager.updateViwaNameOrAdd(this, gatewayID,
						 viwaList.get(0), ViwaManager.getViwaNameWithID(this,viwaList.get(0)),
						 info,type);
			}else{
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putSerializable(Parameter.LAMP_DATA_INFO, info);
				intent.putExtras(bundle);
				// -1 equals Activity.RESULT_OK; the caller receives the record in the
				// LAMP_DATA_INFO extra.
				this.setResult(-1, intent);//-1 表示 成功
				this.finish();
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Saves on every back-key event, down and up alike, and before onKeyDown runs, so it saves
		// even when the rename panel consumes the key.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			saveViwaConfig();
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);

		if (callBack != null) {
			callBack.CallBack(26, viwaList.get(0), mSeekBarValue,
					mPickerView.getCurrentColor());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		try{
			if (SysTool.defaultImage == null) {
				SysTool.defaultImage = SysTool.initDefaultNativePic();
			}
		}catch(java.lang.OutOfMemoryError e){
			e.printStackTrace();
		}
		allowSetLampConfig = true;
	}

	@Override
	protected void onDestroy() {
		// 如果是外网模式进入配置页面，退出后强制切换回外网模式，恢复初始化状态
		if (fressDevListForNetworkException
				&& ViwaLib.ViwaGetNetMode() == Parameter.ExtraNetModel) {
			Intent intent = new Intent("switch.net.mode");
			sendBroadcast(intent);
		}
		super.onDestroy();
	}

	// 返回键先交给重命名组件处理
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true when the rename panel handles back keeps the activity from closing.
		if (keyCode == KeyEvent.KEYCODE_BACK && nameBtn.onPressBack())
			return true;
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Ignores its arguments; it starts at most one LooperThread at a time and none before
	 * onResume.
	 */
	class interfaceListenFressBackColor implements CustomInterface.ICallBack {
		private static final long serialVersionUID = 1L;

		@Override
		public void CallBack(Object... result) {
			if (runThread && allowSetLampConfig) {
				runThread = false;
				new LooperThread().start();
			}
		}
	}

	class LooperThread extends Thread {
		public void run() {
			runThread = false;
			int setstate = -1;
			int timeOut = 0;
			boolean isFirst = false;
			// Runs until both buffers are empty; a color or brightness in first_buffer is sent
			// before any blink request in second_buffer.
			while ((myBuffer.first_buffer != null || myBuffer.second_buffer != null)) {
				if (viwaList == null || viwaList.size() == 0)
					return;
				if (myBuffer.first_buffer != null) {
					// 判断是亮度数据还是颜色数据
					switch (myBuffer.first_buffer.length()) {
					case 2: // 亮度
						try {
							//亮度 和 颜色都是通过这个函数调用的
							String sentBright = myBuffer.first_buffer;
							setstate = SetLampState(mGetCurrentColor,sentBright);
							// Compares references: the entry is cleared only if the UI thread has
							// not written a newer value during the send, so the newest value goes
							// out on the next pass.
							if (myBuffer.first_buffer == sentBright)
								myBuffer.first_buffer = null;
							isFirst = true;
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					case 6: // 颜色
						try {
							String sentColor = myBuffer.first_buffer;
							setstate = SetLampState(sentColor,
									mSeekBarValue);
							isFirst = true;
							if (myBuffer.first_buffer == sentColor)
								myBuffer.first_buffer = null;
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					}
				} else {
					// 闪烁/停止闪烁
					try {
						// Blink code in hex; zero turns the lamp off and, 100 ms later, back to
						// recordBright and the current color.
						if (Integer.valueOf(myBuffer.second_buffer, 16) == 0) {// 停止闪烁
							// 将闪烁的灯变为熄灭然后在变为原来的亮度和颜色
							setstate = SetLampState(mGetCurrentColor, "00");
							Thread.sleep(100);
							setstate = SetLampState(mGetCurrentColor,recordBright);
							isFirst = true;
						} else {
							// 开始闪烁或者继续闪烁
							setstate = ViwaHandle.ViwaSetFlickerVstate(gatewayID,viwaList, Integer.valueOf(myBuffer.second_buffer, 16),
											recordBright + mGetCurrentColor);
							isFirst = false;
						}
						myBuffer.second_buffer = null;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				switch (setstate) {
				case 4:// 网络异常 OPE_NAK_NETWORK_ERR
					// Only every third network error in one run posts the toast, e.g. errors one
					// and two stay silent.
					if (++timeOut == exceptionTimeout) {
						timeOut = 0;
						handler.sendEmptyMessage(4);
					}
					break;
				case 3:// 使用过程中侦测到cmd授权级别发生错误
					// 得到select命令返回的权限，如果不符合则弹出输入键的对话框
					long mKey = SysTool.getKeyFromDefaultGateway(
							DragTextActivity.this, gatewayID);
					int returnOpretion = SysTool.setKeyForGateway(
							DragTextActivity.this, gatewayID, String.valueOf(mKey));
					if (returnOpretion != 0) {
						if (!UserEvent.EVENT_DEBUG_MODE) {
							if (isFirst)
								if (mKey == 0)
									MobclickAgent.onEvent(
											DragTextActivity.this,
											"PWDDEBUG_SetLampState_NOPWD");
								else
									MobclickAgent.onEvent(
											DragTextActivity.this,
											"PWDDEBUG_SetLampState_HASPWD");
							else if (mKey == 0)
								MobclickAgent.onEvent(DragTextActivity.this,
										"PWDDEBUG_SetFlickerVstate_NOPWD");
							else
								MobclickAgent.onEvent(DragTextActivity.this,
										"PWDDEBUG_SetFlickerVstate_HASPWD");
						}
						handler.sendEmptyMessage(3);
					}
					break;
				}
				try {
					// The pause spaces sends at least 200 ms apart, so fast drags collapse into
					// the newest buffered value.
					Thread.sleep(200);
				} catch (Exception e) {
				}
				// Clears the status so a pass that sends nothing does not handle the old error
				// again.
				setstate = -1;
			}
			runThread = true;
		}
	}
}
