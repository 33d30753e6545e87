/*
 * Lets the user pick a warm color and a brightness for a time task, previewing each change on the
 * target lamps. Picker and seek bar changes pass through queueValue into valueBuf, and a single
 * LooperThread takes the latest value and sends it with ViwaHandle.SetLampState. The result code
 * goes to the handler, which shows an error toast or handles the gateway password. The complete
 * button returns result code 9 with the chosen color, fake color and brightness.
 */
package com.pelletia.ledo.timetask;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selmemex.nikkeiluxxus.R;
import com.pelletia.ledo.util.Parameter;
import com.pelletia.ledo.util.SysTool;
import com.pelletia.ledo.widget.CustomToast;
import com.pelletia.ledo.widget.WarmPickerView;
import com.pelletia.viwa.ViwaHandle;
import com.pelletia.viwa.provider.ViwaManager;

import java.util.ArrayList;

 public class TimeTaskWarmLampActivity extends Activity implements SeekBar.OnSeekBarChangeListener,View.OnClickListener,WarmPickerView.OnColorPositionChangeListener {

	private WarmPickerView mPicker;
	private SeekBar mSeekBar;
	private String mGateWayID; 
	/**
	 * Brightness as two hex digits, the form sent to the lamps and returned to the caller.
	 */
	private String mSeekBarValue=Parameter.LAMP_ON;
	private TextView dragtitle;
	private ArrayList<String> mViwaList=null;
	private ImageButton completeBtn;
	/**
	 * True while a LooperThread is sending. It is set and cleared inside the synchronized
	 * queueValue and takeValue.
	 */
	private boolean lockThread=false;	
	/**
	 * The latest value waiting to send. A newer value overwrites one not yet taken, so only the
	 * most recent change is sent.
	 */
	private String valueBuf=null;
	private String fakeColor="ffff66";
	private String model;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);			
		setContentView(R.layout.time_task_warm_light_view);
		dragtitle =(TextView) findViewById(R.id.time_task_warm_title);
		mGateWayID=SysTool.getCurrentGatewayID(this);		
		ImageButton returnBtn = (ImageButton) findViewById(R.id.time_task_warm_return_btn);
		returnBtn.setOnClickListener(this);
		completeBtn=(ImageButton) findViewById(R.id.time_task_warm_complete_btn);
		completeBtn.setOnClickListener(this);
		Intent  intent = getIntent();
		// The caller must supply viwaid_list, time_task_bright as hex, time_task_color and the
		// mode. A missing brightness or mode fails here.
		mViwaList=intent.getStringArrayListExtra("viwaid_list");		
		Bundle bundle = getIntent().getExtras();
		model=bundle.getString(Parameter.TIME_TASK_MODE);
		// In group mode the title is the group name. Otherwise it is the name of the first lamp in
		// the list.
		if(model.equals("group model")){
			dragtitle.setText(bundle.getString(Parameter.GROUP_NAME));	
		}else{
			dragtitle.setText(ViwaManager.getViwaNameWithID(this, mViwaList.get(0)));
		}	
		mPicker=(WarmPickerView) findViewById(R.id.time_task_picker_view);
		mPicker.setColorPostionChangeListener(this);
		mSeekBarValue=intent.getStringExtra("time_task_bright");
		mSeekBar = (SeekBar) findViewById(R.id.time_task_set_bright);
		mSeekBar.setOnSeekBarChangeListener(this);
		// Hex brightness to progress, e.g. "80" to 128.
		mSeekBar.setProgress(Integer.parseInt(mSeekBarValue, 16));
		mPicker.initColorPickerView(intent.getStringExtra("time_task_color"));
		mPicker.initCenterViewColor(intent.getStringExtra("time_task_color"));
	}
	// Sends the pending color or brightness to the lamps until no new value is queued
	class LooperThread extends Thread{
		public void run(){
			lockThread=true;
			String ColorBuffer="";
			String BrightBuffer="";
			int result=0;
			String value;
			while ((value=takeValue())!=null){
				// Value length tells the kind. Six characters is a color paired with the current
				// brightness, and two characters is a brightness paired with the picker's color.
				switch (value.length()){
				case 6:	
					ColorBuffer=value;
					BrightBuffer=mSeekBarValue;
					break;
				case 2:
					ColorBuffer=mPicker.getCurrentColor();
					BrightBuffer=value;
					break;
				}
				// Tries up to three times, stopping at the first result of 0.
				int failCount=3;
				while (failCount>0){
					result=ViwaHandle.SetLampState(mGateWayID, mViwaList,ColorBuffer,BrightBuffer);
					if (result==0){
						break;
					}									
					failCount--;					
				}	
				// Only the last attempt's code is posted. Codes 1 to 4 have handler cases.
				handler.sendEmptyMessage(result);
				try {
					// Spaces out successive sends while values keep arriving.
					Thread.sleep(300);
				} catch (InterruptedException e) {	
					e.printStackTrace();
				}
			}
		}
	}
	@Override
	public void onColorPositionChanged(int action, String color,String fakeColor, float x, float y) {
		this.fakeColor=fakeColor;
		queueValue(color);
	}
	// Queues a value and starts a sender unless one is already running.
	private synchronized void queueValue(String value){
		valueBuf=value;
		if (!lockThread){
			lockThread=true;
			new LooperThread().start();
		}
	}
	// Takes the queued value, or releases the lock when none is left.
	private synchronized String takeValue(){
		String value=valueBuf;
		valueBuf=null;
		if (value==null){
			lockThread=false;
		}
		return value;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.time_task_warm_return_btn:
			KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
			dispatchKeyEvent(keyEvent);
			finish();
			break;
		case R.id.time_task_warm_complete_btn:
			Intent intent = new Intent();
			intent.putExtra("time_task_fake_color", fakeColor);
			intent.putExtra("time_task_color", mPicker.getCurrentColor());
			intent.putExtra("time_task_bright", mSeekBarValue);
			setResult(9, intent);			
			finish();
			break;
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The message number is the SetLampState result code.
			switch (msg.what) {
			case 1:
					CustomToast.showToast(TimeTaskWarmLampActivity.this, R.string.set_scene_busy, 3000);
				break;
			case 2:
					CustomToast.showToast(TimeTaskWarmLampActivity.this, R.string.set_scene_error, 3000);
				break;
			case 4:	
					CustomToast.showToast(TimeTaskWarmLampActivity.this, R.string.net_exception, 3000);					
				break;	
			case 3:
				long key=SysTool.getKeyFromDefaultGateway(TimeTaskWarmLampActivity.this, mGateWayID);
				int ret = 0;
				// A stored key of zero or a rejected key falls back to key 0, as the other screens
				// do. The dialog opens only if that also fails and no password dialog is already
				// open.
				if (key == 0) {
					ret = ViwaHandle.setPassword(mGateWayID, 0L);
				} else {
					ret = ViwaHandle.setPassword(mGateWayID, key);
					if (ret != 0)
						ret = ViwaHandle.setPassword(mGateWayID, 0L);
				}
				if (ret!=0 && !SysTool.showPwdDialog){
					SysTool.showSetKeyDialog(TimeTaskWarmLampActivity.this, mGateWayID,false,false,false,false);
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
	    if (fromUser)	    	
	    {
	    	// Two hex digits keep brightness at length two for LooperThread, e.g. progress 5 gives
	    	// "05" and 200 gives "c8".
	    	mSeekBarValue = String.format("%02x", progress);
	    	queueValue(mSeekBarValue);
	    }			
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Stores the final position as the pending value, which a sender already running sends on
		// its next take.
		mSeekBarValue = String.format("%02x", seekBar.getProgress());
		valueBuf=mSeekBarValue;
	}
}
