/*
 * Handles a gateway check result when only the key matters. A true flag retries the stored key on
 * a SetPasswdThread; a false flag just starts saveGwScanLamp and finishes the activity. Code 0
 * also starts saveGwScanLamp and finishes the activity, while codes -1 and -2 open the key dialog
 * for a new entry.
 */
package com.pelletia.ledo.util;

import android.app.Activity;
import android.content.Context;

import com.pelletia.ledo.CustomInterface.ICallBack;

class GatewayKeyCallBack implements ICallBack {
	private static final long	serialVersionUID	= 1L;
	private final Context		context;
	private final String		gatewayID;

	GatewayKeyCallBack(final Context context, final String gatewayID) {
		this.context = context;
		this.gatewayID = gatewayID;
	}

	@Override
	public void CallBack(final Object... result) {
		if (result != null) {
			if ((Boolean) result[0]) {
				long key = SysTool.getKeyFromDefaultGateway(context, gatewayID);
				if (SysTool.setPasswdLock) {
					return;
				}
				new SysTool.SetPasswdThread(gatewayID, key, new ICallBack() {

					private static final long	serialVersionUID	= 1L;

					@Override
					public void CallBack(final Object... result) {
						((Activity) context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Codes other than 0, -1 and -2 match no case, so nothing happens
								// and the activity stays open.
								switch ((Integer) result[0]) {
									case -1:
									case -2:
										SysTool.showSetKeyDialog(context, gatewayID, true,
										        false, false, false);
										break;
									case 0:
										new SysTool.saveGwScanLamp(context, gatewayID)
										        .start();
										((Activity) context).finish();
										break;
								}
							}
						});
					}
				}).start();
			} else {
				new SysTool.saveGwScanLamp(context, gatewayID).start();
				((Activity) context).finish();
			}
		}
	}
}
