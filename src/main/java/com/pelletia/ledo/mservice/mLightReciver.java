/*
 * Declares four public string constants for other code to share; onReceive has an empty body, so
 * any broadcast delivered to this receiver is ignored.
 */
package com.pelletia.ledo.mservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class mLightReciver extends BroadcastReceiver {
	public static final String GATEWAY_UPDATE = "change.gateway.update";
	public static final String SWITCH_NET_MODE = "switch.net.mode";
	public static final String HAVE_NETWORK = "have.network";
	public static final String VIWALIST_UPDATE = "change.viwa.update";

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
