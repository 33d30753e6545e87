/*
 * Lets the user pick a brightness on a circular seek bar for a timed task and returns it to the
 * caller. While the user picks, a background thread previews each chosen value on the target
 * devices through the gateway. The seek bar listener writes the value as two-digit hex into a
 * two-slot queue shared with LooperThread, which polls it, sends the oldest pending value, then
 * shifts the newer one forward. Send results go back to the UI thread through a Handler that shows
 * a key dialog or a network error toast. onPause stops the loop, and onResume starts a fresh
 * thread if none is running.
 */
package com.pelletia.ledo.timetask;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selmemex.nikkeiluxxus.R;
import com.pelletia.ledo.util.Parameter;
import com.pelletia.ledo.util.SendQueue;
import com.pelletia.ledo.util.SysTool;
import com.pelletia.ledo.viwa.lamp.HoloCircleSeekBar;
import com.pelletia.ledo.widget.CustomToast;
import com.pelletia.viwa.ViwaHandle;
import com.pelletia.viwa.ViwaLib;
import com.pelletia.viwa.provider.ViwaManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

@SuppressLint("HandlerLeak")
public class TimeTaskWhiteLamp extends Activity implements View.OnClickListener {

	private TextView whiteTitle;
	private ImageButton retBtn;
	private ImageButton okBtn;
	
	private ArrayList<String> mViwaList = null;
	private String mode;
	private String mGateWayID;
	private String mSeekBarValue;

	private HoloCircleSeekBar mCustomerBar;
	
	/**
	 * Two-slot queue guarded by synchronizing on itself: first_buffer is the value the thread
	 * sends next, and second_buffer keeps only the latest value that arrived while first_buffer
	 * was pending.
	 */
	private SendQueue sendMsg;	 
	
	/** 程序退出标志 **/
	private boolean exitThread = false;
	/** 线程状态标志 **/
	private boolean isRuning = false;
	
	/**
	 * Number of counted send results of 4 before the network error toast is shown; the counter
	 * then restarts at zero.
	 */
	private int exceptionTimeout = 3;

	private LooperThread mThread;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.time_task_white_lamp_view);
		
		LinearLayout mLayout = (LinearLayout) this.findViewById(R.id.time_task_holoSeekbarLayout);

    	mCustomerBar = new HoloCircleSeekBar(this);
    	mLayout.addView(mCustomerBar);
    	// Left padding is 8% of the display width, e.g. 80 px on a 1000 px wide screen.
    	mLayout.setPadding((int) (this.getWindowManager().getDefaultDisplay().getWidth() * 0.08), 0, 0, 0);
    	mLayout.invalidate();
    	
		/** get the title view **/
		whiteTitle = (TextView) findViewById(R.id.time_task_white_lamp_title);
		/** get the return view **/
		retBtn = (ImageButton) findViewById(R.id.time_task_white_lamp_return);
		retBtn.setOnClickListener(this);
		/** get the ok view**/
		okBtn = (ImageButton) findViewById(R.id.time_task_white_lamp_ok);
		okBtn.setOnClickListener(this);
				
		/** get save data **/
		Intent intent = getIntent();
		mode = intent.getStringExtra(Parameter.TIME_TASK_MODE);
		
		mViwaList = intent.getStringArrayListExtra("viwaid_list");

		mSeekBarValue = intent.getStringExtra("time_task_bright");
		
		// The incoming brightness is hex text, so "c8" gives 200; the listener writes the same
		// format back, so the value round-trips unchanged.
		mCustomerBar.setCurrentValue(Integer.valueOf(mSeekBarValue, 16));
		
		mGateWayID = SysTool.getCurrentGatewayID(this);
		// Group mode titles the screen with the group name from the Intent; otherwise the title is
		// the name of the first device ID, so the list needs at least one entry in that case.
		if(mode.equals("group model"))
		{
			whiteTitle.setText(intent.getStringExtra(Parameter.GROUP_NAME));
		}
		else
		{
			whiteTitle.setText(ViwaManager.getViwaNameWithID(this, mViwaList.get(0)));
		}

		// Long.parseLong needs the gateway ID to be a decimal digit string; anything else throws
		// NumberFormatException here.
		ViwaLib.ViwaAutoDetect(Long.parseLong(mGateWayID), false);
		sendMsg = new SendQueue();
		
		mCustomerBar.setOnSeekBarChangeListener(new HoloCircleSeekBar.OnCircleSeekBarChangeListener() {
			
			@Override
			public void onProgressChanged(HoloCircleSeekBar seekbar, int progress, boolean fromUser) {
				// Formats as at least two lowercase hex digits, e.g. 5 becomes "05" and 200
				// becomes "c8"; this is both the value sent to the lamps and the value returned on
				// OK.
				mSeekBarValue = String.format("%02x", progress);

				synchronized (sendMsg) {
					// If nothing is pending, the value goes to the first slot; otherwise it
					// overwrites the second slot. So while one send is in flight only the latest
					// move survives: moving to 10, 20 and 30 leaves "0a" sending and "1e" queued,
					// and "14" is dropped.
					if(sendMsg.first_buffer == null){
						sendMsg.first_buffer = mSeekBarValue;
					} else {
						sendMsg.second_buffer = mSeekBarValue;
					}
				}
			}
		});
		
		mThread = new LooperThread();
		mThread.start();
	}

	/**
	 * Runs on the UI thread and receives send results posted by LooperThread: 3 opens the key
	 * dialog unless SysTool reports one already showing, and 4 shows the network exception toast
	 * for 3000 ms.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case 3:
				if(!SysTool.showPwdDialog){
				SysTool.showSetKeyDialog(TimeTaskWhiteLamp.this,
										 mGateWayID,
										 false,
										 false,
										 false,
										 false);
				}
				break;
			case 4:
				CustomToast.showToast(TimeTaskWhiteLamp.this, R.string.net_exception, 3000);
				break;
			}
			super.handleMessage(msg);
		}
	};

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.time_task_white_lamp_return:
			finish();
			break;
		case R.id.time_task_white_lamp_ok:
			saveViwaConfig();
			break;
		default:
			break;
		}
	}

	private void saveViwaConfig() {

		Intent intent = new Intent();
		intent.putExtra("time_task_bright", mSeekBarValue);
		// Result code 7 carries the hex brightness under "time_task_bright", the same key the
		// screen was opened with.
		setResult(7, intent);
		finish();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);

		// Only signals the loop; LooperThread finishes its current pass, at most one send plus a
		// sleep, before it sees the flag.
		exitThread = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);

		exitThread = false;
		// Starts a new thread only when the previous loop has ended, so two loops are not sending
		// at once after a quick pause and resume.
		if (isRuning != true && (mThread == null || !mThread.isAlive())) {
			mThread = new LooperThread();
			mThread.start();
		}
	}
	
	class LooperThread extends Thread {

		public void run() {

			if (isRuning != true) {
				isRuning = true;
				int execptionTime = 0;
				// When no value is pending, polls every 300 ms. Otherwise it sends first_buffer
				// with the fixed "ffffff" argument, reacts to the result, shifts the second slot
				// into the first and waits 100 ms.
				while (!exitThread) {
					if(sendMsg.first_buffer == null){
						try {
							sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}
					
					// Stays -1 if SetLampState throws, which falls to the default case and is
					// ignored.
					int result = -1;
					try {
						result = ViwaHandle.SetLampState(mGateWayID,
										 mViwaList,
										 "ffffff",
										 sendMsg.first_buffer);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					switch(result) {
					case 3:
						handler.sendEmptyMessage(3);
						break;
					case 4:
						// The counter is not reset by other results, so the toast appears on every
						// third result of 4, e.g. after the third, sixth and ninth.
						execptionTime++;
						if(execptionTime == exceptionTimeout){
							execptionTime = 0;
							handler.sendEmptyMessage(4);
						}
						break;
					default:
						break;
					}
					// Shifts under the same lock the listener uses, so a value written during the
					// send lands in second_buffer and is moved forward here.
					synchronized (sendMsg) {
						sendMsg.first_buffer = sendMsg.second_buffer;
						sendMsg.second_buffer = null;
					}

					try {
						sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				isRuning = false;
			}
		}
	}
}
