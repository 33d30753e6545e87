package com.pelletia.ledo;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelletia.viwa.ViwaHandle;
import com.pelletia.viwa.ViwaInfo;
import com.pelletia.viwa.WifiPlugInfo;
import com.selmemex.nikkeiluxxus.R;

/**
 * What the device jobs' tests share: the way from the start to the Devices tab, and the gateway
 * stand-in's state read back through the app's ViwaHandle.
 */
final class Devices {

	/** The gateway of the stand-in's settings. */
	static final String GW = "1000000001";

	private Devices() {
	}

	/** From the start: the intro and the guide skipped, then the Devices tab with its rows. */
	static void openDeviceList() throws Exception {
		AppStart.launch();
		AppStart.tap("first_escape_btn");
		assertTrue(AppStart.waitFor("skip_btn", 10));
		AppStart.tap("skip_btn");
		AppStart.button("OK");
		assertTrue(AppStart.waitFor("btnDevice", 10));
		AppStart.tab("Tab_Device_List");
		assertTrue(AppStart.waitFor("3000000001", 10));
	}

	/** The device as the gateway now lists it, or null. */
	static ViwaInfo device(String id) {
		ArrayList<ViwaInfo> list = ViwaHandle.getViwaListDirect(GW);
		if (list != null) {
			for (ViwaInfo info : list) {
				if (info.getViwaID().equals(id)) {
					return info;
				}
			}
		}
		return null;
	}

	/** The device's state string as the gateway lists it. */
	static String state(String id) {
		ViwaInfo info = device(id);
		return info == null ? null : info.getViwaState();
	}

	/** Waits (at most secs seconds, the app running) until the device's state is the one given. */
	static String awaitState(String id, String expected, double secs) {
		long end = System.currentTimeMillis() + (long) (secs * 1000);
		String s = state(id);
		while (!expected.equals(s) && System.currentTimeMillis() < end) {
			AppStart.waitSeconds(0.1);
			s = state(id);
		}
		return s;
	}

	/** The Wi-Fi plug as the gateway lists it, or null. */
	static WifiPlugInfo wifiPlug(long id) {
		ArrayList<WifiPlugInfo> list = ViwaHandle.ViwaGetWifiSocketList(0);
		if (list != null) {
			for (WifiPlugInfo info : list) {
				if (info.getWifiPlugID() == id) {
					return info;
				}
			}
		}
		return null;
	}

	/**
	 * The n-th view with that id name or text, waiting up to 3 s while a list the gateway's
	 * answer redraws has no rows yet.
	 */
	static View findSoon(String target, int n) {
		for (int i = 0; ; i++) {
			try {
				return AppStart.find(target, n);
			} catch (AssertionError e) {
				if (i == 30) {
					throw e;
				}
				AppStart.waitSeconds(0.1);
			}
		}
	}

	/** The device list's row that shows that name, waiting up to 3 s as findSoon does. */
	static View row(String name) {
		for (int i = 0; ; i++) {
			ListView list = (ListView) findSoon("gateway_list", 1);
			for (int j = 0; j < list.getChildCount(); j++) {
				TextView text = (TextView) list.getChildAt(j).findViewById(R.id.light_view_Item_name);
				if (text != null && text.getText().toString().equals(name)) {
					return list.getChildAt(j);
				}
			}
			if (i == 30) {
				throw new AssertionError("no row " + name + " in the device list");
			}
			AppStart.waitSeconds(0.1);
		}
	}

	/** Whether the view's background is the app's drawable with that id. */
	static boolean shows(View v, int drawableId) {
		Drawable d = v.getBackground();
		return d != null && d.getConstantState() == v.getResources().getDrawable(drawableId).getConstantState();
	}
}
