package com.pelletia.ledo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import com.pelletia.ledo.util.SysTool;
import com.pelletia.viwa.ViwaHandle;

/**
 * Settings job 6, the gateway password, from the start against the gateway stand-in's settings
 * (gateway 1000000001 without a password). It leaves the gateway with a password, so it has a
 * JVM of its own.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GatewayPasswordJobTest {

	private static final String GW = SettingsJobTest.GW;

	@After
	public void tearDown() {
		AppStart.stop();
	}

	private static void save(String newPassword, String confirmation, String message) {
		AppStart.type("newedit", newPassword);
		AppStart.type("retryedit", confirmation);
		AppStart.tap("option_passwd_save");
		if (message != null) {
			assertTrue(message, AppStart.screenText().contains("-- toast \"" + message + "\""));
		}
	}

	@Test
	public void aNewSixDigitPasswordConfirmedIsSetAndTheGatewayThenAsksForIt() throws Exception {
		String config = ViwaHandle.GetLampConfig(GW);
		assertTrue(config.startsWith("000000000000" + "1"));
		SettingsJobTest.openSettings();
		AppStart.tap("txt_passwd");
		AppStart.awaitShown("retryedit", 5);
		// no password yet: no field for the old one; the WAN flag as the gateway holds it
		AppStart.await("no field for the old password", 10, () -> !AppStart.screenText().contains("oldedit"));
		AppStart.await("modecheck ticked", 10, () -> ((CompoundButton) AppStart.find("modecheck", 1)).isChecked());

		save("111111", "111111", "New password must not be six identical digits.");
		save("12345", "12345", "New password must be six digits.");
		save("123456", "", "Confirmation password must be six digits.");
		save("123456", "123457", "The two new passwords do not match.");
		assertEquals(config, ViwaHandle.GetLampConfig(GW));

		AppStart.tap("modecheck");
		save("123456", "123456", null);
		AppStart.awaitShown("Restarting the gateway", 5);
		AppStart.awaitShown("Password set.", 30);
		assertEquals("SettingActivity", AppStart.topActivity().getClass().getSimpleName());

		// the gateway holds the password twice and the WAN flag off; the phone keeps the key
		assertEquals("123456123456" + "0" + config.substring(13), ViwaHandle.GetLampConfig(GW));
		assertEquals(123456, SysTool.getKeyFromDefaultGateway(AppStart.app(), GW));
		// the gateway now asks for it: the screen wants the old password
		AppStart.tap("txt_passwd");
		AppStart.awaitShown("oldedit", 10);
		AppStart.waitSeconds(1);
		assertFalse(((CompoundButton) AppStart.find("modecheck", 1)).isChecked());
		AppStart.type("oldedit", "654321");
		save("234567", "234567", null);
		AppStart.awaitShown("Password check failed.", 10);
		assertTrue(SysTool.fillBridgePassword(AppStart.app(), GW));
		assertEquals("123456123456" + "0" + config.substring(13), ViwaHandle.GetLampConfig(GW));
	}
}
