/*
 * Handles the confirm click of a key entry dialog for a gateway by parsing the trimmed entry as a
 * long and sending it through SysTool.SetPasswdThread. On result code 0 the entry is saved for the
 * gateway, written into the device through ViwaHandle, and WAN password filling is marked
 * finished. Any other code shows a key_error toast instead.
 */
package com.pelletia.ledo.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.selmemex.nikkeiluxxus.R;
import com.pelletia.ledo.CustomInterface;
import com.pelletia.ledo.widget.CustomToast;
import com.pelletia.viwa.ViwaHandle;

class SetKeyDialogListener implements DialogInterface.OnClickListener {

	private final EditText editText;
	private final Context context;
	private final String gatewayId;

	SetKeyDialogListener(EditText editText, Context context, String gatewayId) {
		this.editText = editText;
		this.context = context;
		this.gatewayId = gatewayId;
	}

	@Override
	public void onClick(final DialogInterface dialog, int which) {
		// Final because the UI-thread callback reads it again on success.
		final String lightName = editText.getText().toString().trim();
		if (lightName.length() == 0) {
			CustomToast.showToast(context, R.string.key_empty,
					3000);
			SysTool.dismissDialogOrNot(dialog, false);
		} else {
			SysTool.dismissDialogOrNot(dialog, false);
			// A non-numeric entry makes Long.parseLong throw here; the exception is printed and
			// the dialog is still dismissed below.
			try {
				// A set lock returns before dialog.dismiss, so the dialog is left as
				// dismissDialogOrNot made it.
				if(SysTool.setPasswdLock)
					return;
				
				new SysTool.SetPasswdThread(gatewayId, Long.parseLong(lightName),
									new CustomInterface.ICallBack() {
												private static final long serialVersionUID = 1L;
	
												@Override
												public void CallBack(final Object... result) {
													((Activity) context).runOnUiThread(new Runnable() {
																@Override
																public void run() {
																	switch ((Integer) result[0]) {
																		case 0:
																			SysTool.setKeyFromDefaultGateway(context, gatewayId, lightName);
																			// The stored string and the value passed here come
																			// from the same entry, e.g. "42" is stored and 42L
																			// is passed along with 0L.
																			ViwaHandle.setPasswordIntoDevice(gatewayId,Long.parseLong(lightName), 0L);
																			SysTool.dismissDialogOrNot(dialog, true);
																			SysTool.fillingWanGatewayPassword = SysTool.fillingPasswordFinish;
																			dialog.dismiss();
																			break;
																		case 4:
																		case -1:
																		case -2:
																		default:
																			SysTool.dismissDialogOrNot(dialog, false);
																			CustomToast.showToast(
																							context,
																							R.string.key_error,
																							3000);
																			break;
																	}
																}
															});
												}
											}).start();
			} catch (Exception e) {
				e.printStackTrace();
			}
			dialog.dismiss();
		}
	}
}
