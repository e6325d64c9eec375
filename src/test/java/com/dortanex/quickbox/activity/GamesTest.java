/*
 * Tests the games screens by driving them through Robolectric against the StubServer, then checks
 * the data rules behind them. Most tests call gamesTab, which fakes a Wi-Fi, launches through the
 * splash and selects the games tab. Tests reach further screens by taking the next started Intent
 * and building that activity themselves. drainStarted must run before each tap whose start is
 * awaited. waitFor runs the looper at about real speed, idle and idleUntil run it faster, and
 * requests counts the POSTs the server saw.
 */
package com.dortanex.quickbox.activity;

import static com.dortanex.quickbox.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dortanex.quickbox.MyApplication;
import com.dortanex.quickbox.R;
import com.dortanex.quickbox.bean.App;
import com.dortanex.quickbox.bean.AppAndRights;
import com.dortanex.quickbox.download.DownloadAppItem;
import com.dortanex.quickbox.engine.impl.AppEngineImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * The games tab (recommended with its banner, ranking, categories), a category and the
 * game search, the game detail with its screenshots; then the rules they rest on. All on the
 * stand-in's catalogue (stubs/server/catalogue.json: 29 recommended games, 31 in all, 23 in
 * category 2 "休闲益智", the banner games 1-5 first).
 */
@RunWith(RobolectricTestRunner.class)
public class GamesTest {

	/**
	 * Banner titles in page order, so BANNER[getCurrentItem()] is the title expected for the page
	 * shown; banner game ids run 1 to 5 in this same order.
	 */
	private static final String[] BANNER = { "龙之传说", "消消乐园", "丛林探险", "王国online", "极速赛车" };

	@After
	public void tearDown() {
		// Runs even when a test fails, so a failed test does not leave singletons or host fields
		// set for the next one.
		reset();
	}

	// ---- screens

	@Test
	public void gamesTabShowsRecommendedRankingAndCategories() {
		TabGameActivity tab = gamesTab();
		ListView list = (ListView) tab.findViewById(R.id.lv_game_recommend);
		// More than two children means the banner row and at least two game rows are laid out;
		// child 1 is the first game.
		waitFor(() -> list.getChildCount() > 2);
		// assertRow checks the last four texts of the row and only pattern-checks the size.
		assertRow(list.getChildAt(1), "龙之传说", "15230次下载", "下载");
		assertTrue(server().getRequests().contains("GET /app/logo/l/1.png"));
		ViewPager banner = (ViewPager) list.getChildAt(0).findViewById(R.id.view_pager);
		TextView bannerTitle = (TextView) list.getChildAt(0).findViewById(R.id.tv_title);
		assertEquals(5, banner.getAdapter().getCount());
		// Compared against whatever page is current rather than page 0, since the timer may
		// already have turned the banner.
		assertEquals(BANNER[banner.getCurrentItem()], bannerTitle.getText().toString());
		assertTrue(server().getRequests().contains("GET /app/pic/l/s/1.png"));
		// it turns by itself (every 7 s) and names the game shown
		idleUntil(() -> banner.getCurrentItem() != 0, 12000);
		assertEquals(BANNER[banner.getCurrentItem()], bannerTitle.getText().toString());
		// a page of 10 games, the next one when the list stops at its end (again while it loads)
		assertEquals(1 + 10, list.getAdapter().getCount());
		endTwice(list);
		idleUntil(() -> list.getAdapter().getCount() == 1 + 20, 10000);
		// the last page (9), then one more scroll: nothing more comes, the list stays
		list.fling(20000);
		// The 29 recommended games come in pages of 10, 10 and 9, giving 30 rows with the banner.
		idleUntil(() -> list.getAdapter().getCount() == 1 + 29, 10000);
		// After the short last page, one more scroll must still send a request to the path and
		// leave the list visible.
		assertListStays(list, "/recommendApp");

		((RadioButton) tab.findViewById(R.id.rank)).performClick();
		ListView ranking = (ListView) tab.findViewById(R.id.lv_ranking_web_apps);
		waitFor(() -> ranking.getChildCount() > 3);
		// Ranking rows come from an ordered page of 20; rows 0 to 2 show a rank badge background,
		// and row 3 shows the number 4 as its first text.
		assertRow(ranking.getChildAt(0), "欢乐斗地主", "30500次下载", "下载");
		assertEquals("消消乐园", texts(ranking.getChildAt(1)).get(0));
		assertEquals("龙之传说", texts(ranking.getChildAt(2)).get(0));
		int[] badges = { R.drawable.rank1, R.drawable.rank2, R.drawable.rank3 };
		for (int i = 0; i < 3; i++) {
			TextView badge = (TextView) ranking.getChildAt(i).findViewById(R.id.tv_hot_app_ranking);
			assertEquals(badges[i], shadowOf(badge.getBackground()).getCreatedFromResId());
		}
		assertEquals("4", texts(ranking.getChildAt(3)).get(0));
		assertRow(ranking.getChildAt(3), "极速赛车", "12040次下载", "下载");
		// Pages of 20: the first 20, then the other 11 of the 31 games.
		assertEquals(20, ranking.getAdapter().getCount());
		endTwice(ranking);
		idleUntil(() -> ranking.getAdapter().getCount() == 31, 10000);
		assertListStays(ranking, "/listApp");

		((RadioButton) tab.findViewById(R.id.type)).performClick();
		// Tiles in layout order: the i-th tile must start GameTypeShowActivity with subType i + 1,
		// so this array is the mapping from tile to subType 1 to 9.
		int[] tiles = { R.id.layout_juesebanyan, R.id.layout_xiuxianyizhi, R.id.layout_dongzuomaoxian,
				R.id.layout_wangluoyouxi, R.id.layout_tiyujingsu, R.id.layout_feixingsheji,
				R.id.layout_jingyingcelve, R.id.layout_qipaitiandi, R.id.layout_monifuzhu };
		drainStarted();
		for (int i = 0; i < tiles.length; i++) {
			tab.findViewById(tiles[i]).performClick();
			Intent opened = nextStarted();
			assertEquals(GameTypeShowActivity.class.getName(), opened.getComponent().getClassName());
			assertEquals(i + 1, opened.getIntExtra("subType", 0));
		}
	}

	@Test
	public void categoryListsByPopularityOrTimeAndSearchFindsByName() {
		TabGameActivity tab = gamesTab();
		GameTypeShowActivity category = openCategory(tab, R.id.layout_xiuxianyizhi);
		ListView list = (ListView) category.findViewById(R.id.listView);
		assertEquals("休闲益智", ((TextView) category.findViewById(R.id.tv_game_type_title)).getText().toString());
		assertRow(list.getChildAt(0), "消消乐园", "22100次下载", "下载");
		assertEquals("益智小游戏1", texts(list.getChildAt(1)).get(0));
		category.findViewById(R.id.tv_btn_order_by_time_text).performClick();
		// name() gives "" for a missing row, so the condition stays false until the reordered rows
		// are laid out.
		waitFor(() -> name(list, 1).equals("益智小游戏22"));
		assertEquals("消消乐园", name(list, 0));

		// the games tab's search: the most downloaded games first, then the games whose name holds the text
		drainStarted();
		tab.findViewById(R.id.iv_btn_top_bar_right).performClick();
		// The tap only queues the Intent; start() builds the activity from it.
		GameSearchActivity search = start(nextStarted(), GameSearchActivity.class);
		ListView found = (ListView) search.findViewById(R.id.game_listview);
		waitFor(() -> found.getChildCount() > 0);
		// With no text entered, the search lists the first 20 games by downloads.
		assertEquals(20, found.getAdapter().getCount());
		assertEquals("欢乐斗地主", texts(found.getChildAt(0)).get(0));
		((EditText) search.findViewById(R.id.et_input_game_info)).setText("小游戏1");
		search.findViewById(R.id.btn_game_search).performClick();
		// The text 小游戏1 matches 11 names in the category, 益智小游戏1 and 益智小游戏10 to 19; 1 comes first
		// and 10 second.
		waitFor(() -> found.getAdapter().getCount() == 11 && name(found, 0).equals("益智小游戏1"));
		assertRow(found.getChildAt(0), "益智小游戏1", "3000次下载", "下载");
		assertEquals("益智小游戏10", texts(found.getChildAt(1)).get(0));
		assertEquals(View.VISIBLE, found.getVisibility());
	}

	@Test
	public void gameDetailShowsTheGameItsScreenshotsAndGoesBack() {
		TabGameActivity tab = gamesTab();
		ListView list = (ListView) tab.findViewById(R.id.lv_game_recommend);
		waitFor(() -> list.getChildCount() > 2);
		drainStarted();
		list.getChildAt(1).findViewById(R.id.pkg_item_layout_top).performClick();
		GameDetailActivity detail = start(nextStarted(), GameDetailActivity.class);
		View page = detail.getWindow().getDecorView();
		List<String> shown = texts(page);
		// The size text, at index 2, is only checked against a number-plus-M pattern, then removed
		// so the rest can be compared exactly.
		assertTrue(shown.get(2).matches("[0-9.]+M"));
		shown.remove(2);
		assertEquals(Arrays.asList("龙之传说", "龙之传说", "来源：QuickBox", "版本：1.0.2", "下载：15230次", "语言：中文",
				"更新：2014-03-04", "作者：快盒游戏", "游戏介绍：在魔法大陆上组建你的冒险队伍，挑战巨龙，收集传说装备。", "展开", "权限（3项）", "免费下载"),
				shown);
		assertTrue(server().getRequests().contains("GET /app/logo/l/1.png"));
		TextView description = (TextView) detail.findViewById(R.id.tv_game_detail_description);
		// The description starts clamped to 6 lines; the expand control raises maxLines above 6,
		// and a second tap sets it back to 6.
		assertEquals(6, description.getMaxLines());
		detail.findViewById(R.id.tv_game_description_expanding).performClick();
		assertTrue(description.getMaxLines() > 6);
		assertTrue(texts(page).contains("收起"));
		detail.findViewById(R.id.tv_game_description_expanding).performClick();
		assertEquals(6, description.getMaxLines());
		View permissions = detail.findViewById(R.id.tv_game_detail_permission_description);
		detail.findViewById(R.id.permission_expand_layout).performClick();
		assertEquals(View.VISIBLE, permissions.getVisibility());
		// One permission per line, each ending in a newline, including the last.
		assertEquals("访问网络\n读写存储卡\n读取手机状态\n", ((TextView) permissions).getText().toString());
		detail.findViewById(R.id.permission_expand_layout).performClick();
		assertEquals(View.GONE, permissions.getVisibility());

		// the screenshots in one row; a tap opens the viewer on all of them, at the one tapped
		GridView shots = (GridView) detail.findViewById(R.id.pic_gallery);
		// 300 ms of looper time lets the grid build and lay out its three cells; the equal tops of
		// the first and third cells prove they share one row.
		idle(300);
		assertEquals(3, shots.getChildCount());
		assertEquals(3, shots.getNumColumns());
		assertEquals(shots.getChildAt(0).getTop(), shots.getChildAt(2).getTop());
		drainStarted();
		// Position 1 and id 1 stand for a tap on the second screenshot, so the viewer must open at
		// item 1 with the second dot focused.
		shots.performItemClick(shots.getChildAt(1), 1, 1);
		MyViewPagerActivity viewer = start(nextStarted(), MyViewPagerActivity.class);
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.vp);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		ViewGroup dots = (ViewGroup) viewer.findViewById(R.id.ll_dots);
		for (int i = 0; i < 3; i++) {
			int dot = shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
			assertEquals(i == 1 ? R.drawable.dot_focused : R.drawable.dot_normal, dot);
		}
		// The viewer's pictures are read back from MyApplication.getPicList; its third entry must
		// end with the server path of screenshot 3.
		assertTrue(application().getPicList().get(2).endsWith("/app/pic/l/s/3.png"));

		// Back: to the tab host it came from
		detail.findViewById(R.id.iv_btn_top_bar_left).performClick();
		// Back starts IndexActivity again and also finishes the detail.
		assertEquals(IndexActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(detail.isFinishing());
	}

	// ---- rules

	/** The ranking sorts every page loaded so far by App.compareTo: most downloaded first. */
	@Test
	public void rankingOrderIsMostDownloadedFirstForLongLists() {
		List<App> apps = new ArrayList<App>();
		for (int i = 0; i < 40; i++) {
			App a = new App();
			a.setId(1000L + i);
			// Load times i*7919 mod 1000 scatter the values (i=1 gives 919, i=2 gives 838).
			a.setLoadTimes((i * 7919L) % 1000);
			apps.add(a);
		}
		// Item 5 (595) takes item 6's 514, forcing a tie; only non-increasing order is checked, so
		// tied apps may come in either order.
		apps.get(5).setLoadTimes(apps.get(6).getLoadTimes());
		// The fixed seed makes the shuffle, and so any failure, repeatable.
		Collections.shuffle(apps, new Random(7));
		Collections.sort(apps);
		for (int i = 1; i < apps.size(); i++) {
			assertTrue(apps.get(i - 1).getLoadTimes() >= apps.get(i).getLoadTimes());
		}
	}

	/** Apps and rights hash by id, also with no id yet or one past the int range. */
	@Test
	public void appsAndRightsHashByTheirIds() {
		App big = new App();
		big.setId(3000000000L);
		// 3000000000 is past Integer.MAX_VALUE (2147483647). Two id-less Apps count as one
		// element, two empty AppAndRights as one more, and big as the third, so equal ids, unset
		// ones included, must give equal hashes and equality.
		assertEquals(3, new HashSet<Object>(Arrays.asList(new App(), new App(), big, new AppAndRights(), new AppAndRights())).size());
	}

	/**
	 * Not downloaded: "下载" / "免费下载"; downloading and paused (stored states 2 and 3): "下载中" in a
	 * list, pause and resume on the detail; waiting (4); finished (the APK on disk): "安装" and the
	 * installer. The banner and a category hand the detail the game's own download item.
	 */
	@Test
	public void downloadStateShownFollowsTheFileAndTheStoredState() {
		onWifi(OTHER_SSID);
		File quickbox = new File(Environment.getExternalStorageDirectory(), "quickbox");
		quickbox.mkdirs();
		File finished = new File(quickbox, "a_g2.apk"); // 龙之传说 and 丛林探险 (saveName g2.apk) are downloaded
		// 1024 zero bytes; the assertions only look at whether the games then show as finished.
		write(finished);
		TabGameActivity tab = gamesTab();
		ListView list = (ListView) tab.findViewById(R.id.lv_game_recommend);
		waitFor(() -> list.getChildCount() > 2);
		// Index 3 is the button text in a row of four texts: name, size, downloads, button.
		assertEquals("安装", texts(list.getChildAt(1)).get(3));
		assertEquals("下载", texts(list.getChildAt(2)).get(3));
		// the search says so too: its first list (the most downloaded) and a search by name
		drainStarted();
		tab.findViewById(R.id.iv_btn_top_bar_right).performClick();
		GameSearchActivity search = start(nextStarted(), GameSearchActivity.class);
		ListView found = (ListView) search.findViewById(R.id.game_listview);
		waitFor(() -> found.getChildCount() > 2);
		// This game ranks third by downloads, so it is row 2 of the search's first list.
		assertEquals(Arrays.asList("龙之传说", "安装"), Arrays.asList(name(found, 2), texts(found.getChildAt(2)).get(3)));
		((EditText) search.findViewById(R.id.et_input_game_info)).setText("丛林");
		search.findViewById(R.id.btn_game_search).performClick();
		waitFor(() -> found.getAdapter().getCount() == 1 && name(found, 0).equals("丛林探险"));
		assertEquals("安装", texts(found.getChildAt(0)).get(3));
		search.finish();

		// finished: install
		drainStarted();
		list.getChildAt(1).findViewById(R.id.pkg_item_layout_top).performClick();
		GameDetailActivity detail = start(nextStarted(), GameDetailActivity.class);
		TextView install = (TextView) detail.findViewById(R.id.tv_btn_download_directly);
		assertEquals("安装", install.getText().toString());
		install.performClick();
		// The installer must be ACTION_VIEW on the finished file's path, with the package-archive
		// MIME type.
		Intent installer = nextStarted();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals(finished.getAbsolutePath(), installer.getData().getPath());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		detail.finish();
		// not downloaded
		list.getChildAt(2).findViewById(R.id.pkg_item_layout_top).performClick();
		detail = start(nextStarted(), GameDetailActivity.class);
		TextView free = (TextView) detail.findViewById(R.id.tv_btn_download_directly);
		// Reading after 1.5 s of looper time lets any delayed update of the button land first.
		idle(1500);
		assertEquals("免费下载", free.getText().toString());
		detail.finish();

		for (long id = 1; id <= 5; id++) {
			// Banner ids 1 to 5 are stored paused at 31% to 35%; every stored row shares the same
			// _downloading path, so only the id ties a row to its game.
			store(id, 3, (30 + id) + "%"); // the banner's games, paused
		}
		// Id 100 is stored downloading at 40%, and id 102 is stored waiting at 0%.
		store(100L, 2, "40%");
		store(102L, 4, "0%");
		// the banner hands on its own game's download item, the one shown (the first, if tapped before it turns)
		ViewPager banner = (ViewPager) list.getChildAt(0).findViewById(R.id.view_pager);
		int shown = banner.getCurrentItem();
		banner.getChildAt(0).performClick();
		detail = start(nextStarted(), GameDetailActivity.class);
		assertEquals(BANNER[shown], ((TextView) detail.findViewById(R.id.tv_game_detail_title)).getText().toString());
		TextView paused = (TextView) detail.findViewById(R.id.tv_btn_download_directly);
		waitFor(() -> paused.getText().toString().startsWith("继续"));
		// The page shown is 0-based and its game id is shown + 1, so the stored percent is 31 +
		// shown: page 2 gives 继续(33%).
		assertEquals("继续(" + (31 + shown) + "%)", paused.getText().toString());
		detail.finish();

		GameTypeShowActivity category = openCategory(tab, R.id.layout_xiuxianyizhi);
		ListView rows = (ListView) category.findViewById(R.id.listView);
		// A list row gives states 2 and 3 the same label. 消消乐园 is banner game 2, stored paused;
		// the next row's game is the one stored as id 100.
		assertEquals(Arrays.asList("消消乐园", "下载中"), Arrays.asList(name(rows, 0), texts(rows.getChildAt(0)).get(3)));
		assertEquals(Arrays.asList("益智小游戏1", "下载中"), Arrays.asList(name(rows, 1), texts(rows.getChildAt(1)).get(3)));
		assertEquals(Arrays.asList("益智小游戏2", "下载"), Arrays.asList(name(rows, 2), texts(rows.getChildAt(2)).get(3)));
		// not downloaded: the category hands on the path the download writes to, as the tab's lists do
		rows.getChildAt(2).findViewById(R.id.pkg_item_layout_top).performClick();
		// The path is the storage's quickbox folder, the game's save name and the _downloading
		// suffix, read from the item MyApplication holds for the detail.
		assertEquals(new File(quickbox, "a_g1.apk").getAbsolutePath() + "_downloading",
				application().getStartDownloadAppItem().getFilePath());
		start(nextStarted(), GameDetailActivity.class).finish();

		// downloading → pause → paused → resume
		rows.getChildAt(1).findViewById(R.id.pkg_item_layout_top).performClick();
		detail = start(nextStarted(), GameDetailActivity.class);
		TextView toggle = (TextView) detail.findViewById(R.id.tv_btn_download_directly);
		waitFor(() -> "暂停(40%)".equals(toggle.getText().toString()));
		toggle.performClick();
		// Each tap writes the new state to the download_app row at once (2 to 3, then back to 2),
		// while the label changes only as the looper runs.
		assertEquals(3, (int) stored(100L).getDownloadState());
		waitFor(() -> "继续(40%)".equals(toggle.getText().toString()));
		toggle.performClick();
		assertEquals(2, (int) stored(100L).getDownloadState());
		waitFor(() -> "暂停(40%)".equals(toggle.getText().toString()));
		// Back: to the category it came from
		detail.findViewById(R.id.iv_btn_top_bar_left).performClick();
		// Back from a detail opened from a category starts GameTypeShowActivity, not the tab host.
		assertEquals(GameTypeShowActivity.class.getName(), nextStarted().getComponent().getClassName());

		// waiting
		rows.getChildAt(3).findViewById(R.id.pkg_item_layout_top).performClick();
		detail = start(nextStarted(), GameDetailActivity.class);
		TextView waiting = (TextView) detail.findViewById(R.id.tv_btn_download_directly);
		waitFor(() -> "等待下载".equals(waiting.getText().toString()));
		// Row 3 is the game stored as id 102, waiting; its button cannot be tapped.
		assertFalse(waiting.isClickable());
	}

	/** Hot order pages by 20 while a page is full; the time tab starts again from its first page. */
	@Test
	public void categorySortsAndPages() throws Exception {
		TabGameActivity tab = gamesTab();
		GameTypeShowActivity category = openCategory(tab, R.id.layout_xiuxianyizhi);
		ListView list = (ListView) category.findViewById(R.id.listView);
		assertEquals(20, list.getAdapter().getCount());
		int asked = requests("/findApp");
		// the next page fails (no server for a moment): the next scroll asks for it again
		server().stop();
		list.fling(20000);
		idle(1500);
		server().start();
		list.fling(20000);
		idleUntil(() -> list.getAdapter().getCount() == 23, 10000);
		// After restarting, exactly one more /findApp means the retry asked once; 20 + 3 gives 23
		// games.
		assertEquals(asked + 1, requests("/findApp"));
		// the last page was short: no more requests
		list.fling(20000);
		idle(3000);
		// The page of 3 was under 20, so a further fling must send no request.
		assertEquals(asked + 1, requests("/findApp"));
		List<Long> hot = loadTimes(category);
		assertEquals(23, hot.size());
		for (int i = 1; i < hot.size(); i++) {
			assertTrue(hot.get(i - 1) >= hot.get(i));
		}

		category.findViewById(R.id.tv_btn_order_by_time_text).performClick();
		// Switching to time order empties the list at once, before its first page arrives.
		assertEquals(0, list.getCount());
		waitFor(() -> list.getAdapter().getCount() == 20);
		assertEquals("益智小游戏22", ((App) list.getAdapter().getItem(1)).getName());
		list.fling(20000);
		idleUntil(() -> list.getAdapter().getCount() == 23, 10000);
		// In time order the oldest game, 益智小游戏1, comes last, at index 22.
		assertEquals("益智小游戏1", ((App) list.getAdapter().getItem(22)).getName());
		// the tab already shown does not reload
		asked = requests("/findApp");
		category.findViewById(R.id.tv_btn_order_by_time_text).performClick();
		idle(1000);
		assertEquals(asked, requests("/findApp"));
		category.findViewById(R.id.tv_btn_order_by_hot_text).performClick();
		waitFor(() -> list.getAdapter().getCount() == 20);
		// Hot order starts again from its first page, and its 20 load times must equal the first
		// 20 of the earlier hot list.
		assertEquals(hot.subList(0, 20), loadTimes(category));
	}

	/** A search from a category's top bar: nothing for an unknown name, all games once the text is cleared. */
	@Test
	public void searchReturnsOnlyMatchingGames() {
		TabGameActivity tab = gamesTab();
		GameTypeShowActivity category = openCategory(tab, R.id.layout_xiuxianyizhi);
		drainStarted();
		category.findViewById(R.id.iv_btn_top_bar_right).performClick();
		GameSearchActivity search = start(nextStarted(), GameSearchActivity.class);
		// Opening search from a category finishes the category.
		assertTrue(category.isFinishing());
		ListView found = (ListView) search.findViewById(R.id.game_listview);
		waitFor(() -> found.getChildCount() > 0);
		EditText input = (EditText) search.findViewById(R.id.et_input_game_info);
		input.setText("王国");
		search.findViewById(R.id.btn_game_search).performClick();
		waitFor(() -> found.getAdapter().getCount() == 1 && name(found, 0).equals("王国online"));
		drainStarted();
		found.getChildAt(0).findViewById(R.id.pkg_item_layout_top).performClick();
		// The detail gets the search's simple class name as its flag extra, and the download
		// item's path ends in this game's save name.
		assertEquals(GameSearchActivity.class.getSimpleName(), nextStarted().getStringExtra("flag"));
		assertTrue(application().getStartDownloadAppItem().getFilePath().endsWith("/quickbox/a_g1.apk_downloading"));
		input.setText("没有这个游戏");
		search.findViewById(R.id.btn_game_search).performClick();
		waitFor(() -> found.getAdapter().getCount() == 0);
		assertEquals(0, found.getChildCount());
		// the clear icon empties the text and searches again: every game, most downloaded first
		input.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP,
				input.getWidth() - input.getTotalPaddingRight() + 1, input.getHeight() / 2, 0));
		assertEquals("", input.getText().toString());
		waitFor(() -> found.getAdapter().getCount() == 20 && name(found, 0).equals("欢乐斗地主"));
	}

	/** An earlier request's timeout leaves a later search alone; a result after a timeout shows the list again. */
	@Test
	public void searchTimeoutEndsOnlyItsOwnRequest() {
		server();
		List<Runnable> held = new ArrayList<Runnable>();
		// Every AsyncTask is held in the list instead of run, so the test decides when each one
		// starts; index 0 is the first list's task.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		GameSearchActivity search = start(new Intent(application(), GameSearchActivity.class), GameSearchActivity.class);
		View list = search.findViewById(R.id.game_listview), noNetwork = search.findViewById(R.id.no_wifi_layout);
		// Starting the first list's task now begins its timeout; the search tap then queues a
		// second task, which stays held.
		held.remove(0).run();
		idle(500);
		search.findViewById(R.id.btn_game_search).performClick();
		idle(4200); // past the first list's timeout, not the search's
		// The search's own timeout is 4.5 s: at 4.2 s the no-network view must still be INVISIBLE,
		// and at 4.7 s VISIBLE.
		assertEquals(View.INVISIBLE, noNetwork.getVisibility());
		idle(500);
		assertEquals(View.VISIBLE, noNetwork.getVisibility());
		// Running the held search task late must still bring the list back and hide the no-network
		// view.
		held.remove(0).run();
		idle(100);
		assertEquals(Arrays.asList(View.VISIBLE, View.INVISIBLE), Arrays.asList(list.getVisibility(), noNetwork.getVisibility()));
	}

	/** A first page shorter than the banner (3 games) is listed, without the banner. */
	@Test
	public void shortFirstPageIsListedWithoutTheBanner() {
		onWifi(OTHER_SSID);
		server();
		Robolectric.buildActivity(GuideActivity.class).setup();
		Intent next = nextStarted();
		// The app's game list is preset with the first 3 games of page 1 before IndexActivity is
		// built, so the tab starts with fewer games than the 5-game banner.
		application().setGameAppList(new AppEngineImpl().recommendApps(Collections.singletonMap("pageNumber", "1")).subList(0, 3));
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class, next).setup().get();
		ListView list = (ListView) index.getLocalActivityManager().getActivity("TabGameActivity").findViewById(R.id.lv_game_recommend);
		waitFor(() -> list.getChildCount() == 3);
		// Exactly three rows and no banner row: row 0 is the first game and row 2 the third.
		assertEquals(Arrays.asList("龙之传说", "丛林探险"), Arrays.asList(name(list, 0), name(list, 2)));
	}

	/**
	 * A game whose picture list is null, its page opened with no download item (as after a restart),
	 * shows, and its button is tapped, with no exception on any thread (each would end the app on a
	 * device).
	 */
	@Test
	public void detailOfAGameWithoutScreenshotsOrDownloadItem() {
		onWifi(OTHER_SSID);
		App game = new App();
		game.setId(7L);
		game.setName("开心农场主");
		game.setPicList(null);
		// The game is set on MyApplication directly and the Intent carries nothing, so the detail
		// has only that to work from.
		application().setCareApp(game);
		List<Throwable> uncaught = new CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Uncaught exceptions on every thread are collected instead of reported, and the earlier
		// handler comes back in finally even if an assertion fails.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
		try {
			GameDetailActivity detail = start(new Intent(application(), GameDetailActivity.class), GameDetailActivity.class);
			idle(1500);
			assertEquals("开心农场主", ((TextView) detail.findViewById(R.id.tv_game_detail_title)).getText().toString());
			// A null picture list must give an empty grid.
			assertEquals(0, ((GridView) detail.findViewById(R.id.pic_gallery)).getCount());
			detail.findViewById(R.id.tv_btn_download_directly).performClick();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		assertEquals(Collections.emptyList(), uncaught);
	}

	/** Closing the tab host unregisters the game lists' download receivers. */
	@Test
	public void closedGamesTabKeepsNoReceiver() {
		onWifi(OTHER_SSID);
		MovieDownloadTest.session().pause().stop().destroy();
		// After the session is paused, stopped and destroyed, no registered receiver's class may
		// sit under a .fragment.game. package.
		for (ShadowApplication.Wrapper w : shadowOf(application()).getRegisteredReceivers()) {
			assertFalse(w.broadcastReceiver.getClass().getName().contains(".fragment.game."));
		}
	}

	// ---- helpers

	/** Scrolls the list to its end for a page past the last one and checks that the list still shows. */
	private static void assertListStays(ListView list, String path) {
		int asked = requests(path);
		list.fling(20000);
		// Waits until the server has seen one more POST to the path, then gives the reply 1 s of
		// looper time before checking that the list is still visible.
		idleUntil(() -> requests(path) > asked, 10000);
		idle(1000);
		assertEquals(View.VISIBLE, list.getVisibility());
	}

	/** The list stops at its last row twice, the second time while the page the first asked for is on its way. */
	private static void endTwice(ListView list) {
		// The private scroll listener is read by reflection, so the idle scroll state can be sent
		// by hand.
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
		// Selecting the last adapter position brings the end of the list on screen before the idle
		// event.
		list.setSelection(list.getAdapter().getCount() - 1);
		idle(100);
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		MovieDownloadTest.sleep(300);
		// The second idle event comes 300 ms after the first, while its page may still be loading;
		// callers then check that the count grew by exactly one page.
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	private static TabGameActivity gamesTab() {
		onWifi(OTHER_SSID);
		IndexActivity index = launch();
		((RadioButton) index.findViewById(R.id.tab_rb_2)).performClick();
		// The tab host's LocalActivityManager keeps the games tab under the id TabGameActivity,
		// and each call launches a fresh app through the splash.
		return (TabGameActivity) index.getLocalActivityManager().getActivity("TabGameActivity");
	}

	private static GameTypeShowActivity openCategory(TabGameActivity tab, int tile) {
		((RadioButton) tab.findViewById(R.id.type)).performClick();
		// The categories pane has to be shown before a tile can be tapped; 200 ms gives the switch
		// time to happen.
		idle(200);
		drainStarted();
		tab.findViewById(tile).performClick();
		GameTypeShowActivity category = start(nextStarted(), GameTypeShowActivity.class);
		ListView list = (ListView) category.findViewById(R.id.listView);
		// More than three rows means the first page has arrived and been laid out.
		waitFor(() -> list.getChildCount() > 3);
		return category;
	}

	/** A game's row: name, size, downloads, button. */
	private static void assertRow(View row, String name, String downloads, String button) {
		List<String> t = texts(row);
		// Only the last four texts are used, so rows with an extra leading text, such as a rank
		// number, compare the same way.
		t = t.subList(t.size() - 4, t.size());
		assertEquals(Arrays.asList(name, downloads, button), Arrays.asList(t.get(0), t.get(2), t.get(3)));
		assertTrue(t.get(1), t.get(1).matches("[0-9.]+M"));
	}

	/** The game's name in the list's shown row i, "" when there is none. */
	private static String name(ListView list, int i) {
		View row = list.getChildAt(i);
		List<String> t = row == null ? null : texts(row);
		// A row with five texts has an extra leading one, so the name is at index 1; otherwise it
		// comes first.
		return t == null || t.isEmpty() ? "" : t.get(t.size() == 5 ? 1 : 0);
	}

	private static MyApplication application() {
		return (MyApplication) RuntimeEnvironment.getApplication();
	}

	private static List<Long> loadTimes(GameTypeShowActivity category) {
		ListView list = (ListView) category.findViewById(R.id.listView);
		List<Long> out = new ArrayList<Long>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.add(((App) list.getAdapter().getItem(i)).getLoadTimes());
		}
		return out;
	}

	private static int requests(String path) {
		int n = 0;
		for (String r : server().getRequests()) {
			// Only exact "POST " + path entries count, so image GETs and other paths are ignored.
			if (r.equals("POST " + path)) {
				n++;
			}
		}
		return n;
	}

	/** A download_app row as a download leaves it. */
	private static void store(long id, int state, String percentage) {
		DownloadAppItem item = new DownloadAppItem();
		item.setId(id);
		item.setAppName("game " + id);
		item.setDownloadState(state);
		item.setPercentage(percentage);
		item.setFilePath(new File(Environment.getExternalStorageDirectory(), "quickbox/a_g1.apk_downloading").getAbsolutePath());
		MovieDownloadTest.db().insertObject(item, "download_app");
	}

	private static DownloadAppItem stored(long id) {
		// The id is compared as a string; get(0) throws when no row has that id.
		List<DownloadAppItem> l = MovieDownloadTest.db().findItemsByWhereAndWhereValue("id", id + "", DownloadAppItem.class, "download_app", null);
		return l.get(0);
	}

	private static void write(File f) {
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(new byte[1024]);
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void drainStarted() {
		// Empties the queue of started Intents, so the next nextStarted() returns only what the
		// next tap starts.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
	}

	/**
	 * Runs the main looper with its clock at about real speed until the condition holds, so the
	 * screens' 4.5 s load timeouts do not fire while the stand-in replies.
	 */
	private static void waitFor(BooleanSupplier condition) {
		// Each step moves the looper 20 ms and sleeps 20 ms, so looper time never runs ahead of
		// real time; after 20 s of real time it fails as an assertion.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
