/*
 * Exercises the full-screen VideoBufferMediaPlayer and the VideoBuffer and VideoPlayActivity
 * screens under Robolectric, checking playback, statistics and saved positions against the HTTP
 * server that server() returns. Each player is built through player(), which first sets the movie
 * as the application's playing movie and then reports the surface as created, and tests wait with
 * awaitPlaying before touching controls. Downloaded movies are zero-filled files written by
 * downloaded(), and the assertions rely on 4 KB of file per second of playback, so 400 KB gives
 * 100 s. Saved positions are read back from the "config" preferences, keyed by stream URL, or from
 * the download_movie table.
 */
package com.dortanex.quickbox.activity;

import static com.dortanex.quickbox.AppTestSupport.*;
import static com.dortanex.quickbox.activity.VideoDetailTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.dortanex.quickbox.GlobalParams;
import com.dortanex.quickbox.MyApplication;
import com.dortanex.quickbox.R;
import com.dortanex.quickbox.download.DownloadMovieItem;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDBFrank;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The full-screen player, VideoBuffer and VideoPlayActivity. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	@After
	public void tearDown() {
		// Runs the shared AppTestSupport reset after every test, including failed ones, since
		// JUnit runs @After methods whatever the outcome.
		reset();
	}

	static MyApplication app() {
		// The cast gives access to the playing-movie accessors that the players read their movie
		// from.
		return (MyApplication) RuntimeEnvironment.getApplication();
	}

	/** A downloaded movie of the given size per file: one file, or one per "#" part of its URL. */
	static DownloadMovieItem downloaded(long id, String name, int kb, int parts) throws IOException {
		// mkdirs returns false without throwing when the folder already exists, so repeated calls
		// across tests do no harm.
		File dir = new File(Environment.getExternalStorageDirectory(), "quickbox");
		dir.mkdirs();
		String path = new File(dir, "m_" + name).getPath();
		StringBuilder url = new StringBuilder();
		for (int i = 0; i < parts; i++) {
			// With one part the file is the path itself; with several, each part gets its index
			// appended (m_three0, m_three1, m_three2) while the item's file path stays the bare
			// m_three.
			try (FileOutputStream out = new FileOutputStream(parts == 1 ? path : path + i)) {
				// Only the size matters to the assertions: 64 KB of zeros plays as 16 s per part.
				out.write(new byte[kb * 1024]);
			}
			// The "#" goes before every entry but the first, so three parts give three entries
			// joined by two # signs, one per file.
			url.append(i == 0 ? "" : "#").append("http://box/").append(name).append(i);
		}
		DownloadMovieItem m = new DownloadMovieItem();
		m.setId(id);
		m.setMovieName(name);
		m.setFilePath(path);
		m.setDownloadUrl(url.toString());
		m.setDownloadState(6);
		return m;
	}

	/** The full-screen player for this movie as its callers start it; the surface comes up. */
	static ActivityController<VideoBufferMediaPlayer> player(DownloadMovieItem movie, int type) {
		server();
		// The player takes its movie from the application, not from the intent; the intent carries
		// only the video type, which these tests set to 4 for downloaded files and 5 for streamed
		// URLs.
		app().setPlayingMovie(movie);
		ActivityController<VideoBufferMediaPlayer> c = Robolectric.buildActivity(VideoBufferMediaPlayer.class,
				new Intent().putExtra(GlobalParams.VIDEO_TYPE, type)).setup();
		// Robolectric draws no real surface, so its creation is reported by hand on R.id.surface
		// before the controller is returned.
		surfaceCreated(c.get(), R.id.surface);
		return c;
	}

	static void awaitPlaying(VideoBufferMediaPlayer p) {
		// The null check comes first because the player can be absent until the video opens; 10000
		// is the wait in milliseconds handed to idleUntil.
		idleUntil(() -> VideoDetailTest.player(p) != null && VideoDetailTest.player(p).isPlaying(), 10000);
	}

	/**
	 * Sends steps moves of dx and dy pixels each from (500, 300), 20 ms apart, then lifts at the
	 * last point; swipe(surface, 100, 0, 3) ends at x 800.
	 */
	static void swipe(View v, float dx, float dy, int steps) {
		long t = android.os.SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 300, 0));
		for (int i = 1; i <= steps; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 500 + dx * i, 300 + dy * i, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * steps + 20, MotionEvent.ACTION_UP, 500 + dx * steps, 300 + dy * steps, 0));
	}

	static int drawable(VideoBufferMediaPlayer p, int id) {
		// Reads the resource the ImageView's drawable was created from, through Robolectric's
		// shadow, so icons compare by R.drawable id.
		return shadowOf(((ImageView) p.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void fullScreenFromDetailStreamsSeeksKeepsPositionAndPostsStatistics() {
		// the detail of 山城往事 (big.mp4, 256 s) on the internet hosts, then its full-screen button
		ActivityController<VideoDetailActivity> dc = Robolectric.buildActivity(VideoDetailActivity.class, tapPoster(OTHER_SSID, 1, 1)).setup();
		VideoDetailActivity d = dc.get();
		idleUntil(() -> VideoDetailTest.player(d) != null, 10000);
		d.findViewById(R.id.iv_fullscreen_switch).performClick();
		// The full-screen button only records a started intent; Robolectric does not launch it, so
		// the player is built from that intent by hand below.
		Intent intent = nextStarted();
		dc.pause();
		// Counted before the player opens, so the wait below notices this player's own /statPlay
		// among earlier ones.
		int plays = server().getPlays().size();
		ActivityController<VideoBufferMediaPlayer> c = Robolectric.buildActivity(VideoBufferMediaPlayer.class, intent).setup();
		VideoBufferMediaPlayer p = c.get();
		surfaceCreated(p, R.id.surface);
		awaitPlaying(p);
		String url = server().getBaseUrl() + "/movie/movie/m/big.mp4";
		assertTrue(server().getRequests().contains("GET /movie/movie/m/big.mp4"));
		assertEquals("山城往事", text(p, R.id.tv_title));
		// 256 s is four minutes sixteen seconds, shown as 00:04:16, and the seek bar counts whole
		// seconds, hence a max of 256.
		assertEquals("00:04:16", text(p, R.id.total_time));
		assertEquals(new SimpleDateFormat("HH:mm").format(new Date()), text(p, R.id.tv_beijing_time));
		SeekBar seek = p.findViewById(R.id.seek_bar_process);
		assertEquals(256, seek.getMax());
		// /statPlay when playing starts
		idleUntil(() -> server().getPlays().size() > plays, 5000);
		Map<String, String> play = server().getPlays().get(plays);
		String serial = p.getSharedPreferences("config", 0).getString("serial", null);
		assertEquals("4", play.get("movieId"));
		assertEquals(serial, play.get("serial"));
		// Only the prefix is fixed: uniq begins with the device serial from "config" followed by
		// "T".
		assertTrue(play.get("uniq").startsWith(serial + "T"));

		// play/pause, the seek bar, and the current time the timer shows
		MediaPlayer mp = VideoDetailTest.player(p);
		// The bar is in seconds: progress 200 becomes a seek to at least 200000 ms once
		// onStopTrackingTouch is called directly, as a finger leaving the bar would.
		seek.setProgress(200);
		p.onStopTrackingTouch(seek);
		assertTrue(mp.getCurrentPosition() >= 200000);
		p.findViewById(R.id.iv_pause_play).performClick();
		assertFalse(mp.isPlaying());
		// While paused, the timer label settles at 200 s, i.e. 00:03:20; waiting on the label
		// covers the timer's next tick.
		idleUntil(() -> text(p, R.id.current_time).equals("00:03:20"), 10000);
		p.findViewById(R.id.iv_pause_play).performClick();
		assertTrue(mp.isPlaying());

		// battery and volume bar
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45)
				.putExtra("scale", 50).putExtra("status", BatteryManager.BATTERY_STATUS_DISCHARGING));
		// Gives the registered receiver time to get the sticky battery broadcast.
		idle(100);
		// Level 45 of scale 50 is 90 %, which the screen shows with the battery_80 icon.
		assertEquals(R.drawable.battery_80, drawable(p, R.id.iv_battery));
		AudioManager audio = (AudioManager) p.getSystemService(Context.AUDIO_SERVICE);
		SeekBar volume = p.findViewById(R.id.volume_seekbar);
		// The volume bar mirrors the music stream, in the stream's own steps.
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume.getMax());
		assertEquals(audio.getStreamVolume(AudioManager.STREAM_MUSIC), volume.getProgress());
		p.findViewById(R.id.iv_speaker).performClick();
		assertEquals(View.VISIBLE, p.findViewById(R.id.layout_volume).getVisibility());

		// a tap on the controller hides it, a tap on the picture shows it
		touch(p.findViewById(R.id.media_controller), MotionEvent.ACTION_UP, 5, 5);
		assertEquals(View.INVISIBLE, p.findViewById(R.id.media_controller).getVisibility());
		touch(p.findViewById(R.id.surface), MotionEvent.ACTION_UP, 5, 5);
		assertEquals(View.VISIBLE, p.findViewById(R.id.media_controller).getVisibility());

		// leaving keeps the position for the URL; the next player of it starts there
		c.pause();
		long saved = p.getSharedPreferences("config", 0).getLong(url, 0);
		assertTrue(saved >= 200000);
		// mobile data comes while the player is paused, its player released: nothing to ask
		VideoDetailTest.onMobile();
		// The connectivity broadcast arrives after the pause released the media player, so no
		// mobile-data prompt is expected.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle(100);
		// Stopping and destroying posts the play duration, keyed by the uniq from the earlier
		// /statPlay.
		c.stop().destroy();
		idleUntil(() -> server().getDurations().containsKey(play.get("uniq")), 5000);
		// The duration is seconds since the player opened, so a short run stays well under 600.
		assertTrue(server().getDurations().get(play.get("uniq")) < 600); // seconds since the player opened
		// Reopened as a stream, type 5, with the same application movie.
		VideoBufferMediaPlayer again = player(app().getPlayingMovie(), 5).get();
		awaitPlaying(again);
		// saved is in milliseconds and the bar in seconds: 200000 ms saved means progress of at
		// least 200.
		assertTrue(((SeekBar) again.findViewById(R.id.seek_bar_process)).getProgress() >= saved / 1000);
		assertTrue(VideoDetailTest.player(again).getCurrentPosition() >= saved);
		// the end closes the player and forgets the position
		VideoDetailTest.player(again).seekTo(255000);
		idleUntil(again::isFinishing, 5000);
		// The default -1 tells a stored 0 from a missing key: at the end the player writes 0
		// rather than removing it.
		assertEquals(0, again.getSharedPreferences("config", 0).getLong(url, -1));
	}

	@Test
	public void downloadedFileAndSegmentsPlayAndDeadStreamCloses() throws IOException {
		onWifi(OTHER_SSID);
		// one file of 400 KB: 100 s
		VideoBufferMediaPlayer one = player(downloaded(41, "one", 400, 1), 4).get();
		awaitPlaying(one);
		assertEquals("00:01:40", text(one, R.id.total_time));
		assertEquals("one", text(one, R.id.tv_title));
		// While playing, the play/pause button shows the pause drawable.
		assertEquals(R.drawable.tencent_controller_pause_drawable, drawable(one, R.id.iv_pause_play));
		// three segment files of 64 KB: 16 s each, played as one
		VideoBufferMediaPlayer three = player(downloaded(42, "three", 64, 3), 4).get();
		awaitPlaying(three);
		// 64 KB is 16 s, so three parts sum to 48 s in one total.
		assertEquals("00:00:48", text(three, R.id.total_time));
		// a stream whose URL is dead says so and closes, without playing
		DownloadMovieItem dead = downloaded(43, "dead", 1, 1);
		// Only the URL is replaced, by a path the server has no file for; type 5 below makes the
		// player stream it instead of reading the local file.
		dead.setDownloadUrl(server().getBaseUrl() + "/movie/movie/m/none.mp4");
		int plays = server().getPlays().size();
		VideoBufferMediaPlayer closed = player(dead, 5).get();
		idleUntil(closed::isFinishing, 10000);
		assertEquals("无法播放该视频!", ShadowToast.getTextOfLatestToast());
		assertNull(VideoDetailTest.player(closed));
		// An unchanged play count shows that a failed open posts no /statPlay.
		assertEquals(plays, server().getPlays().size());
	}

	@Test
	public void playerWithoutMovieOpensNothingAndEachPlayKeepsOnePlayerAndItsBar() throws Exception {
		onWifi(OTHER_SSID);
		server();
		app().setPlayingMovie(null);
		ActivityController<VideoBufferMediaPlayer> none = Robolectric.buildActivity(VideoBufferMediaPlayer.class,
				new Intent().putExtra(GlobalParams.VIDEO_TYPE, 5)).setup();
		idle(100);
		// With no movie, no media player is created at all.
		assertNull(VideoDetailTest.player(none.get()));
		none.pause().stop().destroy();
		// the size reported after onPrepared: the total time, the seek bar's range (200 KB: 50 s), the network receiver
		VideoBufferMediaPlayer p = player(downloaded(47, "late", 200, 1), 4).get();
		// sizeAfterPrepared, from VideoDetailTest, returns the MediaPlayer in use after the size
		// report that follows onPrepared, which is when the labels below are filled.
		MediaPlayer first = sizeAfterPrepared(p);
		assertEquals("00:00:50", text(p, R.id.total_time));
		// 200 KB at 4 KB per second is 50 s: a seek bar max of 50 and 00:00:50.
		assertEquals(50, ((SeekBar) p.findViewById(R.id.seek_bar_process)).getMax());
		// Exactly one registered receiver, so the late size report did not add a second one.
		assertEquals(1, bound(p));
		// the screen comes on while it plays: a new player, the first one released
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		// Waits for a different player instance, then for it to play; the first must have stopped.
		idleUntil(() -> VideoDetailTest.player(p) != first, 5000);
		awaitPlaying(p);
		assertFalse(first.isPlaying());
	}

	@Test
	public void gesturesSeekInStepsOfThreeSecondsAndSetTheVolume() throws IOException {
		onWifi(OTHER_SSID);
		VideoBufferMediaPlayer p = player(downloaded(44, "gest", 400, 1), 4).get();
		awaitPlaying(p);
		View surface = p.findViewById(R.id.surface);
		MediaPlayer mp = VideoDetailTest.player(p);
		View progress = p.findViewById(R.id.gesture_progress_layout);
		// to the left: back 3 s a step, never below 3 s
		mp.pause();
		mp.seekTo(8000);
		surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500, 300, 0));
		// 100 px to the left is one step: 8 s minus 3 s shows 00:00:05.
		surface.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 400, 300, 0));
		assertEquals(View.VISIBLE, progress.getVisibility());
		assertEquals("00:00:05/00:01:40", text(p, R.id.geture_tv_progress_time));
		surface.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_MOVE, 300, 300, 0));
		// Another step would give 2 s; the preview stops at 3 s.
		assertEquals("00:00:03/00:01:40", text(p, R.id.geture_tv_progress_time));
		surface.dispatchTouchEvent(MotionEvent.obtain(0, 60, MotionEvent.ACTION_UP, 300, 300, 0));
		assertEquals(View.INVISIBLE, progress.getVisibility());
		// Lifting applies the previewed 3 s to both the player and the seek bar.
		assertEquals(3000, mp.getCurrentPosition());
		assertEquals(3, ((SeekBar) p.findViewById(R.id.seek_bar_process)).getProgress());
		// to the right: on 3 s a step while more than 16 s are left, then 10 s before the end
		mp.seekTo(80000);
		// From 80 s of 100: 83 (20 s left), 86 (17 s left), then with 14 s left the step lands on
		// 90, 10 s before the end.
		swipe(surface, 100, 0, 3);
		assertEquals(90000, mp.getCurrentPosition());

		// up: one volume step per move, at most the maximum; down: to silence, not below
		AudioManager audio = (AudioManager) p.getSystemService(Context.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// One step under the maximum, so three upward moves check the clamp.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, max - 1, 0);
		swipe(surface, 0, -100, 3);
		assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals("100%", text(p, R.id.geture_tv_volume_percentage));
		assertEquals(max, ((SeekBar) p.findViewById(R.id.volume_seekbar)).getProgress());
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
		surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500, 300, 0));
		// Moving 100 px down lowers one step, from 2 to 1; the text is 100 / max in integer
		// division, the same as 1 × 100 / max.
		surface.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 500, 400, 0));
		assertEquals(View.VISIBLE, p.findViewById(R.id.gesture_volume_layout).getVisibility());
		assertEquals(100 / max + "%", text(p, R.id.geture_tv_volume_percentage));
		surface.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_MOVE, 500, 500, 0));
		// Two more steps: 1 to 0, then a further step stays at 0, and the icon turns to the
		// silence drawable.
		surface.dispatchTouchEvent(MotionEvent.obtain(0, 60, MotionEvent.ACTION_MOVE, 500, 600, 0));
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals("0%", text(p, R.id.geture_tv_volume_percentage));
		assertEquals(R.drawable.souhu_player_silence, drawable(p, R.id.gesture_iv_player_volume));
		surface.dispatchTouchEvent(MotionEvent.obtain(0, 80, MotionEvent.ACTION_UP, 500, 600, 0));
		assertEquals(View.INVISIBLE, p.findViewById(R.id.gesture_volume_layout).getVisibility());
	}

	@Test
	public void videoBufferAndVideoPlayActivityPlayWhatTheyAreGiven() throws IOException {
		onWifi(OTHER_SSID);
		// VideoBuffer streams the movie's URL, keeps the position for it, posts the statistics
		DownloadMovieItem stream = downloaded(45, "stream", 1, 1);
		// The same 256 s big.mp4 stream the full-screen test plays.
		String url = server().getBaseUrl() + "/movie/movie/m/big.mp4";
		stream.setDownloadUrl(url);
		app().setPlayingMovie(stream);
		int plays = server().getPlays().size();
		// VideoBuffer gets no intent extras; it reads the playing movie from the application.
		ActivityController<VideoBuffer> vb = Robolectric.buildActivity(VideoBuffer.class).setup();
		VideoView view = vb.get().findViewById(R.id.buffer);
		idleUntil(view::isPlaying, 10000);
		idleUntil(() -> server().getPlays().size() > plays, 5000);
		String uniq = server().getPlays().get(plays).get("uniq");
		// The posted movie id is the item's id, 45.
		assertEquals("45", server().getPlays().get(plays).get("movieId"));
		// buffering pauses and then resumes playing, but not a video the user paused
		vb.get().onInfo(null, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
		assertFalse(view.isPlaying());
		vb.get().onInfo(null, MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
		assertTrue(view.isPlaying());
		view.pause();
		// After a user pause, a buffering start and end pair must leave it paused: the resume
		// applies only to a pause that buffering caused.
		vb.get().onInfo(null, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
		vb.get().onInfo(null, MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
		assertFalse(view.isPlaying());
		view.seekTo(30000);
		// Pausing the activity writes the exact 30000 ms under the URL.
		vb.pause();
		assertEquals(30000, vb.get().getSharedPreferences("config", 0).getLong(url, 0));
		assertEquals(1, bound(vb.get()));
		vb.stop().destroy();
		// The receiver registered while alive is gone after destroy.
		assertEquals(0, bound(vb.get()));
		idleUntil(() -> server().getDurations().containsKey(uniq), 5000);
		VideoBuffer again = Robolectric.buildActivity(VideoBuffer.class).setup().get();
		VideoView againView = again.findViewById(R.id.buffer);
		idleUntil(againView::isPlaying, 10000);
		assertTrue(againView.getCurrentPosition() >= 30000);
		// 256000 is the very end of the stream, so playback completes and the screen closes.
		againView.seekTo(256000);
		idleUntil(again::isFinishing, 5000);

		// VideoPlayActivity plays the downloaded file and keeps its position in download_movie
		DownloadMovieItem local = downloaded(46, "local", 400, 1);
		// Opens download.db at the activity's database path with FinalDBFrank, so the row can be
		// inserted here and read back after pausing.
		FinalDBFrank db = new FinalDBFrank(again, again.getDatabasePath("download.db").getAbsolutePath());
		db.insertObject(local, "download_movie");
		app().setPlayingMovie(local);
		ActivityController<VideoPlayActivity> vpa = Robolectric.buildActivity(VideoPlayActivity.class).setup();
		VideoView surface = vpa.get().findViewById(R.id.surface_view);
		idleUntil(surface::isPlaying, 10000);
		// 40 s into the 100 s file.
		surface.seekTo(40000);
		vpa.pause();
		// The row is read back rather than trusting the in-memory item, since pausing writes the
		// position into download_movie.
		List<DownloadMovieItem> rows = db.findItemsByWhereAndWhereValue("id", "46", DownloadMovieItem.class, "download_movie", null);
		assertEquals(40000, rows.get(0).getCurrentPosition());
		// The re-read row carries the saved position, so the next screen is handed it through the
		// application.
		app().setPlayingMovie(rows.get(0));
		VideoPlayActivity resumed = Robolectric.buildActivity(VideoPlayActivity.class).setup().get();
		VideoView resumedView = resumed.findViewById(R.id.surface_view);
		idleUntil(resumedView::isPlaying, 10000);
		assertTrue(resumedView.getCurrentPosition() >= 40000);
		// 100000 ms is the end of the 400 KB file; completion resets the stored position to 0.
		resumedView.seekTo(100000);
		idleUntil(resumed::isFinishing, 5000);
		rows = db.findItemsByWhereAndWhereValue("id", "46", DownloadMovieItem.class, "download_movie", null);
		assertEquals(0, rows.get(0).getCurrentPosition());
	}
}
