package com.pelletia.ledo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import android.widget.ImageView;
import android.widget.TextView;

import com.pelletia.ledo.util.SysTool;
import com.pelletia.ledo.viwa.plug.PlugActivity;
import com.pelletia.ledo.viwa.plug.PlugGuidDeviceActivity;
import com.pelletia.ledo.viwa.plug.SuperPlugMultiActivity;
import com.pelletia.viwa.PlugInfo;
import com.pelletia.viwa.provider.PlugDataInfo;
import com.pelletia.viwa.provider.ViwaManager;
import com.selmemex.nikkeiluxxus.R;

/**
 * The plug 2100000001 of the gateway stand-in from the device list: its first setup
 * (steps/plug_setup.txt), the plug screen (steps/plug.txt) and the power screen with the vendor
 * stand-in's readings (steps/plug_power.txt). Each test starts from whatever state the plug holds.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlugJobTest {

	private static final String PLUG = "2100000001";

	@After
	public void tearDown() {
		AppStart.stop();
	}

	@Test
	public void firstSetupChecksTheNameAndTypeAndOpensThePowerScreen() throws Exception {
		Devices.openDeviceList();
		// another device gets the name the user tries first
		AppStart.tap("2600000001");
		AppStart.tap("opitionBt");
		AppStart.tap("Rename");
		AppStart.type("rename", "Hall");
		AppStart.button("OK");
		AppStart.back();
		AppStart.tap(PLUG);
		assertEquals(PlugGuidDeviceActivity.class, AppStart.topActivity().getClass());

		AppStart.type("super_plug_name", "");
		AppStart.tap("home_device_modify_ok");
		assertTrue(AppStart.toasts().contains("The device name cannot be empty."));
		AppStart.type("super_plug_name", "Hall");
		AppStart.tap("home_device_modify_ok");
		assertTrue(AppStart.toasts().contains("This device name is already in use."));
		AppStart.type("super_plug_name", "Reading lamp");
		AppStart.tap("home_device_modify_ok");
		assertTrue(AppStart.toasts().contains("Please select an appliance type."));
		assertEquals(PlugGuidDeviceActivity.class, AppStart.topActivity().getClass());

		AppStart.tap("Lamp");
		AppStart.tap("home_device_modify_ok");
		assertEquals(SuperPlugMultiActivity.class, AppStart.topActivity().getClass());
		assertEquals("Reading lamp", ((TextView) AppStart.find("super_plug_multi_title", 1)).getText().toString());
		assertEquals(3, ViwaManager.getPlugElectricTypeWithID(AppStart.app(), PLUG));
	}

	@Test
	public void plugScreenSwitchesAndSetsTheSwitchOffDelay() throws Exception {
		Devices.openDeviceList();
		boolean on = ((PlugInfo) Devices.device(PLUG)).getPlugState().intValue() == 1;
		AppStart.tap(PLUG);
		AppStart.tap("Refrigerator");
		AppStart.tap("home_device_modify_ok");
		assertEquals(PlugActivity.class, AppStart.topActivity().getClass());

		AppStart.tap("plug_status_view");
		assertTrue(Devices.shows(AppStart.find("plug_status_view", 1), on ? R.drawable.white_lamp_off : R.drawable.white_lamp_on));
		assertEquals(on ? "00" : "01", Devices.awaitState(PLUG, on ? "00" : "01", 3));
		if (!on) {
			AppStart.tap("plug_status_view");
			assertEquals("00", Devices.awaitState(PLUG, "00", 3));
		}
		AppStart.tap("plug_status_view");
		assertEquals("01", Devices.awaitState(PLUG, "01", 3));

		// a gateway report taken just before the last switch can reach the screen after it and show
		// the plug off until the next report; the bar sends the state shown, so the test waits
		BooleanSupplier shownOn = () -> Devices.shows(AppStart.find("plug_status_view", 1), R.drawable.white_lamp_on);
		AppStart.await("plug_status_view on after the reports", 5, shownOn);
		// the last step of the bar: the plug stays on and goes off in 180 minutes
		AppStart.seek("single_plug_seekbar", 28);
		assertEquals("169", Devices.awaitState(PLUG, "169", 3));
		PlugInfo info = (PlugInfo) Devices.device(PLUG);
		assertEquals(180, info.getPlugDelay().intValue());
		assertEquals(1, info.getPlugState().intValue());
		AppStart.await("the delay shown", 5, () -> text("delay_show").equals("The plug will turn off in 180 min."));
		AppStart.await("plug_status_view on", 5, shownOn);

		AppStart.tap("plug_rename");
		AppStart.type("rename", "Desk");
		AppStart.button("OK");
		assertEquals("Desk", ((TextView) AppStart.find("plug_title", 1)).getText().toString());
		AppStart.back();
		assertTrue(AppStart.waitFor("\"Desk\"", 3));
		assertEquals(180L, ((PlugDataInfo) ViwaManager.getViwaDataWithID(AppStart.app(), PLUG, 21)).getDelay());
	}

	@Test
	public void powerScreenShowsTheReadingsPerPeriodPricesThemAndKeepsThemOnLeaving() throws Exception {
		Devices.openDeviceList();
		AppStart.tap(PLUG);
		AppStart.type("super_plug_name", "Heater");
		AppStart.tap("Fan");
		AppStart.tap("home_device_modify_ok");
		assertTrue(AppStart.waitFor("\"4680w\"", 10));

		// a day of the vendor stand-in's readings for this plug is 4680 Wh, priced at 0.1 a kWh
		// while no price is set
		assertEquals("0.468$", text("super_plug_money_comsumer"));
		AppStart.tap("weekPeriod");
		assertEquals("32760w", text("super_plug_power_comsumer"));
		assertTrue(text("super_plug_power_comsumer_tip").endsWith(" week"));
		AppStart.tap("hourPeriod");
		assertTrue(text("super_plug_power_comsumer_tip").endsWith(":00"));
		AppStart.tap("dayPeriod");
		AppStart.type("dollar_per_kwh_edit", "0.8");
		AppStart.tap("set_dollar_ok");
		assertEquals("3.744$", text("super_plug_money_comsumer"));
		assertEquals(0.8f, SysTool.getDollarPerkwh(AppStart.app()), 0f);

		// the switch page switches the plug
		boolean on = ((PlugInfo) Devices.device(PLUG)).getPlugState().intValue() == 1;
		AppStart.tap("text2");
		int reports = GroupJobsTest.reports();
		AppStart.tap("plug_status_view");
		assertEquals(on ? "00" : "01", Devices.awaitState(PLUG, on ? "00" : "01", 3));
		// the switch page stores the new state without the readings, once sent and again on the
		// gateway's report; both come before the screen is left, whose save then keeps them
		AppStart.await("the switch's state stored", 10, () -> GroupJobsTest.reports() > reports
				&& ((PlugDataInfo) ViwaManager.getViwaDataWithID(AppStart.app(), PLUG, 21)).getPstate() == (on ? 0 : 1));

		AppStart.back();
		assertTrue(AppStart.waitFor("\"Heater\"", 5));
		// the chart page saves the readings on its own thread as the screen is left
		AppStart.await("the readings saved", 10,
				() -> ((PlugDataInfo) ViwaManager.getViwaDataWithID(AppStart.app(), PLUG, 21)).getAmountInfo() != null);
		PlugDataInfo saved = (PlugDataInfo) ViwaManager.getViwaDataWithID(AppStart.app(), PLUG, 21);
		assertEquals(90, saved.getAmountInfo().getDayInfos().size());
		ImageView icon = (ImageView) Devices.findSoon("light_view_item_logo", 1);
		assertTrue(icon.getDrawable().getConstantState() == icon.getResources().getDrawable(R.drawable.lamp_list_fan).getConstantState());
	}

	private static String text(String id) {
		return ((TextView) AppStart.find(id, 1)).getText().toString();
	}
}
