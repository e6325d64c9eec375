// Stand-in for Vitamio's io.vov.vitamio.MediaPlayer, a decoder whose native libraries cannot load
// here. Written from the callers (VideoDetailActivity, VideoBufferMediaPlayer, and the stand-in
// VideoView used by VideoBuffer and VideoPlayActivity); it decodes nothing. It opens the data
// source it is given on a worker thread (a local file: it must exist, its length is taken; an
// http URL: a GET whose status must be 2xx, Content-Length read, the first bytes read to measure
// the rate) and reports through the listeners on the main thread. Playing only moves a position
// with SystemClock.uptimeMillis (so Robolectric's clock drives it) and reports completion at the
// end through a main-thread Handler.
//
// Duration rule: 1 s of video per 4 KB of data (BYTES_PER_SECOND), at least 5 s per source
// (MIN_SOURCE_MS); for setDataSegments the durations of the segments add up.
//
// prepare() blocks until the source is open (so getDuration() and seekTo() work right after it),
// but posts its callbacks, since the players set their listeners after calling it. The callbacks
// arrive in this order (the size before onPrepared, as Android's players report them): for an
// http source onInfo(MEDIA_INFO_BUFFERING_START); onVideoSizeChanged(640, 360); onPrepared; for an
// http source onInfo(MEDIA_INFO_DOWNLOAD_RATE_CHANGED, KB/s), onBufferingUpdate(100),
// onInfo(MEDIA_INFO_BUFFERING_END). A failed source makes prepare() throw
// an IOException; prepareAsync() then reports nothing.
package io.vov.vitamio;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class MediaPlayer {

	public static final int MEDIA_INFO_BUFFERING_START = 701;
	public static final int MEDIA_INFO_BUFFERING_END = 702;
	public static final int MEDIA_INFO_DOWNLOAD_RATE_CHANGED = 901;

	/** The fixed picture size reported for every source. */
	public static final int VIDEO_WIDTH = 640, VIDEO_HEIGHT = 360;
	public static final long BYTES_PER_SECOND = 4096;
	public static final long MIN_SOURCE_MS = 5000;

	public interface OnPreparedListener {
		void onPrepared(MediaPlayer mp);
	}

	public interface OnCompletionListener {
		void onCompletion(MediaPlayer mp);
	}

	public interface OnBufferingUpdateListener {
		void onBufferingUpdate(MediaPlayer mp, int percent);
	}

	public interface OnInfoListener {
		boolean onInfo(MediaPlayer mp, int what, int extra);
	}

	public interface OnVideoSizeChangedListener {
		void onVideoSizeChanged(MediaPlayer mp, int width, int height);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	/** Token of every message this player posts, so release() can drop them. */
	private final Object token = new Object();

	private OnPreparedListener preparedListener;
	private OnCompletionListener completionListener;
	private OnBufferingUpdateListener bufferingListener;
	private OnInfoListener infoListener;
	private OnVideoSizeChangedListener sizeListener;

	private String[] sources;
	private boolean prepared, playing, released, remote;
	private long duration, position, startedAt;
	private int rateKBps;

	public MediaPlayer() {
	}

	public MediaPlayer(Context context) {
	}

	public void setDataSource(String path) {
		sources = new String[] { path };
	}

	/** Several sources played one after another as one video; cacheDir is not used. */
	public void setDataSegments(String[] uris, String cacheDir) {
		sources = uris.clone();
	}

	/**
	 * The holder is ignored and nothing is drawn, whereas Vitamio's player renders the video onto
	 * this surface.
	 */
	public void setDisplay(SurfaceHolder holder) {
	}

	public void setScreenOnWhilePlaying(boolean screenOn) {
	}

	/** Opens the source (on a worker thread, waited for) and posts the callbacks. */
	public void prepare() throws IOException {
		Probe probe = new Probe(sources);
		Thread worker = new Thread(probe, "MediaPlayer-open");
		worker.start();
		try {
			worker.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("interrupted");
		}
		if (probe.error != null) {
			throw probe.error;
		}
		opened(probe);
		post(new Runnable() {
			public void run() {
				reportPrepared();
			}
		});
	}

	/** Opens the source on a worker thread; onPrepared follows on the main thread if it opened. */
	public void prepareAsync() {
		final Probe probe = new Probe(sources);
		new Thread(new Runnable() {
			public void run() {
				probe.run();
				post(new Runnable() {
					public void run() {
						// A source that fails to open is dropped with no callback; Vitamio's
						// player reports such a failure to an OnErrorListener, which this stub
						// does not have.
						if (probe.error != null) {
							return;
						}
						opened(probe);
						reportPrepared();
					}
				});
			}
		}, "MediaPlayer-open").start();
	}

	private synchronized void opened(Probe probe) {
		duration = probe.duration;
		remote = probe.remote;
		rateKBps = probe.rateKBps;
		position = Math.min(position, duration);
		prepared = true;
	}

	private void reportPrepared() {
		if (isReleased()) {
			return;
		}
		if (remote) {
			info(MEDIA_INFO_BUFFERING_START, 0);
		}
		OnVideoSizeChangedListener s = sizeListener;
		if (s != null && !isReleased()) {
			s.onVideoSizeChanged(this, VIDEO_WIDTH, VIDEO_HEIGHT);
		}
		OnPreparedListener p = preparedListener;
		if (p != null && !isReleased()) {
			p.onPrepared(this);
		}
		if (remote) {
			info(MEDIA_INFO_DOWNLOAD_RATE_CHANGED, rateKBps);
			OnBufferingUpdateListener b = bufferingListener;
			if (b != null && !isReleased()) {
				b.onBufferingUpdate(this, 100);
			}
			info(MEDIA_INFO_BUFFERING_END, 0);
		}
	}

	private void info(int what, int extra) {
		OnInfoListener l = infoListener;
		if (l != null && !isReleased()) {
			l.onInfo(this, what, extra);
		}
	}

	public synchronized void start() {
		if (!prepared || released || playing) {
			return;
		}
		if (position >= duration) {
			position = 0;
		}
		playing = true;
		startedAt = SystemClock.uptimeMillis();
		scheduleCompletion();
	}

	public synchronized void pause() {
		if (playing) {
			position = getCurrentPosition();
			playing = false;
			handler.removeCallbacks(completion);
		}
	}

	/** Position in ms; clamped to the duration once it is known. */
	public synchronized void seekTo(long msec) {
		// The seek takes effect at once and nothing is reported; Vitamio's seek is asynchronous
		// and ends with an OnSeekCompleteListener callback, which this stub lacks.
		long to = Math.max(0, msec);
		position = prepared ? Math.min(to, duration) : to;
		if (playing) {
			startedAt = SystemClock.uptimeMillis();
			scheduleCompletion();
		}
	}

	public synchronized boolean isPlaying() {
		return playing;
	}

	public synchronized long getCurrentPosition() {
		if (!playing) {
			return position;
		}
		return Math.min(duration, position + SystemClock.uptimeMillis() - startedAt);
	}

	/** Duration in ms, 0 until the source is open. */
	public synchronized long getDuration() {
		return prepared ? duration : 0;
	}

	/** The stand-in knows no metadata: an empty map. */
	public Map<String, Long> getMetadata() {
		return new HashMap<String, Long>();
	}

	public synchronized void release() {
		released = true;
		playing = false;
		prepared = false;
		handler.removeCallbacks(completion);
		handler.removeCallbacksAndMessages(token);
	}

	private synchronized boolean isReleased() {
		return released;
	}

	public void setOnPreparedListener(OnPreparedListener l) {
		preparedListener = l;
	}

	public void setOnCompletionListener(OnCompletionListener l) {
		completionListener = l;
	}

	public void setOnBufferingUpdateListener(OnBufferingUpdateListener l) {
		bufferingListener = l;
	}

	public void setOnInfoListener(OnInfoListener l) {
		infoListener = l;
	}

	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l) {
		sizeListener = l;
	}

	private void post(Runnable r) {
		handler.postAtTime(r, token, SystemClock.uptimeMillis());
	}

	private void scheduleCompletion() {
		handler.removeCallbacks(completion);
		handler.postDelayed(completion, Math.max(0, duration - getCurrentPosition()));
	}

	private final Runnable completion = new Runnable() {
		public void run() {
			synchronized (MediaPlayer.this) {
				if (!playing || released) {
					return;
				}
				if (getCurrentPosition() < duration) {
					scheduleCompletion();
					return;
				}
				playing = false;
				position = duration;
			}
			OnCompletionListener l = completionListener;
			if (l != null) {
				l.onCompletion(MediaPlayer.this);
			}
		}
	};

	/** Opens every source in turn: duration, rate; error on the first one that fails. */
	private static class Probe implements Runnable {
		final String[] sources;
		long duration;
		boolean remote;
		int rateKBps;
		IOException error;

		Probe(String[] sources) {
			this.sources = sources;
		}

		public void run() {
			try {
				if (sources == null || sources.length == 0) {
					throw new IOException("no data source");
				}
				for (String s : sources) {
					long len = s != null && (s.startsWith("http://") || s.startsWith("https://")) ? openHttp(s) : openFile(s);
					duration += len <= 0 ? MIN_SOURCE_MS : Math.max(MIN_SOURCE_MS, len * 1000 / BYTES_PER_SECOND);
				}
			} catch (IOException e) {
				error = e;
			} catch (RuntimeException e) {
				error = new IOException(e.toString(), e);
			}
		}

		private long openFile(String s) throws IOException {
			String path = s == null ? "" : s.startsWith("file://") ? Uri.parse(s).getPath() : s;
			File f = new File(path);
			if (!f.isFile()) {
				throw new IOException("no such file: " + s);
			}
			return f.length();
		}

		/** Content-Length, or -1 when the server does not say. */
		private long openHttp(String s) throws IOException {
			remote = true;
			long t0 = System.nanoTime();
			HttpURLConnection conn = (HttpURLConnection) new URL(s).openConnection();
			try {
				conn.setConnectTimeout(5000);
				conn.setReadTimeout(5000);
				int code = conn.getResponseCode();
				if (code < 200 || code > 299) {
					throw new IOException("HTTP " + code + ": " + s);
				}
				long len = conn.getContentLengthLong();
				InputStream in = conn.getInputStream();
				byte[] buf = new byte[16 * 1024];
				int got = 0, n;
				while (got < buf.length && (n = in.read(buf, got, buf.length - got)) > 0) {
					got += n;
				}
				in.close();
				long micros = Math.max(1, (System.nanoTime() - t0) / 1000);
				// bytes per microsecond * 1e6 / 1000 = KB/s
				rateKBps = (int) Math.min(Integer.MAX_VALUE, got * 1000L / micros);
				return len;
			} finally {
				conn.disconnect();
			}
		}
	}
}
