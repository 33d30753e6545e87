/*
 * Puts a stored gateway into device-add mode and lists the lamps that appear on it. onCreate
 * records the IDs of lamps already known into oldViwas, so the adapter shows only lamps found
 * afterwards. The add button starts addThread, which posts message 3 (show the progress dialog)
 * and message 4 (start a one-second poll), then switches the gateway into add and auto-detect
 * mode. Each poll reloads the lamp list and posts message 1 when it changed, which refreshes the
 * list and the found-device count. Once the poll count passes TIMEOUT, message 2 stops the timer
 * and switches both gateway modes off. mLampList, mastList, fressFirstTime and ScanTimoutCount are
 * shared between the timer thread and the UI thread.
 */
package com.pelletia.ledo.setting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selmemex.nikkeiluxxus.R;
import com.pelletia.ledo.util.SysTool;
import com.pelletia.ledo.widget.LampProgressDialog;
import com.pelletia.viwa.ViwaHandle;
import com.pelletia.viwa.ViwaInfo;
import com.pelletia.viwa.provider.ViwaManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("HandlerLeak")
public class OpitionAddDialog extends Activity
{
	private LinearLayout mShowLayout;
	private ListView mView;
	private String mGateWayID;
	private ArrayList<ViwaInfo> mLampList;
	private AlertDialog mProgressDialog;
	/**
	 * Counts poll runs; it is only ever compared against TIMEOUT.
	 */
	private int ScanTimoutCount = 0;
	private Timer mTimer;
	private task mTask;
	/**
	 * Measured in poll runs. At one run per second starting at once, count 61 is the first to
	 * exceed 60, so the 62nd run (about 61 s in) sends message 2.
	 */
	private final int TIMEOUT = 60;
	/**
	 * addThread starts a scan only while this is true, and clears it until both gateway calls
	 * return.
	 */
	private boolean runThread = true;
	private AddListAdapter mAdapter;
	private ArrayList<String> mastList;
	/**
	 * Forces the first poll of a scan to post a refresh even if the list is unchanged; it is set
	 * back to true at timeout.
	 */
	private boolean fressFirstTime = true;
	/**
	 * IDs present before scanning; used both to filter the list and to count new devices.
	 */
	private ArrayList<String> oldViwas = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.opition_add_dialog);

		SysTool.setTextFontStyle(this, (TextView) findViewById(R.id.title_show), "AvenirNextLTPro-Bold.otf");
		SysTool.setTextFontStyle(this, (TextView) findViewById(R.id.add_tip), "AvenirNextLTPro-Regular.otf");

		((ImageButton) findViewById(R.id.returnButton)).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		// Falls back to "0" when no gateway ID has been stored.
		mGateWayID = getSharedPreferences("viwalamp", MODE_PRIVATE).getString("GATEWAT_ID", "0");
		Button mAddBt = (Button) findViewById(R.id.startAddBt);
		mShowLayout = (LinearLayout) findViewById(R.id.showLayout);
		mView = (ListView) findViewById(R.id.lightList);
		mLampList = ViwaHandle.getLampInfoWithGateWayID(mGateWayID);
		mLampList = SysTool.orderViwaInfoList(mLampList);
		// A null or empty list leaves oldViwas empty, and then the adapter shows every lamp
		// unfiltered.
		if (null != mLampList && mLampList.size() > 0)
		{
			for (ViwaInfo item : mLampList)
			{
				oldViwas.add(item.getViwaID());
			}
		}
		mAdapter = new AddListAdapter(OpitionAddDialog.this, mLampList);
		mView.setAdapter(mAdapter);
		mProgressDialog = LampProgressDialog.create(OpitionAddDialog.this, getResources().getString(R.string.add_devices));

		mAddBt.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				mShowLayout.setVisibility(View.GONE);
				mView.setVisibility(View.VISIBLE);
				new addThread().start();
			}
		});
	}

	/**
	 * Returning false leaves touches that no child view handles unconsumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Finishes on back, but the key still goes on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	class task extends TimerTask
	{

		@Override
		public void run()
		{
			// Runs on the Timer's thread, so UI work is only requested through handler messages.
			ArrayList<ViwaInfo> mList = ViwaHandle.getLampInfoWithGateWayID(mGateWayID);
			mList = SysTool.orderViwaInfoList(mList);
			mastList = SysTool.getMasterLampList(OpitionAddDialog.this, false);
			// Three cases post a refresh: the list vanished, the list appeared, or it differs by
			// ArrayList.equals (or this is the first poll).
			if (null == mList && null != mLampList)
			{
				mLampList = mList;
				handler.sendEmptyMessage(1);
			}
			else if (null != mList && null == mLampList)
			{
				mLampList = mList;
				handler.sendEmptyMessage(1);
			}
			else if (null != mList && (!mList.equals(mLampList) || fressFirstTime))
			{
				fressFirstTime = false;
				mLampList = mList;
				handler.sendEmptyMessage(1);
			}
			if (ScanTimoutCount > TIMEOUT)
			{
				fressFirstTime = true;
				handler.sendEmptyMessage(2);
			}
			// Keeps incrementing after the timeout message is sent.
			ScanTimoutCount++;
		}
	}

	class addThread extends Thread
	{
		public void run()
		{
			super.run();
			// Message 3 is queued before 4, so the dialog is shown before polling begins.
			if (runThread)
			{
				runThread = false;
				handler.sendEmptyMessage(3);
				handler.sendEmptyMessage(4);
				// These argument values are mirrored by 0 and false in the message-2 stop path.
				ViwaHandle.AddViwaIntoDevice(mGateWayID, 1);
				ViwaHandle.SetViwaAutoDetect(mGateWayID, true);
				runThread = true;
			}
		}
	}

	/**
	 * Created in a field initializer on the UI thread, so every message below is handled there.
	 * Codes: 1 refresh list, 2 stop scan, 3 show dialog, 4 start polling.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 1:
				mAdapter.updateLampList(mLampList);
				if (null != mProgressDialog && mProgressDialog.isShowing())
				{
					TextView tx = LampProgressDialog.getTextView();
					if (null != tx)
					{
						// Counts lamps not in oldViwas. For example, old {A,B} and current
						// {A,B,C,D} give 2, so the plural string is used; 0 or 1 use the singular.
						int count = 0;
						if (null != mLampList && mLampList.size() > 0)
						{
							for (int i = 0; i < mLampList.size(); i++)
							{
								if (!oldViwas.contains(mLampList.get(i).getViwaID()))
								{
									count++;
								}
							}
						}
						String s;
						if (count > 1)
						{
							s = getString(R.string.devices);
						}
						else
						{
							s = getString(R.string.device);
						}
						tx.setText(String.format(getString(R.string.add_devices_result), count, s));
					}
				}
				break;
			case 2:
				if (null != mProgressDialog && mProgressDialog.isShowing())
				{
					mProgressDialog.dismiss();
				}
				if (null != mTimer)
				{
					mTimer.cancel();
				}
				if (null != mTask)
				{
					mTask.cancel();
				}
				ViwaHandle.AddViwaIntoDevice(mGateWayID, 0);
				ViwaHandle.SetViwaAutoDetect(mGateWayID, false);
				break;
			case 3:
				mProgressDialog.show();
				break;
			case 4:
				// A daemon timer does not keep the process alive; the task runs immediately and
				// then every 1000 ms.
				mTimer = new Timer(true);
				mTask = new task();
				mTimer.schedule(mTask, 0, 1000);
				break;
			}
		}
	};

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Pushes an active poll to the timeout. The next run checks 60 > 60 (false) and increments
		// to 61, and the run after that sends message 2, stopping the timer and the gateway modes.
		ScanTimoutCount = TIMEOUT;
	}

	class AddListAdapter extends BaseAdapter
	{
		private ArrayList<ViwaInfo> mInfo;
		private Context mContext;

		public AddListAdapter(Context context, ArrayList<ViwaInfo> info)
		{
			mContext = context;
			initList(info);
		}

		/**
		 * With no old IDs or a null list, the given list is used as is; otherwise a new list is
		 * built holding only lamps whose ID is not in oldViwas.
		 */
		private void initList(ArrayList<ViwaInfo> info)
		{
			if (oldViwas.size() == 0 || null == info)
			{
				mInfo = info;
			}
			else
			{
				mInfo = new ArrayList<ViwaInfo>();
				for (int i = 0; i < info.size(); i++)
				{
					if (!oldViwas.contains(info.get(i).getViwaID()))
					{
						mInfo.add(info.get(i));
					}
				}
			}
		}

		public void updateLampList(ArrayList<ViwaInfo> info)
		{
			initList(info);
			notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			return (null == mInfo) ? 0 : mInfo.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		/**
		 * Recycles rows through the holder stored in the view tag. Types 25, 26 and 27 show the
		 * master badge when their ID is in mastList, type 21 always hides it, and any other type
		 * keeps the icon and badge the recycled row already had.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViwaHolder holder = null;

			if (null == convertView)
			{
				holder = new ViwaHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.public_item, parent, false);
				holder.itemImage = (ImageView) convertView.findViewById(R.id.itemImage);
				holder.itemImageMaster = (ImageView) convertView.findViewById(R.id.itemImagemaster);
				holder.itemContent = (TextView) convertView.findViewById(R.id.itemContent);

				SysTool.setTextFontStyle(mContext, holder.itemContent, "AvenirNextLTPro-Regular.otf");

				convertView.setTag(holder);
			}
			else
			{
				holder = (ViwaHolder) convertView.getTag();
			}

			if (mInfo.get(position).getViwaType() == 25)
			{
				if (null != mastList && mastList.contains(mInfo.get(position).getViwaID()))
				{
					holder.itemImageMaster.setVisibility(View.VISIBLE);
				}
				else
				{
					holder.itemImageMaster.setVisibility(View.GONE);
				}
				holder.itemImage.setImageResource(R.drawable.light_white);
			}
			else if (mInfo.get(position).getViwaType() == 26)
			{
				if (null != mastList && mastList.contains(mInfo.get(position).getViwaID()))
				{
					holder.itemImageMaster.setVisibility(View.VISIBLE);
				}
				else
				{
					holder.itemImageMaster.setVisibility(View.GONE);
				}
				holder.itemImage.setImageResource(R.drawable.light_color);
			}
			else if (mInfo.get(position).getViwaType() == 21)
			{
				holder.itemImageMaster.setVisibility(View.GONE);
				holder.itemImage.setImageResource(R.drawable.plug_icon);
			}
			else if (mInfo.get(position).getViwaType() == 27)
			{
				if (null != mastList && mastList.contains(mInfo.get(position).getViwaID()))
				{
					holder.itemImageMaster.setVisibility(View.VISIBLE);
				}
				else
				{
					holder.itemImageMaster.setVisibility(View.GONE);
				}
				holder.itemImage.setImageResource(R.drawable.warm_lamp);
			}

			// The display name is looked up by ID on every bind.
			holder.itemContent.setText(ViwaManager.getViwaNameWithID(OpitionAddDialog.this, mInfo.get(position).getViwaID()));
			convertView.setBackgroundResource(R.drawable.choose_eara_item_selector);
			return convertView;
		}

		/**
		 * Caches a row's child views so findViewById runs only when a row is first inflated.
		 */
		class ViwaHolder
		{
			ImageView itemImage;// 图标
			ImageView itemImageMaster;
			TextView itemContent;// 显示文字
		}
	}

}
