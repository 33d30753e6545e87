/*
 * Shows one smart plug, or its entry in a group or scene, and lets the user switch it and set a
 * switch-over delay on a seek bar. Taps and seek-bar releases put a command in dataBuf and start
 * setThread, which sends it through ViwaHandle off the main thread and posts outcomes to handler
 * for UI work. Initial state comes from the LAMP_DATA_INFO extra or, in light model on the extra
 * network, from startThread polling the gateway; later state arrives through the
 * lightserver.viwa.update broadcast. On exit, saveSceneSetConfig returns or stores confirmed
 * values, and onDestroy reports the status through callBack.
 */
package com.pelletia.ledo.viwa.plug;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selmemex.nikkeiluxxus.R;
import com.pelletia.ledo.CustomInterface;
import com.pelletia.ledo.timetask.TimeTaskListActivity;
import com.pelletia.ledo.util.Parameter;
import com.pelletia.ledo.util.SysTool;
import com.pelletia.ledo.util.UserEvent;
import com.pelletia.ledo.widget.CustomToast;
import com.pelletia.ledo.widget.LampProgressDialog;
import com.pelletia.viwa.LightReciver;
import com.pelletia.viwa.PlugInfo;
import com.pelletia.viwa.ViwaHandle;
import com.pelletia.viwa.ViwaLib;
import com.pelletia.viwa.provider.LampGroupManager;
import com.pelletia.viwa.provider.PlugDataInfo;
import com.pelletia.viwa.provider.ViwaManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

@SuppressLint("HandlerLeak")
public class PlugActivity extends Activity implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener {
	/**
	 * Busy dialog, shown only while startThread polls the gateway; INIT_PLUG_STATE,
	 * DEFAULT_VIWA_ERROR or onDestroy dismisses it.
	 */
	private AlertDialog mProgressDialog;
	private ImageView plugStatuView;
	private ImageButton renameBtn;
	/**
	 * Static hook set from outside; onDestroy calls it with type 21, the first plug ID and
	 * currentPlugStatus.
	 */
	public static CustomInterface.ICallBack callBack;
	private ImageButton returnBtn;
	private TextView plugTitle;
	/**
	 * Mode string from the DRAG_MODEL extra; it is compared with "group model", "scene model" and
	 * "light model" to pick the title, the controls, the loading path and what is saved on exit.
	 */
	private String model;
	private PlugDataInfo plugDataInfo;
	/**
	 * Last status and delay confirmed by a zero result in savePlugDataInfoById; -1 means none yet,
	 * and saveSceneSetConfig then falls back to the extra's value or to 0.
	 */
	private int currentPlugStatus = -1;
	private int currentPlugDelay = -1;
	/**
	 * Read from the extras only in group model; saveSceneSetConfig passes it to LampGroupManager.
	 */
	private int groupID = 0;
	private TextView mView;
	/**
	 * Largest delay the seek bar mapping accepts; a delay of 180 maps to progress (180 - 60) / 15
	 * + 20 = 28.
	 */
	private int MAX_DELAY = 180;
	/**
	 * Shown on/off state; it picks the lamp image and the close/open wording, and it is the state
	 * sent along with a delay.
	 */
	private boolean plugStat = false;
	private String mGateWayID;

	/**
	 * Delay shown in the tip and sent on seek-bar release; it stays -3 only until the first value
	 * is set.
	 */
	private int currentDelay = -3;
	// pending command: -3 none, -2 switch off, -1 switch on, otherwise a delay
	private int dataBuf = -3;
	/**
	 * True while a setThread drains dataBuf; a second thread started meanwhile returns at once,
	 * and the running loop sends the newer command.
	 */
	private boolean isLockThread = false;

	private LinearLayout titleBar1;
	private RelativeLayout titleBar;

	private SeekBar delaySeekBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plug_layout);

		returnBtn = (ImageButton) findViewById(R.id.plug_return);

		returnBtn.setOnClickListener(this);

		plugTitle = (TextView) findViewById(R.id.plug_title);

		delaySeekBar = (SeekBar) findViewById(R.id.single_plug_seekbar);
		delaySeekBar.setOnSeekBarChangeListener(this);

		renameBtn = (ImageButton) findViewById(R.id.plug_rename);
		renameBtn.setOnClickListener(this);
		
		mView = (TextView) findViewById(R.id.delay_show);
		mView.setTextColor(Color.parseColor(TEXT_COLOR));
		

		plugStatuView = (ImageView) findViewById(R.id.plug_status_view);
		plugStatuView.setOnClickListener(this);

		mGateWayID = SysTool.getCurrentGatewayID(this);

		Bundle bundle = getIntent().getExtras();

		titleBar = (RelativeLayout) findViewById(R.id.title_bar_linear);
		titleBar1 = (LinearLayout) findViewById(R.id.title_bar_linear1);

		// Both title bars are hidden when IS_SUPER_PLUG is set.
		if (bundle.getBoolean(Parameter.IS_SUPER_PLUG, false)) {
			titleBar.setVisibility(View.GONE);
			titleBar1.setVisibility(View.GONE);
		}

		model = bundle.getString(Parameter.DRAG_MODEL);
		// The first entry of this list is the plug ID used for the title, the state queries and
		// the saved records; the timer screen gets the whole list.
		mViwaList = bundle.getStringArrayList("viwaid_list");
		plugDataInfo = (PlugDataInfo) bundle
				.getSerializable(Parameter.LAMP_DATA_INFO);

		// Group model hides rename and uses the group name as title; the other models use the
		// stored name of the first plug.
		if (model.equals("group model")) {
			renameBtn.setVisibility(View.GONE);
			groupID = bundle.getInt(Parameter.GROUP_ID);
			plugTitle.setText(bundle.getString(Parameter.GROUP_NAME));
		} else {

			plugTitle.setText(ViwaManager.getViwaNameWithID(this,
					mViwaList.get(0)));
		}

		ImageButton mTimeSet = (ImageButton) findViewById(R.id.timer_button);
		// Opens the timer task list for this gateway and mode, with the plug ID list and, in group
		// model, the shown group name.
		mTimeSet.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent mintent = new Intent();
				mintent.putExtra("GATEWAY_ID", mGateWayID);
				mintent.putExtra(Parameter.TIME_TASK_MODE, model);
				if (model.equals("group model")) {
					mintent.putExtra(Parameter.GROUP_NAME, plugTitle.getText()
							.toString());
				}

				mintent.putExtra("VIWA_LIST", mViwaList);

				mintent.setClass(PlugActivity.this,
						TimeTaskListActivity.class);

				startActivity(mintent);

			}
		});

		// Scene model hides the timer and delay tip and never registers the update receiver;
		// haveListen records the registration so that onDestroy unregisters only what was
		// registered.
		if (model.equals("scene model")) {
			mTimeSet.setVisibility(View.GONE);
			mView.setVisibility(View.GONE);
		} else {
			haveListen = true;
			IntentFilter filter = new IntentFilter();
			filter.addAction("lightserver.viwa.update");
			registerReceiver(mScanListener, filter);
		}

		mProgressDialog = LampProgressDialog.create(this, getResources()
				.getString(R.string.getting_plug_state));

		// Light model on the extra network loads state from the gateway with startThread behind
		// the dialog; otherwise the passed PlugDataInfo, if there is one, fills the UI.
		if (model.equals("light model")
				&& ViwaLib.ViwaGetNetMode() == Parameter.ExtraNetModel) {
			mProgressDialog.show();
			startThread sThread = new startThread();
			sThread.start();
		} else {
			if (plugDataInfo != null) {
				Log.d("qjp",
						"-------id:" + plugDataInfo.getViwaid() + " delay:"
								+ plugDataInfo.getDelay() + " status:"
								+ plugDataInfo.getPstate());

				// A delay from 1 to MAX_DELAY counts as pending and shows the tip; any other delay
				// resets the seek bar to 0 and clears the tip.
				if (plugDataInfo.getDelay() > 0
						&& plugDataInfo.getDelay() <= MAX_DELAY) {
					// Turns the delay into an int by way of its decimal string.
					currentDelay = Integer
							.parseInt(new StringBuilder(
									String.valueOf(plugDataInfo.getDelay()))
									.toString());
					// setDateUI may fire onProgressChanged, which rewrites the tip; the setText
					// below then replaces that text.
					setDateUI(currentDelay);
					if (plugDataInfo.getPstate() == 1) {
						plugStat = true;
						mView.setText(String.format(getBaseContext()
								.getResources().getString(R.string.plug_show),
								plugDataInfo.getDelay(), getBaseContext()
										.getResources().getString(
												R.string.plug_close)));
					} else {
						plugStat = false;
						mView.setText(String.format(getBaseContext()
								.getResources().getString(R.string.plug_show),
								plugDataInfo.getDelay(), getBaseContext()
										.getResources().getString(
												R.string.plug_open)));
					}
					mView.invalidate();
				} else {
					currentDelay = 0;
					setDateUI(currentDelay);
					if (plugDataInfo.getPstate() == 1) {
						plugStat = true;
					} else {
						plugStat = false;
					}
					mView.setText("");
					mView.invalidate();
				}

				if (plugStat) {
					plugStatuView.setBackgroundResource(R.drawable.white_lamp_on);
				} else {
					plugStatuView.setBackgroundResource(R.drawable.white_lamp_off);
				}

			}
		}

		// On the intranet, auto-detect is turned on here, and onDestroy turns it off again.
		if (ViwaLib.ViwaGetNetMode() == Parameter.IntraNetModel) {
			ViwaHandle.SetViwaAutoDetect(mGateWayID, true);
		}

		// dataBuf is still -3 here, so this thread skips its loop and only takes and releases the
		// lock.
		new setThread().start();

	}

	/**
	 * Message codes for handler; setThread also posts a raw ViwaHandle result as a code, so a
	 * result of 4 lands in NETWORK_EXCEPTION.
	 */
	private static final int SET_WIFI_ERROR = 3;
	private static final int NETWORK_EXCEPTION = 4;
	private static final int DIYT_VIWA_STATE_REPORT_ACTION = 5;
	private static final int INIT_PLUG_STATE = 6;
	private static final int DEFAULT_VIWA_ERROR = 7;
	/**
	 * Set on a network exception; onDestroy then broadcasts switch.net.mode when in extra-network
	 * mode.
	 */
	private boolean fressDevListForNetworkException = false;

	/**
	 * Created along with the activity, so it runs on the main looper; the worker threads make
	 * every view change through it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SET_WIFI_ERROR:
				// Skips the key dialog if SysTool already flags one as shown.
				if (!SysTool.showPwdDialog) {
					SysTool.showSetKeyDialog(PlugActivity.this, mGateWayID,
							false, false, false, false);
				}
				break;
			case NETWORK_EXCEPTION:
				CustomToast.showToast(PlugActivity.this, R.string.net_exception,
						3 * 1000);
				fressDevListForNetworkException = true;
				break;
			// arg1 carries the delay that setThread just had confirmed; the wording is close while
			// the plug is on and open while it is off.
			case DIYT_VIWA_STATE_REPORT_ACTION:
				String msg1 = null;
				if (plugStat) {

					msg1 = getBaseContext().getResources().getString(
							R.string.plug_close);
					mView.setText(String.format(getBaseContext().getResources()
							.getString(R.string.plug_show), msg.arg1, msg1));
				} else {

					msg1 = getBaseContext().getResources().getString(
							R.string.plug_open);
					mView.setText(String.format(getBaseContext().getResources()
							.getString(R.string.plug_show), msg.arg1, msg1));
				}
				mView.invalidate();

				break;
			// Sent 2 s after startThread finds the gateway's plug list; it reads the first plug's
			// state and turns back on the auto-detect that startThread turned off.
			case INIT_PLUG_STATE:
				if (mProgressDialog != null) {
					if (mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
				}
				updatePlugState(ViwaHandle.getPlugState(mGateWayID,
						mViwaList.get(0)));

				ViwaHandle.SetViwaAutoDetect(mGateWayID, true);

				break;
			// Reached when all of startThread's checks fail: it warns the user, asks for a network
			// switch on the extra network and closes the screen.
			case DEFAULT_VIWA_ERROR:
				if (mProgressDialog != null) {
					if (mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
				}
				Toast.makeText(
						getBaseContext(),
						getBaseContext().getResources().getString(
								R.string.get_plug_error), 3000).show();

				if (ViwaLib.ViwaGetNetMode() == Parameter.ExtraNetModel) {
					Intent intent = new Intent("switch.net.mode");
					sendBroadcast(intent);
				}

				finish();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.plug_return:
			// Saves or returns the configuration before finishing.
			saveSceneSetConfig();
			finish();
			break;
		case R.id.plug_rename:
			SysTool.showRenameDialog(this, mGateWayID, mViwaList.get(0),
					plugTitle);
			break;

		case R.id.plug_status_view:

			// A tap flips the shown state and drops any delay, then leaves the command in dataBuf
			// for setThread. The tip is emptied after setDateUI, which may have rewritten it.
			if (plugStat) {
				dataBuf = -2;
				plugStatuView.setBackgroundResource(R.drawable.white_lamp_off);
				plugStat = false;
				currentDelay = 0;
				setDateUI(currentDelay);
				mView.setText("");
			} else {
				dataBuf = -1;
				plugStatuView.setBackgroundResource(R.drawable.white_lamp_on);
				plugStat = true;
				currentDelay = 0;
				setDateUI(currentDelay);
				mView.setText("");
			}

			if(!UserEvent.EVENT_DEBUG_MODE){
				if (ViwaLib.ViwaGetNetMode() == Parameter.IntraNetModel) {
					MobclickAgent.onEvent(this, "plug_lan_switch_control");
				} else {
					MobclickAgent.onEvent(this, "plug_wlan_switch_control");
				}
			}

			// Starts a sender; if one is already looping, this one returns and the running loop
			// sends the new dataBuf.
			new setThread().start();

			break;
		}

	}

	/**
	 * Tip for currentDelay, with close wording while on and open wording while off.
	 */
	private void setTipUI() {
		if (plugStat) {
			mView.setText(String.format(
					getBaseContext().getResources().getString(
							R.string.plug_show), currentDelay, getBaseContext()
							.getResources().getString(R.string.plug_close)));
		} else {
			mView.setText(String.format(
					getBaseContext().getResources().getString(
							R.string.plug_show), currentDelay, getBaseContext()
							.getResources().getString(R.string.plug_open)));
		}

	}

	/**
	 * Only a zero result counts. It records the confirmed delay and status, and in light model it
	 * writes a type 21 record under the plug's current name with the electric type of the passed
	 * extra. Both setThread and updatePlugState call it.
	 */
	private void savePlugDataInfoById(int result, String gwID,
			ArrayList<String> viwalist, int delay, int status) {
		if (result == 0) {
			currentPlugDelay = delay;
			currentPlugStatus = status;
			if (model.equals("light model")) {
				PlugDataInfo mPlugDataInfo = new PlugDataInfo();
				mPlugDataInfo.setViwaid(viwalist.get(0));
				mPlugDataInfo.setViwatype(21);
				mPlugDataInfo.setDelay(delay);
				mPlugDataInfo.setElectricType(plugDataInfo.getElectricType());
				// Any nonzero status is stored as 1.
				mPlugDataInfo.setPstate(status == 0 ? 0L : 1L);

				ViwaManager.updateViwaNameOrAdd(this, gwID, viwalist.get(0),
						ViwaManager.getViwaNameWithID(this, viwalist.get(0)),
						mPlugDataInfo, 21);
			}
		}
	}

	private boolean haveListen = false;
	private ArrayList<String> mViwaList = null;

	private final String TEXT_COLOR = "#ffa500";

	/**
	 * Each update broadcast re-reads the first plug's state and refreshes the UI when the gateway
	 * returns one.
	 */
	private LightReciver mScanListener = new LightReciver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("lightserver.viwa.update")) {
				PlugInfo mInfo = ViwaHandle.getPlugState(mGateWayID,
						mViwaList.get(0));
				if (mInfo != null) {
					updatePlugState(mInfo);
				}
			}

		}
	};

	/**
	 * Applies a state reported by the gateway. It records the state as confirmed by passing result
	 * 0, then sets the image, seek bar and tip. Example: state 1 with delay 30 shows on, progress
	 * 14 and the close tip; a delay of 0 or one above 180 clears the tip and sets the bar to 0.
	 */
	private void updatePlugState(PlugInfo info) {
		if (info != null) {
			Log.d("qjp", "----delay:" + info.getPlugDelay() + " status:"
					+ info.getPlugState());

			ArrayList<String> mlist = new ArrayList<String>();
			mlist.add(info.getViwaID());
			// Delay and state pass through their string forms to become ints.
			savePlugDataInfoById(0, mGateWayID, mlist,
					Integer.parseInt(info.getPlugDelay().toString()),
					Integer.parseInt(info.getPlugState().toString()));

			if (info.getPlugState().longValue() == 1L) {
				plugStat = true;
				plugStatuView.setBackgroundResource(R.drawable.white_lamp_on);
				if (info.getPlugDelay() > 0
						&& info.getPlugDelay() <= MAX_DELAY) {

					currentDelay = Integer.parseInt(info.getPlugDelay()
							.toString());
					setDateUI(currentDelay);

					mView.setText(String.format(getBaseContext().getResources()
							.getString(R.string.plug_show), currentDelay,
							getBaseContext().getResources().getString(
									R.string.plug_close)));
					mView.invalidate();
				} else {
					currentDelay = 0;
					setDateUI(currentDelay);

					mView.setText("");
				}

			} else {
				plugStat = false;
				plugStatuView.setBackgroundResource(R.drawable.white_lamp_off);
				if (info.getPlugDelay() > 0
						&& info.getPlugDelay() <= MAX_DELAY) {

					currentDelay = Integer.parseInt(info.getPlugDelay()
							.toString());
					setDateUI(currentDelay);
					mView.setText(String.format(getBaseContext().getResources()
							.getString(R.string.plug_show),
							info.getPlugDelay(), getBaseContext()
									.getResources().getString(
											R.string.plug_open)));
					mView.invalidate();
				} else {
					currentDelay = 0;
					setDateUI(currentDelay);
					mView.setText("");
				}

			}
		}

	}

	// seek bar steps: 1 up to 10, 5 up to 60, 15 above
	private void setDateUI(int delay) {
		// Values outside 0..MAX_DELAY leave the bar unchanged. Example: 30 gives (30 - 10) / 5 +
		// 10 = 14; 37 gives 15 by integer division, which reads back as 35.
		if (delay >= 0 && delay <= MAX_DELAY) {
			int mProgress = 0;
			if (delay <= 10) {
				mProgress = delay;
			} else if (delay <= 60) {
				mProgress = (delay - 10) / 5 + 10;
			} else {
				mProgress = (delay - 60) / 15 + 20;
			}

			delaySeekBar.setProgress(mProgress);
		}

	}

	/**
	 * Scene model hands the values back with setResult, group model writes them to the group
	 * record, and light model saves nothing here. A confirmed value wins, then the extra's value,
	 * then 0.
	 */
	private void saveSceneSetConfig() {
		if (model.equals("scene model")) {
			PlugDataInfo info = new PlugDataInfo();
			info.setViwatype(21);
			info.setViwaid(mViwaList.get(0));

			if (plugDataInfo != null) {
				info.setDelay(currentPlugDelay == -1 ? plugDataInfo.getDelay()
						: currentPlugDelay);
				info.setPstate(currentPlugStatus == -1 ? plugDataInfo
						.getPstate() : currentPlugStatus);
			} else {
				info.setDelay(currentPlugDelay == -1 ? 0 : currentPlugDelay);
				info.setPstate(currentPlugStatus == -1 ? 0 : currentPlugStatus);
			}

			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putSerializable(Parameter.LAMP_DATA_INFO, info);
			intent.putExtras(bundle);
			// Both exit paths call this before the activity finishes, because a result set after
			// finish is not delivered.
			setResult(Activity.RESULT_OK, intent);
		} else if (model.equals("group model")) {
			PlugDataInfo info = new PlugDataInfo();
			info.setViwatype(21);
			info.setViwaid(mViwaList.get(0));

			if (plugDataInfo != null) {
				info.setDelay(currentPlugDelay == -1 ? plugDataInfo.getDelay()
						: currentPlugDelay);
				info.setPstate(currentPlugStatus == -1 ? plugDataInfo
						.getPstate() : currentPlugStatus);
			} else {
				info.setDelay(currentPlugDelay == -1 ? 0 : currentPlugDelay);
				info.setPstate(currentPlugStatus == -1 ? 0 : currentPlugStatus);
			}

			LampGroupManager.updataLampGroup(this, groupID, info,
					21);

		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is caught before the default handling, so the configuration is saved before the
		// activity finishes.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			Log.d("qjp", "----------------plugActivity onKeyback");
			saveSceneSetConfig();
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops pending messages, such as a delayed INIT_PLUG_STATE or DEFAULT_VIWA_ERROR, so that
		// they don't act on a destroyed activity.
		handler.removeCallbacksAndMessages(null);
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		ViwaHandle.SetViwaAutoDetect(mGateWayID, false);
		// Unregisters only when onCreate registered the receiver, because unregistering an unknown
		// receiver throws.
		if (haveListen) {
			unregisterReceiver(mScanListener);
		}

		// The reported status is -1 if no command or update was confirmed.
		if (callBack != null) {
			Log.d("qjp", "----------" + mViwaList.get(0)
					+ " currentPlugStatus:" + currentPlugStatus);
			callBack.CallBack(21, mViwaList.get(0),
					currentPlugStatus);
		}

		if (fressDevListForNetworkException) {

			if (ViwaLib.ViwaGetNetMode() == Parameter.ExtraNetModel) {
				Intent intent = new Intent("switch.net.mode");
				sendBroadcast(intent);
			}

		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

		// Reverses setDateUI: progress 14 gives (14 - 10) * 5 + 10 = 30, and 28 gives (28 - 20) *
		// 15 + 60 = 180. Only the tip changes while dragging; nothing is sent.
		if (seekBar.getProgress() <= 10) {
			currentDelay = seekBar.getProgress();
		} else if (seekBar.getProgress() <= 20) {
			currentDelay = (seekBar.getProgress() - 10) * 5 + 10;
		} else {
			currentDelay = (seekBar.getProgress() - 20) * 15 + 60;
		}
		setTipUI();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Same mapping as onProgressChanged; on release the delay becomes the pending command and
		// a sender starts.
		if (seekBar.getProgress() <= 10) {
			currentDelay = seekBar.getProgress();
		} else if (seekBar.getProgress() <= 20) {
			currentDelay = (seekBar.getProgress() - 10) * 5 + 10;
		} else {
			currentDelay = (seekBar.getProgress() - 20) * 15 + 60;
		}
		if(!UserEvent.EVENT_DEBUG_MODE){
			if (ViwaLib.ViwaGetNetMode() == Parameter.IntraNetModel) {
				MobclickAgent.onEvent(this, "plug_lan_delay_control");
			} else {
				MobclickAgent.onEvent(this, "plug_wlan_delay_control");
			}
		}
		
		dataBuf = currentDelay;
		setTipUI();
		new setThread().start();
	}

	/**
	 * Sends queued commands one at a time off the main thread; dataBuf and isLockThread are plain
	 * fields shared with the main thread.
	 */
	class setThread extends Thread {

		@Override
		public void run() {
			super.run();
			if (isLockThread) {
				return;
			} else {
				isLockThread = true;

				// Each pass copies dataBuf into cmd, so a value written during the request is kept
				// for the next pass.
				while (dataBuf != -3) {
					int result;
					int cmd = dataBuf;
					switch (cmd) {
					case -2:
						// Off and on both send delay 0, with state 0 or 1.
						result = ViwaHandle.setViwaState(mGateWayID, SysTool
								.getPlugArrayList(mGateWayID, mViwaList, 0, 0));
						savePlugDataInfoById(result, mGateWayID, mViwaList, 0,
								0);
						break;
					case -1:
						result = ViwaHandle.setViwaState(mGateWayID, SysTool
								.getPlugArrayList(mGateWayID, mViwaList, 0, 1));
						savePlugDataInfoById(result, mGateWayID, mViwaList, 0,
								1);
						break;
					default:
						// The plug keeps its current state; the delay says when it switches over,
						// as the plug_close/plug_open wording in the tip tells.
						result = ViwaHandle.setViwaState(mGateWayID, SysTool
								.getPlugArrayList(mGateWayID, mViwaList,
										cmd, plugStat ? 1 : 0));
						// Stores the current state together with the delay.
						savePlugDataInfoById(result, mGateWayID, mViwaList,
								cmd, plugStat ? 1 : 0);
						// A confirmed delay posts its value so that the tip shows it.
						if (result == 0) {
							Message msg = new Message();
							msg.what = DIYT_VIWA_STATE_REPORT_ACTION;
							msg.arg1 = cmd;

							handler.sendMessage(msg);
							if (dataBuf == cmd) {
								dataBuf = -3;
							}
						}

						break;
					}

					// Clears the command unless a new one was set during the request, so the loop
					// ends unless a new one is set during the sleep below.
					if (dataBuf == cmd) {
						dataBuf = -3;
					}

					// Result 3 resets the gateway key from the stored default. If that succeeds,
					// the same command is queued again unless a newer one is pending; otherwise
					// the key dialog is requested.
					if (result == 3) {
						long mKey = SysTool.getKeyFromDefaultGateway(
								PlugActivity.this, mGateWayID);
						int key = SysTool.setKeyForGateway(PlugActivity.this,
								mGateWayID, String.valueOf(mKey));

						if (key == 0) {
							if (dataBuf == -3) {
								dataBuf = cmd;
							}
						} else {
							if(!UserEvent.EVENT_DEBUG_MODE){
								if (mKey == 0) {
									MobclickAgent.onEvent(PlugActivity.this,
											"PWDDEBUG_SetLampState_NOPWD");
								} else {
									MobclickAgent.onEvent(PlugActivity.this,
											"PWDDEBUG_SetLampState_HASPWD");
								}
							}
							handler.sendEmptyMessage(SET_WIFI_ERROR);
						}
					} else {

						// Any other result is posted as a handler message code; 0 matches no case.
						handler.sendEmptyMessage(result);
					}
					try {
						// 200 ms pause between passes; a command set in the meantime is sent on
						// the next pass.
						Thread.sleep(2 * 100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// Released only once dataBuf reads -3 at the loop check.
				isLockThread = false;
			}
		}

	}

	/**
	 * Checks up to 3 times, 200 ms apart, whether the gateway has its plug list, with auto-detect
	 * off in the meantime. Success posts INIT_PLUG_STATE and failure posts DEFAULT_VIWA_ERROR,
	 * each 2 s later.
	 */
	class startThread extends Thread {

		@Override
		public void run() {

			super.run();
			int retry = 3;
			ViwaHandle.SetViwaAutoDetect(mGateWayID, false);

			while (retry > 0) {
				retry--;
				if (ViwaHandle.isHaveViwaListWithID(mGateWayID)) {
					handler.sendEmptyMessageDelayed(INIT_PLUG_STATE, 2000);
					return;
				} else {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

			}

			handler.sendEmptyMessageDelayed(DEFAULT_VIWA_ERROR, 2000);
		}

	}

}
