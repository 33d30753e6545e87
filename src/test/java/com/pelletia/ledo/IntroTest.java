package com.pelletia.ledo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import com.pelletia.ledo.animation.AnimationActivity;

/** From the start, the intro is skipped and SplashActivity shows. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IntroTest {

	@After
	public void tearDown() {
		AppStart.stop();
	}

	@Test
	public void skippingTheIntroOpensSplash() throws Exception {
		AppStart.launch();
		assertEquals(AnimationActivity.class, AppStart.topActivity().getClass());
		assertTrue(AppStart.screenText().contains("first_escape_btn"));

		AppStart.tap("first_escape_btn");

		// the intro is gone and SplashActivity came next (it may already have moved on to the
		// gateway's screens, which the stand-in answers at once)
		assertEquals(Arrays.asList("AnimationActivity", "SplashActivity"), AppStart.history().subList(0, 2));
		assertTrue(!AppStart.screenText().contains("AnimationActivity"));
		assertTrue(AppStart.app().getSharedPreferences("viwalamp", 0).getBoolean("animation", false));
	}
}
