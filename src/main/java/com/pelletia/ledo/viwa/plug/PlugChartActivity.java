/*
 * Shows a plug's energy chart, with a headline reading for the latest minute, hour, day, week or
 * month, either in watts or in money at a user-set rate per kWh. onCreate takes the plug record
 * from the launching intent. If that record has no amount data, onCreate starts a background
 * fetch, and the fetch's callback stores the data and redraws. Every redraw, whether from
 * selectPeriodFun or from the tile handlers in onClick, builds a fresh RecordView from the shared
 * fields currentShowType, currentPeriodIndex and amountInfo, then refreshes the labels with
 * showTextTip. A "save_chart_data" broadcast starts one background save of the plug record, and
 * the receiver is unregistered once that save finishes.
 */
package com.pelletia.ledo.viwa.plug;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selmemex.nikkeiluxxus.R;
import com.pelletia.ledo.util.Parameter;
import com.pelletia.ledo.util.SysTool;
import com.pelletia.ledo.widget.CustomToast;
import com.pelletia.viwa.ViwaAPIInterface;
import com.pelletia.viwa.provider.PlugDataInfo;
import com.pelletia.viwa.provider.ViwaManager;
import com.pelletia.viwa.superplug.GetSuperPlugThread;
import com.pelletia.viwa.superplug.SuperPlugAmountInfo;
import com.pelletia.viwa.superplug.SuperPlugDayInfo;
import com.pelletia.viwa.superplug.SuperPlugHourInfo;
import com.pelletia.viwa.superplug.SuperPlugMinuteInfo;
import com.pelletia.viwa.superplug.SuperPlugMonthInfo;
import com.pelletia.viwa.superplug.SuperPlugWeekInfo;

import java.text.DecimalFormat;

public class PlugChartActivity extends Activity implements View.OnClickListener {
	private LinearLayout mLinearLayout;
	private LinearLayout.LayoutParams lp;
	private RecordView recordView;
	/**
	 * Highlight colour for the selected period tab; the other tabs are reset to black.
	 */
	private final String TEXT_COLOR = "#ffa500";
	private TextView minTxt, hourTxt, dayTxt, weekTxt, monthTxt,
			powerComsumer, moneyComsumer, powerText, moneyText,dollarTxt;
	private RelativeLayout powerRela, moneyRela;
	/**
	 * Selected period as set in onClick: -1 minute, 0 hour, 1 day, 2 week, 3 month. showTextTip
	 * leaves the labels unchanged for any other value.
	 */
	private int currentPeriodIndex = 1;
	/**
	 * Chart mode passed to RecordView: 5 is set by the power tile and 6 by the money tile.
	 */
	private int currentShowType = 5;
	/**
	 * Null until it is read from the intent's plug record or set by the fetch callback;
	 * showTextTip falls back to zero labels while it is null.
	 */
	private SuperPlugAmountInfo amountInfo;
	private String viwaID = "";
	/**
	 * Money is shown with three decimals, so 0.2f becomes "0.200".
	 */
	private DecimalFormat format = new DecimalFormat("0.000"); 
	private LinearLayout dollarLayout;
	private EditText dollarEdit;
	/**
	 * Counts clicks on the money tile since the last power-tile click; its parity decides whether
	 * the rate box shows.
	 */
	private int clickDollarCount = 0;
	private Button setDollarBtn;
	private PlugDataInfo plugInfo;
	private GetDataCallBack callBack;
	
	/**
	 * Set by the receiver before it starts a SaveDataThread and cleared by that thread after
	 * saving, so repeated broadcasts during a save start no second thread.
	 */
	private boolean saveLock = false;
	
	private MyReceiver myReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plug_chart_view);
		
		dollarTxt = (TextView) findViewById(R.id.super_plug_money_per_kwh);
		dollarLayout = (LinearLayout) findViewById(R.id.dollar_per_kwh_linear);
		dollarEdit = (EditText) findViewById(R.id.dollar_per_kwh_edit);
		
		// Only digits and a dot can be typed, at most four characters, such as "0.65". Input like
		// "." still gets through and is caught when parsed.
		dollarEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
		dollarEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
		
		// A rate of 0 is treated as unset, so the rate box is shown for entry. Otherwise the rate
		// is displayed, prefilled in the box, and the box is hidden.
		float data = SysTool.getDollarPerkwh(this);
		if(data == 0){
			dollarLayout.setVisibility(View.VISIBLE);
		}else{
			dollarTxt.setText(data+"");
			dollarEdit.setText(data+"");
			dollarLayout.setVisibility(View.GONE);
		}
		
		setDollarBtn = (Button) findViewById(R.id.set_dollar_ok);
		setDollarBtn.setOnClickListener(this);
		
		minTxt = (TextView) findViewById(R.id.minPeriod);
		minTxt.setOnClickListener(this);
		hourTxt = (TextView) findViewById(R.id.hourPeriod);
		hourTxt.setOnClickListener(this);
		dayTxt = (TextView) findViewById(R.id.dayPeriod);
		dayTxt.setOnClickListener(this);
		weekTxt = (TextView) findViewById(R.id.weekPeriod);
		weekTxt.setOnClickListener(this);
		monthTxt = (TextView) findViewById(R.id.monthPeriod);
		monthTxt.setOnClickListener(this);

		moneyText = (TextView) findViewById(R.id.super_plug_money_comsumer_tip);
		powerText = (TextView) findViewById(R.id.super_plug_power_comsumer_tip);
		moneyComsumer = (TextView) findViewById(R.id.super_plug_money_comsumer);
		powerComsumer = (TextView) findViewById(R.id.super_plug_power_comsumer);

		powerRela = (RelativeLayout) findViewById(R.id.super_plug_power_rela);
		powerRela.setOnClickListener(this);
		moneyRela = (RelativeLayout) findViewById(R.id.super_plug_money_rela);
		moneyRela.setOnClickListener(this);

		// RecordView keeps density and screen size in static fields, so they must be set before
		// any RecordView is built; density is filled only once.
		if (RecordView.density == 0) {
			RecordView.density = getResources().getDisplayMetrics().density;
		}

		// 获取全屏的宽高度
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		RecordView.fullScreenHeight = dm.heightPixels;
		RecordView.fullScreenWidth = dm.widthPixels;

		mLinearLayout = (LinearLayout) findViewById(R.id.my_chart_view);

		// viwaID is kept for the save thread. Both extras are read straight from getExtras(), so
		// the launching intent must carry them.
		viwaID = getIntent().getExtras().getString("viwaid");
		
		plugInfo = (PlugDataInfo) getIntent().getExtras().getSerializable(Parameter.LAMP_DATA_INFO);
		if(plugInfo!=null){
			amountInfo = plugInfo.getAmountInfo();
			// With no cached readings, loading is announced and the data is fetched in the
			// background. The chart below is first drawn with null data and redrawn from
			// GetDataCallBack. Long.parseLong needs the plug's viwaid to be numeric, or onCreate
			// throws.
			if(amountInfo == null){
				callBack = new GetDataCallBack();
				Log.d("qjp", "----------load native -amountInfo==null----");
				sendBroadcast(new Intent().setAction("load_chart_data"));
				new GetSuperPlugThread(callBack, Long.parseLong(plugInfo.getViwaid()),0).start();
			}else{
				Log.d("qjp", "-----------amountInfo!=null----");
			}
		}else{
			Log.d("qjp", "-----------PlugDataInfo==null");
		}

		lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = 1;
		lp.setMargins(10, 10, 10, 0);
		// The initial state matches the field defaults: the day tab is highlighted (index 1) and
		// the power tile is selected (type 5).
		recordView = new RecordView(this);
		recordView.setShowTypeShowPeriodAndData(currentShowType,
				currentPeriodIndex, amountInfo, SysTool.getDollarPerkwh(this));
		mLinearLayout.addView(recordView, lp);
		minTxt.setTextColor(Color.BLACK);
		hourTxt.setTextColor(Color.BLACK);
		dayTxt.setTextColor(Color.parseColor(TEXT_COLOR));
		weekTxt.setTextColor(Color.BLACK);
		monthTxt.setTextColor(Color.BLACK);

		showTextTip();
		moneyRela.setBackgroundResource(R.drawable.chart_view_item);
		powerRela.setBackgroundResource(R.drawable.chart_view_select_item);
		
		// Stays registered until the first save finishes or onDestroy runs, whichever comes first.
		myReceiver = new MyReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("save_chart_data");
		registerReceiver(myReceiver, intentFilter);
	}

	/**
	 * For the current period, both labels get the timestamp of the last entry in that period's
	 * list, and the values come from that entry's power reading. With no data they show the
	 * "today" string and zeros. Money is power / 1000 × saved rate, so power 2000 at rate 0.5
	 * gives "1.000$". With no saved rate a fixed factor 0.65/6.5 is used instead, so 2000 gives
	 * "0.200$". The rate is read again on each call, so a newly saved rate shows on the next
	 * redraw.
	 */
	private void showTextTip() {
		switch (currentPeriodIndex) {
		case -1:
			if (amountInfo == null || amountInfo.getMinuteInfos() == null
					|| amountInfo.getMinuteInfos().size() <= 0) {
				moneyText.setText(R.string.super_plug_today);
				powerText.setText(R.string.super_plug_today);
				moneyComsumer.setText("0$");
				powerComsumer.setText("0w");
			} else {
				// The minute label is month-day hour:minute, built from the last entry's own
				// fields.
				SuperPlugMinuteInfo info = (SuperPlugMinuteInfo) amountInfo.getMinuteInfos().get(
						amountInfo.getMinuteInfos().size() - 1);
				moneyText.setText(SysTool.twoBitFormat(info.getMonth()) + "-"
						+ SysTool.twoBitFormat(info.getDay()) + " "
						+ SysTool.twoBitFormat(info.getHour()) + ":"
						+ SysTool.twoBitFormat(info.getMinute()));
				powerText.setText(SysTool.twoBitFormat(info.getMonth()) + "-"
						+ SysTool.twoBitFormat(info.getDay()) + " "
						+ SysTool.twoBitFormat(info.getHour()) + ":"
						+ SysTool.twoBitFormat(info.getMinute()));
				float money = 0;
				if(SysTool.getDollarPerkwh(this) == 0){
					money = info.getPower() * 1.0f / 1000.0f * 0.65f / 6.5f;
				}else{
					money = info.getPower() * 1.0f / 1000.0f * SysTool.getDollarPerkwh(this);
				}
				
				moneyComsumer.setText(format.format(money)+ "$");
				powerComsumer.setText(info.getPower() + "w");
			}
			break;
		case 0:
			if (amountInfo == null || amountInfo.getHourInfos() == null
					|| amountInfo.getHourInfos().size() <= 0) {
				moneyText.setText(R.string.super_plug_today);
				powerText.setText(R.string.super_plug_today);
				moneyComsumer.setText("0$");
				powerComsumer.setText("0w");
			} else {
				// Hour entries carry no minute, so ":00" is appended.
				SuperPlugHourInfo info = (SuperPlugHourInfo) amountInfo.getHourInfos().get(
						amountInfo.getHourInfos().size() - 1);
				moneyText.setText(SysTool.twoBitFormat(info.getMonth()) + "-"
						+ SysTool.twoBitFormat(info.getDay()) + " "
						+ SysTool.twoBitFormat(info.getHour()) + ":" + "00");
				powerText.setText(SysTool.twoBitFormat(info.getMonth()) + "-"
						+ SysTool.twoBitFormat(info.getDay()) + " "
						+ SysTool.twoBitFormat(info.getHour()) + ":" + "00");
				float money = 0;
				if(SysTool.getDollarPerkwh(this) == 0){
					money = info.getPower() * 1.0f / 1000.0f * 0.65f / 6.5f;
				}else{
					money = info.getPower() * 1.0f / 1000.0f * SysTool.getDollarPerkwh(this);
				}
				moneyComsumer.setText(format.format(money)+ "$");
				powerComsumer.setText(info.getPower() + "w");
			}
			break;
		case 1:
			if (amountInfo == null || amountInfo.getDayInfos() == null
					|| amountInfo.getDayInfos().size() <= 0) {
				moneyText.setText(R.string.super_plug_today);
				powerText.setText(R.string.super_plug_today);
				moneyComsumer.setText("0$");
				powerComsumer.setText("0w");
			} else {
				SuperPlugDayInfo info = (SuperPlugDayInfo) amountInfo.getDayInfos().get(
						amountInfo.getDayInfos().size() - 1);
				// The day label is month-day only.
				moneyText.setText(SysTool.twoBitFormat(info.getMonth()) + "-"
						+ SysTool.twoBitFormat(info.getDay()));
				powerText.setText(SysTool.twoBitFormat(info.getMonth()) + "-"
						+ SysTool.twoBitFormat(info.getDay()));
				float money = 0;
				if(SysTool.getDollarPerkwh(this) == 0){
					money = info.getPower() * 1.0f / 1000.0f * 0.65f / 6.5f;
				}else{
					money = info.getPower() * 1.0f / 1000.0f * SysTool.getDollarPerkwh(this);
				}
				moneyComsumer.setText(format.format(money)+ "$");
				powerComsumer.setText(info.getPower() + "w");
			}
			break;
		case 2:
			if (amountInfo == null || amountInfo.getWeekInfos() == null
					|| amountInfo.getWeekInfos().size() <= 0) {
				moneyText.setText(R.string.super_plug_today);
				powerText.setText(R.string.super_plug_today);
				moneyComsumer.setText("0$");
				powerComsumer.setText("0w");
			} else {
				SuperPlugWeekInfo info = (SuperPlugWeekInfo) amountInfo.getWeekInfos().get(
						amountInfo.getWeekInfos().size() - 1);
				// Week and month labels are the entry's number followed by a localized suffix
				// string.
				moneyText.setText(SysTool.twoBitFormat(info.getWeek())
						+ getString(R.string.super_plug_period_week));
				powerText.setText(SysTool.twoBitFormat(info.getWeek())
						+ getString(R.string.super_plug_period_week));
				float money = 0;
				if(SysTool.getDollarPerkwh(this) == 0){
					money = info.getPower() * 1.0f / 1000.0f * 0.65f / 6.5f;
				}else{
					money = info.getPower() * 1.0f / 1000.0f * SysTool.getDollarPerkwh(this);
				}
				moneyComsumer.setText(format.format(money)+ "$");
				powerComsumer.setText(info.getPower() + "w");
			}
			break;
		case 3:
			if (amountInfo == null || amountInfo.getMonthInfos() == null
					|| amountInfo.getMonthInfos().size() <= 0) {
				moneyText.setText(R.string.super_plug_today);
				powerText.setText(R.string.super_plug_today);
				moneyComsumer.setText("0$");
				powerComsumer.setText("0w");
			} else {
				SuperPlugMonthInfo info = (SuperPlugMonthInfo) amountInfo.getMonthInfos().get(
						amountInfo.getMonthInfos().size() - 1);
				moneyText.setText(SysTool.twoBitFormat(info.getMonth())
						+ getString(R.string.super_plug_period_month));
				powerText.setText(SysTool.twoBitFormat(info.getMonth())
						+ getString(R.string.super_plug_period_month));
				float money = 0;
				if(SysTool.getDollarPerkwh(this) == 0){
					money = info.getPower() * 1.0f / 1000.0f * 0.65f / 6.5f;
				}else{
					money = info.getPower() * 1.0f / 1000.0f * SysTool.getDollarPerkwh(this);
				}
				moneyComsumer.setText(format.format(money)+ "$");
				powerComsumer.setText(info.getPower() + "w");
			}
			break;
		}

	}

	@Override
	public void onClick(View v) {
		// All five period tabs share one branch, which maps the tab id to an index and then
		// redraws.
		switch (v.getId()) {
		case R.id.minPeriod:
		case R.id.hourPeriod:
		case R.id.dayPeriod:
		case R.id.weekPeriod:
		case R.id.monthPeriod:
			if (v.getId() == R.id.minPeriod)
				currentPeriodIndex = -1;
			else if (v.getId() == R.id.hourPeriod)
				currentPeriodIndex = 0;
			else if (v.getId() == R.id.dayPeriod)
				currentPeriodIndex = 1;
			else if (v.getId() == R.id.weekPeriod)
				currentPeriodIndex = 2;
			else
				currentPeriodIndex = 3;
			selectPeriodFun();
			break;

		case R.id.super_plug_money_rela:// 切换到金钱
			// Switching to money mode rebuilds the chart with type 6 and the current period, and
			// moves the selected background to the money tile.
			mLinearLayout.removeAllViews();
			if (lp != null)
				lp = null;
			lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = 1;
			lp.setMargins(10, 20, 10, 20);
			if (recordView != null)
				recordView = null;
			recordView = new RecordView(this);
			currentShowType = 6;
			recordView.setShowTypeShowPeriodAndData(currentShowType,
					currentPeriodIndex, amountInfo, SysTool.getDollarPerkwh(this));
			mLinearLayout.addView(recordView, lp);
			showTextTip();
			moneyRela.setBackgroundResource(R.drawable.chart_view_select_item);
			powerRela.setBackgroundResource(R.drawable.chart_view_item);
			
			// The first money click after power mode makes the count 1 (odd), which hides the rate
			// box. A second click makes it 2 and shows the box, so repeated taps on the money tile
			// toggle it.
			clickDollarCount++;
			if(clickDollarCount % 2 == 0){//点击金额切换模式时，把 美元/千瓦时 -- 的 框出现
				dollarLayout.setVisibility(View.VISIBLE);
			}else{
				dollarLayout.setVisibility(View.GONE);
			}
			break;
			
		case R.id.set_dollar_ok:
			try {
				// Empty input shows a prompt toast. Anything else is parsed, saved and displayed,
				// and the chart is redrawn through selectPeriodFun so the chart and the labels
				// both use the new rate.
				if(dollarEdit.getText().toString().equals("")){
					CustomToast.showToast(this, R.string.input_data, 3000);
				}else{
					// The keyboard is hidden only when some view has focus, because the window
					// token comes from that view.
					InputMethodManager m = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					if (m != null && getCurrentFocus() != null) {
					m.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
					}
					float data = Float.parseFloat(dollarEdit.getText().toString().trim());
					SysTool.saveDollarPerkwh(this, data);
					dollarTxt.setText(data+"");
					dollarLayout.setVisibility(View.GONE);
					selectPeriodFun();
				}
			} catch (Exception e) {
				Log.d("qjp", "----:"+e.toString());
				CustomToast.showToast(this, R.string.input_right_data, 3000);
			}
			
			break;

		case R.id.super_plug_power_rela:// 切换到耗电
			// Resets the toggle count so the next money click starts at 1 again and hides the rate
			// box.
			clickDollarCount = 0;
			mLinearLayout.removeAllViews();
			if (lp != null)
				lp = null;
			lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = 1;
			lp.setMargins(10, 20, 10, 20);
			if (recordView != null)
				recordView = null;
			recordView = new RecordView(this);
			currentShowType = 5;
			recordView.setShowTypeShowPeriodAndData(currentShowType,
					currentPeriodIndex, amountInfo, SysTool.getDollarPerkwh(this));
			mLinearLayout.addView(recordView, lp);
			showTextTip();
			moneyRela.setBackgroundResource(R.drawable.chart_view_item);
			powerRela.setBackgroundResource(R.drawable.chart_view_select_item);
			
			break;

		default:
			break;
		}

	}
	
	/**
	 * Drops the old chart view and adds a new RecordView built from the current type, period, data
	 * and saved rate. It then highlights only the selected tab and refreshes the labels. Any index
	 * outside -1 to 2 highlights the month tab.
	 */
	private void selectPeriodFun(){
		mLinearLayout.removeAllViews();
		if (lp != null)
			lp = null;
		lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = 1;
		lp.setMargins(10, 20, 10, 20);
		if (recordView != null)
			recordView = null;
		recordView = new RecordView(this);
		recordView.setShowTypeShowPeriodAndData(currentShowType,
				currentPeriodIndex, amountInfo, SysTool.getDollarPerkwh(this));
		mLinearLayout.addView(recordView, lp);
		minTxt.setTextColor(Color.BLACK);
		hourTxt.setTextColor(Color.BLACK);
		dayTxt.setTextColor(Color.BLACK);
		weekTxt.setTextColor(Color.BLACK);
		monthTxt.setTextColor(Color.BLACK);

		if (currentPeriodIndex == -1)
			minTxt.setTextColor(Color.parseColor(TEXT_COLOR));
		else if (currentPeriodIndex == 0)
			hourTxt.setTextColor(Color.parseColor(TEXT_COLOR));
		else if (currentPeriodIndex == 1)
			dayTxt.setTextColor(Color.parseColor(TEXT_COLOR));
		else if (currentPeriodIndex == 2)
			weekTxt.setTextColor(Color.parseColor(TEXT_COLOR));
		else
			monthTxt.setTextColor(Color.parseColor(TEXT_COLOR));
		showTextTip();
	}
	
	
	/**
	 * A result[0] of 0 marks success, with the amount data in result[1]. The data is stored both
	 * in the field and on plugInfo, so a later save includes it. Either way the UI thread switches
	 * back to the day period, redraws and sends "load_chart_data_finish". On failure a toast is
	 * shown and amountInfo keeps its old value.
	 */
	class GetDataCallBack implements ViwaAPIInterface.ViwaCallBack{

		@Override
		public void CallBack(Object... result) {
			// When result[0] is non-null it must be an Integer, or the cast throws.
			if(result[0] != null && ((Integer)result[0]) == 0 ){
				Log.d("qjp","qjp ------super data is ready now");
				amountInfo = (SuperPlugAmountInfo)result[1];
				plugInfo.setAmountInfo(amountInfo);
				
				// View changes are posted with runOnUiThread because Android allows views to be
				// changed only on the UI thread.
				PlugChartActivity.this.runOnUiThread(new Runnable(){

					@Override
					public void run() {
						currentPeriodIndex = 1;
						selectPeriodFun();
						sendBroadcast(new Intent().setAction("load_chart_data_finish"));
					}});
			} else{
				Log.d("qjp","qjp ------super data is null");
				PlugChartActivity.this.runOnUiThread(new Runnable(){

					@Override
					public void run() {
						CustomToast.showToast(PlugChartActivity.this, R.string.get_network_data_fail, 3000);
						currentPeriodIndex = 1;
						selectPeriodFun();	
						sendBroadcast(new Intent().setAction("load_chart_data_finish"));
					}});
			}
			
		}
		
	}
	
	
	
	@Override
	protected void onDestroy() {
		// Unregisters here as well, in case no save has completed.
		unregisterSaveReceiver();
		super.onDestroy();
	}

	// The save thread and onDestroy both unregister; only the first one may.
	private synchronized void unregisterSaveReceiver() {
		// The null check turns any second call into a no-op, so the receiver is never unregistered
		// twice.
		if(myReceiver!=null){
			unregisterReceiver(myReceiver);
			myReceiver = null;
		}
	}

	/**
	 * 接收保存图表数据的通知
	 */
	class MyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Other actions are ignored; the filter registers only "save_chart_data".
			if (intent.getAction().equals("save_chart_data")) {
				Log.d("qjp","-----------SAVE_CHART_DATA");
				// Broadcasts that arrive during a running save are dropped, not queued.
				if(!saveLock){
					saveLock = true;
					new SaveDataThread().start();
				}
			}
		}

	}
	
	/**
	 * Writes plugInfo, including any fetched amount data, through ViwaManager off the UI thread.
	 * It then clears saveLock, sends "save_chart_data_finish" and unregisters the receiver, so
	 * later save broadcasts no longer reach this activity.
	 */
	class SaveDataThread extends Thread{
		@Override
		public void run() {
			super.run();
			Log.d("qjp","-----------SAVE_CHART_DATA before:"+System.currentTimeMillis());
			ViwaManager.updateViwaNameOrAdd(PlugChartActivity.this, SysTool.getCurrentGatewayID(PlugChartActivity.this), viwaID, null, plugInfo,21);
			saveLock = false;
			Log.d("qjp","-------------plugInfo"+(plugInfo.getAmountInfo()==null?"111":"000")+"time:"+System.currentTimeMillis());
			sendBroadcast(new Intent().setAction("save_chart_data_finish"));
			unregisterSaveReceiver();
		}
	}
	
}
