/*
 * Every public method first turns the parameters into text with encode, as a query string or a
 * form body. It then calls request, which opens the connection (through a proxy when one is set),
 * sends, checks the status and reads the body. The line variants differ only in dropping line
 * breaks from the reply. No state is kept between calls.
 */
package com.dortanex.quickbox.net;

import com.dortanex.quickbox.ConstantValue;
import com.dortanex.quickbox.GlobalParams;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * HTTP calls to the server. Each returns the reply body as text, or null when the request fails
 * (no connection, timeout, a status other than 200). Parameters are URL-encoded in UTF-8. Blocks,
 * so it is called off the main thread. Goes through the mobile APN proxy when NetUtil has set one.
 */
public class HttpClientAdapter implements ConstantValue {

	/**
	 * Limits in milliseconds; exceeding either raises an IOException, so the call returns null.
	 */
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 15000;

	/**
	 * GET with the parameters in the query string.
	 */
	public String sendGet(String url, Map<String, String> params) {
		return request(getUrl(url, params), null, false);
	}

	/**
	 * POST of the parameters as a form; a null value is sent empty.
	 */
	public String sendPost(String url, Map<String, String> params) {
		// encode never returns null, so null or empty params still send a POST with an empty body
		// rather than a GET.
		return request(url, encode(params), false);
	}

	/**
	 * GET without parameters; the body read line by line into one string (a JSON object).
	 */
	public String getJsonRdLine(String url) {
		return request(url, null, true);
	}

	/**
	 * GET whose reply is one long line, e.g. url1#url2#...
	 */
	public String sendGetLongLine(String url, Map<String, String> params) {
		return request(getUrl(url, params), null, true);
	}

	private String getUrl(String url, Map<String, String> params) {
		String query = encode(params);
		if (query.length() == 0) {
			return url;
		}
		return url + (url.indexOf('?') < 0 ? "?" : "&") + query;
	}

	/**
	 * name1=value1&name2=value2, URL-encoded; a null value gives "name=".
	 */
	private String encode(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		if (params == null) {
			return "";
		}
		try {
			// Pairs follow the map's iteration order; a LinkedHashMap keeps insertion order.
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				String value = entry.getValue() == null ? "" : entry.getValue();
				sb.append(URLEncoder.encode(entry.getKey(), CHARSET)).append('=')
						.append(URLEncoder.encode(value, CHARSET));
			}
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		return sb.toString();
	}

	/**
	 * Sends a GET, or a form POST when form is not null. lines joins the lines of the body without
	 * line breaks; otherwise the body is returned as it is.
	 */
	private String request(String url, String form, boolean lines) {
		HttpURLConnection conn = null;
		try {
			conn = openConnection(url);
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			if (form != null) {
				byte[] body = form.getBytes(CHARSET);
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded; charset=" + CHARSET);
				// Length and headers must be set before getOutputStream, which opens the
				// connection. A fixed length sends the body unbuffered with a Content-Length
				// header.
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream os = conn.getOutputStream();
				os.write(body);
				os.close();
			} else {
				conn.setRequestMethod("GET");
			}
			// Any other status, 201 or 204 included, gives null without reading the body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			return read(conn.getInputStream(), lines);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// Runs on the early null returns too, so the connection is released on every path.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private HttpURLConnection openConnection(String url) throws IOException {
		URL u = new URL(url);
		// GlobalParams is read on every call, so a proxy set or cleared applies from the next
		// request.
		if (GlobalParams.PROXY_IP != null && GlobalParams.PROXY_IP.length() > 0
				&& GlobalParams.PROXY_PORT > 0) {
			Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
					GlobalParams.PROXY_IP, GlobalParams.PROXY_PORT));
			return (HttpURLConnection) u.openConnection(proxy);
		}
		return (HttpURLConnection) u.openConnection();
	}

	private String read(InputStream is, boolean lines) throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(is, CHARSET));
		StringBuilder sb = new StringBuilder();
		try {
			if (lines) {
				String line;
				// readLine drops the terminators: "a\r\nb\n" becomes "ab".
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
			} else {
				char[] buffer = new char[4096];
				int len;
				while ((len = br.read(buffer)) != -1) {
					sb.append(buffer, 0, len);
				}
			}
		} finally {
			br.close();
		}
		return sb.toString();
	}
}
