package com.dortanex.quickbox.engine;

import com.dortanex.quickbox.bean.App;

import java.util.List;
import java.util.Map;

/**
 * Each call posts param to its own endpoint; only the four list calls read the reply.
 */
public interface AppEngine {

	/**
	 * 应用列表
	 * 
	 * @param param
	 * @return
	 */
	public List<App> listApps(Map<String, String> param);

	/**
	 * 搜索应用
	 * @param param
	 * @return
	 */
	public List<App> searchApps(Map<String, String> param);

	/**
	 * 推荐应用
	 * @param param
	 * @return
	 */
	public List<App> recommendApps(Map<String, String> param);

	/**
	 * 根据标签查询应用
	 * @param param
	 * @return
	 */
	public List<App> findApps(Map<String, String> param);

	/**
	 * 用户请求添加应用
	 * @param param
	 */
	public void addApp(Map<String, String> param);

}
