/*
 * Shows the first add-device tip screen and passes the gateway id from its intent ("GATEWAYID") on
 * to FreshDeviceActivity. A static reference to the current instance lets other screens close it
 * through destroyActivity. The return button and the back key clear that reference before
 * finishing, so destroyActivity does not finish an activity that is already closed.
 */
package com.pelletia.ledo.lead;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selmemex.nikkeiluxxus.R;
import com.pelletia.ledo.util.SysTool;

public class AddDeviceActivity extends Activity {

	/**
	 * Holds the most recent instance for destroyActivity; it is cleared whenever this screen
	 * closes itself.
	 */
	private static Context context;
	private String gatewayID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_device_tip_view);
		
		SysTool.setTextFontStyle(this, (TextView) findViewById(R.id.titleShow),"AvenirNextLTPro-Bold.otf");

		context = this;
		gatewayID = getIntent().getStringExtra("GATEWAYID");

		Button nextBtn = (Button) findViewById(R.id.next_btn);
		nextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("GATEWAYID", gatewayID);
				intent.setClass(AddDeviceActivity.this, FreshDeviceActivity.class);
				startActivity(intent);
			}
		});

		ImageButton returnBtn = (ImageButton) findViewById(R.id.add_device_return);
		returnBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				context = null;
				AddDeviceActivity.this.finish();
			}
		});
	}
	
	/**
	 * Any back-key event, down or up, finishes the screen. The event is still passed to super,
	 * whose default back handling also ends it.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
			context = null;
			AddDeviceActivity.this.finish();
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
