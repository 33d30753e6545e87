package com.pelletia.ledo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.pelletia.ledo.CustomInterface;
import com.pelletia.viwa.MqttInfo;
import com.pelletia.viwa.WLanControl;

/**
 * The internet check and the WAN relay's address, as the gateway screens ask for them
 * (WlanServerConnection, JudgeNetConnection, WLanControl.RequestMqttInfo), against the vendor
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class JudgeNetConnectionTest {

	private static final String GW = "1000000001";

	@After
	public void tearDown() {
		vendorweb.VendorWebServer.stop();
	}

	@Test
	public void reachableServiceGivesTheRelayOnce() throws Exception {
		vendorweb.VendorWebServer.start();
		final List<Object> codes = new ArrayList<Object>();
		// the gateway list's check before it switches a gateway to WAN control
		new WlanServerConnection(GW, new CustomInterface.ICallBack() {
			@Override
			public void CallBack(Object... result) {
				codes.add(result[0]);
			}
		}).run();
		assertEquals(Arrays.<Object>asList(WlanServerConnection.HAVE_OPEN_WLAN), codes);

		Properties settings = new Properties();
		InputStream in = new FileInputStream("stubs/vendorweb/vendor.properties");
		try {
			settings.load(in);
		} finally {
			in.close();
		}
		MqttInfo info = WLanControl.RequestMqttInfo(GW);
		assertEquals(0, info.getStatus());
		assertEquals("127.0.0.1", info.getMqttHost());
		assertEquals(Integer.parseInt(settings.getProperty("relay.port")), info.getMqttPort());
		assertEquals(GW, info.getGatewayID());
		assertTrue(Math.abs(info.getMqttUTC() - System.currentTimeMillis() / 1000) < 300);
	}

	@Test
	public void unreachableServiceReportsFalseOnce() throws Exception {
		final List<Object> results = new ArrayList<Object>();
		JudgeNetConnection.ConnectionCall call = new JudgeNetConnection.ConnectionCall() {
			@Override
			public void onCallback(Object... objs) {
				results.add(objs[0]);
			}
		};
		// nothing listens on port 1: refused at once, well before the one-second timeout
		JudgeNetConnection.getInstance().doConnection(
				"http://localhost:1/message/index.php/api/util/mqtt_request.json?vg_id=0123456789", call, 1);
		// a host the name service does not know
		JudgeNetConnection.getInstance().doConnection(
				"http://nohost.invalid/message/index.php/api/util/mqtt_request.json?vg_id=0123456789", call, 1);
		// past the timeout: the timer must not report a second time
		Thread.sleep(1500);
		assertEquals(Arrays.<Object>asList(false, false), results);
	}
}
