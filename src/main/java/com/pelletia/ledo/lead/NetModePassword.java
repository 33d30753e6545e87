/*
 * An activity that takes a six-digit password typed twice and, when the checkbox is checked,
 * writes it to the gateway named by the "GATEWAYID" extra on a background thread. The thread and
 * the buttons never touch the views directly; they post integer codes to `handler`, which runs on
 * the main thread, shows toasts and opens or closes the progress dialog. Code 5 opens a dialog and
 * code 7 swaps in a second one. Code 0, sent 20 seconds after a successful write, stores the key,
 * calls the static `guidInter` callback and finishes. The static `context` lets `destroyActivity`
 * finish the live instance from elsewhere.
 */
package com.pelletia.ledo.lead;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selmemex.nikkeiluxxus.R;
import com.pelletia.ledo.CustomInterface;
import com.pelletia.ledo.util.SysTool;
import com.pelletia.ledo.util.UserEvent;
import com.pelletia.ledo.widget.CustomToast;
import com.pelletia.ledo.widget.LampProgressDialog;
import com.pelletia.viwa.ViwaHandle;
import com.umeng.analytics.MobclickAgent;

public class NetModePassword extends Activity implements CompoundButton.OnCheckedChangeListener{
	private EditText input1;
	private EditText input2;
	private CheckBox netCheckBox;
	/**
	 * Called without a null check on the success and skip paths, so it must be assigned before
	 * this activity's buttons are used.
	 */
	public static CustomInterface.ICallBack guidInter;

	/**
	 * Results of `checkInputFormat`, tested in that method's order: empty, wrong length, mismatch,
	 * otherwise right.
	 */
	private  final int RIGHT_FORMAT = 0;
	private  final int LENGTH_ERROR = 1;
	private  final int LENGTH_EMPTY = 2;
	private  final int NOT_EQUAL = 3;
	/**
	 * Every finish path in this class clears this, so `destroyActivity` only acts on an instance
	 * that is still open.
	 */
	private static Context context;
	private String mGateWayID;

	private AlertDialog mProgressDialog;
	/**
	 * Set while a `SetPasswdThread` runs, so a second thread started during that time skips its
	 * whole body.
	 */
	private boolean isRuning = false;
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			// Codes 5 and 7 open a dialog, so they must not close one first. Every other code ends
			// the wait and closes any dialog that is showing.
			if (msg.what != 5 && msg.what != 7 && mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			switch(msg.what){
			case 0:
				if(netCheckBox.isChecked()){
					CustomToast.showToast(getBaseContext(),getResources().getString(R.string.passwd_success),3000);
					SysTool.setKeyFromDefaultGateway(NetModePassword.this,mGateWayID, input1.getText().toString());
					// Parsing cannot fail here, because input is limited to six digits and checked
					// before sending. A leading zero is lost in the number, e.g. "012345" becomes
					// 12345.
					ViwaHandle.setPasswordIntoDevice(mGateWayID, Long.parseLong(input1.getText().toString()), 0);
				}
				guidInter.CallBack((Object) null);
				context = null;
				NetModePassword.this.finish();
				break;
			case 1:
				CustomToast.showToast(getBaseContext(),getResources().getString(R.string.viwa_busy),3000);
				break;
			case 2:
				CustomToast.showToast(getBaseContext(),getResources().getString(R.string.viwa_error),3000); 
				break;
			case 3:
				CustomToast.showToast(getBaseContext(),getResources().getString(R.string.viwa_check_error),3000); 
				break;
			case 4:
				CustomToast.showToast(getBaseContext(),getResources().getString(R.string.viwa_network_error),3000);
				break;
			case 5:
				//显示设置密码提示对话框
				mProgressDialog = LampProgressDialog.create(NetModePassword.this, getResources().getString(R.string.setting_password));
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
				break;
			case 6:
				CustomToast.showToast(getBaseContext(),getResources().getString(R.string.viwa_undefine_error),3000);
				break;
			case 7:
				// Replaces the dialog from code 5 with one that cannot be cancelled. It stays up
				// until the delayed code 0 arrives and the dismiss at the top of this method
				// closes it.
				if ((mProgressDialog != null) && mProgressDialog.isShowing()) {
					mProgressDialog.setCancelable(true);
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				mProgressDialog = LampProgressDialog.create(NetModePassword.this, getResources().getString(R.string.restart_gateway_now));
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
			default:
				break;
			} 
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guid_netmode_password);
		context = this;
		SysTool.setTextFontStyle(this,(TextView)findViewById(R.id.titleShow),"AvenirNextLTPro-Bold.otf");
		
		mGateWayID = getIntent().getStringExtra("GATEWAYID");
		
		input1 = (EditText) findViewById(R.id.guid_password_input1);
		// The six-character limit and the digits-only key listener keep the text parsable by
		// `Long.parseLong` later on.
		input1.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
		input1.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
		input2 = (EditText) findViewById(R.id.guid_password_input2);
		input2.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
		input2.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
		netCheckBox = (CheckBox)findViewById(R.id.support_internet_mode_check);
		// The listener is registered before `setChecked`, so that call goes through
		// `onCheckedChanged` like a user tap.
		netCheckBox.setOnCheckedChangeListener(this);
		netCheckBox.setChecked(true);
		
		Button netBtn = (Button) findViewById(R.id.netmode_finish_btn);
		SysTool.setButtonFontStyle(this,netBtn,"AvenirNextLTPro-Bold.otf");
		netBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch (checkInputFormat()) {
				case RIGHT_FORMAT:
					if (netCheckBox.isChecked() == false) {//关闭联网
						handler.sendEmptyMessage(0);
						return;
					}
					// The dialog is requested before the thread starts, so it is queued ahead of
					// any result code the thread sends.
					handler.sendEmptyMessage(5);
					// "000000" is the old password the thread authenticates with before writing
					// the new one.
					SetPasswdThread mThread = new SetPasswdThread(input1.getText().toString(),"000000");
					mThread.start();
					
					break;
				case LENGTH_EMPTY:
					CustomToast.showToast(getBaseContext(),getResources().getString(R.string.input_passwd)+getResources().getString(R.string.passwd_empty),3000);
					break;
					
				case LENGTH_ERROR:
					CustomToast.showToast(getBaseContext(),getResources().getString(R.string.input_passwd)+getResources().getString(R.string.passwd_six),3000);
					break;
					
				case NOT_EQUAL:
					CustomToast.showToast(getBaseContext(),getResources().getString(R.string.error_same),3000);
					break;

				default:
					break;
				}
			}
		});
		
		Button skipBtn = (Button) findViewById(R.id.netmode_skip_btn);
		SysTool.setButtonFontStyle(this,skipBtn,"AvenirNextLTPro-Bold.otf");
		skipBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Skipping completes the flow the same way success does, but nothing is sent to
				// the gateway.
				guidInter.CallBack((Object) null);
				context = null;
				NetModePassword.this.finish();
			}
		});
		
		
		ImageButton mReturnBtn = (ImageButton) findViewById(R.id.net_mode_return);
		mReturnBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Going back finishes the activity without calling `guidInter`.
				context = null;
				NetModePassword.this.finish();
			}
		});
		
		SysTool.setTextFontStyle(this,(TextView)findViewById(R.id.safe_password),"AvenirNextLTPro-Regular.otf");
		SysTool.setTextFontStyle(this,(TextView)findViewById(R.id.guid_password_input1),"AvenirNextLTPro-Regular.otf");
		SysTool.setTextFontStyle(this,(TextView)findViewById(R.id.retrypasswd),"AvenirNextLTPro-Regular.otf");
		SysTool.setTextFontStyle(this,(TextView)findViewById(R.id.support_internet),"AvenirNextLTPro-Regular.otf");
		SysTool.setTextFontStyle(this,(TextView)findViewById(R.id.internet_mode_explanation),"AvenirNextLTPro-Regular.otf");
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			input1.setEnabled(true);
			input2.setEnabled(true);
		}else {
			input1.setEnabled(false);
			input1.setText("");
			input2.setEnabled(false);
			input2.setText("");
		}
	}
	
	/**
	 * The checks run in order and the first match wins. For example, "123" and "" gives
	 * LENGTH_EMPTY; "123" and "123" gives LENGTH_ERROR; "123456" and "123457" gives NOT_EQUAL.
	 */
	private int checkInputFormat(){
		if ((input1.getText().length() == 0 || input2.getText().length() == 0) && netCheckBox.isChecked()) {//未输入密码 并且支持上网
			return LENGTH_EMPTY;
		}else if (!(input1.getText().length() == 6 && input2.getText().length() == 6) && netCheckBox.isChecked()) {
			return LENGTH_ERROR;
		}else if (!input1.getText().toString().equals(input2.getText().toString()) && netCheckBox.isChecked()) {
			return NOT_EQUAL;
		}else {
			return RIGHT_FORMAT;
		}
	}
	
	class SetPasswdThread extends Thread {
		String NewPasswd ="";
		String OldPasswd ="";

		public SetPasswdThread(String mNewPasswd , String mOldPasswd) {
			this.NewPasswd = mNewPasswd;
			this.OldPasswd = mOldPasswd;
		}
		
		public void run() {
			if (!isRuning) {
			isRuning = true;//标识为设置一个网关
			//设置前先用旧密码认证
			ViwaHandle.setPasswordIntoDevice(mGateWayID,Long.parseLong(OldPasswd),0);
			// Builds the config from the new password twice, then "1" or "0" from the checkbox,
			// then a fixed tail. For example, "123456" with the box checked begins
			// "1234561234561".
			int resultCode = ViwaHandle.SetLampConfig(mGateWayID,"0",NewPasswd+NewPasswd+(netCheckBox.isChecked() ? "1" : "0")+"1000000000000000000000000000000000000000000000000");
	       
			// Results 1 to 4 are forwarded as the same message codes, and any other non-zero
			// result becomes code 6.
			switch (resultCode) {
				case 0:
					if (!UserEvent.EVENT_DEBUG_MODE) {
						MobclickAgent.onEvent(NetModePassword.this,"guid_finish");
					}
					//此处需要重启网关 等待时间较长
					handler.sendEmptyMessage(7);
					// On success, code 7 shows the restart dialog at once. Code 0, which finishes
					// the flow, is held back 20000 ms so the gateway has time to restart.
					handler.sendEmptyMessageDelayed(0, 20000);
					break;
				case 1:
					handler.sendEmptyMessage(1);
					break;
				case 2:
					handler.sendEmptyMessage(2);
					break;
				case 3:
					handler.sendEmptyMessage(3);
					break;
				case 4:
					handler.sendEmptyMessage(4);
					break;
				default:
					handler.sendEmptyMessage(6);
					break;
			}
			isRuning = false;
			}

		}
	}
	
	/**
	 * Lets other screens close this activity without holding a reference to it. It does nothing if
	 * no instance is open.
	 */
	public static void destroyActivity(){
		if (context != null) {
			((Activity)context).finish();
			context = null;
		}
	}
}
