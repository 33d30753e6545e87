/*
 * Handles the confirm button of a gateway password dialog. It validates the typed text and sends
 * it as a numeric key on a SetPasswdThread. On success it stores the key for the gateway, writes
 * it to the device and updates the SysTool flags runCode, fillingWanGatewayPassword and
 * showPwdDialog. When isSetNetwork is true, the value "000000" is refused. Failures show a key
 * error toast, and closeParentActivity decides whether a success also finishes the activity.
 */
package com.pelletia.ledo.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.selmemex.nikkeiluxxus.R;
import com.pelletia.ledo.CustomInterface.ICallBack;
import com.pelletia.ledo.widget.CustomToast;
import com.pelletia.viwa.ViwaHandle;

class SetNetworkPasswordClickListener implements DialogInterface.OnClickListener {
	private final EditText	editText;
	private final Context	context;
	private final boolean	isSetNetwork;
	private final String	gatewayID;
	private final boolean	closeParentActivity;

	SetNetworkPasswordClickListener(final EditText editText,
	                                final Context context,
	                                final boolean isSetNetwork,
	                                final String gatewayID,
	                                final boolean closeParentActivity) {
		this.editText = editText;
		this.context = context;
		this.isSetNetwork = isSetNetwork;
		this.gatewayID = gatewayID;
		this.closeParentActivity = closeParentActivity;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		final String lightName = editText.getText().toString().trim();
		if (lightName.length() == 0) {
			CustomToast.showToast(context, R.string.key_empty, 3000);
			// Both rejection paths and the failure code pass false to dismissDialogOrNot; only the
			// success path passes true.
			SysTool.dismissDialogOrNot(dialog, false);
		} else if (isSetNetwork && lightName.equals("000000")) {
			// The default password has to be changed before switching to WAN mode
			CustomToast.showToast(context,
			        R.string.change_password_before_set_wan_mode, 3000);
			SysTool.dismissDialogOrNot(dialog, false);
		} else {
			// The lock check comes after validation, so an empty or refused entry still gets its
			// toast while another attempt holds the lock.
			if (SysTool.setPasswdLock) {
				return;
			}
			SysTool.dismissDialogOrNot(dialog, false);
			// The trimmed text is parsed as a long, so leading zeros are dropped: "000123" is
			// sent, stored on the device and checked as 123, while the string itself is saved
			// unchanged.
			new SysTool.SetPasswdThread(gatewayID, Long.parseLong(lightName), new ICallBack() {
				private static final long	serialVersionUID	= 1L;

				@Override
				public void CallBack(final Object... result) {
					((Activity) context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							switch ((Integer) result[0]) {
								case 0:
									SysTool.setKeyFromDefaultGateway(context, gatewayID,
									        lightName);
									ViwaHandle.setPasswordIntoDevice(gatewayID,
									        Long.parseLong(lightName), 0L);
									SysTool.dismissDialogOrNot(dialog, true);
									SysTool.runCode = true;
									SysTool.fillingWanGatewayPassword = SysTool.fillingPasswordFinish;
									dialog.dismiss();
									SysTool.showPwdDialog = false;
									if (closeParentActivity) {
										new SysTool.saveGwScanLamp(context, gatewayID)
										        .start();
										((Activity) context).finish();
									}
									break;
								default:
									SysTool.dismissDialogOrNot(dialog, false);
									CustomToast.showToast(context, R.string.key_error,
									        3000);
									break;
							}
						}
					});
				}
			}).start();
		}
	}
}
