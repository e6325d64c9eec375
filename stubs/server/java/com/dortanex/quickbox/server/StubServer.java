// Stand-in for the QuickBox server: the API calls the app makes and the files it downloads, on one
// HTTP server bound to 127.0.0.1. Every reply is computed from the request and from the catalogue
// (stubs/server/catalogue.json) and the files folder (stubs/server/files) it is given.
//
// Catalogue: "version"; "types" [{name, dimensionId, posit}]; "movies" and "episodes" (Movie JSON
// keys, plus "recommend" = in /recommendMovie and "segments" = file names of a movie stored in
// parts); "apps" (App JSON keys, "appSubTypeId" = category 1..9, "recommend" = in /recommendApp).
// "movieDefaults"/"appDefaults" fill the keys an entry leaves out. An entry with "repeat": n stands
// for n entries: id + i, every text with a % pattern formatted with i + 1, and each key of "step"
// raised by i * step. Replies add "dimensionPosit" and "dimension" from the type, "isLoad" 1, and
// compute "size" (MB) of movies and "volume" of apps from the files when the entry has none.
package com.dortanex.quickbox.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

/**
 * Loads the catalogue once in the constructor, filling repeated entries over the defaults, then
 * after start() answers requests on loopback from a daemon thread pool. Each request is logged
 * first. Paths under /movie/ and /app/, and /QuickBox.apk, are streamed from files/ with
 * single-range support. Other paths go to reply(), which returns null for a 404, a String for
 * plain text, or an object for JSON. Listing endpoints filter, sort by count or date, and cut
 * 1-based pages. Reporting endpoints fill concurrent lists and maps that the getters return as
 * copies, and /addOrder accepts an order only when its price equals the movies' sum.
 */
public class StubServer {

	/** Movies, episodes and apps per page, except /recommendApp. */
	public static final int PAGE = 20;
	public static final int RECOMMEND_APP_PAGE = 10;

	/** A placed order; paid only through {@link StubServer#markPaid(String)}. */
	public static class Order {
		public final String orderNo, tel;
		public final int price;
		public final List<Long> ids;
		volatile boolean paid, cancelled;

		Order(String orderNo, String tel, int price, List<Long> ids) {
			this.orderNo = orderNo;
			this.tel = tel;
			this.price = price;
			this.ids = ids;
		}

		public boolean isPaid() {
			return paid;
		}

		public boolean isCancelled() {
			return cancelled;
		}
	}

	private final File files;
	private final int requestedPort;
	private volatile String version;
	private final List<JSONObject> types = new ArrayList<JSONObject>(), movies, episodes, apps;
	private HttpServer http;
	private ExecutorService executor;

	private final List<String> requests = new CopyOnWriteArrayList<String>();
	private final List<Map<String, String>> users = new CopyOnWriteArrayList<Map<String, String>>();
	private final List<String> bugs = new CopyOnWriteArrayList<String>();
	private final Map<Long, Integer> movieDownloads = new ConcurrentHashMap<Long, Integer>();
	private final Map<Long, Integer> appDownloads = new ConcurrentHashMap<Long, Integer>();
	private final List<Map<String, String>> plays = new CopyOnWriteArrayList<Map<String, String>>();
	private final Map<String, Long> durations = new ConcurrentHashMap<String, Long>();
	private final List<Order> orders = new CopyOnWriteArrayList<Order>();

	/** Catalogue and files from the folder in system property quickbox.server.dir, else stubs/server. */
	public StubServer(int port) {
		this(new File(System.getProperty("quickbox.server.dir", "stubs/server")), port);
	}

	/** dir holds catalogue.json and files/; port 0 takes a free port. */
	public StubServer(File dir, int port) {
		this.files = new File(dir, "files").getAbsoluteFile();
		this.requestedPort = port;
		JSONObject c;
		try {
			c = JSON.parseObject(new String(Files.readAllBytes(new File(dir, "catalogue.json").toPath()), StandardCharsets.UTF_8), Feature.OrderedField);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		version = c.getString("version");
		for (Object t : c.getJSONArray("types")) {
			types.add((JSONObject) t);
		}
		movies = expand(c.getJSONArray("movies"), c.getJSONObject("movieDefaults"));
		episodes = expand(c.getJSONArray("episodes"), c.getJSONObject("movieDefaults"));
		apps = expand(c.getJSONArray("apps"), c.getJSONObject("appDefaults"));
	}

	private static List<JSONObject> expand(JSONArray entries, JSONObject defaults) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (Object x : entries == null ? new JSONArray() : entries) {
			JSONObject o = (JSONObject) x;
			int n = o.containsKey("repeat") ? o.getIntValue("repeat") : 1;
			JSONObject step = o.containsKey("step") ? o.getJSONObject("step") : new JSONObject();
			for (int i = 0; i < n; i++) {
				JSONObject e = new JSONObject(true);
				if (defaults != null) {
					e.putAll(defaults);
				}
				for (Map.Entry<String, Object> kv : o.entrySet()) {
					Object v = kv.getValue();
					e.put(kv.getKey(), n > 1 && v instanceof String && ((String) v).contains("%") ? String.format((String) v, i + 1) : v);
				}
				e.remove("repeat");
				e.remove("step");
				e.put("id", o.getLongValue("id") + i);
				for (String k : step.keySet()) {
					e.put(k, o.getLongValue(k) + i * step.getLongValue(k));
				}
				out.add(e);
			}
		}
		return out;
	}

	public synchronized StubServer start() throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "StubServer");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(executor);
		http.createContext("/", this::handle);
		http.start();
		return this;
	}

	public synchronized void stop() {
		if (http != null) {
			http.stop(0);
			executor.shutdownNow();
			http = null;
		}
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	/** http://127.0.0.1:port, for both GlobalParams.HOST and HOST_FILE. */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	/** The catalogue's movies as served; a test may change them. */
	public List<JSONObject> getMovies() {
		return movies;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/** Marks an open order paid; false when there is no such order or it was cancelled. */
	public boolean markPaid(String orderNo) {
		for (Order o : orders) {
			if (o.orderNo.equals(orderNo) && !o.cancelled) {
				o.paid = true;
				return true;
			}
		}
		return false;
	}

	/** "GET /path?query" / "POST /path", in arrival order. */
	public List<String> getRequests() {
		return new ArrayList<String>(requests);
	}

	/** Parameters of each /addUser. */
	public List<Map<String, String>> getUsers() {
		return new ArrayList<Map<String, String>>(users);
	}

	/** The log text of each /bug. */
	public List<String> getBugs() {
		return new ArrayList<String>(bugs);
	}

	/** movieId → number of /addMovie. */
	public Map<Long, Integer> getMovieDownloads() {
		return new HashMap<Long, Integer>(movieDownloads);
	}

	/** appId → number of /addApp. */
	public Map<Long, Integer> getAppDownloads() {
		return new HashMap<Long, Integer>(appDownloads);
	}

	/** Parameters of each /statPlay (serial, uniq, movieId). */
	public List<Map<String, String>> getPlays() {
		return new ArrayList<Map<String, String>>(plays);
	}

	/** uniq → seconds from /statDuration. */
	public Map<String, Long> getDurations() {
		return new HashMap<String, Long>(durations);
	}

	public List<Order> getOrders() {
		return new ArrayList<Order>(orders);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String query = ex.getRequestURI().getRawQuery();
			requests.add(ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
			if (path.startsWith("/movie/") || path.startsWith("/app/") || path.equals("/QuickBox.apk")) {
				sendFile(ex, path);
				return;
			}
			Map<String, String> q = params(ex);
			Object reply = reply(ex, path, q);
			if (reply == null) {
				send(ex, 404, "text/plain", "not found: " + path);
			} else if (reply instanceof String) {
				send(ex, 200, "text/plain", (String) reply);
			} else {
				send(ex, 200, "application/json", JSON.toJSONString(reply));
			}
		} catch (RuntimeException e) {
			send(ex, 500, "text/plain", e.toString());
		} finally {
			ex.close();
		}
	}

	private Object reply(HttpExchange ex, String path, Map<String, String> q) {
		switch (path) {
		case "/version":
			return version;
		case "/movie": {
			Map<String, List<JSONObject>> byType = new LinkedHashMap<String, List<JSONObject>>();
			for (JSONObject t : types) {
				List<JSONObject> l = movies(m -> t.getLongValue("dimensionId") == m.getLongValue("dimensionId"), 1);
				if (!l.isEmpty()) {
					byType.put(t.getString("name"), l);
				}
			}
			return byType;
		}
		case "/recommendMovie":
			return page(movies(m -> m.getBooleanValue("recommend"), 0), q, PAGE);
		case "/findMovie": {
			String type = q.get("type");
			return page(movies(m -> empty(type) || type.equals(m.getString("dimensionId")), num(q.get("order"), 1)), q, PAGE);
		}
		case "/searchMovie": {
			String name = q.getOrDefault("name", "").trim();
			return page(movies(m -> m.getString("name").contains(name), 1), q, PAGE);
		}
		case "/findByVariety": {
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (JSONObject m : episodes) {
				if (String.valueOf(m.get("vId")).equals(q.get("id"))) {
					l.add(movieJson(m));
				}
			}
			return page(l, q, PAGE);
		}
		case "/getFileUrl": {
			JSONObject m = findMovie(q.get("id"));
			if (m == null) {
				return "";
			}
			String host = ex.getRequestHeaders().getFirst("Host");
			StringBuilder sb = new StringBuilder();
			for (String f : movieFiles(m)) {
				sb.append(sb.length() == 0 ? "" : "#").append("http://").append(host == null ? "127.0.0.1:" + getPort() : host).append('/').append(f);
			}
			return sb.toString();
		}
		case "/recommendApp":
			return page(apps(a -> a.getBooleanValue("recommend"), 0), q, RECOMMEND_APP_PAGE);
		case "/listApp":
			return page(apps(a -> true, 1), q, PAGE);
		case "/findApp":
			return page(apps(a -> a.getString("appSubTypeId").equals(q.get("subType")), num(q.get("order"), 1)), q, PAGE);
		case "/searchApp": {
			String name = q.getOrDefault("name", "").trim();
			return page(apps(a -> a.getString("name").contains(name), 1), q, PAGE);
		}
		case "/addUser":
			users.add(q);
			return "ok";
		case "/bug":
			bugs.add(q.getOrDefault("bug", ""));
			return "ok";
		case "/addMovie":
			movieDownloads.merge(num(q.get("movieId"), -1L), 1, Integer::sum);
			return "ok";
		case "/addApp":
			appDownloads.merge(num(q.get("appId"), -1L), 1, Integer::sum);
			return "ok";
		case "/statPlay":
			plays.add(q);
			return "ok";
		case "/statDuration":
			durations.put(q.getOrDefault("uniq", ""), num(q.get("duration"), 0L));
			return "ok";
		case "/addOrder":
			return addOrder(q);
		case "/orderStatus":
			for (Order o : orders) {
				if (o.orderNo.equals(q.get("orderNo"))) {
					return String.valueOf(o.paid && !o.cancelled);
				}
			}
			return "false";
		case "/cancelOrder":
			for (Order o : orders) {
				if (o.orderNo.equals(q.get("orderNo")) && !o.paid && !o.cancelled) {
					o.cancelled = true;
					return "true";
				}
			}
			return "false";
		default:
			return null;
		}
	}

	/** A new order number when price is the sum of the listed movies' prices (fen), else "0". */
	private synchronized String addOrder(Map<String, String> q) {
		List<Long> ids = new ArrayList<Long>();
		int sum = 0;
		for (String id : q.getOrDefault("ids", "").split(",")) {
			JSONObject m = findMovie(id.trim());
			if (m == null || ids.contains(m.getLong("id"))) {
				return "0";
			}
			ids.add(m.getLong("id"));
			sum += m.getIntValue("price");
		}
		if (sum <= 0 || num(q.get("price"), -1L) != sum) {
			return "0";
		}
		String no = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + String.format(Locale.US, "%04d", orders.size() + 1);
		orders.add(new Order(no, q.get("tel"), sum, ids));
		return no;
	}

	/**
	 * Movies (not episodes) passing the filter, as JSON; order 1 = most played (times) first,
	 * 2 = newest (createTime) first, else catalogue order.
	 */
	private List<JSONObject> movies(Predicate<JSONObject> filter, int order) {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject m : movies) {
			if (filter.test(m)) {
				l.add(movieJson(m));
			}
		}
		sort(l, order, "times", "createTime");
		return l;
	}

	/** Apps passing the filter; order 1 = most downloaded (loadTimes) first, 2 = newest (pubDate) first. */
	private List<JSONObject> apps(Predicate<JSONObject> filter, int order) {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject a : apps) {
			if (filter.test(a)) {
				l.add(appJson(a));
			}
		}
		sort(l, order, "loadTimes", "pubDate");
		return l;
	}

	private static void sort(List<JSONObject> l, int order, String count, String date) {
		if (order == 1) {
			l.sort(Comparator.comparingLong((JSONObject o) -> o.getLongValue(count)).reversed());
		} else if (order == 2) {
			l.sort(Comparator.comparing((JSONObject o) -> String.valueOf(o.getString(date))).reversed());
		}
	}

	private JSONObject movieJson(JSONObject m) {
		JSONObject o = new JSONObject(true);
		o.putAll(m);
		o.remove("recommend");
		o.remove("segments");
		for (JSONObject t : types) {
			if (t.getLongValue("dimensionId") == m.getLongValue("dimensionId")) {
				o.put("dimensionPosit", t.getIntValue("posit"));
				o.putIfAbsent("dimension", t.getString("name"));
			}
		}
		o.putIfAbsent("isLoad", 1);
		if (!o.containsKey("size")) {
			long bytes = 0;
			for (String f : movieFiles(m)) {
				bytes += new File(files, f).length();
			}
			o.put("size", String.format(Locale.US, "%.2f", bytes / 1048576.0));
		}
		return o;
	}

	private JSONObject appJson(JSONObject a) {
		JSONObject o = new JSONObject(true);
		o.putAll(a);
		o.remove("recommend");
		if (!o.containsKey("volume")) {
			long bytes = new File(files, "app/app/" + a.getString("savePath") + "/" + a.getString("saveName")).length();
			o.put("volume", String.format(Locale.US, "%.2fM", bytes / 1048576.0));
		}
		JSONArray rights = new JSONArray();
		JSONArray given = a.getJSONArray("rightList");
		for (int i = 0; given != null && i < given.size(); i++) {
			JSONObject r = new JSONObject(true);
			r.putAll(given.getJSONObject(i));
			r.put("id", a.getLongValue("id") * 100 + i + 1);
			r.put("appId", a.getLongValue("id"));
			rights.add(r);
		}
		o.put("rightList", rights);
		return o;
	}

	/** Paths under files/ of a movie: its segments, or its one file. */
	private static List<String> movieFiles(JSONObject m) {
		List<String> l = new ArrayList<String>();
		String dir = "movie/movie/" + m.getString("savePath") + "/";
		JSONArray segs = m.getJSONArray("segments");
		if (segs == null || segs.isEmpty()) {
			l.add(dir + m.getString("saveName"));
		} else {
			for (Object s : segs) {
				l.add(dir + s);
			}
		}
		return l;
	}

	/** A movie or an episode by id. */
	private JSONObject findMovie(String id) {
		for (List<JSONObject> l : List.of(movies, episodes)) {
			for (JSONObject m : l) {
				if (m.getString("id").equals(id)) {
					return m;
				}
			}
		}
		return null;
	}

	private static <T> List<T> page(List<T> l, Map<String, String> q, int size) {
		long from = (Math.max(1, num(q.get("pageNumber"), 1L)) - 1) * size;
		return from >= l.size() ? Collections.<T>emptyList() : l.subList((int) from, (int) Math.min(l.size(), from + size));
	}

	private static boolean empty(String s) {
		return s == null || s.trim().isEmpty() || s.equals("null");
	}

	private static long num(String s, long fallback) {
		try {
			return Long.parseLong(s.trim());
		} catch (RuntimeException e) {
			return fallback;
		}
	}

	private static int num(String s, int fallback) {
		return (int) num(s, (long) fallback);
	}

	/** Query string and, for a POST, the form body; UTF-8. */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> m = new LinkedHashMap<String, String>();
		String body = "POST".equals(ex.getRequestMethod()) ? new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) : "";
		for (String part : ((ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery()) + "&" + body).split("&")) {
			if (!part.isEmpty()) {
				String[] kv = part.split("=", 2);
				m.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return m;
	}

	private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		if (b.length > 0) {
			ex.getResponseBody().write(b);
		}
	}

	/** A file under files/: 200, or 206 for a Range, 416 for a range past the end. */
	private void sendFile(HttpExchange ex, String path) throws IOException {
		File f = new File(files, path).getCanonicalFile();
		if (!f.toPath().startsWith(files.getCanonicalFile().toPath()) || !f.isFile()) {
			send(ex, 404, "text/plain", "no file: " + path);
			return;
		}
		long len = f.length(), from = 0, to = len - 1;
		int code = 200;
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
			String[] r = range.substring(6).trim().split("-", 2);
			from = num(r[0], 0L);
			to = r.length < 2 || r[1].isEmpty() ? len - 1 : Math.min(len - 1, num(r[1], len - 1));
			if (from >= len || from > to) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
				ex.sendResponseHeaders(416, -1);
				return;
			}
			code = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
		}
		String name = f.getName();
		ex.getResponseHeaders().set("Content-Type", name.endsWith(".png") ? "image/png" : name.endsWith(".apk")
				? "application/vnd.android.package-archive" : name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream");
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		long n = to - from + 1;
		if (n <= 0) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(Math.max(0, n)));
			ex.sendResponseHeaders(code, -1);
			return;
		}
		ex.sendResponseHeaders(code, n);
		try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
			OutputStream out = ex.getResponseBody();
			in.seek(from);
			byte[] buf = new byte[16 * 1024];
			while (n > 0) {
				int k = in.read(buf, 0, (int) Math.min(buf.length, n));
				if (k < 0) {
					break;
				}
				out.write(buf, 0, k);
				n -= k;
			}
		}
	}

	/** Runs the server alone: java ... StubServer [port [folder]] (port 0 = a free one). */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9000;
		StubServer s = args.length > 1 ? new StubServer(new File(args[1]), port) : new StubServer(port);
		s.start();
		System.out.println("QuickBox stub server on " + s.getBaseUrl());
		// The server's dispatcher thread keeps the JVM running until it is stopped (Ctrl-C).
	}
}
