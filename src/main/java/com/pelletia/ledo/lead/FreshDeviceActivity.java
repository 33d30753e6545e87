/*
 * Counts the lamps on a gateway and runs a timed search for new ones. On create, it reads the
 * known lamp list; if the list is empty, FressDeviceThread polls it directly ten times, once a
 * second, until onPause stops it. Confirming the add-device dialog starts FreshDeviceThread, which
 * puts the gateway into add and auto-detect mode, shows a progress dialog and schedules task every
 * second. Each tick reloads the list and posts FRESH_TEXT to the handler; after enough ticks it
 * posts STOP_DETETE, which closes the dialog, stops the timer and turns both modes off. The
 * background threads share mLampList, the flags and the counter with the UI thread through plain
 * fields.
 */
package com.pelletia.ledo.lead;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selmemex.nikkeiluxxus.R;
import com.pelletia.ledo.util.SysTool;
import com.pelletia.ledo.widget.LampProgressDialog;
import com.pelletia.viwa.ViwaHandle;
import com.pelletia.viwa.ViwaInfo;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class FreshDeviceActivity extends Activity implements View.OnClickListener {

	private TextView text;
	private static Context context;
	private AlertDialog mProgressDialog;
	/**
	 * True while add mode is on; it blocks a second FreshDeviceThread from starting another
	 * search, and onDestroy uses it to decide whether add mode must be switched off.
	 */
	private boolean isEnableButton = false;
	private Dialog tipDialog;
	private Thread fressThread;
	/**
	 * Set by onPause so that FressDeviceThread's polling loop breaks at its next check.
	 */
	private boolean isExitThread = false;
	private ArrayList<ViwaInfo> mLampList;
	private task mTask;
	private Timer mTimer;
	/**
	 * Timer ticks since the search began; reset to 0 when the search stops.
	 */
	private int ScanTimoutCount = 0;
	private String mGateWayID;

	private final int SHOW_DIALOG = 0;
	private final int FRESH_TEXT = 1;
	private final int STOP_DETETE = 2;
	/**
	 * The search stops once the counter exceeds 15. The counter is checked before it is
	 * incremented, so ticks with counts 0 to 15 continue. The 17th tick (count 16), at about 16 s
	 * since the first tick runs with no delay, posts the stop.
	 */
	private final int DETECT_TIME = 15;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fresh_device_tip_view);

		SysTool.setTextFontStyle(this, (TextView) findViewById(R.id.titleShow),"AvenirNextLTPro-Bold.otf");

		context = this;

		SysTool.setTextFontStyle(this, (TextView) findViewById(R.id.add_device_tip),"AvenirNextLTPro-Regular.otf");

		mGateWayID = getIntent().getStringExtra("GATEWAYID");
		Button addBtn = (Button) findViewById(R.id.add_device_btn);
		SysTool.setButtonFontStyle(this, addBtn,"AvenirNextLTPro-Bold.otf");
		addBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				tipDialog = createAddDevTipDialog();
				tipDialog.show();
			}
		});

		Button nextBtn = (Button) findViewById(R.id.next_btn);
		SysTool.setButtonFontStyle(this, nextBtn,"AvenirNextLTPro-Bold.otf");
		nextBtn.setOnClickListener(this);

		ImageButton returnBtn = (ImageButton) findViewById(R.id.free_device_return);
		returnBtn.setOnClickListener(this);

		mProgressDialog = LampProgressDialog.create(this, getResources().getString(R.string.add_devices));
		mProgressDialog.setCancelable(false);
		text = (TextView) findViewById(R.id.fresh_device_detail);
		SysTool.setTextFontStyle(this, text, "AvenirNextLTPro-Regular.otf");
		mLampList = ViwaHandle.getLampInfoWithGateWayID(mGateWayID);
		setText();
		// Direct polling runs only when the gateway has no lamps on record yet.
		if (mLampList == null || mLampList.size() == 0) {
			fressThread = new FressDeviceThread();
			fressThread.start();
		}
	}

	private void setText() {

		int count = 0;
		if (mLampList != null && mLampList.size() != 0) {
			count = mLampList.size();
		}
		// The plural word is used only when count is above 1, so 0 and 1 both use the singular
		// string.
		String lampOrLamps = count > 1 ? getString(R.string.devices) : getString(R.string.device);
		final String str = String.format(getResources().getString(R.string.device_detail), count, lampOrLamps);

		text.setText(str);
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			    case SHOW_DIALOG:
			    	// Each search builds a new progress dialog, replacing the one made in
			    	// onCreate, which may have been nulled by a previous STOP_DETETE.
			    	mProgressDialog= LampProgressDialog.create(FreshDeviceActivity.this, getResources().getString(R.string.add_devices));
					mProgressDialog.setCancelable(false);
					mProgressDialog.show();
				
					break;
				case FRESH_TEXT:
					setText();
					// The screen text is always refreshed, but the dialog text is updated only
					// while the dialog is visible.
					if (mProgressDialog == null
							|| mProgressDialog.isShowing() == false) {
						return;
					}
					TextView tx = LampProgressDialog.getTextView();
					SysTool.setTextFontStyle(FreshDeviceActivity.this, tx,"AvenirNextLTPro-Regular.otf");
					if (tx != null) {
						int count = 0;
						if (mLampList == null) {
							count = 0;
						} else {
							count = mLampList.size();
						}

						String lampOrLamps = count > 1 ? getString(R.string.devices) : getString(R.string.device);

						tx.setText(String.format(getString(R.string.add_devices_result), count, lampOrLamps));
					}
					break;
				case STOP_DETETE:
					if(mProgressDialog.isShowing()){
						mProgressDialog.dismiss();
						// Nulling the dialog makes onDestroy's dismiss check skip it.
						mProgressDialog=null;
					}
					if (mTimer != null) {
						mTimer.cancel();
					}

					if (mTask != null) {
						mTask.cancel();
					}

					// Turns off both add mode and auto-detect, and resets the counter and flag so
					// the add dialog can start a new search.
					ViwaHandle.AddViwaIntoDevice(mGateWayID, 0);
					ViwaHandle.SetViwaAutoDetect(mGateWayID, false);
					ScanTimoutCount = 0;
					isEnableButton = false;
					break;
				default:

					break;
			}
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		if(fressThread!=null){
			// The interrupt cuts the polling thread's one-second sleep short; the isExitThread
			// flag is what ends its loop.
			fressThread.interrupt();
		}
		isExitThread = true;
	}

	public static void destroyActivity() {
		if (context != null) {
			((Activity) context).finish();
			context = null;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.next_btn:
			Intent intent = new Intent();
			intent.putExtra("GATEWAYID", mGateWayID);
			intent.setClass(FreshDeviceActivity.this, RenameDeviceActivity.class);

			startActivity(intent);
			break;

		case R.id.free_device_return:
			context = null;
			FreshDeviceActivity.this.finish();
			break;
		}

	}

	private Dialog createAddDevTipDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.open_dev_for_add);
		View mView = LayoutInflater.from(this).inflate(R.layout.guid_add_dev_view, null);
		builder.setView(mView);
		builder.setPositiveButton(R.string.add_device, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				new FreshDeviceThread().start();
			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		Dialog mDialog = builder.create();
		return mDialog;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mTimer != null) {
			mTimer.cancel();
		}
		// Drops pending handler messages so no queued refresh or stop runs after the activity is
		// gone.
		handler.removeCallbacksAndMessages(null);
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		// Add mode is turned off only if a search switched it on, but auto-detect is always turned
		// off.
		if (isEnableButton) {
			ViwaHandle.AddViwaIntoDevice(mGateWayID, 0);
		}
		ViwaHandle.SetViwaAutoDetect(mGateWayID, false);
	}

	class FreshDeviceThread extends Thread {

		@Override
		public void run() {
			super.run();

			if (isEnableButton) {
				return;
			}

			isEnableButton = true;

			SysTool.setKeyForGateway(FreshDeviceActivity.this, "", "");

			ViwaHandle.AddViwaIntoDevice(mGateWayID, 1);

			ViwaHandle.SetViwaAutoDetect(mGateWayID, true);

			handler.sendEmptyMessage(SHOW_DIALOG);

			// A daemon timer, so its thread does not keep the process alive.
			mTimer = new Timer(true);
			mTask = new task();
			mTimer.schedule(mTask, 0, 1000);
		}
	}

	class task extends TimerTask {
		@Override
		public void run() {
			mLampList = ViwaHandle.getLampInfoWithGateWayID(mGateWayID);
			handler.sendEmptyMessage(FRESH_TEXT);
			if (ScanTimoutCount > DETECT_TIME) {
				handler.sendEmptyMessage(STOP_DETETE);
			}
			ScanTimoutCount++;
		}
	}

	/**
	 * Polls the gateway's lamp list directly at most ten times, about one second apart, with
	 * auto-detect off, and updates the text on the UI thread after each read. The exit flag is
	 * checked after each read, so the last read is fetched but not shown.
	 */
	class FressDeviceThread extends Thread {
		@Override
		public void run() {
			super.run();
			ViwaHandle.SetViwaAutoDetect(mGateWayID, false);
			for(int i=0;i<10;i++){
				mLampList = ViwaHandle.getViwaListDirect(mGateWayID);
				if(isExitThread){
					break;
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setText();
					}
				});
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
			}
		}
	}
}
