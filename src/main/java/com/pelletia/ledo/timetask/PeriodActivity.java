/*
 * Lets the user choose which weekdays a timed task repeats on, and passes the choice back to the
 * calling activity. onCreate reads a seven-character flag string from the "period_data" extra.
 * initUI turns each flag into the visibility of that day's check image, and from then on those
 * images are the only selection state. Tapping a day row flips its image, and getPeriod reads all
 * seven images back into a string with the same layout. The return button and every key press
 * store that string as the "period" result before the activity closes.
 */
package com.pelletia.ledo.timetask;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selmemex.nikkeiluxxus.R;
import com.pelletia.ledo.util.SysTool;

public class PeriodActivity extends Activity implements
		View.OnClickListener
{
	/**
	 * Check images, one per day: VISIBLE means the day is selected, GONE means it is not.
	 */
	private ImageView mon;
	private ImageView tue;
	private ImageView wed;
	private ImageView thu;
	private ImageView fri;
	private ImageView sat;
	private ImageView sun;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.repeat_view);
		SysTool.setTextFontStyle(PeriodActivity.this,
				(TextView)findViewById(R.id.time_task_add_modify_titleShow), "AvenirNextLTPro-Bold.otf");
		SysTool.setTextFontStyle(PeriodActivity.this, (TextView)findViewById(R.id.time_task_period_mon),
				"AvenirNextLTPro-Regular.otf");
		
		SysTool.setTextFontStyle(PeriodActivity.this, (TextView)findViewById(R.id.time_task_period_tue),
				"AvenirNextLTPro-Regular.otf");
		
		SysTool.setTextFontStyle(PeriodActivity.this, (TextView)findViewById(R.id.time_task_period_wed),
				"AvenirNextLTPro-Regular.otf");
		
		SysTool.setTextFontStyle(PeriodActivity.this, (TextView)findViewById(R.id.time_task_period_thu),
				"AvenirNextLTPro-Regular.otf");
		
		SysTool.setTextFontStyle(PeriodActivity.this, (TextView)findViewById(R.id.time_task_period_fri),
				"AvenirNextLTPro-Regular.otf");
		
		SysTool.setTextFontStyle(PeriodActivity.this, (TextView)findViewById(R.id.time_task_period_sat),
				"AvenirNextLTPro-Regular.otf");
		
		SysTool.setTextFontStyle(PeriodActivity.this, (TextView)findViewById(R.id.time_task_period_sun),
				"AvenirNextLTPro-Regular.otf");
		
		SysTool.setTextFontStyle(PeriodActivity.this, (TextView)findViewById(R.id.time_task_period_mon),
				"AvenirNextLTPro-Regular.otf");
		// Must hold at least seven characters; a shorter string or a null extra makes initUI's
		// substring calls throw.
		String periStr = getIntent().getStringExtra("period_data");

		((ImageButton) findViewById(R.id.time_task_period_retbtn))
				.setOnClickListener(this);
		mon = (ImageView) findViewById(R.id.time_task_period_mon_state);
		tue = (ImageView) findViewById(R.id.time_task_period_tue_state);
		wed = (ImageView) findViewById(R.id.time_task_period_wed_state);
		thu = (ImageView) findViewById(R.id.time_task_period_thu_state);
		fri = (ImageView) findViewById(R.id.time_task_period_fri_state);
		sat = (ImageView) findViewById(R.id.time_task_period_sat_state);
		sun = (ImageView) findViewById(R.id.time_task_period_sun_state);


		
		((LinearLayout)findViewById(R.id.time_task_modify_period_mon)).setOnClickListener(this);
		((LinearLayout)findViewById(R.id.time_task_modify_period_tue)).setOnClickListener(this);
		((LinearLayout)findViewById(R.id.time_task_modify_period_wed)).setOnClickListener(this);
		((LinearLayout)findViewById(R.id.time_task_modify_period_thu)).setOnClickListener(this);
		((LinearLayout)findViewById(R.id.time_task_modify_period_fri)).setOnClickListener(this);
		((LinearLayout)findViewById(R.id.time_task_modify_period_sat)).setOnClickListener(this);
		((LinearLayout)findViewById(R.id.time_task_modify_period_sun)).setOnClickListener(this);
		
		// Runs after the seven image fields are bound, because initUI writes to them.
		initUI(periStr);
	}
	
	
	// The period string holds one flag per day, ordered Sunday to Monday.
	private void initUI(String periStr)
	{
		
		
		// For "1000001", indices 0 and 6 are "1", so only sun and mon start visible; any character
		// other than "1" counts as not selected.
		if(periStr.substring(0, 1).equals("1"))
		{
			sun.setVisibility(View.VISIBLE);
		}else
			{
				sun.setVisibility(View.GONE);
			}
			
		if(periStr.substring(1, 2).equals("1"))
		{
			sat.setVisibility(View.VISIBLE);
		}else
			{
				sat.setVisibility(View.GONE);
			}
		
		if(periStr.substring(2, 3).equals("1"))
		{
			fri.setVisibility(View.VISIBLE);
		}else
		{
			fri.setVisibility(View.GONE);
		}
		
		if(periStr.substring(3, 4).equals("1"))
		{
			thu.setVisibility(View.VISIBLE);
		}else
		{
			thu.setVisibility(View.GONE);
		}
		
		if(periStr.substring(4, 5).equals("1"))
		{
			wed.setVisibility(View.VISIBLE);
		}else
		{
			wed.setVisibility(View.GONE);
		}
		
		if(periStr.substring(5, 6).equals("1"))
		{
			tue.setVisibility(View.VISIBLE);
		}else
		{
			tue.setVisibility(View.GONE);
		}
		
		if(periStr.substring(6, 7).equals("1"))
		{
			mon.setVisibility(View.VISIBLE);
		}else
		{
			mon.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Any visibility other than VISIBLE, INVISIBLE included, reads as 0.
	 */
	private int getCurrentDayValue(ImageView view)
	{
		if(view.getVisibility() == View.VISIBLE)
		{
			return 1;
		}else
		{
			return 0;
		}
	}
	
	/**
	 * Builds the string in the same Sunday-first order initUI reads, so a string of 0s and 1s that
	 * the user does not change comes back as it was, e.g. "1000001".
	 */
	private String getPeriod()
	{
		String periStr = "";
		periStr = periStr + getCurrentDayValue(sun);
		periStr = periStr + getCurrentDayValue(sat);
		periStr = periStr + getCurrentDayValue(fri);
		periStr = periStr + getCurrentDayValue(thu);
		periStr = periStr + getCurrentDayValue(wed);
		periStr = periStr + getCurrentDayValue(tue);
		periStr = periStr + getCurrentDayValue(mon);
		return periStr;
		
	}

	

	@Override
	public void onClick(View v)
	{
		// Each day row toggles only its own image; the result is stored only when the activity is
		// left.
		switch (v.getId())
		{
			case R.id.time_task_period_retbtn:
				// The result is set before finish so the caller receives it.
				setResultFun();
				PeriodActivity.this.finish();
				break;
			case R.id.time_task_modify_period_mon:
				if(mon.getVisibility() == View.VISIBLE)
				{
					mon.setVisibility(View.GONE);
				}else{
					mon.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.time_task_modify_period_tue:
				if(tue.getVisibility() == View.VISIBLE)
				{
					tue.setVisibility(View.GONE);
				}else{
					tue.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.time_task_modify_period_wed:
				if(wed.getVisibility() == View.VISIBLE)
				{
					wed.setVisibility(View.GONE);
				}else
				{
					wed.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.time_task_modify_period_thu:
				if(thu.getVisibility() == View.VISIBLE)
				{
					thu.setVisibility(View.GONE);
				}else{
					thu.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.time_task_modify_period_fri:
				if(fri.getVisibility() == View.VISIBLE)
				{
					fri.setVisibility(View.GONE);
				}else{
					fri.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.time_task_modify_period_sat:
				if(sat.getVisibility() == View.VISIBLE)
				{
					sat.setVisibility(View.GONE);
				}else{
					sat.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.time_task_modify_period_sun:
				if(sun.getVisibility() == View.VISIBLE)
				{
					sun.setVisibility(View.GONE);
				}else{
					sun.setVisibility(View.VISIBLE);
				}
				break;
		}

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Runs for every key, not only Back, so the result is rewritten on each press; the default
		// handling then closes the activity on Back.
		setResultFun();
		return super.onKeyDown(keyCode, event);
	}
	
	private void setResultFun()
	{
		Intent intent = new Intent();
		// The result key "period" is not the "period_data" key read in onCreate.
		intent.putExtra("period", getPeriod());
		this.setResult(Activity.RESULT_OK, intent);
	}
	
}
