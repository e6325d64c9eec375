/*
 * Starts a local HttpServer on a free loopback port before each test, with three handlers: /echo
 * sends back the request method and each decoded query or form pair, /lines sends a JSON body
 * split over several lines, and /error answers 500. Each test calls HttpClientAdapter against
 * these handlers and checks the exact text it returns, or null on failure. tearDown stops the
 * server, so every test gets a fresh one.
 */
package com.dortanex.quickbox.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpClientAdapterTest {

	private HttpServer server;
	private String host;
	private HttpClientAdapter client = new HttpClientAdapter();

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system pick a free port, and host is built from the port actually bound,
		// so tests never clash on a fixed port.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// replies with the method and the decoded pairs of the query or form
		server.createContext("/echo", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				// GET carries the pairs in the raw query and POST carries them in the body; both
				// stay encoded until the handler decodes them below.
				String data = "GET".equals(ex.getRequestMethod()) ? ex.getRequestURI()
						.getRawQuery() : read(ex.getRequestBody());
				StringBuilder sb = new StringBuilder(ex.getRequestMethod());
				for (String pair : data.split("&")) {
					// Limit -1 keeps a trailing empty value, so "tel=" gives kv[1] = "" and prints
					// tel=[] instead of failing on a missing second element.
					String[] kv = pair.split("=", -1);
					sb.append(' ').append(URLDecoder.decode(kv[0], "UTF-8")).append("=[")
							.append(URLDecoder.decode(kv[1], "UTF-8")).append(']');
				}
				reply(ex, 200, sb.toString());
			}
		});
		server.createContext("/lines", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				reply(ex, 200, "{\n\"a\":1\n}\n");
			}
		});
		server.createContext("/error", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				reply(ex, 500, "error");
			}
		});
		server.start();
		host = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private static String read(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] b = new byte[1024];
		int len;
		while ((len = is.read(b)) != -1) {
			bos.write(b, 0, len);
		}
		return bos.toString("UTF-8");
	}

	private static void reply(HttpExchange ex, int code, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		ex.sendResponseHeaders(code, bytes.length);
		OutputStream os = ex.getResponseBody();
		os.write(bytes);
		ex.close();
	}

	/**
	 * Arguments are key, value, key, value; LinkedHashMap keeps that order, and the assertions
	 * rely on the client sending the pairs in the same order.
	 */
	private static Map<String, String> params(String... kv) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2) {
			map.put(kv[i], kv[i + 1]);
		}
		return map;
	}

	@Test
	public void getSendsEncodedParameters() {
		// The name holds an ampersand and spaces, so it reaches /echo as one pair only if the
		// client encodes it.
		assertEquals("GET name=[功夫 & 熊猫] pageNumber=[1]", client.sendGet(host + "/echo",
				params("name", "功夫 & 熊猫", "pageNumber", "1")));
	}

	@Test
	public void postSendsAFormWithNullAsEmpty() {
		assertEquals("POST tel=[] serial=[a b]", client.sendPost(host + "/echo",
				params("tel", null, "serial", "a b")));
	}

	@Test
	public void lineReadsJoinTheLines() {
		// The expected text shows that the lines are joined with their line breaks dropped.
		assertEquals("{\"a\":1}", client.getJsonRdLine(host + "/lines"));
	}

	@Test
	public void failureGivesNull() {
		assertNull(client.sendGet(host + "/error", params()));
		// With the server stopped, the POST cannot connect, and that failure must also give null.
		server.stop(0);
		assertNull(client.sendPost(host + "/echo", params("a", "b")));
	}
}
