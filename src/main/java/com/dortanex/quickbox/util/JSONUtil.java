/*
 * Fetches a JSON reply over GET or POST and extracts typed elements from it. getJSONObject returns
 * the parsed reply, or null. checkResponse treats a reply as failed only when its "response" field
 * is "error" or missing. getElement applies that check before handing one field to fastjson.
 */
package com.dortanex.quickbox.util;

import com.alibaba.fastjson.JSON;
import com.dortanex.quickbox.net.HttpClientAdapter;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
* <p>
* Function:将json数据转换成对象的工具类
* </p>
*/
public class JSONUtil {
	
	public static <T> T getElement(String elementName,
			Class<T> clazz,
			JSONObject object){
		try {
			if(checkResponse(object)){
				// A missing element throws JSONException here, and the method then returns null.
				String orderDetStr = object.getString(elementName);
				return JSON.parseObject(orderDetStr, clazz);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static JSONObject getJSONObject(Map<String,String> parammap,
			String url,
			String reqMethod){
		HttpClientAdapter adapter = new HttpClientAdapter();
		String retVal = null;
		// A null method means GET, and the name is matched case-insensitively. Any other value
		// sends nothing and leaves retVal null.
		if (reqMethod != null && !"get".equals(reqMethod.toLowerCase())) {
			if ("post".equals(reqMethod.toLowerCase())) {
				retVal = adapter.sendPost(url, parammap);
			}
		} else {
			retVal = adapter.sendGet(url, parammap);
		}
		
		JSONObject object = null;
		// Unparseable text yields a null result instead of an exception.
		try {
			object = new JSONObject(retVal);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}
	
	public static boolean checkResponse(JSONObject result) {
		boolean returnVal = false;
		try {
			String response =result.getString("response");
			if(!"error".equals(response)){
				returnVal = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();	
		}
		return returnVal;				
	}

}
