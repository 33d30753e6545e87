/*
 * Runs a settings screen with a panel that can be folded and unfolded, and lets the user step an
 * hour and a minute up or down with buttons. Each of the five clickable views reports to onClick,
 * which picks the action by view id. The chosen hour and minute are kept only in two fields, and
 * every change is shown in its text view through SysTool.twoBitFormat.
 */
package com.pelletia.ledo.viwa.plug;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selmemex.nikkeiluxxus.R;
import com.pelletia.ledo.util.SysTool;

public class PlugNotifyActivity extends Activity implements View.OnClickListener{
	
	private LinearLayout miniTimeLayoutShow;
	private ImageView miniTimeImageView;
	private RelativeLayout miniTimeLayout;
	
	private TextView hourTxt;
	private TextView minuteTxt;
	
	/**
	 * Stays in 0..23 because each hour button wraps at the ends.
	 */
	private int useHour = 0;
	/**
	 * Stays in 0..59 because each minute button wraps at the ends.
	 */
	private int useMinute = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plug_notify_view);
		miniTimeLayoutShow = (LinearLayout)findViewById(R.id.mini_time_notify_layout_show);
		miniTimeImageView = (ImageView)findViewById(R.id.notify_mini_time_image);
		
		miniTimeLayout = (RelativeLayout)findViewById(R.id.mini_time_notify_layout);
		// The layout header and all four step buttons use this activity as their listener, so
		// their ids must match the cases in onClick.
		miniTimeLayout.setOnClickListener(this);
		
		ImageButton hourPlusBtn = (ImageButton)findViewById(R.id.hour_plus_icon);
		hourPlusBtn.setOnClickListener(this);
		
		ImageButton hourMinusBtn = (ImageButton)findViewById(R.id.hour_minus_icon);
		hourMinusBtn.setOnClickListener(this);
		
		ImageButton minutePlusBtn = (ImageButton)findViewById(R.id.minute_plus_icon);
		minutePlusBtn.setOnClickListener(this);
		
		ImageButton minuteMinusBtn = (ImageButton)findViewById(R.id.minute_minus_icon);
		minuteMinusBtn.setOnClickListener(this);
		
		hourTxt = (TextView)findViewById(R.id.notify_hour_text);
		minuteTxt = (TextView)findViewById(R.id.notify_minute_text);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
        case R.id.mini_time_notify_layout:
        	// Clicking the header switches the panel between shown and gone and sets the arrow
        	// image to match the new state.
        	if(miniTimeLayoutShow.getVisibility()==View.VISIBLE){
        		miniTimeLayoutShow.setVisibility(View.GONE);
        		miniTimeImageView.setBackgroundResource(R.drawable.settings_arrow);
        	}else{
        		miniTimeLayoutShow.setVisibility(View.VISIBLE);
        		miniTimeImageView.setBackgroundResource(R.drawable.drag_down);
        	}
			break;
        case R.id.hour_plus_icon:
        	// The plus button wraps past the top of the range, so 23 goes to 0 instead of 24.
        	if(useHour==23){
        		useHour = 0;
        	}else{
        		useHour +=1;
        	}
        	// Adding "" turns the formatted value into a String before it is set.
        	hourTxt.setText(SysTool.twoBitFormat(useHour)+"");
			break;
        case R.id.minute_plus_icon:
        	if(useMinute==59){
        		useMinute = 0;
        	}else{
        		useMinute +=1;
        	}
        	minuteTxt.setText(SysTool.twoBitFormat(useMinute)+"");
			break;
        case R.id.hour_minus_icon:
        	// The minus button wraps past the bottom of the range, so 0 goes back to 23.
        	if(useHour==0){
        		useHour = 23;
        	}else{
        		useHour -=1;
        	}
        	hourTxt.setText(SysTool.twoBitFormat(useHour)+"");
			break;
        case R.id.minute_minus_icon:
        	// Minutes wrap the same way: 0 goes to 59.
        	if(useMinute==0){
        		useMinute = 59;
        	}else{
        		useMinute -=1;
        	}
        	minuteTxt.setText(SysTool.twoBitFormat(useMinute)+"");
			break;
		}
	}
}
