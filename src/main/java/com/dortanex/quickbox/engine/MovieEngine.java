package com.dortanex.quickbox.engine;

import com.dortanex.quickbox.bean.Movie;

import java.util.List;
import java.util.Map;

/**
 * listAllMovies groups movies by response key; getFileUrl returns null on an empty reply, and
 * the other list calls return null when the request fails.
 */
public interface MovieEngine {

	/**
	 * 获取全部电影
	 * 
	 * @return
	 */
	public Map<String, List<Movie>> listAllMovies();

	/**
	 * 搜索电影
	 * 
	 * @param param
	 * @return
	 */
	public List<Movie> searchMovies(Map<String, String> param);

	/**
	 * 依据标签查询电影
	 * 
	 * @param param
	 * @return
	 */
	public List<Movie> typeFindMovies(Map<String, String> param);

	/**
	 * 推荐电影
	 * 
	 * @param param
	 * @return
	 */
	public List<Movie> recommendMovies(Map<String, String> param);

	/**
	 * 用户请求添加电影
	 * 
	 * @param param
	 */
	public void addMovie(Map<String, String> param);

	/**
	 * 获取剧集
	 * 
	 * @param param
	 * @return
	 */
	public List<Movie> findVariety(Map<String, String> param);

	/**
	 * getUrls
	 * 
	 * @param param
	 * @return
	 */
	public List<String> getFileUrl(Map<String, String> param);

}
