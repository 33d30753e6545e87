/*
 * A toolbar strip whose toggle button opens a popup holding a ViewRight menu of device actions:
 * rename, set default color, mix devices into one master with slaves, and cancel a mix. Callers
 * configure it through setCtlModeAndDevType or setContentValue, which both rebuild the menu
 * through init. Long device calls run on worker threads, which report back through the handler's
 * message codes or runOnUiThread to show dialogs and toasts. The isSetAffi flag stops a second mix
 * from starting while one runs, and slaveDev carries the slaves that were affiliated into the
 * group cleanup that follows.
 */
package com.pelletia.ledo.setting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selmemex.nikkeiluxxus.R;
import com.pelletia.ledo.CustomInterface;
import com.pelletia.ledo.util.SysTool;
import com.pelletia.ledo.widget.CustomToast;
import com.pelletia.viwa.LampInfo;
import com.pelletia.viwa.ViwaHandle;
import com.pelletia.viwa.ViwaInfo;
import com.pelletia.viwa.provider.LampGroup;
import com.pelletia.viwa.provider.LampGroupManager;

import java.util.ArrayList;

@SuppressLint("HandlerLeak")
public class ExpandTabView extends LinearLayout implements PopupWindow.OnDismissListener {

	/**
	 * Holds the popup wrappers built by setValue, which clears it first, so after any setValue it
	 * holds exactly one wrapper; selectPosition indexes into it.
	 */
	private ArrayList<RelativeLayout> mViewArray = new ArrayList<RelativeLayout>();
	private Context mContext;
	private PopupWindow popupWindow;
	private int displayWidth;
	private int displayHeight;
	private RelativeLayout tButton;
	/**
	 * Tag put on each popup wrapper in setValue.
	 */
	private final int SMALL = 0;

	private ViewRight mViewRight;
	
	private String gatewayID = "";
	private int devType;
	private ArrayList<String> viwaList = null;
	private String defaultValue = "";
	private TextView nameText = null;
	/**
	 * Message codes for the handler. RENAME and SET_DEFAULT_STATUS are not sent in this class, and
	 * SET_MASTER_FAIL and SET_MASTER_SUCCESS below share the values 1 and 2 with them.
	 */
	private final int SHOW_DIALOG = -1;
	private final int RENAME = 0;
	private final int SET_DEFAULT_STATUS = 1;
	private final int SET_MASTER_LIGHT = 2;
	private final int DISSMISS_DIALOG = 3;
	private final int SET_DEFAULT_FAIL = 4;
	private AlertDialog mDialog ;
	private AlertDialog mProgress ;
	private String mode = "light model";
	private int selectPosition;
	
	/**
	 * True while setMasterThread runs; the mix confirmation callback checks it so that a second
	 * tap does not start another mix.
	 */
	private boolean  isSetAffi = false;
	private final int SET_MASTER_FAIL = 1;
	private final int SET_MASTER_SUCCESS = 2;
	private final int affiSleepTime = 500;
	/**
	 * The group to delete once a mix succeeds; -1 means there is none.
	 */
	private int groupID = -1;
	/**
	 * Filled by setMutilTime with each slave that affiliated; the group cleanup after a successful
	 * mix reads it.
	 */
	private ArrayList<String> slaveDev = new ArrayList<String>();
	private boolean isMaster = false;
	private OnButtonClickListener mOnButtonClickListener;

	public ExpandTabView(Context context) {
		super(context);
		mContext = context;
	}

	/**
	 * The dialogs are created only here, so a view built with the one-argument constructor has
	 * null mDialog and mProgress.
	 */
	public ExpandTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		
		mDialog = SysTool.CreateDialog(mContext, mContext.getString(R.string.setting_now));
		mProgress = SysTool.CreateDialog(mContext, mContext.getString(R.string.reset_affi_now));
	}

	/**
	 * The mode, type, list and master flag are stored before init runs because init passes them to
	 * ViewRight. viwaList must have at least one entry, because GetMasterThread and the menu
	 * actions read its first ID.
	 */
	public void setCtlModeAndDevType(int groupID, String mMode, int type, String gwID, ArrayList<String> mlist, boolean isMaster) {

		mode = mMode;
		gatewayID = gwID;
		devType = type;
		viwaList = mlist;
		this.groupID = groupID;
		this.isMaster = isMaster;
		//启动子线程，主设备时刷新界面
		new GetMasterThread().start();
		
		init();
	}

	/**
	 * @param view
	 * 
	 *            显示内容
	 * **/
	public void setValue(View view) {
		removeAllViews();
		if (mContext != null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			RelativeLayout rr = new RelativeLayout(mContext);
			// The height is derived from displayHeight, so init must have set it before this runs.
			// For example, a 1920-pixel-tall display gives 1728.
			int maxHeight = (int) (displayHeight*0.9);
			RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, maxHeight);
			rl.leftMargin = 10;
			rl.rightMargin = 10;
			rr.addView(view, rl);
			// The new wrapper replaces any earlier one, which keeps selectPosition 0 valid.
			mViewArray.clear();
			mViewArray.add(rr);
			rr.setTag(SMALL);
			if (tButton != null) {
				removeView(tButton);
			}
			tButton = (RelativeLayout) inflater.inflate(
					R.layout.toggle_button, this , false);
			addView(tButton);
			// Tapping the dimmed area around the menu closes the popup.
			rr.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					onPressBack();
				}
			});
			rr.setBackgroundColor(mContext.getResources().getColor(R.color.popup_main_background));
			tButton.findViewById(R.id.opitionBt).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					startAnimation();
					if (mOnButtonClickListener != null)
						mOnButtonClickListener.onClick(selectPosition);
				}
			});
			
		}
	}
	

	

	/** 显示，或隐藏popupwindow **/
	private void startAnimation() {
		// The popup is created once, on first use, around the current wrapper and sized to the
		// full display. Later calls only toggle it between shown and hidden.
		if (popupWindow == null) {
			popupWindow = new PopupWindow(mViewArray.get(selectPosition),
					displayWidth, displayHeight);
			popupWindow.setAnimationStyle(R.style.PopupWindowAnimation);
			popupWindow.setFocusable(false);
			popupWindow.setOutsideTouchable(true);
		}
		if (!popupWindow.isShowing()) {
			showPopup(selectPosition);
		} else {
			onPressBack();
		}
	}

	// popupWindow消失的监听方法，可以继承重写
	@Override
	public void onDismiss() {
		// Shows the popup again and removes this listener, so the reshow happens only once for
		// each registration.
		showPopup(selectPosition);
		popupWindow.setOnDismissListener(null);
	}

	private void showPopup(int position) {
		// The child is read at selectPosition rather than at position. The two are equal wherever
		// showPopup is called in this class.
		View tView = mViewArray.get(selectPosition).getChildAt(0);

		if (tView instanceof ViewBaseAction) {
			ViewBaseAction f = (ViewBaseAction) tView;
			f.show();
		}
		// The content is swapped only when it differs, which avoids resetting a view that is
		// already attached.
		if (popupWindow.getContentView() != mViewArray.get(position)) {
			popupWindow.setContentView(mViewArray.get(position));
		}
		popupWindow.showAsDropDown(this, 5, 15);
	}

	/** 隐藏popuWindow **/
	public boolean onPressBack() {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
			hideView();
			return true;
		} else {
			return false;
		}
	}

	private void hideView() {
		View tView = mViewArray.get(selectPosition).getChildAt(0);
		if (tView instanceof ViewBaseAction) {
			ViewBaseAction f = (ViewBaseAction) tView;
			f.hide();
		}
	}

	private void init() {
		// The context is cast to Activity, so this view has to be hosted by an Activity.
		displayWidth = ((Activity) mContext).getWindowManager()
				.getDefaultDisplay().getWidth();
		displayHeight = ((Activity) mContext).getWindowManager()
				.getDefaultDisplay().getHeight();
		
		this.setOrientation(HORIZONTAL);

		// ViewRight receives its configuration statically, so this call must come before the
		// ViewRight constructor below.
		ViewRight.SetModelAndDevTypeAndList(mode, devType, viwaList, isMaster);
		
		//初始化右侧列表，先删除可能有的已存在的mViewRight
		if (mViewRight != null){
			removeView(mViewRight);
			mViewRight = null;
		}
			
		
		mViewRight = new ViewRight(mContext, this);

		setValue(mViewRight);
		
        mViewRight.setOnSelectListener(new ViewRight.OnSelectListener() {
			
			@Override
			public void getValue(int distance) {
				onPressBack();
				// The value reported by ViewRight picks the action: 1 rename, 2 default color, 3
				// mix devices, 4 cancel the mix. Any other value does nothing. The popup is closed
				// first in every case.
				switch (distance) {
				case 1:
					SysTool.showRenameDialog(mContext, gatewayID, viwaList.get(0), nameText);
					break;
				case 2:
					
					// Default color is offered only when at least one device in the list is online
					// on the current gateway.
					ArrayList<String> lineDevs = SysTool.getViwaListOnline(SysTool.getCurrentGatewayID(mContext), viwaList);
					
					if ((lineDevs != null) && (lineDevs.size() != 0)) {
						setDefaultColor();
						break;
					}else{
						CustomToast.showToast(mContext, R.string.dev_offline_not_surpport_default_color, 3000);
						break;
					}
					
				case 3:
					
					SysTool.createDialogTip(mContext, mContext.getString(R.string.set_mix_dev_tip), new CustomInterface.ICallBack() {
						
						private static final long serialVersionUID = 1L;

						@Override
						public void CallBack(Object... result) {
							
							// The online check runs again when the user confirms, because devices
							// may have gone offline while the tip was showing.
							ArrayList<String> lineDevs = SysTool.getViwaListOnline(SysTool.getCurrentGatewayID(mContext), viwaList);

							if ((lineDevs == null) || (lineDevs.size() == 0)) {
								CustomToast.showToast(mContext, R.string.dev_offline_not_surpport_mix_device, 3000);
							}else{
								if(!isSetAffi){
									// The progress dialog is shown through the handler before the
									// worker thread starts.
									handler.sendEmptyMessage(SHOW_DIALOG);
									new setMasterThread(lineDevs).start();
								}
									
							}
						}
					}).show();
					break;
					
				case 4:

					mProgress.show();
					new closeAffiThread().start();
					break;
					
				default:
					break;
				}
				
			}
		});
        
        
       

	}
	
	private Handler handler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			

			// Code 0 shows the default-color success toast. Any code without a case, such as
			// SET_DEFAULT_FAIL, falls through to the default-color failure toast.
			switch (msg.what) {
			
			case SHOW_DIALOG:
				
				if (mDialog != null) {
					if (!mDialog.isShowing())
						mDialog.show();
				}
				break;
				
			case DISSMISS_DIALOG:
				
				if (mDialog != null) {
					if (mDialog.isShowing())
						mDialog.dismiss();
				}
				break;
				
			case 0:
				CustomToast.showToast(mContext, R.string.set_default_color_success, 3000);
				break;
				
			case SET_MASTER_LIGHT:
				
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
				
				if (groupID != -1) {
					//先删除群组
					LampGroupManager.deleteLampGroup(mContext, groupID);
				}
				
				
				// Removes the new slaves from the gateway's other groups. With slaveDev [A,B]: a
				// group [A,B] or [A] is deleted, because it matches or is contained; [A,C] is
				// updated to [C]; [C] is left alone, because removeAll changes nothing.
				ArrayList<LampGroup> groupInfo = LampGroupManager.getLampGroupWithVGID(mContext,SysTool.getCurrentGatewayID(mContext));
				if(groupInfo != null && groupInfo.size() > 0 && slaveDev.size() > 0){
					for (int i=0; i<groupInfo.size();i++ ) {
						int group_id = groupInfo.get(i).getGroud_id();
						ArrayList<String> lampList = groupInfo.get(i).getLamp_list();// 获得群组设备列表
						// 和混合设备相同
						if (( lampList.size() == slaveDev.size() &&  lampList.containsAll(slaveDev)) || slaveDev.containsAll(lampList)) {
							LampGroupManager.deleteLampGroup(mContext, group_id);
						}
						// 否则改变该群组设备成员，去掉混合设备
						else if(lampList.removeAll(slaveDev)){
							LampGroupManager.updataLampGroup(mContext, group_id, lampList);
						}
					}
				}
				
				CustomToast.showToast(mContext,
						R.string.set_master_lamp_success_tip, 3000);
				
				((Activity) mContext).finish();
				break;
				
			case SET_MASTER_FAIL:
				
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}

				CustomToast.showToast(mContext,
						R.string.set_master_lamp_fail_tip, 3000);
				break;
			
			default:
				CustomToast.showToast(mContext, R.string.set_default_color_fail, 3000);
				break;
			}

			super.handleMessage(msg);
		}
	};
	
	/***
	 * 设置混合设备线程
	 * **/
	class setMasterThread extends Thread{
		private ArrayList<String> lineDevs;
		
		public setMasterThread(ArrayList<String> mLineDevs){
			lineDevs = mLineDevs;
		}
		
		@Override
		public void run() {
			// The mix runs in this order: pick the master by signal, make it a master unless it
			// already is one, wait one second, then affiliate every other online device as a
			// slave. Any failure clears isSetAffi and sends SET_MASTER_FAIL.
			super.run();
			
			String gwID = SysTool.getCurrentGatewayID(mContext);
			isSetAffi = true;
			
			// 查找信号最强的在线设备
			if (lineDevs != null && lineDevs.size() >= 2) {
				
				// 查找信号强度最高设备设为主机
				MixItem mixItem = getBestSignalDev(lineDevs);
				String mastDev = mixItem.signalDevID;
				// An empty ID means no device in lineDevs was found in the gateway's device list,
				// so there is no master to use.
				if (mastDev.length() == 0) {
					isSetAffi = false;
					handler.sendEmptyMessage(SET_MASTER_FAIL);
					return;
				}
				ViwaHandle.SetViwaAutoDetect(gwID, false);

				if(!mixItem.isMix){
					// The affiliation key is the master ID repeated twice. The call counts as
					// successful only if it returns the master's own ID as a number.
					long lampID = ViwaHandle.ViwaOpenAffiliate(gwID, mastDev,
							new StringBuilder(String.valueOf(mastDev)).append(mastDev).toString());
					
					if (lampID != Long.parseLong(mastDev)) {
						// 发消息完成混合设备失败流程
						isSetAffi = false;
						handler.sendEmptyMessage(SET_MASTER_FAIL);
						return;
					}
				}

				// slaveDev is reset here, so it holds only the slaves added by this run. After a
				// failure it may still hold the slaves added before the failing one.
				slaveDev.clear();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				
				//设备添加为从机
				for (String item : lineDevs) {
					if(item.equals(mastDev))
						continue;
					//将设备添加为从机
					if (!setMutilTime(gwID, mastDev, item)) {
						handler.sendEmptyMessage(SET_MASTER_FAIL);
						isSetAffi = false;
						return;
					}
				}
				
				//正常结束调用
				isSetAffi = false;
				handler.sendEmptyMessage(SET_MASTER_LIGHT);
				return;
				
			} else {
				// 在线设备不足两个，结束混合设备流程
				CustomToast.showToast(mContext,
						R.string.dev_offline_not_surpport_mix_device, 3000);
				isSetAffi = false;
				handler.sendEmptyMessage(DISSMISS_DIALOG);
				return;
			}
		}
	}
	
	/**
	 * Queries the gateway with auto-detect switched on, then keeps the online device with the
	 * highest RSSI. Because the comparison is strict and starts from -200, ties go to the device
	 * found first. For example, A at -60 and B at -45 give B. The chosen device counts as already
	 * mixed when its master field is "01".
	 */
	private MixItem getBestSignalDev(ArrayList<String> lineDevs) {

		MixItem mixItem = new MixItem();
		int sinal = -200;

		if ((lineDevs != null) && (lineDevs.size() != 0)) {

			ViwaHandle.SetViwaAutoDetect(SysTool.getCurrentGatewayID(mContext),true);
			ViwaHandle.ViwaGetAffiliate(SysTool.getCurrentGatewayID(mContext));
			ArrayList<ViwaInfo> devs = ViwaHandle.getViwaListDirect(SysTool.getCurrentGatewayID(mContext));

			if (devs != null) {

				for (int i = 0; i < devs.size(); i++) {

					for (int j = 0; j < lineDevs.size(); j++) {

						if (lineDevs.get(j).equals(devs.get(i).getViwaID())) {

							// Each RSSI is parsed as an int, and each entry is cast to LampInfo to
							// read its master field.
							if (Integer.parseInt(devs.get(i).getViwaRssi()) > sinal) {

								sinal = Integer.parseInt(devs.get(i).getViwaRssi());
								String dev = devs.get(i).getViwaID();
								mixItem.signalDevID = dev;
								mixItem.isMix = ( (LampInfo)devs.get(i)).getLampMaster().equals("01");
							}

						}
					}
				}
			}
			
			ViwaHandle.SetViwaAutoDetect(SysTool.getCurrentGatewayID(mContext),false);

		}
		return mixItem;
	}
	
	
	//最多五次设置从机，有成功则返回成功
	private boolean setMutilTime(String gwID, String masterLamp, String affiLamp) {

		long lampID ;
		boolean result  = false;
			
		for (int i = 0 ; i < 5; i++) {
			
			lampID = ViwaHandle.ViwaOpenAffiliate(gwID, affiLamp, new StringBuilder(String.valueOf(masterLamp)).append(affiLamp).toString());

			try {
				Thread.sleep(affiSleepTime);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			if (lampID == Long.parseLong(affiLamp)) {
				result = true;
				slaveDev.add(affiLamp);
				break;
			}

		}

		return result;
	}
	
	/***
	 * 设置默认状态线程
	 * **/
	class SendDataThread extends Thread {

		@Override
		public void run() {
			super.run();
			// 0 shows the success toast; SET_DEFAULT_FAIL matches no other case and shows the
			// failure toast.
			handler.sendEmptyMessage(ViwaHandle.ViwaSetDefaultState(gatewayID, viwaList,
					defaultValue) == 0 ? 0 : SET_DEFAULT_FAIL);
		}
	}

	/*** 设置默认状态对话框 **/
	private void setDefaultColor() {

		// Only the positive button starts SendDataThread. The result comes back as a toast through
		// the handler.
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(mContext.getString(R.string.set_default_color));
		builder.setMessage(R.string.whether_set_default_color);
		builder.setPositiveButton(R.string.sure,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface arg0, int arg1) {
						SendDataThread mthread = new SendDataThread();
						mthread.start();
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.show();
	}
	
	/**
	 * Updates only the gateway, list, default value and name label. Mode, device type and the
	 * master flag keep their earlier values when init rebuilds the menu.
	 */
	public void setContentValue(String mmode, String gatewayID,
			ArrayList<String> viwaList, String defaultValue, TextView nameTxt) {

		this.gatewayID = gatewayID;
		this.viwaList = viwaList;
		this.defaultValue = defaultValue;
		nameText = nameTxt;
		init();
	}
	
	public void setOnButtonClickListener(OnButtonClickListener l) {
		mOnButtonClickListener = l;
	}

	public interface OnButtonClickListener {
		public void onClick(int selectPosition);
	}
	

	/*** 解除混合设备线程 **/
	class closeAffiThread extends Thread {
		@Override
		public void run() {
			// Sends the cancel for the first device and then checks once a second, for up to 60
			// seconds, until it no longer reports as master. Success requires both a result of 0
			// and that change in state.
			super.run();

			String gwID = SysTool.getCurrentGatewayID(mContext);
			//成功标志，成功为0
			final int result = ViwaHandle.ViwaCloseAffiliate(gwID, viwaList.get(0));

			boolean closeAffiSuccess = false;
			ViwaHandle.SetViwaAutoDetect(SysTool.getCurrentGatewayID(mContext), true);
			for (int i = 0; i < 60; i++) {

				if(!SysTool.isLampMaster(mContext, viwaList.get(0), true)){
					closeAffiSuccess = true;
					break;
				}
				
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			ViwaHandle.SetViwaAutoDetect(SysTool.getCurrentGatewayID(mContext), false);
			final boolean state = closeAffiSuccess;
			
			((Activity) mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					
					mProgress.dismiss();
					
					// On success the menu is rebuilt with isMaster false, so that ViewRight is
					// configured for a device that is no longer a master.
					if(result == 0 && state){
						isMaster = false;
						init();
						CustomToast.showToast(mContext, R.string.cancel_affi_success, 3000);
					}else{
						CustomToast.showToast(mContext, R.string.cancel_affi_fail, 3000);
					}
				}
			});
			
		}

	}
	
	class GetMasterThread extends Thread{
		
		@Override
		public void run() {
			super.run();
			
			// Runs only in "light model" and only for IDs starting with 26, 27 or 25. Auto-detect
			// is switched on and then straight off, and a master device then has init run again on
			// the UI thread.
			if (mode.equals("light model")&&(viwaList.get(0).startsWith("26")||viwaList.get(0).startsWith("27")||viwaList.get(0).startsWith("25"))) {
				
				//打开自动发现设备广播
				ViwaHandle.SetViwaAutoDetect(SysTool.getCurrentGatewayID(mContext), true);
				
				//关闭发现设备广播
				ViwaHandle.SetViwaAutoDetect(SysTool.getCurrentGatewayID(mContext), false);
				
				if(isMaster)
				((Activity) mContext).runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						
						init();
						
					}
				});
			}
		}
	}
	
	/**
	 * Result of getBestSignalDev. An empty signalDevID means no match was found, and isMix records
	 * whether that device is already a master.
	 */
	class MixItem{
		
		public String signalDevID = "";
		public boolean isMix = false;
		
		public MixItem() {
			
		}
		
		
	}
}
