/*
 * Shows a prompt as an activity whose texts depend on a numeric mode: the static value from
 * setMyIntent wins when it is not -1, otherwise the "lamp tip argv" intent extra is used. Either
 * button builds a result Intent carrying 43 for retry or 42 for cancel plus the mode, passes it to
 * the static callback from setCallBack, resets the static mode and showing flag and finishes.
 * Static fields keep the last instance so destroyTipActivity can close it from outside, and the
 * back key is swallowed.
 */
package com.pelletia.ledo.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import com.selmemex.nikkeiluxxus.R;
import com.pelletia.ledo.CustomInterface.ICallBack;
import com.pelletia.ledo.util.SysTool;

public class LampTipDialog extends Activity implements OnClickListener,
		OnCheckedChangeListener {
	/**
	 * Mode read from the launching intent; 0 when the extra is absent, -1 before onCreate runs.
	 */
	private int scanResult = -1;
	/**
	 * Static, so one callback serves every instance and stays registered until replaced.
	 */
	private static ICallBack interBack;
	private CheckBox checkBox;
	private TextView tip;
	private static Context context = null;
	/**
	 * -1 means no mode was set; any other value overrides scanResult both here in onCreate and in
	 * onClick.
	 */
	private static int myIntent = -1;
	private static boolean isShowing = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.scan_timeout);
		// Kept so the static destroyTipActivity can finish this instance; each later onCreate
		// replaces it.
		context = this;
		isShowing = true;
		checkBox = (CheckBox) findViewById(R.id.scan_detail_checkbox);
		checkBox.setOnCheckedChangeListener(this);
		tip = (TextView) findViewById(R.id.scan_detail_info_txt);
		Button mRetryBt = (Button) findViewById(R.id.retry);
		mRetryBt.setOnClickListener(this);
		Button mCancleBt = (Button) findViewById(R.id.cancle);
		mCancleBt.setOnClickListener(this);
		scanResult = getIntent().getIntExtra("lamp tip argv", 0);
		String gatewayID = getIntent().getStringExtra("GATEWAY");
		TextView tx = (TextView) findViewById(R.id.timeout_content);
		// With setMyIntent(49) and an extra of 48, this branch shows the wan prompt and the
		// checkbox stays hidden; modes missing from a switch keep the layout's own texts.
		if (LampTipDialog.myIntent != -1) {
			switch (LampTipDialog.myIntent) {
			case 40:
				mRetryBt.setText(R.string.ignore);
				tx.setText(R.string.no_network);
				mCancleBt.setText(R.string.quit);
				break;

			case 49:
				tx.setText(R.string.want_to_set_wan);
				mRetryBt.setText(R.string.yes);
				mCancleBt.setText(R.string.cancel);
				break;

			case 50:
				tx.setText(R.string.want_to_set_lan);
				mRetryBt.setText(R.string.yes);
				mCancleBt.setText(R.string.cancel);
				break;
			}
		} else {
			switch (scanResult) 
			{
			case 40:
				mRetryBt.setText(R.string.ignore);
				tx.setText(R.string.no_network);
				mCancleBt.setText(R.string.quit);
				break;
			case 44:
				tx.setText(R.string.no_gateway_and_retry);
				mRetryBt.setText(R.string.yes);
				break;
			case 45:
				tx.setText(R.string.no_viwa);
				break;
			case 46:
				tx.setText(R.string.no_network);
				break;
			case 47:
				tx.setText(R.string.switch_lan_get_gateway);
				break;
			case 48:
				// Only mode 48 reveals the checkbox, whose state then shows or hides the detail
				// text in onCheckedChanged.
				checkBox.setVisibility(View.VISIBLE);
				tip.setText(R.string.switch_wlan_detail_info);
				// gatewayID comes from the "GATEWAY" extra and fills the string's format argument.
				tx.setText(String.format(
						getString(R.string.switch_wlan_fail_rescan), gatewayID));
				mRetryBt.setText(R.string.yes);
				mCancleBt.setText(R.string.quit);
				break;
			case 49:
				tx.setText(R.string.want_to_set_wan);
				mRetryBt.setText(R.string.yes);
				mCancleBt.setText(R.string.cancel);
				break;
			case 50:
				tx.setText(R.string.want_to_set_lan);
				mRetryBt.setText(R.string.yes);
				mCancleBt.setText(R.string.cancel);
				break;
			case 51:
				mRetryBt.setText(R.string.yes);
				tx.setText(R.string.no_gateway_use_wan);
				break;
			case 52:
				tx.setText(String.format(
						getString(R.string.please_open_wlan_before_set_pwd),
						gatewayID));
				mRetryBt.setText(R.string.yes);
				mCancleBt.setText(R.string.quit);
				break;
			case 53:
				tx.setText(R.string.can_not_search_internet);
				mRetryBt.setText(R.string.yes);
				mCancleBt.setText(R.string.quit);
				break;
			case 55:
				tx.setText(R.string.have_network_not_connect);
				break;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// In mode 40, coming back with a network available closes the prompt without notifying the
		// callback.
		if (myIntent == 40) {
			if (SysTool.isHaveNetwork(this)) {
				LampTipDialog.myIntent = -1;
				LampTipDialog.isShowing = false;
				this.finish();
			}
		}
	}

	public static boolean isShowing() {
		return isShowing;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView.isChecked()) {
			tip.setVisibility(View.VISIBLE);
		} else {
			tip.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View view) {
		// Both buttons send the same mode key; only tip_result differs, 43 for retry and 42 for
		// cancel, so the callback can tell the choice apart.
		Intent mIntent = new Intent();
		switch (view.getId()) {
		case R.id.retry:
			mIntent.putExtra("tip_result", 43);
			if (LampTipDialog.myIntent != -1) {
				mIntent.putExtra("lampTip_Callback", LampTipDialog.myIntent);
			} else {
				mIntent.putExtra("lampTip_Callback", scanResult);
			}
			// With no registered callback the choice is dropped, but the activity still closes.
			if (interBack != null) {
				interBack.CallBack(mIntent);
			}
			// Resetting the statics before finishing means the next launch falls back to its
			// intent extra unless setMyIntent is called again.
			LampTipDialog.myIntent = -1;
			LampTipDialog.isShowing = false;
			this.finish();
			break;
		case R.id.cancle:
			mIntent.putExtra("tip_result", 42);
			if (LampTipDialog.myIntent != -1) {
				mIntent.putExtra("lampTip_Callback", LampTipDialog.myIntent);
			} else {
				mIntent.putExtra("lampTip_Callback", scanResult);
			}
			if (interBack != null) {
				interBack.CallBack(mIntent);
			}
			LampTipDialog.myIntent = -1;
			LampTipDialog.isShowing = false;
			this.finish();
			break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the mode extra from the intent this activity holds.
		getIntent().removeExtra("lamp tip argv");
	}

	public static void setMyIntent(int myIntent) {
		LampTipDialog.myIntent = myIntent;
	}

	/**
	 * Finishes the last created instance through the static context. It does nothing when no
	 * instance was created or it has already been closed here. isShowing is cleared here, by the two
	 * buttons and by the mode-40 close.
	 */
	public static void destroyTipActivity() {
		if (context != null) {
			LampTipDialog.isShowing = false;
			LampTipDialog.myIntent = -1;
			((Activity) context).finish();
			context = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Swallowing back leaves the buttons, the mode-40 network check and destroyTipActivity as
		// the ways this class closes itself.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	public static void setCallBack(ICallBack mInter) {
		interBack = mInter;
	}

}
