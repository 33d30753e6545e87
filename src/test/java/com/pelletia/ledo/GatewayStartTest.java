package com.pelletia.ledo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;

import com.pelletia.ledo.lead.GuidMainActivity;
import com.pelletia.ledo.util.SysTool;
import com.pelletia.viwa.ViwaHandle;
import com.pelletia.viwa.ViwaLib;
import com.pelletia.viwa.provider.ViwaManager;

/**
 * The start-up, first-time guide, key and sharing jobs from the start, against the gateway
 * stand-in's settings (gateway 1000000001 without a password, two devices waiting to pair). A job
 * that needs a password on the gateway sets it as another phone would; each test leaves the
 * gateway's password and net mode as it found them.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GatewayStartTest {

	private static final String GW = "1000000001";
	private String config;

	@Before
	public void setUp() {
		config = ViwaHandle.getGatewayConfig(GW);
	}

	@After
	public void tearDown() {
		AppStart.stop();
		ViwaLib.ViwaChangeNetMode(0);
		if (!ViwaHandle.getGatewayConfig(GW).startsWith("000000")) {
			ViwaHandle.setPasswordIntoDevice(GW, Long.parseLong(ViwaHandle.getGatewayConfig(GW).substring(0, 6)), 0);
		}
		ViwaHandle.SetLampConfig(GW, "0", "000000000000" + config.substring(12));
	}

	/** Job 1: once its key is stored, the app started again goes from the search straight to the tabs. */
	@Test
	public void startUpWithTheGatewaySetUp() throws Exception {
		lockGateway("246810");
		AppStart.launch();
		AppStart.tap("first_escape_btn");
		AppStart.awaitShown("Enter the password of gateway " + GW, 25);
		AppStart.type("android:custom", "246810");
		AppStart.button("OK");
		AppStart.awaitShown("skip_btn", 10);
		// back asks as the skip button does, and Cancel stays in the guide
		AppStart.back();
		AppStart.button("Cancel");
		assertEquals(GuidMainActivity.class, AppStart.topActivity().getClass());
		AppStart.tap("skip_btn");
		AppStart.button("OK");
		AppStart.awaitShown("TabMain", 10);

		AppStart.launch();
		AppStart.awaitShown("TabMain", 20);
		assertEquals(Arrays.asList("AnimationActivity", "SplashActivity", "TabMain"), AppStart.history());
		AppStart.tap("btnDevice");
		for (String device : new String[] { "2100000001", "2500000001", "2600000001", "2700000001" }) {
			AppStart.awaitShown(device, 10);
		}
		assertTrue(AppStart.serviceRunning("LightServer"));
		assertEquals(GW, SysTool.getCurrentGatewayID(AppStart.app()));
		// the stored key opened the gateway: it lists itself online with its key
		assertTrue(ViwaLib.ViwaGetVgList(0).contains("\"key\":\"" + ViwaHandle.ViwaEncryptGatewayKey(246810)
				+ "\",\"on\":1"));
	}

	/** Job 2: the guide pairs the waiting devices, names every device, sets a password. */
	@Test
	public void firstStartGuideAddsNamesAndLocksTheGateway() throws Exception {
		AppStart.launch();
		AppStart.tap("first_escape_btn");
		AppStart.awaitShown("skip_btn", 20);
		AppStart.tap("next_btn");
		AppStart.awaitShown("4 devices found", 10);
		AppStart.tap("add_device_btn");
		AppStart.button("Add device");
		AppStart.awaitShown("6 devices found", 10);
		assertTrue(AppStart.screenText().contains("Found 6 new devices."));
		// pairing closes by itself about 16 s after it opened
		for (int i = 0; i < 100 && AppStart.screenText().contains("Found 6"); i++) {
			AppStart.waitSeconds(0.2);
		}
		assertFalse(AppStart.screenText().contains("Found 6"));
		AppStart.tap("next_btn");
		AppStart.awaitShown("rename_listview 6 items", 5);

		String[] names = { "Hall", "Desk", "Porch", "Sofa", "Bed", "Fan" };
		for (int i = 0; i < names.length; i++) {
			if (i == 5) {
				AppStart.swipe("up", "rename_listview");
			}
			AppStart.tap("guid_rename_item_rename_btn", Math.min(i + 1, 5));
			AppStart.type("rename", names[i]);
			AppStart.button("OK");
		}
		assertTrue(AppStart.screenText().contains("Fan"));
		AppStart.tap("rename_device_next_btn");
		AppStart.type("guid_password_input1", "583920");
		AppStart.type("guid_password_input2", "583921");
		AppStart.tap("netmode_finish_btn");
		assertTrue(AppStart.toasts().contains("The two new passwords do not match."));
		AppStart.type("guid_password_input1", "123456");
		AppStart.type("guid_password_input2", "123456");
		AppStart.tap("netmode_finish_btn");
		AppStart.awaitShown("Restarting the gateway", 5);
		AppStart.awaitShown("TabMain", 30);

		String[] ids = { "2100000001", "2500000001", "2600000001", "2700000001", "2600000002", "2100000002" };
		for (int i = 0; i < ids.length; i++) {
			assertEquals(names[i], ViwaManager.getViwaNameWithID(AppStart.app(), ids[i]));
		}
		// the gateway keeps the password and the internet-mode flag; the phone holds the key
		assertTrue(ViwaHandle.getGatewayConfig(GW).startsWith("1234561234561"));
		assertEquals(123456, SysTool.getKeyFromDefaultGateway(AppStart.app(), GW));
		String devices = ViwaLib.ViwaGetViwaListWithVgID(Long.parseLong(GW));
		assertTrue(devices.contains("2600000002") && devices.contains("2100000002"));
		assertTrue(SysTool.GatewayIsConfig(AppStart.app(), GW));
	}

	/** Job 4: a gateway with a password the phone does not hold asks for it at start-up. */
	@Test
	public void keyDialogRefusesEmptyAndWrongKeysAndStoresTheRightOne() throws Exception {
		lockGateway("246810");
		AppStart.launch();
		AppStart.tap("first_escape_btn");
		AppStart.awaitShown("Enter the password of gateway " + GW, 25);
		// the search's own dialog stays on the splash behind the key's
		assertTrue(AppStart.screenText().contains("Searching for the gateway"));

		AppStart.button("OK");
		assertTrue(AppStart.screenText().contains("Please enter the password."));
		AppStart.type("android:custom", "111111");
		AppStart.button("OK");
		AppStart.awaitShown("Wrong password.", 5);
		assertTrue(AppStart.screenText().contains("Enter the password of gateway " + GW));
		assertEquals(0, SysTool.getKeyFromDefaultGateway(AppStart.app(), GW));

		AppStart.type("android:custom", "246810");
		AppStart.button("OK");
		AppStart.awaitShown("skip_btn", 10);
		assertEquals(246810, SysTool.getKeyFromDefaultGateway(AppStart.app(), GW));
		assertEquals(0, ViwaHandle.setPassword(GW, SysTool.getKeyFromDefaultGateway(AppStart.app(), GW)));
		// the gateway the key opened is the current one: the tabs list its devices
		AppStart.tap("skip_btn");
		AppStart.button("OK");
		AppStart.awaitShown("TabMain", 10);
		assertEquals(GW, SysTool.getCurrentGatewayID(AppStart.app()));
		AppStart.tap("btnDevice");
		AppStart.awaitShown("2600000001", 10);
	}

	/** Job 6: off Wi-Fi, the stored gateway is reached through the relay; a refused key is asked for. */
	@Test
	public void offWifiTheStoredGatewayIsReachedOverTheInternet() throws Exception {
		AppStart.launch();
		AppStart.tap("first_escape_btn");
		AppStart.awaitShown("skip_btn", 20);
		AppStart.tap("skip_btn");
		AppStart.button("OK");
		AppStart.awaitShown("TabMain", 10);
		// meanwhile another phone gives the gateway a password
		lockGateway("246810");

		// the app closed, the phone taken off Wi-Fi, the app started again
		AppStart.stop();
		AppStart.wifi(false);
		AppStart.launch();
		AppStart.awaitShown("Enter the password of gateway " + GW, 30);
		assertTrue(AppStart.serviceRunning("WLanService"));
		assertEquals(1, ViwaLib.ViwaGetNetMode());
		assertEquals("KeyError", ViwaLib.ViwaGetViwaListWithVgID(Long.parseLong(GW)));

		AppStart.type("android:custom", "246810");
		AppStart.button("OK");
		AppStart.awaitShown("TabMain", 10);
		assertEquals(Collections.frequency(AppStart.history(), "TabMain"), 1);
		assertTrue(ViwaLib.ViwaGetViwaListWithVgID(Long.parseLong(GW)).contains("2600000001"));

		// changed once more: the device list's refresh asks for it; cancelled, the refresh times out
		// and the button refreshes again
		lockGateway("135790");
		AppStart.tap("btnDevice");
		AppStart.awaitShown("light_fress_btn", 10);
		AppStart.tap("light_fress_btn");
		AppStart.awaitShown("Enter the password of gateway " + GW, 10);
		AppStart.button("Cancel");
		AppStart.await("the refresh timed out", 25, () -> !AppStart.screenText().contains("Refreshing the device list"));
		AppStart.tap("light_fress_btn");
		AppStart.awaitShown("Enter the password of gateway " + GW, 10);
		AppStart.type("android:custom", "135790");
		AppStart.button("OK");
		AppStart.await("the refresh ended", 25, () -> !AppStart.screenText().contains("Refreshing the device list"));
	}

	/** Job 7: a phone in the guide asks; the running app on the other phone sends its configuration. */
	@Test
	public void sharingTheConfiguration() throws Exception {
		AppStart.launch();
		AppStart.tap("first_escape_btn");
		AppStart.awaitShown("sync_btn", 20);
		assertFalse(SysTool.GatewayIsConfig(AppStart.app(), GW));
		// the other phone: the app running on its tabs (here in the same process and database)
		ActivityController<TabMain> other = Robolectric.buildActivity(TabMain.class).setup();
		try {
			AppStart.tap("sync_btn");
			AppStart.tap("sync_config_btn");
			AppStart.awaitShown("Syncing the configuration", 5);

			AlertDialog tip = shownDialogOf(other.get(), 20);
			tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			AppStart.awaitShown("The configuration was received and saved.", 20);
			AppStart.button("OK");
			AppStart.awaitShown("TabMain", 10);
		} finally {
			other.pause().stop().destroy();
		}
		List<String> history = AppStart.history();
		assertEquals(1, Collections.frequency(history, "TabMain"));
		assertEquals("SyncConfigActivity", history.get(history.size() - 2));
		assertTrue(SysTool.GatewayIsConfig(AppStart.app(), GW));
		assertEquals(GW, SysTool.getCurrentGatewayID(AppStart.app()));
	}

	/** Gives the gateway a password as another phone's password screen does. */
	private void lockGateway(String password) {
		assertEquals(0, ViwaHandle.SetLampConfig(GW, "0", password + password + config.substring(12)));
	}

	/** The dialog the activity shows, waiting for it at most the given seconds. */
	private static AlertDialog shownDialogOf(android.app.Activity owner, double seconds) {
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		while (System.currentTimeMillis() < end) {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				Context c = d.getContext();
				while (c instanceof ContextWrapper && c != owner) {
					c = ((ContextWrapper) c).getBaseContext();
				}
				if (d.isShowing() && d instanceof AlertDialog && c == owner) {
					return (AlertDialog) d;
				}
			}
			AppStart.waitSeconds(0.2);
		}
		throw new AssertionError("no dialog of " + owner.getClass().getSimpleName() + " within " + seconds + " s");
	}
}
