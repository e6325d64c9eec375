/*
 * Fetches movie data from the server and returns it as Movie beans or as lists of file URLs.
 * listAllMovies reads one JSON object in which each key holds a movie array. The search, type,
 * recommend and variety lookups share getMovies, which sends the caller's map as a GET. addMovie
 * POSTs and ignores the reply, while getFileUrl queries a separate video file host and splits its
 * text reply. Each call creates its own HttpClientAdapter.
 */
package com.dortanex.quickbox.engine.impl;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dortanex.quickbox.ConstantValue;
import com.dortanex.quickbox.GlobalParams;
import com.dortanex.quickbox.bean.Movie;
import com.dortanex.quickbox.engine.MovieEngine;
import com.dortanex.quickbox.net.HttpClientAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.tsz.afinal.core.Arrays;

public class MovieEngineImpl implements MovieEngine, ConstantValue {

	@Override
	public Map<String, List<Movie>> listAllMovies() {
		String url = GlobalParams.HOST + MVOIE_FIND_ALL_TYPE_PREFIX;
		HttpClientAdapter client = new HttpClientAdapter();
		String jsonStr = client.getJsonRdLine(url);
		Map<String, List<Movie>> maps = new HashMap<String, List<Movie>>();

		JSONObject json = JSONObject.parseObject(jsonStr);
		// When parsing yields null, the empty map is returned; otherwise every top-level key
		// becomes an entry holding that key's array parsed into Movie beans.
		if (json != null) {
			// Entries go into a HashMap, so callers cannot rely on the reply's key order.
			Set<String> keySet = json.keySet();
			Iterator<String> iterator = keySet.iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				List<Movie> movies = JSON.parseArray(json.getString(key), Movie.class);
				maps.put(key, movies);
			}
			return maps;
		} else {
			return maps;
		}

	}

	@Override
	public List<Movie> searchMovies(Map<String, String> param) {
		String url = GlobalParams.HOST + MVOIE_SEARCH_PREFIX;
		return getMovies(url, param);
	}

	@Override
	public List<Movie> typeFindMovies(Map<String, String> param) {
		String url = GlobalParams.HOST + TYPE_FIND_MOVIE;
		return getMovies(url, param);
	}

	private List<Movie> getMovies(String url, Map<String, String> param) {
		List<Movie> list = new ArrayList<Movie>();
		HttpClientAdapter client = new HttpClientAdapter();
		String result = client.sendGet(url, param);
		// If parsing throws, the exception is logged and the empty list created above is returned.
		try {
			list = JSON.parseArray(result, Movie.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	@Override
	public List<Movie> recommendMovies(Map<String, String> param) {
		String url = GlobalParams.HOST + RECOMMEND_MOVIE;
		return getMovies(url, param);
	}

	@Override
	public void addMovie(Map<String, String> param) {
		String url = GlobalParams.HOST + MOVIE_TIMES_ADD;
		HttpClientAdapter client = new HttpClientAdapter();
		client.sendPost(url, param);
	}

	@Override
	public List<Movie> findVariety(Map<String, String> param) {
		String url = GlobalParams.HOST + TYPE_FIND_VARIETY;
		return getMovies(url, param);
	}

	@Override
	public List<String> getFileUrl(Map<String, String> param) {
		// This call uses the video file host rather than GlobalParams.HOST, and sendGetLongLine.
		String url = HOST_VIDEO_FILE_DOMAIN + WWW_FILE_URL;
		HttpClientAdapter client = new HttpClientAdapter();
		String result = client.sendGetLongLine(url, param);
		// TextUtils.isEmpty treats null and "" alike, and either one makes the method return null
		// rather than an empty list. String.split drops trailing empty parts, so a reply of "a#b#"
		// gives two entries, a and b.
		if (!TextUtils.isEmpty(result)) {
			// the response lists the file urls separated by '#'
			String[] urls = result.split("#");
			if (urls != null) {
				return Arrays.asList(urls);
			}
		}
		return null;
	}

}
