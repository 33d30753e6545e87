/*
 * Drives the app's settings screen as a user would, then checks the result both on screen and
 * directly in the gateway and library state, read through ViwaHandle and ViwaLib. Every test
 * enters through openSettings, so each begins with a fresh launch, and tearDown stops the app
 * again afterwards. The net mode is reset before each test, so tests that switch modes do not
 * affect one another. Waits are polled with fixed limits, because pairing, saving, syncing and
 * mode changes finish on their own threads after the tap that starts them.
 */
package com.pelletia.ledo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import com.pelletia.ledo.util.SysTool;
import com.pelletia.viwa.AppStoreActivity;
import com.pelletia.viwa.LampInfo;
import com.pelletia.viwa.ViwaHandle;
import com.pelletia.viwa.ViwaInfo;
import com.pelletia.viwa.ViwaLib;
import com.selmemex.nikkeiluxxus.R;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.Reply;

/**
 * The settings jobs from the start (the intro and the first-time guide skipped, then a tab's
 * setting button), against the gateway stand-in's settings (gateway 1000000001 without a
 * password, its devices, two of them waiting to be paired) and the vendor web stand-in. Each
 * test leaves the gateway in LAN mode; only the device pairing test pairs the waiting devices.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsJobTest {

	/**
	 * The gateway whose device list, config and master links the tests read and change directly,
	 * bypassing the screens.
	 */
	static final String GW = "1000000001";

	/** The library's net mode lives as long as the JVM; each start, as a new process, is in LAN mode. */
	@Before
	public void setUp() {
		// 0 is the LAN mode, as the control mode test's asserts read it; without this, a test that
		// ends in Internet mode would start the next one in Internet mode.
		ViwaLib.ViwaChangeNetMode(0);
	}

	@After
	public void tearDown() {
		// Stopping after each test lets the next openSettings begin with launch again, through the
		// intro and the guide.
		AppStart.stop();
	}

	/** From the start to the settings screen, as the user goes. */
	static void openSettings() throws IOException {
		AppStart.launch();
		AppStart.tap("first_escape_btn");
		// The guide appears only after the gateway search, hence the long limit; the skip needs
		// its OK confirmation before the tabs show.
		AppStart.awaitShown("skip_btn", 25);
		AppStart.tap("skip_btn");
		AppStart.button("OK");
		AppStart.awaitShown("group_setting_btn", 10);
		AppStart.tap("group_setting_btn");
		AppStart.awaitShown("setting_main_control_mode_text", 5);
	}

	/**
	 * The mode entry toggles on each tap; callers pass the mode the label should read afterwards,
	 * and the wait fails the test after 15 s.
	 */
	private static void switchMode(String expected) {
		AppStart.tap("setting_main_control_mode_text");
		AppStart.awaitShown("Network mode: " + expected, 15);
	}

	// ------------------------------------------------------------------ 1. the settings screen

	@Test
	public void entriesShowTheModeAndAnswerWithTheirAlertInInternetMode() throws Exception {
		openSettings();
		String screen = AppStart.screenText();
		for (String entry : new String[] { "Select gateway", "Network settings", "Add devices",
				"Signal strength", "Change password", "Network mode: LAN", "Sync setup",
				"Firmware upgrade", "App store" }) {
			assertTrue(entry, screen.contains(entry));
		}
		AppStart.swipe("up", null);
		screen = AppStart.screenText();
		for (String entry : new String[] { "Feedback", "Master lamps", "About", "Exit" }) {
			assertTrue(entry, screen.contains(entry));
		}

		switchMode("Internet");
		// Each row is tapped, its alert text checked and the alert closed with OK. The first three
		// rows sit in the part scrolled up earlier, and the null row scrolls back down to reach
		// the last four.
		String[][] alerts = {
				{ "txt_sync", "The configuration cannot be synced in Internet mode." },
				{ "txt_upgrade", "Firmware cannot be updated in Internet mode." },
				{ "Master lamps", "Master lamp links cannot be reset in Internet mode." },
				{ null, null },
				{ "txt_set_ip", "Network settings cannot be changed in Internet mode." },
				{ "txt_add_device", "Devices cannot be added in Internet mode." },
				{ "txt_signal", "Signal strength cannot be read in Internet mode." },
				{ "txt_passwd", "The password cannot be set in Internet mode." } };
		for (String[] alert : alerts) {
			if (alert[0] == null) {
				AppStart.swipe("down", null);
				continue;
			}
			AppStart.tap(alert[0]);
			assertTrue(alert[1], AppStart.screenText().contains(alert[1]));
			AppStart.button("OK");
		}
		// None of the refused entries has left the settings screen.
		assertEquals("SettingActivity", AppStart.topActivity().getClass().getSimpleName());
		switchMode("LAN");

		// LAN mode with the phone off every network: the sync asks for Wi-Fi
		AppStart.mobile(false);
		AppStart.wifi(false);
		AppStart.tap("txt_sync");
		assertTrue(AppStart.screenText().contains("Please turn on Wi-Fi and try again."));
		AppStart.button("OK");
		AppStart.wifi(true);
		AppStart.mobile(true);
		// The refused sync left the LAN mode (0) as it was.
		assertEquals(0, ViwaLib.ViwaGetNetMode());
	}

	// ------------------------------------------------------------------ 3. the gateway's network

	@Test
	public void networkSettingsAreReadAMalformedAddressRefusedAndAChangeSaved() throws Exception {
		// Read before any tap, so the refused save below can be proved to leave the config
		// untouched.
		String before = ViwaHandle.GetLampConfig(GW);
		assertEquals(62, before.length());
		// The character at index 13 is the DHCP flag, "1" here; it matches autoIP being checked
		// below.
		assertEquals("DHCP", "1", before.substring(13, 14));
		openSettings();
		AppStart.tap("txt_set_ip");
		AppStart.awaitShown("autoIP", 5);
		// A pause before the checks, so they see the screen after it has settled.
		AppStart.waitSeconds(1);
		assertTrue(((CompoundButton) AppStart.find("autoIP", 1)).isChecked());
		assertFalse(AppStart.find("ipedit", 1).isEnabled());

		AppStart.tap("staticIP");
		// An address with only three parts, which the save must refuse with the invalid address
		// message.
		AppStart.type("ipedit", "192.168.1");
		AppStart.type("maskedit", "255.255.255.0");
		AppStart.type("gatewayedit", "192.168.1.1");
		AppStart.type("dnsedit", "192.168.1.1");
		AppStart.tap("ip_setting_save");
		AppStart.awaitShown("Invalid IP address.", 5);
		// After a second, no save has begun and the gateway config is unchanged.
		AppStart.waitSeconds(1);
		assertFalse(AppStart.screenText().contains("Saving the network settings"));
		assertEquals(before, ViwaHandle.GetLampConfig(GW));

		// automatic addresses: the key, the WAN flag as read, DHCP, and zeros for the addresses
		AppStart.tap("autoIP");
		AppStart.tap("ip_setting_save");
		AppStart.awaitShown("Saving the network settings", 5);
		// 12 characters, then the WAN flag at index 12, then DHCP at index 13, then zeros; the
		// total has the 62 characters asserted at the start.
		String expected = "000000000000" + "1" + "1" + "000000000000000000000000000000000000000000000000";
		// The save finishes asynchronously, so the config is polled at most 50 times 0.1 s, about
		// 5 s, before the final compare.
		for (int i = 0; i < 50 && !expected.equals(ViwaHandle.GetLampConfig(GW)); i++) {
			AppStart.waitSeconds(0.1);
		}
		assertEquals(expected, ViwaHandle.GetLampConfig(GW));
	}

	// ------------------------------------------------------------------ 4. adding devices

	@Test
	public void pairingListsAndCountsTheNewDevices() throws Exception {
		openSettings();
		AppStart.tap("txt_add_device");
		AppStart.tap("startAddBt");
		// Pairing runs for a while on the gateway, hence 30 s.
		AppStart.awaitShown("Found 2 new devices.", 30);
		String screen = AppStart.screenText();
		assertTrue(screen.contains("\"2100000002\""));
		assertTrue(screen.contains("\"2600000002\""));
		// Two steps back: from the result to the add screen, then from there to settings.
		AppStart.back();
		AppStart.tap("returnButton");
		assertEquals("SettingActivity", AppStart.topActivity().getClass().getSimpleName());

		List<String> ids = new ArrayList<String>();
		// The gateway's own list, not the screen, must now hold both paired devices.
		for (ViwaInfo info : ViwaHandle.getViwaListDirect(GW)) {
			ids.add(info.getViwaID());
		}
		assertTrue(ids.toString(), ids.contains("2100000002") && ids.contains("2600000002"));
	}

	// ------------------------------------------------------------------ 5. signal strength

	@Test
	public void signalStrengthOfEachDeviceInDbm() throws Exception {
		openSettings();
		AppStart.tap("txt_signal");
		AppStart.awaitShown("dBm", 15);
		String screen = AppStart.screenText();
		// Only devices present on screen are counted. For each, the dump must show its signal
		// TextView on the line right after its id, indented three spaces, with the rssi from the
		// gateway plus "dBm".
		int shown = 0;
		for (ViwaInfo info : ViwaHandle.getViwaListDirect(GW)) {
			if (screen.contains("\"" + info.getViwaID() + "\"")) {
				assertTrue(info.getViwaID(), screen.contains("\"" + info.getViwaID() + "\"\n"
						+ "   TextView#signal_value \"" + info.getViwaRssi() + "dBm\""));
				shown++;
			}
		}
		// At least four devices are shown, and one of them reads -60 dBm.
		assertTrue(screen, shown >= 4);
		assertTrue(screen.contains("\"-60dBm\""));
	}

	// ------------------------------------------------------------------ 7. sync from another phone

	@Test
	public void theConfigurationIsTakenFromAnotherPhone() throws Exception {
		openSettings();
		AppStart.tap("txt_sync");
		AppStart.button("OK");
		AppStart.awaitShown("Waiting for the setup from the other phone.", 5);
		// The UDP server must be running before the other side's prompt can be answered.
		AppStart.await("SyncConfigUdpServer running", 10, () -> AppStart.serviceRunning("SyncConfigUdpServer"));

		// the other phone (here this app's tabs, behind) is asked and its user agrees
		AlertDialog tip = null;
		// The tip may show on a screen other than the top one, so the search covers every shown
		// dialog, polled at most 100 times 0.1 s, about 10 s.
		for (int i = 0; i < 100 && tip == null; i++) {
			AppStart.waitSeconds(0.1);
			tip = shownDialog("The configuration was changed on another phone");
		}
		assertNotNull("the other phone's share tip", tip);
		// Clicked on the dialog itself, because tap works on the top screen.
		tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		AppStart.awaitShown("The configuration was received and saved.", 20);
		// The server stops once the configuration has been received.
		AppStart.await("SyncConfigUdpServer stopped", 10, () -> !AppStart.serviceRunning("SyncConfigUdpServer"));
		// The received configuration selects this gateway and marks it as configured.
		assertEquals(GW, SysTool.getCurrentGatewayID(AppStart.app()));
		assertTrue(SysTool.GatewayIsConfig(AppStart.app(), GW));
		AppStart.button("OK");
		assertEquals("SettingActivity", AppStart.topActivity().getClass().getSimpleName());
	}

	/** A shown dialog (on any screen) whose message contains the text. */
	private static AlertDialog shownDialog(String text) {
		// Every dialog Robolectric has recorded is checked; those that are not AlertDialogs, or
		// are no longer showing, are skipped. The first message containing the text wins, and null
		// means none matched.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && d.isShowing()) {
				TextView message = (TextView) d.findViewById(android.R.id.message);
				if (message != null && message.getText().toString().contains(text)) {
					return (AlertDialog) d;
				}
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ 9. control mode

	@Test
	public void controlModeGoesThroughTheRelayAndBackWhenWifiReachesTheGateway() throws Exception {
		openSettings();
		// The mode is 0 for LAN and 1 for Internet; Internet mode also starts WLanService.
		assertEquals(0, ViwaLib.ViwaGetNetMode());
		switchMode("Internet");
		assertTrue(AppStart.screenText().contains("Switched to Internet mode."));
		assertEquals(1, ViwaLib.ViwaGetNetMode());
		assertTrue(AppStart.serviceRunning("WLanService"));

		// back to LAN needs the phone's Wi-Fi on the gateway's network
		AppStart.wifi(false);
		// With Wi-Fi off, the switch back is refused: the mode stays 1 and the label still says
		// Internet.
		AppStart.tap("setting_main_control_mode_text");
		AppStart.awaitShown("No gateway found on the local network.", 15);
		assertEquals(1, ViwaLib.ViwaGetNetMode());
		assertTrue(AppStart.screenText().contains("Network mode: Internet"));

		AppStart.wifi(true);
		switchMode("LAN");
		assertTrue(AppStart.screenText().contains("Switched to LAN mode."));
		assertEquals(0, ViwaLib.ViwaGetNetMode());
		assertFalse(AppStart.serviceRunning("WLanService"));
	}

	// ------------------------------------------------------------------ 10. the app store

	@Test
	public void appStoreShowsTheAppListAndTheBadgeWhileItsVersionIsNewer() throws Exception {
		openSettings();
		// The badge is expected on entry, before the store has been opened.
		assertTrue("badge", AppStart.waitFor("setting_main_app_store_logo", 10));
		AppStart.tap("txt_store");
		Activity store = AppStart.topActivity();
		assertEquals(AppStoreActivity.class, store.getClass());
		assertTrue(AppStart.screenText().contains("Loading..."));
		WebView page = (WebView) store.findViewById(R.id.app_store_webview);
		// Robolectric's WebView shadow records the last URL passed to it.
		String url = shadowOf(page).getLastLoadedUrl();
		assertEquals("http://apps.vendor.example/AppList.html?application=ledo", url);
		// the vendor's page at that address, with the version the badge came from
		assertTrue(Jsoup.parse(new URL(url), 5000).getElementById("app-store-web-version").text().equals("3"));
		assertEquals("3", AppStoreActivity.getLocalAppStoreVerion(AppStart.app()));

		// the page loaded (Robolectric's WebView loads nothing), the loading dialog goes
		shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
		assertFalse(AppStart.screenText().contains("Loading..."));
		AppStart.tap("app_store_return");
		assertEquals("SettingActivity", AppStart.topActivity().getClass().getSimpleName());
		// Once the store has been visited, the local store version is "3", and the badge no longer
		// shows on return.
		assertFalse(AppStart.screenText().contains("setting_main_app_store_logo"));
	}

	// ------------------------------------------------------------------ 11. master lamps

	@Test
	public void resettingMasterLampsReleasesEveryOne() throws Exception {
		openSettings();
		// a master lamp set earlier (as the group screen's entry does)
		assertEquals(2500000001L, ViwaHandle.ViwaOpenAffiliate(GW, "2500000001", "25000000012500000001"));
		assertEquals(1, masters());

		AppStart.swipe("up", null);
		AppStart.tap("Master lamps");
		assertTrue(AppStart.screenText().contains("Reset all master lamp links?"));
		AppStart.button("Yes");
		// The reset goes through the gateway's lamps one by one, hence the 70 s limit.
		AppStart.awaitShown("Master lamp links removed.", 70);
		assertEquals(0, masters());

		// none left: the entry says so
		AppStart.tap("Master lamps");
		assertTrue(AppStart.screenText().contains("There are no linked lamps."));
		AppStart.button("OK");
	}

	/**
	 * Counts only lamps whose master field is "01"; any other kind of device is skipped.
	 */
	private static int masters() {
		int count = 0;
		for (ViwaInfo info : ViwaHandle.getViwaListDirect(GW)) {
			if (info instanceof LampInfo && "01".equals(((LampInfo) info).getLampMaster())) {
				count++;
			}
		}
		return count;
	}

	// ------------------------------------------------------------------ 12. feedback

	@Test
	public void feedbackBadgeCountsTheRepliesAfterTheUsersMessage() throws Exception {
		openSettings();
		AppStart.swipe("up", null);
		assertFalse(AppStart.screenText().contains("circle_count"));
		AppStart.tap("txt_feedback");
		Activity conversation = AppStart.topActivity();
		assertEquals("ConversationActivity", conversation.getClass().getSimpleName());
		// The conversation's input has no id to tap, so the first EditText in its window is used.
		EditText input = first(conversation.getWindow().getDecorView(), EditText.class);
		input.setText("The hall lamp flickers.");
		AppStart.tap("Send");
		assertTrue(AppStart.screenText().contains("The hall lamp flickers."));

		// the developers answer (the feedback stand-in's conversation)
		List<Reply> replies = new FeedbackAgent(AppStart.app()).getDefaultConversation().getReplyList();
		replies.add(new Reply("Thanks, a firmware update fixes it.", Reply.TYPE_DEV_REPLY));
		AppStart.back();
		assertEquals("SettingActivity", AppStart.topActivity().getClass().getSimpleName());
		// The badge counts the one reply that came after the user's message.
		assertTrue(AppStart.screenText(), AppStart.screenText().contains("TextView#circle_count \"1\""));
		// The user's message is first in the list, ahead of the reply added after it.
		assertEquals(2, replies.size());
		assertEquals("The hall lamp flickers.", replies.get(0).content);
		assertEquals(Reply.TYPE_USER_REPLY, replies.get(0).type);
	}

	/**
	 * Depth first, root first: the root itself is returned if it has the type; otherwise children
	 * are searched in order, and null is returned when nothing matches.
	 */
	private static <T extends View> T first(View root, Class<T> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = first(((ViewGroup) root).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ 13. about

	@Test
	public void aboutShowsThePageOfThePhonesLanguage() throws Exception {
		openSettings();
		AppStart.swipe("up", null);
		AppStart.tap("About");
		assertEquals("OpitionAboutDialog", AppStart.topActivity().getClass().getSimpleName());
		WebView page = (WebView) AppStart.topActivity().findViewById(R.id.webView);
		// For English, the phone's language here, the -en page is loaded from the app's assets.
		assertEquals("file:///android_asset/about-en.html", shadowOf(page).getLastLoadedUrl());
		InputStream in = AppStart.app().getAssets().open("about-en.html");
		// A first byte that is not -1 shows the asset exists and is not empty.
		assertTrue(in.read() >= 0);
		in.close();
		AppStart.tap("returnButton");
		assertEquals("SettingActivity", AppStart.topActivity().getClass().getSimpleName());
	}

	// ------------------------------------------------------------------ 14. exit

	@Test
	public void exitAsksThenStopsTheAppAndItsServices() throws Exception {
		openSettings();
		assertTrue(AppStart.serviceRunning("LightServer"));
		AppStart.swipe("up", null);
		AppStart.tap("txt_exit");
		assertTrue(AppStart.screenText().contains("Quit the application?"));
		// Cancel keeps the app on the settings screen.
		AppStart.button("Cancel");
		assertEquals("SettingActivity", AppStart.topActivity().getClass().getSimpleName());

		AppStart.tap("txt_exit");
		AppStart.button("OK");
		// Shutdown completes after the OK, so the checks wait a second; after that no screen is
		// left and all three services have stopped.
		AppStart.waitSeconds(1);
		assertNull(AppStart.topActivity());
		assertFalse(AppStart.serviceRunning("LightServer"));
		assertFalse(AppStart.serviceRunning("WLanService"));
		assertFalse(AppStart.serviceRunning("SyncConfigUdpServer"));
	}
}
