/*
 * Follows movie downloads through the app's own screens. A detail opened from the home tab adds a
 * row to the Download tab, the row's transfer runs in MyService and writes to external storage,
 * and its state code is read back from download_movie in download.db through FinalDBFrank. The
 * main looper advances either in bulk through idle or idleUntil, or one task at a time through
 * step. await and waitForFile wait in real time for the transfer threads and leave the looper
 * still, so a test can tap pause after the file is written but before the callbacks that would
 * complete it run. The static helpers assume launch() or session() has started the app with the
 * server up.
 */
package com.dortanex.quickbox.activity;

import static com.dortanex.quickbox.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dortanex.quickbox.R;
import com.dortanex.quickbox.download.DownloadMovieItem;
import com.dortanex.quickbox.service.MyService;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.tsz.afinal.FinalDBFrank;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * A free movie downloaded from its detail into the Download tab and on to the
 * Offline tab; the state codes a row goes through; the downloads a restart brings back.
 */
@RunWith(RobolectricTestRunner.class)
public class MovieDownloadTest {

	@After
	public void tearDown() {
		reset();
	}

	@Test
	public void freeMovieDownloadsFromItsDetailIntoTheOfflineTab() {
		onWifi(OTHER_SSID);
		IndexActivity index = launch();
		Application app = RuntimeEnvironment.getApplication();
		// The server's count for movie 4 may be absent, and count() turns that into 0, so the
		// report from this download shows as +1 even when it is the first.
		int reported = count(server().getMovieDownloads().get(4L));
		VideoDetailActivity detail = openDetail(index, "电视剧", "山城往事");
		TextView button = (TextView) detail.findViewById(R.id.tv_btn_download_directly);
		button.performClick();
		assertEquals("下载中", button.getText().toString());
		button.performClick(); // a second tap hands nothing on

		// the tab host brings the Download tab forward, with the movie's row in it
		TabDownloadActivity tab = downloadTab(index);
		LinearLayout rows = (LinearLayout) tab.findViewById(R.id.linear_layout_downloading);
		RadioButton downloads = (RadioButton) index.findViewById(R.id.tab_rb_4);
		// Stepped one task at a time rather than idled, so the row is still in its first state
		// when it is read below.
		step(() -> rows.getChildCount() == 1 && downloads.isChecked());
		// Page 3 is the download tab, the one tab_rb_4 selects.
		assertEquals(3, ((android.support.v4.view.ViewPager) index.findViewById(R.id.viewPager)).getCurrentItem());
		View row = rows.getChildAt(0);
		assertEquals("山城往事", text(row, R.id.movie_name_item));
		assertEquals("等待中", text(row, R.id.current_progress));
		// started: state 7, the service started (Android then creates it)
		step(() -> shadowOf(app).peekNextStartedService() != null);
		assertEquals(7, state(4L));
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(MyService.class.getName(), service.getComponent().getClassName());
		// Built with get() only, so onCreate runs exactly once, by hand, without running the
		// looper.
		MyService running = Robolectric.buildService(MyService.class, service).get();
		running.onCreate(); // (the controller's create() would run the looper on)

		// the first progress: speed, sizes, bar, the pause button, state 2, a notification in the foreground
		File file = new File(stored(4L).getFilePath());
		// 1048576 bytes is 1 MiB. It is shown as "1.05 MB" because the display uses decimal units:
		// 1048576 / 1000000 is about 1.05.
		waitForFile(file, 1048576);
		View pause = row.findViewById(R.id.stop_download_bt);
		step(() -> pause.getVisibility() == View.VISIBLE);
		assertTrue(text(row, R.id.current_progress), text(row, R.id.current_progress).endsWith("/s"));
		assertTrue(text(row, R.id.movie_file_size), text(row, R.id.movie_file_size).endsWith("/1.05 MB"));
		assertTrue(((ProgressBar) row.findViewById(R.id.download_progressBar)).getProgress() > 0);
		assertEquals(2, state(4L));
		// The notification id is the movie id, 4.
		Notification shown = notification(4);
		assertEquals("山城往事正在下载...", shown.extras.getString(Notification.EXTRA_TITLE));
		assertSame(shown, shadowOf(running).getLastForegroundNotification());

		// done while the home tab is shown: the row goes, the service stops, the detail says downloaded, the Offline tab lists it
		index.findViewById(R.id.tab_rb_1).performClick();
		idleUntil(() -> state(4L) == 6, 10000);
		// After the stored state becomes 6, 200 ms more idle lets the UI callbacks that follow it
		// run.
		idle(200);
		assertEquals(View.GONE, row.getVisibility());
		// A finished row is hidden (GONE), not removed, so the child count stays at 1.
		assertEquals(1, rows.getChildCount());
		assertEquals("山城往事下载完成", notification(4).extras.getString(Notification.EXTRA_TITLE));
		assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals("下载完成", button.getText().toString());
		assertFalse(button.isClickable());
		assertEquals(1048576, file.length());
		// Completion reports the download to the server exactly once.
		assertEquals(reported + 1, count(server().getMovieDownloads().get(4L)));
		assertEquals(1, offline(index).getCount());
		assertEquals("山城往事", ((DownloadMovieItem) offline(index).getItem(0)).getMovieName());
		index.findViewById(R.id.tab_rb_3).performClick();
		idle(100);
		View grid = index.getLocalActivityManager().getActivity("TabOfflineActivity").findViewById(R.id.gv_offline_videos);
		assertTrue(texts(grid).toString(), texts(grid).contains("山城往事"));
	}

	/**
	 * The states of a row: a transfer that cannot write its file fails (5, "重试") and a retry
	 * finishes it; a pause (3) after the last bytes arrived stops it there, and the resume asks for
	 * the rest, gets 416 (nothing left) and counts that as done (6).
	 */
	@Test
	public void rowFailsAndRetriesPausesAndResumesPastTheEnd() {
		onWifi(OTHER_SSID);
		IndexActivity index = launch();
		LinearLayout rows = (LinearLayout) downloadTab(index).findViewById(R.id.linear_layout_downloading);
		File blocked = new File(Environment.getExternalStorageDirectory(), "quickbox/m_小熊快跑");
		// A directory in place of the file makes the transfer unable to write it, forcing state 5.
		// The assertTrue also proves nothing stood at that path before.
		assertTrue(blocked.mkdirs()); // a folder where the file goes
		openDetail(index, "动漫", "小熊快跑").findViewById(R.id.tv_btn_download_directly).performClick();
		idleUntil(() -> state(5L) == 5, 10000);
		View row = rows.getChildAt(0);
		assertEquals("下载失败", text(row, R.id.current_progress));
		assertEquals("重试", text(row, R.id.stop_download_bt));
		// Removing the directory before the retry lets the retry write the file at the same path.
		assertTrue(blocked.delete());
		row.findViewById(R.id.stop_download_bt).performClick();
		assertEquals("等待中", text(row, R.id.current_progress));
		idleUntil(() -> state(5L) == 6, 10000);
		idle(100);
		assertEquals(View.GONE, row.getVisibility());
		// 49152 bytes is 48 × 1024, the full size of this movie's file.
		assertEquals(49152, blocked.length());

		openDetail(index, "电影", "星际归途").findViewById(R.id.tv_btn_download_directly).performClick();
		step(() -> rows.getChildCount() == 2);
		View paused = rows.getChildAt(1);
		File file = new File(stored(1L).getFilePath());
		// The file is complete on disk, but the pause lands before the completion callbacks, so
		// the state stays 3.
		TextView button = pauseAfterLastBytes(paused, file, 49152);
		assertEquals(3, state(1L));
		assertEquals("继续", button.getText().toString());
		// A second of idling shows a paused row does not resume by itself.
		idle(1000);
		assertEquals(3, state(1L));
		assertEquals(View.VISIBLE, paused.getVisibility());
		// The GETs are counted before the resume, so the resume is seen to make exactly one
		// request.
		int gets = gets("/movie/movie/m/a.mp4");
		button.performClick();
		idleUntil(() -> state(1L) == 6, 10000);
		idle(100);
		assertEquals(gets + 1, gets("/movie/movie/m/a.mp4"));
		assertEquals("100%", stored(1L).getPercentage());
		assertEquals(View.GONE, paused.getVisibility());
		assertEquals(49152, file.length());
		// The Offline tab now lists both finished movies.
		assertEquals(2, offline(index).getCount());
	}

	/**
	 * A restart brings back the unfinished free downloads (a paused one waits for "继续") but not a
	 * paid movie the user unchecked in the waiting list, the paid order being downloaded, and an
	 * order still waiting for its payment with the time it has left.
	 */
	@Test
	public void restartBringsBackUnfinishedDownloadsAndTheOrder() throws IOException {
		onWifi(OTHER_SSID);
		// The controller is kept so this tab host can be taken through pause, stop and destroy as
		// on a real exit.
		ActivityController<IndexActivity> first = session();
		IndexActivity index = first.get();
		TabDownloadActivity tab = downloadTab(index);
		LinearLayout rows = (LinearLayout) tab.findViewById(R.id.linear_layout_downloading);
		openDetail(index, "电影", "星际归途").findViewById(R.id.tv_btn_download_directly).performClick();
		step(() -> rows.getChildCount() == 1);
		pauseAfterLastBytes(rows.getChildAt(0), new File(stored(1L).getFilePath()), 49152);
		addToWaitingList(index, "电影", "深海密码");
		((CheckBox) waiting(tab, 0).findViewById(R.id.video_order_checkbox)).performClick();
		addToWaitingList(index, "电视剧", "长河");
		// Ordered with a phone number and marked paid, so the order's movie starts downloading.
		String orderNo = order(tab, "13800138000", true);
		View ordered = ((LinearLayout) tab.findViewById(R.id.video_ordered_layout)).getChildAt(0);
		// The paid movie is stored in numbered segments: the path plus "0", "1", "2", each 65536
		// bytes. The pause lands after segment 0 is complete.
		pauseAfterLastBytes(ordered, new File(stored(3L).getFilePath() + "0"), 65536);
		assertEquals(3, state(3L));
		first.pause().stop().destroy();
		File rest = new File(stored(1L).getFilePath());
		// Shrinking the free movie's file to 1000 bytes after the session ends shows the restored
		// row comes from stored state, not from the file. It still shows 49.15 kB, since 49152 /
		// 1000 = 49.152.
		try (RandomAccessFile cut = new RandomAccessFile(rest, "rw")) {
			cut.setLength(1000);
		}

		ActivityController<IndexActivity> second = session();
		index = second.get();
		tab = downloadTab(index);
		View page = tab.getWindow().getDecorView();
		LinearLayout restored = (LinearLayout) tab.findViewById(R.id.linear_layout_downloading);
		// Only the paused free movie comes back in the downloading list; the paid movie appears
		// under the order instead.
		assertEquals(1, restored.getChildCount());
		// as it was at the pause
		View again = restored.getChildAt(0);
		assertEquals("星际归途", text(again, R.id.movie_name_item));
		assertEquals("继续", text(again, R.id.stop_download_bt));
		assertTrue(text(again, R.id.movie_file_size).endsWith("/49.15 kB"));
		assertEquals(stored(1L).getPercentage(), text(again, R.id.current_progress));
		assertFalse(((CheckBox) waiting(tab, 0).findViewById(R.id.video_order_checkbox)).isChecked());
		// The unchecked movie stays unchecked, so the sum is zero and the order button counts 0.
		assertEquals("合计：0.00元", text(page, R.id.tv_video_sum));
		assertEquals("下订单(0)", text(page, R.id.video_order_btn));
		LinearLayout order = (LinearLayout) tab.findViewById(R.id.video_ordered_layout);
		assertEquals(1, order.getChildCount());
		assertEquals("订单状态：下载中", text(page, R.id.tv_movie_order_status));
		assertEquals("订单(" + orderNo + ")\n小伙伴正在下载。", text(page, R.id.tv_order_ok_notice));
		// the paid movie goes on from its segment, segment by segment, and closes the order
		order.getChildAt(0).findViewById(R.id.stop_download_bt).performClick();
		idleUntil(() -> state(3L) == 6, 10000);
		for (int i = 0; i < 3; i++) {
			assertEquals(65536, new File(stored(3L).getFilePath() + i).length());
		}
		idle(200);
		assertEquals("订单状态：暂无订单", text(page, R.id.tv_movie_order_status));
		// resumed, paused and resumed again, it goes on to the end
		restored.getChildAt(0).findViewById(R.id.stop_download_bt).performClick();
		// The second pauseAfterLastBytes returns the button, and tapping it resumes the movie
		// again.
		pauseAfterLastBytes(restored.getChildAt(0), rest, 49152).performClick();
		idleUntil(() -> state(1L) == 6, 10000);
		// the unchecked paid movie was not downloaded
		assertEquals(14, state(2L));
		assertFalse(new File(stored(2L).getFilePath()).exists());

		// an order waiting for its payment
		((CheckBox) waiting(tab, 0).findViewById(R.id.video_order_checkbox)).performClick();
		// phone is null because no phone dialog is expected this time; the order is left unpaid.
		String waitingNo = order(tab, null, false);
		// 500 ms of idling lets the payment countdown update the notice.
		idle(500);
		TextView oldNotice = (TextView) tab.findViewById(R.id.tv_order_ok_notice);
		second.pause().stop().destroy();
		// Read after destroy and compared later, to show the closed tab's countdown stopped.
		String left = oldNotice.getText().toString();
		ActivityController<IndexActivity> third = session();
		tab = downloadTab(third.get());
		page = tab.getWindow().getDecorView();
		assertEquals("订单状态：等待下载", text(page, R.id.tv_movie_order_status));
		assertEquals(View.VISIBLE, tab.findViewById(R.id.movie_btn_cancel).getVisibility());
		LinearLayout unpaid = (LinearLayout) tab.findViewById(R.id.video_ordered_layout);
		assertEquals(Arrays.asList("深海密码", "￥5.0", "等待中..."), texts(unpaid.getChildAt(0)));
		idle(1000);
		String notice = text(page, R.id.tv_order_ok_notice);
		assertTrue(notice, notice.startsWith("订单(" + waitingNo + "):￥5.0\n剩余有效时间：9分"));
		assertEquals(15, state(2L));
		// the closed tab no longer counts down; paid, only the new tab downloads it
		assertEquals(left, oldNotice.getText().toString());
		int gets = gets("/movie/movie/m/b.mp4");
		assertTrue(server().markPaid(waitingNo));
		// Interrupting the pollers' sleep makes them ask about the payment now instead of after
		// their wait.
		wakeOrderPolling();
		idleUntil(() -> state(2L) == 6, 10000);
		idle(500);
		// Exactly one GET for the file shows only the new tab downloaded it.
		assertEquals(gets + 1, gets("/movie/movie/m/b.mp4"));
		third.pause().stop().destroy();
	}

	/** Ends the 20 s sleep of each thread polling an order's payment, as if that time had passed. */
	private static void wakeOrderPolling() {
		// Scans every live thread's stack. A thread is interrupted when one frame belongs to a
		// nested or anonymous class of TabDownloadActivity and another is a sleep call;
		// Thread.sleep then ends with InterruptedException.
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			List<StackTraceElement> frames = Arrays.asList(thread.getValue());
			if (frames.stream().anyMatch(f -> f.getClassName().startsWith(TabDownloadActivity.class.getName() + "$"))
					&& frames.stream().anyMatch(f -> f.getMethodName().equals("sleep"))) {
				thread.getKey().interrupt();
			}
		}
	}

	// ---- helpers shared with the other download tests

	/** Taps the movie's poster in its type's row on the home tab and opens the detail it starts. */
	static VideoDetailActivity openDetail(IndexActivity index, String type, String name) {
		TabMainActivity main = (TabMainActivity) index.getLocalActivityManager().getActivity("TabMainActivity");
		ListView list = (ListView) main.findViewById(R.id.listview);
		// Waits up to 20 s until the home list's adapter has more than two rows.
		idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2, 20000);
		ListAdapter rows = list.getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			// Each row is built fresh through getView with no recycled view. Rows without a
			// tv_video_type title return null and are skipped.
			View row = rows.getView(i, null, list);
			TextView title = (TextView) row.findViewById(R.id.tv_video_type);
			if (title == null || !type.equals(title.getText().toString())) {
				continue;
			}
			GridView grid = (GridView) row.findViewById(R.id.gridview);
			for (int p = 0; p < grid.getAdapter().getCount(); p++) {
				View cell = grid.getAdapter().getView(p, null, grid);
				if (name.equals(text(cell, R.id.topic_video_title_textview))) {
					// The request count is taken before the tap, so the wait below sees only
					// requests the new detail makes.
					int asked = server().getRequests().size();
					grid.performItemClick(cell, p, p);
					VideoDetailActivity detail = start(nextStarted(), VideoDetailActivity.class);
					// the detail asks for the movie's file URLs, keeps them for its download and
					// opens the first in its preview player
					idleUntil(() -> server().getRequests().subList(asked, server().getRequests().size())
							.stream().anyMatch(r -> r.startsWith("GET /movie/movie/")), 10000);
					return detail;
				}
			}
		}
		// A missing movie fails the test and names the type and movie looked for.
		throw new AssertionError("no " + name + " in " + type);
	}

	/** launch(), keeping the controller to end it; a later start's update offer is answered "下次再说". */
	static ActivityController<IndexActivity> session() {
		server();
		Application app = RuntimeEnvironment.getApplication();
		// The empty loop drains activities started earlier, so nextStarted below returns this
		// guide's intent.
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
		Robolectric.buildActivity(GuideActivity.class).setup();
		// Waits for either outcome: a started activity or an update dialog.
		idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null || asksToUpdate(), 20000);
		if (asksToUpdate()) {
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		}
		return Robolectric.buildActivity(IndexActivity.class, nextStarted()).setup();
	}

	/**
	 * isShowing is checked, so a dialog from an earlier start that was already answered does not
	 * count.
	 */
	private static boolean asksToUpdate() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing();
	}

	/** The detail's "add to the download list" on a paid movie. */
	static void addToWaitingList(IndexActivity index, String type, String name) {
		openDetail(index, type, name).findViewById(R.id.tv_video_btn_add_to_downloading).performClick();
		idle(100);
	}

	static View waiting(TabDownloadActivity tab, int i) {
		return ((LinearLayout) tab.findViewById(R.id.video_waiting_order_layout)).getChildAt(i);
	}

	/** Orders (giving the phone number if asked); paid: the stand-in is paid before the app asks. */
	static String order(TabDownloadActivity tab, String phone, boolean paid) {
		// Orders are counted before the tap, and the new order is the entry at index before.
		int before = server().getOrders().size();
		tab.findViewById(R.id.video_order_btn).performClick();
		// The phone dialog is filled in only when a phone is given; with null no dialog is
		// touched.
		if (phone != null) {
			Dialog dialog = ShadowDialog.getLatestDialog();
			((EditText) dialog.findViewById(R.id.et_phone_number)).setText(phone);
			dialog.findViewById(R.id.bt_ok).performClick();
		}
		// Waits in real time while the looper stands still, until the server holds the new order.
		await(() -> server().getOrders().size() > before);
		String no = server().getOrders().get(before).orderNo;
		if (paid) {
			// The order is marked paid before the app's first status request, so that first answer
			// already reports it paid.
			assertTrue(server().markPaid(no));
		}
		TextView status = (TextView) tab.findViewById(R.id.tv_movie_order_status);
		// Runs the looper until the app has asked for this order's status.
		step(() -> server().getRequests().contains("GET /orderStatus?orderNo=" + no));
		// For an unpaid order this condition holds at once; a paid one waits for the downloading
		// status.
		step(() -> !paid || status.getText().toString().equals("订单状态：下载中"));
		return no;
	}

	static TabDownloadActivity downloadTab(IndexActivity index) {
		return (TabDownloadActivity) index.getLocalActivityManager().getActivity("TabDownloadActivity");
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Runs the main looper one task at a time until the condition holds. */
	static void step(BooleanSupplier condition) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			// The step loop gives up after 10 s. When the looper is idle it sleeps 5 ms so
			// background threads can post their next task.
			assertTrue("timed out stepping", System.currentTimeMillis() < end);
			if (looper.isIdle()) {
				sleep(5);
			} else {
				looper.runOneTask();
			}
		}
	}

	/**
	 * Lets the row's transfer write the whole file, runs its callbacks up to its first progress
	 * (the pause button shows) and taps pause: the rest of the callbacks never come.
	 */
	static TextView pauseAfterLastBytes(View row, File file, long length) {
		waitForFile(file, length);
		TextView button = (TextView) row.findViewById(R.id.stop_download_bt);
		step(() -> button.getVisibility() == View.VISIBLE);
		button.performClick();
		return button;
	}

	static ListAdapter offline(IndexActivity index) {
		return ((GridView) index.getLocalActivityManager().getActivity("TabOfflineActivity")
				.findViewById(R.id.gv_offline_videos)).getAdapter();
	}

	/** Waits (without running the main looper) until the transfer has written the whole file. */
	static void waitForFile(File file, long length) {
		// >= ends the wait once the writer reaches the full length; the 50 ms that follow also
		// pass without running the looper.
		await(() -> file.length() >= length);
		sleep(50);
	}

	/** Waits in real time, the main looper standing still. */
	static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			sleep(5);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// An interrupt while waiting turns into an AssertionError and fails the test.
			throw new AssertionError(e);
		}
	}

	static FinalDBFrank db() {
		Context c = RuntimeEnvironment.getApplication();
		// Opens the app's download.db by its absolute path, the same database the app's download
		// rows are stored in.
		return new FinalDBFrank(c, c.getDatabasePath("download.db").getAbsolutePath());
	}

	/** The movie's row in download_movie, null when there is none. */
	static DownloadMovieItem stored(long id) {
		// The id is passed as a string value for the "id" column.
		List<DownloadMovieItem> l = db().findItemsByWhereAndWhereValue("id", "" + id, DownloadMovieItem.class,
				"download_movie", null);
		return l.isEmpty() ? null : l.get(0);
	}

	static int state(long id) {
		DownloadMovieItem d = stored(id);
		// Returns -1 when there is no row yet, so waits on a state value can poll before the row
		// exists.
		return d == null ? -1 : d.getDownloadState();
	}

	static Notification notification(int id) {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(id);
	}

	/** How many times the stand-in was asked for this file. */
	static int gets(String path) {
		int n = 0;
		for (String r : server().getRequests()) {
			// Only exact "GET <path>" entries count; other methods and paths are ignored.
			n += r.equals("GET " + path) ? 1 : 0;
		}
		return n;
	}

	static int count(Integer n) {
		// A missing count from the server is read as 0.
		return n == null ? 0 : n;
	}
}
