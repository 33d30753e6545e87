package com.pelletia.ledo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import com.pelletia.viwa.LampInfo;
import com.pelletia.viwa.PlugInfo;
import com.pelletia.viwa.ViwaHandle;
import com.pelletia.viwa.ViwaInfo;
import com.pelletia.viwa.provider.Viwa;
import com.pelletia.viwa.provider.ViwaDataInfo;
import com.umeng.fb.model.Reply;

/**
 * The rules of SysTool that the jobs rest on, as the app's screens call them, against the gateway
 * stand-in's settings (gateway 1000000001 without a password, its lamps and plugs). Each test
 * leaves the stand-in as it found it.
 */
@RunWith(RobolectricTestRunner.class)
public class SysToolTest {

	private static final String GW = "1000000001";
	private final Context context = RuntimeEnvironment.getApplication();

	/** As the app's first screens do: the database's address is the package's. */
	@Before
	public void setUp() {
		Viwa.setAuthority(context.getPackageName());
	}

	// ------------------------------------------------------------------ gateway and keys

	@Test
	public void defaultGatewayAndItsStoredKey() {
		assertEquals(Parameter.EMPTY_GATEWAY_ID, SysTool.getCurrentGatewayID(context));
		SysTool.saveDefaultGateway(context, GW);
		assertEquals(GW, SysTool.getCurrentGatewayID(context));

		assertEquals(0, SysTool.getKeyFromDefaultGateway(context, GW));
		SysTool.saveGatewayDb(context, GW);
		assertEquals(0, SysTool.getKeyFromDefaultGateway(context, GW));
		// stored as the callers do (String.valueOf of the long), read back as that number
		SysTool.saveGatewayDb(context, GW, "12345");
		assertEquals(12345, SysTool.getKeyFromDefaultGateway(context, GW));
		// rewriting the row without a key keeps the key
		SysTool.saveGatewayDb(context, GW);
		assertEquals(12345, SysTool.getKeyFromDefaultGateway(context, GW));
		SysTool.setKeyFromDefaultGateway(context, GW, "654321");
		assertEquals(654321, SysTool.getKeyFromDefaultGateway(context, GW));
		assertEquals(0, SysTool.getKeyFromDefaultGateway(context, "1000000002"));
	}

	@Test
	public void keyForAPasswordProtectedGateway() {
		String config = ViwaHandle.getGatewayConfig(GW);
		// the password screen's way: the new password twice, then the rest of the settings
		assertEquals(0, ViwaHandle.SetLampConfig(GW, "0", "012345012345" + config.substring(12)));
		try {
			SysTool.saveDefaultGateway(context, GW);
			// the password screen's probe of the default gateway: "000000" is refused
			assertNotEquals(0, SysTool.setKeyForGateway(context, "", "000000"));
			assertNotEquals(0, SysTool.setKeyForGateway(context, GW, "12346"));

			// the lamp screens' retry: the stored key, as a long, back through setKeyForGateway
			SysTool.saveGatewayDb(context, GW, "012345");
			long key = SysTool.getKeyFromDefaultGateway(context, GW);
			assertEquals(0, SysTool.setKeyForGateway(context, GW, String.valueOf(key)));
			assertTrue(SysTool.fillBridgePassword(context, GW));

			SysTool.setKeyFromDefaultGateway(context, GW, "111111");
			assertFalse(SysTool.fillBridgePassword(context, GW));
		} finally {
			ViwaHandle.setPasswordIntoDevice(GW, 12345, 0);
			ViwaHandle.SetLampConfig(GW, "0", "000000000000" + config.substring(12));
		}
	}

	@Test
	public void onboardedGatewayList() {
		assertFalse(SysTool.GatewayIsConfig(context, GW));
		SysTool.addGuidConfig(context, GW);
		SysTool.addGuidConfig(context, "1000000002");
		SysTool.addGuidConfig(context, GW);
		assertTrue(SysTool.GatewayIsConfig(context, GW));
		assertTrue(SysTool.GatewayIsConfig(context, "1000000002"));
		assertFalse(SysTool.GatewayIsConfig(context, "1000000003"));
		// no gateway chosen yet is never an onboarded one
		assertFalse(SysTool.GatewayIsConfig(context, Parameter.EMPTY_GATEWAY_ID));
	}

	// ------------------------------------------------------------------ devices

	@Test
	public void deviceTypesAndMasterLamps() {
		assertEquals(26, SysTool.getViwaTypeWithID("2612345678"));
		assertTrue(SysTool.isAllPlug(ids("2100000001", "2100000002")));
		assertFalse(SysTool.isAllPlug(ids("2100000001", "2200000001")));
		assertTrue(SysTool.isAllWhiteLamp(ids("2500000001")));
		assertTrue(SysTool.isAllColorLamp(ids("2600000001", "2600000002")));
		assertFalse(SysTool.isAllColorLamp(ids("2600000001", "2700000001")));
		assertTrue(SysTool.isAllWarmLamp(ids("2700000001")));
		assertFalse(SysTool.isAllWarmLamp(ids()));

		// the master screen's way: the colour lamp made master, the warm lamp following it
		SysTool.saveDefaultGateway(context, GW);
		assertEquals(Long.parseLong("2600000001"),
				ViwaHandle.ViwaOpenAffiliate(GW, "2600000001", "2600000001" + "2600000001"));
		try {
			assertEquals(Long.parseLong("2700000001"),
					ViwaHandle.ViwaOpenAffiliate(GW, "2700000001", "2600000001" + "2700000001"));
			// the device list also holds plugs and the white lamp
			assertEquals(ids("2600000001"), SysTool.getMasterLampList(context, true));
			assertTrue(SysTool.isLampMaster(context, "2600000001", false));
			assertFalse(SysTool.isLampMaster(context, "2700000001", false));
		} finally {
			assertEquals(0, ViwaHandle.ViwaCloseAffiliate(GW, "2600000001"));
		}
		assertFalse(SysTool.isLampMaster(context, "2600000001", true));
	}

	@Test
	public void devicesOrderedByTypeThenId() {
		ArrayList<ViwaInfo> list = new ArrayList<ViwaInfo>();
		for (String id : new String[] { "2700000001", "2100000002", "2600000001", "2100000001" }) {
			ViwaInfo info = id.startsWith("21") ? new PlugInfo() : new LampInfo();
			info.setViwaID(id);
			list.add(info);
		}
		List<String> ordered = new ArrayList<String>();
		for (ViwaInfo info : SysTool.orderViwaInfoList(list)) {
			ordered.add(info.getViwaID());
		}
		assertEquals(Arrays.asList("2100000001", "2100000002", "2600000001", "2700000001"), ordered);

		ArrayList<ViwaDataInfo> data = new ArrayList<ViwaDataInfo>();
		for (String id : new String[] { "2600000002", "2500000001", "2600000001" }) {
			ViwaDataInfo info = new ViwaDataInfo();
			info.setViwaid(id);
			data.add(info);
		}
		ordered.clear();
		for (ViwaDataInfo info : SysTool.orderViwaDataInfoList(data)) {
			ordered.add(info.getViwaid());
		}
		assertEquals(Arrays.asList("2500000001", "2600000001", "2600000002"), ordered);

		assertNull(SysTool.orderViwaInfoList(null));
		assertNull(SysTool.orderViwaDataInfoList(null));
	}

	// ------------------------------------------------------------------ feedback badge

	@Test
	public void newRepliesAreThoseAfterTheUsersLastMessage() {
		List<Reply> replies = new ArrayList<Reply>();
		assertEquals(0, SysTool.feedBackNewReplyCount(context, replies));
		replies.add(new Reply("lamp flickers", Reply.TYPE_USER_REPLY));
		replies.add(new Reply("which firmware?", Reply.TYPE_DEV_REPLY));
		replies.add(new Reply("try 13", Reply.TYPE_DEV_REPLY));
		assertEquals(2, SysTool.feedBackNewReplyCount(context, replies));
		replies.add(new Reply("13 works", Reply.TYPE_USER_REPLY));
		assertEquals(0, SysTool.feedBackNewReplyCount(context, replies));
		replies.add(new Reply("good", Reply.TYPE_DEV_REPLY));
		assertEquals(1, SysTool.feedBackNewReplyCount(context, replies));
	}

	private static ArrayList<String> ids(String... ids) {
		return new ArrayList<String>(Arrays.asList(ids));
	}
}
