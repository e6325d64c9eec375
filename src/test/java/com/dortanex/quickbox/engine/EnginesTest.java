/*
 * Calls each engine implementation directly against the server from AppTestSupport and checks both
 * what it returns and what the server recorded. setUp points GlobalParams.HOST and HOST_FILE at
 * the internet hosts, and p builds the parameters as ordered key-value maps. Several tests end by
 * pointing HOST at a path that gives 404 or at one that answers plain text, to pin what each
 * method returns then: null, an empty list or map, or an empty string.
 */
package com.dortanex.quickbox.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dortanex.quickbox.AppTestSupport;
import com.dortanex.quickbox.ConstantValue;
import com.dortanex.quickbox.GlobalParams;
import com.dortanex.quickbox.bean.App;
import com.dortanex.quickbox.bean.Movie;
import com.dortanex.quickbox.engine.impl.AppEngineImpl;
import com.dortanex.quickbox.engine.impl.BugEngineImpl;
import com.dortanex.quickbox.engine.impl.CheckoutEngineImpl;
import com.dortanex.quickbox.engine.impl.CountEngineImpl;
import com.dortanex.quickbox.engine.impl.DeviceInfoEngineImpl;
import com.dortanex.quickbox.engine.impl.MovieEngineImpl;
import com.dortanex.quickbox.engine.impl.OrderEngineImpl;
import com.dortanex.quickbox.server.StubServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each engine, called with the parameters its screens send, reaches the stand-in and hands
 * back what its interface says; and the rules the callers rest on (no reply → null, a reply that
 * is not JSON → an empty list).
 */
@RunWith(RobolectricTestRunner.class)
public class EnginesTest {

	private StubServer server;
	private String base;

	@Before
	public void setUp() {
		server = AppTestSupport.server();
		base = server.getBaseUrl();
		// as onNetworkChange sets them on a Wi-Fi other than the box's
		GlobalParams.HOST = ConstantValue.HOST_WWW;
		GlobalParams.HOST_FILE = ConstantValue.HOST_FILE_WWW;
	}

	@After
	public void tearDown() {
		AppTestSupport.reset();
	}

	/**
	 * Takes alternating keys and values into a LinkedHashMap so their order is kept; an odd count
	 * throws ArrayIndexOutOfBoundsException on the last key.
	 */
	private static Map<String, String> p(String... kv) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put(kv[i], kv[i + 1]);
		}
		return m;
	}

	/** A host on the stand-in that answers nothing (404), then one whose every reply is text. */
	private void noReply() {
		GlobalParams.HOST = base + "/none";
	}

	private void textReply() {
		// The trailing '?' puts whatever path an engine appends into the query string, so every
		// call reaches /version.
		GlobalParams.HOST = base + "/version?";
	}

	@Test
	public void movies() {
		MovieEngine e = new MovieEngineImpl();
		Map<String, List<Movie>> all = e.listAllMovies();
		// The keys are the four category names, and 综艺 items carry dimension id 7.
		assertEquals(new HashSet<String>(Arrays.asList("电影", "综艺", "电视剧", "动漫")), all.keySet());
		assertEquals(7L, all.get("综艺").get(0).getDimensionId().longValue());
		assertTrue(e.recommendMovies(p("pageNumber", "1")).size() >= 5);

		List<Movie> hot = e.typeFindMovies(p("type", "1", "order", "1", "pageNumber", "1"));
		// Type 1 with order 1 and with order 2 must lead with different movies, and every item
		// keeps dimension 1.
		assertEquals(20, hot.size());
		assertEquals("星际归途", hot.get(0).getName());
		for (Movie m : hot) {
			assertEquals(1L, m.getDimensionId().longValue());
		}
		assertEquals("深海密码", e.typeFindMovies(p("type", "1", "order", "2", "pageNumber", "1")).get(0).getName());
		assertEquals(6, e.typeFindMovies(p("type", "1", "order", "2", "pageNumber", "2")).size());
		List<Movie> found = e.searchMovies(p("name", "动作片", "pageNumber", "1"));
		assertEquals(20, found.size());
		assertTrue(found.get(19).getName().contains("动作片"));
		List<Movie> episodes = e.findVariety(p("id", "30", "pageNumber", "2"));
		// Show 30 has 25 episodes, so page 2 holds the last 5.
		assertEquals(5, episodes.size());
		assertEquals(30L, episodes.get(0).getVId().longValue());

		// the segmented movie: its parts in play order, on the stand-in
		List<String> urls = e.getFileUrl(p("id", "3"));
		assertEquals(3, urls.size());
		for (int i = 0; i < 3; i++) {
			assertTrue(urls.get(i), urls.get(i).startsWith(base + "/movie/movie/") && urls.get(i).endsWith("seg" + i + ".mp4"));
		}
		assertEquals(1, e.getFileUrl(p("id", "1")).size());
		assertNull(e.getFileUrl(p("id", "999")));

		// getOrDefault covers a movie nobody has counted yet; each addMovie must raise the count
		// by exactly one.
		int before = server.getMovieDownloads().getOrDefault(4L, 0);
		e.addMovie(p("movieId", "4", "serial", "021a11000001"));
		assertEquals(before + 1, server.getMovieDownloads().get(4L).intValue());

		noReply();
		// With a 404, typeFindMovies gives null while listAllMovies gives an empty map; a text
		// reply gives an empty list.
		assertNull(e.typeFindMovies(p("type", "1", "order", "1", "pageNumber", "1")));
		assertTrue(e.listAllMovies().isEmpty());
		textReply();
		assertEquals(Collections.emptyList(), e.searchMovies(p("name", "x", "pageNumber", "1")));
	}

	@Test
	public void apps() {
		AppEngine e = new AppEngineImpl();
		List<App> recommended = e.recommendApps(p("pageNumber", "1"));
		// Recommendations come as 5 to 10 apps per page.
		assertTrue(recommended.size() >= 5 && recommended.size() <= 10);

		List<App> ranking = e.listApps(p("pageNumber", "1"));
		assertEquals(20, ranking.size());
		for (int i = 1; i < ranking.size(); i++) {
			// The ranking is sorted by load count, highest first.
			assertTrue(ranking.get(i - 1).getLoadTimes() >= ranking.get(i).getLoadTimes());
		}
		App top = ranking.get(0);
		assertEquals("欢乐斗地主", top.getName());
		assertFalse(top.getPicList().isEmpty());
		assertFalse(top.getRightList().isEmpty());
		assertTrue(new Date(top.getPubDate()).getTime() > 0);
		// Page 1 holds 20 and page 2 holds 11.
		assertEquals(11, e.listApps(p("pageNumber", "2")).size());

		// Page 2 of sub type 2 holds 3 apps, and the first carries sub type id 2.
		List<App> category = e.findApps(p("subType", "2", "order", "1", "pageNumber", "2"));
		assertEquals(3, category.size());
		assertEquals(2L, category.get(0).getAppSubTypeId().longValue());
		List<App> found = e.searchApps(p("name", "益智", "pageNumber", "1"));
		assertEquals(20, found.size());
		assertTrue(found.get(19).getName().contains("益智"));

		int before = server.getAppDownloads().getOrDefault(8L, 0);
		e.addApp(p("appId", "8", "serial", "021a11000001"));
		assertEquals(before + 1, server.getAppDownloads().get(8L).intValue());

		noReply();
		assertNull(e.listApps(p("pageNumber", "1")));
		textReply();
		assertEquals(Collections.emptyList(), e.recommendApps(p("pageNumber", "1")));
	}

	/**
	 * Finds the server's record by order number; an AssertionError means the server never stored
	 * it.
	 */
	private StubServer.Order order(String no) {
		for (StubServer.Order o : server.getOrders()) {
			if (o.orderNo.equals(no)) {
				return o;
			}
		}
		throw new AssertionError("no order " + no);
	}

	@Test
	public void orders() {
		OrderEngine e = new OrderEngineImpl();
		CheckoutEngine status = new CheckoutEngineImpl();
		// movies 2 and 3 cost 500 and 300 fen
		assertEquals("0", e.order(p("tel", "13800000000", "price", "700", "ids", "2,3")));
		String no = e.order(p("tel", "13800000000", "price", "800", "ids", "2,3"));
		assertNotEquals("0", no);
		// The accepted order keeps its ids in the order sent, and checkout stays short of "true"
		// until markPaid.
		assertEquals(Arrays.asList(2L, 3L), order(no).ids);
		assertNotEquals("true", status.checkout(p("orderNo", no)));
		assertTrue(server.markPaid(no));
		assertEquals("true", status.checkout(p("orderNo", no)));

		// cancelOrder has no screen caller but cancels the open order
		String open = e.order(p("tel", "13800000000", "price", "200", "ids", "6"));
		// Cancelling one order leaves the paid one alone, and a cancelled order never checks out
		// as "true".
		assertEquals("true", e.cancelOrder(p("orderNo", open)));
		assertTrue(order(open).isCancelled());
		assertFalse(order(no).isCancelled());
		assertNotEquals("true", status.checkout(p("orderNo", open)));

		// With no reply, order gives null but checkout gives an empty string.
		noReply();
		assertNull(e.order(p("tel", "13800000000", "price", "800", "ids", "2,3")));
		assertEquals("", status.checkout(p("orderNo", no)));
	}

	@Test
	public void playStatistics() {
		CountEngine e = new CountEngineImpl();
		// nanoTime makes it unlikely that this uniq matches one recorded earlier on the shared
		// server.
		String uniq = "021a11000001T" + System.nanoTime();
		e.openOnlineVideo(p("serial", "021a11000001", "uniq", uniq, "movieId", "1"));
		assertTrue(server.getPlays().contains(p("serial", "021a11000001", "uniq", uniq, "movieId", "1")));
		// The close call carries only uniq and duration; the server must file the duration under
		// that same uniq.
		e.closeOnlineVideo(p("uniq", uniq, "duration", "42"));
		assertEquals(Long.valueOf(42), server.getDurations().get(uniq));
	}

	@Test
	public void deviceAndBugReports() {
		String serial = "serial" + System.nanoTime();
		// A null tel must be recorded by the server as an empty value.
		new DeviceInfoEngineImpl().postInfo(p("tel", null, "serial", serial, "canal", "web",
				"sysVersion", "Android:15", "cellType", "robolectric:robolectric"));
		assertTrue(server.getUsers().contains(p("tel", "", "serial", serial, "canal", "web",
				"sysVersion", "Android:15", "cellType", "robolectric:robolectric")));

		String bug = "java.lang.NullPointerException: 空指针 at " + serial;
		// The bug text includes the serial, so the check matches only this run's report.
		new BugEngineImpl().postBug(p("tel", "123456", "bug", bug));
		assertTrue(server.getBugs().contains(bug));
	}
}
