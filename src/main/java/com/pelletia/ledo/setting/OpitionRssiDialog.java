/*
 * Lists the lamps of the gateway whose ID is stored in shared preferences, each with an icon,
 * name, signal reading in dBm and a signal-strength image. onCreate loads the ordered lamp list
 * into RssiAdapter. If every lamp's reading is "-110" (or the list is empty), it shows a progress
 * dialog and a Timer runs task every 3 seconds on a background thread. Each run requests fresh
 * readings and posts message 1 (new data) or 2 (timeout) to handler. The handler then stops
 * polling on the main thread. mGlobalInfo and masterList are reassigned by that background task
 * and read by the adapter and handler.
 */
package com.pelletia.ledo.setting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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
public class OpitionRssiDialog extends Activity {
	/**
	 * Ordered lamp list for the current gateway, replaced by each poll run and handed to the
	 * adapter only when message 1 arrives.
	 */
	private ArrayList<ViwaInfo> mGlobalInfo;
	private String mGateWayID = "";// record current mGateWayID select by user.
	private RssiAdapter mAdapter;
	private AlertDialog mProgressDialog;
	/**
	 * Number of poll runs that found no usable reading; message 2 is posted once it exceeds 3.
	 */
	private int ScanTimoutCount = 0;
	/**
	 * Lamp IDs that getView checks with contains() to decide whether to show the master marker;
	 * refreshed on every poll run.
	 */
	private ArrayList<String> masterList = new ArrayList<String>();

	/**
	 * Caches one row's views in the row's tag so recycled rows skip the findViewById lookups.
	 */
	class ViwaHolder {
		ImageView itemImage;// show the lamp or plug image
		TextView itemContent;
		TextView signalContent;

		ImageView itemMasterView;// show the master lamp.
		ImageView otherImage;// show the lamp rssi.
	}

	class RssiAdapter extends BaseAdapter {
		private Context mContext;
		private ArrayList<ViwaInfo> mInfo;

		public RssiAdapter(Context context, ArrayList<ViwaInfo> info) {
			mContext = context;
			mInfo = info;
		}

		/**
		 * Swaps in a new list by reference and redraws; handler calls it on the main thread after
		 * a successful poll.
		 */
		public void updateRssiList(ArrayList<ViwaInfo> info) {
			mInfo = info;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mInfo == null ? 0 : mInfo.size();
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
			// Views are looked up, fonts applied and the two signal views made visible only when a
			// row is first inflated; recycled rows reuse the holder from the tag.
			ViwaHolder holder = null;
			if (convertView == null) {
				holder = new ViwaHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.public_item, parent, false);

				holder.itemImage = (ImageView) convertView
						.findViewById(R.id.itemImage);
				holder.itemMasterView = (ImageView) convertView
						.findViewById(R.id.itemImagemaster);
				
				holder.itemContent = (TextView) convertView
						.findViewById(R.id.itemContent);
				SysTool.setTextFontStyle(mContext, holder.itemContent,
						"AvenirNextLTPro-Regular.otf");

				holder.otherImage = (ImageView) convertView
						.findViewById(R.id.other_itemImage);
				holder.otherImage.setVisibility(View.VISIBLE);

				holder.signalContent = (TextView) convertView
						.findViewById(R.id.signal_value);
				SysTool.setTextFontStyle(mContext, holder.signalContent,
						"AvenirNextLTPro-Regular.otf");
				holder.signalContent.setVisibility(View.VISIBLE);
				
				convertView.setTag(holder);
			} else {
				holder = (ViwaHolder) convertView.getTag();
			}

			// The master marker is hidden by default and shown only for master lamps of types 25, 26 and 27.
			holder.itemMasterView.setVisibility(View.GONE);
			if (mInfo.get(position).getViwaType() == 25) {
				if (masterList.contains(mInfo.get(position).getViwaID())) {
					holder.itemMasterView.setVisibility(View.VISIBLE);
				}else{
					holder.itemMasterView.setVisibility(View.GONE);
				}
				holder.itemImage.setImageResource(R.drawable.light_white);
			} else if (mInfo.get(position).getViwaType() == 26) {
				if (masterList.contains(mInfo.get(position).getViwaID())) {
					holder.itemMasterView.setVisibility(View.VISIBLE);
				}else{
					holder.itemMasterView.setVisibility(View.GONE);
				}
				holder.itemImage.setImageResource(R.drawable.light_color);
			} else if (mInfo.get(position).getViwaType() == 21) {
				holder.itemImage.setImageResource(R.drawable.plug_icon);
			} else if (mInfo.get(position).getViwaType() == 27) {	// device type is warmth
				if (masterList.contains(mInfo.get(position).getViwaID())) {
					holder.itemMasterView.setVisibility(View.VISIBLE);
				}else{
					holder.itemMasterView.setVisibility(View.GONE);
				}
				holder.itemImage.setImageResource(R.drawable.warm_lamp);
			} else {
				holder.itemImage.setImageResource(R.drawable.light_color);
			}

			holder.signalContent.setText(mInfo.get(position).getViwaRssi()
					+ "dBm");
			holder.itemContent.setText(ViwaManager.getViwaNameWithID(
					OpitionRssiDialog.this, mInfo.get(position).getViwaID()));
			holder.otherImage.setImageResource(getRssiDrawable(mInfo.get(
					position).getViwaRssi()));
			convertView
					.setBackgroundResource(R.drawable.choose_eara_item_selector);
			return convertView;
		}

		/**
		 * Maps a numeric reading string to one of four images; parseInt throws if the string is
		 * not an integer. For example "-70" is not below -88 but is below -55, so it gets signal2,
		 * and "-20" falls through to signal4.
		 */
		private int getRssiDrawable(String rssiStr) {
			int resID = R.drawable.signal1;
			int rssi = Integer.parseInt(rssiStr);

			if (rssi < -88) {
				resID = R.drawable.signal1;
			} else if (rssi < -55) {
				resID = R.drawable.signal2;
			} else if (rssi < -22) {
				resID = R.drawable.signal3;
			} else {
				resID = R.drawable.signal4;
			}

			return resID;
		}
	}

	/**
	 * One poll run on the Timer thread: auto-detect is switched on before the readings are
	 * refreshed and switched off again on both exit paths.
	 */
	class task extends TimerTask {
		@Override
		public void run() {
			ViwaHandle.SetViwaAutoDetect(mGateWayID, true);
			ViwaHandle.updateViwaRssi(mGateWayID);
			masterList = SysTool.getMasterLampList(OpitionRssiDialog.this, false);
			mGlobalInfo = SysTool.orderViwaInfoList(ViwaHandle
					.getLampInfoWithGateWayID(mGateWayID));

			if (mGlobalInfo != null) {
				// i ends at the first lamp whose reading is not "-110", or at size() if there is
				// none, which also covers an empty list.
				int i = 0;
				for (i = 0; i < mGlobalInfo.size(); i++) {
					Log.d("OpitionRssiDialog",
							"update rssi:" + mGlobalInfo.get(i).getViwaRssi());
					if (!mGlobalInfo.get(i).getViwaRssi().equals("-110")) {
						break;
					}
				}

				if (i < mGlobalInfo.size()) {
					handler.sendEmptyMessage(1);
					ViwaHandle.SetViwaAutoDetect(mGateWayID, false);
					return;
				}
			}
			// The count is checked before it is incremented, so with runs at 0, 3, 6, 9 and 12
			// seconds the fifth run (count 4) posts the timeout.
			if (ScanTimoutCount > 3) {
				handler.sendEmptyMessage(2);
			}
			ScanTimoutCount++;
			ViwaHandle.SetViwaAutoDetect(mGateWayID, false);
			Log.d("OpitionRssiDialog", "update rssi finish:" + mGateWayID);

		}
	}

	private TimerTask mTask;
	private Timer mTimer;
	/**
	 * Runs on the main thread, so message 1 and message 2 can touch the dialog, toast and adapter.
	 * Both cases stop the timer first, so no further runs are scheduled. mProgressDialog is set
	 * whenever these messages arrive, because only the task posts them and the task is created
	 * after the dialog.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				if (mTimer != null) {
					mTimer.cancel();
				}
				if (mTask != null) {
					mTask.cancel();
				}
				mAdapter.updateRssiList(mGlobalInfo);
				break;
			case 2:
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				if (mTimer != null) {
					mTimer.cancel();
				}
				if (mTask != null) {
					mTask.cancel();
				}
				Toast.makeText(getBaseContext(),
						getBaseContext().getString(R.string.rssi_timeout),
						Toast.LENGTH_SHORT).show();
				break;
			}
			super.handleMessage(msg);
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.opition_select_rssi_dialog);

		TextView titleName = (TextView) findViewById(R.id.titleName);
		SysTool.setTextFontStyle(this, titleName, "AvenirNextLTPro-Bold.otf");

		ImageButton moreButtonView = (ImageButton) findViewById(R.id.returnButton);
		moreButtonView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		// An empty gateway ID is used when the "GATEWAT_ID" key has never been saved.
		SharedPreferences sp = getSharedPreferences("viwalamp", MODE_PRIVATE);
		mGateWayID = sp.getString("GATEWAT_ID", "");
		((TextView) findViewById(R.id.titleName))
				.setText(R.string.option_rssi);
		ListView mListView = (ListView) findViewById(R.id.optionList);
		// If this returns null, the adapter shows no rows and no polling starts.
		mGlobalInfo = SysTool.orderViwaInfoList(ViwaHandle
				.getLampInfoWithGateWayID(mGateWayID));
		mAdapter = new RssiAdapter(this, mGlobalInfo);
		mListView.setAdapter(mAdapter);

		if (mGlobalInfo != null) {
			// Polling is needed only when no lamp has a reading other than "-110", so an empty
			// list also starts it.
			boolean isNeed = true;
			for (int i = 0; i < mGlobalInfo.size(); i++) {
				if (!mGlobalInfo.get(i).getViwaRssi().equals("-110")) {
					isNeed = false;
					break;
				}
			}

			if (isNeed) {
				mProgressDialog = LampProgressDialog.create(this, this
						.getResources().getString(R.string.getting_rssi));
				mProgressDialog.show();

				// The Timer uses a daemon thread. The first run is immediate, then one every 3000
				// ms until handler or onDestroy cancels it.
				mTimer = new Timer(true);
				mTask = new task();
				mTimer.schedule(mTask, 0, 3 * 1000);
			}

		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause so the analytics session follows the activity's
		// foreground time.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		if (mTimer != null) {
			mTimer.cancel();
		}
		if (mTask != null) {
			mTask.cancel();
		}
		// Drops any message 1 or 2 still queued, so handler does not update the dialog or adapter
		// of a destroyed activity.
		handler.removeCallbacksAndMessages(null);
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		super.onDestroy();
	}

}
