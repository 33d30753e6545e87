/*
 * Shows the task list, one row per task. Each row gives the time, the repeat days and the lamp
 * state. Rows are built once per position by getView and kept in rowListView until setData
 * replaces the data, so a row's content is fixed when it is first built. The delete button does
 * not change the list here: onClick builds a copy without the tapped task and passes it to the
 * OnTimeTaskChangeListener. getCurrentDataValue turns a task's day field into text such as every
 * day, today or a comma-separated list of weekdays.
 */
package com.pelletia.ledo.timetask;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmemex.nikkeiluxxus.R;
import com.pelletia.ledo.util.SysTool;
import com.pelletia.ledo.widget.RoundRectButton;
import com.pelletia.viwa.TaskInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class TimeTaskListAdapter extends BaseAdapter implements View.OnClickListener {
	private ArrayList<TaskInfo> taskList;
	private Context context;
	/**
	 * Holds each built row, keyed by list position. setData starts a new map, so rows are rebuilt
	 * only after new data is set.
	 */
	private HashMap<Integer, View> rowListView;
	/**
	 * Day patterns after padding to seven bits: all ones reads as every day, all zeros as today.
	 */
	private final String periodEveryday="1111111";
	private final String periodToday="0000000";
	private static final String TAG="TimeTaskListAdapter";
	private OnTimeTaskChangeListener listener;
	/**
	 * When true, rows hide the percent, color and status views and leave the delete button as
	 * inflated. When false, the delete button is hidden.
	 */
	private boolean isEdit=false;
	public TimeTaskListAdapter(Context mContext,OnTimeTaskChangeListener mListener) {
		context=mContext;
		listener=mListener;
	}
	@SuppressLint("UseSparseArrays") 
	public void setData(ArrayList<TaskInfo> mTaskList,boolean isEdit){
		taskList=mTaskList;
		rowListView = new HashMap<Integer, View>();
		this.isEdit=isEdit;
	}

	@Override
	public int getCount() {
		return taskList==null?0:taskList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored. A row is reused only from this adapter's own cache for the same
		// position.
		View rowView = rowListView.get(position);
		TimeTaskItem taskItem = null;
		if (rowView == null) {
			rowView = LayoutInflater.from(context).inflate(R.layout.time_task_item,null);
			taskItem = new TimeTaskItem();

			taskItem.taskLogo = (ImageView) rowView.findViewById(R.id.time_task_item_logo);
			taskItem.taskLogo.setBackgroundResource(R.drawable.clock);
			taskItem.timeTxt= (TextView) rowView.findViewById(R.id.time_task_item_time);
			SysTool.setTextFontStyle(context, taskItem.timeTxt, "AvenirNextLTPro-Regular.otf");
			if (taskList.get(position).getEvent().equals("0002")){
				// Sun-based task: the hour field holds the sunrise/sunset offset code
				if (Integer.toBinaryString(taskList.get(position).getHour()).equals("11111101")){
					taskItem.timeTxt.setText(new StringBuilder(context.getString(R.string.sun_rise_after))
					.append(" ").append(taskList.get(position).getMinute())
					.append(" ").append(context.getString(R.string.sun_min)).toString());
				}
				else if (Integer.toBinaryString(taskList.get(position).getHour()).equals("11111100")){
					taskItem.timeTxt.setText(new StringBuilder(context.getString(R.string.sun_rise_before))
					.append(" ").append(taskList.get(position).getMinute())
					.append(" ").append(context.getString(R.string.sun_min)).toString());
				}
				else if (Integer.toBinaryString(taskList.get(position).getHour()).equals("11111111")){
					taskItem.timeTxt.setText(new StringBuilder(context.getString(R.string.sun_set_after))
					.append(" ").append(taskList.get(position).getMinute())
					.append(" ").append(context.getString(R.string.sun_min)).toString());
				}
				else {	
					taskItem.timeTxt.setText(new StringBuilder(context.getString(R.string.sun_set_before))
					.append(" ").append(taskList.get(position).getMinute())
					.append(" ").append(context.getString(R.string.sun_min)).toString());														
				}	
			}else{
				// Tasks with any other event show clock time built from hour and minute.
				taskItem.timeTxt.setText(SysTool.getCurrentTime(context, taskList.get(position).getHour(), taskList.get(position).getMinute()));
			}
			taskItem.periodTxt= (TextView) rowView.findViewById(R.id.time_task_item_period);
			SysTool.setTextFontStyle(context, taskItem.periodTxt, "AvenirNextLTPro-Regular.otf");
			taskItem.periodTxt.setText(getCurrentDataValue(taskList.get(position).getDays()));
			taskItem.persentTxt= (TextView) rowView.findViewById(R.id.time_task_item_persent_txt);
			SysTool.setTextFontStyle(context, taskItem.persentTxt, "AvenirNextLTPro-Regular.otf");
			taskItem.colorBtn=(RoundRectButton) rowView.findViewById(R.id.time_task_item_round_button);
			taskItem.statusBtn = (ImageButton) rowView.findViewById(R.id.time_task_item_plug_stat_btn);
			taskItem.delBtn = (Button) rowView.findViewById(R.id.time_task_item_delete_btn);
			taskItem.delBtn.setOnClickListener(this);
			// The tag carries the row position, which onClick reads to pick the task to drop.
			taskItem.delBtn.setTag(position);
			if (!isEdit){
				taskItem.delBtn.setVisibility(View.GONE);
				// The task type picks which state view shows. Types 21 and 30 use the on/off
				// image, 25 uses a white swatch with a percent, and 26 and 27 use a colored
				// swatch.
				switch(taskList.get(position).getType()){
				case 21:
				case 30:
					taskItem.colorBtn.setVisibility(View.GONE);
					taskItem.persentTxt.setVisibility(View.GONE);
					taskItem.statusBtn.setVisibility(View.VISIBLE);
					// Only the exact state "00000000" shows as off. Any other state shows as on.
					if (taskList.get(position).getState().equals("00000000")){
						taskItem.statusBtn.setBackgroundResource(R.drawable.plug_state_off);
					}else{
						taskItem.statusBtn.setBackgroundResource(R.drawable.plug_state_on);
					}
					break;
				case 25:
					taskItem.colorBtn.setVisibility(View.VISIBLE);
					taskItem.colorBtn.setColor(Color.parseColor("#ffffff"));
					taskItem.statusBtn.setVisibility(View.GONE);
					taskItem.persentTxt.setVisibility(View.VISIBLE);
					// The hex brightness is scaled to a whole percent. For example, "80" gives
					// 128, 128/255*100 is 50.19, truncated to 50, so the text is "50%".
					taskItem.persentTxt.setText(new StringBuilder(String.valueOf(
							String.valueOf((int) (1.0*Integer.parseInt(taskList.get(position).getBright(), 16)/255*100)))).append("%").toString());
					break;
				case 26:
				case 27:	
					taskItem.colorBtn.setVisibility(View.VISIBLE);
					taskItem.statusBtn.setVisibility(View.GONE);
					taskItem.persentTxt.setVisibility(View.GONE);
					// The brightness is placed ahead of the color as the alpha digits. For
					// example, bright "ff" with color "ff6600" gives "#ffff6600". A brightness of
					// zero shows opaque black instead.
					if (Integer.parseInt(taskList.get(position).getBright(), 16)==0){
						taskItem.colorBtn.setColor(Color.parseColor("#ff000000"));
					}else{
						taskItem.colorBtn.setColor(Color.parseColor("#"+taskList.get(position).getBright()+taskList.get(position).getColor()));
					}
					break;						
				// Other types leave the percent text as inflated.
				default:
					taskItem.colorBtn.setVisibility(View.GONE);
					taskItem.statusBtn.setVisibility(View.GONE);
					break;
				}
			}else{
				taskItem.persentTxt.setVisibility(View.GONE);
				taskItem.colorBtn.setVisibility(View.GONE);
				taskItem.statusBtn.setVisibility(View.GONE);
			}
			rowView.setTag(taskItem);
			rowListView.put(position, rowView);
		} else {
			// A cached row is returned as it was first built, with no refresh from the current
			// task.
			taskItem= (TimeTaskItem) rowView.getTag();
		}		
		return rowView;
	}
	@Override
	public void onClick(View v) {
		// Copies every task except the one at the tagged position. For example, with three tasks
		// and tag 1, the listener gets tasks 0 and 2. taskList itself is not changed.
		switch(v.getId()){
		case R.id.time_task_item_delete_btn:
			ArrayList<TaskInfo> mInfo=new ArrayList<TaskInfo>();
			int i=0;
			for (TaskInfo taskInfo:taskList){
				if (i!=(Integer)v.getTag()){
					mInfo.add(taskInfo);
				}
				i++;
			}
			listener.timeTaskChangeListener(mInfo);
			break;
		}	
	}
	/**
	 * Cached rows keep their content, so only rows not yet built show changed data.
	 */
	public void mNotifyDataSetChanged(){
		notifyDataSetChanged();
	}
	/**
	 * Holds a row's views, stored as the row's tag.
	 */
	class TimeTaskItem {
		ImageView taskLogo;
		TextView timeTxt;
		TextView periodTxt;
		TextView persentTxt;
		RoundRectButton colorBtn;
		ImageButton statusBtn;
		Button delBtn;
	}
	/**
	 * Accepts either a day bit string longer than two characters, used as-is, or a hex byte of up
	 * to two characters, which is converted to binary. Bits are read from the right, and the
	 * rightmost bit is Monday.
	 */
	private String getCurrentDataValue(String hexStr){	
		String binStr="";
		String complementBinStr="";
		String orderStr="";
		String retData="";
		// Starts at -1 so that the commas written equal the set bits minus one, with none after
		// the last day.
		int signCount=-1;
		int complementBit=0;
		if (hexStr.length()>2){
			binStr=hexStr;
		}else{
			// For example, "05" parses to 5 and becomes "101".
			binStr=Integer.toBinaryString(Integer.parseInt(hexStr, 16));
		}
		Log.d(TAG, "hexStr:"+hexStr);
		Log.d(TAG, "binStr:"+binStr);
		// Left-pad to seven day bits
		complementBit=7-binStr.length();
		if (complementBit>0){
			for (int i=0;i<complementBit;i++){
				complementBinStr+="0";
			}
		}
		// Only shorter strings are padded. "101" becomes "0000101", while a string of seven or
		// more characters is kept whole.
		binStr=complementBinStr+binStr;
		if (binStr.equals(periodEveryday)){
			retData = context.getString(R.string.everyday);
		}else if (binStr.equals(periodToday)){
			retData = context.getString(R.string.today);
		}
		else{
			// Reverse the bits so index 0 is Monday
			for (int i=binStr.length()-1;i>=0;i--){
				orderStr+=binStr.substring(i, i+1);
				if (binStr.substring(i, i+1).equals("1")){
					signCount++;							
				}
			}
			// For example, "0000101" reverses to "1010000". Index 0 adds Monday and a comma
			// (signCount goes from 1 to 0), then index 2 adds Wednesday with no comma.
			for (int i=0;i<orderStr.length();i++){
				if (orderStr.substring(i, i+1).equals("1")){
					switch(i){
					case 0:
						retData+=context.getString(R.string.monday_period);
						break;
					case 1:
						retData+=context.getString(R.string.tuesday_period);
						break;
					case 2:
						retData+=context.getString(R.string.wednesday_period);
						break;
					case 3:
						retData+=context.getString(R.string.thursday_period);
						break;
					case 4:
						retData+=context.getString(R.string.friday_period);
						break;
					case 5:
						retData+=context.getString(R.string.saturday_period);
						break;
					case 6:			
						retData+=context.getString(R.string.sunday_period);
						break;
					}
					if (signCount>0){
						retData+=",";
						signCount--;
					}
				}		
			}			
		}

		return retData;
	}
	interface OnTimeTaskChangeListener{
		void timeTaskChangeListener(ArrayList<TaskInfo> taskList);
	}
}
