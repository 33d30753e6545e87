/*
 * Decides after a password check whether to resend the key stored for a gateway. When havePasswd
 * is set or the first result is Boolean true, it runs SysTool.SetPasswdThread with that key and
 * reads the Integer code on the UI thread. Code 0 marks WAN password filling finished, while 4, -1
 * and -2 log an analytics event and open the set-key dialog. Otherwise filling is marked finished
 * at once.
 */
package com.pelletia.ledo.util;

import android.app.Activity;
import android.content.Context;

import com.pelletia.ledo.CustomInterface;
import com.umeng.analytics.MobclickAgent;

class WanPasswordCallback implements CustomInterface.ICallBack {
	private static final long serialVersionUID = 1L;
	private final boolean havePasswd;
	private final Context context;
	private final String gatewayId;
	/**
	 * Passed through as the last argument of SysTool.showSetKeyDialog.
	 */
	private final boolean setNetMode;
	
	WanPasswordCallback(boolean havePasswd, Context context, String gatewayId,
			boolean setNetMode) {
		this.havePasswd = havePasswd;
		this.context = context;
		this.gatewayId = gatewayId;
		this.setNetMode = setNetMode;
	}
	
	@Override
	public void CallBack(Object... result) {
		if (result != null) {
			// A true havePasswd short-circuits, so result[0] is then not read; otherwise it must
			// be a Boolean.
			if (havePasswd
					|| (Boolean) result[0]) {
				// Final because the failure branch checks it to pick the event name.
				final long key = SysTool.getKeyFromDefaultGateway(context,gatewayId);
				if (!SysTool.setPasswdLock) {
					new SysTool.SetPasswdThread(gatewayId, key,
							new CustomInterface.ICallBack() {
										private static final long serialVersionUID = 1L;

										@Override
										public void CallBack(final Object... result) {
											((Activity) context)
													.runOnUiThread(new Runnable() {
														@Override
														public void run() {

															switch ((Integer) result[0]) {
																case 0:
																	SysTool.fillingWanGatewayPassword = SysTool.fillingPasswordFinish;
																	break;
																case 4:
																case -1:
																case -2:
																	((Activity) context)
																			.runOnUiThread(new Runnable() {
																				@Override
																				public void run() {
																					if (!UserEvent.EVENT_DEBUG_MODE)
																					{
																						// A stored key of 0L logs PWDDEBUG_setPassword_NOPWD
																						// and any other key logs
																						// PWDDEBUG_setPassword_HASPWD; nothing is logged
																						// when UserEvent.EVENT_DEBUG_MODE is true.
																						if (key == 0L) {
																							MobclickAgent.onEvent(
																											context,
																											"PWDDEBUG_setPassword_NOPWD");
																						} else {
																							MobclickAgent.onEvent(
																											context,
																											"PWDDEBUG_setPassword_HASPWD");
																						}
																					}
																					SysTool.showSetKeyDialog(context,
																							gatewayId,
																							false,
																							false,
																							false,
																							setNetMode);
																				}
																			});
																	break;
																// Other codes leave the filling flag unchanged and
																// show nothing.
																default:
																	break;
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
