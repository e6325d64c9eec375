/*
 * Reports a bug by POSTing the caller's map to GlobalParams.HOST plus BUG_PREFIX through a new
 * HttpClientAdapter; the server reply is discarded.
 */
package com.dortanex.quickbox.engine.impl;

import com.dortanex.quickbox.ConstantValue;
import com.dortanex.quickbox.GlobalParams;
import com.dortanex.quickbox.engine.BugEngine;
import com.dortanex.quickbox.net.HttpClientAdapter;

import java.util.Map;

public class BugEngineImpl implements BugEngine, ConstantValue {

	@Override
	public void postBug(Map<String, String> param) {
		String host = GlobalParams.HOST + BUG_PREFIX;
		HttpClientAdapter client = new HttpClientAdapter();
		client.sendPost(host, param);
	}

}
