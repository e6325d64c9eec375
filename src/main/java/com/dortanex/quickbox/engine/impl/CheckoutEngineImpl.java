/*
 * Queries order status with a GET of the caller's map to the /orderStatus path on
 * GlobalParams.HOST.
 */
package com.dortanex.quickbox.engine.impl;

import android.text.TextUtils;

import com.dortanex.quickbox.ConstantValue;
import com.dortanex.quickbox.GlobalParams;
import com.dortanex.quickbox.engine.CheckoutEngine;
import com.dortanex.quickbox.net.HttpClientAdapter;

import java.util.Map;

public class CheckoutEngineImpl implements CheckoutEngine, ConstantValue {

	@Override
	public String checkout(Map<String, String> param) {
		String url = GlobalParams.HOST + "/orderStatus";
		String order = "";
		HttpClientAdapter client = new HttpClientAdapter();
		String result = client.sendGet(url, param);
		// A null or empty reply leaves order as "", so this method always returns a non-null
		// string.
		if (!TextUtils.isEmpty(result)) {
			order = result;
		}
		return order;
	}

}
