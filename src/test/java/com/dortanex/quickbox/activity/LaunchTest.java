/*
 * Drives the app's start-up under Robolectric against the server reached through server().
 * GuideActivity is built with setup(), the intent it starts is read back with nextStarted(), and
 * that intent is handed to IndexActivity. Assertions then look at what reached the server, at the
 * "config" preferences, at download.db and at the catalogue held by MyApplication. Before each
 * start the test picks wifi or mobile with onWifi or onMobile, because the home rows depend on the
 * network. The application and the server are shared between tests, so list sizes are read before
 * acting and only entries added afterwards are compared.
 */
package com.dortanex.quickbox.activity;

import static com.dortanex.quickbox.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dortanex.quickbox.MyApplication;
import com.dortanex.quickbox.R;
import com.dortanex.quickbox.download.DownloadMovieItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDBFrank;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Launch, the tab host and the crash log, from GuideActivity on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	/**
	 * The application Robolectric created for this test. It is cast to MyApplication so getTypes
	 * and getType_movies can be read directly.
	 */
	private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
	/**
	 * The same preferences file the app writes serial and canal into. The tests read it to check
	 * registration and write it to clear the "first" flag.
	 */
	private final SharedPreferences sp = app.getSharedPreferences("config", Context.MODE_PRIVATE);

	@After
	public void tearDown() {
		// Runs after every test, so each test starts from what reset() restores rather than from
		// the previous test's leftovers.
		reset();
	}

	@Test
	public void applicationStartCreatesDownloadTables() {
		// Opened read-only, so a database the app never created makes the test fail instead of
		// being created empty here.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("download.db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		// ORDER BY name makes the result order fixed, so it can be compared with a literal list.
		Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name LIKE 'download_%' ORDER BY name", null);
		List<String> tables = new ArrayList<String>();
		while (c.moveToNext()) {
			tables.add(c.getString(0));
		}
		c.close();
		db.close();
		// Exactly these two tables, in alphabetical order; any further matching table fails the
		// test.
		assertEquals(Arrays.asList("download_app", "download_movie"), tables);
		// the shared state is the running application's
		assertSame(app, MyApplication.getInstance());
	}

	@Test
	public void firstLaunchRegistersDeviceAndOpensTabHost() {
		onWifi(OTHER_SSID);
		// The sizes are taken before the launch. The user at index users is then the first one
		// this start added, and later request checks look only at the requests made from this
		// point on.
		int users = server().getUsers().size();
		int requests = server().getRequests().size();
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		assertEquals("Version1.0" + app.getString(R.string.text_dortanex_copyright),
				((TextView) guide.findViewById(R.id.tv_copyright)).getText().toString());

		// The guide must start IndexActivity and finish itself.
		Intent next = nextStarted();
		assertEquals(IndexActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(guide.isFinishing());
		// Registration and the catalogue load finish off the main thread. The test therefore idles
		// for up to 10 s until the server has a new user and MyApplication holds the types; if
		// either never happens, the wait times out.
		idleUntil(() -> server().getUsers().size() > users && app.getTypes() != null, 10000);
		Map<String, String> user = server().getUsers().get(users);
		// The serial and canal sent to the server must equal the ones stored in preferences below.
		assertEquals("021a11000001", user.get("serial"));
		assertEquals("web", user.get("canal"));
		assertEquals("021a11000001", sp.getString("serial", null));
		assertEquals("web", sp.getString("canal", null));
		// the first launch registers instead of checking the version
		assertFalse(server().getRequests().subList(requests, server().getRequests().size()).toString().contains("/version"));
		// the catalogue is in MyApplication before the tab host asks for it
		assertEquals(4, app.getType_movies().size());
		// The first movie of this type is the one the home tab is expected to show further down.
		assertEquals("星际归途", app.getType_movies().get("电影").get(0).getName());

		// The tab host is built from the intent the guide started, so it gets whatever the guide
		// put on that intent.
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class, next).setup().get();
		// Each tab is a child activity of the LocalActivityManager, looked up by name; the home
		// list lives in "TabMainActivity".
		ListView rows = (ListView) index.getLocalActivityManager().getActivity("TabMainActivity").findViewById(R.id.listview);
		idleUntil(() -> rows.getAdapter() != null, 10000);
		List<String> shown = texts(index.getWindow().getDecorView());
		// texts() runs over the whole decor view, so one check covers both a home row's content
		// and the tab bar labels.
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("星际归途", "电影", "首页", "游戏", "离线", "下载")));
	}

	@Test
	public void rowsFollowDimensionPositOnEachNetwork() {
		server();
		// The box network shows four types with 综艺 second. Any other wifi and mobile show the
		// three without it, in the same order.
		List<String> box = Arrays.asList("电影", "综艺", "电视剧", "动漫");
		List<String> internet = Arrays.asList("电影", "电视剧", "动漫");
		// the tab host opened on its own (as its notifications open it) orders the rows itself
		onWifi(BOX_SSID);
		// homeRows() builds a fresh IndexActivity with no guide in front of it, so the order comes
		// from the tab host's own request on the network in effect.
		assertEquals(box, homeRows());
		onWifi(OTHER_SSID);
		assertEquals(internet, homeRows());
		onMobile();
		assertEquals(internet, homeRows());
		// the splash's preload orders them the same way for the tab host
		onWifi(BOX_SSID);
		// preloadedTypes() runs the guide instead and reads the list it leaves in MyApplication
		// for the tab host.
		assertEquals(box, preloadedTypes());
		onWifi(OTHER_SSID);
		assertEquals(internet, preloadedTypes());
		onMobile();
		assertEquals(internet, preloadedTypes());
	}

	/**
	 * Starts IndexActivity directly and waits for the home list's adapter. That adapter is a
	 * HeaderViewListAdapter, so the wrapped adapter is read instead: header rows are left out and
	 * getItem returns each row's type name as a String.
	 */
	private List<String> homeRows() {
		IndexActivity index = start(new Intent(app, IndexActivity.class), IndexActivity.class);
		ListView list = (ListView) index.getLocalActivityManager().getActivity("TabMainActivity").findViewById(R.id.listview);
		idleUntil(() -> list.getAdapter() != null, 10000);
		ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < rows.getCount(); i++) {
			names.add((String) rows.getItem(i));
		}
		return names;
	}

	private List<String> preloadedTypes() {
		// The current list is kept by reference because completion is detected by identity (!=),
		// not by content. A preload that stores a new list with equal contents still ends the
		// wait; one that never replaces the list times out after 10 s.
		List<String> before = app.getTypes();
		Robolectric.buildActivity(GuideActivity.class).setup();
		idleUntil(() -> app.getTypes() != before, 10000);
		return app.getTypes();
	}

	/**
	 * Makes the connectivity shadow report no wifi and a connected mobile network as the active
	 * one.
	 */
	private static void onMobile() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
				NetworkInfo.State.CONNECTED);
		// The wifi entry is cleared first so that a TYPE_WIFI lookup no longer finds what an
		// earlier onWifi set.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		shadowOf(cm).setActiveNetworkInfo(mobile);
	}

	@Test
	public void tabHostSwitchesTabsAndBackTwiceLeaves() throws Exception {
		onWifi(OTHER_SSID);
		IndexActivity index = launch();
		ViewPager pager = (ViewPager) index.findViewById(R.id.viewPager);
		// buttons and tabs are paired by index. Starting at the second tab and ending on the first
		// gives the page (i + 1) % 4: tab_rb_2 gives page 1 and tab_rb_1 gives page 0.
		int[] buttons = { R.id.tab_rb_2, R.id.tab_rb_3, R.id.tab_rb_4, R.id.tab_rb_1 };
		String[] tabs = { "TabGameActivity", "TabOfflineActivity", "TabDownloadActivity", "TabMainActivity" };
		for (int i = 0; i < buttons.length; i++) {
			index.findViewById(buttons[i]).performClick();
			assertEquals((i + 1) % 4, pager.getCurrentItem());
			// The tab's window decor view is attached straight to the pager, so each pager page is
			// that child activity's window.
			assertSame(pager, index.getLocalActivityManager().getActivity(tabs[i]).getWindow().getDecorView().getParent());
		}

		// a finished download, as the download tab stores it
		DownloadMovieItem done = new DownloadMovieItem();
		done.setId(9001L);
		done.setMovieName("测试片");
		// State 6 is the finished state; MovieDownloadTest waits for 6 as a completed download.
		done.setDownloadState(6);
		// Written to the download_movie table of download.db, the table the app reads its movie
		// downloads from.
		new FinalDBFrank(index, "download.db").insertObject(done, "download_movie");
		// The file the tab host is expected to save the finished downloads into when it leaves.
		File backup = new File(index.getDirectory(), "movie.txt");

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back key is consumed and only shows the toast; the activity keeps running
		// until the second one.
		assertTrue(index.dispatchKeyEvent(back));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(index.isFinishing());
		index.dispatchKeyEvent(back);
		assertTrue(index.isFinishing());
		@SuppressWarnings("unchecked")
		List<DownloadMovieItem>[] saved = new List[1];
		// readList returns null until the file holds a complete object, so the wait keeps retrying
		// while the save is still being written.
		idleUntil(() -> (saved[0] = readList(backup)) != null, 5000);
		assertEquals(1, saved[0].size());
		// Only the finished row inserted above is saved, identified by its id 9001.
		assertEquals(Long.valueOf(9001L), saved[0].get(0).getId());
	}

	@Test
	public void versionCheckOutcomes() throws Exception {
		onWifi(OTHER_SSID);
		server();
		// With "first" false the guide checks the version instead of registering, which is the
		// reverse of the first-launch test.
		sp.edit().putBoolean("first", false).commit();
		// Saved here and restored in finally, so later tests see the server's own version even
		// when an assertion fails.
		String version = server().getVersion();
		try {
			// the same version goes on without asking
			server().setVersion("1.0");
			// The same version: the guide starts the tab host with no dialog shown.
			startGuide();
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
			// a newer one asks; "later" goes on
			server().setVersion("1.1");
			// startGuide is not used here, because the guide must wait for the answer; the check
			// below shows nothing was started while the dialog is open.
			Robolectric.buildActivity(GuideActivity.class).setup();
			idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("有新版本啦", shadowOf(dialog).getMessage().toString());
			assertNull(shadowOf(app).getNextStartedActivity());
			// The negative button is the "later" answer, after which the tab host starts.
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			assertEquals(IndexActivity.class.getName(), nextStarted().getComponent().getClassName());
			// "now" without storage: its message, then on
			Robolectric.buildActivity(GuideActivity.class).setup();
			// Comparing by identity with the previous dialog waits for this start's own dialog.
			idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog, 10000);
			// Storage is unmounted after the dialog is shown but before "now" is tapped, so only
			// the tap sees the missing card.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
			((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertEquals(IndexActivity.class.getName(), nextStarted().getComponent().getClassName());
			assertEquals("没检测到sd卡", ShadowToast.getTextOfLatestToast());
			// no version from the server: its message, then on
			server().setVersion(null);
			startGuide();
			assertEquals(app.getString(R.string.text_server_exception), ShadowToast.getTextOfLatestToast());
			// versions compare by number: 1.10 is newer than 1.9
			shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.9";
			server().setVersion("1.10");
			// Earlier dialogs are cleared, so the wait below succeeds only if this start shows
			// one.
			ShadowAlertDialog.reset();
			Robolectric.buildActivity(GuideActivity.class).setup();
			idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
		} finally {
			server().setVersion(version);
		}
		// the server cannot be reached: the network message, then on
		server().stop();
		try {
			startGuide();
		} finally {
			// The server is restarted in finally, so later tests find it running even if
			// startGuide throws.
			server().start();
		}
		// Checked after the restart; the toast was recorded while the server was stopped.
		assertEquals(app.getString(R.string.text_network_exception_check_network), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Builds the guide and requires the next started activity to be IndexActivity.
	 */
	private void startGuide() {
		Robolectric.buildActivity(GuideActivity.class).setup();
		assertEquals(IndexActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void updateNowDownloadsAndOpensInstaller() throws Exception {
		onWifi(OTHER_SSID);
		server();
		// This relies on the server's current version differing from the app's, so the guide asks
		// about an update.
		sp.edit().putBoolean("first", false).commit();
		Robolectric.buildActivity(GuideActivity.class).setup();
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// the app goes on while the new version downloads, then the installer opens
		Intent[] started = { nextStarted(), nextStarted() };
		Intent install = started[0].getComponent() == null ? started[0] : started[1];
		assertEquals(IndexActivity.class.getName(), (install == started[0] ? started[1] : started[0]).getComponent().getClassName());
		File apk = new File(Environment.getExternalStorageDirectory(), "QuickBox.apk");
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getAbsolutePath(), install.getData().getPath());
		// The saved APK must match byte for byte the file under stubs/server/files.
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/files/QuickBox.apk").toPath()), Files.readAllBytes(apk.toPath()));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The completion notification is posted under the id 10001.
		Notification n = shadowOf(nm).getNotification(10001);
		assertEquals("快宝最新版下载完成", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}

	@Test
	public void crashLogIsUploadedOnceAtNextStart() throws Exception {
		onWifi(OTHER_SSID);
		server();
		// an exception nothing catches on the main thread reaches the handler MyApplication set
		Thread main = Thread.currentThread();
		// Calling the handler directly takes the path of an exception nothing catches, without
		// throwing on the test thread; the handler is the one MyApplication set.
		main.getUncaughtExceptionHandler().uncaughtException(main, new IllegalStateException("boom 4711"));
		File log = new File(Environment.getExternalStorageDirectory(), "quickbox/log.txt");
		// The log is read as UTF-8 and must contain the exception's class and message.
		String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		assertTrue(text, text.contains("java.lang.IllegalStateException: boom 4711"));

		// The count is taken before the next start, so the bug that start uploads is the entry at
		// index bugs.
		int bugs = server().getBugs().size();
		launch();
		idleUntil(() -> server().getBugs().size() > bugs, 5000);
		// The server receives the log with its newlines removed, so it is compared with the text
		// minus "\n".
		assertEquals(text.replace("\n", ""), server().getBugs().get(bugs));
		// the same log is not sent again at the following start (which asks about the new version)
		Robolectric.buildActivity(GuideActivity.class).setup();
		// Waiting for this start's update dialog ensures its start-up work has run before the
		// count is checked again; the count must stay at one upload.
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
		assertEquals(bugs + 1, server().getBugs().size());
	}

	@SuppressWarnings("unchecked")
	private static List<DownloadMovieItem> readList(File file) {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			return (List<DownloadMovieItem>) in.readObject();
		} catch (Exception e) {
			return null;
		}
	}
}
