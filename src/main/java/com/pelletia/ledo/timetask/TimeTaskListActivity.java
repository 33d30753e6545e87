/*
 * Shows and edits the timer tasks of one device or a group of devices, stored on a gateway or, in
 * plug mode, on a Wi-Fi socket. onCreate reads the device IDs and mode from the intent and starts
 * LoadTimeTaskThread, which fills getTaskList and hands it to the adapter on the UI thread. Adding
 * and editing go through TimeTaskAddModifyActivity, whose result replaces the whole list, while
 * deletes change it locally. Save runs SetLampConfigThread, which writes the list to every device
 * and reports through the handler. When the activity is destroyed outside plug mode, the device
 * states recorded at load time are written back.
 */
package com.pelletia.ledo.timetask;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selmemex.nikkeiluxxus.R;
import com.pelletia.ledo.util.Parameter;
import com.pelletia.ledo.util.SysTool;
import com.pelletia.ledo.widget.CustomToast;
import com.pelletia.ledo.widget.LampProgressDialog;
import com.pelletia.viwa.LampInfo;
import com.pelletia.viwa.TaskInfo;
import com.pelletia.viwa.ViwaHandle;
import com.pelletia.viwa.ViwaInfo;
import com.pelletia.viwa.provider.ViwaManager;

import java.util.ArrayList;

/**
 * The Handler field is an anonymous inner class on the main looper, so the lint warning about it
 * holding the activity is suppressed.
 */
@SuppressLint("HandlerLeak")
public class TimeTaskListActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener
{
	private ListView timeListview;
	private ImageButton addTimeTask;
	private ImageButton retbtn;
	/**
	 * The working task list, shared by the load thread, the adapter callback, the delete dialog,
	 * the child activity result and the save thread. Null means nothing was loaded.
	 */
	private ArrayList<TaskInfo> getTaskList;
	private ImageButton saveTimeTask;
	private String mGateWayID;
	/**
	 * This message only dismisses the progress dialog. If mViwaID is empty, the save thread's
	 * result stays -1, and that matches this case too.
	 */
	private final int CANCEL_PROGRESS_DILAOG = -1;
	/**
	 * The value set here is overwritten from the intent in onCreate; the code compares it with
	 * "light model" and "group model".
	 */
	private String timeTaskMode = "light model";	// "group model"
	/**
	 * A snapshot of the gateway's devices taken at load time, used in onDestroy to restore device
	 * state, brightness and colour.
	 */
	private ArrayList<ViwaInfo> recordViwaList = null;

	private TextView editBtn;
	private boolean isEdit = false;
	private TimeTaskListAdapter taskAdapter;

	private AlertDialog mProgressDialog;
	/**
	 * Posted by the load thread when the group members hold different task lists.
	 */
	private final int EXIT_TIME_TASK_TIP = -100;

	private TextView title;
	/**
	 * Parsed as hex from the "FLICKER" extra, so "1E" gives 30. A value of 0 skips the flicker
	 * restore.
	 */
	private int flickerTime = 0;
	/**
	 * The first entry names the single device and is the ID read in plug mode. Every entry is
	 * written on save.
	 */
	private ArrayList<String> mViwaID;

	private boolean isWifiPlug = false;  // true: wifi plug, false: others

	/**
	 * Requires a non-empty VIWA_LIST and a TIME_TASK_MODE extra. After wiring the views it shows a
	 * progress dialog and starts the load thread, which dismisses that dialog through the handler.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.time_task_list_view1);
		timeListview = (ListView) findViewById(R.id.time_task_list);

		timeListview.setOnItemClickListener(this);
		timeListview.setOnItemLongClickListener(this);

		addTimeTask = (ImageButton) findViewById(R.id.time_task_list_addbtn);
		addTimeTask.setOnClickListener(this);

		retbtn = (ImageButton) findViewById(R.id.time_list_retbtn);
		retbtn.setOnClickListener(this);

		editBtn = (TextView) findViewById(R.id.time_task_list_view_edit_btn);
		SysTool.setTextFontStyle(this, editBtn, "AvenirNextLTPro-Regular.otf");
		editBtn.setOnClickListener(this);
		// Hidden until a non-empty list is shown. Each later list update repeats this empty check.
		editBtn.setVisibility(View.GONE);

		saveTimeTask = (ImageButton) findViewById(R.id.time_list_save);
		saveTimeTask.setOnClickListener(this);

		Intent myIntent = getIntent();

		isWifiPlug = myIntent.getBooleanExtra("wifi_plug_mode", false);
		mViwaID = myIntent.getStringArrayListExtra("VIWA_LIST");

		// FLICKER is read only when the first ID starts with 26, 25 or 27. For example, "0A"
		// parses to 10.
		if (mViwaID.get(0).startsWith("26") || mViwaID.get(0).startsWith("25") || mViwaID.get(0).startsWith("27"))
		{
			flickerTime = Integer.valueOf(myIntent.getStringExtra("FLICKER"), 16);

		}

		timeTaskMode = myIntent.getStringExtra(Parameter.TIME_TASK_MODE);

		title = (TextView) findViewById(R.id.time_list_title);
		SysTool.setTextFontStyle(this, title, "AvenirNextLTPro-Bold.otf");

		// In light model the title comes from the stored device name; otherwise it comes from the
		// group name extra.
		if (timeTaskMode.equals("light model"))
		{
			title.setText(ViwaManager.getViwaNameWithID(this, mViwaID.get(0)));
		}
		else
		{
			title.setText(myIntent.getStringExtra(Parameter.GROUP_NAME));
		}

		mGateWayID = myIntent.getStringExtra("GATEWAY_ID");

		// Called when the adapter changes the list itself. The activity adopts that list as its
		// own, updates the edit button and rebinds.
		taskAdapter = new TimeTaskListAdapter(this, new TimeTaskListAdapter.OnTimeTaskChangeListener()
		{

			@Override
			public void timeTaskChangeListener(ArrayList<TaskInfo> taskList)
			{
				Log.d("qjp", "----------timeTaskChangeListener now");
				if (taskList != null)
				{
					Log.d("qjp", "----------timeTaskChangeListener now size:" + taskList.size());
				}
				getTaskList = taskList;
				if (getTaskList == null || getTaskList.size() == 0)
				{
					editBtn.setVisibility(View.GONE);
				}
				else
				{
					editBtn.setVisibility(View.VISIBLE);
				}
				taskAdapter.setData(getTaskList, isEdit);
				taskAdapter.mNotifyDataSetChanged();
				timeListview.setAdapter(taskAdapter);
			}
		});

		timeListview.setAdapter(taskAdapter);

		mProgressDialog = LampProgressDialog.create(this, getString(R.string.get_timer_task_config));
		mProgressDialog.show();
		LoadTimeTaskThread mThread = new LoadTimeTaskThread();
		mThread.start();
	}

	/**
	 * Returns a new list sorted by hour, then minute, using a bubble sort. Entries with equal
	 * times keep their order because a swap only happens on a strict greater-than. A null or empty
	 * list is returned as it is. For example, 8:30, 7:45, 8:05 becomes 7:45, 8:05, 8:30.
	 */
	private ArrayList<TaskInfo> orderTaskByTime(ArrayList<TaskInfo> mTaskList)
	{
		if (mTaskList != null && mTaskList.size() != 0)
		{
			int size = mTaskList.size();

			int i = 0;
			TaskInfo[] tasks = new TaskInfo[size];
			for (TaskInfo item : mTaskList)
			{
				tasks[i++] = item;
			}

			// 从小到大
			for (int j = 0; j < size - 1; j++)
				for (int k = 0; k < size - 1 - j; k++)
				{
					if (tasks[k].getHour() > tasks[k + 1].getHour()
							|| ((tasks[k].getHour() == tasks[k + 1].getHour()) && (tasks[k].getMinute() > tasks[k + 1].getMinute())))
					{
						TaskInfo info = tasks[k];
						tasks[k] = tasks[k + 1];
						tasks[k + 1] = info;
					}
				}

			ArrayList<TaskInfo> orderTask = new ArrayList<TaskInfo>();
			for (int z = 0; z < size; z++)
			{
				orderTask.add(tasks[z]);
			}
			return orderTask;
		}
		else
		{
			return mTaskList;
		}

	}

	class LoadTimeTaskThread extends Thread
	{

		@Override
		public void run()
		{
			super.run();
			try
			{

				// The device snapshot is taken first so onDestroy can still restore states if task
				// loading fails.
				recordViwaList = ViwaHandle.getViwaListDirect(mGateWayID);

				if (isWifiPlug)
				{
					// Plug mode reads alarms only from the first ID and skips the group
					// comparison.
					getTaskList = orderTaskByTime(ViwaHandle.ViwaGetWifiSocketAlarmClock(Long.parseLong(mViwaID.get(0))));
				}
				else
				{
					boolean firstData = true;
					ArrayList<TaskInfo> tmp = null;
					for (String viwaId : mViwaID)
					{
						// Each device gets up to two reads, 300 ms apart. If both return null,
						// that device contributes null.
						for (int i = 0; i < 2; i++)
						{
							getTaskList = orderTaskByTime(ViwaHandle.GetViwaConfig(mGateWayID, viwaId, SysTool.getViwaTypeWithID(viwaId)));
							if (getTaskList != null)
							{
								break;
							}
							Thread.sleep(300);
						}

						// The first device's list is the reference for every later device. Two
						// null lists compare as equal, so a group where every read failed still
						// ends in the "no timer" toast.
						if (firstData)
						{
							firstData = false;
							tmp = getTaskList;
						}
						else
						{
							// devices in the group hold different tasks
							if (!judegeListWhetherEqual(tmp, getTaskList))
							{
								getTaskList = null;
								// This path returns before the CANCEL message at the end; the
								// EXIT_TIME_TASK_TIP handler dismisses the progress dialog itself.
								handler.sendEmptyMessage(EXIT_TIME_TASK_TIP);
								return;
							}
						}
						Thread.sleep(100);
					}
				}
				// View and adapter calls must run on the main thread, so the result is posted
				// there.
				runOnUiThread(new Runnable()
				{

					@Override
					public void run()
					{
						if (getTaskList == null || getTaskList.size() == 0)
						{
							CustomToast.showToast(TimeTaskListActivity.this, R.string.no_timer, 3000);
							editBtn.setVisibility(View.GONE);
						}
						else
						{
							editBtn.setVisibility(View.VISIBLE);
						}
						taskAdapter.setData(getTaskList, isEdit);
						taskAdapter.mNotifyDataSetChanged();
						timeListview.setAdapter(taskAdapter);
					}
				});

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// Also reached after a caught exception, so the progress dialog closes on a failed
			// load.
			handler.sendEmptyMessage(CANCEL_PROGRESS_DILAOG);
		}

	}

	// Order-independent comparison of two task lists by the string form of their entries
	private boolean judegeListWhetherEqual(ArrayList<TaskInfo> tmp1, ArrayList<TaskInfo> tmp2)
	{
		if (tmp1 == null && tmp2 == null)
		{
			return true;
		}
		if (tmp1 == null && tmp2 != null)
		{
			return false;
		}
		if (tmp1 != null && tmp2 == null)
		{
			return false;
		}
		// Lists must match in size, and each entry of tmp1 needs some entry in tmp2 with the same
		// toString() past the task id. Duplicate entries are not counted.
		if (tmp1.size() == tmp2.size())
		{
			boolean bFind = false;
			for (TaskInfo item : tmp1)
			{
				bFind = false;
				for (TaskInfo item2 : tmp2)
				{
					// With tmp1 = [A, A] and tmp2 = [A, B], each entry of tmp1 finds an A, so the
					// method returns true.
					if (item.toString().substring(item.toString().indexOf(',')).equals(item2.toString().substring(item2.toString().indexOf(','))))
					{
						bFind = true;
						break;
					}
				}
				if (bFind == false)
				{
					return false;
				}
			}
		}
		else
		{
			return false;
		}
		return true;
	}

	/**
	 * "Go on" only closes the dialog and leaves the list empty. "Back" closes the activity.
	 */
	private void exitTimeTaskDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(TimeTaskListActivity.this);
		builder.setTitle(R.string.tips);
		builder.setMessage(R.string.tip_reset_time_task);
		builder.setIcon(R.drawable.moreitems_about_icon);
		builder.setPositiveButton(R.string.go_on, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.back, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				TimeTaskListActivity.this.finish();
			}
		});
		builder.create().show();
	}

	/**
	 * The isShowing guard makes repeated dismiss messages harmless.
	 */
	private void killProgressDialog()
	{
		if (mProgressDialog != null && mProgressDialog.isShowing())
		{
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Runs on the main thread. Codes 0 to 4 are SetLampConfigThread results. Only 0 closes the
	 * activity; codes 1 to 4 show an error toast and keep the list so the user can save again.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 0:
				{
					killProgressDialog();
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.viwa_timer_success), Toast.LENGTH_LONG)
							.show();
					TimeTaskListActivity.this.finish();
					break;
				}
				case 1:
				{
					killProgressDialog();
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.viwa_busy), Toast.LENGTH_LONG).show();
					break;
				}
				case 2:
				{
					killProgressDialog();
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.viwa_error), Toast.LENGTH_LONG).show();
					break;
				}
				case 3:
				{
					killProgressDialog();
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.viwa_check_error), Toast.LENGTH_LONG)
							.show();
					break;
				}
				case 4:
				{
					killProgressDialog();
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.viwa_network_error), Toast.LENGTH_LONG)
							.show();
					break;
				}
				case CANCEL_PROGRESS_DILAOG:
				{
					killProgressDialog();
					break;
				}
				case EXIT_TIME_TASK_TIP:
				{
					killProgressDialog();
					exitTimeTaskDialog();
					break;
				}

			}
		}
	};

	/**
	 * Ignored in edit mode. The whole list and the tapped position go to the editor, which answers
	 * on request 1 with result code 3.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (!isEdit)
		{
			Intent intent = new Intent();
			intent.setClass(this, TimeTaskAddModifyActivity.class);

			Bundle bundle = new Bundle();
			bundle.putBoolean("wifi_plug_mode", isWifiPlug);
			bundle.putInt("time_task_modify_index", position);
			bundle.putString(Parameter.TIME_TASK_MODE, timeTaskMode);
			if (timeTaskMode.equals("group model"))
			{
				bundle.putString(Parameter.GROUP_NAME, title.getText().toString());
			}
			else
			{
				bundle.putString(Parameter.GROUP_NAME, mViwaID.get(0));
			}
			bundle.putString("GATEWAY_ID", mGateWayID);
			bundle.putStringArrayList("VIWA_LIST", mViwaID);

			bundle.putString("time_task_intent", "time_task_edit");
			bundle.putSerializable("task_info_list", getTaskList);
			intent.putExtras(bundle);
			startActivityForResult(intent, 1);
		}
	}

	/**
	 * Deletion changes only the local list; devices change only when Save is pressed. Returning
	 * true consumes the long press so onItemClick does not also fire.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long arg3)
	{

		AlertDialog.Builder builder = new AlertDialog.Builder(TimeTaskListActivity.this);
		builder.setTitle(R.string.tips);
		builder.setMessage(R.string.dele_time_task);
		builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				getTaskList.remove(position);
				if (getTaskList == null || getTaskList.size() == 0)
				{
					editBtn.setVisibility(View.GONE);
				}
				else
				{
					editBtn.setVisibility(View.VISIBLE);
				}
				taskAdapter.setData(getTaskList, isEdit);
				taskAdapter.mNotifyDataSetChanged();
				timeListview.setAdapter(taskAdapter);
			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int arg1)
			{
				dialog.dismiss();
			}
		});
		builder.create().show();
		return true;
	}

	/**
	 * Builds the single placeholder entry sent when there are no tasks to save. Its fields are all
	 * zero, so the plug record form (type 21) encodes it as 24 zeros for any device.
	 */
	private void cleanTimeTask()
	{
		getTaskList = new ArrayList<TaskInfo>();
		TaskInfo mInfo = new TaskInfo();
		mInfo.setTaskid(0);
		mInfo.setType(21);
		mInfo.setDays("0000000");
		mInfo.setColor("000000");
		mInfo.setEvent("0000");
		mInfo.setReserved("0000");
		mInfo.setState("00000000");
		mInfo.setHour(0);
		mInfo.setMinute(0);
		getTaskList.add(mInfo);
	}

	/**
	 * Writes the same list to each device in mViwaID order, pausing 1 s after each success. It
	 * stops at the first non-zero result, and the last result is sent to the handler.
	 */
	class SetLampConfigThread extends Thread
	{

		@Override
		public void run()
		{
			super.run();
			// Kept so the placeholder from cleanTimeTask is swapped back out after sending,
			// leaving the on-screen list as it was.
			ArrayList<TaskInfo> savedList = getTaskList;
			try
			{
				int result = -1;
				// An empty or null list is sent as the single placeholder entry, so the devices
				// are cleared instead of skipped.
				if (getTaskList == null || getTaskList.size() == 0)
				{
					cleanTimeTask();
				}
				if (isWifiPlug)
				{
					for (String item : mViwaID)
					{
						Log.d("qjp", "------item:" + item);
						result = ViwaHandle.ViwaSetWifiSocketAlarmClock(Long.parseLong(item), getTaskList);
						if (result == 0)
						{
							Thread.sleep(1000);
						}
						else
						{
							break;
						}
					}
				}
				else
				{
					for (String item : mViwaID)
					{
						result = ViwaHandle.setViwaConfig(mGateWayID, item, getTaskList);
						if (result == 0)
						{
							Thread.sleep(1000);
						}
						else
						{
							break;
						}

					}
				}

				getTaskList = savedList;
				handler.sendEmptyMessage(result);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.time_list_retbtn:
			{
				TimeTaskListActivity.this.finish();
				break;
			}
			case R.id.time_list_save:
			{
				mProgressDialog = LampProgressDialog.create(this, getResources().getString(R.string.set_timer_task_config));
				mProgressDialog.show();
				SetLampConfigThread mThread = new SetLampConfigThread();
				mThread.start();
				break;
			}
			case R.id.time_task_list_view_edit_btn:
			{
				// Toggling edit mode rebinds the adapter so rows redraw in the new mode.
				isEdit = !isEdit;
				taskAdapter.setData(getTaskList, isEdit);
				taskAdapter.mNotifyDataSetChanged();
				timeListview.setAdapter(taskAdapter);
				break;
			}
			case R.id.time_task_list_addbtn:
			{
				// At most six tasks. At six, adding is refused with a toast.
				if (getTaskList != null && getTaskList.size() >= 6)
				{
					CustomToast.showToast(this, R.string.time_task_limit_six, 3000);
				}
				else
				{
					Intent intent = new Intent();
					intent.setClass(this, TimeTaskAddModifyActivity.class);

					Bundle bundle = new Bundle();
					bundle.putBoolean("wifi_plug_mode", isWifiPlug);
					if (timeTaskMode.equals("group model"))
					{
						bundle.putString(Parameter.GROUP_NAME, title.getText().toString());
					}
					else
					{
						bundle.putString(Parameter.GROUP_NAME, mViwaID.get(0));
					}

					bundle.putString(Parameter.TIME_TASK_MODE, timeTaskMode);
					bundle.putString("GATEWAY_ID", mGateWayID);
					bundle.putStringArrayList("VIWA_LIST", mViwaID);
					// "time_task_add" here and "time_task_edit" on item click tell the editor
					// which action to take.
					bundle.putString("time_task_intent", "time_task_add");
					bundle.putSerializable("task_info_list", getTaskList);
					intent.putExtras(bundle);
					startActivityForResult(intent, 1);
				}
				break;
			}
			default:
			{
				break;
			}
		}
	}

	/**
	 * Result code 3 carries the full updated list. It is sorted, then task IDs are renumbered from
	 * 1 in time order. For example, 9:00 and 6:30 come back as 6:30 with ID 1 and 9:00 with ID 2.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
			case 1:
			{
				if (resultCode == 3)
				{
					Bundle bundle = data.getExtras();
					if (bundle != null)
					{
						getTaskList = orderTaskByTime((ArrayList<TaskInfo>) bundle.getSerializable("task_info_list"));
						int id = 1;
						for (TaskInfo item : getTaskList)
						{
							item.setTaskid(id);
							id++;
						}

						if (getTaskList == null || getTaskList.size() == 0)
						{
							editBtn.setVisibility(View.GONE);
						}
						else
						{
							editBtn.setVisibility(View.VISIBLE);
						}
						taskAdapter.setData(getTaskList, isEdit);
						taskAdapter.mNotifyDataSetChanged();
						timeListview.setAdapter(taskAdapter);

					}
				}
				break;
			}
			default:
			{
				break;
			}
		}

	}

	/**
	 * First writes back the states of the devices recorded at load time. Then, for IDs starting
	 * with 26, 27 or 25, it resends flicker using the first such lamp's recorded brightness and
	 * colour.
	 */
	class recoverViwaStatusThead extends Thread
	{
		@Override
		public void run()
		{
			super.run();

			ViwaHandle.setViwaState(mGateWayID, getContainViwa());

			ArrayList<String> lampList = new ArrayList<String>();
			for (String item : mViwaID)
			{
				if (item.startsWith("26") || item.startsWith("27") || item.startsWith("25"))
				{
					lampList.add(item);
				}
			}
			if (lampList.size() != 0)
			{
				String state = "";
				if (recordViwaList != null)
				{
					for (ViwaInfo item : recordViwaList)
					{
						if (item.getViwaID().equals(lampList.get(0)))
						{
							// The state is the brightness as decimal text followed by the colour
							// text. No break follows, so the last matching record wins.
							state = String.valueOf(((LampInfo) item).getLampBright()) + ((LampInfo) item).getLampColor();
						}

					}
				}
				// Flicker is sent only when a flicker time was parsed and a recorded state was
				// found for the lamp.
				if (flickerTime != 0 && !state.equals(""))
				{
					ViwaHandle.ViwaSetFlickerVstate(mGateWayID, lampList, flickerTime, state);
				}
			}

		}
	}

	/**
	 * Only outside plug mode. The restore runs on its own thread after the activity is destroyed,
	 * using fields filled during loading.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (!isWifiPlug)
		{
			recoverViwaStatusThead mthread = new recoverViwaStatusThead();
			mthread.start();
		}

	}

	/**
	 * Returns the recorded info for each ID in mViwaID order, taking the first match per ID. IDs
	 * missing from the snapshot are skipped, and a null snapshot gives an empty list.
	 */
	private ArrayList<ViwaInfo> getContainViwa()
	{
		ArrayList<ViwaInfo> contains = new ArrayList<ViwaInfo>();

		if (mViwaID != null)
		{
			for (String viwa : mViwaID)
			{
				if (recordViwaList != null)
				{
					for (ViwaInfo viwaInfo : recordViwaList)
					{
						if (viwaInfo.getViwaID().equals(viwa))
						{
							contains.add(viwaInfo);
							break;
						}
					}
				}
			}
		}

		return contains;
	}

	/**
	 * Back in edit mode leaves edit mode and keeps the activity open. Any other key goes to the
	 * default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{

		boolean result;

		if (keyCode == KeyEvent.KEYCODE_BACK && isEdit)
		{
			isEdit = false;
			taskAdapter.setData(getTaskList, isEdit);
			taskAdapter.mNotifyDataSetChanged();
			timeListview.setAdapter(taskAdapter);
			result = true;
		}
		else
		{
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

}
