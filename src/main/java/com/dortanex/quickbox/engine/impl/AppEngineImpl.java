/*
 * Fetches app lists from the server and reports app additions. The four list methods each join
 * GlobalParams.HOST with their own endpoint constant and hand off to getApps, which POSTs the
 * caller's map and parses the reply as a JSON array of App. addApp POSTs to its own endpoint and
 * ignores the reply. Every call builds a fresh HttpClientAdapter, so the class keeps no state
 * between calls.
 */
package com.dortanex.quickbox.engine.impl;

import com.alibaba.fastjson.JSON;
import com.dortanex.quickbox.ConstantValue;
import com.dortanex.quickbox.GlobalParams;
import com.dortanex.quickbox.bean.App;
import com.dortanex.quickbox.engine.AppEngine;
import com.dortanex.quickbox.net.HttpClientAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppEngineImpl implements AppEngine, ConstantValue {

	@Override
	public List<App> listApps(Map<String, String> param) {
		String url = GlobalParams.HOST + RANK_APP;
		return getApps(url, param);
	}

	@Override
	public List<App> searchApps(Map<String, String> param) {
		String url = GlobalParams.HOST + SEARCH_APP;
		return getApps(url, param);
	}

	@Override
	public List<App> recommendApps(Map<String, String> param) {
		String url = GlobalParams.HOST + RECOMMEND_APP;
		return getApps(url, param);
	}

	@Override
	public List<App> findApps(Map<String, String> param) {
		String url = GlobalParams.HOST + TYPE_FIND_APP;
		return getApps(url, param);
	}

	private List<App> getApps(String url, Map<String, String> param) {
		List<App> list = new ArrayList<App>();
		HttpClientAdapter client = new HttpClientAdapter();
		String result = client.sendPost(url, param);
		// If parsing throws, the exception is logged and the empty list created above is returned
		// instead.
		try {
			list = JSON.parseArray(result, App.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	@Override
	public void addApp(Map<String, String> param) {
		String url = GlobalParams.HOST + APP_TIMES_ADD;
		HttpClientAdapter client = new HttpClientAdapter();
		client.sendPost(url, param);
	}
}
