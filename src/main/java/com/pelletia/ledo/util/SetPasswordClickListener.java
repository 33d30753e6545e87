/*
 * Handles the confirm button of a password dialog that also drives gateway setup. After a
 * non-empty entry, it shows a wait dialog and tries the value as a key on a SetPasswdThread. On
 * code 0 it switches to intranet mode, writes the key to the device, saves the gateway with it and
 * routes by the flags. Any other code shows a key error toast. In both cases the UDP sync stop and
 * SysTool flag updates happen only on success.
 */
package com.pelletia.ledo.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.selmemex.nikkeiluxxus.R;
import com.pelletia.ledo.CustomInterface.ICallBack;
import com.pelletia.ledo.widget.CustomToast;
import com.pelletia.viwa.ViwaHandle;
import com.pelletia.viwa.ViwaLib;

class SetPasswordClickListener implements DialogInterface.OnClickListener {
	private final EditText	editText;
	private final Context	context;
	private final String	gatewayID;
	/**
	 * When true, success skips all navigation and only calls interBack with 10.
	 */
	private final boolean	mJustSetPasswd;
	private final ICallBack	interBack;
	private final boolean	closeParentActivity;
	/**
	 * Only matters for a configured gateway: when true, the activity is kept even if
	 * closeParentActivity is set.
	 */
	private final boolean	mStayCurrentActivity;
	private final boolean	gotoTabView;

	SetPasswordClickListener(final EditText editText, final Context context,
	                         final String gatewayID, final boolean justSetPasswd,
	                         final ICallBack interBack,
	                         final boolean closeParentActivity,
	                         final boolean stayCurrentActivity,
	                         final boolean gotoTabView) {
		this.editText = editText;
		this.context = context;
		this.gatewayID = gatewayID;
		this.mJustSetPasswd = justSetPasswd;
		this.interBack = interBack;
		this.closeParentActivity = closeParentActivity;
		this.mStayCurrentActivity = stayCurrentActivity;
		this.gotoTabView = gotoTabView;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		final String lightName = editText.getText().toString().trim();
		if (lightName.length() == 0) {
			CustomToast.showToast(context, R.string.key_empty, 3000);
			SysTool.dismissDialogOrNot(dialog, false);
			return;
		}
		// Unlike SetNetworkPasswordClickListener, no "000000" check is made here, and the dismiss
		// call runs before the lock check.
		SysTool.dismissDialogOrNot(dialog, false);
		if (SysTool.setPasswdLock) {
			return;
		}
		final AlertDialog mProgressDialog = SysTool.CreateDialog(context,
		        context.getString(R.string.choosing_gateway_wait));
		mProgressDialog.show();
		new SysTool.SetPasswdThread(
		        gatewayID,
		        Long.parseLong(lightName),
		        new ICallBack() {
			        private static final long	serialVersionUID	= 1L;

			        @Override
			        public void CallBack(final Object... result) {
				        ((Activity) context).runOnUiThread(new Runnable() {
					        @Override
					        public void run() {
						        mProgressDialog.setCancelable(true);
						        mProgressDialog.dismiss();
						        switch ((Integer) result[0]) {
							        case 0:
								        ViwaLib.ViwaChangeNetMode(Parameter.IntraNetModel);
								        new SysTool.saveGwScanLamp(context, gatewayID).start();
								        ViwaHandle.setPasswordIntoDevice(gatewayID,
								                Long.parseLong(lightName), 0L);
								        SysTool.dismissDialogOrNot(dialog, true);
								        SysTool.saveGatewayDb(context, gatewayID,
								                lightName);
								        if (!mJustSetPasswd) {
									        if (!SysTool.GatewayIsConfig(context,
									                gatewayID)) {
										        SysTool.startGuidActivity(context,
										                gatewayID, interBack);
									        } else {
										        // The activity finishes only when
										        // closeParentActivity is true and
										        // mStayCurrentActivity is false. For example,
										        // true/false with gotoTabView false finishes without
										        // opening the tab view, while closeParentActivity
										        // false leaves the activity open.
										        if (closeParentActivity
										                && !mStayCurrentActivity) {
											        if (gotoTabView) {
												        SysTool.startTabMainActivity(
												                context, gatewayID);
											        }
											        ((Activity) context).finish();
										        }
									        }
								        } else {
									        // interBack is called here with no null check, so any
									        // caller passing justSetPasswd true must supply it.
									        interBack.CallBack(10);
								        }
								        ViwaHandle.stopSyncUdpServer(context);
								        SysTool.runCode = true;
								        SysTool.fillingWanGatewayPassword = SysTool.fillingPasswordFinish;
								        break;
							        default:
								        SysTool.dismissDialogOrNot(dialog, false);
								        CustomToast.showToast(context, R.string.key_error,
								                3000);
								        break;
						        }
						        // This runs after either branch, so the password dialog is closed
						        // on failure too, after the error toast.
						        dialog.dismiss();
					        }
				        });
			        }
		        }).start();
	}
}
