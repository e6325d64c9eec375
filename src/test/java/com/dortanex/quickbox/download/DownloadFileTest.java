/*
 * Checks DownloadFile's resumable download against a local HttpServer with three paths: /file
 * honours a Range header, /slow sends the first 10000 bytes and then waits on a latch, and /cut
 * announces the full length but sends only half. Each test starts a transfer with a Recorder as
 * its AjaxCallBack and pumps the main looper until success or failure arrives. It then checks the
 * callbacks, the Range header the server last saw and the bytes on disk. The file on disk carries
 * state between downloads, since its length sets where a later download resumes.
 */
package com.dortanex.quickbox.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.tsz.afinal.http.AjaxCallBack;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DownloadFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * 100000 bytes, filled in setUp with each index cast to a byte. The content repeats every 256
	 * bytes, so a resume at the wrong offset shows in the array comparison.
	 */
	private final byte[] content = new byte[100000];
	private HttpServer server;
	private String url;
	/**
	 * Volatile because the handler writes it on the server's thread while the test reads it on its
	 * own; null means the last request carried no Range header.
	 */
	private volatile String range;
	/** the slow handler waits on this after its first bytes */
	private final CountDownLatch release = new CountDownLatch(1);

	@Before
	public void setUp() throws IOException {
		for (int i = 0; i < content.length; i++) {
			content[i] = (byte) i;
		}
		// Port 0 lets the system pick a free port, and url is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/file", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				range = ex.getRequestHeaders().getFirst("Range");
				// Parses a header of the form bytes=N-: substring(6, length - 1) drops the prefix
				// and the trailing dash, so bytes=50000- gives 50000.
				int from = range == null ? 0 : Integer.parseInt(range.substring(6,
						range.length() - 1));
				// A start at or past the end gets 416 with no body (length -1), as a request from
				// an already complete file would.
				if (from >= content.length) {
					ex.sendResponseHeaders(416, -1);
				} else {
					ex.getResponseHeaders().set("Content-Range", "bytes " + from
							+ "-" + (content.length - 1) + "/" + content.length);
					// Answers 200 to a plain request and 206 to a ranged one, sending only what
					// remains after from.
					ex.sendResponseHeaders(range == null ? 200 : 206,
							content.length - from);
					OutputStream os = ex.getResponseBody();
					os.write(content, from, content.length - from);
				}
				ex.close();
			}
		});
		server.createContext("/slow", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				ex.sendResponseHeaders(200, content.length);
				OutputStream os = ex.getResponseBody();
				os.write(content, 0, 10000);
				os.flush();
				try {
					// Waits at most 5 s, so the handler ends even if no test releases it.
					release.await(5, TimeUnit.SECONDS);
					os.write(content, 10000, content.length - 10000);
				} catch (Exception e) {
				}
				ex.close();
			}
		});
		server.createContext("/cut", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				// the whole length announced, half of it sent, then the connection closed
				ex.sendResponseHeaders(200, content.length);
				ex.getResponseBody().write(content, 0, content.length / 2);
				ex.close();
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		// Releasing the latch first lets a /slow handler that is still waiting finish before
		// stop(0) closes the server.
		release.countDown();
		server.stop(0);
	}

	static class Recorder extends AjaxCallBack<File> {
		boolean started;
		/**
		 * -1 marks that no onLoading has come yet; stopEndsWithoutCallbacks polls current for
		 * that.
		 */
		long count = -1, current = -1;
		File file;
		String failure;
		/**
		 * Counts onSuccess and onFailure together: a finished transfer must give exactly one, a
		 * stopped one none.
		 */
		int ends;

		public void onStart() {
			started = true;
		}

		public void onLoading(long count, long current) {
			// Progress is expected on the main thread, where the library posts its callbacks.
			assertTrue(Looper.getMainLooper().isCurrentThread());
			this.count = count;
			this.current = current;
		}

		public void onSuccess(File f) {
			file = f;
			ends++;
		}

		public void onFailure(Throwable t, String strMsg) {
			failure = strMsg;
			ends++;
		}
	}

	/** runs the main looper until the transfer ended or the time is up */
	private static void await(Recorder r, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		// Idles the main looper, where the callbacks land, then sleeps 10 ms for the download
		// thread. A timeout simply returns and leaves the assertions to report it.
		while (r.ends == 0 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void downloadsTheWholeFile() throws Exception {
		File f = new File(tmp.getRoot(), "movie");
		Recorder r = new Recorder();

		new DownloadFile().startDownloadFileByUrl(url + "/file", f.getPath(), r);
		await(r, 5000);

		assertTrue(r.started);
		assertEquals(f, r.file);
		// No Range header was sent because the file did not exist yet.
		assertNull(range);
		assertEquals(content.length, r.count);
		assertEquals(content.length, r.current);
		assertArrayEquals(content, Files.readAllBytes(f.toPath()));
	}

	@Test
	public void cutShortFailsThenResumesFromTheFileLength() throws Exception {
		File f = new File(tmp.getRoot(), "movie");
		Recorder cut = new Recorder();
		new DownloadFile().startDownloadFileByUrl(url + "/cut", f.getPath(), cut);
		await(cut, 5000);
		assertNull(cut.file);
		// The cut transfer must fail, but not with 416, and leave on disk the 50000 bytes it
		// received.
		assertFalse(cut.failure, cut.failure.contains("416"));
		assertEquals(content.length / 2, f.length());
		Recorder r = new Recorder();

		new DownloadFile().startDownloadFileByUrl(url + "/file", f.getPath(), r);
		await(r, 5000);

		// The second download asks from the file's 50000 bytes and ends with the whole content.
		assertEquals("bytes=50000-", range);
		assertEquals(content.length, r.count);
		assertArrayEquals(content, Files.readAllBytes(f.toPath()));
	}

	@Test
	public void completeFileFailsWith416() throws Exception {
		File f = new File(tmp.getRoot(), "movie");
		// A file that already holds all 100000 bytes makes the download ask from 100000, which
		// /file answers with 416.
		Files.write(f.toPath(), content);
		Recorder r = new Recorder();

		new DownloadFile().startDownloadFileByUrl(url + "/file", f.getPath(), r);
		await(r, 5000);

		assertNull(r.file);
		assertTrue(r.failure, r.failure.contains("416"));
	}

	@Test
	public void stopEndsWithoutCallbacks() throws Exception {
		File f = new File(tmp.getRoot(), "movie");
		Recorder r = new Recorder();
		DownloadFile df = new DownloadFile().startDownloadFileByUrl(url
				+ "/slow", f.getPath(), r);
		long end = System.currentTimeMillis() + 5000;
		// Waits for the first progress, so the stop comes mid-transfer after the first 10000
		// bytes.
		while (r.current < 0 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertFalse(df.isStop());

		df.stopDownload();
		// The latch is released only after stopDownload, so the rest of the body arrives when the
		// download is already stopped.
		release.countDown();
		await(r, 1000);

		assertTrue(df.isStop());
		assertEquals(0, r.ends);
		// Less than the full content is on disk, and no end callback came within the given second.
		assertTrue(f.length() < content.length);
	}
}
