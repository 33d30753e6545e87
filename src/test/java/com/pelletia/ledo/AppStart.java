package com.pelletia.ledo;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Pair;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.AbsSeekBar;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The program's start: the app under Robolectric, with this class doing the phone's part and
 * no more. It checks that the gateway stand-in can be loaded (the app's ViwaLib loads it from
 * java.library.path), starts the vendor web stand-in, puts the phone on the Wi-Fi network of the
 * gateway stand-in's settings, and launches the manifest's LAUNCHER activity. While time passes it
 * idles the main looper in step with real time, creates the services the app starts (and destroys
 * them on stopService), launches the activities the app starts, hands results back to
 * startActivityForResult callers, shows the previous activity when one finishes, and shows a
 * TabActivity's current tab. The user's part is the steps: tap, type, long-press, seek, pick, swipe,
 * press a dialog button, back, choose a tab, wait. After each step the screen is printed.
 *
 * Run a steps file: {@code mvn -q test -Dtest=AppStart -Dsteps=steps/intro.txt}. Without the
 * steps property the test does nothing, so job tests drive the same API instead (launch(),
 * tap(...), screenText(), ..., stop()).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	/** Real time after each user action for the app to answer it. */
	private static final long SETTLE_MS = 500;
	/** The display's frame time: visible windows are drawn this often, as a phone's display does. */
	private static final long FRAME_MS = 16;

	private static final String GATEWAY_CONF_ENV = "VIWA_LIGHT_CONF";
	private static final String GATEWAY_CONF_PROPERTY = "viwa.light.conf";
	private static final String GATEWAY_CONF = "stubs/viwa_light/gateway.conf";
	/** The SSID a Wi-Fi plug opens while it waits to be set up (SplashActivity, TabMain look for it). */
	public static final String PLUG_AP_SSID = "ST_SMART_SOCKET";
	private static final String PHONE_MAC = "02:00:00:00:00:00";

	/** One activity the phone runs: on the stack, or a tab's content inside a TabActivity. */
	static final class Screen {
		final ActivityController<? extends Activity> controller;
		final Activity activity;
		final Activity caller;
		final int requestCode;
		boolean floating;
		boolean started;
		boolean everStarted;
		boolean resumed;
		/** For a TabActivity: its tabs' activities by tab index, and the one shown. */
		final Map<Integer, Screen> tabs = new LinkedHashMap<Integer, Screen>();
		int shownTab = -1;

		Screen(ActivityController<? extends Activity> controller, Activity caller, int requestCode) {
			this.controller = controller;
			this.activity = controller.get();
			this.caller = caller;
			this.requestCode = requestCode;
		}

		Screen shownChild() {
			return tabs.get(shownTab);
		}
	}

	/**
	 * TabActivity's shadow only records the current tab; this host also remembers each tab the
	 * app makes current, so the start class creates those tabs' activities as LocalActivityManager
	 * does.
	 */
	static final class RecordingTabHost extends TabHost {
		final List<Integer> chosen = new ArrayList<Integer>();

		RecordingTabHost(Context context) {
			super(context);
		}

		@Override
		public void setCurrentTab(int index) {
			super.setCurrentTab(index);
			chosen.add(getCurrentTab());
		}

		@Override
		public void setCurrentTabByTag(String tag) {
			super.setCurrentTabByTag(tag);
			chosen.add(getCurrentTab());
		}
	}

	private static final List<Screen> stack = new ArrayList<Screen>();
	/** The simple names of the activities started since launch, in order. */
	private static final List<String> history = new ArrayList<String>();
	private static final Map<String, ServiceController<? extends Service>> services =
			new LinkedHashMap<String, ServiceController<? extends Service>>();
	private static Application app;
	private static int serviceStartId;
	private static int toastsShown;
	private static int stepNumber;

	// the phone's radio
	private static boolean wifiOn;
	private static boolean mobileOn;
	private static String homeSsid;
	private static final List<String> routerSsids = new ArrayList<String>();
	private static final List<String> plugMacs = new ArrayList<String>();
	private static String plugApMac;
	private static String connectedSsid;
	private static String connectedBssid;
	private static Pair<Integer, Boolean> lastEnabledNetwork;
	private static Location location;
	private static final Set<LocationListener> locationServed = new HashSet<LocationListener>();

	/** An exception no thread of the app caught: on a phone the app stops. */
	private static volatile Throwable crash;
	private static volatile String crashThread;
	private static Thread.UncaughtExceptionHandler previousHandler;
	private static boolean handlerSet;

	// ------------------------------------------------------------------ the test

	/** Runs the file named by -Dsteps; does nothing without it. */
	@Test
	public void steps() throws Exception {
		String file = System.getProperty("steps");
		if (file == null || file.trim().length() == 0) {
			return;
		}
		try {
			launch();
			runSteps(new File(file.trim()));
		} finally {
			stop();
		}
	}

	// ------------------------------------------------------------------ start and stop

	/**
	 * Starts the phone: stand-ins, Wi-Fi, location, permissions, then the LAUNCHER activity, and
	 * prints the first screen.
	 */
	public static void launch() throws IOException {
		stop();
		// started again in the same test: the phone's radio stays as it was, and only new toasts print
		boolean again = app == RuntimeEnvironment.getApplication();
		app = RuntimeEnvironment.getApplication();
		checkGatewayStandIn();
		vendorweb.VendorWebServer.start();
		fixLocalActivityManager();
		grantPermissions();
		// the phone's shared storage is mounted, as on the phones the app was made for
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		crash = null;
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		handlerSet = true;
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				if (crash == null) {
					crashThread = t.getName();
					crash = e;
				}
				e.printStackTrace();
			}
		});
		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
				if (activity instanceof TabActivity) {
					ReflectionHelpers.setField(Shadow.extract(activity), "tabhost",
							new RecordingTabHost(activity));
				}
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}
		});
		readGatewaySettings();
		if (!again) {
			wifiOn = true;
			mobileOn = true;
			connectedSsid = homeSsid;
			connectedBssid = routerBssid(0);
			plugApMac = null;
		} else {
			toastsShown = shadowOf(app).getShownToasts().size();
		}
		WifiManager wm = wifiManager();
		lastEnabledNetwork = shadowOf(wm).getLastEnabledNetwork();
		applyRadio(true);
		setLocation(51.4779, -0.0015);

		Intent main = new Intent(Intent.ACTION_MAIN);
		main.addCategory(Intent.CATEGORY_LAUNCHER);
		main.setPackage(app.getPackageName());
		List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
		if (launchers.isEmpty()) {
			throw new IllegalStateException("the manifest has no LAUNCHER activity");
		}
		main.setClassName(app.getPackageName(), launchers.get(0).activityInfo.name);
		main.setPackage(null);
		main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		stepNumber = 0;
		frameBitmap = null;
		history.clear();
		System.out.println("> launch " + launchers.get(0).activityInfo.name);
		startActivity(main, -1, null);
		pump();
		idleReal(SETTLE_MS);
		printScreen();
	}

	/** Ends the run: every activity and service destroyed, the vendor stand-in stopped. */
	public static void stop() {
		try {
			for (int i = stack.size() - 1; i >= 0; i--) {
				Screen s = stack.get(i);
				try {
					pauseScreen(s);
					stopScreen(s);
					destroyScreen(s);
				} catch (Throwable e) {
					System.out.println("[start] " + name(s.activity) + " on destroy: " + e);
				}
			}
			stack.clear();
			for (ServiceController<? extends Service> c : new ArrayList<ServiceController<? extends Service>>(services.values())) {
				try {
					c.destroy();
				} catch (Throwable e) {
					System.out.println("[start] " + c.get().getClass().getName() + " on destroy: " + e);
				}
			}
			services.clear();
		} finally {
			if (handlerSet) {
				Thread.setDefaultUncaughtExceptionHandler(previousHandler);
				handlerSet = false;
			}
			vendorweb.VendorWebServer.stop();
			locationServed.clear();
			toastsShown = 0;
		}
	}

	private static void checkGatewayStandIn() {
		String path = System.getProperty("java.library.path", "");
		String lib = System.mapLibraryName("viwa_light");
		for (String dir : path.split(File.pathSeparator)) {
			if (dir.length() > 0 && new File(dir, lib).isFile()) {
				return;
			}
		}
		throw new IllegalStateException("the gateway stand-in " + lib + " is not on java.library.path ("
				+ path + "); run through Maven, which builds it into target/native");
	}

	/**
	 * LocalActivityManager under SDK 35 stops in ActivityThread's SDK-sandbox check: with the
	 * flag off, startActivity gives the page's window as on the phones this app was made for.
	 */
	private static void fixLocalActivityManager() {
		Object current = ReflectionHelpers.getStaticField(com.android.sdksandbox.flags.Flags.class, "FEATURE_FLAGS");
		com.android.sdksandbox.flags.FakeFeatureFlagsImpl flags = current instanceof com.android.sdksandbox.flags.FeatureFlags
				? new com.android.sdksandbox.flags.FakeFeatureFlagsImpl((com.android.sdksandbox.flags.FeatureFlags) current)
				: new com.android.sdksandbox.flags.FakeFeatureFlagsImpl(new com.android.sdksandbox.flags.FeatureFlagsImpl());
		flags.setFlag(com.android.sdksandbox.flags.Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(com.android.sdksandbox.flags.Flags.class, "FEATURE_FLAGS", flags);
	}

	/** The phone grants what the manifest asks for (targetSdkVersion 19: at install). */
	private static void grantPermissions() {
		try {
			PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
					PackageManager.GET_PERMISSIONS);
			if (info.requestedPermissions != null) {
				shadowOf(app).grantPermissions(info.requestedPermissions);
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	// ------------------------------------------------------------------ time

	/** Lets s seconds of real time pass, the app running as on a phone. */
	public static void waitSeconds(double s) {
		idleReal((long) (s * 1000));
	}

	/**
	 * Waits until the screen text contains the given text, at most the given seconds; returns
	 * whether it appeared.
	 */
	public static boolean waitFor(String text, double seconds) {
		return waitUntil(seconds, () -> screenText(false).contains(text));
	}

	/** Waits until the state holds, at most the given seconds; returns whether it came. */
	private static boolean waitUntil(double seconds, BooleanSupplier state) {
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		while (true) {
			if (state.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() >= end) {
				return false;
			}
			idleReal(50);
		}
	}

	/** Like waitFor, but a text that does not show fails the test, the screen printed. */
	public static void awaitShown(String text, double seconds) {
		if (!waitFor(text, seconds)) {
			printScreen();
			throw new AssertionError("\"" + text + "\" did not show within " + seconds + " s");
		}
	}

	/** Waits for the state that a test checks; one that does not come fails the test, the screen printed. */
	public static void await(String state, double seconds, BooleanSupplier holds) {
		if (!waitUntil(seconds, holds)) {
			printScreen();
			throw new AssertionError(state + ": not so within " + seconds + " s");
		}
	}

	/** Idles the main looper while real time passes, the simulated clock following real time. */
	private static void idleReal(long ms) {
		long start = System.nanoTime();
		long last = start;
		while (true) {
			long now = System.nanoTime();
			// whole milliseconds pass on the simulated clock; the rest is kept for the next turn
			long elapsed = (now - last) / 1000000L;
			last = now - ((now - last) % 1000000L);
			if (elapsed > 0) {
				shadowOf(getMainLooper()).idleFor(Duration.ofMillis(elapsed));
			}
			pump();
			frame();
			// the clock has passed the whole time: a slow pump or frame holds back no delayed work
			// (a list's click, due a moment after the finger lifts) for the next action
			if ((now - start) / 1000000L >= ms) {
				return;
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	private static long lastFrame;
	private static Bitmap frameBitmap;

	/**
	 * Draws the visible windows, as the display does each frame; scrolling and animations advance
	 * in their draw.
	 */
	private static void frame() {
		long now = System.nanoTime();
		if ((now - lastFrame) / 1000000L < FRAME_MS) {
			return;
		}
		lastFrame = now;
		for (Win w : windows()) {
			View root = w.root;
			if (root.getWidth() <= 0 || root.getHeight() <= 0) {
				continue;
			}
			if (frameBitmap == null || frameBitmap.getWidth() < root.getWidth()
					|| frameBitmap.getHeight() < root.getHeight()) {
				frameBitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
						Bitmap.Config.ARGB_8888);
			}
			Canvas canvas = new Canvas(frameBitmap);
			root.draw(canvas);
		}
		// what the draw let run may ask the phone for a screen or a service: pumped, as after any turn
		pump();
	}

	/** Runs what is due on the main looper, then does what the app asked of the phone. */
	private static void pump() {
		if (crash != null) {
			Throwable e = crash;
			crash = null;
			throw new AssertionError("the app stopped: " + e + " in thread " + crashThread, e);
		}
		for (int round = 0; round < 200; round++) {
			shadowOf(getMainLooper()).idle();
			noteReceiverDialogs();
			boolean changed = serviceRequests();
			changed |= activityRequests();
			changed |= finishedActivities();
			changed |= tabChoices();
			changed |= radioRequests();
			if (!changed) {
				break;
			}
		}
		runningTasks();
	}

	// ------------------------------------------------------------------ services

	private static boolean serviceRequests() {
		boolean changed = false;
		ShadowApplication sa = shadowOf(app);
		Intent intent;
		while ((intent = sa.getNextStoppedService()) != null) {
			changed = true;
			ServiceController<? extends Service> c = services.remove(serviceName(intent));
			if (c != null) {
				System.out.println("[start] stop service " + c.get().getClass().getSimpleName());
				c.destroy();
			}
		}
		while ((intent = sa.getNextStartedService()) != null) {
			changed = true;
			String name = serviceName(intent);
			if (name == null) {
				System.out.println("[start] no service for " + intent);
				continue;
			}
			ServiceController<? extends Service> c = services.get(name);
			if (c == null) {
				Class<? extends Service> cls = appClass(name, Service.class);
				System.out.println("[start] start service " + cls.getSimpleName());
				c = Robolectric.buildService(cls, intent);
				services.put(name, c);
				c.create();
			}
			c.withIntent(intent).startCommand(0, ++serviceStartId);
		}
		for (Map.Entry<String, ServiceController<? extends Service>> e : new ArrayList<Map.Entry<String, ServiceController<? extends Service>>>(services.entrySet())) {
			if (shadowOf(e.getValue().get()).isStoppedBySelf()) {
				changed = true;
				services.remove(e.getKey());
				System.out.println("[start] service stopped itself: " + e.getKey());
				e.getValue().destroy();
			}
		}
		return changed;
	}

	private static String serviceName(Intent intent) {
		if (intent.getComponent() != null) {
			return intent.getComponent().getClassName();
		}
		ResolveInfo ri = app.getPackageManager().resolveService(intent, 0);
		return ri == null ? null : ri.serviceInfo.name;
	}

	/** Whether the app's service of that class (full or simple name) runs. */
	public static boolean serviceRunning(String className) {
		for (String name : services.keySet()) {
			if (name.equals(className) || name.endsWith("." + className)) {
				return true;
			}
		}
		return false;
	}

	// ------------------------------------------------------------------ activities

	private static boolean activityRequests() {
		boolean changed = false;
		ShadowApplication sa = shadowOf(app);
		ShadowActivity.IntentForResult r;
		while ((r = sa.getNextStartedActivityForResult()) != null) {
			sa.getNextStartedActivity();
			changed = true;
			Activity caller = r.requestCode >= 0 ? takeCaller() : null;
			startActivity(r.intent, r.requestCode, caller);
		}
		return changed;
	}

	/** The activity whose startActivityForResult is pending (Activity marks it). */
	private static Activity takeCaller() {
		for (Activity a : liveActivities()) {
			if ((Boolean) ReflectionHelpers.getField(a, "mStartedActivity")) {
				ReflectionHelpers.setField(a, "mStartedActivity", false);
				return a;
			}
		}
		Screen top = top();
		if (top == null) {
			return null;
		}
		return top.shownChild() != null ? top.shownChild().activity : top.activity;
	}

	private static List<Activity> liveActivities() {
		List<Activity> list = new ArrayList<Activity>();
		for (int i = stack.size() - 1; i >= 0; i--) {
			Screen s = stack.get(i);
			if (s.shownChild() != null) {
				list.add(s.shownChild().activity);
			}
			for (Screen c : s.tabs.values()) {
				if (c != s.shownChild()) {
					list.add(c.activity);
				}
			}
			list.add(s.activity);
		}
		return list;
	}

	private static void startActivity(Intent intent, int requestCode, Activity caller) {
		noteReceiverDialogs();
		ComponentName cn = intent.getComponent();
		if (cn == null) {
			ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
			if (ri != null && ri.activityInfo != null) {
				cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
			}
		}
		Class<? extends Activity> cls = cn == null ? null : appClassOrNull(cn.getClassName(), Activity.class);
		if (cls == null) {
			// another app's screen: the user comes straight back from it
			System.out.println("[start] outside the app: " + intent);
			if (caller != null) {
				shadowOf(caller).callOnActivityResult(requestCode, Activity.RESULT_CANCELED, null);
			}
			return;
		}
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (stack.get(i).activity.getClass() == cls) {
					// the standard launch mode: the old instance and all above it go
					for (int j = stack.size() - 1; j >= i; j--) {
						Screen s = stack.remove(j);
						pauseScreen(s);
						stopScreen(s);
						destroyScreen(s);
					}
					break;
				}
			}
		}
		System.out.println("[start] start " + cls.getSimpleName()
				+ (requestCode >= 0 ? " for result " + requestCode + " of " + name(caller) : ""));
		Screen below = top();
		if (below != null) {
			pauseScreen(below);
		}
		Screen s = new Screen(Robolectric.buildActivity(cls, intent), caller, requestCode);
		stack.add(s);
		history.add(cls.getSimpleName());
		s.controller.setup();
		s.floating = isFloating(s.activity);
		s.started = true;
		s.everStarted = true;
		s.resumed = true;
		if (!s.floating) {
			for (Screen other : stack) {
				if (other != s) {
					stopScreen(other);
				}
			}
		}
	}

	private static boolean finishedActivities() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			Screen s = stack.get(i);
			// a tab's activity that finishes finishes its TabActivity (Activity.finishFromChild)
			for (Screen c : s.tabs.values()) {
				if (c.activity.isFinishing() && !s.activity.isFinishing()) {
					s.activity.finish();
				}
			}
			if (s.activity.isFinishing()) {
				removeScreen(i);
				return true;
			}
		}
		return false;
	}

	private static void removeScreen(int index) {
		noteReceiverDialogs();
		Screen s = stack.get(index);
		boolean wasTop = index == stack.size() - 1;
		System.out.println("[start] finish " + s.activity.getClass().getSimpleName());
		pauseScreen(s);
		stack.remove(index);
		if (s.caller != null && s.requestCode >= 0 && isLive(s.caller)) {
			ShadowActivity result = shadowOf(s.activity);
			shadowOf(s.caller).callOnActivityResult(s.requestCode, result.getResultCode(),
					result.getResultIntent());
		}
		if (wasTop && !stack.isEmpty()) {
			showTop();
		}
		stopScreen(s);
		destroyScreen(s);
	}

	/** The screens now seen (the top one and those under floating ones) start again; the top one is resumed. */
	private static void showTop() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			Screen v = stack.get(i);
			startScreen(v);
			if (!v.floating) {
				break;
			}
		}
		resumeScreen(top());
	}

	private static boolean isLive(Activity a) {
		return liveActivities().contains(a);
	}

	private static void pauseScreen(Screen s) {
		if (s.resumed) {
			s.controller.pause();
			s.resumed = false;
		}
		Screen c = s.shownChild();
		if (c != null && c.resumed) {
			c.controller.pause();
			c.resumed = false;
		}
	}

	private static void stopScreen(Screen s) {
		pauseScreen(s);
		if (s.started) {
			s.controller.stop();
			s.started = false;
		}
		for (Screen c : s.tabs.values()) {
			if (c.started) {
				c.controller.stop();
				c.started = false;
			}
		}
	}

	private static void startScreen(Screen s) {
		if (!s.started) {
			s.controller.restart();
			s.started = true;
		}
	}

	private static void resumeScreen(Screen s) {
		startScreen(s);
		if (!s.resumed) {
			s.controller.resume();
			s.resumed = true;
		}
		Screen c = s.shownChild();
		if (c != null) {
			startChild(c);
			if (!c.resumed) {
				c.controller.resume();
				c.resumed = true;
			}
		}
	}

	private static void destroyScreen(Screen s) {
		for (Screen c : s.tabs.values()) {
			pauseScreen(c);
			stopScreen(c);
			c.controller.destroy();
		}
		s.tabs.clear();
		s.controller.destroy();
	}

	// ------------------------------------------------------------------ tabs

	/** Shows each TabActivity's current tab: its content activity, created once and kept. */
	private static boolean tabChoices() {
		boolean changed = false;
		for (Screen s : new ArrayList<Screen>(stack)) {
			if (!(s.activity instanceof TabActivity)) {
				continue;
			}
			TabHost host = ((TabActivity) s.activity).getTabHost();
			if (host instanceof RecordingTabHost) {
				RecordingTabHost rec = (RecordingTabHost) host;
				for (Integer index : new ArrayList<Integer>(rec.chosen)) {
					if (index >= 0 && !s.tabs.containsKey(index)) {
						tabChild(s, host, index);
						changed = true;
					}
				}
				rec.chosen.clear();
			}
			int current = host.getCurrentTab();
			if (current >= 0 && current != s.shownTab) {
				showTab(s, host, current);
				changed = true;
			}
		}
		return changed;
	}

	private static Screen tabChild(Screen s, TabHost host, int index) {
		Screen c = s.tabs.get(index);
		if (c != null) {
			return c;
		}
		List<TabHost.TabSpec> specs = ReflectionHelpers.getField(Shadow.extract(host), "tabSpecs");
		ShadowTabHost.ShadowTabSpec spec = Shadow.extract(specs.get(index));
		Intent intent = spec.getContentAsIntent();
		Class<? extends Activity> cls = appClass(intent.getComponent().getClassName(), Activity.class);
		System.out.println("[start] tab " + specs.get(index).getTag() + ": create " + cls.getSimpleName());
		c = new Screen(Robolectric.buildActivity(cls, intent), null, -1);
		s.tabs.put(index, c);
		c.controller.create();
		return c;
	}

	private static void showTab(Screen s, TabHost host, int index) {
		Screen old = s.shownChild();
		if (old != null) {
			if (old.resumed) {
				old.controller.pause();
				old.resumed = false;
			}
			old.activity.getWindow().getDecorView().setVisibility(View.GONE);
		}
		Screen c = tabChild(s, host, index);
		s.shownTab = index;
		View decor = c.activity.getWindow().getDecorView();
		ViewGroup content = (ViewGroup) s.activity.findViewById(android.R.id.tabcontent);
		if (content != null && decor.getParent() == null) {
			content.addView(decor, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		decor.setVisibility(View.VISIBLE);
		if (s.started) {
			startChild(c);
		}
		if (s.resumed && !c.resumed) {
			c.controller.resume();
			c.resumed = true;
		}
		if (content == null && decor.getParent() == null) {
			c.controller.visible();
		}
	}

	private static void startChild(Screen c) {
		if (!c.started) {
			if (c.everStarted) {
				c.controller.restart();
			} else {
				c.controller.start();
				c.controller.postCreate(null);
			}
			c.started = true;
			c.everStarted = true;
		}
	}

	/** Makes the tab with this tag (or index) current, as a tap on its indicator does. */
	public static void tab(String tagOrIndex) {
		Screen s = top();
		if (s == null || !(s.activity instanceof TabActivity)) {
			throw new AssertionError("no tabs on the screen");
		}
		TabHost host = ((TabActivity) s.activity).getTabHost();
		if (tagOrIndex.matches("\\d+")) {
			host.setCurrentTab(Integer.parseInt(tagOrIndex));
		} else {
			host.setCurrentTabByTag(tagOrIndex);
		}
		settle();
	}

	// ------------------------------------------------------------------ the phone's radio

	private static void readGatewaySettings() throws IOException {
		routerSsids.clear();
		plugMacs.clear();
		// as the stand-in reads them: the property wins over the variable; '#' starts a comment
		String path = System.getProperty(GATEWAY_CONF_PROPERTY, System.getenv(GATEWAY_CONF_ENV));
		File file = new File(path == null || path.length() == 0 ? GATEWAY_CONF : path);
		String waiting = null;
		if (file.isFile()) {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				String[] t = line.replaceAll("#.*", "").trim().split("\\s+");
				if (t.length >= 3 && t[0].equals("router")) {
					// the SSID is every word before the password
					routerSsids.add(String.join(" ", Arrays.copyOfRange(t, 1, t.length - 1)));
				} else if (t.length == 7 && t[0].equals("wifiplug")) {
					plugMacs.add(t[2]);
					if (waiting == null && t[6].equals("waiting")) {
						waiting = t[2];
					}
				}
			}
		}
		if (waiting != null) {
			plugMacs.remove(waiting);
			plugMacs.add(0, waiting);
		}
		homeSsid = routerSsids.isEmpty() ? "HomeNetwork" : routerSsids.get(0);
		if (routerSsids.isEmpty()) {
			routerSsids.add(homeSsid);
		}
	}

	private static String routerBssid(int index) {
		return String.format("02:00:00:00:01:%02x", index + 1);
	}

	private static WifiManager wifiManager() {
		return (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	}

	/** Turns the phone's Wi-Fi on (it joins the home network again) or off, with the broadcasts. */
	public static void wifi(boolean on) {
		wifiOn = on;
		connectedSsid = on ? homeSsid : null;
		connectedBssid = on ? routerBssid(0) : null;
		applyRadio(true);
		settle();
	}

	/** Turns the phone's mobile data on or off (it carries the traffic while Wi-Fi is off). */
	public static void mobile(boolean on) {
		mobileOn = on;
		applyRadio(false);
		settle();
	}

	/**
	 * Shows (mac not null) or hides (null) a Wi-Fi plug's access point in the phone's scan
	 * results; by default the plug of the gateway stand-in's settings that waits to be set up.
	 */
	public static void plugAp(boolean shown, String mac) {
		if (shown) {
			if (mac == null) {
				if (plugMacs.isEmpty()) {
					throw new AssertionError("the gateway stand-in's settings hold no Wi-Fi plug");
				}
				mac = plugMacs.get(0);
			}
			plugApMac = mac;
		} else {
			plugApMac = null;
			if (PLUG_AP_SSID.equals(connectedSsid)) {
				connectedSsid = homeSsid;
				connectedBssid = routerBssid(0);
			}
		}
		applyRadio(false);
		app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
				.putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
		settle();
	}

	/** Sets the phone's network location (for the sunrise and sunset timers). */
	public static void setLocation(double latitude, double longitude) {
		Location loc = new Location(LocationManager.NETWORK_PROVIDER);
		loc.setLatitude(latitude);
		loc.setLongitude(longitude);
		loc.setAccuracy(30);
		loc.setTime(System.currentTimeMillis());
		loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		location = loc;
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		ShadowLocationManager slm = shadowOf(lm);
		slm.setLocationEnabled(true);
		slm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		slm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, loc);
		locationServed.clear();
	}

	private static List<ScanResult> scanResults() {
		List<ScanResult> list = new ArrayList<ScanResult>();
		for (int i = 0; i < routerSsids.size(); i++) {
			list.add(ShadowScanResult.newInstance(routerSsids.get(i), routerBssid(i),
					"[WPA2-PSK-CCMP][ESS]", -45 - 8 * i, 2437));
		}
		if (plugApMac != null) {
			list.add(ShadowScanResult.newInstance(PLUG_AP_SSID, plugApMac, "[ESS]", -40, 2412));
		}
		return list;
	}

	/** Puts the phone's Wi-Fi, connection and networks in the state chosen, with the broadcasts. */
	private static void applyRadio(boolean wifiStateChanged) {
		WifiManager wm = wifiManager();
		ShadowWifiManager swm = shadowOf(wm);
		int previous = wm.getWifiState();
		wm.setWifiEnabled(wifiOn);
		boolean wifiConnected = wifiOn && connectedSsid != null;
		WifiInfo info = ShadowWifiInfo.newInstance();
		ShadowWifiInfo si = shadowOf(info);
		InetAddress loopback = InetAddress.getLoopbackAddress();
		if (wifiConnected) {
			si.setSSID(connectedSsid);
			si.setBSSID(connectedBssid);
			si.setInetAddress(loopback);
			si.setMacAddress(PHONE_MAC);
			si.setSupplicantState(SupplicantState.COMPLETED);
			si.setRssi(-45);
			si.setLinkSpeed(72);
			si.setFrequency(PLUG_AP_SSID.equals(connectedSsid) ? 2412 : 2437);
			si.setNetworkId(PLUG_AP_SSID.equals(connectedSsid) ? 1 : 0);
		} else {
			si.setMacAddress(PHONE_MAC);
			si.setSupplicantState(SupplicantState.DISCONNECTED);
		}
		swm.setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		if (wifiConnected) {
			int ip = 0x0100007f; // 127.0.0.1, as WifiInfo.getIpAddress gives it
			dhcp.ipAddress = ip;
			dhcp.gateway = ip;
			dhcp.dns1 = ip;
			dhcp.serverAddress = ip;
			dhcp.netmask = 0x000000ff;
			dhcp.leaseDuration = 86400;
		}
		swm.setDhcpInfo(dhcp);
		swm.setScanResults(wifiOn ? scanResults() : new ArrayList<ScanResult>());

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		ShadowConnectivityManager scm = shadowOf(cm);
		boolean mobileConnected = mobileOn && !wifiConnected;
		NetworkInfo wifiNet = ShadowNetworkInfo.newInstance(
				wifiConnected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, wifiOn,
				wifiConnected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		NetworkInfo mobileNet = ShadowNetworkInfo.newInstance(
				mobileConnected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, mobileOn,
				mobileConnected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		ReflectionHelpers.setField(wifiNet, "mTypeName", "WIFI");
		ReflectionHelpers.setField(mobileNet, "mTypeName", "MOBILE");
		ReflectionHelpers.setField(mobileNet, "mSubtypeName", "LTE");
		scm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiNet);
		scm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobileNet);
		NetworkInfo active = wifiConnected ? wifiNet : mobileConnected ? mobileNet : null;
		scm.setActiveNetworkInfo(active);
		if (active != null) {
			Network network = cm.getActiveNetwork();
			if (network != null) {
				NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
				ShadowNetworkCapabilities sc = shadowOf(caps);
				sc.addTransportType(wifiConnected ? NetworkCapabilities.TRANSPORT_WIFI
						: NetworkCapabilities.TRANSPORT_CELLULAR);
				sc.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
				sc.addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
				scm.setNetworkCapabilities(network, caps);
			}
		}

		// the system's broadcasts (sticky, as on a phone)
		if (wifiStateChanged) {
			app.sendStickyBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
					.putExtra(WifiManager.EXTRA_WIFI_STATE, wifiOn ? WifiManager.WIFI_STATE_ENABLED
							: WifiManager.WIFI_STATE_DISABLED)
					.putExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, previous));
		}
		Intent state = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NETWORK_INFO, wifiNet);
		if (wifiConnected) {
			state.putExtra(WifiManager.EXTRA_BSSID, connectedBssid);
			state.putExtra(WifiManager.EXTRA_WIFI_INFO, info);
		}
		app.sendStickyBroadcast(state);
		Intent conn = new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, active != null ? active : wifiNet)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE,
						active != null ? active.getType() : ConnectivityManager.TYPE_WIFI);
		if (active == null) {
			conn.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
		}
		app.sendStickyBroadcast(conn);
		lastEnabledNetwork = swm.getLastEnabledNetwork();
	}

	/** What the app asked of the radio: Wi-Fi on or off, joining a network; location fixes. */
	private static boolean radioRequests() {
		boolean changed = false;
		WifiManager wm = wifiManager();
		ShadowWifiManager swm = shadowOf(wm);
		if (wm.isWifiEnabled() != wifiOn) {
			wifiOn = wm.isWifiEnabled();
			System.out.println("[start] the app turned Wi-Fi " + (wifiOn ? "on" : "off"));
			connectedSsid = wifiOn ? homeSsid : null;
			connectedBssid = wifiOn ? routerBssid(0) : null;
			applyRadio(true);
			changed = true;
		}
		Pair<Integer, Boolean> enabled = swm.getLastEnabledNetwork();
		if (enabled != null && enabled != lastEnabledNetwork) {
			lastEnabledNetwork = enabled;
			WifiConfiguration config = swm.getWifiConfiguration(enabled.first);
			String ssid = config == null || config.SSID == null ? null : config.SSID.replace("\"", "");
			String bssid = null;
			if (ssid != null && wifiOn) {
				for (ScanResult r : scanResults()) {
					if (r.SSID.equals(ssid)) {
						bssid = r.BSSID;
						break;
					}
				}
			}
			if (bssid != null) {
				System.out.println("[start] the phone joins " + ssid);
				connectedSsid = ssid;
				connectedBssid = bssid;
				applyRadio(false);
				changed = true;
			}
		}
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		ShadowLocationManager slm = shadowOf(lm);
		List<LocationListener> listeners = slm.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER);
		if (location != null && !locationServed.containsAll(listeners)) {
			locationServed.addAll(listeners);
			slm.simulateLocation(LocationManager.NETWORK_PROVIDER, location);
			changed = true;
		}
		return changed;
	}

	/** The phone's task and the app's process as ActivityManager reports them. */
	private static void runningTasks() {
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<ActivityManager.RunningTaskInfo>();
		if (!stack.isEmpty()) {
			ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
			task.baseActivity = new ComponentName(app, stack.get(0).activity.getClass());
			task.topActivity = new ComponentName(app, top().activity.getClass());
			task.numActivities = stack.size();
			tasks.add(task);
		}
		shadowOf(am).setTasks(tasks);
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
				app.getApplicationInfo().processName, android.os.Process.myPid(),
				new String[] { app.getPackageName() });
		process.importance = !stack.isEmpty() && top().resumed
				? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
				: !services.isEmpty() ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE
						: ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<ActivityManager.RunningAppProcessInfo>();
		processes.add(process);
		shadowOf(am).setProcesses(processes);
	}

	// ------------------------------------------------------------------ the screen

	/** The activity on top (for a TabActivity, the TabActivity), or null. */
	public static Activity topActivity() {
		Screen s = top();
		return s == null ? null : s.activity;
	}

	/** The activity the user sees: the shown tab's activity on a TabActivity, else the top one. */
	public static Activity currentActivity() {
		Screen s = top();
		if (s == null) {
			return null;
		}
		return s.shownChild() != null ? s.shownChild().activity : s.activity;
	}

	/** The simple class names of the activities started since launch, in order. */
	public static List<String> history() {
		return new ArrayList<String>(history);
	}

	private static Screen top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	/** A window on the screen: an activity's, a dialog's or a popup's. */
	static final class Win {
		final View root;
		final String kind;
		final Activity activity;
		final boolean modal;

		Win(View root, String kind, Activity activity, boolean modal) {
			this.root = root;
			this.kind = kind;
			this.activity = activity;
			this.modal = modal;
		}
	}

	/** The windows the user sees, topmost first. */
	private static List<Win> windows() {
		List<Screen> seen = new ArrayList<Screen>();
		for (int i = stack.size() - 1; i >= 0; i--) {
			seen.add(stack.get(i));
			if (!stack.get(i).floating) {
				break;
			}
		}
		Set<Activity> owners = new HashSet<Activity>();
		Map<View, Screen> decors = new LinkedHashMap<View, Screen>();
		for (Screen s : seen) {
			owners.add(s.activity);
			if (s.shownChild() != null) {
				owners.add(s.shownChild().activity);
			}
			decors.put(s.activity.getWindow().getDecorView(), s);
		}
		Map<View, Dialog> dialogs = new LinkedHashMap<View, Dialog>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d.getWindow() != null) {
				dialogs.put(d.getWindow().getDecorView(), d);
			}
		}
		List<View> roots = new ArrayList<View>();
		try {
			List<View> views = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
			roots.addAll(views);
		} catch (RuntimeException e) {
			roots.addAll(decors.keySet());
			roots.addAll(dialogs.keySet());
		}
		for (View d : decors.keySet()) {
			if (!roots.contains(d)) {
				roots.add(0, d);
			}
			// an activity's own window lies below its dialogs and popups, even those shown
			// before the activity's window was added (a dialog shown in onCreate)
			Screen s = decors.get(d);
			int i = roots.indexOf(d);
			for (int j = 0; j < i; j++) {
				Dialog dj = dialogs.get(roots.get(j));
				Activity owner = dj != null ? ownerOf(dj) : activityOf(roots.get(j).getContext());
				if (owner != null && (owner == s.activity || (s.shownChild() != null && owner == s.shownChild().activity))) {
					roots.remove(i);
					roots.add(j, d);
					break;
				}
			}
		}
		List<Win> wins = new ArrayList<Win>();
		for (int i = roots.size() - 1; i >= 0; i--) {
			View root = roots.get(i);
			if (root.getVisibility() != View.VISIBLE) {
				continue;
			}
			Screen s = decors.get(root);
			if (s != null) {
				wins.add(new Win(root, s.floating ? "dialog screen" : "screen", s.activity, s.floating));
				if (!s.floating) {
					break;
				}
				continue;
			}
			Dialog d = dialogs.get(root);
			Activity owner = d != null ? ownerOf(d) : activityOf(root.getContext());
			if (owner == null || !owners.contains(owner)) {
				continue;
			}
			if (d != null) {
				wins.add(new Win(root, "dialog", owner, true));
			} else if (root.isAttachedToWindow()) {
				wins.add(new Win(root, "popup", owner, false));
			}
		}
		return wins;
	}

	private static Activity activityOf(Context c) {
		while (c instanceof ContextWrapper) {
			if (c instanceof Activity) {
				return (Activity) c;
			}
			c = ((ContextWrapper) c).getBaseContext();
		}
		return null;
	}

	/** The activity a dialog belongs to. */
	private static Activity ownerOf(Dialog d) {
		return receiverDialogs.containsKey(d) ? receiverDialogs.get(d) : activityOf(d.getContext());
	}

	/** Dialogs shown on a broadcast receiver's context, each with the activity it belongs to. */
	private static final Map<Dialog, Activity> receiverDialogs = new WeakHashMap<Dialog, Activity>();

	/**
	 * Notes the owner of each new dialog made on the bare ContextImpl that Robolectric hands
	 * onReceive. On a phone a receiver gets the activity that registered it: the one at work, or
	 * one that is finishing and gets broadcasts until it is destroyed (its dialog goes with it).
	 */
	private static void noteReceiverDialogs() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			Context c = d.getContext();
			while (c instanceof ContextThemeWrapper && !(c instanceof Activity)) {
				c = ((ContextThemeWrapper) c).getBaseContext();
			}
			if (!receiverDialogs.containsKey(d) && c != null && c.getClass().getName().equals("android.app.ContextImpl")) {
				Activity owner = currentActivity();
				for (Screen s : stack) {
					if (s.activity.isFinishing()) {
						owner = s.activity;
					}
				}
				receiverDialogs.put(d, owner);
			}
		}
	}

	/** Prints the screen: the activity's class, the texts of the visible views, dialogs, popups, toasts. */
	public static void printScreen() {
		System.out.print(screenText(true));
		System.out.flush();
	}

	/** The screen as printed (without consuming the toasts). */
	public static String screenText() {
		return screenText(false);
	}

	private static String screenText(boolean consumeToasts) {
		StringBuilder b = new StringBuilder();
		Screen top = top();
		if (top == null) {
			b.append("== no activity (the app has left the screen)\n");
		}
		List<Win> wins = windows();
		for (int i = wins.size() - 1; i >= 0; i--) {
			Win w = wins.get(i);
			if (w.kind.endsWith("screen")) {
				b.append("== ").append(w.activity.getClass().getSimpleName());
				if (w.kind.equals("dialog screen")) {
					b.append(" (dialog)");
				}
				Screen s = screenOf(w.activity);
				if (s != null && s.shownChild() != null) {
					TabHost host = ((TabActivity) s.activity).getTabHost();
					b.append(" > tab ").append(host.getCurrentTabTag()).append(": ")
							.append(s.shownChild().activity.getClass().getSimpleName());
				}
				b.append(" (").append(w.activity.getClass().getName()).append(")\n");
			} else {
				b.append("-- ").append(w.kind).append('\n');
			}
			describe(w.root, b);
		}
		List<Toast> toasts = shadowOf(app).getShownToasts();
		for (int i = toastsShown; i < toasts.size(); i++) {
			b.append("-- toast \"").append(toastText(toasts.get(i))).append("\"\n");
		}
		if (consumeToasts) {
			toastsShown = toasts.size();
		}
		return b.toString();
	}

	private static Screen screenOf(Activity a) {
		for (Screen s : stack) {
			if (s.activity == a) {
				return s;
			}
		}
		return null;
	}

	/** The texts of the toasts shown so far. */
	public static List<String> toasts() {
		List<String> list = new ArrayList<String>();
		for (Toast t : shadowOf(app).getShownToasts()) {
			list.add(toastText(t));
		}
		return list;
	}

	@SuppressWarnings("deprecation")
	private static String toastText(Toast t) {
		Object text = ReflectionHelpers.getField(Shadow.extract(t), "text");
		if (text != null) {
			return text.toString();
		}
		StringBuilder b = new StringBuilder();
		if (t.getView() != null) {
			collectTexts(t.getView(), b);
		}
		return b.toString().trim();
	}

	private static void collectTexts(View v, StringBuilder b) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			b.append(((TextView) v).getText()).append(' ');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collectTexts(((ViewGroup) v).getChildAt(i), b);
			}
		}
	}

	private static void describe(View root, StringBuilder b) {
		List<View> views = new ArrayList<View>();
		shownViews(root, views);
		for (View v : views) {
			String line = describe(v);
			if (line != null) {
				b.append("   ").append(line).append('\n');
			}
		}
	}

	private static String describe(View v) {
		String id = idName(v);
		String head = v.getClass().getSimpleName() + (id != null ? "#" + id : "");
		String tail = v.isEnabled() ? "" : " (disabled)";
		if (v instanceof CompoundButton) {
			return head + (((CompoundButton) v).isChecked() ? " [x] " : " [ ] ") + quote(((TextView) v).getText()) + tail;
		}
		if (v instanceof EditText) {
			EditText e = (EditText) v;
			return head + " " + quote(e.getText())
					+ (e.getHint() != null && e.getText().length() == 0 ? " hint " + quote(e.getHint()) : "") + tail;
		}
		if (v instanceof TextView) {
			CharSequence text = ((TextView) v).getText();
			if (text.length() == 0 && id == null) {
				return null;
			}
			return head + " " + quote(text) + tail;
		}
		if (v instanceof AbsSeekBar) {
			ProgressBar p = (ProgressBar) v;
			return head + " " + p.getProgress() + "/" + p.getMax() + tail;
		}
		if (v instanceof AdapterView) {
			AdapterView<?> a = (AdapterView<?>) v;
			return head + " " + a.getCount() + " items"
					+ (v instanceof AbsSpinner ? " selected " + a.getSelectedItemPosition() : "") + tail;
		}
		if (id != null && (v.isClickable() || v instanceof ImageView)) {
			return head + tail;
		}
		return null;
	}

	private static String quote(CharSequence s) {
		return "\"" + String.valueOf(s).replace("\n", "\\n") + "\"";
	}

	private static String idName(View v) {
		if (v.getId() == View.NO_ID || v.getId() <= 0) {
			return null;
		}
		try {
			Resources res = v.getResources();
			String pkg = res.getResourcePackageName(v.getId());
			String name = res.getResourceEntryName(v.getId());
			return pkg.equals("android") ? "android:" + name : name;
		} catch (Resources.NotFoundException e) {
			return null;
		}
	}

	/** The views of a window the user can see, in drawing order. */
	private static void shownViews(View v, List<View> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		Rect r = new Rect();
		if (v.getWidth() > 0 && v.getHeight() > 0 && !v.getGlobalVisibleRect(r)) {
			return;
		}
		if (v.getWidth() > 0 && v.getHeight() > 0) {
			out.add(v);
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				shownViews(g.getChildAt(i), out);
			}
		}
	}

	/** Saves a PNG of the screen (Robolectric's NATIVE graphics draw it). */
	public static void screenshot(String file) throws IOException {
		List<Win> wins = windows();
		if (wins.isEmpty()) {
			throw new AssertionError("nothing on the screen to save");
		}
		View base = wins.get(wins.size() - 1).root;
		int width = Math.max(1, base.getWidth());
		int height = Math.max(1, base.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.BLACK);
		for (int i = wins.size() - 1; i >= 0; i--) {
			View root = wins.get(i).root;
			int x = 0;
			int y = 0;
			if (root != base) {
				ViewGroup.LayoutParams lp = root.getLayoutParams();
				if (lp instanceof WindowManager.LayoutParams) {
					WindowManager.LayoutParams wlp = (WindowManager.LayoutParams) lp;
					if ((wlp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
						canvas.drawColor(Color.argb((int) (wlp.dimAmount * 255), 0, 0, 0));
					}
					int g = wlp.gravity;
					if (wins.get(i).kind.equals("popup") && (g == Gravity.NO_GRAVITY || (g & Gravity.TOP) != 0)) {
						x = wlp.x;
						y = wlp.y;
					} else {
						x = (width - root.getWidth()) / 2;
						y = (g & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM ? height - root.getHeight()
								: (height - root.getHeight()) / 2;
					}
				} else {
					x = (width - root.getWidth()) / 2;
					y = (height - root.getHeight()) / 2;
				}
			}
			canvas.save();
			canvas.translate(x, y);
			root.draw(canvas);
			canvas.restore();
		}
		File f = new File(file);
		if (f.getAbsoluteFile().getParentFile() != null) {
			f.getAbsoluteFile().getParentFile().mkdirs();
		}
		OutputStream out = new FileOutputStream(f);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		System.out.println("[start] saved " + f.getPath());
	}

	// ------------------------------------------------------------------ finding views

	/** The n-th (from 1) shown view whose id name or text is target, topmost window first. */
	public static View find(String target, int n) {
		List<Win> wins = windows();
		for (boolean exact : new boolean[] { true, false }) {
			for (Win w : wins) {
				List<View> found = matches(w.root, target, exact);
				if (found.size() >= n) {
					return found.get(n - 1);
				}
				if (!found.isEmpty()) {
					throw new AssertionError("only " + found.size() + " views \"" + target + "\" on the screen");
				}
				if (w.modal) {
					break;
				}
			}
		}
		throw new AssertionError("no view \"" + target + "\" on the screen"
				+ (wins.isEmpty() || !wins.get(0).modal ? "" : " (a " + wins.get(0).kind + " is on top)"));
	}

	private static List<View> matches(View root, String target, boolean exact) {
		List<View> views = new ArrayList<View>();
		shownViews(root, views);
		List<View> found = new ArrayList<View>();
		int id = idOf(target);
		if (id != 0) {
			for (View v : views) {
				if (v.getId() == id) {
					found.add(v);
				}
			}
			if (!found.isEmpty()) {
				return found;
			}
		}
		for (View v : views) {
			CharSequence text = v instanceof TextView ? ((TextView) v).getText() : null;
			CharSequence desc = v.getContentDescription();
			if (textMatches(text, target, exact) || textMatches(desc, target, exact)) {
				found.add(v);
			}
		}
		return found;
	}

	private static boolean textMatches(CharSequence text, String target, boolean exact) {
		if (text == null || text.length() == 0) {
			return false;
		}
		String s = text.toString().trim();
		return exact ? s.equals(target) : s.contains(target);
	}

	private static int idOf(String name) {
		if (!name.matches("(android:)?[A-Za-z_][A-Za-z0-9_]*")) {
			return 0;
		}
		if (name.startsWith("android:")) {
			return app.getResources().getIdentifier(name.substring(8), "id", "android");
		}
		return app.getResources().getIdentifier(name, "id", app.getPackageName());
	}

	// ------------------------------------------------------------------ the user's part

	/** Taps the view with that id name or text. */
	public static void tap(String target) {
		tap(target, 1);
	}

	/** Taps the n-th (from 1) view with that id name or text. */
	public static void tap(String target, int n) {
		View v = find(target, n);
		touch(v, 0.5f, 0.5f, 60);
		settle();
	}

	/** Holds a finger on the n-th view with that id name or text while the action runs, then lifts it. */
	public static void press(String target, int n, Runnable whileHeld) {
		touch(find(target, n), 0.5f, 0.5f, whileHeld);
		settle();
	}

	/** Long-presses the view with that id name or text. */
	public static void longPress(String target) {
		View v = find(target, 1);
		touch(v, 0.5f, 0.5f, ViewConfiguration.getLongPressTimeout() + 300);
		settle();
	}

	/** Types text into the field with that id name (or text), replacing what it held, as a keyboard does. */
	public static void type(String target, String text) {
		View v = find(target, 1);
		if (v instanceof ViewGroup) {
			// a view holding one text field stands for it (a dialog's android:custom, whose field
			// the app made without an id)
			List<View> fields = new ArrayList<View>();
			shownViews(v, fields);
			for (int i = fields.size() - 1; i >= 0; i--) {
				if (!(fields.get(i) instanceof TextView) || !((TextView) fields.get(i)).onCheckIsTextEditor()) {
					fields.remove(i);
				}
			}
			if (fields.size() == 1) {
				v = fields.get(0);
			}
		}
		if (!(v instanceof TextView) || !((TextView) v).onCheckIsTextEditor()) {
			throw new AssertionError("\"" + target + "\" is not a text field");
		}
		touch(v, 0.5f, 0.5f, 60);
		v.requestFocus();
		InputConnection ic = v.onCreateInputConnection(new EditorInfo());
		if (ic == null) {
			throw new AssertionError("\"" + target + "\" takes no typing");
		}
		ic.beginBatchEdit();
		ic.setSelection(0, ((TextView) v).getText().length());
		ic.commitText(text, 1);
		ic.endBatchEdit();
		settle();
	}

	/** Drags the seek bar with that id name to the value, as a finger on its track does. */
	public static void seek(String target, int value) {
		View v = find(target, 1);
		if (!(v instanceof AbsSeekBar)) {
			throw new AssertionError("\"" + target + "\" is no seek bar (" + v.getClass().getSimpleName()
					+ "); drag it instead");
		}
		AbsSeekBar bar = (AbsSeekBar) v;
		int min = bar.getMin();
		int range = bar.getMax() - min;
		if (value < min || value > bar.getMax()) {
			throw new AssertionError("value " + value + " is outside " + min + ".." + bar.getMax());
		}
		int track = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
		float x = bar.getPaddingLeft() + (range == 0 ? 0 : track * (float) (value - min) / range);
		gesture(v, new float[][] { { x, bar.getHeight() / 2f }, { x, bar.getHeight() / 2f } }, 60);
		settle();
	}

	/**
	 * Drags a finger across the view from (x1, y1) to (x2, y2), given as fractions of its width
	 * and height.
	 */
	public static void drag(String target, float x1, float y1, float x2, float y2) {
		View v = find(target, 1);
		float[][] points = new float[11][];
		for (int i = 0; i <= 10; i++) {
			points[i] = new float[] { v.getWidth() * (x1 + (x2 - x1) * i / 10f),
					v.getHeight() * (y1 + (y2 - y1) * i / 10f) };
		}
		gesture(v, points, 300);
		settle();
	}

	/** Swipes left, right, up or down across the view (or the screen, target null). */
	public static void swipe(String direction, String target) {
		View v = target != null ? find(target, 1) : windows().get(0).root;
		float[] from;
		float[] to;
		if (direction.equals("left")) {
			from = new float[] { 0.8f, 0.5f };
			to = new float[] { 0.2f, 0.5f };
		} else if (direction.equals("right")) {
			from = new float[] { 0.2f, 0.5f };
			to = new float[] { 0.8f, 0.5f };
		} else if (direction.equals("up")) {
			from = new float[] { 0.5f, 0.8f };
			to = new float[] { 0.5f, 0.2f };
		} else if (direction.equals("down")) {
			from = new float[] { 0.5f, 0.2f };
			to = new float[] { 0.5f, 0.8f };
		} else {
			throw new AssertionError("swipe left, right, up or down");
		}
		float[][] points = new float[11][];
		for (int i = 0; i <= 10; i++) {
			points[i] = new float[] { v.getWidth() * (from[0] + (to[0] - from[0]) * i / 10f),
					v.getHeight() * (from[1] + (to[1] - from[1]) * i / 10f) };
		}
		gesture(v, points, 150);
		settle();
	}

	/**
	 * Picks an item of the list, grid or spinner with that id name (null: the one on the screen),
	 * by position (from 0) or by a text the item shows.
	 */
	public static void pick(String list, String item) {
		AdapterView<?> a;
		if (list != null) {
			View v = find(list, 1);
			if (!(v instanceof AdapterView)) {
				throw new AssertionError("\"" + list + "\" is no list");
			}
			a = (AdapterView<?>) v;
		} else {
			a = null;
			for (Win w : windows()) {
				List<View> views = new ArrayList<View>();
				shownViews(w.root, views);
				for (View v : views) {
					if (v instanceof AdapterView) {
						a = (AdapterView<?>) v;
						break;
					}
				}
				if (a != null || w.modal) {
					break;
				}
			}
			if (a == null) {
				throw new AssertionError("no list on the screen");
			}
		}
		int position = -1;
		if (item.matches("\\d+")) {
			position = Integer.parseInt(item);
		} else {
			for (int p = 0; p < a.getCount() && position < 0; p++) {
				View row = rowView(a, p);
				StringBuilder b = new StringBuilder();
				collectTexts(row, b);
				if ((" " + b + " ").contains(item)) {
					position = p;
				}
			}
		}
		if (position < 0 || position >= a.getCount()) {
			throw new AssertionError("no item " + item + " in the list (" + a.getCount() + " items)");
		}
		if (a instanceof AbsSpinner) {
			a.setSelection(position);
		} else {
			View row = rowView(a, position);
			a.performItemClick(row, position, a.getItemIdAtPosition(position));
		}
		settle();
	}

	/** The item's view on the screen, the list scrolled to it first when needed. */
	private static View rowView(AdapterView<?> a, int position) {
		if (position < a.getFirstVisiblePosition() || position > a.getLastVisiblePosition()
				|| a.getChildAt(position - a.getFirstVisiblePosition()) == null) {
			a.setSelection(position);
			a.measure(View.MeasureSpec.makeMeasureSpec(a.getWidth(), View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(a.getHeight(), View.MeasureSpec.EXACTLY));
			a.layout(a.getLeft(), a.getTop(), a.getRight(), a.getBottom());
			pump();
		}
		View row = a.getChildAt(position - a.getFirstVisiblePosition());
		if (row == null) {
			throw new AssertionError("item " + position + " cannot be brought on the screen");
		}
		return row;
	}

	/** Presses the button with that text in the dialog on top. */
	public static void button(String text) {
		List<Win> wins = windows();
		for (Win w : wins) {
			if (!w.kind.contains("dialog")) {
				continue;
			}
			List<View> found = matches(w.root, text, true);
			if (found.isEmpty()) {
				found = matches(w.root, text, false);
			}
			if (found.isEmpty()) {
				throw new AssertionError("no button \"" + text + "\" in the dialog on top");
			}
			touch(found.get(0), 0.5f, 0.5f, 60);
			settle();
			return;
		}
		throw new AssertionError("no dialog on the screen");
	}

	/** Presses the back key. */
	public static void back() {
		List<Win> wins = windows();
		if (wins.isEmpty()) {
			throw new AssertionError("nothing on the screen");
		}
		Win w = wins.get(0);
		View target = w.root;
		Screen s = screenOf(w.activity);
		if (w.kind.equals("screen") && s != null && s.shownChild() != null) {
			// the key goes to the tab's content, which holds the focus
			target = s.shownChild().activity.getWindow().getDecorView();
		}
		long now = SystemClock.uptimeMillis();
		KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0);
		KeyEvent up = new KeyEvent(now, now + 50, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0);
		target.dispatchKeyEvent(down);
		shadowOf(getMainLooper()).idle();
		target.dispatchKeyEvent(up);
		settle();
	}

	/** The home key, then the app brought back from the recent apps: the screens stop, then the seen ones start again. */
	public static void home() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			stopScreen(stack.get(i));
		}
		settle();
		showTop();
		settle();
	}

	private static void settle() {
		pump();
		idleReal(SETTLE_MS);
	}

	/** A finger down at (fx, fy) of the view (fractions), held for holdMs, then lifted. */
	private static void touch(View v, float fx, float fy, long holdMs) {
		touch(v, fx, fy, () -> idleReal(holdMs));
	}

	/** A finger down at (fx, fy) of the view (fractions), held while the action runs, then lifted. */
	private static void touch(View v, float fx, float fy, Runnable whileHeld) {
		Rect visible = new Rect();
		v.getGlobalVisibleRect(visible);
		int[] loc = new int[2];
		v.getLocationInWindow(loc);
		float x = loc[0] + v.getWidth() * fx;
		float y = loc[1] + v.getHeight() * fy;
		if (!visible.contains((int) x, (int) y)) {
			x = visible.exactCenterX();
			y = visible.exactCenterY();
		}
		View root = v.getRootView();
		long downTime = SystemClock.uptimeMillis();
		dispatch(root, MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0));
		whileHeld.run();
		dispatch(root, MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
	}

	/** A finger along the points (in the view's own pixels) over about durationMs. */
	private static void gesture(View v, float[][] points, long durationMs) {
		int[] loc = new int[2];
		v.getLocationInWindow(loc);
		View root = v.getRootView();
		long downTime = SystemClock.uptimeMillis();
		dispatch(root, MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN,
				loc[0] + points[0][0], loc[1] + points[0][1], 0));
		for (int i = 1; i < points.length; i++) {
			idleReal(durationMs / points.length);
			dispatch(root, MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
					loc[0] + points[i][0], loc[1] + points[i][1], 0));
		}
		float[] last = points[points.length - 1];
		dispatch(root, MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
				loc[0] + last[0], loc[1] + last[1], 0));
	}

	private static void dispatch(View root, MotionEvent e) {
		e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
		root.dispatchTouchEvent(e);
		e.recycle();
		shadowOf(getMainLooper()).idle();
	}

	// ------------------------------------------------------------------ steps

	/** Runs a steps file, one action a line ('#' starts a comment), printing the screen after each. */
	public static void runSteps(File file) throws IOException {
		List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i).trim();
			if (line.length() == 0 || line.startsWith("#")) {
				continue;
			}
			try {
				step(line);
			} catch (RuntimeException e) {
				System.out.println("!! " + file.getName() + ":" + (i + 1) + ": the app stopped: " + e);
				throw e;
			} catch (AssertionError e) {
				System.out.println("!! " + file.getName() + ":" + (i + 1) + ": " + e.getMessage());
				printScreen();
				throw new AssertionError(file.getName() + ":" + (i + 1) + ": " + line + ": " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Runs one step and prints the screen. Steps (arguments with spaces in double quotes):
	 * tap NAME [N] | longpress NAME | type NAME TEXT | seek NAME VALUE | drag NAME X1 Y1 X2 Y2 |
	 * swipe left|right|up|down [NAME] | pick [LIST] ITEM | button TEXT | back | tab TAG|INDEX |
	 * wait SECONDS | waitfor TEXT [SECONDS] | wifi on|off | mobile on|off | plugap on [MAC]|off |
	 * location LAT LON | png FILE | screen | launch (the app started again, its data kept). NAME
	 * is a view's id name or a text it shows.
	 */
	public static void step(String line) throws IOException {
		List<String> t = tokens(line);
		String op = t.get(0).toLowerCase();
		stepNumber++;
		System.out.println("> " + stepNumber + ": " + line);
		if (op.equals("tap")) {
			need(t, 2);
			tap(t.get(1), t.size() > 2 ? Integer.parseInt(t.get(2)) : 1);
		} else if (op.equals("longpress")) {
			need(t, 2);
			longPress(t.get(1));
		} else if (op.equals("type")) {
			need(t, 3);
			type(t.get(1), t.get(2));
		} else if (op.equals("seek")) {
			need(t, 3);
			seek(t.get(1), Integer.parseInt(t.get(2)));
		} else if (op.equals("drag")) {
			need(t, 6);
			drag(t.get(1), Float.parseFloat(t.get(2)), Float.parseFloat(t.get(3)),
					Float.parseFloat(t.get(4)), Float.parseFloat(t.get(5)));
		} else if (op.equals("swipe")) {
			need(t, 2);
			swipe(t.get(1), t.size() > 2 ? t.get(2) : null);
		} else if (op.equals("pick")) {
			need(t, 2);
			pick(t.size() > 2 ? t.get(1) : null, t.get(t.size() - 1));
		} else if (op.equals("button")) {
			need(t, 2);
			button(t.get(1));
		} else if (op.equals("back")) {
			back();
		} else if (op.equals("home")) {
			home();
		} else if (op.equals("tab")) {
			need(t, 2);
			tab(t.get(1));
		} else if (op.equals("wait")) {
			need(t, 2);
			waitSeconds(Double.parseDouble(t.get(1)));
		} else if (op.equals("waitfor")) {
			need(t, 2);
			double s = t.size() > 2 ? Double.parseDouble(t.get(2)) : 20;
			if (!waitFor(t.get(1), s)) {
				throw new AssertionError("\"" + t.get(1) + "\" did not show within " + s + " s");
			}
		} else if (op.equals("wifi")) {
			need(t, 2);
			wifi(onOff(t.get(1)));
		} else if (op.equals("mobile")) {
			need(t, 2);
			mobile(onOff(t.get(1)));
		} else if (op.equals("plugap")) {
			need(t, 2);
			plugAp(onOff(t.get(1)), t.size() > 2 ? t.get(2) : null);
		} else if (op.equals("location")) {
			need(t, 3);
			setLocation(Double.parseDouble(t.get(1)), Double.parseDouble(t.get(2)));
			settle();
		} else if (op.equals("png")) {
			need(t, 2);
			screenshot(t.get(1));
		} else if (op.equals("launch")) {
			launch();
		} else if (!op.equals("screen")) {
			throw new AssertionError("unknown step \"" + op + "\"");
		}
		printScreen();
	}

	private static boolean onOff(String s) {
		if (s.equals("on")) {
			return true;
		}
		if (s.equals("off")) {
			return false;
		}
		throw new AssertionError("on or off, not " + s);
	}

	private static void need(List<String> t, int n) {
		if (t.size() < n) {
			throw new AssertionError("\"" + t.get(0) + "\" needs " + (n - 1) + " argument(s)");
		}
	}

	private static List<String> tokens(String line) {
		List<String> t = new ArrayList<String>();
		StringBuilder cur = null;
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (quoted) {
				if (c == '"') {
					quoted = false;
				} else {
					cur.append(c);
				}
			} else if (c == '"') {
				quoted = true;
				if (cur == null) {
					cur = new StringBuilder();
				}
			} else if (Character.isWhitespace(c)) {
				if (cur != null) {
					t.add(cur.toString());
					cur = null;
				}
			} else {
				if (cur == null) {
					cur = new StringBuilder();
				}
				cur.append(c);
			}
		}
		if (cur != null) {
			t.add(cur.toString());
		}
		return t;
	}

	// ------------------------------------------------------------------ helpers

	private static <T> Class<? extends T> appClass(String name, Class<T> type) {
		Class<? extends T> cls = appClassOrNull(name, type);
		if (cls == null) {
			throw new AssertionError("no " + type.getSimpleName() + " " + name + " in the app");
		}
		return cls;
	}

	private static <T> Class<? extends T> appClassOrNull(String name, Class<T> type) {
		try {
			Class<?> cls = Class.forName(name, false, AppStart.class.getClassLoader());
			return type.isAssignableFrom(cls) ? cls.asSubclass(type) : null;
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	private static boolean isFloating(Activity a) {
		TypedArray t = a.getTheme().obtainStyledAttributes(new int[] {
				android.R.attr.windowIsFloating, android.R.attr.windowIsTranslucent });
		try {
			return t.getBoolean(0, false) || t.getBoolean(1, false);
		} finally {
			t.recycle();
		}
	}

	private static String name(Activity a) {
		return a == null ? "none" : a.getClass().getSimpleName();
	}

	/** The app's context. */
	public static Application app() {
		return app;
	}
}
