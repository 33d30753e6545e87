/*
 * Shows seven day toggles from an inflated layout and converts their state to and from a string of
 * seven binary digits. A click flips one day through setDayViewState, which keeps the selection in
 * the TextView's long-clickable flag and swaps its background to match. getCurrentDataValue reads
 * those flags Sunday first, then Saturday down to Monday, and setCurrentDataValue decodes a string
 * in that same order. The single inflated child is measured and placed by hand to fill this view.
 */
package com.pelletia.ledo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selmemex.nikkeiluxxus.R;

public class DataSelectView extends ViewGroup implements View.OnClickListener{
	private View mDataView;
	private TextView sundayView;
	private TextView mondayView;
	private TextView tuesdayView;
	private TextView wednesdayView;
	private TextView thursdayView;
	private TextView fridayView;
	private TextView saturdayView;

	public DataSelectView(Context context,AttributeSet attrs) {
		super(context,attrs);
		initDataSelectView();
	}
	
	/**
	 * Each call inflates a fresh layout, rebinds the seven fields and adds another child. The
	 * child's params, parent width by 500 pixels, are what measureView reads later.
	 */
	public void initDataSelectView(){
		mDataView =  LayoutInflater.from(getContext()).inflate(R.layout.data_select,null,false);
		mDataView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		sundayView = (TextView)mDataView.findViewById(R.id.sunday);
		sundayView.setOnClickListener(this);
		mondayView =(TextView)mDataView.findViewById(R.id.monday);
		mondayView.setOnClickListener(this);
		tuesdayView =(TextView)mDataView.findViewById(R.id.tuesday);
		tuesdayView.setOnClickListener(this);
		wednesdayView =(TextView)mDataView.findViewById(R.id.wednesday);
		wednesdayView.setOnClickListener(this);
		thursdayView =(TextView)mDataView.findViewById(R.id.thursday);
		thursdayView.setOnClickListener(this);
		fridayView =(TextView)mDataView.findViewById(R.id.friday);
		fridayView.setOnClickListener(this);
		saturdayView =(TextView)mDataView.findViewById(R.id.saturday);
		saturdayView.setOnClickListener(this);
		addView(mDataView,new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, 500));
	}
	
	/**
	 * With Sunday and Monday selected this gives "1000001". The digits are binary, and
	 * setCurrentDataValue takes such a string back as is because its length exceeds 2.
	 */
	public String getCurrentDataValue()
	{
		String hexStr = "";

		hexStr = hexStr + getCurrentDayValue(sundayView,6);
		hexStr = hexStr + getCurrentDayValue(saturdayView,5);
		hexStr = hexStr + getCurrentDayValue(fridayView,4);
		hexStr = hexStr + getCurrentDayValue(thursdayView,3);
		hexStr = hexStr + getCurrentDayValue(wednesdayView,2);
		hexStr = hexStr + getCurrentDayValue(tuesdayView,1);
		hexStr = hexStr + getCurrentDayValue(mondayView,0);

		return hexStr;
		
	}
	/**
	 * One or two characters are parsed as hex, and longer input is taken as binary digits
	 * unchanged. An empty string makes parseInt throw NumberFormatException.
	 */
	public void setCurrentDataValue(String hexStr){
		String binStr;
		if(hexStr.length()>2)
		{
			binStr=hexStr;	
		}else
		{	
			binStr = Integer.toBinaryString(Integer.parseInt(hexStr, 16));
		}
		Log.d("","hexStr:"+hexStr);
		Log.d("","binStr:"+binStr);
		// Left-pads to seven digits so index 0 is Sunday and index 6 is Monday: "5" becomes "101",
		// then "0000101", which flips Wednesday and Monday. Hex above 7f yields eight digits, and
		// only the first seven are read.
		int tmp = 7-binStr.length();
		String addStr = "";
		if(tmp>0)
		{
			for(int i=0;i<tmp;i++)
			{
				addStr = addStr + "0";
			}
		}
		binStr = addStr + binStr;
		// Days are flipped, not set, so the result matches the string only when every day starts
		// unselected.
		if(binStr.substring(0, 1).equals("1")){
			setDayViewState(sundayView);
		}
		if((binStr.length()>1)&&binStr.substring(1, 2).equals("1")){
			setDayViewState(saturdayView);
		}
		if((binStr.length()>2)&&binStr.substring(2, 3).equals("1")){
			setDayViewState(fridayView);
		}
		if((binStr.length()>3)&&binStr.substring(3, 4).equals("1")){
			setDayViewState(thursdayView);
		}
		if((binStr.length()>4)&&binStr.substring(4, 5).equals("1")){
			setDayViewState(wednesdayView);
		}
		if((binStr.length()>5)&&binStr.substring(5, 6).equals("1")){
			setDayViewState(tuesdayView);
		}
		if((binStr.length()>6)&&binStr.substring(6, 7).equals("1")){
			setDayViewState(mondayView);
		}
	}

	private int getCurrentDayValue(TextView mView,int count)
	{
		if(mView.isLongClickable()){
			return 1;
		}
		
		else
		{
			return 0;
		}
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.sunday:
				setDayViewState(sundayView);
				break;
			case R.id.monday:
				setDayViewState(mondayView);
				break;
			case R.id.tuesday:
				setDayViewState(tuesdayView);
				break;
			case R.id.wednesday:
				setDayViewState(wednesdayView);
				break;
			case R.id.thursday:
				setDayViewState(thursdayView);
				break;
			case R.id.friday:
				setDayViewState(fridayView);
				break;
			case R.id.saturday:
				setDayViewState(saturdayView);
				break;
		}
		
	}

	/**
	 * A set flag means selected and shows the normal circle. A cleared flag means unselected and
	 * shows the disabled circle.
	 */
	private void setDayViewState(TextView mView)
	{
		if(mView.isLongClickable()){
			mView.setBackgroundResource(R.drawable.semc_btn_circle_disable);
			mView.setLongClickable(false);
		}else
		{
			mView.setBackgroundResource(R.drawable.semc_btn_circle_normal);
			mView.setLongClickable(true);
		}
	}
	private void measureView(View child) {
        ViewGroup.LayoutParams p = child.getLayoutParams();
        int childWidthSpec = MeasureSpec.makeMeasureSpec(p.width,MeasureSpec.EXACTLY);
        int lpHeight = p.height;
        int childHeightSpec;
        childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,MeasureSpec.EXACTLY);
        child.measure(childWidthSpec, childHeightSpec);
    }
	/**
	 * The child is measured here rather than in onMeasure, then stretched from the top-left corner
	 * over this view's measured size.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		measureView(mDataView);
		mDataView.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the sizes the parent offers whatever the spec mode, so this view fills the space
		// it is given.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
	}
}
