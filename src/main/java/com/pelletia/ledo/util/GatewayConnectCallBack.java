/*
 * Follows the same flow as GatewayCheckCallBack but shows no wait dialog, and a configured gateway
 * opens the main tab activity before finishing. A true result[0] retries the stored key on a
 * SetPasswdThread. On code 0 the key is saved with the gateway and setup continues; any other code
 * opens the key sync dialog and keeps it in SysTool.dialog. A false result[0] saves the gateway
 * without a key and switches to intranet mode. The context must be an Activity.
 */
package com.pelletia.ledo.util;

import android.app.Activity;
import android.content.Context;

import com.pelletia.ledo.CustomInterface.ICallBack;
import com.pelletia.viwa.ViwaLib;
import com.umeng.analytics.MobclickAgent;

class GatewayConnectCallBack implements ICallBack {
	private static final long	serialVersionUID	= 1L;
	private final Context		context;
	private final String		gatewayID;
	private final ICallBack		interBack;

	GatewayConnectCallBack(final Context context, final String gatewayID, final ICallBack interBack) {
		this.context = context;
		this.gatewayID = gatewayID;
		this.interBack = interBack;
	}

	@Override
	public void CallBack(final Object... result) {
		if (result != null) {
			if ((Boolean) result[0]) {
				final long key = SysTool.getKeyFromDefaultGateway(context, gatewayID);
				// While SysTool.setPasswdLock is set, the callback returns with no attempt and no
				// navigation.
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
											SysTool.startTabMainActivity(context, gatewayID);
											((Activity) context).finish();
										}
										break;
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
										
										// Unlike in GatewayCheckCallBack, the dialog is kept in
										// SysTool.dialog and the last flag passed is true.
										SysTool.dialog = SysTool.showSetKeySyncDialog(
										        context, gatewayID, interBack, true, false,
										        false, false, true);
										break;
								}
							}
						});
					}
				}).start();
			} else {
				SysTool.saveGatewayDb(context, gatewayID);
				ViwaLib.ViwaChangeNetMode(Parameter.IntraNetModel);
				if (!SysTool.GatewayIsConfig(context, gatewayID)) {
					SysTool.startGuidActivity(context, gatewayID, interBack);
				} else {
					SysTool.startTabMainActivity(context, gatewayID);
					((Activity) context).finish();
				}
				// On this path the scan lamp save starts after navigation, whereas the success
				// path above starts it first.
				new SysTool.saveGwScanLamp(context, gatewayID).start();
			}
		}
	}
}
