/*
 * Each start increments runId and launches a thread that carries its own id. isCancelled compares
 * that id with the current runId and checks the stop flag, so stopping or restarting silences
 * older workers. All callbacks go through post, which checks cancellation before queuing and again
 * on the main thread, so a stop that arrives while a Runnable waits still suppresses it. Progress
 * reaches post through loading, and errors through failure.
 */
package com.dortanex.quickbox.download;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.tsz.afinal.http.AjaxCallBack;

/**
 * Downloads one URL into a file on a worker thread. A file already there is resumed with a Range
 * request from its length; a 416 reply (nothing left to fetch) is reported as a failure whose
 * message holds "416"; a body cut short is a failure too. The callbacks run on the main thread,
 * and none comes after stopDownload().
 */
public class DownloadFile {

	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;
	/** onLoading is reported at most once a second, and once more at the end */
	private static final long LOADING_RATE = 1000;

	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Volatile because the caller's thread writes it while the worker and the main thread read it.
	 */
	private volatile boolean stop;
	/** counts the starts; a worker whose number is no longer current stays silent */
	private volatile int runId;

	public DownloadFile() {
	}

	/**
	 * Starts the transfer and returns this handle. Calling it again (next segment) starts a new
	 * transfer on the same handle.
	 */
	public DownloadFile startDownloadFileByUrl(final String url,
			final String savePath, final AjaxCallBack<File> callBack) {
		// Clears an earlier stopDownload so a restart on this handle is not cancelled at once.
		stop = false;
		final int id = ++runId;
		new Thread() {
			public void run() {
				download(id, url, savePath, callBack);
			}
		}.start();
		return this;
	}

	public void stopDownload() {
		stop = true;
	}

	public boolean isStop() {
		return stop;
	}

	private boolean isCancelled(int id) {
		return stop || id != runId;
	}

	private void download(final int id, String url, String savePath,
			final AjaxCallBack<File> callBack) {
		post(id, new Runnable() {
			public void run() {
				callBack.onStart();
			}
		});
		final File file = new File(savePath);
		HttpURLConnection conn = null;
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			// With 3000 bytes already in the file, the request asks for bytes=3000- and the new
			// data is appended.
			long current = file.exists() ? file.length() : 0;
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			if (current > 0) {
				// 断点续传
				conn.setRequestProperty("Range", "bytes=" + current + "-");
			}
			int code = conn.getResponseCode();
			// Resetting current also makes the stream below open without append, so the old
			// partial bytes are overwritten.
			if (code == HttpURLConnection.HTTP_OK) {
				// the server sends the whole file: start again from 0
				current = 0;
			} else if (code != HttpURLConnection.HTTP_PARTIAL) {
				// 416: the range starts at the end of the file, it is complete
				String msg = conn.getResponseMessage();
				failure(id, callBack, new IOException("HTTP " + code), code
						+ (msg == null ? "" : " " + msg));
				return;
			}
			long length = contentLength(conn);
			// Content-Length counts only the remaining bytes: 3000 present plus 7000 sent gives a
			// total of 10000, and an unknown length gives -1.
			long total = length >= 0 ? current + length : -1;
			is = conn.getInputStream();
			fos = new FileOutputStream(file, current > 0);
			byte[] buffer = new byte[8192];
			long lastTime = 0;
			int len;
			while ((len = is.read(buffer)) != -1) {
				// Checked after each read, before writing. On cancel, the bytes already written
				// stay for a later resume and no callback follows.
				if (isCancelled(id)) {
					return;
				}
				fos.write(buffer, 0, len);
				current += len;
				long now = System.currentTimeMillis();
				// lastTime starts at 0, so the first chunk is reported at once.
				if (now - lastTime >= LOADING_RATE) {
					lastTime = now;
					loading(id, callBack, total, current);
				}
			}
			fos.close();
			fos = null;
			loading(id, callBack, total, current);
			// With a total of 10000 and the stream ending at 9000, this throws and the catch below
			// reports failure.
			if (total > 0 && current < total) {
				// the server closed the connection before the end: resumed at the next start
				throw new IOException("connection closed before the whole file came");
			}
			post(id, new Runnable() {
				public void run() {
					callBack.onSuccess(file);
				}
			});
		} catch (IOException e) {
			// getMessage may be null, so the message passed to onFailure can be null.
			failure(id, callBack, e, e.getMessage());
		} finally {
			close(fos);
			close(is);
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void loading(int id, final AjaxCallBack<File> callBack,
			long total, final long current) {
		// unknown length: the bytes so far
		final long count = total > 0 ? total : current;
		// With the length unknown and nothing received, count is 0 and no onLoading is sent.
		if (count > 0) {
			post(id, new Runnable() {
				public void run() {
					callBack.onLoading(count, current);
				}
			});
		}
	}

	private void failure(int id, final AjaxCallBack<File> callBack,
			final Throwable t, final String msg) {
		post(id, new Runnable() {
			public void run() {
				callBack.onFailure(t, msg);
			}
		});
	}

	/**
	 * Runs r on the main thread unless the transfer is stopped or replaced by then.
	 */
	private void post(final int id, final Runnable r) {
		if (isCancelled(id)) {
			return;
		}
		handler.post(new Runnable() {
			public void run() {
				if (!isCancelled(id)) {
					r.run();
				}
			}
		});
	}

	/**
	 * Parsed as a long, so sizes beyond the int range of getContentLength are kept; a missing or
	 * non-numeric header gives -1.
	 */
	private static long contentLength(HttpURLConnection conn) {
		String value = conn.getHeaderField("Content-Length");
		if (value == null) {
			return -1;
		}
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Close errors are ignored; fos is nulled after its normal close so it is not closed twice
	 * here.
	 */
	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
}
