/*
 * Builds the screen that adds or edits one scheduled device task and returns the updated task
 * list. The launching intent supplies the target device IDs, the existing task list and an
 * add-or-modify flag; the user then picks either a clock time or a sunrise/sunset offset, a repeat
 * period, an on/off or colour/brightness state, and a flicker or fade effect. Fields hold the
 * whole draft. Click, touch, wheel, seek-bar and popup listeners change those fields and refresh
 * the views, and getCurrentTaskInfo turns them into a TaskInfo when the user saves. The
 * seven-character periodStr (index 0 Sunday, 1 Saturday, down to 6 Monday) drives both the period
 * label and the countdown worked out by dealWithLeftDate and its helpers. Worker threads fetch a
 * location fix, probe network reachability and batch brightness sends to the devices.
 */
package com.pelletia.ledo.timetask;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selmemex.nikkeiluxxus.R;
import com.pelletia.ledo.CustomInterface;
import com.pelletia.ledo.util.JudgeNetConnection;
import com.pelletia.ledo.util.Parameter;
import com.pelletia.ledo.util.SysTool;
import com.pelletia.ledo.wheel.ArrayWheelAdapter;
import com.pelletia.ledo.wheel.NumericWheelAdapter;
import com.pelletia.ledo.wheel.OnSunWheelChangedListener;
import com.pelletia.ledo.wheel.OnWheelChangedListener;
import com.pelletia.ledo.wheel.OnWheelScrollListener;
import com.pelletia.ledo.wheel.SunSetWheelView;
import com.pelletia.ledo.wheel.WheelAdapter;
import com.pelletia.ledo.wheel.WheelView;
import com.pelletia.ledo.widget.CustomToast;
import com.pelletia.ledo.widget.RoundRectButton;
import com.pelletia.ledo.widget.SeekBarPopuwindow;
import com.pelletia.ledo.widget.SelectPopupWindow;
import com.pelletia.viwa.TaskInfo;
import com.pelletia.viwa.ViwaHandle;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Registered as the touch listener for the plug button and as the click listener for most other
 * views, so onTouch and onClick both dispatch by view id.
 */
@SuppressLint("HandlerLeak")
public class TimeTaskAddModifyActivity extends Activity implements View.OnTouchListener, View.OnClickListener
{	
	// ＵＩ控件
	// 返回按钮
	private ImageButton retBtn;
	// 保存按钮
	private ImageButton saveBtn;
	// 标题
	private TextView titleShow;
	// 闪烁时间
	private TextView flickerTxt;
	// 渐变时间
	private TextView gradualTxt;
	// 周期数值
	private TextView periodText;
	// 效果执行剩余时间
	private TextView effectTime;
	
	// 开关灯效果显示
	private TextView fadeTxt;
	
	/**
	 * Swatch filled with an ARGB colour made of the brightness byte (as alpha) followed by the
	 * six-digit colour, or with black when the draft is off.
	 */
	private RoundRectButton colorBrightBtn;
	private ImageButton plugStatBtn;
	// 时间
	private LinearLayout timeView;
	/**
	 * Hour wheel (0–23) and minute wheel (0–59). Their changing listeners copy the selected item
	 * into currentHour and currentMin.
	 */
	private WheelView hours;
	private WheelView mins;
	
	// 上/下午
	private SunSetWheelView ampmView;
	// 日出或日落
	private SunSetWheelView sunRiseSetView;
	/**
	 * Offset wheel whose item index equals the offset in minutes, from 0 to 60; its listener
	 * copies the index into currentSunMin.
	 */
	private SunSetWheelView sunRiseSetMinView;
	// 日出日落视图
	private LinearLayout sunTimeView;
	
	// 日出／日落图标
	private ImageView sunView;
	
	// 周期表
	private LinearLayout period;
	
	// 无动作
	private LinearLayout noneBtn;
	// 闪烁动作
	private LinearLayout flickerBtn;
	// 渐变动作
	private LinearLayout gradualBtn;
	
	//灯具功能
	private LinearLayout lampFuntion;
	
	private TextView colorBrightBtnText;
	private RelativeLayout statusRel;
	private TextView brightPersent;
	
	// 页面传值
	private int coordinate_x;//x坐标值 
	/**
	 * Passed through to the colour-lamp screen and replaced by the values that screen returns with
	 * result code 0x05.
	 */
	private int coordinate_y;//y坐标值
	/**
	 * Forwarded unchanged to both lamp screens as Parameter.TIME_TASK_MODE.
	 */
	private String model;//定时器模式
	/**
	 * Target device IDs. Only the first entry's prefix or type decides which controls and save
	 * format apply. Sunrise/sunset setup and brightness sends go to every entry.
	 */
	private ArrayList<String> mViwaList = null;// 产品集合
	/**
	 * Schedule list received from the caller. Saving replaces or appends one entry and sends the
	 * whole list back.
	 */
	private ArrayList<TaskInfo> taskinfoList;
	
	// 任务开关状态
	private boolean taskOpenViwa = true;
	/**
	 * True when the intent asks to modify an existing entry, and editTaskIndex then points at it.
	 * Otherwise editTaskIndex stays -1 and the new task id is derived from the list size.
	 */
	private boolean editTaskMode = false;
	private int editTaskIndex = -1;
	
	// 颜色，亮度
	private String mColor = "ffffff";
	/**
	 * Two hex digits, 00 to ff. The value is used as the alpha byte of the swatch colour and as
	 * the brightness stored in the task.
	 */
	private String mBright = "ff";
	/**
	 * Last brightness chosen in a lamp screen or on the slider. Switching the draft back on
	 * restores this value, and if it equals the off value the on value is used instead.
	 */
	private String mRecordBright = "ff";
	/**
	 * Six-digit display colour returned by the warm-lamp screen. It is used only to paint the
	 * swatch for IDs starting with 27.
	 */
	private String warmFakeColor = "ffffff";
	/**
	 * Pending-send marker: the brightness slider sets it and SendDataThread drains it.
	 * runningThread records whether a sender loop is active; takeBrightBuf and the thread's start
	 * check read and write it while holding the activity's monitor.
	 */
	private String brightBuf = null;
	private boolean runningThread = false;
	
	// 记录临时百分比
	private String recordPercent = "100%";
	
	// 选择
	private final int SELECT_NONE = 0;
	private final int SELECT_FLICKER = 1;
	private final int SELECT_GRADUAL = 2;
	
	/**
	 * Holds one of SELECT_NONE, SELECT_FLICKER or SELECT_GRADUAL. setActionMode paints the three
	 * effect buttons from it.
	 */
	private int ActionMode = SELECT_NONE;
	
	// 弹出菜单
	private SelectPopupWindow menuWindow;
	
	// 当前设置周期
	private String periodStr = "0000000";
	
	// 动画
	private int flickerSec = 0;
	/**
	 * flickerSec is in tenths of a second, so 15 shows as 1.5s. gradualMin is the slider position,
	 * not minutes: 0–10 map directly to minutes, then 5- and 15-minute steps follow. The slider
	 * listener zeroes one of the two whenever it sets the other.
	 */
	private int gradualMin = 0;
	// 记录闪烁时间
	private int recordFlicker;
	
	// 当前小时，分钟
	private int currentHour;
	/**
	 * Target clock time in 24-hour form. It is kept in sync with the wheels and compared with the
	 * current time for the countdown.
	 */
	private int currentMin;
	
	// 当前设置日出，日落时间
	private int currentSunHour = 0;
	/**
	 * Index chosen in the sunrise/sunset wheel (0–3) and the minute offset (0–60).
	 * getSunRiseSetTime maps the index to the hour byte that is stored.
	 */
	private int currentSunMin = 0;
	
	// 滑动条弹窗
	private SeekBarPopuwindow popuwindow;
	
	// 网关ID
	private String defaultGw = "";
	// 是否WiFi插座
	private boolean isWifiPlug = false;
	
	/**
	 * The manager is obtained in getCurrentLocation. location holds the last known or most
	 * recently reported network fix and stays null until one arrives.
	 */
	private LocationManager locationManager;
	private Location location;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        
		setContentView(R.layout.time_task_add_modify_view1);
		
		SysTool.setTextFontStyle(TimeTaskAddModifyActivity.this, (TextView) findViewById(R.id.time_task_modify_period_repeat), "AvenirNextLTPro-Regular.otf");
		fadeTxt = (TextView) findViewById(R.id.fade_in_out);
		SysTool.setTextFontStyle(TimeTaskAddModifyActivity.this, fadeTxt, "AvenirNextLTPro-Regular.otf");
		
		// 日出／日落图标显示
		sunView = (ImageView) findViewById(R.id.sum_image);
		sunView.setBackgroundResource(R.drawable.sun_down);
		sunView.setOnClickListener(this);
		
		// 用户设置时间
		timeView = (LinearLayout) findViewById(R.id.task_time_view);
		
		// 日出日落时间
		sunTimeView = (LinearLayout) findViewById(R.id.sun_task_time_view);
		
		//灯具功能
		lampFuntion = (LinearLayout) findViewById(R.id.time_task_lamp_funtion);
		
		// Plug开关状态按钮
		plugStatBtn = (ImageButton) findViewById(R.id.plug_stat_btn);
		plugStatBtn.setOnTouchListener(TimeTaskAddModifyActivity.this);
		
		// 当前网关
		defaultGw = SysTool.getCurrentGatewayID(TimeTaskAddModifyActivity.this);
		
		// 返回按钮
		retBtn = (ImageButton) findViewById(R.id.time_task_add_modify_retbtn);
		retBtn.setOnClickListener(this);
		
		// 保存按钮
		saveBtn = (ImageButton) findViewById(R.id.time_task_add_modify_saveBt);
		saveBtn.setOnClickListener(this);
		
		// 标题
		titleShow = (TextView) findViewById(R.id.time_task_add_modify_titleShow);
		SysTool.setTextFontStyle(TimeTaskAddModifyActivity.this, titleShow, "AvenirNextLTPro-Bold.otf");
		
		// 闪烁渐变动画时间显示
		flickerTxt = (TextView) findViewById(R.id.flicker_time_txt);
		SysTool.setTextFontStyle(TimeTaskAddModifyActivity.this, flickerTxt, "AvenirNextLTPro-Regular.otf");
		flickerTxt.setText("0.0s");
		gradualTxt = (TextView) findViewById(R.id.gradual_time_txt);
		SysTool.setTextFontStyle(TimeTaskAddModifyActivity.this, gradualTxt, "AvenirNextLTPro-Regular.otf");
		gradualTxt.setText("0m");
		
		// 灯具颜色开关状态显示
        statusRel = (RelativeLayout) findViewById(R.id.time_task_modify_color_state);
        statusRel.setOnClickListener(this);
        ((LinearLayout)findViewById(R.id.time_task_modify_state)).setOnClickListener(this);
		colorBrightBtn = (RoundRectButton) findViewById(R.id.time_task_modify_round_button);
		colorBrightBtnText = (TextView) findViewById(R.id.time_task_modify_color_state_text);
		SysTool.setTextFontStyle(TimeTaskAddModifyActivity.this, colorBrightBtnText, "AvenirNextLTPro-Regular.otf");
		
		// 周期
		period = (LinearLayout) findViewById(R.id.time_task_modify_period);
		period.setOnClickListener(this);
		periodText = (TextView) findViewById(R.id.time_task_modify_period_value);
		SysTool.setTextFontStyle(TimeTaskAddModifyActivity.this, periodText,"AvenirNextLTPro-Regular.otf");
		
		// 动画
		noneBtn = (LinearLayout) findViewById(R.id.time_task_modify_select_none);
		noneBtn.setOnClickListener(this);
		flickerBtn = (LinearLayout) findViewById(R.id.time_task_modify_select_flicker);
		flickerBtn.setOnClickListener(this);
		gradualBtn = (LinearLayout) findViewById(R.id.time_task_modify_select_gradual);
		gradualBtn.setOnClickListener(this);
		
		brightPersent = (TextView) findViewById(R.id.time_task_modify_bright_persent);
		SysTool.setTextFontStyle(TimeTaskAddModifyActivity.this, brightPersent, "AvenirNextLTPro-Regular.otf");
		
		SysTool.setTextFontStyle(TimeTaskAddModifyActivity.this, (TextView) findViewById(R.id.txt_none),"AvenirNextLTPro-Regular.otf");
		SysTool.setTextFontStyle(TimeTaskAddModifyActivity.this, (TextView) findViewById(R.id.txt_flicker),"AvenirNextLTPro-Regular.otf");
		
		// 当前效果多长时间后执行
		effectTime = (TextView) findViewById(R.id.effect_time);
		SysTool.setTextFontStyle(TimeTaskAddModifyActivity.this, effectTime, "AvenirNextLTPro-Demi.otf");
		
		// The coordinates are optional and default to 0. The remaining extras come from the same
		// bundle, which must exist and must carry time_task_intent and a non-empty VIWA_LIST.
		coordinate_x = getIntent().getIntExtra("COORDINATE_X", 0);
		coordinate_y = getIntent().getIntExtra("COORDINATE_Y", 0);
		Bundle bundle = getIntent().getExtras();
		
		// 定时器模式
		model = bundle.getString(Parameter.TIME_TASK_MODE);
		
		// 是否WiFi插座
		isWifiPlug = bundle.getBoolean("wifi_plug_mode", false);
		
		// Viwa产品集合
		mViwaList = bundle.getStringArrayList("VIWA_LIST");
		
		// 任务列表
		taskinfoList = (ArrayList<TaskInfo>) bundle.getSerializable("task_info_list");
		
		// 判断是添加还是修改
		if (bundle.getString("time_task_intent").equals("time_task_add"))
		{
			editTaskMode = false;
		}
		else
		{
			// Edit mode loads the saved brightness first, so the swatch, percentage and toggle
			// logic start from that value rather than from ff.
			editTaskMode = true;
			editTaskIndex = bundle.getInt("time_task_modify_index");
			mBright = taskinfoList.get(editTaskIndex).getBright(); 
			mRecordBright = mBright;
		}
		
		// 判断是否是灯具功能块
		if ((SysTool.getViwaTypeWithID(mViwaList.get(0)) == 0x1a) || (SysTool.getViwaTypeWithID(mViwaList.get(0)) == 0x1b) || (SysTool.getViwaTypeWithID(mViwaList.get(0)) == 0x19))
		{
			// Type 0x19 labels the button set_bright, while 0x1a and 0x1b use set_color_bright.
			// Any other type hides the lamp-effect block and shows the plain set_state label.
			if (SysTool.getViwaTypeWithID(mViwaList.get(0)) == 0x19)
			{
				colorBrightBtnText.setText(R.string.set_bright);
			}
			else
			{
				colorBrightBtnText.setText(R.string.set_color_bright);
			}
			colorBrightBtn.setVisibility(View.VISIBLE);
			brightPersent.setVisibility(View.VISIBLE);
		}
		else
		{
			lampFuntion.setVisibility(View.GONE);
			colorBrightBtnText.setText(R.string.set_state);
		}
		
		// Plug默认显示
		plugStatBtn.setVisibility(View.VISIBLE);
		
		titleShow.setText(R.string.timer_settings);

		ampmView = (SunSetWheelView) findViewById(R.id.am_pm);
		// Text size scales with screen width using integer division: a 1080-pixel-wide display
		// gives 1080 * 21 / 480 = 47.
		ampmView.setTextSize(getWindowManager().getDefaultDisplay().getWidth() * 21 / 480);
		// 上下午选择
		String[] ampm = {getString(R.string.timer_am),getString(R.string.timer_pm)};
		ampmView.setAdapter(new ArrayWheelAdapter<String>(ampm));
		ampmView.setVisibleItems(5);
		ampmView.setCurrentItem(0);
		
		// 小时选择
		hours = (WheelView) findViewById(R.id.hour);
		hours.setTextSize(getWindowManager().getDefaultDisplay().getWidth() * 21 / 480);
		// The adapter receives the current 24-hour setting. onResume pushes the setting again, so
		// a change made while the screen was paused is applied.
		hours.setAdapter(new NumericWheelAdapter(0, SysTool.isTimeFortmat24(TimeTaskAddModifyActivity.this), 23));
		
		hours.setLabel("");
		hours.setCyclic(true);

		mins = (WheelView) findViewById(R.id.mins);
		mins.setTextSize(getWindowManager().getDefaultDisplay().getWidth() * 21 / 480);
		mins.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
		mins.setLabel("");
		mins.setCyclic(true);

		// 增加滚轮监听
		addChangingListener(mins, "min");
		addChangingListener(hours, "hour");

		// 滚动结束时更新剩余时间显示
		hours.addScrollingListener(scrollListener);
		mins.addScrollingListener(scrollListener);

		// 定时助理日出日落选择
		sunRiseSetView = (SunSetWheelView) findViewById(R.id.sunrise_or_set);
		sunRiseSetView.setTextSize(getWindowManager().getDefaultDisplay().getWidth() * 21 / 480);
		String[] sunRiseSet = { getString(R.string.sun_rise_before),getString(R.string.sun_rise_after),getString(R.string.sun_set_before),getString(R.string.sun_set_after) }; 
		sunRiseSetView.setVisibleItems(5);
		sunRiseSetView.setAdapter(new ArrayWheelAdapter<String>(sunRiseSet));
		// Only the wheel index is stored here; the encoded hour byte is derived when saving.
		sunRiseSetView.addChangingListener(new OnSunWheelChangedListener() 
		{
			@Override
			public void onChanged(SunSetWheelView wheel, int oldValue, int newValue) 
			{
				currentSunHour = newValue;
			}
		});
		
		// 定时器日出日落相差分钟设置
		sunRiseSetMinView = (SunSetWheelView) findViewById(R.id.sunrise_or_set_min);
		sunRiseSetMinView.setTextSize(getWindowManager().getDefaultDisplay().getWidth() * 21 / 480);
		// Item i reads as the number i followed by the minute label, so the selected index equals
		// the offset in minutes.
		String[] minutes = { 
				"0 " + getString(R.string.sun_min), 
				"1 " + getString(R.string.sun_min),
				"2 " + getString(R.string.sun_min),
				"3 " + getString(R.string.sun_min), 
				"4 " + getString(R.string.sun_min), 
				"5 " + getString(R.string.sun_min),
				"6 " + getString(R.string.sun_min), 
				"7 " + getString(R.string.sun_min),
				"8 " + getString(R.string.sun_min),
				"9 " + getString(R.string.sun_min),
				"10 " + getString(R.string.sun_min),
				"11 " + getString(R.string.sun_min),
				"12 " + getString(R.string.sun_min), 
				"13 " + getString(R.string.sun_min), 
				"14 " + getString(R.string.sun_min),
				"15 " + getString(R.string.sun_min), 
				"16 " + getString(R.string.sun_min),
				"17 " + getString(R.string.sun_min),
				"18 " + getString(R.string.sun_min),
				"19 " + getString(R.string.sun_min),
				"20 " + getString(R.string.sun_min),
				"21 " + getString(R.string.sun_min), 
				"22 " + getString(R.string.sun_min), 
				"23 " + getString(R.string.sun_min), 
				"24 " + getString(R.string.sun_min), 
				"25 " + getString(R.string.sun_min), 
				"26 " + getString(R.string.sun_min), 
				"27 " + getString(R.string.sun_min), 
				"28 " + getString(R.string.sun_min), 
				"29 " + getString(R.string.sun_min), 
				"30 " + getString(R.string.sun_min), 
				"31 " + getString(R.string.sun_min), 
				"32 " + getString(R.string.sun_min), 
				"33 " + getString(R.string.sun_min), 
				"34 " + getString(R.string.sun_min), 
				"35 " + getString(R.string.sun_min), 
				"36 " + getString(R.string.sun_min), 
				"37 " + getString(R.string.sun_min), 
				"38 " + getString(R.string.sun_min),
				"39 " + getString(R.string.sun_min), 
				"40 " + getString(R.string.sun_min),
				"41 " + getString(R.string.sun_min),
				"42 " + getString(R.string.sun_min),
				"43 " + getString(R.string.sun_min), 
				"44 " + getString(R.string.sun_min), 
				"45 " + getString(R.string.sun_min), 
				"46 " + getString(R.string.sun_min), 
				"47 " + getString(R.string.sun_min), 
				"48 " + getString(R.string.sun_min), 
				"49 " + getString(R.string.sun_min), 
				"50 " + getString(R.string.sun_min), 
				"51 " + getString(R.string.sun_min), 
				"52 " + getString(R.string.sun_min), 
				"53 " + getString(R.string.sun_min), 
				"54 " + getString(R.string.sun_min), 
				"55 " + getString(R.string.sun_min), 
				"56 " + getString(R.string.sun_min), 
				"57 " + getString(R.string.sun_min), 
				"58 " + getString(R.string.sun_min), 
				"59 " + getString(R.string.sun_min), 
				"60 " + getString(R.string.sun_min) 
				};
		sunRiseSetMinView.setAdapter(new ArrayWheelAdapter<String>(minutes));
		sunRiseSetMinView.setVisibleItems(5);
		sunRiseSetMinView.addChangingListener(new OnSunWheelChangedListener() 
		{
			@Override
			public void onChanged(SunSetWheelView wheel, int oldValue, int newValue) 
			{
				currentSunMin = newValue; 
			}
		});
		
		// After these two calls the wheel rests on item 1. In edit mode, initTaskUI later moves it
		// to the saved offset.
		sunRiseSetMinView.setCurrentItem(0);
		sunRiseSetMinView.setCurrentItem(1);
		sunRiseSetMinView.invalidate();
		
		// Must run after every wheel and adapter exists, because it sets their current items and
		// reads periodStr for the countdown.
		initTaskUI();
		
		// The location lookup runs on a worker thread. The sun icon cannot switch modes until
		// location becomes non-null.
		new getCurrentLocation().start();
		
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// 切换24H，12H视图适配
		WheelAdapter adapter = this.hours.getAdapter();
        if (adapter instanceof NumericWheelAdapter)
        {
        	((NumericWheelAdapter)adapter).setHour24Format(SysTool.isTimeFortmat24(TimeTaskAddModifyActivity.this));
        }
        
        if (SysTool.isTimeFortmat24(TimeTaskAddModifyActivity.this))
		{
			ampmView.setVisibility(View.GONE);
		}
		else
		{
			ampmView.setVisibility(View.VISIBLE);
		}
        
        // Each resume starts a fresh reachability probe. Its callback updates isNetConnect, which
        // the sun-icon handler uses to choose its error toast.
        new judgeConnection().start();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
		// Toggles only on ACTION_UP. Returning false lets the button still receive its normal
		// press handling.
		if ((event.getAction() == MotionEvent.ACTION_UP) && (v.getId() == R.id.plug_stat_btn))
		{
			changeStatus(false);
		}
		return false;
	}
	
	/**
	 * 灯具颜色开关转换处理
	 * @param needOPen true:仅打开，false:切换开关
	 */
	private void changeStatus(boolean needOPen)
	{
		// For IDs starting with 26, 27 or 25, the on/off state carries a brightness, so toggling
		// also rewrites mBright and repaints the swatch. Other devices only flip the flag, the
		// fade label and the plug icon.
		if (mViwaList.get(0).startsWith("26") || mViwaList.get(0).startsWith("27") || mViwaList.get(0).startsWith("25"))
		{
			if (needOPen)
			{
				if (!this.taskOpenViwa)
				{
					// 打开灯光
					this.taskOpenViwa = true;
					this.fadeTxt.setText(R.string.fade_in);
					
					// Reopening restores the last chosen brightness. If that value is the off
					// value, the on value is used so the reopened state is not dark.
					mBright = this.mRecordBright.equals(Parameter.LAMP_OFF) ? Parameter.LAMP_ON : this.mRecordBright;
					
					// 取得当前状态，设置按钮颜色
					if (mViwaList.get(0).startsWith("26"))
					{
						brightPersent.setVisibility(View.GONE);
						
						int emptyColor=0;
						// The swatch colour is the brightness byte as alpha plus the six-digit
						// colour. For example, ff plus 00ff00 gives #ff00ff00, which is fully
						// opaque green.
						emptyColor=Color.parseColor("#"+mBright+mColor);
						
						
						this.colorBrightBtn.setColor(emptyColor);
					}
					else if (mViwaList.get(0).startsWith("27"))
					{
						brightPersent.setVisibility(View.GONE);
						this.colorBrightBtn.setColor(Color.parseColor("#"+mBright+warmFakeColor));
					}
					else
					{
						// 显示百分持
						brightPersent.setVisibility(View.VISIBLE);
						
						// The percentage truncates to an integer: hex 80 is 128, and 128 / 255 *
						// 100 = 50.19, which shows as 50%.
						recordPercent = String.valueOf((int) ((Integer.parseInt(mBright, 16) * 1.0 / 255 *100)))+"%";
						brightPersent.setText(recordPercent);
						this.colorBrightBtn.setColor(Color.parseColor("#" + mBright + "ffffff"));
					}
					this.plugStatBtn.setBackgroundResource(R.drawable.plug_state_on);
					
					// A flicker effect that was cleared when the lamp went off is brought back
					// from recordFlicker when it is reopened.
					if ((this.ActionMode == SELECT_FLICKER) && (recordFlicker != 0))
					{
						flickerTxt.setText(new StringBuilder().append(new DecimalFormat("0.0").format(recordFlicker * 0.1)).append("s").toString());
						flickerSec = recordFlicker;
					}
				}
			}
			else
			{
				if (this.taskOpenViwa)
				{
					// 关掉灯光
					this.taskOpenViwa = false;
					this.fadeTxt.setText(R.string.fade_out);
					// Off is stored as the off brightness value. mRecordBright is left unchanged
					// so the next reopen can restore it.
					mBright = Parameter.LAMP_OFF;
					
					// 取得当前状态，设置按钮颜色
					if (mViwaList.get(0).startsWith("26"))
					{
						this.colorBrightBtn.setColor(Color.parseColor("#000000"));
						brightPersent.setVisibility(View.GONE);
					}
					else if (mViwaList.get(0).startsWith("27"))
					{
						this.colorBrightBtn.setColor(Color.parseColor("#000000"));
						brightPersent.setVisibility(View.GONE);
					}
					else
					{
						recordPercent = "0%";
						brightPersent.setText(recordPercent);
						brightPersent.setVisibility(View.VISIBLE);
						this.colorBrightBtn.setColor(Color.parseColor("#" + mBright + "ffffff"));
					}
					this.plugStatBtn.setBackgroundResource(R.drawable.plug_state_off);
					
					// Switching off clears the flicker duration, but recordFlicker keeps the value
					// for a later reopen.
					if (flickerSec != 0)
					{
						flickerTxt.setText("0.0s");
						flickerSec = 0;
					}
				}
				else
				{
					// 打开灯光
					this.taskOpenViwa = true;
					this.fadeTxt.setText(R.string.fade_in);
					
					mBright = this.mRecordBright.equals(Parameter.LAMP_OFF) ? Parameter.LAMP_ON : this.mRecordBright;
					
					// 取得当前状态，设置按钮颜色
					if (mViwaList.get(0).startsWith("26"))
					{
						brightPersent.setVisibility(View.GONE);
						this.colorBrightBtn.setColor(Color.parseColor("#"+mBright+mColor));
					}
					else if (mViwaList.get(0).startsWith("27"))
					{
						brightPersent.setVisibility(View.GONE);
						this.colorBrightBtn.setColor(Color.parseColor("#"+mBright+warmFakeColor));
					}
					else
					{
						// 显示百分持
						brightPersent.setVisibility(View.VISIBLE);
						
						recordPercent = String.valueOf((int) ((Integer.parseInt(mBright, 16) * 1.0 / 255 *100)))+"%";
						brightPersent.setText(recordPercent);
						this.colorBrightBtn.setColor(Color.parseColor("#" + mBright + "ffffff"));
					}
					this.plugStatBtn.setBackgroundResource(R.drawable.plug_state_on);
					
					if ((this.ActionMode == SELECT_FLICKER) && (recordFlicker != 0))
					{
						flickerTxt.setText(new StringBuilder().append(new DecimalFormat("0.0").format(recordFlicker * 0.1)).append("s").toString());
						flickerSec = recordFlicker;
					}
				}
			}
		}
		else
		{
			// Devices without a colour state only toggle the flag, the fade label and the plug
			// icon.
			if (needOPen)
			{
				if (!this.taskOpenViwa)
				{
					// 打开灯光
					this.taskOpenViwa = true;
					this.fadeTxt.setText(R.string.fade_in);
					this.plugStatBtn.setBackgroundResource(R.drawable.plug_state_on);
				}
			}
			else
			{
				if (this.taskOpenViwa)
				{
					// 关掉灯光
					this.taskOpenViwa = false;
					this.fadeTxt.setText(R.string.fade_out);
					this.plugStatBtn.setBackgroundResource(R.drawable.plug_state_off);
				}
				else
				{
					// 打开灯光
					this.taskOpenViwa = true;
					this.fadeTxt.setText(R.string.fade_in);
					this.plugStatBtn.setBackgroundResource(R.drawable.plug_state_on);
				}
			}
		}
	}
	
	/**
	 * 滚动结束时，更新剩余时间显示
	 */
	private OnWheelScrollListener scrollListener = new OnWheelScrollListener()
	{
		public void onScrollingStarted(WheelView wheel)
		{
		}

		public void onScrollingFinished(WheelView wheel)
		{
			// The countdown refreshes only when a drag ends, using the currentHour and currentMin
			// values that the changing listeners have already updated.
			effectTime.setText(getLeftHourMin(dealWithLeftDate()));
			timeView.postInvalidate();
		}
	};

	/**
	 * 监听滚轴事件
	 */
	private void addChangingListener(final WheelView wheel, final String label)
	{
		wheel.addChangingListener(new OnWheelChangedListener()
		{
			public void onChanged(WheelView wheel, int oldValue, int newValue)
			{
				// The label string chooses which field to update. In 12-hour mode an hour change
				// also moves the AM/PM wheel; for example, newValue 15 selects PM.
				if (label.equals("min"))
				{
					currentMin = newValue;
				}
				else
				{
					currentHour = newValue;
					if (!SysTool.isTimeFortmat24(TimeTaskAddModifyActivity.this))
					{
						if (currentHour >= 12)
						{
							ampmView.setCurrentItem(1);
						}
						else
						{
							ampmView.setCurrentItem(0);
						}
					}
				}
				
				timeView.postInvalidate();
			}
		});
	}
	
	/**
	 * 根据传值来更新UI
	 */
	private void initTaskUI()
	{
		// The clock-time view is shown first. Edit mode may then swap in the sunrise/sunset view
		// when the saved event is 0002.
		timeView.setVisibility(View.VISIBLE);
		
		if (editTaskMode)
		{
			// 根据产品设置开关颜色
			if ((taskinfoList.get(editTaskIndex).getType() == 0x1a) || (taskinfoList.get(editTaskIndex).getType() == 0x1b))
			{
				if (taskinfoList.get(editTaskIndex).getBright().equals(Parameter.LAMP_OFF))
				{
					this.colorBrightBtn.setColor(Color.parseColor("#000000"));
				}
				else
				{
					this.colorBrightBtn.setColor(Color.parseColor("#" + taskinfoList.get(editTaskIndex).getBright() + taskinfoList.get(editTaskIndex).getColor()));
				}
				
				brightPersent.setVisibility(View.GONE);
				
				if (taskinfoList.get(editTaskIndex).getBright().equals(Parameter.LAMP_OFF))
				{
					this.taskOpenViwa = false;
					this.fadeTxt.setText(R.string.fade_out);
				}
				else
				{
					this.taskOpenViwa = true;
					this.fadeTxt.setText(R.string.fade_in);
				}
			}
			else if (taskinfoList.get(editTaskIndex).getType() == 0x19)
			{
				// Type 0x19 paints the saved colour without alpha and shows the brightness
				// percentage. The percentage is blank when the task is off.
				this.colorBrightBtn.setColor(Color.parseColor("#" + taskinfoList.get(editTaskIndex).getColor()));
				recordPercent = String.valueOf((int) ((Integer.parseInt(taskinfoList.get(editTaskIndex).getBright(), 16) * 1.0 / 255 *100)))+"%";
				if (taskinfoList.get(editTaskIndex).getBright().equals(Parameter.LAMP_OFF))
				{
					this.taskOpenViwa = false;
					this.fadeTxt.setText(R.string.fade_out);
					brightPersent.setText("");
				}
				else
				{
					this.taskOpenViwa = true;
					this.fadeTxt.setText(R.string.fade_in);
					brightPersent.setText(recordPercent);
				}
				
			}
			else if (taskinfoList.get(editTaskIndex).getType() == 0x15)
			{
				// For type 0x15, a state of all zeros means off and any other state of up to eight
				// characters means on. A longer string leaves the default on state.
				String stat = taskinfoList.get(editTaskIndex).getState();
				if (stat.length() <= 8)
				{
					this.taskOpenViwa = (stat.equals("00000000")) ? false : true;
				}
				
				// 显示Viwa开关
				if (this.taskOpenViwa)
				{
					this.fadeTxt.setText(R.string.fade_in);
					this.plugStatBtn.setBackgroundResource(R.drawable.plug_state_on);
				}
				else
				{
					this.fadeTxt.setText(R.string.fade_out);
					this.plugStatBtn.setBackgroundResource(R.drawable.plug_state_off);
				}
			}
			else if (taskinfoList.get(editTaskIndex).getType() == 0x1e)
			{
				String stat = taskinfoList.get(editTaskIndex).getState();
				if (stat.length() <= 8)
				{
					// Type 0x1e reads only the last binary digit of the state, so 00000001 is on
					// and 00000000 is off.
					int on_off = Integer.parseInt(stat.substring(stat.length() - 1, stat.length()), 2);
					this.taskOpenViwa = (on_off == 0x01) ? true : false;
				}
				
				// 显示Viwa开关
				if (this.taskOpenViwa)
				{
					this.fadeTxt.setText(R.string.fade_in);
					this.plugStatBtn.setBackgroundResource(R.drawable.plug_state_on);
				}
				else
				{
					this.fadeTxt.setText(R.string.fade_out);
					this.plugStatBtn.setBackgroundResource(R.drawable.plug_state_off);
				}
			}
			
			// 选择日出日落图标时
			if (taskinfoList.get(editTaskIndex).getEvent().equals("0002"))
			{
				// Event 0002 marks a sunrise/sunset task. Its stored hour is the encoded choice
				// byte and its minute is the offset, so no countdown is shown.
				effectTime.setVisibility(View.INVISIBLE);
				setTimeType = TIME_TYPE_SUN_RISE_SET_MODE;
				timeView.setVisibility(View.GONE);
				sunTimeView.setVisibility(View.VISIBLE);
				sunView.setBackgroundResource(R.drawable.sun_rise);
				
				// 设置日出日落下拉框
				fressSunRiseView(taskinfoList.get(editTaskIndex).getHour());
				currentSunMin = taskinfoList.get(editTaskIndex).getMinute();
				sunRiseSetMinView.setCurrentItem(currentSunMin);
			}
			else
			{
				effectTime.setVisibility(View.VISIBLE);
				setTimeType = TIME_TYPE_NORMAL_MODE;
				
				// Clock tasks restore the wheels from the saved 24-hour values. In 12-hour mode
				// they also restore the AM/PM wheel.
				currentHour = taskinfoList.get(editTaskIndex).getHour();
				currentMin = taskinfoList.get(editTaskIndex).getMinute();
				hours.setCurrentItem(currentHour);
				if (!SysTool.isTimeFortmat24(TimeTaskAddModifyActivity.this))
				{
					if (currentHour >= 12)
					{
						ampmView.setCurrentItem(1);
					}
					else
					{
						ampmView.setCurrentItem(0);
					}
				}
				mins.setCurrentItem(currentMin);
			}
			
			// 动画
			if (taskinfoList.get(editTaskIndex).getReserved_type().equals("01"))
			{
				noneBtn.setBackgroundResource(R.drawable.uselect_none);
				flickerBtn.setBackgroundResource(R.drawable.uselect_flicker);
				gradualBtn.setBackgroundResource(R.drawable.select_gradual);
				// Fade time is stored as hex minutes. It is shown in minutes and converted back to
				// a slider position: values up to 10 stay as they are, 30 minutes gives (30 - 10)
				// / 5 + 10 = 14, and 90 minutes gives (90 - 60) / 15 + 20 = 22.
				gradualTxt.setText(new StringBuilder().append(Integer.parseInt(taskinfoList.get(editTaskIndex).getReserved_data(), 16)).append("m").toString());
				gradualMin = Integer.parseInt(taskinfoList.get(editTaskIndex).getReserved_data(), 16);
				gradualMin = (gradualMin <= 10) ? gradualMin : (((gradualMin <= 60) ? ((gradualMin - 10) / 5 + 10) : ((gradualMin - 60) / 15 + 20)));
			}
			else if (taskinfoList.get(editTaskIndex).getReserved_type().equals("02"))
			{
				noneBtn.setBackgroundResource(R.drawable.uselect_none);
				flickerBtn.setBackgroundResource(R.drawable.select_flicker);
				gradualBtn.setBackgroundResource(R.drawable.uselect_gradual);
				// Flicker data is stored as hex tenths of a second: 0f is 15, shown as 1.5s.
				// recordFlicker keeps the value so it can be restored after an off/on toggle.
				flickerSec = Integer.parseInt(taskinfoList.get(editTaskIndex).getReserved_data(), 16);
				flickerTxt.setText(new StringBuilder().append(new DecimalFormat("0.0").format(flickerSec * 0.1)).append("s").toString());
				ActionMode = SELECT_FLICKER;
				recordFlicker = flickerSec;
			}
			else
			{
				noneBtn.setBackgroundResource(R.drawable.select_none);
				flickerBtn.setBackgroundResource(R.drawable.uselect_flicker);
				gradualBtn.setBackgroundResource(R.drawable.uselect_gradual);
			}
			
			// 彩灯显示
			if ((taskinfoList.get(editTaskIndex).getType() == 0x1a) || (taskinfoList.get(editTaskIndex).getType() == 0x1b) || (taskinfoList.get(editTaskIndex).getType() == 0x19))
			{
				// Lamp types also restore mColor, so a later save or toggle reuses the saved
				// colour.
				mColor = taskinfoList.get(editTaskIndex).getColor();
				
				if (taskinfoList.get(editTaskIndex).getType() != 0x19)
				{
					brightPersent.setVisibility(View.GONE);
				}
				else
				{
					brightPersent.setVisibility(View.VISIBLE);
					brightPersent.setText((int)(Integer.parseInt(mBright, 16) * 1.0 / 255 *100)+"%");
				}
			}
			
			// 当前周期
			periodText.setText(setCurrentDataValue(taskinfoList.get(editTaskIndex).getDays()));
		}
		else
		{
			// New tasks start at the current clock time. Lamps whose IDs start with 26, 27 or 25
			// start white at full brightness, and only 25 shows the percentage.
			Calendar c = Calendar.getInstance();
			currentHour = c.get(Calendar.HOUR_OF_DAY);
			currentMin = c.get(Calendar.MINUTE);
			hours.setCurrentItem(currentHour);
			mins.setCurrentItem(currentMin);
			
			if (mViwaList.get(0).startsWith("26") || mViwaList.get(0).startsWith("27") || mViwaList.get(0).startsWith("25"))
			{
				colorBrightBtn.setColor(Color.WHITE);
				if (mViwaList.get(0).startsWith("25"))
				{
					brightPersent.setVisibility(View.VISIBLE);
					brightPersent.setText("100%");
				}
				else
				{
					brightPersent.setVisibility(View.GONE);
				}
			}
		}
		
		mViwaList.get(0).startsWith("21");
		
		// Runs for both add and edit, so the period label and the countdown match periodStr, which
		// defaults to 0000000 for new tasks.
		periodText.setText(transformPeriod(periodStr));
		effectTime.setText(getLeftHourMin(dealWithLeftDate()));
	}
	
	/**
	 * 日出／日出日落显示
	 */
	private void fressSunRiseView(int effect)
	{
		// The stored hour byte is matched as a binary string: 252, 253 and 254 select items 0, 1
		// and 2, and any other value, including 255, selects item 3. This is the reverse of
		// getSunRiseSetTime.
		String sunRs = Integer.toBinaryString(effect);
	
		if (sunRs.equals("11111100"))
		{
			sunRiseSetView.setCurrentItem(0, true);
			currentSunHour = 0;
		}
		else if (sunRs.equals("11111101"))
		{
			sunRiseSetView.setCurrentItem(1);
			currentSunHour = 1;
		}
		else if (sunRs.equals("11111110"))
		{
			sunRiseSetView.setCurrentItem(2);
			currentSunHour = 2;
		}
		else
		{
			sunRiseSetView.setCurrentItem(3);
			currentSunHour = 3;
		}
	}
	
	// 时间设置类型
	final private int TIME_TYPE_NORMAL_MODE = 1;
	final private int TIME_TYPE_SUN_RISE_SET_MODE = 2;
	/**
	 * Decides at save time whether the task uses a clock time (event 0001) or a sunrise/sunset
	 * choice and offset (event 0002).
	 */
	private int setTimeType = TIME_TYPE_NORMAL_MODE;
	
	/**
	 * 将剩余总分钟数转换成显示文本
	 * @return 剩余时间文本，分钟数小于0时为空
	 */
	private String getLeftHourMin(int leftMin)
	{
		String s = "";
		
		// A negative count means no upcoming run was found, and it yields an empty label.
		if (leftMin < 0)
		{
		}
		else
		{
			// For example, 560 minutes gives hour 9 and min 20. The label is the prefix, "9 ", the
			// plural hours word, the joining word, "20 " and the plural minutes word; a count of
			// exactly 0 or 1 uses the singular word.
			int hour = leftMin / 60;
			int min = leftMin % 60;
			
			s = getString(R.string.response_time)
				+ String.valueOf(hour)
				+ " " 
				+ (hour > 1 ? getString(R.string.hours) : getString(R.string.hour))
				+ getString(R.string.and)
				+ String.valueOf(min)
				+ " " 
				+ (min > 1 ? getString(R.string.minutes) : getString(R.string.minute));
		}
		
		return s;
	}
	
	/**
	 * 根据传入的参数，设置周期显示
	 * @return 周期值
	 */
	public String setCurrentDataValue(String hexStr)
	{
		String binStr = "";
		// Strings longer than two characters are taken as an already-binary day mask. Strings of
		// up to two characters are hex: for example, 1f is 31, which is binary 11111.
		if (hexStr.length() > 2)
		{
			binStr = hexStr;
		}
		else
		{
			binStr = Integer.toBinaryString(Integer.parseInt(hexStr, 16));
		}
		// Left-pads the mask to seven digits so that index 0 is Sunday and index 6 is Monday. For
		// example, 11111 becomes 0011111, which is Monday to Friday.
		int complementCount = 7 - binStr.length();
		String complementStr = "";
		if (complementCount > 0)
		{
			for (int i = 0; i < complementCount; i++)
			{
				complementStr += "0";
			}
		}

		binStr = complementStr + binStr;

		// Side effect: the parsed mask becomes the draft period used by the countdown and by the
		// save path.
		periodStr = binStr;

		String result = "";

		if (periodStr.equals("1111111"))
		{
			return getString(R.string.daily);
		}
		else if (periodStr.equals("0000000"))
		{
			return getString(R.string.none);
		}
		else
		{
			// Days are listed Monday first by scanning the mask from index 6 down to index 0.
			boolean isAdd = false;
			if ((binStr.length() > 6) && binStr.substring(6, 7).equals("1"))
			{
				isAdd = true;
				result += getString(R.string.monday_period);
			}
			if ((binStr.length() > 5) && binStr.substring(5, 6).equals("1"))
			{
				isAdd = true;
				result += (isAdd ? " " : "") + getString(R.string.tuesday_period);
			}
			if ((binStr.length() > 4) && binStr.substring(4, 5).equals("1"))
			{
				isAdd = true;
				result += (isAdd ? " " : "") + getString(R.string.wednesday_period);
			}
			if ((binStr.length() > 3) && binStr.substring(3, 4).equals("1"))
			{
				isAdd = true;
				result += (isAdd ? " " : "") + getString(R.string.thursday_period);
			}
			if ((binStr.length() > 2) && binStr.substring(2, 3).equals("1"))
			{
				isAdd = true;
				result += (isAdd ? " " : "") + getString(R.string.friday_period);
			}
			if ((binStr.length() > 1) && binStr.substring(1, 2).equals("1"))
			{
				isAdd = true;
				result += (isAdd ? " " : "") + getString(R.string.saturday_period);
			}
			if (binStr.substring(0, 1).equals("1"))
			{
				result += (isAdd ? " " : "") + getString(R.string.sunday_period);
			}
		}
		return result;
	}
	
	/**
	 * 取得当前周期类型值
	 */
	private int getPeriodValue()
	{
		// Maps the mask to the popup's preset index: 1 for daily, 2 for Monday to Friday, 0 for
		// once, and 3 for any other mix.
		return (periodStr.equals("1111111") ? 1 : (periodStr.equals("0011111") ? 2 : (periodStr.equals("0000000") ? 0 : 3)));
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back closes the screen without setting a result, so the draft is discarded.
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}
	
	
	 @Override 
	 protected void onDestroy() 
	 { 
		 super.onDestroy();
		 // Stops location callbacks. The manager is still null if the lookup thread has not run
		 // yet.
		 if (locationManager != null)
		 {
			 locationManager.removeUpdates(locationLinstener);
			 locationManager = null;
		 } 
	 }
	 
	 @Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			// 返回按钮
			case R.id.time_task_add_modify_retbtn:
				
				TimeTaskAddModifyActivity.this.finish();
				break;
			// 保存设置
			case R.id.time_task_add_modify_saveBt:
				
				// 保存定时任务
				saveTimeTaskData();
				
				break;
			// 周期设置
			case R.id.time_task_modify_period:
				
				// The popup is created fresh each time and told the current preset so it can mark
				// it. Its item clicks are handled by itemsOnClick.
				menuWindow = new SelectPopupWindow(TimeTaskAddModifyActivity.this, itemsOnClick);
				menuWindow.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				menuWindow.setCurrentPeriod(getPeriodValue());
				
				break;
			// 灯具颜色开关
			case R.id.time_task_modify_state:
			case R.id.time_task_modify_color_state:
				
				// The first ID's prefix decides which editor opens: 26 opens the colour-lamp
				// screen (request 4), 27 the warm-lamp screen (request 8), and 25 a brightness
				// slider. 21, or the isWifiPlug flag, just toggles on/off in place.
				Intent intent = new Intent();
				intent.putStringArrayListExtra("viwaid_list", mViwaList);
				
				if (mViwaList.get(0).startsWith("26"))
				{
					intent.setClass(TimeTaskAddModifyActivity.this, TimeTaskColorLamp.class);
					
					intent.putExtra(Parameter.GROUP_NAME, getIntent().getStringExtra(Parameter.GROUP_NAME));
					intent.putExtra(Parameter.TIME_TASK_MODE, model);
					intent.putExtra("time_task_bright", mBright);
					// The colour screen receives the current draft colour and brightness plus the
					// coordinate pair. onActivityResult reads them back for result code 0x05.
					intent.putExtra("time_task_color", mColor);
					
					intent.putExtra("COORDINATE_X", coordinate_x);
					intent.putExtra("COORDINATE_Y", coordinate_y);
					
					startActivityForResult(intent, 4);
				}
				else if (mViwaList.get(0).startsWith("27"))
				{
					intent.setClass(TimeTaskAddModifyActivity.this, TimeTaskWarmLampActivity.class);
					
					intent.putExtra(Parameter.GROUP_NAME, getIntent().getStringExtra(Parameter.GROUP_NAME));
					intent.putExtra(Parameter.TIME_TASK_MODE, model);
					intent.putExtra("time_task_bright", mBright);
					// The warm-lamp screen is always given the fixed colour ffff66. It returns a
					// colour, a brightness and a display colour.
					intent.putExtra("time_task_color", "ffff66");
					startActivityForResult(intent, 8);
				}
				else if (mViwaList.get(0).startsWith("25"))
				{
					// Any open slider popup is dismissed first, so only one exists at a time. Type
					// 2 is the brightness slider, seeded with mBright as an integer from 0 to 255.
					if (popuwindow != null)
					{
						popuwindow.dismiss();
						popuwindow = null;
					}
					
					// 亮度滑动条
					popuwindow = new SeekBarPopuwindow(TimeTaskAddModifyActivity.this,
							2,
							Integer.parseInt(mBright, 16),
							popuSeekBarListener);
					popuwindow.showAsDropDown(v);
				}
				else if (mViwaList.get(0).startsWith("21"))
				{
					if (this.taskOpenViwa)
					{
						this.taskOpenViwa = false;
						this.fadeTxt.setText(R.string.fade_out);
						this.plugStatBtn.setBackgroundResource(R.drawable.plug_state_off);
					}
					else
					{
						this.taskOpenViwa = true;
						this.fadeTxt.setText(R.string.fade_in);
						this.plugStatBtn.setBackgroundResource(R.drawable.plug_state_on);
					}
				}
				else if (isWifiPlug)
				{
					if (this.taskOpenViwa)
					{
						this.taskOpenViwa = false;
						this.fadeTxt.setText(R.string.fade_out);
						this.plugStatBtn.setBackgroundResource(R.drawable.plug_state_off);
					}
					else
					{
						this.taskOpenViwa = true;
						this.fadeTxt.setText(R.string.fade_in);
						this.plugStatBtn.setBackgroundResource(R.drawable.plug_state_on);
					}
				}
				
				break;
				
			// 无动画
			case R.id.time_task_modify_select_none:
				
				// Choosing no effect clears both durations, so the save path writes reserved type
				// 00.
				ActionMode = SELECT_NONE;
				gradualMin = 0;
				gradualTxt.setText(new StringBuilder().append(gradualMin).append("m").toString());
				flickerSec = 0;
				flickerTxt.setText(new StringBuilder().append(new DecimalFormat("0.0").format(flickerSec * 0.1)).append("s").toString());
				setActionMode();
				
				break;
				
			// 闪烁动画
			case R.id.time_task_modify_select_flicker:
				
				// The flicker slider (type 0) starts at the current flickerSec, and its listener
				// zeroes the fade time.
				ActionMode = SELECT_FLICKER;
				setActionMode();
				
				if (popuwindow != null)
				{
					popuwindow.dismiss();
					popuwindow = null;
				}
				
				// 闪烁滑动条
				popuwindow = new SeekBarPopuwindow(TimeTaskAddModifyActivity.this, 
						0,
						flickerSec,
						popuSeekBarListener);
				popuwindow.showAsDropDown(v);
				
				break;
				
			// 渐变动画
			case R.id.time_task_modify_select_gradual:
				
				// The fade slider (type 1) is seeded with the slider position gradualMin, not with
				// a minute count.
				if (popuwindow != null)
				{
					popuwindow.dismiss();
					popuwindow = null;
				}
				
				// 渐变滑动条
				popuwindow = new SeekBarPopuwindow(TimeTaskAddModifyActivity.this, 
						1,
						gradualMin,
						popuSeekBarListener);
				popuwindow.showAsDropDown(v);
				
				ActionMode = SELECT_GRADUAL;
				setActionMode();
				
				break;
				
			// 日出／日落图标
			case R.id.sum_image:
				
				// Switching to sunrise/sunset mode needs a location fix. With a fix, the
				// longitude, latitude and SysTool.getCurrentZoom value are sent to every target
				// device before the views swap.
				if (setTimeType == TIME_TYPE_NORMAL_MODE)
				{	
					if (location == null)
					{
						// If the network provider is enabled, a missing fix is blamed on
						// connectivity when the last probe failed and on location otherwise. If
						// the provider is disabled, a dialog offers to open the system location
						// settings.
						if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
						{
							if (!isNetConnect)
							{
								CustomToast.showToast(this, R.string.no_network_check, 3000);
							}
							else
							{
								CustomToast.showToast(this, R.string.location_error, 3000);
							}
						}						
						else
						{
							SysTool.createDialogTip(TimeTaskAddModifyActivity.this, getString(R.string.allow_to_get_location), new CustomInterface.ICallBack()
							{
								private static final long serialVersionUID = 1L;

								@Override
								public void CallBack(Object... result)
								{			
									startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
								}
							}).show();
						}
					}
					else
					{ 
						if (mViwaList != null)
						{
							for (String devID : mViwaList)
							{
								ViwaHandle.SetSunRs(defaultGw, devID, location.getLongitude(), location.getLatitude(), SysTool.getCurrentZoom());
							}
						}
						effectTime.setVisibility(View.INVISIBLE);
						setTimeType = TIME_TYPE_SUN_RISE_SET_MODE;
						timeView.setVisibility(View.GONE);
						sunTimeView.setVisibility(View.VISIBLE);
						sunView.setBackgroundResource(R.drawable.sun_rise);
					}
				}
				else
				{
					// Leaving sun mode sends nothing to the devices; it only swaps the views back
					// and shows the countdown again.
					effectTime.setVisibility(View.VISIBLE);
					setTimeType = TIME_TYPE_NORMAL_MODE;
					sunTimeView.setVisibility(View.GONE);
					timeView.setVisibility(View.VISIBLE);
					sunView.setBackgroundResource(R.drawable.sun_down);
				}
				
				break;
				
			default:
			
				break;
		}
	}
	
	/**
	 * 根据当前动作设置按钮选择状态
	 */
	private void setActionMode()
	{
		// Exactly one button gets its selected drawable. The effect durations are not changed
		// here.
		switch (ActionMode)
		{
			case SELECT_NONE:
				noneBtn.setBackgroundResource(R.drawable.select_none);
				flickerBtn.setBackgroundResource(R.drawable.uselect_flicker);
				gradualBtn.setBackgroundResource(R.drawable.uselect_gradual);
				break;
			case SELECT_FLICKER:
				noneBtn.setBackgroundResource(R.drawable.uselect_none);
				flickerBtn.setBackgroundResource(R.drawable.select_flicker);
				gradualBtn.setBackgroundResource(R.drawable.uselect_gradual);
				break;
			case SELECT_GRADUAL:
				noneBtn.setBackgroundResource(R.drawable.uselect_none);
				flickerBtn.setBackgroundResource(R.drawable.uselect_flicker);
				gradualBtn.setBackgroundResource(R.drawable.select_gradual);
				break;
		}
	}
	
	/**
	 * 保存时间计划值
	 */
	private void saveTimeTaskData()
	{
		// Edit mode overwrites the entry in place. Add mode appends and creates the list if none
		// was passed. In both cases the whole list is returned with result code 3 and the screen
		// closes.
		if (editTaskMode)
		{
			if (editTaskIndex != -1)
			{
				taskinfoList.set(editTaskIndex, getCurrentTaskInfo());
			}
		}
		else
		{
			if (taskinfoList != null)
			{
				taskinfoList.add(getCurrentTaskInfo());
			}
			else
			{
				taskinfoList = new ArrayList<TaskInfo>();
				taskinfoList.add(getCurrentTaskInfo());
			}
		}
		
		Intent intent = new Intent();
		intent.setClass(TimeTaskAddModifyActivity.this, TimeTaskListActivity.class);
		
		Bundle bundle = new Bundle();
		bundle.putSerializable("task_info_list", taskinfoList);
		intent.putExtras(bundle);
		
		setResult(3, intent);
		finish();
	}
	
	/**
	 * 取得更新后的任务计划值
	 * @return 当前任务实体
	 */
	private TaskInfo getCurrentTaskInfo()
	{
		TaskInfo mTaskInfo = new TaskInfo();
		
		// IDs starting with 21, and WiFi plugs, save an eight-digit on/off state. All other
		// devices save colour and brightness, with brightness 00 when off.
		if (taskOpenViwa)
		{
			if (mViwaList.get(0).startsWith("21") || isWifiPlug)
			{
				mTaskInfo.setState("00000001");
			}
			else
			{
				mTaskInfo.setColor(mColor);
				mTaskInfo.setBright(mBright);
			}
		}
		else
		{
			if (mViwaList.get(0).startsWith("21") || isWifiPlug)
			{
				mTaskInfo.setState("00000000");
			}
			else
			{
				mTaskInfo.setColor(mColor);
				mTaskInfo.setBright("00");
			}
		}
		
		if (editTaskIndex == -1)
		{
			// New tasks get size + 1 as their id. saveTimeTaskData builds the TaskInfo before
			// appending it, so a list of 4 gives id 5 and a freshly created empty list gives id 1.
			mTaskInfo.setTaskid(taskinfoList.size() + 1);
		}
		else
		{
			mTaskInfo.setTaskid(taskinfoList.get(editTaskIndex).getTaskid());
		}
		// WiFi plugs are always saved as type 0x1e; otherwise the type comes from the first device
		// ID.
		mTaskInfo.setType(isWifiPlug ? 0x1e : SysTool.getViwaTypeWithID(mViwaList.get(0)));
		mTaskInfo.setDays(periodStr);
		// Sun mode saves the encoded choice byte as the hour and the offset as the minutes.
		if (setTimeType == TIME_TYPE_SUN_RISE_SET_MODE)
		{
			mTaskInfo.setHour(getSunRiseSetTime());
			mTaskInfo.setMinute(currentSunMin);
		}
		else
		{
			mTaskInfo.setHour(currentHour);
			mTaskInfo.setMinute(currentMin);
		}
		
		// 动画(保存特殊灯具数据)
		if ((mViwaList.get(0).startsWith("26")) || (mViwaList.get(0).startsWith("27")) || (mViwaList.get(0).startsWith("25")))
		{
			// Only IDs starting with 26, 27 or 25 store an effect. Flicker saves type 02 with hex
			// tenths of a second, and fade saves type 01 with hex minutes. Fade is checked second,
			// so it wins if both are non-zero.
			if ((flickerSec == 0) && (gradualMin == 0))
			{
				mTaskInfo.setReserved_type("00");
				mTaskInfo.setReserved_data("00");
			}
			else 
			{
				if (flickerSec != 0)
				{
					mTaskInfo.setReserved_type("02");
					mTaskInfo.setReserved_data(dealWithHex(Integer.toHexString(flickerSec), 2));
				}
				
				if (gradualMin != 0)
				{
					mTaskInfo.setReserved_type("01");
					// Converts the slider position to minutes: values up to 10 stay as they are,
					// 11–20 become 10 + (s - 10) * 5, and values above 20 become 60 + (s - 20) *
					// 15. So s = 22 gives 90 minutes, stored as hex 5a.
					mTaskInfo.setReserved_data(dealWithHex(Integer.toHexString((gradualMin <= 10) ? gradualMin : (((gradualMin <= 20) ? ((gradualMin - 10) * 5 + 10) : ((gradualMin - 20) * 15 + 60)))), 2));
				}
			}
		}
		else
		{
			mTaskInfo.setReserved_type("00");
			mTaskInfo.setReserved_data("00");
		}
			
		if (setTimeType == TIME_TYPE_SUN_RISE_SET_MODE)
		{
			mTaskInfo.setEvent("0002");
		}
		else
		{
			mTaskInfo.setEvent("0001");
		}
		mTaskInfo.setReserved("0000");
		
		return mTaskInfo;
	}
	
	private int getSunRiseSetTime()
	{
		int hour = 0;
		// Indexes 0–3 become 252, 253, 254 or 255 through the binary literals. An index outside
		// 0–3 leaves 0.
		switch (currentSunHour)
		{
			case 0:
				hour = Integer.parseInt("11111100", 2);
				break;
			
			case 1:
				hour = Integer.parseInt("11111101", 2);
				break;
			
			case 2:
				hour = Integer.parseInt("11111110", 2);
				break;
			
			case 3:
				hour = Integer.parseInt("11111111", 2);
				break;
		}
		
		return hour;
	}
	
	/**
	 * 不足位数补0操作
	 */
	private String dealWithHex(String data, int length)
	{
		String result = data;
		// Left-pads with zeros up to length. data.length() does not change inside the loop, so f
		// becomes 0f, and longer input is returned unchanged.
		if (data.length() < length)
		{
			for (int i = 0; i < length - data.length(); i++)
			{
				result = "0" + result;
			}
			
			return result;
		}
		else
		{  
			return result;   
		}  
	}
	 
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode)
		{
			// Request 4 is the colour-lamp screen. Only result code 0x05 is applied, and data must
			// then carry the colour, the brightness and the coordinates.
			case 4:
				if (resultCode == 0x05)
				{
					mColor = data.getStringExtra("time_task_color");
					mBright = data.getStringExtra("time_task_bright");
					mRecordBright = mBright;
					if (mBright.equals(Parameter.LAMP_OFF))
					{
						this.taskOpenViwa = false;
						this.fadeTxt.setText(R.string.fade_out);
						this.plugStatBtn.setBackgroundResource(R.drawable.plug_state_off);
						this.colorBrightBtn.setColor(Color.parseColor("#000000"));
					}
					else
					{
						this.taskOpenViwa = true;
						this.fadeTxt.setText(R.string.fade_in);
						this.plugStatBtn.setBackgroundResource(R.drawable.plug_state_on);
						this.colorBrightBtn.setColor(Color.parseColor("#"+mBright+mColor));
					}
					
					// recordPercent is refreshed, but the percentage view stays hidden for colour
					// lamps.
					recordPercent = String.valueOf((int) ((Integer.parseInt(mBright, 16) * 1.0 / 255 *100)))+"%";
					// 显示百分持
					brightPersent.setVisibility(View.GONE);
					
					coordinate_x = data.getIntExtra("COORDINATE_X", 0);
					coordinate_y = data.getIntExtra("COORDINATE_Y", 0);
				}
				break;
				
			// Result code 0x07 sets the brightness, forces the colour to white and shows the
			// percentage.
			case 6:
				if (resultCode == 0x07)
				{
					mBright = data.getStringExtra("time_task_bright");
					mRecordBright = mBright;
					if (mBright.equals(Parameter.LAMP_OFF))
					{
						this.taskOpenViwa = false;
						this.fadeTxt.setText(R.string.fade_out);
					}
					else
					{
						this.taskOpenViwa = true;
						this.fadeTxt.setText(R.string.fade_in);
					}
					mColor = "ffffff";
					this.colorBrightBtn.setColor(Color.parseColor("#" + mColor));
					recordPercent = String.valueOf((int) ((Integer.parseInt(mBright, 16) * 1.0 / 255 *100)))+"%";
					// 显示百分持
					brightPersent.setVisibility(View.VISIBLE);
					brightPersent.setText(recordPercent);
				}
				break;
			// Request 8 (warm lamp) is applied whenever data is present, whatever the result code.
			// The returned display colour paints the swatch.
			case 8:
				if (data != null)
				{
					mColor = data.getStringExtra("time_task_color");
					mBright = data.getStringExtra("time_task_bright");
					mRecordBright = mBright;
					warmFakeColor = data.getStringExtra("time_task_fake_color");
					if (mBright.equals(Parameter.LAMP_OFF))
					{
						this.taskOpenViwa = false;
						this.fadeTxt.setText(R.string.fade_out);
						this.colorBrightBtn.setColor(Color.parseColor("#000000"));
					}
					else
					{
						this.taskOpenViwa = true;
						this.fadeTxt.setText(R.string.fade_in);
						this.colorBrightBtn.setColor(Color.parseColor("#"+mBright+warmFakeColor));
					}
					recordPercent = String.valueOf((int) ((Integer.parseInt(mBright, 16) * 1.0 / 255 *100)))+"%";
					// 显示百分持
					brightPersent.setVisibility(View.GONE);
				}
				break;
			// Request 90 returns a custom seven-digit mask. transformPeriod stores it in
			// periodStr, and the countdown is refreshed.
			case 90:
				if (data != null)
				{
					periodStr = data.getStringExtra("period");
					periodText.setText(transformPeriod(periodStr));
					
					effectTime.setText(getLeftHourMin(dealWithLeftDate()));
				}
				break;
		}
	}
	
	/**
	 * 设置灯具状态
	 * @return 执行结果，异常时为-1
	 */
	private int SetLampState()
	{
		// Sends the current colour and brightness to every target device through the current
		// gateway. Any exception is printed and -1 is returned.
		int retval = -1;
		
		try
		{
			retval = ViwaHandle.SetLampState(defaultGw, mViwaList, mColor, mBright);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return retval;
	}
	
	/**
	 * 弹出菜单点击触发事件
	 */
	private View.OnClickListener itemsOnClick = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// The popup closes before the choice is handled. Once, daily and Monday to Friday set
			// the mask directly and refresh the countdown. Custom opens the period editor with the
			// current mask and waits for request 90.
			menuWindow.dismiss();
			
			switch (v.getId())
			{	
				// 这里根据点击的ID
				case R.id.period_once:
					
					periodStr = "0000000";
					
					periodText.setText(transformPeriod(periodStr));
					
					effectTime.setText(getLeftHourMin(dealWithLeftDate()));
					
					break;
				case R.id.period_daily:
					
					periodStr = "1111111";
		
					periodText.setText(R.string.daily);
					
					effectTime.setText(getLeftHourMin(dealWithLeftDate()));
					
					break;
				case R.id.period_mon_to_fri:
					
					periodStr = "0011111";
		
					periodText.setText(transformPeriod(periodStr));
					
					effectTime.setText(getLeftHourMin(dealWithLeftDate()));
					
					break;
				case R.id.period_custom:
					
					Intent perIntent = new Intent();
					perIntent.putExtra("period_data", periodStr);
					perIntent.setClass(TimeTaskAddModifyActivity.this, PeriodActivity.class);
					startActivityForResult(perIntent, 90);
					
					break;
				default:
					
					break;
			}
		}
	};

	/**
	 * 将周期值转换成字符文本
	 */
	private String transformPeriod(String period)
	{
		String result = "";

		boolean isAdd = false;
		// Also stores the given mask in periodStr, so every label refresh through this method
		// changes the draft period.
		periodStr = period;
		
		if (periodStr.equals("0000000"))
		{
			result = getString(R.string.none);
		}
		else if (periodStr.equals("1111111"))
		{
			result = getString(R.string.daily);
		}
		else
		{
			// Expects a seven-character mask. Days are appended Monday first, separated by single
			// spaces, and an empty result falls back to the none label.
			if (period.substring(6, 7).equals("1"))
			{
				result += getString(R.string.monday_period);
				isAdd = true;
			}
			if (period.substring(5, 6).equals("1"))
			{
				result += (isAdd ? " " : "") + getString(R.string.tuesday_period);
				isAdd = true;
			}
			if (period.substring(4, 5).equals("1"))
			{
				result += (isAdd ? " " : "") + getString(R.string.wednesday_period);
				isAdd = true;
			}
			if (period.substring(3, 4).equals("1"))
			{
				result += (isAdd ? " " : "") + getString(R.string.thursday_period);
				isAdd = true;
			}
			if (period.substring(2, 3).equals("1"))
			{
				result += (isAdd ? " " : "") + getString(R.string.friday_period);
				isAdd = true;
			}
			if (period.substring(1, 2).equals("1"))
			{
				result += (isAdd ? " " : "") + getString(R.string.saturday_period);
				isAdd = true;
			}
			if (period.substring(0, 1).equals("1"))
			{
				result += (isAdd ? " " : "") + getString(R.string.sunday_period);
			}
			
			if (result.trim().equals(""))
			{
				result = getString(R.string.none);
			}
		}
		
		return result;
	}
	
	/**
	 * 根据当前时间，相减为剩余总分钟数
	 * @return 剩余总分钟数
	 */
	private int dealWithLeftDate()
	{
		Calendar c = Calendar.getInstance();
		// HOUR runs from 0 to 11, so adding 12 in the afternoon gives 0–23 to match currentHour; 3
		// PM becomes 15.
		int mh = c.get(Calendar.HOUR);
		int mm = c.get(Calendar.MINUTE);
		
		if (c.get(Calendar.AM_PM) == Calendar.PM)
		{
			mh += 12;
		}
		// Today's DAY_OF_WEEK is looked up in the mask to see whether today is a scheduled day.
		int mweek = c.get(Calendar.DAY_OF_WEEK);
		
		boolean isCurrentWeek = false;
		switch (mweek)
		{
			case Calendar.SUNDAY:
				if (periodStr.substring(0, 1).equals("1"))
				{
					isCurrentWeek = true;
				}
				break;
				
			case Calendar.MONDAY:
				if (periodStr.substring(6, 7).equals("1"))
				{
					isCurrentWeek = true;
				}
			
				break;
			case Calendar.TUESDAY:
				if (periodStr.substring(5, 6).equals("1"))
				{
					isCurrentWeek = true;
				}
			
				break;
			case Calendar.WEDNESDAY:
				if (periodStr.substring(4, 5).equals("1"))
				{
					isCurrentWeek = true;
				}
			
				break;
			case Calendar.THURSDAY:
				if (periodStr.substring(3, 4).equals("1"))
				{
					isCurrentWeek = true;
				}
			
				break;
			case Calendar.FRIDAY:
				if (periodStr.substring(2, 3).equals("1"))
				{
					isCurrentWeek = true;
				}
			
				break;
			case Calendar.SATURDAY:
				if (periodStr.substring(1, 2).equals("1"))
				{
					isCurrentWeek = true;
				}
			
				break;
		}
		
		// One-time tasks use the next occurrence. A target later today gives the plain difference;
		// otherwise the count wraps to the next day, so now 22:10 with target 07:30 gives 1440 -
		// (1330 - 450) = 560. Repeating tasks use the same-day difference only when today is
		// scheduled and the target is still ahead; otherwise calculationTimeByPeriod checks the
		// later days.
		return (periodStr.equals("0000000") ? (currentHour > mh ? (currentHour * 60 + currentMin) - (mh * 60 + mm) : (currentHour == mh ? (
				currentMin >= mm ? currentMin - mm : currentMin - mm + 24 * 60) : 24 * 60
				- ((mh * 60 + mm) - (currentHour * 60 + currentMin)))) : 
				(isCurrentWeek ? (currentHour > mh ? (currentHour * 60 + currentMin) - (mh * 60 + mm) : (currentHour == mh ? (
						currentMin >= mm ? currentMin - mm : calculationTimeByPeriod(mh, mm, mweek)) : calculationTimeByPeriod(mh, mm, mweek))) : 
				calculationTimeByPeriod(mh, mm, mweek)));
	}
	
	/**
	 * 根据当前星期算剩余时间
	 */
	private int calculationTimeByPeriod(int mHour, int mMin, int mWeek)
	{
		// For each weekday, the other six days are arranged so that tomorrow comes first after
		// reversing. The first 1 found gives index = days ahead minus one. If there is no 1,
		// today's own bit decides between a full week ahead and -1.
		int leftMinite = -1;
		boolean needMultSeven = false;
		int index = -1;
		StringBuffer buf;
		switch (mWeek)
		{
			case Calendar.SUNDAY:

				if (periodStr.substring(0, 1).equals("1"))
				{
					needMultSeven = true;
				}

				buf = new StringBuffer(periodStr.substring(1, 7));
				index = buf.reverse().toString().indexOf("1");

				leftMinite = getLeftMinite(index, mHour, mMin, needMultSeven);

				break;

			case Calendar.MONDAY:

				if (periodStr.substring(6, 7).equals("1"))
				{
					needMultSeven = true;
				}

				// On Monday, characters 0–5 run from Sunday back to Tuesday; reversed, they read
				// Tuesday to Sunday, so index 0 means tomorrow. With only Wednesday set, 000010
				// reversed is 010000, which gives index 1.
				buf = new StringBuffer(periodStr.substring(0, 6));
				index = buf.reverse().toString().indexOf("1");

				leftMinite = getLeftMinite(index, mHour, mMin, needMultSeven);

				break;
			case Calendar.TUESDAY:

				if (periodStr.substring(5, 6).equals("1"))
				{
					needMultSeven = true;
				}

				// The rotated order always places tomorrow last before the reverse. For Tuesday it
				// is Monday followed by Sunday to Wednesday, which reverses to Wednesday through
				// Monday.
				buf = new StringBuffer(periodStr.substring(6, 7) + periodStr.substring(0, 5));
				index = buf.reverse().toString().indexOf("1");

				leftMinite = getLeftMinite(index, mHour, mMin, needMultSeven);

				break;
				
			case Calendar.WEDNESDAY:

				if (periodStr.substring(4, 5).equals("1"))
				{
					needMultSeven = true;
				}

				buf = new StringBuffer(periodStr.subSequence(5, 7) + periodStr.substring(0, 4));
				index = buf.reverse().toString().indexOf("1");

				leftMinite = getLeftMinite(index, mHour, mMin, needMultSeven);

				break;
				
			case Calendar.THURSDAY:

				if (periodStr.substring(3, 4).equals("1"))
				{
					needMultSeven = true;
				}

				buf = new StringBuffer(periodStr.subSequence(4, 7) + periodStr.substring(0, 3));
				index = buf.reverse().toString().indexOf("1");

				leftMinite = getLeftMinite(index, mHour, mMin, needMultSeven);

				break;
				
			case Calendar.FRIDAY:

				if (periodStr.substring(2, 3).equals("1"))
				{
					needMultSeven = true;
				}

				buf = new StringBuffer(periodStr.subSequence(3, 7) + periodStr.substring(0, 2));
				index = buf.reverse().toString().indexOf("1");

				leftMinite = getLeftMinite(index, mHour, mMin, needMultSeven);

				break;
				
			case Calendar.SATURDAY:

				if (periodStr.substring(1, 2).equals("1"))
				{
					needMultSeven = true;
				}

				buf = new StringBuffer(periodStr.subSequence(2, 7) + periodStr.substring(0, 1));
				index = buf.reverse().toString().indexOf("1");

				leftMinite = getLeftMinite(index, mHour, mMin, needMultSeven);

				break;
		}
		return leftMinite;
	}
	
	/**
	 * 取得剩余总分钟数
	 */
	private int getLeftMinite(int index, int mHour, int mMin, boolean multiSeven)
	{
		int leftMinite = -1;

		// Index -1 means no other day is set: the result is a full week ahead if today is set, and
		// -1 otherwise. Any other index gives (index + 1) days plus the time gap; Monday 20:00 to
		// Wednesday 08:00 is 2 * 1440 + 480 - 1200 = 2160 minutes.
		if (index == -1)
		{
			if (multiSeven)
			{
				leftMinite = 7 * 24 * 60 + currentHour * 60 + currentMin - (mHour * 60 + mMin);
			}
		}
		else
		{
			leftMinite = (index + 1) * 24 * 60 + currentHour * 60 + currentMin - (mHour * 60 + mMin);
		}

		return leftMinite;
	}
	
	/**
	 * 滑动条弹窗数值改变事件（0:闪烁，1:渐变，2:亮度）
	 */
	private SeekBarPopuwindow.PopSeekBarChangeListener popuSeekBarListener = new SeekBarPopuwindow.PopSeekBarChangeListener()
	{
		@Override
		public void onPopuSeekBarChange(int seekbarType, int seekbarValue)
		{
			switch (seekbarType)
			{
				// Flicker value is in tenths of a second. Setting it clears the fade and records
				// the value for later toggles, and a non-zero value forces the draft on.
				case 0:
					
					flickerTxt.setText(new StringBuilder().append(new DecimalFormat("0.0").format(seekbarValue * 0.1)).append("s").toString());
					flickerSec = seekbarValue;
					recordFlicker = flickerSec;
					
					gradualMin = 0;
					gradualTxt.setText(new StringBuilder().append(gradualMin).append("m").toString());
					
					if (seekbarValue > 0)
					{
						changeStatus(true);
					}
					
					break;
				
				case 1:
					
					// Fade: the label shows real minutes, while the field keeps the slider
					// position. Flicker is cleared so that only one effect is saved.
					if (seekbarValue <= 10)
					{
						gradualTxt.setText(new StringBuilder().append(seekbarValue).append("m").toString());
					}
					else if (seekbarValue <= 20)
					{
						gradualTxt.setText(new StringBuilder().append((seekbarValue - 10) * 5 + 10).append("m").toString());
					}
					else
					{
						gradualTxt.setText(new StringBuilder().append((seekbarValue - 20) * 15 + 60).append("m").toString());
					}
					
					gradualMin = seekbarValue;
					
					flickerSec = 0;
					flickerTxt.setText(new StringBuilder().append(new DecimalFormat("0.0").format(flickerSec * 0.1)).append("s").toString());
					
					break;
				
				case 2:
					
					// Brightness: the value 0–255 becomes two lowercase hex digits (128 gives 80,
					// shown as 50%) and is marked pending for SendDataThread. Sliding to 0
					// switches an on draft off, and a non-zero value switches an off draft on.
					brightPersent.setText((int)(seekbarValue * 1.0 / 255 *100)+"%");
					mBright = String.format("%02x", seekbarValue);
					mRecordBright = mBright;
					brightBuf = mBright;
					
					new SendDataThread().start();
					
					if (seekbarValue == 0)
					{
						if (taskOpenViwa)
						{
							changeStatus(false);
						}
					}
					else
					{
						if (!taskOpenViwa)
						{
							changeStatus(false);
						}
					}
					break;
				default:
					break;
			}
		}
	};
	
	/**
	 * 取出待发送的亮度，无数据时结束发送
	 */
	private synchronized boolean takeBrightBuf()
	{
		// When a value is pending, clears the marker and returns true. When none is pending,
		// clears runningThread in the same locked step, so a later slider change starts a new
		// sender loop.
		if (brightBuf == null)
		{
			runningThread = false;
			return false;
		}
		brightBuf = null;
		return true;
	}
	
	class SendDataThread extends Thread
	{
		@Override
		public void run()
		{
			super.run();
			
			boolean start;
			// Only the thread that finds no loop running becomes the sender. Other threads end at
			// once and leave their value for the active loop.
			synchronized (TimeTaskAddModifyActivity.this)
			{
				start = !runningThread;
				runningThread = true;
			}
			if (start)
			{
				
				// Each pass sends the current mBright rather than the buffered copy and then waits
				// 300 ms, so a fast drag sends at most about three updates per second.
				while (takeBrightBuf())
				{
					// 发送数据
					switch (SysTool.getViwaTypeWithID(mViwaList.get(0)))
					{
						// 灯具类产品
						case 25:
							// Only type 25 sends a command. For any other type the loop drains the
							// marker without sending.
							SetLampState();
							break;
							
						default:
							break;
					}

					
					try
					{
						Thread.sleep(300);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	
	 private class getCurrentLocation extends Thread
	 { 
		 @Override 
		 public void run() 
		 { 
			 super.run();
			 // The update request is posted to the UI thread, while the last known network fix is
			 // read here so that location can be filled before any callback arrives.
			 locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			 runOnUiThread(new Runnable() 
			 { 
				 public void run() 
				 { 
					 locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 100, locationLinstener); 
				 } 
			 }); 
			 location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER); 
		 } 
	 }
	 
	private LocationListener locationLinstener = new LocationListener() 
	 { 
		 @Override 
		 public void onStatusChanged(String provider, int status, Bundle extras) 
		 { 
			 
		 } 
		 @Override 
		 public void onProviderEnabled(String provider) 
		 { 
			 // Re-enabling the provider re-reads the last known fix. New fixes replace location
			 // directly in onLocationChanged.
			 location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER); 
		 } 
		 @Override 
		 public void onProviderDisabled(String provider) 
		 { 
			 
		 } 
		 @Override 
		 public void onLocationChanged(Location loc) 
		 { 
			 location = loc; 
		 } 		
	};
	
	// 当前网络连接状态
	private boolean isNetConnect = false;
	class judgeConnection extends Thread
	{
		@Override
		public void run()
		{
			super.run();
			
			JudgeNetConnection judgeNetConnection = JudgeNetConnection.getInstance();
			// The callback's first result is a Boolean that sets isNetConnect. The flag starts
			// false, so the sun icon reports a missing network until a probe succeeds.
			judgeNetConnection.doConnection("http://api.vendor.example/message/index.php/api/util/mqtt_request.json?vg_id=0123456789", new JudgeNetConnection.ConnectionCall()
			{
				@Override
				public void onCallback(Object... result)
				{
					if ((Boolean)result[0])
					{
						// 网络正常
						isNetConnect = true;
					}
					else
					{
						// 网络异常
						isNetConnect = false;
					}
				}
			}, 2);
		}
	}
}
