/*
 * Submits device information by POSTing the caller's map to GlobalParams.HOST plus DEVICE_INFO
 * with a new HttpClientAdapter; the reply is not read.
 */
package com.dortanex.quickbox.engine.impl;

import com.dortanex.quickbox.ConstantValue;
import com.dortanex.quickbox.GlobalParams;
import com.dortanex.quickbox.engine.DeviceInfoEngine;
import com.dortanex.quickbox.net.HttpClientAdapter;

import java.util.Map;

public class DeviceInfoEngineImpl implements DeviceInfoEngine, ConstantValue {

	@Override
	public void postInfo(Map<String, String> param) {
		String url = GlobalParams.HOST + DEVICE_INFO;
		HttpClientAdapter client = new HttpClientAdapter();
		client.sendPost(url, param);
	}
}
