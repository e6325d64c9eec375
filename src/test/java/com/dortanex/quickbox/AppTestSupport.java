/*
 * Runs the app under Robolectric for the tests. server() starts one StubServer on the port taken
 * from the quickbox.host property and keeps it for the whole JVM. onWifi fakes a connected Wi-Fi
 * and mounted storage, and launch goes from GuideActivity to the IndexActivity it starts. idle,
 * idleUntil and nextStarted advance the paused main looper in 50 ms steps, sleeping between steps
 * so that worker threads get real time to reach the server. reset must run after each test: it
 * clears static singletons by reflection and puts the host fields back. watchWifiManagers keeps
 * every activity's WifiManager in step with the last onWifi call.
 */
package com.dortanex.quickbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortanex.quickbox.activity.GuideActivity;
import com.dortanex.quickbox.activity.IndexActivity;
import com.dortanex.quickbox.server.StubServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * What the tests and the start share: the stand-in server (one per JVM, since the host constants
 * are read once), the network the app sees, and idling the main looper while its worker threads
 * talk to the server.
 */
public final class AppTestSupport {

	public static final String BOX_SSID = "QuickBox-YULE";
	/**
	 * Network names handed to onWifi; StartApp and most tests use OTHER_SSID.
	 */
	public static final String OTHER_SSID = "HomeNet";

	/**
	 * Created lazily by server() under the class lock and never cleared, so one server outlives
	 * reset() and serves every test in the JVM.
	 */
	private static StubServer server;

	private AppTestSupport() {
	}

	/**
	 * Starts the stand-in once, on the local port that the build chose and put into the host settings
	 * (quickbox.host, quickbox.host.www), which the app reads when it starts.
	 */
	public static synchronized StubServer server() {
		if (server == null) {
			// Everything after the last colon must be the port: a value ending in ":8080" gives
			// port 8080.
			String host = System.getProperty("quickbox.host");
			try {
				server = new StubServer(Integer.parseInt(host.substring(host.lastIndexOf(':') + 1)));
				server.start();
			} catch (Exception e) {
				// Wrapped unchecked, NumberFormatException included, so callers such as launch()
				// need no throws clause.
				throw new IllegalStateException(e);
			}
		}
		return server;
	}

	/**
	 * Forgets what a finished test left in the app's process-wide singletons (the database helper, the
	 * notification manager, the crash handler, the progress dialog), which a real process would not
	 * outlive: Robolectric gives each test a new application and new folders, not new classes.
	 * Every test class calls it in @After.
	 */
	public static void reset() {
		// a splash still checking the version would answer in the next test: let it answer in this one
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			// Scans every live thread's stack for a frame of GuideActivity's nested
			// CheckVersionTask and waits at most 5 s for that thread to end.
			for (StackTraceElement element : thread.getValue()) {
				if (element.getClassName().endsWith("GuideActivity$CheckVersionTask")) {
					try {
						thread.getKey().join(5000);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
					// Leaves only the inner loop, so each thread is joined at most once and the
					// scan moves on to the next thread.
					break;
				}
			}
		}
		// The class and field names must match the declarations exactly; set() turns a renamed
		// field into an IllegalStateException, which fails the teardown of every test class.
		clear("net.tsz.afinal.db.sqlite.FrankMySqliteOpenHelper", "dbHelper");
		clear("com.dortanex.quickbox.download.control.NotifyManager", "sInstance");
		clear("com.dortanex.quickbox.MyCrashHandler", "myCrashHandler");
		clear("com.dortanex.quickbox.util.PromptManager", "dialog");
		clear("com.dortanex.quickbox.service.MyService", "sInstance");
		set("com.dortanex.quickbox.service.MyService", "sState", true);
		// Put back to the ConstantValue defaults, so whatever a test or the app wrote into
		// GlobalParams does not carry into the next test.
		GlobalParams.HOST = ConstantValue.HOST_QUICKBOX;
		GlobalParams.HOST_FILE = ConstantValue.HOST_FILE_QUICKBOX;
	}

	private static void clear(String className, String field) {
		set(className, field, null);
	}

	private static void set(String className, String field, Object value) {
		try {
			// Works on static fields only: the null target in Field.set means a static field, and
			// setAccessible lets private fields be written.
			java.lang.reflect.Field f = Class.forName(className).getDeclaredField(field);
			f.setAccessible(true);
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A connected Wi-Fi with this SSID, and mounted external storage with space free. */
	public static void onWifi(String ssid) {
		Context context = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// Both the per-type entry and the active network are set, so getNetworkInfo(TYPE_WIFI) and
		// getActiveNetworkInfo report the same connected Wi-Fi.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setMacAddress("02:1a:11:00:00:01");
		// Kept in a static so that the lifecycle callback can give WifiManagers of activities
		// created later the same info.
		wifiInfo = info;
		watchWifiManagers((Application) context);
		// Managers already handed out are updated too, so a second onWifi call in one test also
		// reaches activities that already exist.
		for (WifiManager wm : wifiManagers) {
			shadowOf(wm).setConnectionInfo(info);
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// 1 GB of 4 KB blocks, half of it free (StatFs reports nothing for an unregistered path)
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 131072, 131072);
	}

	/**
	 * The application last hooked, compared by identity. A new Robolectric application in each
	 * test triggers a fresh registration, while repeated onWifi calls in one test register only
	 * once.
	 */
	private static Application watched;
	private static WifiInfo wifiInfo;
	/**
	 * Every WifiManager handed out since the current application was hooked; it is cleared when a
	 * new application appears, so managers from a previous test are not updated.
	 */
	private static final List<WifiManager> wifiManagers = new ArrayList<WifiManager>();

	/**
	 * Robolectric gives an activity started by IndexActivity's LocalActivityManager (the tabs) its
	 * own WifiManager, which knows no connection: each activity's WifiManager gets the network set
	 * by onWifi, as every context shares the one Wi-Fi on a device.
	 */
	private static void watchWifiManagers(Application app) {
		if (watched == app) {
			return;
		}
		watched = app;
		wifiManagers.clear();
		// The application's own manager is included for code that reads the connection through the
		// application context.
		wifiManagers.add((WifiManager) app.getSystemService(Context.WIFI_SERVICE));
		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			// Runs before the activity's onCreate, so an activity that reads its connection in
			// onCreate already sees wifiInfo; the other callbacks are empty only because the
			// interface requires them.
			public void onActivityPreCreated(Activity a, Bundle state) {
				WifiManager wm = (WifiManager) a.getSystemService(Context.WIFI_SERVICE);
				wifiManagers.add(wm);
				shadowOf(wm).setConnectionInfo(wifiInfo);
			}

			public void onActivityCreated(Activity a, Bundle state) {
			}

			public void onActivityStarted(Activity a) {
			}

			public void onActivityResumed(Activity a) {
			}

			public void onActivityPaused(Activity a) {
			}

			public void onActivityStopped(Activity a) {
			}

			public void onActivitySaveInstanceState(Activity a, Bundle state) {
			}

			public void onActivityDestroyed(Activity a) {
			}
		});
	}

	/** Runs the main looper, with the clock, until the condition holds. */
	public static void idleUntil(BooleanSupplier condition, long timeoutMillis) {
		// The deadline is wall-clock time, not looper time. Each idle(50) step moves the looper 50
		// ms but sleeps only 10 ms, so a 12000 ms timeout allows up to about 60 s of looper time.
		long end = System.currentTimeMillis() + timeoutMillis;
		// The condition is checked before any step, so one that already holds returns without
		// running the looper.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			idle(50);
		}
	}

	/** Lets the main looper's clock move on by this much, giving worker threads time too. */
	public static void idle(long millis) {
		// Rounds up to whole 50 ms steps: idle(1500) runs 30 steps and idle(120) runs three (t =
		// 0, 50, 100). With a 10 ms sleep per step, the looper clock runs about five times faster
		// than real time.
		for (long t = 0; t < millis; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** The next activity the app started, waiting for it. */
	public static Intent nextStarted() {
		Application app = RuntimeEnvironment.getApplication();
		// The one-element array lets the lambda hand out the Intent it took.
		// getNextStartedActivity removes it from the queue, so the same start is never returned
		// twice; the wait gives up after 20 s of real time.
		Intent[] next = new Intent[1];
		idleUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, 20000);
		return next[0];
	}

	/** Starts the app from its launcher, as Android does, and returns the tab host once it is up. */
	public static IndexActivity launch() {
		// The server must be listening before GuideActivity is built, since the splash talks to it
		// while it is up.
		server();
		Robolectric.buildActivity(GuideActivity.class).setup();
		// GuideActivity's next start becomes IndexActivity's Intent, so the tab host gets whatever
		// extras the splash put in; if the splash starts nothing, nextStarted times out after 20
		// s.
		Intent next = nextStarted();
		return Robolectric.buildActivity(IndexActivity.class, next).setup().get();
	}

	/** Starts the activity the Intent names, as the app's own startActivity would. */
	public static <T extends Activity> T start(Intent intent, Class<T> type) {
		// setup() runs create, start, post-create, resume and visible, so the returned activity is
		// already laid out and attached to a window.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The texts of the shown TextViews under the view, in order. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		// Skips INVISIBLE and GONE views along with their whole subtree, so a visible child under
		// a hidden parent is never reached.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			// Empty texts are dropped, so indexes into the result count only non-empty TextViews,
			// in depth-first order; tests that read element 3 of a row rely on that.
			if (text != null && text.length() > 0) {
				out.add(text.toString());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}
}
