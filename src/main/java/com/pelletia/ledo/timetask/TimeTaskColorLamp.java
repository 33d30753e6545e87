/*
 * Edits the color and brightness of a timed lamp task and previews each change on the lamps
 * themselves. The starting values arrive as hex extras and set the color wheel, the brightness
 * slider and the color-temperature slider. The save button returns the final values with result
 * code 5. Each live change is put into colorBuffer and calls runInter, which starts a LooperThread
 * only while runThread is true. That thread sends buffered values through ViwaHandle.SetLampState
 * every 300 ms until the buffer is empty, and passes failures to handler, which shows a key dialog
 * or a network toast on the main thread.
 */
package com.pelletia.ledo.timetask;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selmemex.nikkeiluxxus.R;
import com.pelletia.ledo.CustomInterface;
import com.pelletia.ledo.util.Parameter;
import com.pelletia.ledo.util.SysTool;
import com.pelletia.ledo.util.UserEvent;
import com.pelletia.ledo.widget.ColorDoubleBuffer;
import com.pelletia.ledo.widget.ColorPickView;
import com.pelletia.ledo.widget.CustomToast;
import com.pelletia.viwa.ViwaHandle;
import com.pelletia.viwa.ViwaLib;
import com.pelletia.viwa.provider.ViwaManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

@SuppressLint("HandlerLeak")
public class TimeTaskColorLamp extends Activity
		implements SeekBar.OnSeekBarChangeListener, View.OnClickListener
{
	private ColorPickView mPickerView;
	private ImageButton saveOrRenameBtn;
	private ImageButton backBtn;
	private SeekBar mSeekBar;
	private SeekBar ctSeekBar;
	/**
	 * Brightness as two lowercase hex digits, e.g. 200 is stored as "c8"; onCreate replaces it
	 * with the intent extra.
	 */
	private String mSeekBarValue = Parameter.LAMP_ON;
	/**
	 * Current color as six hex digits, red then green then blue.
	 */
	private String mGetCurrentColor = "ffffff";
	private CustomInterface.ICallBack runInter;
	private ColorDoubleBuffer colorBuffer;
	private ArrayList<String> viwaList;
	private TextView title;
	private String gatewayID;
	private String mode;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.color_lamp_timer_layout);
		gatewayID = SysTool.getCurrentGatewayID(this);
		mPickerView = (ColorPickView) findViewById(R.id.color_pick_view);
		viwaList = getIntent().getStringArrayListExtra("viwaid_list");
		mPickerView.setPickViewChangeListener(new ColorPickView.PickViewChangeListener()
		{
			@Override
			public void onPickViewStatusChange(int multiTouchCount,
					int bright, String color)
			{
				// In intranet mode every picker change is sent on; otherwise only changes made
				// with a single touch are.
				Object result = null;
				if (ViwaLib.ViwaGetNetMode() == Parameter.IntraNetModel)
				{
					mGetCurrentColor = color;
					colorBuffer.put(color);
					mSeekBar.setProgress(bright);
					mSeekBarValue = String.format("%02x", bright);
					runInter.CallBack(result);
				} else if (multiTouchCount == 1)
				{
					mGetCurrentColor = color;
					colorBuffer.put(color);
					mSeekBar.setProgress(bright);
					mSeekBarValue = String.format("%02x", bright);
					runInter.CallBack(result);
				}

			}
		});

		runInter = new interfaceListenFressBackColor();
		colorBuffer = new ColorDoubleBuffer();
		mSeekBar = (SeekBar) findViewById(R.id.color_lamp_bright_seekbar);
		mSeekBar.setOnSeekBarChangeListener(this);
		ctSeekBar =(SeekBar) findViewById(R.id.color_lamp_ct_seekbar);
		ctSeekBar.setOnSeekBarChangeListener(this);
		mSeekBarValue = getIntent().getStringExtra("time_task_bright");
		mGetCurrentColor = getIntent().getStringExtra("time_task_color");

		if (mSeekBarValue != null)
		{

			mPickerView.setBright(Integer.valueOf(mSeekBarValue, 16));
		}

		if (mGetCurrentColor != null)
		{
			mPickerView.setColor(mGetCurrentColor);

		}
		mode = getIntent().getStringExtra(Parameter.TIME_TASK_MODE);

		// The brightness extra is parsed as hex, so "80" gives progress 128.
		mSeekBar.setProgress(Integer.valueOf(mSeekBarValue, 16));

		saveOrRenameBtn = (ImageButton) findViewById(R.id.time_task_color_bright_drag_save_btn);
		saveOrRenameBtn.setOnClickListener(this);

		title = (TextView) findViewById(R.id.titleShow);
		SysTool.setTextFontStyle(TimeTaskColorLamp.this, title,
				"AvenirNextLTPro-Bold.otf");
		if (mode.equals("group model"))
		{
			title.setText(getIntent().getStringExtra(Parameter.GROUP_NAME));
		} else
		{
			title.setText(ViwaManager
					.getViwaNameWithID(this, viwaList.get(0)));
		}

		backBtn = (ImageButton) findViewById(R.id.returnButton);
		backBtn.setOnClickListener(this);

		mPickerView.setDefaultColor(mGetCurrentColor);
		if (mGetCurrentColor != null)
		{
			// Splits "rrggbb" into 0-255 channels, e.g. "fcd78a" gives 252, 215, 138, so the
			// temperature slider starts where that color puts it.
			int[] nums = new int[3];
			nums[0] = Integer.parseInt(mGetCurrentColor.substring(0, 2), 16);
			nums[1] = Integer.parseInt(mGetCurrentColor.substring(2, 4), 16);
			nums[2] = Integer.parseInt(mGetCurrentColor.substring(4, 6), 16);
			colorTempSet(nums);
		} 
	}
	
	// Places the color temperature slider according to the given RGB color.
	private void colorTempSet(int[] nums)
	{
		// Reverses getRangeKColorByValue; the thresholds are the smallest red, green and blue that
		// method produces. Blue below red means the warm half, e.g. blue 196 gives
		// (196-138)*50/117 = 24. Blue above red means the cool half, where red 207 gives
		// 48*50/48+50 = 100. Equal channels, as in white, and colors outside the range put the
		// slider at 50.
		if(nums[0] >= 207 && nums[1] >= 215 && nums[2] >= 138)
		{
			if(nums[2] < nums[0])
			{
				ctSeekBar.setProgress((((nums[2] - 138) * 50) / 117));
			}else if(nums[2] > nums[0])
			{
				ctSeekBar.setProgress((((255 - nums[0]) * 50) / 48) + 50);
			}else
			{
				ctSeekBar.setProgress(50);
			}
		}else
		{
			ctSeekBar.setProgress(50);
		}
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			// Finishes without setting a result, so the caller sees a canceled result.
			case R.id.returnButton:
				finish();
				break;
			case R.id.time_task_color_bright_drag_save_btn:
				Intent intent = new Intent();
				intent.putExtra("time_task_color",
						mPickerView.getCurrentColor());
				intent.putExtra("time_task_bright", mSeekBarValue);
				intent.putExtra("COORDINATE_X", 0);

				intent.putExtra("COORDINATE_Y", 0);
				// Uses result code 5 rather than RESULT_OK, and always sends both coordinates as
				// 0.
				setResult(5, intent);
				finish();
				break;
		}

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{

		
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		Object result = null;
		
		// Dragging streams values only in intranet mode; onStopTrackingTouch sends the final value
		// in every mode.
		if(seekBar.getId() == R.id.color_lamp_bright_seekbar)
		{
			if (fromUser && ViwaLib.ViwaGetNetMode() == Parameter.IntraNetModel)
			{
				mSeekBarValue = String.format("%02x", progress);

				mPickerView.setBright(seekBar.getProgress());
				// A two-character value is what LooperThread treats as a brightness change.
				colorBuffer.put(mSeekBarValue);

				runInter.CallBack(result);
			}
		}else if(seekBar.getId() == R.id.color_lamp_ct_seekbar)
		{
			if (fromUser && ViwaLib.ViwaGetNetMode() == Parameter.IntraNetModel)
			{
				String color = getRangeKColorByValue(seekBar.getProgress());
				mPickerView.setColor(color);
				mGetCurrentColor = color;
				colorBuffer.put(color);
				runInter.CallBack(result);
			}
		}
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		Object result = null;
		switch(seekBar.getId())
		{
			case R.id.color_lamp_bright_seekbar:
				// Sent on release whatever the network mode, so the lamps end at the final slider
				// position even when live streaming is off.
				mSeekBarValue = String.format("%02x", seekBar.getProgress());
				colorBuffer.put(mSeekBarValue);
				runInter.CallBack(result);
				break;
			case R.id.color_lamp_ct_seekbar:
				String color = getRangeKColorByValue(seekBar.getProgress());
				mPickerView.setColor(color);
				mGetCurrentColor = color;
				colorBuffer.put(color);
				runInter.CallBack(result);
				break;
		}
	}
	
	// Maps a color temperature slider value (0-100) to an RGB hex string.
	private String getRangeKColorByValue(int value)
	{
		int[] nums = new int[3];
		// Below 50 the color is warm, starting at 252,215,138 ("fcd78a") at 0 and rising toward
		// white; above 50 all three channels fall toward a cooler tone; exactly 50 is pure white,
		// "ffffff".
		if(value < 50)
		{
			nums[0] = 252 + (int)(value * 0.06f);
			nums[1] = 215 + (int)(value * 0.8f);
			nums[2] = 138 + (int)(value * 2.34f);
		}else if(value > 50){
			nums[0] = 255 - (int)((value - 50) * 0.96f);
			nums[1] = 255 - (int)((value - 50) * 0.3f);
			nums[2] = 255 - (int)((value - 50) * 0.24f);
		}else
		{
			nums[0] = 255;
			nums[1] = 255;
			nums[2] = 255;

		}
		String color = "";
		color = color + String.format("%02x", nums[0]) +
					 String.format("%02x", nums[1]) +
					 String.format("%02x", nums[2]);
		return color;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(TimeTaskColorLamp.this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(TimeTaskColorLamp.this);
		// Marks no sender as running, so the next change can start a LooperThread.
		runThread = true;
		try
		{
			if (SysTool.defaultImage == null)
			{
				SysTool.defaultImage = SysTool.initDefaultNativePic();
			}
		} catch (OutOfMemoryError oom)
		{
			oom.printStackTrace();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Stops new LooperThreads from starting; it does not stop a thread that is already
		// running.
		runThread = false;
	}

	class interfaceListenFressBackColor implements CustomInterface.ICallBack
	{
		private static final long serialVersionUID = 1L;

		@Override
		public void CallBack(Object... result)
		{
			// runThread is checked and cleared under the colorBuffer lock, the same lock
			// LooperThread holds when it resets the flag, so two callbacks cannot both find it
			// true.
			synchronized (colorBuffer)
			{
				if (runThread)
				{
					runThread = false;
					LooperThread mthread = new LooperThread();
					mthread.start();
				}
			}
		}

	}

	private int SetLampState(String color, String mSeekBarValue)
	{
		// -1 matches no case in LooperThread's result switch, so a thrown exception is neither
		// retried nor reported.
		int result = -1;
		try
		{
			result = ViwaHandle.SetLampState(gatewayID, viwaList, color,
					mSeekBarValue);
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Created as a field on the main thread, so its messages run there; LooperThread sends codes 3
	 * and 4 here because it cannot touch views itself.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 3:
					if (!SysTool.showPwdDialog)
						SysTool.showSetKeyDialog(TimeTaskColorLamp.this,
								gatewayID, false, false, false, false);
					break;
				case 4:
					CustomToast.showToast(TimeTaskColorLamp.this,
							getString(R.string.net_exception), 3000);
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}

	};

	private boolean runThread = true;

	// Sends buffered color/brightness changes to the lamps, one every 300 ms.
	class LooperThread extends Thread
	{
		public void run()
		{
			while (colorBuffer.SendBuffer != null)
			{
				int result = -1;
				// With no lamp IDs there is nothing to send, so the flag is reset to let later
				// changes try again.
				if (viwaList == null || viwaList.size() == 0)
				{
					runThread = true;
					return;
				}
				// The length gives the kind of value: two hex digits are a brightness, sent with
				// the current color; six are a color, sent with the current brightness. Any other
				// length sends nothing and leaves result at -1.
				switch (colorBuffer.SendBuffer.length())
				{
					case 2:
						try
						{
							result = SetLampState(
									mGetCurrentColor,
									colorBuffer.SendBuffer);
						} catch (Exception e)
						{
							e.printStackTrace();
						}
						break;
					case 6:
						Log.d("LampDebug", "------------------color:" + colorBuffer.SendBuffer);
						try
						{
							result = SetLampState(colorBuffer.SendBuffer,
											mSeekBarValue);
						} catch (Exception e)
						{
							e.printStackTrace();
						}
						break;
				}
				switch (result)
				{
					// 3 is treated as a key failure. A stored non-zero key is tried first, with
					// the 0 key as fallback; a stored key of 0 tries only the 0 key. The dialog is
					// requested only if the last attempt also fails.
					case 3:
						long key = SysTool
								.getKeyFromDefaultGateway(
										TimeTaskColorLamp.this, gatewayID);
						int iRet = 0;
						if (key == 0)
						{
							iRet = ViwaHandle.setPassword(gatewayID, 0L);
						} else
						{
							iRet = ViwaHandle.setPassword(gatewayID, key);
							if (iRet != 0)
							{
								iRet = ViwaHandle.setPassword(gatewayID, 0L);
							}
						}
						if (iRet != 0)
						{
							if (!UserEvent.EVENT_DEBUG_MODE)
							{
								if (key == 0)
								{
									MobclickAgent.onEvent(
											TimeTaskColorLamp.this,
											"PWDDEBUG_SetLampState_NOPWD");
								} else
								{
									MobclickAgent.onEvent(
											TimeTaskColorLamp.this,
											"PWDDEBUG_SetLampState_HASPWD");
								}
							}
							handler.sendEmptyMessage(3);
						}
						break;
					case 4:
						handler.sendEmptyMessage(4);
						break;
				}
				synchronized (colorBuffer)
				{
					// Moves the waiting value into SendBuffer; if nothing is waiting it becomes
					// null and the loop ends.
					colorBuffer.SendBuffer = colorBuffer.WaitBuffer;
					colorBuffer.WaitBuffer = null;
				}
				try
				{
					// Keeps consecutive sends at least 300 ms apart.
					Thread.sleep(300);
				} catch (Exception ex)
				{

				}
			}
			synchronized (colorBuffer)
			{
				// Reset under the lock CallBack takes, so CallBack sees either a running thread or
				// a free flag, never a state in between.
				runThread = true;
				// A value queued after the loop found the buffer empty starts a new thread.
				if (colorBuffer.SendBuffer != null)
				{
					runInter.CallBack();
				}
			}
		}
	}
}
