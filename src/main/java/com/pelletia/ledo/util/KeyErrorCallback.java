/*
 * Reacts to a callback result for one gateway: when the first value is the string KeyError, it
 * retries with the key stored for that gateway through SysTool.SetPasswdThread. On the UI thread
 * it then either marks WAN password filling finished (code 0) or reopens the key dialog. Any other
 * first value, null included, marks filling finished at once, and a null result array does
 * nothing.
 */
package com.pelletia.ledo.util;

import android.app.Activity;
import android.content.Context;

import com.pelletia.ledo.CustomInterface;

class KeyErrorCallback implements CustomInterface.ICallBack {

	private static final long serialVersionUID = 1L;

	private final Context context;
	private final String gatewayId;

	KeyErrorCallback(Context context, String gatewayId) {
		this.context = context;
		this.gatewayId = gatewayId;
	}

	@Override
	public void CallBack(Object... result) {
		if (result != null) {
			if (((String) result[0]) != null
					&& ((String) result[0]).equals("KeyError")) {
				long key = SysTool.getKeyFromDefaultGateway(context,gatewayId);
				// While SysTool.setPasswdLock is set, nothing starts and the filling flag stays as
				// it was.
				if (!SysTool.setPasswdLock) {
					new SysTool.SetPasswdThread(gatewayId, key,
							new CustomInterface.ICallBack() {
										private static final long serialVersionUID = 1L;

										@Override
										public void CallBack(final Object... result) {
											((Activity) context).runOnUiThread(new Runnable() {
												@Override
												public void run() {
													switch ((Integer) result[0]) {
														case 0: {
															SysTool.fillingWanGatewayPassword = SysTool.fillingPasswordFinish;
															break;
														}
														default: {
															SysTool.wanShowGatewaySetKeyDialog(context, gatewayId);
															break;
														}
													}
												}
											});
										}
									}).start();
				}
			} else {
				SysTool.fillingWanGatewayPassword = SysTool.fillingPasswordFinish;
			}
		}
	}
}
