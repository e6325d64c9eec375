/*
 * Drives the home tab inside IndexActivity, the per-type list in VideoMoreActivity and the search
 * screen through Robolectric, with all data from the server that server() returns. Screens started
 * by a click are not launched by Robolectric, so each test takes the intent with nextStarted and
 * either checks its target and the application's care movie or builds the screen with start. Touch
 * helpers such as drag and pullUp send synthetic motion events and then call idle(100), and row
 * scrolls the home list so the wanted row is its first child. Tests that stop the server or change
 * its movies undo that in finally.
 */
package com.dortanex.quickbox.activity;

import static com.dortanex.quickbox.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dortanex.quickbox.MyApplication;
import com.dortanex.quickbox.R;
import com.dortanex.quickbox.bean.Movie;
import com.dortanex.quickbox.view.MyEditText;
import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The home page, a type's movies and the movie search, from the tab host on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class VideoBrowseTest {

	/**
	 * The application is shared by every screen a test opens; a clicked poster sets its care movie
	 * before the next screen starts.
	 */
	private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		// Runs the shared AppTestSupport reset after every test, failed ones included.
		reset();
	}

	@Test
	public void homeShowsCarouselAndRowsAndOpensScreens() {
		onWifi(BOX_SSID);
		// launch starts IndexActivity; home then reads the tab's TabMainActivity from its
		// LocalActivityManager.
		IndexActivity index = launch();
		TabMainActivity home = home(index);
		ViewGroup carousel = (ViewGroup) home.findViewById(R.id.view_pager);
		// a finger held on the carousel keeps it still
		long t = SystemClock.uptimeMillis();
		// A DOWN with no UP leaves the pager seeing a held finger through the 7 s idle below, so
		// it must still show the first movie.
		carousel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		ListView list = rows(home);

		// the carousel: the first recommended movie, its dot lit; a swipe shows the next one
		TextView title = (TextView) home.findViewById(R.id.tv_title);
		idle(7000);
		assertEquals("星际归途", title.getText().toString());
		assertDots(home, 0);
		// Dragging from x 280 to x 20 is a leftward swipe to the next page; the fresh DOWN in drag
		// takes the place of the held one.
		drag(carousel, 280, 100, 20, 100);
		// the host draws no frames: run the pager's settling scroll as frames would
		for (int i = 0; i < 30; i++) {
			// computeScroll advances the scroller one step; 30 rounds of 20 ms let the page settle
			// as frames would.
			carousel.computeScroll();
			idle(20);
		}
		assertEquals("深海密码", title.getText().toString());
		assertDots(home, 1);
		// A drag that starts and ends at the same point is a tap, which opens the shown movie.
		drag(carousel, 160, 100, 160, 100);
		assertOpens(VideoDetailActivity.class, "深海密码");
		// untouched, it turns every 3 s, but not while another screen is in front
		idle(3100);
		assertEquals("长河", title.getText().toString());
		Instrumentation instrumentation = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
		// Pausing only the host through Instrumentation, with no controller, stops the auto-turn:
		// 7 s later the title is unchanged.
		instrumentation.callActivityOnPause(index);
		idle(7000);
		assertEquals("长河", title.getText().toString());
		instrumentation.callActivityOnResume(index);
		idle(3100);
		// Resuming restarts it: one more turn lights the fourth dot, index 3.
		assertDots(home, 3);

		// rows: type, posters, prices; the variety row says how far it is
		View movies = row(list, 0);
		// Texts come in view order: type title, the more link, then price and name per poster;
		// only the first six are checked.
		assertEquals(Arrays.asList("电影", "更多 >", "￥0.0", "星际归途", "￥5.0", "深海密码"), texts(movies).subList(0, 6));
		// Posters load in the background; the server's request log shows when the second poster
		// was fetched.
		idleUntil(() -> server().getRequests().contains("GET /movie/pic/p/2.png"), 5000);
		GridView grid = (GridView) movies.findViewById(R.id.gridview);
		grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
		assertOpens(VideoDetailActivity.class, "深海密码");
		movies.findViewById(R.id.topic_title_layout).performClick();
		Intent more = nextStarted();
		assertEquals(VideoMoreActivity.class.getName(), more.getComponent().getClassName());
		assertEquals("电影", more.getStringExtra("type"));
		// The more intent carries the row's type name and its dimensionId, 1 for this first row.
		assertEquals(1L, more.getLongExtra("dimensionId", 0));

		View variety = row(list, 1);
		// Variety posters add an episode-progress line between price and name.
		assertEquals(Arrays.asList("综艺", "更多 >", "￥0.0", "更新至第25期", "快乐周末"), texts(variety).subList(0, 5));
		idleUntil(() -> server().getRequests().contains("GET /movie/variety/v/1.png"), 5000);
		grid = (GridView) variety.findViewById(R.id.gridview);
		grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
		assertOpens(VarietyDetailActivity.class, "快乐周末");

		home.findViewById(R.id.iv_btn_top_bar_right).performClick();
		// The top bar's right button opens the search screen.
		assertEquals(VideoSearchActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void homeRetriesAfterFailedLoad() throws Exception {
		// no network when the tab host starts: the retry button in place of the list
		server();
		onWifi(OTHER_SSID);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing both the Wi-Fi info and the active network makes the app see no connection at
		// all while the tab starts.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(cm).setActiveNetworkInfo(null);
		TabMainActivity home = home(launch());
		View retry = home.findViewById(R.id.no_wifi_layout);
		ListView list = (ListView) home.findViewById(R.id.listview);
		assertEquals(View.VISIBLE, retry.getVisibility());
		assertEquals("没有连接网络！", ShadowToast.getTextOfLatestToast());

		// the network is back but the server does not answer: the retry stays
		onWifi(OTHER_SSID);
		// The connectivity broadcast reports the network back, but the retry layout stays until a
		// load succeeds.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle(100);
		// Stopped so the retry's request fails; finally restarts it even if the wait times out,
		// since the rest of the test needs it.
		server().stop();
		try {
			home.findViewById(R.id.refresh_btn).performClick();
			// The loading dialog closing marks the end of the failed attempt.
			idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000);
		} finally {
			server().start();
		}
		assertEquals(View.VISIBLE, retry.getVisibility());
		// The list never got an adapter, so nothing partial was shown.
		assertNull(list.getAdapter());

		// the server answers: the carousel and the rows
		home.findViewById(R.id.refresh_btn).performClick();
		rows(home);
		assertEquals(View.VISIBLE, list.getVisibility());
		// After a good load the retry layout is INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, retry.getVisibility());
		assertEquals("电影", texts(row(list, 0)).get(0));
	}

	@Test
	public void typeListSortsAndPages() {
		onWifi(OTHER_SSID);
		ListView list = rows(home(launch()));
		row(list, 0).findViewById(R.id.topic_title_layout).performClick();
		// start builds the activity from the intent nextStarted returns.
		VideoMoreActivity more = start(nextStarted(), VideoMoreActivity.class);
		assertEquals("电影", ((TextView) more.findViewById(R.id.tv_video_type_title)).getText().toString());
		PullToRefreshGridView pull = (PullToRefreshGridView) more.findViewById(R.id.gridView);
		GridView grid = pull.getRefreshableView();
		// the most played first; of a full page of 20, whole rows of three
		idleUntil(() -> grid.getAdapter() != null, 10000);
		assertEquals(Arrays.asList("星际归途", "深海密码", "动作片第1部"), names(grid, 3));
		// A full page of 20 shows 18, six whole rows of three.
		assertEquals(18, grid.getCount());
		// pulling up at the end brings the next page
		pullUp(pull);
		idleUntil(() -> grid.getCount() == 24, 10000);
		// Positions 18 and 23 are the first and last items the second page added.
		assertEquals("动作片第17部", name(grid, 18));
		assertEquals("动作片第22部", name(grid, 23));
		// past the last page: no more, the list stays
		pullUp(pull);
		// The end-of-data toast shows the next page came back empty; the count stays 24.
		idleUntil(() -> "暂无更多数据...".equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertEquals(24, grid.getCount());
		// the time tab loads the first page again, newest first
		more.findViewById(R.id.tv_btn_order_by_time_text).performClick();
		// Switching to time order empties the grid at once, before its first page arrives.
		assertEquals(0, grid.getCount());
		// Waits for a non-empty adapter led by the newest movie, so the most-played page is not
		// read by mistake.
		idleUntil(() -> grid.getAdapter().getCount() > 0 && "深海密码".equals(name(grid, 0)), 10000);
		assertEquals(Arrays.asList("深海密码", "星际归途", "动作片第24部"), names(grid, 3));
		assertEquals(18, grid.getCount());
		// a poster opens the movie's detail
		grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
		Intent detail = nextStarted();
		assertEquals(VideoDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The poster sets the application's care movie, which the detail screen reads.
		assertEquals("深海密码", app.getCareMovie().getName());
	}

	@Test
	public void shortTypeListShowsAllAndEndsAtOnce() {
		onWifi(BOX_SSID);
		ListView list = rows(home(launch()));
		row(list, 1).findViewById(R.id.topic_title_layout).performClick();
		VideoMoreActivity more = start(nextStarted(), VideoMoreActivity.class);
		PullToRefreshGridView pull = (PullToRefreshGridView) more.findViewById(R.id.gridView);
		GridView grid = pull.getRefreshableView();
		// fewer than a page: all of them, as variety shows
		idleUntil(() -> grid.getAdapter() != null, 10000);
		idle(100);
		// Two shows, each as price, episode line and name; fewer than a row of three, and none are
		// trimmed.
		assertEquals(Arrays.asList("￥0.0", "更新至第25期", "快乐周末", "￥0.0", "更新至第3期", "歌声嘹亮"), texts(grid));
		idleUntil(() -> server().getRequests().contains("GET /movie/variety/v/2.png"), 5000);
		// the next page is empty: no more
		pullUp(pull);
		idleUntil(() -> "暂无更多数据...".equals(ShadowToast.getTextOfLatestToast()), 10000);
		// Still two after the empty next page.
		assertEquals(2, grid.getCount());
		// a show opens the variety screen
		grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
		assertOpens(VarietyDetailActivity.class, "歌声嘹亮");
	}

	@Test
	public void searchHistoryKeepsEachNameOnceInOrder() {
		onWifi(OTHER_SSID);
		server();
		// searchRecords in "config" holds each name followed by ";".
		SharedPreferences sp = app.getSharedPreferences("config", Context.MODE_PRIVATE);
		VideoSearchActivity search = start(new Intent(app, VideoSearchActivity.class), VideoSearchActivity.class);
		search(search, "长河");
		search(search, "雾都");
		search(search, "长河");
		// A name already in the history keeps its first place: the third search adds nothing.
		assertEquals("长河;雾都;", sp.getString("searchRecords", null));
		// a new search screen lists them
		search = start(new Intent(app, VideoSearchActivity.class), VideoSearchActivity.class);
		// A fresh screen reads the stored history into the popup, with the clear entry last.
		PopupWindow history = tapField((MyEditText) search.findViewById(R.id.et_input_video_info));
		assertEquals(Arrays.asList("长河", "雾都", "清除搜索记录"), texts(history.getContentView()));
		// after clearing, a search starts a new history
		findText(history.getContentView(), "清除搜索记录").performClick();
		search(search, "山城往事");
		// Clearing reset the stored string, so the next search's record is the only one.
		assertEquals("山城往事;", sp.getString("searchRecords", null));
	}

	private static void search(VideoSearchActivity search, String name) {
		ListView list = (ListView) search.findViewById(R.id.video_listview);
		((TextView) search.findViewById(R.id.et_input_video_info)).setText(name);
		// The click searches the field's text; results replace the hot list in the same list view.
		search.findViewById(R.id.btn_video_search).performClick();
		// the hot list or the last search may still be shown: wait for this search's results
		idleUntil(() -> list.getCount() > 0 && list.getAdapter().getItem(0) instanceof Movie
				&& name.equals(((Movie) list.getAdapter().getItem(0)).getName()), 10000);
	}

	@Test
	public void searchShowsHotListResultsAndHistory() {
		onWifi(OTHER_SSID);
		TabMainActivity home = home(launch());
		rows(home);
		home.findViewById(R.id.iv_btn_top_bar_right).performClick();
		VideoSearchActivity search = start(nextStarted(), VideoSearchActivity.class);
		ListView list = (ListView) search.findViewById(R.id.video_listview);
		MyEditText field = (MyEditText) search.findViewById(R.id.et_input_video_info);
		// the hot list: the most played names
		idleUntil(() -> list.getCount() > 0, 10000);
		// The hot list shows 20 names, most played first.
		assertEquals(20, list.getCount());
		assertEquals(Arrays.asList("星际归途", "深海密码", "快乐周末"), texts(list).subList(0, 3));

		// a search by name: poster, duration, size, price; a result opens the movie
		field.setText("长河");
		search.findViewById(R.id.btn_video_search).performClick();
		idleUntil(() -> list.getCount() == 1, 10000);
		idle(100);
		// One result row: name, duration, size, price label and price.
		assertEquals(Arrays.asList("长河", "45分钟", "199 kB", "价格：", "￥3.0"), texts(list));
		idleUntil(() -> server().getRequests().contains("GET /movie/pic/p/3.png"), 5000);
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(VideoDetailActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals("长河", app.getCareMovie().getName());

		// the field's clear control: empty field, the hot list again
		drag(field, field.getWidth() - field.getPaddingRight() - 5, field.getHeight() / 2,
				field.getWidth() - field.getPaddingRight() - 5, field.getHeight() / 2);
		assertEquals("", field.getText().toString());
		assertEquals(20, list.getCount());
		// a hot name searches it
		list.getChildAt(4).findViewById(R.id.hot_video_txt_layout).performClick();
		assertEquals("山城往事", field.getText().toString());
		idleUntil(() -> list.getCount() == 1 && texts(list).contains("山城往事"), 10000);

		// the history under the field; a record searches again
		PopupWindow history = tapField(field);
		assertTrue(history.isShowing());
		assertEquals(Arrays.asList("长河", "山城往事", "清除搜索记录"), texts(history.getContentView()));
		((View) findText(history.getContentView(), "长河").getParent()).performClick();
		assertFalse(history.isShowing());
		idleUntil(() -> texts(list).contains("长河"), 10000);
		// clearing it empties it
		history = tapField(field);
		findText(history.getContentView(), "清除搜索记录").performClick();
		assertFalse(history.isShowing());
		// Clearing stores an empty string, not a missing key.
		assertEquals("", app.getSharedPreferences("config", Context.MODE_PRIVATE).getString("searchRecords", null));
		// With no records, tapping the field opens no new popup: the latest is still the hidden
		// one.
		assertSame(history, tapField(field));
		assertFalse(history.isShowing());
	}

	/** A tap on the left of the input field, which gives it the focus. */
	private PopupWindow tapField(MyEditText field) {
		// Focus is cleared first so the tap below is a fresh focus gain.
		field.clearFocus();
		drag(field, 10, field.getHeight() / 2, 10, field.getHeight() / 2);
		// Returns whatever popup the shadow application created last, which may be an earlier one
		// if this tap opened none.
		return shadowOf(app).getLatestPopupWindow();
	}

	private static TextView findText(View view, String text) {
		// Depth-first over children in order; the first TextView whose text equals exactly wins,
		// and null means none matched.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static String name(GridView grid, int position) {
		// The adapter's items are taken to be Movie objects.
		return ((Movie) grid.getAdapter().getItem(position)).getName();
	}

	private static List<String> names(GridView grid, int n) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < n; i++) {
			names.add(name(grid, i));
		}
		return names;
	}

	/** Scrolls the grid to its end and pulls it up. */
	private static void pullUp(PullToRefreshGridView pull) {
		GridView grid = pull.getRefreshableView();
		// Selecting the last item puts the grid at its end, where a pull-up can start; the idle
		// lets the layout settle first.
		grid.setSelection(grid.getCount() - 1);
		idle(100);
		// Dragged from 10 px above the bottom edge up to 10 px from the top.
		drag(pull, 100, pull.getHeight() - 10, 100, 10);
	}

	@Test
	public void carouselLoopsOverFewerThanFiveRecommendations() {
		// Keeps the movies whose flag was cleared, so finally restores exactly those even when an
		// assertion fails.
		List<JSONObject> dropped = new ArrayList<JSONObject>();
		for (JSONObject m : server().getMovies()) {
			// Every recommended movie but these three loses the flag, leaving a carousel of three.
			if (m.getBooleanValue("recommend") && !Arrays.asList("星际归途", "深海密码", "长河").contains(m.getString("name"))) {
				m.put("recommend", false);
				dropped.add(m);
			}
		}
		try {
			onWifi(BOX_SSID);
			TabMainActivity home = home(launch());
			ViewGroup carousel = (ViewGroup) home.findViewById(R.id.view_pager);
			rows(home);
			TextView title = (TextView) home.findViewById(R.id.tv_title);
			List<String> shown = new ArrayList<String>();
			// Four reads 3 s apart: after the third movie the carousel wraps to the first.
			for (int i = 0; i < 4; i++) {
				shown.add(title.getText().toString());
				idle(3000);
			}
			assertEquals(Arrays.asList("星际归途", "深海密码", "长河", "星际归途"), shown);
		} finally {
			for (JSONObject m : dropped) {
				m.put("recommend", true);
			}
		}
	}

	static TabMainActivity home(IndexActivity index) {
		return (TabMainActivity) index.getLocalActivityManager().getActivity("TabMainActivity");
	}

	/** The home list once its rows are in. */
	static ListView rows(TabMainActivity home) {
		ListView list = (ListView) home.findViewById(R.id.listview);
		// The adapter is set once the rows have loaded; waits at most 10 s.
		idleUntil(() -> list.getAdapter() != null, 10000);
		return list;
	}

	/** Scrolls the home list to the row and returns its view. */
	static View row(ListView list, int row) {
		// Header views come before the rows, so the row's list position is shifted by their count.
		int position = list.getHeaderViewsCount() + row;
		list.setSelection(position);
		// Waits until the row is first visible, so child 0 is its view.
		idleUntil(() -> list.getFirstVisiblePosition() == position, 2000);
		return list.getChildAt(0);
	}

	private static void assertDots(TabMainActivity home, int lit) {
		for (int i = 0; i < 5; i++) {
			// Dot ids are taken by adding i to R.id.dot_1.
			ImageView dot = (ImageView) home.findViewById(R.id.dot_1 + i);
			// The lit dot shows focused and every other shows normal.
			assertEquals(i == lit ? R.drawable.focused : R.drawable.normal, shadowOf(dot.getDrawable()).getCreatedFromResId());
		}
	}

	private void assertOpens(Class<?> screen, String movie) {
		// Checks both the started screen and the care movie the click set.
		assertEquals(screen.getName(), nextStarted().getComponent().getClassName());
		assertEquals(movie, app.getCareMovie().getName());
	}

	/** A finger drawn across the view (a tap when it does not move). */
	static void drag(View view, float x0, float y0, float x1, float y1) {
		// Ten moves of one tenth of the way each, 30 ms apart, then UP at 330 ms; equal start and
		// end points make a tap.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10,
					y0 + (y1 - y0) * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 330, MotionEvent.ACTION_UP, x1, y1, 0));
		idle(100);
	}
}
