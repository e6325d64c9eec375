/*
 * Declares one call that submits device information as a key-value map.
 */
package com.dortanex.quickbox.engine;

import java.util.Map;

public interface DeviceInfoEngine {

	/**
	 * 提交设备信息
	 * 
	 * @param param
	 */
	public void postInfo(Map<String, String> param);
}
