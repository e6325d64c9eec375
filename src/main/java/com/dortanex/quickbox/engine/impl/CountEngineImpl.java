/*
 * Reports the start and stop of online video playback. Each method POSTs the caller's map to its
 * own endpoint on GlobalParams.HOST through a new HttpClientAdapter and discards the reply. The
 * class holds nothing that links a start to its stop.
 */
package com.dortanex.quickbox.engine.impl;

import com.dortanex.quickbox.ConstantValue;
import com.dortanex.quickbox.GlobalParams;
import com.dortanex.quickbox.engine.CountEngine;
import com.dortanex.quickbox.net.HttpClientAdapter;

import java.util.Map;

public class CountEngineImpl implements CountEngine, ConstantValue {

	@Override
	public void openOnlineVideo(Map<String, String> param) {
		String url = GlobalParams.HOST + COUNT_OPEN_VIDEO;
		HttpClientAdapter client = new HttpClientAdapter();
		client.sendPost(url, param);
	}

	@Override
	public void closeOnlineVideo(Map<String, String> param) {
		String url = GlobalParams.HOST + COUNT_CLOSE_VIDEO;
		HttpClientAdapter client = new HttpClientAdapter();
		client.sendPost(url, param);
	}

}
