/*
 * Reacts to the outcome of a gateway check. When the flag in result[0] is true, it retries the key
 * stored for the gateway on a background SetPasswdThread behind a wait dialog. When the flag is
 * false, it switches straight to intranet mode. Both success paths end the same way: intranet
 * mode, a background saveGwScanLamp, then either the guide activity for an unconfigured gateway or
 * finishing the current activity. A rejected key opens the key sync dialog instead. The context
 * must be an Activity, because it is cast for runOnUiThread and finish.
 */
package com.pelletia.ledo.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.selmemex.nikkeiluxxus.R;
import com.pelletia.ledo.CustomInterface.ICallBack;
import com.pelletia.viwa.ViwaLib;
import com.umeng.analytics.MobclickAgent;

class GatewayCheckCallBack implements ICallBack {
	private static final long	serialVersionUID	= 1L;
	private final Context		context;
	private final String		gatewayID;
	private final ICallBack		interBack;

	GatewayCheckCallBack(final Context context, final String gatewayID,
	                     final ICallBack interBack) {
		this.context = context;
		this.gatewayID = gatewayID;
		this.interBack = interBack;
	}

	@Override
	public void CallBack(final Object... result) {
		if (result != null) {
			// result[0] must be a Boolean. A null array does nothing, but an empty array or a
			// non-Boolean first element throws.
			if ((Boolean) result[0]) {
				final long key = SysTool.getKeyFromDefaultGateway(context, gatewayID);
				// The key is read before the lock check. While SysTool.setPasswdLock is set, no
				// dialog is shown and no attempt starts.
				if (SysTool.setPasswdLock) {
					return;
				}
				final AlertDialog mProgressDialog = SysTool.CreateDialog(context,
				        context.getString(R.string.choosing_gateway_wait));
				mProgressDialog.show();
				new SysTool.SetPasswdThread(gatewayID, key, new ICallBack() {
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
										SysTool.runCode = true;
										new SysTool.saveGwScanLamp(context, gatewayID).start();
										SysTool.saveGatewayDb(context, gatewayID,
										        String.valueOf(key));
										if (!SysTool.GatewayIsConfig(context, gatewayID)) {
											SysTool.startGuidActivity(context, gatewayID, interBack);
										} else {
											((Activity) context).finish();
										}
										break;
									// Every code other than 0 counts as failure. The analytics
									// event only tells a zero stored key from a non-zero one.
									default:

										if (!UserEvent.EVENT_DEBUG_MODE) {
											if(key == 0) {
												MobclickAgent.onEvent(context,
												        "PWDDEBUG_switchBridge_Lan_NOPWD");
											} else {
												MobclickAgent.onEvent(context,
												        "PWDDEBUG_switchBridge_Lan_HASPWD");
											}
										}
										SysTool.showSetKeySyncDialog(context, gatewayID,
										        GatewayCheckCallBack.this.interBack, true,
										        false, false, false, false);
										break;
								}
							}
						});
					}
				}).start();
			} else {
				ViwaLib.ViwaChangeNetMode(Parameter.IntraNetModel);
				if (!SysTool.GatewayIsConfig(context, gatewayID)) {
					new SysTool.saveGwScanLamp(context, gatewayID).start();
					SysTool.startGuidActivity(context, gatewayID, interBack);
				} else {
					new SysTool.saveGwScanLamp(context, gatewayID).start();
					((Activity) context).finish();
				}
			}
		}
	}
}
