/*
 * Drives the movie detail and variety screens under Robolectric against the server from
 * AppTestSupport. The helpers above the tests fill in what the framework leaves out: they walk the
 * view tree for home rows, read and write private fields by reflection, fire surface callbacks and
 * force a network state. A typical test taps a home poster and builds the activity from the Intent
 * it started. It then pumps the main looper until a player or some text appears, acts on views,
 * and checks the started Intent, MyApplication's playing movie and the requests the server logged.
 * tearDown calls reset after every test.
 */
package com.dortanex.quickbox.activity;

import static com.dortanex.quickbox.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.dortanex.quickbox.GlobalParams;
import com.dortanex.quickbox.MyApplication;
import com.dortanex.quickbox.R;
import com.dortanex.quickbox.bean.Movie;
import com.dortanex.quickbox.download.DownloadMovieItem;
import com.dortanex.quickbox.receiver.ConnectivityReceiver;
import com.dortanex.quickbox.receiver.ConnectivityReceiver.NetType;

import io.vov.vitamio.MediaPlayer;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDBFrank;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The movie detail and the variety show, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class VideoDetailTest {

	@After
	public void tearDown() {
		reset();
	}

	/** The home tab's rows of posters that are laid out, top to bottom. */
	static List<GridView> rows(View v, List<GridView> out) {
		// Pre-order walk: a matching view is added before its children are visited, so rows come
		// out in child-index order. The loop condition doubles as the ViewGroup check, so a leaf
		// view ends the recursion.
		if (v instanceof GridView && v.getId() == R.id.gridview) {
			out.add((GridView) v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			rows(((ViewGroup) v).getChildAt(i), out);
		}
		return out;
	}

	/** Taps poster i of home row r (launched on the given Wi-Fi) and returns the Intent it starts. */
	static Intent tapPoster(String ssid, int r, int i) {
		onWifi(ssid);
		View root = launch().getWindow().getDecorView();
		List<GridView> g = new ArrayList<GridView>();
		// The predicate walks the whole tree again on every poll, giving the home screen up to 20
		// s to lay out its rows from the server's data.
		idleUntil(() -> rows(root, g).size() > r, 20000);
		// Passes the child view, its position and id 0, as a tap on the adapter view would report
		// them; nextStarted then returns the Intent the home screen sent.
		g.get(r).performItemClick(g.get(r).getChildAt(i), i, 0);
		return nextStarted();
	}

	/**
	 * Reads a private field declared on the object's own class. The cast to T is unchecked, so a
	 * wrong type shows up as a ClassCastException where the caller assigns the result.
	 */
	static <T> T field(Object o, String name) {
		return field(o, o.getClass(), name);
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object o, Class<?> owner, String name) {
		try {
			// getDeclaredField finds only fields declared on owner itself, not inherited ones,
			// which is why a GridView's scroll listener is read through AbsListView. Reflection
			// failures become IllegalStateException, so tests need not declare checked exceptions.
			java.lang.reflect.Field f = owner.getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static void setField(Object o, String name, Object value) {
		try {
			// Looks only on the runtime class. The tests use it to age lastOperationTime, so the
			// controller's timeout can be tested without waiting ten real seconds.
			java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			f.set(o, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** What Android does once the window is shown: the surface is created. */
	static void surfaceCreated(Activity a, int id) {
		SurfaceView sv = a.findViewById(id);
		// Robolectric never creates a real surface, so the callbacks the activity added to the
		// fake holder are called by hand. Each call reaches every registered callback, so calling
		// this twice creates the surface twice, which the first test relies on.
		for (SurfaceHolder.Callback cb : shadowOf(sv).getFakeSurfaceHolder().getCallbacks()) {
			cb.surfaceCreated(sv.getHolder());
		}
	}

	static MediaPlayer player(Activity a) {
		// null here means the activity has made no player yet, as for a movie with no file URL.
		return field(a, "mMediaPlayer");
	}

	/** How many network receivers are registered for this listener. */
	static long bound(Object listener) {
		// Receivers are matched by class and by identity of their onNetworkAvailableListener, so a
		// count above 1 means the activity registered again without unregistering.
		return shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).stream()
				.filter(r -> r instanceof ConnectivityReceiver && field(r, "onNetworkAvailableListener") == listener).count();
	}

	/** Lets the activity make its player (if it has none yet), which then reports the video size after onPrepared, not before. */
	static <A extends Activity & MediaPlayer.OnPreparedListener & MediaPlayer.OnVideoSizeChangedListener> MediaPlayer sizeAfterPrepared(A a)
			throws InterruptedException {
		// Runs main-looper tasks one at a time until the activity has made its player, failing
		// after 10 s. When the looper is idle it sleeps 10 ms so background threads can post the
		// work that makes the player.
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (long end = System.currentTimeMillis() + 10000; player(a) == null; ) {
			assertTrue("no player", System.currentTimeMillis() < end);
			if (looper.isIdle()) {
				Thread.sleep(10);
			} else {
				looper.runOneTask();
			}
		}
		MediaPlayer mp = player(a);
		// Dropping the size listener and wrapping the prepared listener reorders the callbacks:
		// onPrepared runs first, and onVideoSizeChanged follows inside the same call with the
		// player's VIDEO_WIDTH and VIDEO_HEIGHT.
		mp.setOnVideoSizeChangedListener(null);
		mp.setOnPreparedListener(m -> {
			a.onPrepared(m);
			a.onVideoSizeChanged(m, MediaPlayer.VIDEO_WIDTH, MediaPlayer.VIDEO_HEIGHT);
		});
		// Returns only once playback has started, within 5 s.
		idleUntil(mp::isPlaying, 5000);
		return mp;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void touch(View v, int action, float x, float y) {
		// Down time, event time and meta state are all 0; only the action and the coordinates
		// matter to the handlers under test.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	static void onMobile() {
		// Wi-Fi is marked disconnected and mobile connected and active, so code that asks for the
		// active network or for the Wi-Fi entry sees mobile data only.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
				NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		shadowOf(cm).setActiveNetworkInfo(mobile);
	}

	/** Starts the detail for this movie as a list screen does (care movie, "flag"). */
	static ActivityController<VideoDetailActivity> detail(String movieJson) {
		server();
		((MyApplication) RuntimeEnvironment.getApplication()).setCareMovie(JSON.parseObject(movieJson, Movie.class));
		// Sets MyApplication's care movie from the JSON and passes VideoMoreActivity's simple name
		// as "flag", which is how a list screen opens the detail. setup() takes the activity
		// through create, start, resume and visible.
		return Robolectric.buildActivity(VideoDetailActivity.class,
				new Intent().putExtra("flag", VideoMoreActivity.class.getSimpleName())).setup();
	}

	@Test
	public void detailFromHomeShowsMoviePlaysPreviewAndOpensPlayer() throws InterruptedException {
		// 电视剧 is the second row on the internet hosts; its second poster is 山城往事 (id 4, big.mp4: 256 s)
		Intent intent = tapPoster(OTHER_SSID, 1, 1);
		// The detail is built from the very Intent the home screen sent, so its extras are the
		// real ones.
		ActivityController<VideoDetailActivity> c = Robolectric.buildActivity(VideoDetailActivity.class, intent).setup();
		VideoDetailActivity d = c.get();
		// 256 s is 4 × 60 + 16, so the timer ends in 00:04:16 once the preview knows its length.
		idleUntil(() -> text(d, R.id.tv_play_time).endsWith("/00:04:16"), 10000);
		List<String> texts = texts(d.getWindow().getDecorView());
		for (String t : new String[] { "山城往事", "主演：李明,王芳", "导演：张导", "片长：95分钟", "类型：电视剧", "年份：2013", "地区：内地", "大小：1.05 MB",
				"简介：一部供演示的影片。", "直接下载" }) {
			assertTrue(t + " in " + texts, texts.contains(t));
		}
		assertFalse(texts.contains("加入下载列表"));
		// The detail asks /getFileUrl for the movie's id, 4 here.
		assertTrue(server().getRequests().contains("GET /getFileUrl?id=4"));

		// the description expands and collapses
		TextView more = d.findViewById(R.id.tv_video_description_expanding);
		TextView description = d.findViewById(R.id.tv_video_description);
		more.performClick();
		assertEquals("收起", more.getText().toString());
		// Expanded, the description allows 100 lines; collapsed, 5.
		assertEquals(100, description.getMaxLines());
		more.performClick();
		assertEquals("展开", more.getText().toString());
		assertEquals(5, description.getMaxLines());

		// the preview plays; pause and play; the seek bar counts seconds and seeks
		MediaPlayer mp = player(d);
		assertTrue(mp.isPlaying());
		SeekBar seek = d.findViewById(R.id.seek_bar_process);
		// The seek bar's max is the length in seconds, 256, not in milliseconds.
		assertEquals(256, seek.getMax());
		seek.setProgress(100);
		d.onStopTrackingTouch(seek);
		// Progress 100 becomes a seek to 100 × 1000 ms; the upper bound allows under a second of
		// playback before the read.
		assertTrue(mp.getCurrentPosition() >= 100000 && mp.getCurrentPosition() < 101000);
		d.findViewById(R.id.iv_pause_play).performClick();
		assertFalse(mp.isPlaying());
		// the timer shows the position
		idleUntil(() -> text(d, R.id.tv_play_time).equals("00:01:40/00:04:16"), 10000);
		d.findViewById(R.id.iv_pause_play).performClick();
		assertTrue(mp.isPlaying());

		// a tap hides and shows the controller; left alone for 10 s it hides
		View controller = d.findViewById(R.id.media_controller_smaller);
		View surface = d.findViewById(R.id.surface);
		// ACTION_UP on the surface toggles the controller: first to INVISIBLE, then back to
		// VISIBLE.
		touch(surface, MotionEvent.ACTION_UP, 5, 5);
		assertEquals(View.INVISIBLE, controller.getVisibility());
		touch(surface, MotionEvent.ACTION_UP, 5, 5);
		assertEquals(View.VISIBLE, controller.getVisibility());
		// Moving lastOperationTime 11 s back passes the 10 s idle limit at once, so the controller
		// must hide within 5 s of looper time.
		setField(d, "lastOperationTime", System.currentTimeMillis() - 11000);
		idleUntil(() -> controller.getVisibility() == View.INVISIBLE, 5000);

		// full screen: the player gets the movie and its URL; leaving keeps the position for that URL
		d.findViewById(R.id.iv_fullscreen_switch).performClick();
		Intent full = nextStarted();
		assertEquals(VideoBufferMediaPlayer.class.getName(), full.getComponent().getClassName());
		// The test expects 5 as this screen's VIDEO_TYPE. The movie and URL are checked on
		// MyApplication's playing movie, not in the Intent.
		assertEquals(5, full.getIntExtra(GlobalParams.VIDEO_TYPE, 0));
		DownloadMovieItem playing = ((MyApplication) d.getApplication()).getPlayingMovie();
		String url = server().getBaseUrl() + "/movie/movie/m/big.mp4";
		assertEquals(url, playing.getDownloadUrl());
		assertEquals(Long.valueOf(4), playing.getId());
		// 200000 ms is 200 s, which shows later as 00:03:20.
		mp.seekTo(200000);
		long at = mp.getCurrentPosition();
		// pause() must store the position in the "config" preferences under the playing URL; the
		// bound allows a second of playback between the read and the save.
		c.pause();
		long saved = d.getSharedPreferences("config", 0).getLong(url, -1);
		assertTrue(saved >= at && saved < at + 1000);
		// back from the player, the preview goes on from there, and says so also when its size comes after onPrepared
		c.resume();
		// Resuming creates no surface here, so surfaceCreated is fired by hand to let the activity
		// build a new player.
		surfaceCreated(d, R.id.surface);
		// The new player reports its size only after onPrepared, yet the timer must still read
		// 00:03:20/00:04:16, the position restored from preferences.
		MediaPlayer again = sizeAfterPrepared(d);
		assertTrue(again.getCurrentPosition() >= saved);
		assertEquals("00:03:20/00:04:16", text(d, R.id.tv_play_time));
		// the surface comes again while it plays: the earlier player is released, one network receiver stays
		surfaceCreated(d, R.id.surface);
		idleUntil(() -> player(d) != again && player(d).isPlaying(), 5000);
		assertFalse(again.isPlaying());
		assertEquals(1, bound(d));

		// Back returns to the tab host
		d.findViewById(R.id.iv_btn_top_bar_left).performClick();
		// Back from a detail opened from home starts IndexActivity and finishes the detail.
		assertEquals(IndexActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(d.isFinishing());
	}

	@Test
	public void buttonsFollowPriceVarietyAndDownloadRow() {
		onWifi(OTHER_SSID);
		// The format slots are id, name, price, vId (JSON null or a number) and isLoad; every
		// movie shares size '1.5', savePath m and saveName a.mp4.
		String movie = "{id:%d,name:'n%d',price:%d,vId:%s,isLoad:%d,size:'1.5',savePath:'m',saveName:'a.mp4',dimensionId:1}";
		// free: direct download only
		VideoDetailActivity free = detail(String.format(movie, 1, 1, 0, "null", 1)).get();
		assertEquals(View.VISIBLE, free.findViewById(R.id.tv_btn_download_directly).getVisibility());
		assertEquals(View.GONE, free.findViewById(R.id.tv_video_btn_add_to_downloading).getVisibility());
		// The size field 1.5 is not shown as given; the expected text is 1.57 MB.
		assertEquals("大小：1.57 MB", text(free, R.id.tv_video_size));
		// paid: both; isLoad 0 hides the preview's controls
		VideoDetailActivity paid = detail(String.format(movie, 2, 2, 500, "null", 0)).get();
		assertEquals(View.VISIBLE, paid.findViewById(R.id.tv_btn_download_directly).getVisibility());
		assertEquals(View.VISIBLE, paid.findViewById(R.id.tv_video_btn_add_to_downloading).getVisibility());
		assertEquals(View.INVISIBLE, paid.findViewById(R.id.footbar_bg).getVisibility());
		// a variety episode: no direct download
		VideoDetailActivity episode = detail(String.format(movie, 300, 300, 0, "30", 1)).get();
		// A non-null vId makes the movie a variety episode, which hides both buttons even at price
		// 0.
		assertEquals(View.GONE, episode.findViewById(R.id.tv_btn_download_directly).getVisibility());
		assertEquals(View.GONE, episode.findViewById(R.id.tv_video_btn_add_to_downloading).getVisibility());
		// a download row: finished or under way, the button says so and is locked
		FinalDBFrank db = new FinalDBFrank(free, free.getDatabasePath("download.db").getAbsolutePath());
		for (int state : new int[] { 6, 2 }) {
			DownloadMovieItem row = new DownloadMovieItem();
			// Ids 16 and 12 keep these rows apart from the other movies here, and the movie built
			// next uses the same id so its detail finds the row.
			row.setId(10L + state);
			row.setDownloadState(state);
			db.insertObject(row, "download_movie");
			TextView button = detail(String.format(movie, 10 + state, 10 + state, 0, "null", 1)).get().findViewById(R.id.tv_btn_download_directly);
			// State 6 must read 下载完成 and state 2 下载中; either way the button is no longer
			// clickable.
			assertEquals(state == 6 ? "下载完成" : "下载中", button.getText().toString());
			assertFalse(button.isClickable());
		}
	}

	@Test
	public void previewUrlFollowsNetwork() {
		// Movie 3 costs 300 and is stored as m/b.mp4; /getFileUrl gives it three segments.
		String longRiver = "{id:3,name:'长河',price:300,isLoad:1,size:'0.19',savePath:'m',saveName:'b.mp4',dimensionId:2}";
		String base = server().getBaseUrl() + "/movie/movie/m/";
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		// the box's Wi-Fi: the box's own file, whatever /getFileUrl says
		onWifi(BOX_SSID);
		// The flag is set by hand alongside the Wi-Fi state, and the detail's choice of URL is
		// checked against both.
		GlobalParams.CURRENT_NET_TYPE_FLAG = NetType.WIFI_YULE;
		VideoDetailActivity box = detail(longRiver).get();
		// On the box's network the whole b.mp4 plays, and its length shows as 00:00:50.
		idleUntil(() -> text(box, R.id.tv_play_time).endsWith("/00:00:50"), 10000);
		box.findViewById(R.id.iv_fullscreen_switch).performClick();
		assertEquals(base + "b.mp4", app.getPlayingMovie().getDownloadUrl());
		// nextStarted() takes the full-screen Intent off the queue so later checks do not see it.
		nextStarted();

		// internet Wi-Fi: the /getFileUrl segments, played as one (3 x 16 s)
		onWifi(OTHER_SSID);
		GlobalParams.CURRENT_NET_TYPE_FLAG = NetType.WIFI_WWW;
		ActivityController<VideoDetailActivity> wc = detail(longRiver);
		VideoDetailActivity www = wc.get();
		// Three 16 s segments make 48 s, so the timer ends in 00:00:48 and the URL joins the three
		// with '#'.
		idleUntil(() -> text(www, R.id.tv_play_time).endsWith("/00:00:48"), 10000);
		www.findViewById(R.id.iv_fullscreen_switch).performClick();
		assertEquals(base + "seg0.mp4#" + base + "seg1.mp4#" + base + "seg2.mp4", app.getPlayingMovie().getDownloadUrl());
		nextStarted();
		// no URL from /getFileUrl: nothing plays, the box's URL stays for the download
		VideoDetailActivity none = detail(longRiver.replace("id:3", "id:999")).get();
		idleUntil(() -> "对不起，视频资源不存在！".equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertNull(player(none));
		DownloadMovieItem down = field(none, "down");
		assertEquals(base + "b.mp4", down.getDownloadUrl());

		// mobile data: the same segments; the player opens only after a confirm
		// (it comes while the detail is behind the full-screen player, paused, its preview released)
		wc.pause();
		onMobile();
		// The broadcast goes to every registered ConnectivityReceiver, and idle(100) gives them
		// main-looper time to react.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle(100);
		// NetType G3OR2 is set for the new detail, which is built after the switch to mobile data.
		GlobalParams.CURRENT_NET_TYPE_FLAG = NetType.G3OR2;
		VideoDetailActivity mobile = detail(longRiver).get();
		idleUntil(() -> text(mobile, R.id.tv_play_time).endsWith("/00:00:48"), 10000);
		mobile.findViewById(R.id.iv_fullscreen_switch).performClick();
		// On mobile data the full-screen button shows a confirm dialog first, and no activity
		// starts until its positive button is pressed.
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(confirm.isShowing());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(VideoBufferMediaPlayer.class.getName(), nextStarted().getComponent().getClassName());
		// Only the start is checked: the first segment leads the '#'-joined URL.
		assertTrue(app.getPlayingMovie().getDownloadUrl().startsWith(base + "seg0.mp4#"));
	}

	@Test
	public void varietyShowFromHomePagesEpisodesAndPlays() throws Exception {
		// on the box's Wi-Fi the home keeps the 综艺 row (second); its first show is 快乐周末 (vId 30, 25 episodes)
		Intent intent = tapPoster(BOX_SSID, 1, 0);
		// A show's poster opens VarietyDetailActivity rather than the movie detail.
		assertEquals(VarietyDetailActivity.class.getName(), intent.getComponent().getClassName());
		VarietyDetailActivity v = start(intent, VarietyDetailActivity.class);
		GridView episodes = v.findViewById(R.id.gv_varieties);
		// The episode grid gets its adapter once the first page of /findByVariety has arrived.
		idleUntil(() -> episodes.getAdapter() != null, 10000);
		List<String> texts = texts(v.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.containsAll(List.of("小雨,阿杰", "娱乐", "QuickBox", "快乐周末 第1期")));
		assertTrue(server().getRequests().contains("GET /findByVariety?pageNumber=1&id=30"));
		ImageView cover = v.findViewById(R.id.topic_thumb_imageview);
		// The cover counts as loaded once its drawable no longer comes from video_default_icon.
		idleUntil(() -> shadowOf(cover.getDrawable()).getCreatedFromResId() != R.drawable.video_default_icon, 10000);
		// the brief tab
		((RadioButton) v.findViewById(R.id.radioGroup).findViewWithTag("1")).performClick();
		// After the radio button tagged "1", the brief's TextView is VISIBLE and holds the show's
		// text behind its 简介 prefix.
		assertEquals(View.VISIBLE, v.findViewById(R.id.tv_variety_description).getVisibility());
		assertEquals("简介：每周末陪你一起玩游戏、听音乐、见明星。", text(v, R.id.tv_variety_description));
		((RadioButton) v.findViewById(R.id.radioGroup).findViewWithTag("0")).performClick();

		// an episode opened first, then scrolled to the last of 20: the next page comes, the header stays the show's
		episodes.performItemClick(null, 5, 305);
		nextStarted();
		// Page 1 holds 20 of the 25 episodes.
		assertEquals(20, episodes.getAdapter().getCount());
		episodes.setSelection(19);
		idle(100);
		// Robolectric does not scroll, so the grid's listener is read from AbsListView's private
		// field and told the scroll stopped while the last item is selected.
		android.widget.AbsListView.OnScrollListener scroll = field(episodes, android.widget.AbsListView.class, "mOnScrollListener");
		scroll.onScrollStateChanged(episodes, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// stopping there again while that page loads asks for no later page
		while (!(boolean) field(v, VarietyDetailActivity.class, "loading")) {
			Thread.sleep(5);
		}
		scroll.onScrollStateChanged(episodes, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// 20 + 5 = 25 once page 2 is in; pageNumber 2 shows the repeated event asked for no third
		// page.
		idleUntil(() -> episodes.getAdapter().getCount() == 25, 10000);
		assertTrue(server().getRequests().contains("GET /findByVariety?pageNumber=2&id=30"));
		assertEquals(2, (int) field(v, VarietyDetailActivity.class, "pageNumber"));
		// The header still shows the show's hosts, not an episode's.
		assertEquals("小雨,阿杰", text(v, R.id.tv_variety_host));

		// play: the full-screen player with the show's file on the box
		v.findViewById(R.id.tv_play).performClick();
		Intent play = nextStarted();
		assertEquals(VideoBufferMediaPlayer.class.getName(), play.getComponent().getClassName());
		assertEquals(5, play.getIntExtra(GlobalParams.VIDEO_TYPE, 0));
		assertEquals(server().getBaseUrl() + "/movie/movie/m/a.mp4", ((MyApplication) v.getApplication()).getPlayingMovie().getDownloadUrl());

		// an episode opens its detail, whose Back returns to the show
		episodes.performItemClick(null, 21, 321);
		Intent ep = nextStarted();
		assertEquals(VarietyDetailActivity.class.getSimpleName(), ep.getStringExtra("flag"));
		VideoDetailActivity d = start(ep, VideoDetailActivity.class);
		assertEquals("快乐周末 第22期", text(d, R.id.tv_top_bar_title));
		d.findViewById(R.id.iv_btn_top_bar_left).performClick();
		assertEquals(VarietyDetailActivity.class.getName(), nextStarted().getComponent().getClassName());
	}
}
