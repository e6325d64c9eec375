package com.dortanex.quickbox.engine;

import java.util.Map;

/**
 * Play statistics calls; open and close each post param and ignore the reply.
 */
public interface CountEngine {

	/**
	 * 开始播放
	 * 
	 * @param param
	 */
	public void openOnlineVideo(Map<String, String> param);

	/**
	 * 停止播放
	 * 
	 * @param param
	 */
	public void closeOnlineVideo(Map<String, String> param);

}
