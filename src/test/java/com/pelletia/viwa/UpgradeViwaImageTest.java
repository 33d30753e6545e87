package com.pelletia.viwa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The chunking of a firmware image as UpgradeViwaImage sends it to the gateway stand-in (gateway
 * 1000000001 and its lamps; an image is accepted when its first chunk opens it, the next ones
 * follow, and the last one closes it with a header naming the device's type): 156 bytes a
 * chunk, the rest in the last one, the gateway itself as device 0, the progress of each chunk
 * reported and 100 only once the last chunk is taken.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class UpgradeViwaImageTest {

	private static final String GW = "1000000001";
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** An image file where DownloadViwaImage leaves it: its header line, then filler to size. */
	private static void image(String name, String header, int size) throws IOException {
		File dir = new File(Environment.getExternalStorageDirectory(), "ViwaUpdate");
		dir.mkdirs();
		byte[] data = new byte[size];
		Arrays.fill(data, (byte) 0x5a);
		byte[] head = (header + "\n").getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(head, 0, data, 0, head.length);
		FileOutputStream out = new FileOutputStream(new File(dir, name));
		out.write(data);
		out.close();
	}

	/** Runs the upgrade of these devices and returns what its callback told, in order. */
	private List<String> upgrade(String... ids) throws Exception {
		events.clear();
		new UpgradeViwaImage(context, GW, new ArrayList<String>(Arrays.asList(ids)), new UpgradeViwaInterface.ICallBack() {
			private static final long serialVersionUID = 1L;

			@Override
			public void CallBack(Object... obj) {
				int code = (Integer) obj[0];
				if (code == UpgradeViwaInterface.UPGRADING_VIWA_IMAGE) {
					events.add(obj[1] + " " + obj[2] + "%");
				} else if (code == UpgradeViwaInterface.UPGRADE_VIWA_IMAGE_DONE) {
					events.add("done");
				} else {
					events.add("failed, updated " + obj[1]);
				}
			}
		}).start();
		long end = System.currentTimeMillis() + 30000;
		while (events.isEmpty() || !(events.get(events.size() - 1).startsWith("done")
				|| events.get(events.size() - 1).startsWith("failed"))) {
			if (System.currentTimeMillis() > end) {
				fail("the upgrade did not end: " + events);
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return new ArrayList<String>(events);
	}

	private static int version(String id) {
		ViwaHandle.updateViwaVersion(GW);
		for (ViwaInfo info : ViwaHandle.getViwaListDirect(GW)) {
			if (info.getViwaID().equals(id)) {
				return info.getViwaVersion();
			}
		}
		throw new AssertionError("no device " + id);
	}

	@Test
	public void chunksOf156BytesTheRestLastTheGatewayAsDeviceZero() throws Exception {
		// 313 bytes: 156, 156, then 1; 312 bytes: 156 and the last 156
		image("25.bin", "VIWAFW type=25 version=20", 313);
		image("1.bin", "VIWAFW type=1 version=106", 312);

		List<String> told = upgrade("2500000001", GW);

		assertEquals(Arrays.asList("2500000001 49%", "2500000001 99%", "2500000001 100%",
				GW + " 50%", GW + " 100%", "done"), told);
		assertEquals(20, version("2500000001"));
		assertEquals(106, ViwaLib.ViwaGetVgVersion(Long.parseLong(GW)));
	}

	@Test
	public void aLastChunkTheGatewayRefusesEndsTheUpgradeBelow100() throws Exception {
		int before = version("2600000001");
		// an image made for another type: the gateway takes every chunk but refuses the last
		image("26.bin", "VIWAFW type=27 version=30", 200);

		List<String> told = upgrade("2600000001");

		assertEquals(Arrays.asList("2600000001 78%", "failed, updated []"), told);
		assertEquals(before, version("2600000001"));
	}
}
