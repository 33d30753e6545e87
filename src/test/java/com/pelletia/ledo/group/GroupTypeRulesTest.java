/*
 * Robolectric tests that build the add-group activity straight from an intent carrying a device
 * list, then check whether a type dialog appears and which device ids the screen's list shows. The
 * helpers make lamp and plug records with fixed fields, so only the ids and types differ between
 * cases.
 */
package com.pelletia.ledo.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelletia.ledo.util.Parameter;
import com.pelletia.viwa.LampInfo;
import com.pelletia.viwa.PlugInfo;
import com.pelletia.viwa.ViwaInfo;
import com.selmemex.nikkeiluxxus.R;

/**
 * A new group's type: asked when the gateway holds several kinds of device, taken without asking
 * when it holds one kind; the list then shows the devices of that kind.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class GroupTypeRulesTest {

	@Test
	public void typeIsAskedWhenTheGatewayHoldsTwoKindsAndTheChoiceListsThatKind() {
		// A lamp of type 26 and two plugs of type 21 make two kinds, so a dialog is expected.
		GroupModifyView view = addScreen(lamp("2600000001", 26), plug("2100000001"), plug("2100000002"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(4, dialog.getListView().getAdapter().getCount());
		// The fourth entry (index 3) of the four is the one that leaves just the two plugs listed.
		shadowOf(dialog).clickOnItem(3);
		assertEquals(Arrays.asList("2100000001", "2100000002"), rows(view));
	}

	@Test
	public void typeIsTakenWithoutAskingWhenTheGatewayHoldsOneKind() {
		GroupModifyView view = addScreen(lamp("2700000001", 27), lamp("2700000002", 27));
		// A null latest dialog means no dialog was shown while the activity was created.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(Arrays.asList("2700000001", "2700000002"), rows(view));
	}

	/** The add-group screen as the Groups tab opens it, with the gateway's devices. */
	private static GroupModifyView addScreen(ViwaInfo... devices) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupModifyView.class);
		// The "group model" extra set to GROUP_ADD opens the screen for a new group rather than an
		// edit.
		intent.putExtra("group model", Parameter.GROUP_ADD);
		intent.putExtra(Parameter.GROUP_LAMP, new ArrayList<ViwaInfo>(Arrays.asList(devices)));
		// Only create() is run; the tests read the list right after onCreate.
		return Robolectric.buildActivity(GroupModifyView.class, intent).create().get();
	}

	/** The device ids the screen's list shows. */
	private static List<String> rows(GroupModifyView view) {
		ListView list = (ListView) view.findViewById(R.id.group_modify_light_list);
		ListAdapter adapter = list.getAdapter();
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// getView with no recycled view inflates every row, so all rows are read, not only
			// those laid out on screen.
			ids.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.group_modify_light_id)).getText()
					.toString());
		}
		return ids;
	}

	private static LampInfo lamp(String id, int type) {
		LampInfo info = new LampInfo();
		info.setViwaID(id);
		info.setViwaType(type);
		info.setLampBright("ff");
		info.setLampColor("ffffff");
		return info;
	}

	private static PlugInfo plug(String id) {
		PlugInfo info = new PlugInfo();
		info.setViwaID(id);
		// Type 21 differs from the lamps' 26, which is what makes two kinds in the first test.
		info.setViwaType(21);
		info.setPlugState(1);
		info.setPlugDelay(0L);
		return info;
	}
}
