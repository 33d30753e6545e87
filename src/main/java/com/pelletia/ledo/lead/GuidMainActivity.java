/*
 * Welcome guide screen with three choices. Sync and Next open SyncConfigActivity and
 * FreshDeviceActivity with the gateway id. Skip, or releasing the back key, opens a confirmation
 * dialog; confirming calls ignoreCall. That callback logs a "guid_skip" event through
 * MobclickAgent unless debug mode is on, then ExitActivity calls the static inter callback, clears
 * the static context and finishes. inter is a public static field that other code sets, and it is
 * called with a null argument.
 */
package com.pelletia.ledo.lead;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selmemex.nikkeiluxxus.R;
import com.pelletia.ledo.CustomInterface;
import com.pelletia.ledo.util.SysTool;
import com.pelletia.ledo.util.UserEvent;
import com.umeng.analytics.MobclickAgent;

public class GuidMainActivity extends Activity implements View.OnClickListener {
	/**
	 * Static so other code can reach them. Each instance replaces ignoreCall with its own callback
	 * in onCreate, and inter is only read here.
	 */
	public static CustomInterface.ICallBack inter, ignoreCall;

	private String gatewayID = "";
	private static Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guid_main_view);

		context = this;

		SysTool.setTextFontStyle(this, (TextView) findViewById(R.id.titleShow),"AvenirNextLTPro-Bold.otf");

		gatewayID = getIntent().getStringExtra("GATEWAYID");
		Button skiBtn = (Button) findViewById(R.id.skip_btn);
		SysTool.setButtonFontStyle(this, skiBtn,"AvenirNextLTPro-Bold.otf");
		skiBtn.setOnClickListener(this);

		Button syncBtn = (Button) findViewById(R.id.sync_btn);
		SysTool.setButtonFontStyle(this, syncBtn,"AvenirNextLTPro-Bold.otf");
		syncBtn.setOnClickListener(this);

		Button nextBtn = (Button) findViewById(R.id.next_btn);
		SysTool.setButtonFontStyle(this, nextBtn,"AvenirNextLTPro-Bold.otf");
		nextBtn.setOnClickListener(this);
		ignoreCall = new IgnoreCall();

		SysTool.setTextFontStyle(this, (TextView) findViewById(R.id.welcome_use_ledo_box),"AvenirNextLTPro-Regular.otf");
		SysTool.setTextFontStyle(this, (TextView) findViewById(R.id.as_config_easy_use),"AvenirNextLTPro-Regular.otf");
		SysTool.setTextFontStyle(this, (TextView) findViewById(R.id.escape_explanation),"AvenirNextLTPro-Regular.otf");
		SysTool.setTextFontStyle(this, (TextView) findViewById(R.id.sync_explanation),"AvenirNextLTPro-Regular.otf");
		SysTool.setTextFontStyle(this, (TextView) findViewById(R.id.next_explanation),"AvenirNextLTPro-Regular.otf");

	}

	@Override
	protected void onDestroy() {
		// Clears the static callback only if it still belongs to this instance, so a newer
		// instance's callback survives when an older instance is destroyed.
		if (ignoreCall instanceof IgnoreCall && ((IgnoreCall) ignoreCall).owner() == this) {
			ignoreCall = null;
		}
		super.onDestroy();
	}

	private void ExitActivity() {
		if (inter != null) {
			inter.CallBack((Object) null);
		}
		context = null;
		GuidMainActivity.this.finish();
	}

	@Override
	public void onClick(View view) {
		Intent setIntent;
		switch (view.getId()) {
		case R.id.skip_btn:
			createIgnoreDialog();
			break;
		case R.id.sync_btn:
			setIntent = new Intent();
			setIntent.putExtra("GATEWAYID", gatewayID);
			setIntent.setClass(this, SyncConfigActivity.class);
			startActivity(setIntent);
			break;
		case R.id.next_btn:
			setIntent = new Intent();
			setIntent.putExtra("GATEWAYID", gatewayID);
			setIntent.setClass(this, FreshDeviceActivity.class);
			startActivity(setIntent);
			break;
		}
	}

	class IgnoreCall implements CustomInterface.ICallBack {
		private static final long serialVersionUID = 1L;

		/**
		 * Returns the enclosing activity, which onDestroy compares against this to test ownership.
		 */
		private GuidMainActivity owner() {
			return GuidMainActivity.this;
		}

		@Override
		public void CallBack(Object... object) {
			
			if(!UserEvent.EVENT_DEBUG_MODE){
				MobclickAgent.onEvent(GuidMainActivity.this, "guid_skip");
			}
			ExitActivity();
		}
	}

	private void createIgnoreDialog() {
		// Uses the static context, so the dialog is attached to the latest instance.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.tips));
		builder.setMessage(R.string.use_wlan_please_set_pwd);
		builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ignoreCall.CallBack();
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.create();
		builder.setCancelable(false);
		// show() builds the dialog again from the builder, so setCancelable(false) still applies
		// even though it comes after create(). The dialog closes only through its buttons.
		builder.show();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Both back events are consumed, so the default back handling never finishes the screen.
		// The dialog opens only on ACTION_UP, so one press opens one dialog.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				createIgnoreDialog();
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	public static void destroyActivity() {
		if (context != null) {
			((Activity) context).finish();
			context = null;
		}
	}
}
