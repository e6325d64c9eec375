/*
 * Drives the app under Robolectric through the Offline tab and through game downloads, then checks
 * what the screens, the download_movie and download_app tables, the files under the quickbox
 * folder and the test server show. The Offline tests write finished movies before launch: one test
 * also writes a serialized movie.txt, the other only a database row. The game tests start a
 * download from a list, pause it from its Download-tab row, resume it and wait for the stored
 * state to reach 6. Private helpers read the grid's titles and selection marks, the stored app row
 * and, through reflection, whether a row's download task has cancelled its Timer. tearDown calls
 * reset() after every test.
 */
package com.dortanex.quickbox.activity;

import static com.dortanex.quickbox.AppTestSupport.*;
import static com.dortanex.quickbox.activity.MovieDownloadTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dortanex.quickbox.GlobalParams;
import com.dortanex.quickbox.MyApplication;
import com.dortanex.quickbox.R;
import com.dortanex.quickbox.download.DownloadAppItem;
import com.dortanex.quickbox.download.DownloadMovieItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Offline tab (restored from movie.txt on the first visit, play, delete in edit mode
 * and by a long press); a game's download into the Download tab and its finished apps.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineAndAppDownloadTest {

	@After
	public void tearDown() {
		reset();
	}

	@Test
	public void offlineTabRestoresPlaysAndDeletesMovies() throws IOException {
		onWifi(OTHER_SSID);
		// The quickbox folder holds both the movie files and movie.txt, and it must exist before
		// movie() writes into it.
		File folder = new File(Environment.getExternalStorageDirectory(), "quickbox");
		folder.mkdirs();
		// what an earlier install left: its finished movies, one of them in three segments
		List<DownloadMovieItem> saved = new ArrayList<DownloadMovieItem>();
		saved.add(movie(folder, 1, "星际归途", "a.mp4"));
		saved.add(movie(folder, 3, "长河", "seg0.mp4#seg1.mp4#seg2.mp4"));
		saved.add(movie(folder, 5, "小熊快跑", "a.mp4"));
		saved.add(movie(folder, 7, "雾都", "a.mp4"));
		// Deleting the fourth movie's file keeps 雾都 listed but leaves it without a file, which the
		// later tap on it needs for the missing-file toast.
		new File(saved.get(3).getFilePath()).delete();
		// The whole ArrayList is written as one object, and it must be written before launch() so
		// the first visit to the tab finds it.
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(folder, "movie.txt")));
		out.writeObject(saved);
		out.close();

		IndexActivity index = launch();
		((RadioButton) index.findViewById(R.id.tab_rb_3)).performClick();
		TabOfflineActivity tab = (TabOfflineActivity) index.getLocalActivityManager().getActivity("TabOfflineActivity");
		GridView grid = (GridView) tab.findViewById(R.id.gv_offline_videos);
		// Waits up to 5000 ms until all four entries from movie.txt are laid out.
		idleUntil(() -> grid.getChildCount() == 4, 5000);
		assertEquals(Arrays.asList("星际归途", "长河", "小熊快跑", "雾都"), titles(grid));
		// Restoring also stores each entry in download_movie, so all four rows carry downloadState
		// 6.
		assertEquals(4, db().findItemsByWhereAndWhereValue("downloadState", "6", DownloadMovieItem.class,
				"download_movie", null).size());
		// the cover comes from the stand-in in place of the default icon
		ImageView cover = (ImageView) grid.getChildAt(0).findViewById(R.id.topic_thumb_imageview);
		// Passes once the cover's drawable no longer comes from video_default_icon, that is, once
		// the cover image has loaded.
		idleUntil(() -> shadowOf(cover.getDrawable()).getCreatedFromResId() != R.drawable.video_default_icon, 5000);

		// a tap plays the movie's file; one whose file is gone says so
		grid.performItemClick(grid.getChildAt(1), 1, 3);
		// The tap at position 1 with id 3 (the three-segment movie) must have started the player,
		// and its intent carries VIDEO_TYPE 4.
		Intent play = nextStarted();
		assertEquals(4, play.getIntExtra(GlobalParams.VIDEO_TYPE, 0));
		VideoBufferMediaPlayer player = start(play, VideoBufferMediaPlayer.class);
		assertEquals("长河", text(player.getWindow().getDecorView(), R.id.tv_title));
		assertEquals("长河", ((MyApplication) RuntimeEnvironment.getApplication()).getPlayingMovie().getMovieName());
		player.finish();
		// Position 3 with id 7 is 雾都, whose file was deleted, so the tap shows the toast and
		// starts no activity.
		grid.performItemClick(grid.getChildAt(3), 3, 7);
		assertEquals("视频文件不存在", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// edit mode: one selected and unselected, all, none
		tab.findViewById(R.id.iv_btn_top_bar_right).performClick();
		// The top bar's right button enters edit mode and shows the select layout.
		assertEquals(View.VISIBLE, tab.findViewById(R.id.preload_edit_select_layout).getVisibility());
		Button all = (Button) tab.findViewById(R.id.preload_edit_select_all_button);
		Button delete = (Button) tab.findViewById(R.id.preload_edit_select_delete_button);
		idle(100);
		// In edit mode a tap toggles the cell's selection instead of playing it: delete is enabled
		// with one cell selected and disabled again with none.
		grid.performItemClick(grid.getChildAt(0), 0, 1);
		assertEquals(Arrays.asList(true, false, false, false), selected(grid));
		assertTrue(delete.isEnabled());
		grid.performItemClick(grid.getChildAt(0), 0, 1);
		assertEquals(Arrays.asList(false, false, false, false), selected(grid));
		assertFalse(delete.isEnabled());
		// The select-all button toggles: the first click selects all four and relabels it 全不选, and
		// the second clears them and restores 全选.
		all.performClick();
		idle(100);
		assertEquals("全不选", all.getText().toString());
		assertEquals(Arrays.asList(true, true, true, true), selected(grid));
		all.performClick();
		idle(100);
		assertEquals("全选", all.getText().toString());
		assertEquals(Arrays.asList(false, false, false, false), selected(grid));
		// the segmented one and another deleted with their files after the confirm
		grid.performItemClick(grid.getChildAt(1), 1, 3);
		grid.performItemClick(grid.getChildAt(2), 2, 5);
		// Delete only asks; the two entries go once the positive button of the latest alert dialog
		// is clicked.
		delete.performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		assertEquals(Arrays.asList("星际归途", "雾都"), titles(grid));
		// The segmented movie's files carry the suffixes 0 to 2 that movie() gave them, so each of
		// the three must be gone.
		for (int i = 0; i < 3; i++) {
			assertFalse(new File(saved.get(1).getFilePath() + i).exists());
		}
		assertFalse(new File(saved.get(2).getFilePath()).exists());
		// state() gives -1 for both deleted ids, 3 and 5.
		assertEquals(-1, state(3L));
		assertEquals(-1, state(5L));
		// A second click on the same button leaves edit mode and hides the select layout.
		tab.findViewById(R.id.iv_btn_top_bar_right).performClick();
		assertEquals(View.GONE, tab.findViewById(R.id.preload_edit_select_layout).getVisibility());

		// a long press asks, and deletes that one
		assertTrue(grid.getChildAt(0).performLongClick());
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = menu.getListView();
		// The long-press menu's first item is 确定, and clicking position 0 deletes 星际归途 together
		// with its file and its stored state.
		assertEquals("确定", items.getAdapter().getItem(0).toString());
		items.performItemClick(null, 0, 0);
		idle(100);
		assertEquals(Arrays.asList("雾都"), titles(grid));
		assertFalse(new File(saved.get(0).getFilePath()).exists());
		assertEquals(-1, state(1L));
	}

	@Test
	public void gameDownloadsFromItsListPausesResumesFromItsDetailAndInstalls() {
		onWifi(OTHER_SSID);
		IndexActivity index = launch();
		((RadioButton) index.findViewById(R.id.tab_rb_2)).performClick();
		ListView games = (ListView) index.getLocalActivityManager().getActivity("TabGameActivity")
				.findViewById(R.id.lv_game_recommend);
		// Waits up to 20000 ms for more than two rows, so that row 1 exists and is laid out.
		idleUntil(() -> games.getChildCount() > 2, 20000);
		View game = games.getChildAt(1);
		assertEquals("龙之传说", text(game, R.id.tv_web_app_title));
		// The server's download count for app id 1 before this download; it must be exactly one
		// higher once the apk is finished.
		int reported = count(server().getAppDownloads().get(1L));
		TextView status = (TextView) game.findViewById(R.id.btn_app_status);
		// The list row's status button starts the download and relabels itself at once.
		status.performClick();
		assertEquals("下载中", status.getText().toString());

		// a row in the Download tab; its progress; paused there
		TabDownloadActivity tab = downloadTab(index);
		LinearLayout rows = (LinearLayout) tab.findViewById(R.id.linear_layout_downloading);
		step(() -> rows.getChildCount() == 1);
		View row = rows.getChildAt(0);
		// The finished file's name; while the download runs, the bytes go to the same path with
		// _downloading appended.
		File apk = new File(Environment.getExternalStorageDirectory(), "quickbox/a_g2.apk");
		// The row is paused with that temporary file and the full size of 122880 bytes, and the
		// row's button is returned so its label can be checked.
		TextView button = pauseAfterLastBytes(row, new File(apk.getPath() + "_downloading"), 122880);
		assertEquals("龙之传说", text(row, R.id.movie_name_item));
		assertTrue(text(row, R.id.current_progress).endsWith("%"));
		// The 122880 bytes appear as 123 kB: 122880 / 1000 = 122.88, rounded.
		assertTrue(text(row, R.id.movie_file_size).endsWith("/123 kB"));
		assertEquals("继续", button.getText().toString());
		// State 3 is stored on the pause and is still 3 after 1500 ms more, so the pause holds.
		assertEquals(3, (int) stored().getDownloadState());
		idle(1500);
		assertEquals(3, (int) stored().getDownloadState());
		// the ranking, loaded while the game is not finished
		TabGameActivity gamesTab = (TabGameActivity) index.getLocalActivityManager().getActivity("TabGameActivity");
		((RadioButton) gamesTab.findViewById(R.id.rank)).performClick();
		ListView ranking = (ListView) gamesTab.findViewById(R.id.lv_ranking_web_apps);
		idleUntil(() -> ranking.getChildCount() > 2, 20000);
		// This ranking row is loaded while the game is still paused, so its later 安装 label shows
		// that the finished download updates rows already on screen.
		View ranked = ranking.getChildAt(2);
		assertEquals("龙之传说", text(ranked, R.id.tv_web_app_title));

		// resumed from the game's detail, through the stored state
		drainStarted();
		game.findViewById(R.id.pkg_item_layout_top).performClick();
		GameDetailActivity detail = start(nextStarted(), GameDetailActivity.class);
		TextView resume = (TextView) detail.findViewById(R.id.tv_btn_download_directly);
		// The detail screen reads the stored paused state and labels its button with the 继续(
		// prefix.
		idleUntil(() -> resume.getText().toString().startsWith("继续("), 5000);
		resume.performClick();
		// done: the file under its name, the installer, the finished list
		idleUntil(() -> stored() != null && stored().getDownloadState() == 6, 10000);
		idle(200);
		// All 122880 bytes end up under the final name, not under the _downloading one.
		assertEquals(122880, apk.length());
		assertEquals(View.GONE, row.getVisibility());
		// The finished row is hidden, and its task's Timer has been cancelled.
		assertTrue(ended(row));
		assertEquals(reported + 1, count(server().getAppDownloads().get(1L)));
		// Finishing starts the installer as an ACTION_VIEW intent on the apk's path.
		Intent installer = nextStarted();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals(apk.getPath(), installer.getData().getPath());
		// the ranking's row installs it too
		assertEquals("安装", text(ranked, R.id.btn_app_status));
		// The ranking row's button now reads 安装 and starts the same installer.
		ranked.findViewById(R.id.btn_app_status).performClick();
		assertEquals(apk.getPath(), nextStarted().getData().getPath());

		((RadioButton) tab.findViewById(R.id.rb_app_download_ok)).performClick();
		LinearLayout done = (LinearLayout) tab.findViewById(R.id.linear_layout_download_ok);
		assertEquals("龙之传说", text(done.getChildAt(0), R.id.movie_name_item));
		assertEquals("安装", text(done.getChildAt(0), R.id.stop_download_bt));
		done.getChildAt(0).findViewById(R.id.stop_download_bt).performClick();
		installer = nextStarted();
		assertEquals(apk.getPath(), installer.getData().getPath());
		// The finished list's install button also sets the Android package-archive MIME type.
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// delete, after the confirm: the file and the row
		done.getChildAt(0).findViewById(R.id.delete_movie).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("确定要删除吗？", text(confirm.getWindow().getDecorView(), R.id.tv_dialog_tips));
		// After OK, the finished row, the apk and the download_app row are all gone.
		confirm.findViewById(R.id.bt_ok).performClick();
		assertEquals(0, done.getChildCount());
		assertFalse(apk.exists());
		assertNull(stored());
	}

	/**
	 * A game being downloaded from the search stays so when the same search runs again: its button
	 * starts no second download. A second download of it (from a new search screen) takes over, and
	 * the first task ends.
	 */
	@Test
	public void gameDownloadedFromTheSearchIsNotStartedTwice() {
		onWifi(OTHER_SSID);
		IndexActivity index = launch();
		GameSearchActivity search = search("龙之传说");
		ListView found = (ListView) search.findViewById(R.id.game_listview);
		found.getChildAt(0).findViewById(R.id.btn_app_status).performClick();
		LinearLayout rows = (LinearLayout) downloadTab(index).findViewById(R.id.linear_layout_downloading);
		step(() -> rows.getChildCount() == 1);
		View first = rows.getChildAt(0);
		// The first row is paused the same way as in the game test, with the same temporary file
		// and size.
		pauseAfterLastBytes(first, new File(Environment.getExternalStorageDirectory(), "quickbox/a_g2.apk_downloading"), 122880);
		search.findViewById(R.id.btn_game_search).performClick();
		idle(1000);
		// Running the same search again on the same screen and tapping its result's button adds no
		// second row.
		found.getChildAt(0).findViewById(R.id.btn_app_status).performClick();
		idle(500);
		assertEquals(1, rows.getChildCount());

		// A new search screen does start a second download, so a second row appears.
		ListView again = (ListView) search("龙之传说").findViewById(R.id.game_listview);
		again.getChildAt(0).findViewById(R.id.btn_app_status).performClick();
		step(() -> rows.getChildCount() == 2);
		// the older task's timer, on its own thread, sees the newer task and ends
		idleUntil(() -> ended(first), 10000);
	}

	/**
	 * Opens a fresh GameSearchActivity and waits up to 20000 ms for its first list, then types the
	 * name, searches and waits until exactly one result is both in the adapter and laid out.
	 * Callers treat child 0 as that game.
	 */
	private static GameSearchActivity search(String name) {
		GameSearchActivity search = start(new Intent(RuntimeEnvironment.getApplication(), GameSearchActivity.class), GameSearchActivity.class);
		ListView found = (ListView) search.findViewById(R.id.game_listview);
		idleUntil(() -> found.getChildCount() > 0, 20000);
		((TextView) search.findViewById(R.id.et_input_game_info)).setText(name);
		search.findViewById(R.id.btn_game_search).performClick();
		idleUntil(() -> found.getAdapter().getCount() == 1 && found.getChildCount() == 1, 20000);
		return search;
	}

	/** Whether the download task of the Download tab's row has stopped its timer (a stopped Timer takes no task). */
	private static boolean ended(View row) {
		// The delete button's listener is an inner class of the download task, so its this$0 field
		// is the enclosing task, whose timer field is read next.
		Object task = ReflectionHelpers.getField(shadowOf((View) row.findViewById(R.id.delete_movie)).getOnClickListener(), "this$0");
		try {
			// Scheduling on a cancelled Timer throws IllegalStateException, which counts as ended;
			// on a live Timer the empty task is queued with zero delay and does nothing.
			ReflectionHelpers.<Timer>getField(task, "timer").schedule(new TimerTask() {
				public void run() {
				}
			}, 0);
			return false;
		} catch (IllegalStateException e) {
			return true;
		}
	}

	private static DownloadAppItem stored() {
		// Reads the download_app row with id 1, the game in these tests; null once it has been
		// deleted.
		List<DownloadAppItem> l = db().findItemsByWhereAndWhereValue("id", "1", DownloadAppItem.class, "download_app", null);
		return l.isEmpty() ? null : l.get(0);
	}

	private static void drainStarted() {
		// Pops recorded activity starts until none is left, so the next nextStarted() sees only
		// later starts.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
	}

	/** A finished movie as the app stores it, with its file(s) on disk. */
	@Test
	public void firstVisitWithoutSavedFileShowsFinishedDownloads() throws IOException {
		onWifi(OTHER_SSID);
		File folder = new File(Environment.getExternalStorageDirectory(), "quickbox");
		folder.mkdirs();
		// No movie.txt is written here; the finished movie is only inserted into download_movie
		// before launch, and the first visit must still list it.
		db().insertBeanList(new ArrayList<DownloadMovieItem>(List.of(movie(folder, 1, "星际归途", "a.mp4"))), "download_movie");
		IndexActivity index = launch();
		((RadioButton) index.findViewById(R.id.tab_rb_3)).performClick();
		GridView grid = (GridView) index.getLocalActivityManager().getActivity("TabOfflineActivity").findViewById(R.id.gv_offline_videos);
		idleUntil(() -> grid.getChildCount() == 1, 5000);
		assertEquals(Arrays.asList("星际归途"), titles(grid));
	}

	/**
	 * Builds a finished entry (state 6, 100%, not a first download) and writes each of its files
	 * as 1000 zero bytes. For a.mp4 the single file is m_<name> with the URL
	 * base/movie/movie/m/a.mp4; for seg0.mp4#seg1.mp4#seg2.mp4 it writes m_<name>0 to m_<name>2
	 * and joins three URLs with #.
	 */
	private static DownloadMovieItem movie(File folder, long id, String name, String files) throws IOException {
		DownloadMovieItem m = new DownloadMovieItem();
		m.setId(id);
		m.setMovieName(name);
		m.setFilePath(new File(folder, "m_" + name).getAbsolutePath());
		String base = server().getBaseUrl();
		StringBuilder urls = new StringBuilder();
		String[] parts = files.split("#");
		for (int i = 0; i < parts.length; i++) {
			urls.append(i == 0 ? "" : "#").append(base).append("/movie/movie/m/").append(parts[i]);
			// A single part uses the path as it is, while several parts each get their index
			// appended, the suffixes the delete test checks.
			File f = new File(m.getFilePath() + (parts.length == 1 ? "" : "" + i));
			FileOutputStream out = new FileOutputStream(f);
			out.write(new byte[1000]);
			out.close();
		}
		m.setDownloadUrl(urls.toString());
		// The cover number cycles from 1 to 4 with the id: ids 1, 3, 5 and 7 give 2.png, 4.png,
		// 2.png and 4.png.
		m.setMovieCoverUrl(base + "/movie/pic/p/" + (id % 4 + 1) + ".png");
		m.setDownloadState(6);
		m.setPercentage("100%");
		m.setFirstDownload(false);
		return m;
	}

	private static List<String> titles(GridView grid) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			out.add(text(grid.getChildAt(i), R.id.video_offline_title));
		}
		return out;
	}

	private static List<Boolean> selected(GridView grid) {
		List<Boolean> out = new ArrayList<Boolean>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			// A cell counts as selected when its delete mark is visible.
			out.add(grid.getChildAt(i).findViewById(R.id.video_offline_delete_btn).getVisibility() == View.VISIBLE);
		}
		return out;
	}
}
