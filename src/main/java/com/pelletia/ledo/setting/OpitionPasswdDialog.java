/*
 * Lets the user change the six-digit password of the current gateway. On start a background thread
 * fetches the gateway's config string and posts to the handler, which probes whether a password is
 * already set, shows or hides the old-password field, and sets the net-mode box from the config.
 * On save, onClick validates the fields with checkPassword. A second thread then unlocks the
 * device with the old password, writes a rebuilt config and reports a result code to the handler.
 * The handler runs on the UI thread, owns the progress dialog, and on success stores the new key
 * and closes the activity.
 */
package com.pelletia.ledo.setting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.selmemex.nikkeiluxxus.R;
import com.pelletia.ledo.util.SysTool;
import com.pelletia.ledo.widget.LampProgressDialog;
import com.pelletia.viwa.ViwaHandle;
import com.umeng.analytics.MobclickAgent;

@SuppressLint("HandlerLeak")
public class OpitionPasswdDialog extends Activity implements View.OnClickListener{

	/**
	 * Guards SetPasswdThread so that a second save tap while one run is in progress returns at
	 * once; it is read and written from worker threads, hence volatile.
	 */
	private volatile boolean isRuning = false;
	private Context mContext;
	private EditText mOldPasswd;
	private EditText mNewPasswd;
	private EditText mConfirmPasswd;
	private String mGateWayID;
	private AlertDialog mProgressDialog;
	private final String KEY_ERROR = "KeyError";
	/**
	 * Config string from the gateway, written by GetConfigThread and read by the handler and
	 * SetPasswdThread; SetPasswdThread only uses a value of exactly 62 characters.
	 */
	private String getConfig;
	private CheckBox netModeCheck;
	private TextView oldPasswdText;
	/**
	 * Set by handler message 9; when false, the old-password field is hidden and skipped during
	 * validation.
	 */
	private boolean havePasswd = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.opition_passwd_dialog);
		SysTool.setTextFontStyle(this, (TextView)findViewById(R.id.title_show), "AvenirNextLTPro-Bold.otf");
		mOldPasswd = (EditText)findViewById(R.id.oldedit);
		SysTool.setTextFontStyle(this, mOldPasswd, "AvenirNextLTPro-Regular.otf");
		mNewPasswd = (EditText)findViewById(R.id.newedit);
		SysTool.setTextFontStyle(this, mNewPasswd, "AvenirNextLTPro-Regular.otf");
		oldPasswdText = (TextView) findViewById(R.id.old_password_text);
		SysTool.setTextFontStyle(this, oldPasswdText, "AvenirNextLTPro-Regular.otf");
		mConfirmPasswd = (EditText)findViewById(R.id.retryedit);
		SysTool.setTextFontStyle(this, mConfirmPasswd, "AvenirNextLTPro-Regular.otf");
		SysTool.setTextFontStyle(this, (TextView)findViewById(R.id.newpasswd_txt), "AvenirNextLTPro-Regular.otf");
		SysTool.setTextFontStyle(this, (TextView)findViewById(R.id.retrypasswd_txt), "AvenirNextLTPro-Regular.otf");
		netModeCheck = (CheckBox)findViewById(R.id.modecheck);
		mContext = this;
		mGateWayID = SysTool.getCurrentGatewayID(this);
		((ImageButton)findViewById(R.id.option_passwd_return)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.option_passwd_save)).setOnClickListener(this);
	
		
		// The old-password field's visibility and the net-mode box keep their layout defaults
		// until message 9 arrives.
		new GetConfigThread().start();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.option_passwd_return:
			finish();
			break;
		case R.id.option_passwd_save:
			String oldPasswd = mOldPasswd.getText().toString();
			String NewPasswd = mNewPasswd.getText().toString();
			String ConfirmPasswd = mConfirmPasswd.getText().toString();
			int check = 0;
			// With no existing password, check stays 0 and the old field passes; only codes 1 and
			// 2 can come back here because the same-digit test is off.
			if(havePasswd){
				check = checkPassword(oldPasswd, false);
				
			}
			if(check == 1){
				Toast.makeText(getBaseContext(), getStringFromID(R.string.oldpasswd)+getStringFromID(R.string.passwd_empty), Toast.LENGTH_SHORT).show();
				break;
			}else if(check == 2){
				Toast.makeText(getBaseContext(), getStringFromID(R.string.oldpasswd)+getStringFromID(R.string.passwd_six), Toast.LENGTH_SHORT).show();
				break;
			}
			
			check = checkPassword(NewPasswd, true);
			if(check == 1){
				Toast.makeText(getBaseContext(), getStringFromID(R.string.newpasswd)+getStringFromID(R.string.passwd_empty), Toast.LENGTH_SHORT).show();
				break;
			}else if(check == 2){
				Toast.makeText(getBaseContext(), getStringFromID(R.string.newpasswd)+getStringFromID(R.string.passwd_six), Toast.LENGTH_SHORT).show();
				break;
			}else if(check == 3){
				Toast.makeText(getBaseContext(), getStringFromID(R.string.newpasswd)+getStringFromID(R.string.passwd_same), Toast.LENGTH_SHORT).show();
				break;
			}else{
				//check the confirmation and that both entries match
				check = checkPassword(ConfirmPasswd, true);
				if(check == 1){
					Toast.makeText(getBaseContext(), getStringFromID(R.string.retrypasswd)+getStringFromID(R.string.passwd_empty), Toast.LENGTH_SHORT).show();
					break;
				}else if(check == 2){
					Toast.makeText(getBaseContext(), getStringFromID(R.string.retrypasswd)+getStringFromID(R.string.passwd_six), Toast.LENGTH_SHORT).show();
					break;
				}else if(check == 3){
					Toast.makeText(getBaseContext(), getStringFromID(R.string.retrypasswd)+getStringFromID(R.string.passwd_same), Toast.LENGTH_SHORT).show();
					break;
				}else if(!NewPasswd.equals(ConfirmPasswd)){
					Toast.makeText(getBaseContext(), getStringFromID(R.string.error_same), Toast.LENGTH_SHORT).show();
					break;
				}else{
					//set new password to gateway
					SetPasswdThread mThread = new SetPasswdThread(NewPasswd,oldPasswd);
					mThread.start();
				}
				
				
			}
		}
	}

	/**
	 * Runs the password change off the UI thread and turns the gateway's result code into a
	 * handler message of the same number. The exceptions are 0, which becomes 7 followed by a
	 * delayed 0, and any unknown code, which becomes 6.
	 */
	class SetPasswdThread extends Thread{

		String NewPasswd ="";
		String OldPasswd = "";
		public SetPasswdThread(String NewPasswd,String OldPasswd){
			this.NewPasswd = NewPasswd;
			this.OldPasswd = OldPasswd;
		}
		@Override
		public void run() {
			synchronized(OpitionPasswdDialog.this){
				if(isRuning) return;
				isRuning = true;
			}
			if(havePasswd){
				// Unlocks the device with the current password before writing; with no password
				// set, the default 000000 is used, which parses to 0.
				ViwaHandle.setPasswordIntoDevice(mGateWayID,Long.parseLong(OldPasswd), 0);
			}else{
				ViwaHandle.setPasswordIntoDevice(mGateWayID,Long.parseLong("000000"), 0);
			}
			int result = 2;
			// Result stays 2 (general error) when the config is missing or not 62 characters long.
			// Example: new password 123456 with the box checked gives 123456123456 plus 1 plus
			// config characters 13 to 61, so 12 + 1 + 49 = 62 characters.
			if(getConfig != null && getConfig.length() == 62){
				result = ViwaHandle.SetLampConfig(mGateWayID, "0", NewPasswd+NewPasswd+(netModeCheck.isChecked()?"1":"0")+getConfig.substring(13, 62));
			}
			switch(result){
			case 0:
				handler.sendEmptyMessage(7);
				// The success message fires 20 seconds later, after the restart dialog from
				// message 7 has been shown.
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
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// Any message except 5 first closes a showing dialog, so each result code clears the
			// loading or restart dialog.
			if(mProgressDialog != null && mProgressDialog.isShowing()){
				if(msg.what != 5){
					mProgressDialog.dismiss();
				}
			}
			switch(msg.what){
			case 1:
				Toast.makeText(getBaseContext(), getStringFromID(R.string.viwa_busy), Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(getBaseContext(), getStringFromID(R.string.viwa_error), Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(getBaseContext(), getStringFromID(R.string.viwa_check_error), Toast.LENGTH_SHORT).show();
				break;
			case 4:
				Toast.makeText(getBaseContext(), getStringFromID(R.string.viwa_network_error), Toast.LENGTH_SHORT).show();
				break;
			case 5:
				mProgressDialog = LampProgressDialog.create(OpitionPasswdDialog.this, getResources().getString(R.string.setting_password));
				mProgressDialog.show();
				break;
			case 6:
				Toast.makeText(getBaseContext(), getStringFromID(R.string.viwa_undefine_error), Toast.LENGTH_SHORT).show();
				break;
			case 7:
				if(mProgressDialog != null && mProgressDialog.isShowing()){
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				mProgressDialog = LampProgressDialog.create(OpitionPasswdDialog.this, getResources().getString(R.string.restart_gateway_now));
				mProgressDialog.show();
				break;
			case 8:
				mProgressDialog = LampProgressDialog.create(OpitionPasswdDialog.this, getResources().getString(R.string.get_setting_config));
				mProgressDialog.show();
				break;
			case 9:
				// if havePasswd
				int result = SysTool.setKeyForGateway(OpitionPasswdDialog.this, "", "000000");
				if(result != 0){
					havePasswd = true;
					oldPasswdText.setVisibility(View.VISIBLE);
					mOldPasswd.setVisibility(View.VISIBLE);
				}else{
					havePasswd = false;
					oldPasswdText.setVisibility(View.GONE);
					mOldPasswd.setVisibility(View.GONE);
				}
				SysTool.setKeyForGateway(OpitionPasswdDialog.this, "", "");
				// Character 12 of the config holds the net-mode flag, the same position
				// SetPasswdThread writes the box's state into.
				if(getConfig.substring(12, 13).equals("1")){
					netModeCheck.setChecked(true);
				}else{
					netModeCheck.setChecked(false);
				}
				if(mProgressDialog != null && mProgressDialog.isShowing()){
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				break;
			case 0:
				Toast.makeText(getBaseContext(), getStringFromID(R.string.passwd_success), Toast.LENGTH_SHORT).show();
				// Reads the new password from the field again, so its text at this moment is what
				// gets saved as the gateway key and the device password.
				SysTool.setKeyFromDefaultGateway(OpitionPasswdDialog.this, mGateWayID, mNewPasswd.getText().toString());
				ViwaHandle.setPasswordIntoDevice(mGateWayID,Long.parseLong(mNewPasswd.getText().toString()), 0);
				finish();
				break;
			}
		}
		
	};

	class GetConfigThread extends Thread{

		@Override
		public void run() {
			super.run();
			handler.sendEmptyMessage(8);
			getConfig = ViwaHandle.GetLampConfig(mGateWayID);
			if(getConfig != null){
				// KEY_ERROR is retried once after setKeyForGetConfigError. A result of 3 from that
				// call, or a second KEY_ERROR, ends the load with message 6, and message 9 is
				// never sent.
				if(getConfig.length()<62 && getConfig.equals(KEY_ERROR)){
					Log.d("qjp", "-------------unknow:"+getConfig);
					int resultKey = SysTool.setKeyForGetConfigError(OpitionPasswdDialog.this, mGateWayID);
					if(resultKey == 3){
						handler.sendEmptyMessage(6);
						  isRuning = false;
						  return;
					 }
				  	 getConfig = ViwaHandle.GetLampConfig(mGateWayID);
				 	 if(getConfig == null){
				 		 // A null reply falls back to a default config whose character 12 is 0,
				 		 // leaving the net-mode box unchecked.
				 		 getConfig = "00000000000001000000000000000000000000000000000000000000000000";
				 	 }else{
				 		 if(getConfig.equals(KEY_ERROR)){
				 			 handler.sendEmptyMessage(6);
							 isRuning = false;
							 return;
				 		 }
				 	 }
				}
			}else{
				 getConfig = "00000000000001000000000000000000000000000000000000000000000000";
			}
			handler.sendEmptyMessage(9);
		}
		
	}
	private String getStringFromID(int id){
		return mContext.getResources().getString(id);
	}
	/**
	 * 0:passwd is ok
	 * 1:empty
	 * 2:not exactly six digits
	 * 3:same passwd
	 */
	private int checkPassword(String passWord,boolean needSameCheck) {
		// Only null yields 1; an empty string fails the six-digit test and yields 2. Example:
		// 111111 with needSameCheck returns 3, while 123456 returns 0.
		int result = 1;
		if(passWord == null) {
			return result;
		}
		if(!isNumeric(passWord)) {
			return 2;
		}
		//check same
		if(needSameCheck){
			// Indexes 0 to 5 are in range because isNumeric already required a length of 6.
			byte[] mByte = passWord.getBytes();
			if(mByte[0] == mByte[1] && mByte[1] == mByte[2]
			     && mByte[2] == mByte[3] && mByte[3] == mByte[4] && mByte[4] == mByte[5]){
				return 3;
			}
		}
		result = 0;
		return result;
	}
	    /**
	     * 判断是否是六位数字
	     */
	    private boolean isNumeric(String str){
	    	boolean result = false;
	    	if(str.length() != 6){
	    		return result;
	    	}
	    	// Scans from the last character back. For 12a456 it passes 6, 5 and 4, stops on a and
	    	// returns false; six digits drive i below 0 and return true.
	    	int i = str.length();
	    	do {
	    		if(--i < 0){
	    			return true;
	    		}
	    	} while(Character.isDigit(str.charAt(i)));
	    	return result;
	    }
	    @Override
		public boolean onTouchEvent(MotionEvent event) {
			// Returns false so touches reaching the activity are reported as unhandled.
			return false;
		}
		@Override
		protected void onResume() {
			super.onResume();
			// Reports the page to the Umeng analytics agent; paired with the matching call in
			// onPause.
			MobclickAgent.onResume(this);
		}
		@Override
		protected void onPause() {
			super.onPause();
			MobclickAgent.onPause(this);
		}
}
