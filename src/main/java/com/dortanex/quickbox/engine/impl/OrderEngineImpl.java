/*
 * Creates and cancels orders by POSTing the caller's map to /addOrder or /cancelOrder on
 * GlobalParams.HOST. Both methods return the server's reply text exactly as sendPost gives it.
 * Unlike the status check, neither one replaces an empty reply with "".
 */
package com.dortanex.quickbox.engine.impl;

import com.dortanex.quickbox.ConstantValue;
import com.dortanex.quickbox.GlobalParams;
import com.dortanex.quickbox.engine.OrderEngine;
import com.dortanex.quickbox.net.HttpClientAdapter;

import java.util.Map;

public class OrderEngineImpl implements OrderEngine, ConstantValue {

	@Override
	public String order(Map<String, String> param) {
		String host = GlobalParams.HOST + "/addOrder";
		HttpClientAdapter client = new HttpClientAdapter();
		String url = client.sendPost(host, param);
		return url;
	}

	@Override
	public String cancelOrder(Map<String, String> param) {
		String host = GlobalParams.HOST + "/cancelOrder";
		HttpClientAdapter client = new HttpClientAdapter();
		String result = client.sendPost(host, param);
		return result;
	}
}
