/*
 * Handles the confirm click of a key entry dialog by sending a non-empty trimmed entry, parsed as
 * a long, through SysTool.SetPasswdThread while a progress dialog is shown. The thread's Integer
 * result is handled on the UI thread: code 0 calls the optional callback with true, and any other
 * code shows a key_error toast. The entry dialog is dismissed after either outcome.
 */
package com.pelletia.ledo.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.selmemex.nikkeiluxxus.R;
import com.pelletia.ledo.CustomInterface;
import com.pelletia.ledo.widget.CustomToast;

class ProgressSetKeyListener implements DialogInterface.OnClickListener {

	private final EditText editText;
	private final Context context;
	private final String gatewayId;
	private final CustomInterface.ICallBack callback;
	
	ProgressSetKeyListener(EditText editText, Context context,String gatewayId,CustomInterface.ICallBack callback) {
		this.editText = editText;
		this.context = context;
		this.gatewayId = gatewayId;
		this.callback = callback;
	}

	@Override
	public void onClick(final DialogInterface dialog, int which) {
		String lightName = editText.getText().toString().trim();
		if (lightName.length() == 0) {
			CustomToast.showToast(context, R.string.key_empty, 3000);
			SysTool.dismissDialogOrNot(dialog, false);
		} else {
			SysTool.dismissDialogOrNot(dialog, false);
			// When SysTool.setPasswdLock is already set, the click ends here, with no progress
			// dialog and no thread.
			if(SysTool.setPasswdLock)
				return;
			final AlertDialog progressDialog = SysTool.CreateDialog(context,context.getString(R.string.set_password));
			progressDialog.show();
			
			// The trimmed text must parse as a long, e.g. " 1234 " gives 1234L.
			new SysTool.SetPasswdThread(gatewayId, Long.parseLong(lightName),
					new CustomInterface.ICallBack() {
						private static final long serialVersionUID = 1L;

						@Override
						public void CallBack(final Object... result) {
							((Activity) context).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									progressDialog.setCancelable(true);
									progressDialog.dismiss();
									switch ((Integer) result[0]) {
										case 0:
											if (callback != null) {
												callback.CallBack(true);
											}
											break;
										case 4:
										case -1:
										case -2:
										// Codes 4, -1 and -2 share the default branch, and
										// dialog.dismiss below runs after it as well.
										default:
											SysTool.dismissDialogOrNot(dialog, false);
											CustomToast.showToast(context, R.string.key_error,
													3000);
											break;
									}
									dialog.dismiss();
								}
							});
						}
					}).start();
		}		
	}
}
