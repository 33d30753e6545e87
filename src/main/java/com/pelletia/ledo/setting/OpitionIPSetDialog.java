/*
 * Lets the user view and change a lamp gateway's network setup: either automatic addressing, or a
 * static address, mask, gateway and DNS. On creation, a background thread fetches the current
 * configuration string for the gateway ID stored in shared preferences. It then posts to the
 * handler, which decodes the fixed 12-digit fields into dotted addresses and sets the radio
 * buttons. Saving opens the password prompt and starts another thread, which waits for the
 * password and then has the UI thread validate and pack the fields into the shared NetWorkInfo.
 * That thread sends the NetWorkInfo and reports the result code back through the handler, while
 * okLock keeps a second save from starting.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.selmemex.nikkeiluxxus.R;
import com.pelletia.ledo.util.SysTool;
import com.pelletia.ledo.widget.LampProgressDialog;
import com.pelletia.viwa.NetWorkInfo;
import com.pelletia.viwa.ViwaHandle;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * 修改IP配置界面
 */
@SuppressLint("HandlerLeak")
public class OpitionIPSetDialog extends Activity implements View.OnClickListener {
	private EditText mIpInput;// ip地址
	private EditText mMaskInput;// 子网掩码
	private EditText mRouteInput; // 默认网关
	private EditText mDnsInput; // DNS

	private RadioButton mAutoIPRadio; // 自动获取
	private RadioButton mStaticIPRadio; // 使用静态IP配置

	private ImageButton saveBtn;// 保存按钮
	private AlertDialog mProgressDialog;

	private NetWorkInfo mInfo;

	private String networkConfig;
	private Context mContext;
	/**
	 * Read once in onCreate from the "GATEWAT_ID" preference, with an empty string as default;
	 * every fetch, key lookup and send uses it.
	 */
	private String mGateWayID;// 被设置设备的标识
	/**
	 * Set only when config character 12 is "1"; getNetworkInfo turns it into net mode 1 or 0, and
	 * the save click passes it to the password prompt.
	 */
	private boolean isSupportNetMode = false;
	private AlertDialog mSettingDialog;
	private LinearLayout mStaticLayout;
	/**
	 * These three, together with the bare codes 1, 2 and 3 in the handler, are the what values;
	 * DISMISS_DIALOG and SHOW_DIALOG act only on mSettingDialog, never on mProgressDialog.
	 */
	private final int DISMISS_DIALOG=-1;
	private final int SHOW_DIALOG=0;
	private final int IP_UNAVAILABLE=5;
	/**
	 * Set on the UI thread when a save starts. It is cleared on each failure path in
	 * setNetworkThread and when message 3 arrives, so a successful save keeps it set through the
	 * 20 second delay.
	 */
	private boolean okLock=false;

	/**
	 * 初始化界面
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.opition_ipset_dialog);

		ImageButton mBackBt = (ImageButton) findViewById(R.id.ip_setting_retbtn);// 左上角返回键
		mBackBt.setOnClickListener(this);

		saveBtn = (ImageButton) findViewById(R.id.ip_setting_save);
		saveBtn.setOnClickListener(this);

		mIpInput= (EditText) findViewById(R.id.ipedit);
		SysTool.setTextFontStyle(this, mIpInput, "AvenirNextLTPro-Regular.otf");
		mMaskInput= (EditText) findViewById(R.id.maskedit);
		SysTool.setTextFontStyle(this, mMaskInput, "AvenirNextLTPro-Regular.otf");
		mRouteInput= (EditText) findViewById(R.id.gatewayedit);
		SysTool.setTextFontStyle(this, mRouteInput, "AvenirNextLTPro-Regular.otf");
		mDnsInput= (EditText) findViewById(R.id.dnsedit);
		SysTool.setTextFontStyle(this, mDnsInput, "AvenirNextLTPro-Regular.otf");

		SharedPreferences share = getSharedPreferences("viwalamp",
				MODE_PRIVATE);
		mGateWayID = share.getString("GATEWAT_ID", "");
		mAutoIPRadio = (RadioButton) findViewById(R.id.autoIP);
		SysTool.setTextFontStyle(this, mAutoIPRadio, "AvenirNextLTPro-Regular.otf");
		mStaticIPRadio = (RadioButton) findViewById(R.id.staticIP);
		SysTool.setTextFontStyle(this, mStaticIPRadio, "AvenirNextLTPro-Regular.otf");
		
		mStaticLayout=(LinearLayout) findViewById(R.id.staticLayout);
		
		TextView layoutTitle=(TextView) findViewById(R.id.set_ip_title);
		SysTool.setTextFontStyle(this, layoutTitle, "AvenirNextLTPro-Bold.otf");

		mContext = OpitionIPSetDialog.this;
		// 自动IP

		if (mAutoIPRadio.isChecked()) {
			// Only applies the layout's default check state; the real mode is chosen later when
			// message 1 arrives.
			enableEditText(false);
		}
		// One instance is reused across saves; each successful getNetworkInfo call overwrites
		// every field it sends.
		mInfo = new NetWorkInfo();

		RadioGroup mGroup=(RadioGroup) findViewById(R.id.radioGroup1);
		mGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				
				if(checkedId==mAutoIPRadio.getId()){
					enableEditText(false);
				}else{
					enableEditText(true);
				}
				
			}
		});

		mProgressDialog = LampProgressDialog.create(this, getResources()
				.getString(R.string.getting_network));
		mProgressDialog.setCancelable(false);

		// Not cancelable, so it stays up until message 1 or 2 from networkThread, or the back
		// button, dismisses it.
		mProgressDialog.show();
		// 开启一个线程用来获取网络信息
		networkThread mThread = new networkThread();
		mThread.start();
	}

	/**
	 * Focus is cleared both before and after the enabled change, so no field is left holding focus
	 * once it is disabled.
	 */
	private void enableEditText(boolean focus){
		mIpInput.clearFocus();
		mMaskInput.clearFocus();
		mRouteInput.clearFocus();
		mDnsInput.clearFocus();
		mIpInput.setEnabled(focus);
		mMaskInput.setEnabled(focus);
		mRouteInput.setEnabled(focus);
		mDnsInput.setEnabled(focus);
		mIpInput.clearFocus();
		mMaskInput.clearFocus();
		mRouteInput.clearFocus();
		mDnsInput.clearFocus();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ip_setting_retbtn:

			// 关闭当前Activity

			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.setCancelable(true);
				mProgressDialog.dismiss();
			}
			mProgressDialog = null;
			OpitionIPSetDialog.this.finish();

			break;
			
		case R.id.ip_setting_save:
			// 保存数据
			if(!okLock){
				okLock=true;
				// The prompt reports its progress through SysTool.fillingWanGatewayPassword, which
				// setNetworkThread polls before anything is sent.
				SysTool.lanFillGatewayPassword(this, mGateWayID, false, false, isSupportNetMode, this.getString(R.string.set_password), 32);
				// A new dialog is created for each save; the handler shows it through SHOW_DIALOG
				// and hides it on DISMISS_DIALOG or message 3.
				mSettingDialog=LampProgressDialog.create(mContext, getResources().getString(R.string.setting_network));
				//这里弹出dialog
				handler.sendEmptyMessage(SHOW_DIALOG);
				//开启线程
				setNetworkThread mThread=new setNetworkThread();
				mThread.start();
			}
			break;
		default:
			break;
		}

	}

	//等待网关密码填写完毕
	private boolean waitFillGatewayPasswordAndGoAhead() {
		// Spins until the prompt marks the fill finished. It returns false as soon as the state
		// reads fillPasswordBefore, which happens when no fill is in progress.
		while (SysTool.fillingWanGatewayPassword != SysTool.fillingPasswordFinish) {
			if (SysTool.fillingWanGatewayPassword == SysTool.fillPasswordBefore) {
				return false;
			}
		}
		if (SysTool.fillingWanGatewayPassword
				!= SysTool.fillPasswordBefore) {
			// Puts the shared state back to fillPasswordBefore after success, so the next save
			// waits for a fresh password entry.
			SysTool.fillingWanGatewayPassword = SysTool.fillPasswordBefore;
		}
		return true;
	}


	/**
	 * 初始化网络信息
	 */
	private boolean getNetworkInfo() {
		// The key becomes six digits through %06d, so for example 4217 becomes "004217".
		long key = SysTool.getKeyFromDefaultGateway(OpitionIPSetDialog.this,
				mGateWayID);
		if (mAutoIPRadio.isChecked()) {
			// Automatic mode sends net type 1 and the same fixed twelve-character string for all
			// four address fields, ignoring whatever the edit boxes hold.
			String ip = "000000000000";
			if (key == 0) {
				mInfo.setRootKey("000000");
			} else
				mInfo.setRootKey(String.format(java.util.Locale.US, "%06d", key));
			mInfo.setVisKey(String.format(java.util.Locale.US, "%06d", key));
			if (isSupportNetMode)
				mInfo.setNetMode(1);
			else
				mInfo.setNetMode(0);

			mInfo.setNetType(1);
			mInfo.setIpAddress(ip);
			mInfo.setNetMask(ip);
			mInfo.setRoute(ip);
			mInfo.setDns(ip);
		} else {// 手动IP配置
			// The fields are checked in order IP, mask, gateway, DNS, and only the first bad one
			// gets a toast; mInfo is untouched on any failure.
			if (!isInnerIP(mIpInput.getText().toString())) {// 这里输入IP地址错误
				Toast.makeText(mContext,
						getResources().getString(R.string.ip_error), Toast.LENGTH_SHORT)
						.show();
				return false;
			} else if (!isInnerIP(mMaskInput.getText().toString())) {
				// 这里是输入子网掩码错误
				Toast.makeText(mContext,
						getResources().getString(R.string.mask_error), Toast.LENGTH_SHORT)
						.show();
				return false;
			} else if (!isInnerIP(mRouteInput.getText().toString())) {
				// 路由器地址错误
				Toast.makeText(mContext,
						getResources().getString(R.string.route_error), Toast.LENGTH_SHORT)
						.show();
				return false;
			} else if (!isInnerIP(mDnsInput.getText().toString())) {
				// Dns服务器地址错误
				Toast.makeText(mContext,
						getResources().getString(R.string.dns_error), Toast.LENGTH_SHORT)
						.show();
				return false;
			} else {
				if (key == 0) {
					mInfo.setRootKey("000000");
					mInfo.setVisKey("000000");
				} else {
					mInfo.setRootKey(String.format(java.util.Locale.US, "%06d", key));
					mInfo.setVisKey(String.format(java.util.Locale.US, "%06d", key));
				}

				if (isSupportNetMode)
					mInfo.setNetMode(1);
				else
					mInfo.setNetMode(0);

				// Net type 0 marks a static setup, matching the config character 13 that message 1
				// reads back as not "1".
				mInfo.setNetType(0);
				mInfo.setIpAddress(transCodeNetString(mIpInput.getText()
						.toString()));
				mInfo.setNetMask(transCodeNetString(mMaskInput.getText()
						.toString()));
				mInfo.setRoute(transCodeNetString(mRouteInput.getText()
						.toString()));
				mInfo.setDns(transCodeNetString(mDnsInput.getText().toString()));

			}
		}
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false leaves touches on the window unhandled by this activity.
		return false;
	}

	/**
	 * 获取Lamp的网络信息看Lamp的状态
	 *
	 */
	class networkThread extends Thread {
		@Override
		public void run() {
			networkConfig = ViwaHandle.GetLampConfig(mGateWayID);

			if (networkConfig != null) {
				Log.d("qjp", "--get networkConfig:" + networkConfig);
			}
			// A string shorter than 62 characters is reported as an error through message 2, and
			// message 1 still follows, so the screen falls back to automatic mode.
			if (networkConfig != null && networkConfig.length() < 62) {
				handler.sendEmptyMessage(2);
			}
			handler.sendEmptyMessage(1);
			super.run();
		}
	}

	/**
	 * Runs on the main thread, so every view and dialog change from the worker threads goes
	 * through these messages.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DISMISS_DIALOG:
				if(mSettingDialog!=null && mSettingDialog.isShowing()){
					mSettingDialog.setCancelable(true);
					mSettingDialog.dismiss();
				}
				break;
				
			case SHOW_DIALOG:
				if(mSettingDialog!=null && !mSettingDialog.isShowing()){
					mSettingDialog.setCancelable(false);
					mSettingDialog.show();
				}
				break;
				
			case 1:
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.setCancelable(true);
					mProgressDialog.dismiss();
				}

				// 静态IP配置需要完整的62位配置串
				if (networkConfig != null && networkConfig.length() >= 62
						&& !networkConfig.substring(13, 14).equals("1")) {
					mStaticIPRadio.setChecked(true);
					enableEditText(true);
					mIpInput.setText(getNetWorkString(networkConfig
							.substring(14, 26)));
					mMaskInput.setText(getNetWorkString(networkConfig
							.substring(26, 38)));
					mRouteInput.setText(getNetWorkString(networkConfig
							.substring(38, 50)));
					mDnsInput.setText(getNetWorkString(networkConfig
							.substring(50, 62)));
				} else {
					mAutoIPRadio.setChecked(true);
					enableEditText(false);
				}

				// 判断是否支持网络模式
				if (networkConfig != null && networkConfig.length() > 14) {
					if (networkConfig.substring(12, 13).equals("1")) {
						isSupportNetMode = true;
					}
				}

				saveBtn.requestFocus();
				break;

			case 2:
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.setCancelable(true);
					mProgressDialog.dismiss();
				}
				Toast.makeText(OpitionIPSetDialog.this.getBaseContext(),
						mContext.getString(R.string.viwa_undefine_error),
						Toast.LENGTH_SHORT).show();

				saveBtn.requestFocus();
				break;
			case 3:
				//这里取消dialog
				if(mSettingDialog!=null && mSettingDialog.isShowing()){
					mSettingDialog.setCancelable(true);
					mSettingDialog.dismiss();
				}
				// Clearing the lock here lets the user retry after any error code; on code 0 the
				// activity finishes instead.
				okLock=false;
				// arg1 is the setNetWorkConfig result: 0 means success, and 1 to 4 map to specific
				// messages, while any other code shows the undefined-error text.
				switch (msg.arg1) {
				case 0:
					Toast.makeText(
							OpitionIPSetDialog.this,
							getResources().getString(R.string.network_success),
							Toast.LENGTH_SHORT).show();

					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.setCancelable(true);
						mProgressDialog.dismiss();
					}
					mProgressDialog=null;
					finish();

					break;

				case 1:
					Toast.makeText(OpitionIPSetDialog.this,
							getResources().getString(R.string.viwa_busy),
							Toast.LENGTH_SHORT).show();
					break;
				case 2:
					Toast.makeText(OpitionIPSetDialog.this,
							getResources().getString(R.string.viwa_error),
							Toast.LENGTH_SHORT).show();
					break;
				case 3:
					Toast.makeText(
							OpitionIPSetDialog.this,
							getResources().getString(R.string.viwa_check_error),
							Toast.LENGTH_SHORT).show();
					break;
				case 4:
					Toast.makeText(
							OpitionIPSetDialog.this,
							getResources().getString(R.string.viwa_network_error),
							Toast.LENGTH_SHORT).show();
					break;
				default:
					Toast.makeText(OpitionIPSetDialog.this,
							getResources().getString(R.string.viwa_undefine_error),
							Toast.LENGTH_SHORT).show();
					break;
				}

				break;
				
			case IP_UNAVAILABLE:
				Toast.makeText(OpitionIPSetDialog.this,
						getResources().getString(R.string.ip_unavailable),
						Toast.LENGTH_SHORT).show();
				break;
				
			default:
				break;
			}

			super.handleMessage(msg);
		}
	};

	private String getNetWorkString(String config) {

		// 得到IP
		int net1 = Integer.parseInt(config.substring(0, 3));
		int net2 = Integer.parseInt(config.substring(3, 6));
		int net3 = Integer.parseInt(config.substring(6, 9));
		int net4 = Integer.parseInt(config.substring(9, 12));

		return net1 + "." + net2 + "." + net3 + "." + net4;
	}

	/**
	 * 将xxx.xxx.xxx.xxx格式的ip转为12位数字串
	 */
	private String transCodeNetString(String netStr) {
		String[] mSplit = netStr.split("\\.");
		return getThirdString(mSplit[0]) + getThirdString(mSplit[1])
				+ getThirdString(mSplit[2]) + getThirdString(mSplit[3]);
	}

	private String getThirdString(String data) {
		String s = data;
		// Parts of three digits pass through unchanged; only lengths 1 and 2 get padding.
		switch (data.length()) {
		case 1:
			s = "00" + s;
			break;
		case 2:
			s = "0" + s;
			break;
		}
		return s;
	}

	/**
	 * 判断ip地址是否正确
	 */
	private boolean isInnerIP(String address) {
		boolean isIPAddress = false;
		if (address != null) {
			String[] ips = address.split("\\.");
			if (ips.length == 4) {
				if (isNumeric(ips[0]) && isNumeric(ips[1]) && isNumeric(ips[2])
						&& isNumeric(ips[3]) && isNumberRange(ips[0])
						&& isNumberRange(ips[1]) && isNumberRange(ips[2])
						&& isNumberRange(ips[3])) {

					isIPAddress = true;
				}
			}
		}
		return isIPAddress;
	}

	private boolean isNumberRange(String num) {
		try {
			// Catches an empty part such as in "1..2.3", which isNumeric accepts because it has no
			// characters to reject.
			if (Integer.parseInt(num) < 0 || Integer.parseInt(num) > 255)
				return false;
		} catch (NumberFormatException e) {
			// 空串或超出int范围的数字
			return false;
		}
		return true;
	}

	private boolean isNumeric(String str) {
		// Walks backwards over the characters. Character.isDigit also accepts non-ASCII digits,
		// which parseInt in isNumberRange can parse too.
		int i = str.length();
		while (--i >= 0) {
			if (!Character.isDigit(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 设置网络函数提取出来，做个线程来执行这个操作
	 */
	class setNetworkThread extends Thread{
		@Override
		public void run() {
			// The prompt returned to its initial state without finishing, so the setting dialog
			// closes and the lock is released.
			if(!waitFillGatewayPasswordAndGoAhead()){
				handler.sendEmptyMessage(DISMISS_DIALOG);
				okLock=false;
			}else {
				// The toasts in getNetworkInfo need the UI thread, so the field reading and
				// validation run there; this thread waits for them, and a malformed address sends
				// nothing.
				FutureTask<Boolean> fill = new FutureTask<Boolean>(new Callable<Boolean>() {
					
					@Override
					public Boolean call() {
						//设置相关的IP信息
						return getNetworkInfo();
					}
				});
				// get() blocks this worker, not the UI thread, until the UI thread has run
				// getNetworkInfo. An exception there leaves filled false.
				runOnUiThread(fill);
				boolean filled = false;
				try {
					filled = fill.get();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// 保存数据到对应的Viwa模组
				if (!filled) {
					handler.sendEmptyMessage(DISMISS_DIALOG);
					okLock=false;
				} else if (!mAutoIPRadio.isChecked() && !SysTool.networkAvailable(mIpInput.getText().toString())) {
					handler.sendEmptyMessage(IP_UNAVAILABLE);
					handler.sendEmptyMessage(DISMISS_DIALOG);
					okLock=false;
				}else {
					int result = ViwaHandle.setNetWorkConfig(mGateWayID,
							mInfo);
					Log.d("qjp", "-------------result:" + result);
					Message msg=new Message();
					msg.what=3;
					msg.arg1=result;
					//更新到UI线程，设置成功时延迟20秒
					if(result==0)
						handler.sendMessageDelayed(msg, 20*1000);
					else {
						handler.sendMessage(msg);
					}
					super.run();
				}
			}
		}
	}

}
