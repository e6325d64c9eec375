/*
 * JUnit 3 Android tests that call the engines, the HTTP adapter and the download database against
 * GlobalParams.HOST, then print the results. None asserts anything, so each passes unless it
 * throws, and a failure shows only as an exception or in the printed output. The runner picks up
 * only public void methods whose names start with "test", so order and getAllMovies run only when
 * called directly.
 */
package com.dortanex.quickbox.test;

import android.test.AndroidTestCase;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dortanex.quickbox.ConstantValue;
import com.dortanex.quickbox.GlobalParams;
import com.dortanex.quickbox.bean.Movie;
import com.dortanex.quickbox.download.DownloadMovieItem;
import com.dortanex.quickbox.engine.impl.AppEngineImpl;
import com.dortanex.quickbox.engine.impl.BugEngineImpl;
import com.dortanex.quickbox.engine.impl.MovieEngineImpl;
import com.dortanex.quickbox.net.HttpClientAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.tsz.afinal.FinalDBFrank;

public class Test extends AndroidTestCase{
	
	public void testFindApp(){
	    AppEngineImpl f = new AppEngineImpl();
		Map<String,String> maps = new HashMap<String,String>();
		maps.put("subType", "1");
		maps.put(ConstantValue.PAGE_NUMBER, "1");
		f.findApps(maps);
		// findApps is called twice, and only the second result is printed.
		System.out.println(f.findApps(maps));
		
	}
	
	public void testFindMovie(){
	   MovieEngineImpl m = new MovieEngineImpl();
	   Map<String, String> maps = new HashMap<String, String>();
	   maps.put("type", "1");
	   maps.put("order", "1");
	   maps.put(ConstantValue.PAGE_NUMBER, "1");
	   // get(0) throws if the first page comes back empty.
	   System.out.println(m.typeFindMovies(maps).get(0).getPrice());
	}
	
	public void testAllMovie(){
		String url = GlobalParams.HOST + ConstantValue.MVOIE_FIND_ALL_TYPE_PREFIX;
		HttpClientAdapter adapter = new HttpClientAdapter();
		String post = adapter.getJsonRdLine(url);
		Map<String, List<Movie>> movieMaps = new HashMap<String, List<Movie>>();
		// Expects a JSON object whose values are all arrays of movies; each key becomes a map
		// entry holding its parsed list.
		JSONObject jsonMap = JSONObject.parseObject(post);
		Set<String> keys = jsonMap.keySet();
		Iterator<String> it = keys.iterator();
		while(it.hasNext()){
			String key = it.next();
			List<Movie> list = JSON.parseArray(jsonMap.getString(key),Movie.class);
			movieMaps.put(key, list);
		}
		// The built map is never printed, so the test only shows that the reply parses.
		System.out.println("");
	}
	
	public void testOkMovie(){
		FinalDBFrank db = new FinalDBFrank(getContext(),
				getContext().getDatabasePath("download.db").getAbsolutePath());
		// Selects rows of the download_movie table whose downloadState equals "6".
		List<DownloadMovieItem> list = db.findItemsByWhereAndWhereValue("downloadState", "6",
				DownloadMovieItem.class, "download_movie", null);
		System.out.println("size:" + list.size());
		if(list == null || list.size() == 0){
			return;
		}else{
			for(int i = 0;i<list.size();i++){
				System.out.println(list.get(i).getMovieName());
			}
		}
	}
	
	public void order(){
		String url = GlobalParams.HOST + "/addOrder";
		Map<String,String> map = new HashMap<String,String>();
		map.put("tel", "435432545");
		map.put("price", "80");
		map.put("ids", "1,2,3");
		HttpClientAdapter client = new HttpClientAdapter();
		String response = client.sendPost(url, map);
		System.out.println(response);
	}
	
	public void testCheckout(){
		String url = GlobalParams.HOST + "/orderStatus";
		HttpClientAdapter adapter = new HttpClientAdapter();
		Map<String,String> maps = new HashMap<String,String>();
		maps.put("orderNo", "130922000022");
		// Sends the order number as a GET query parameter and prints the raw reply.
		String post = adapter.sendGet(url, maps);
		System.out.println(post);
	}
	
	public void testBugPost(){
		BugEngineImpl bei = new BugEngineImpl();
		Map<String,String> map = new HashMap<String,String>();
		map.put("tel", "123456");
		map.put("bug", "fdgfdgfdgfdgfdg");
		// The result of postBug is ignored.
		bei.postBug(map);
	}
	
	public List<DownloadMovieItem> getAllMovies(){
		List<DownloadMovieItem> list = new ArrayList<DownloadMovieItem>();
		FinalDBFrank db = new FinalDBFrank(getContext(),
				getContext().getDatabasePath("download.db").getAbsolutePath());
		DownloadMovieItem dmi = new DownloadMovieItem();
		dmi.setId(3L);
		List<DownloadMovieItem> items = db.findItemsByWhereAndWhereValue(null,
				null,
				DownloadMovieItem.class, "download_movie", null);
		// Whether this prints true depends on DownloadMovieItem.equals, since dmi is a new object
		// that matches a row only by id 3.
		System.out.println(items.contains(dmi));
		System.out.println(items.toString());
		return items;
	}
	
	public void testDownloadMovieItem(){
		List<DownloadMovieItem> list = new ArrayList<DownloadMovieItem>();
		DownloadMovieItem dmi = new DownloadMovieItem();
		dmi.setId(3L);
		list.add(dmi);
		DownloadMovieItem dmii = new DownloadMovieItem();
		dmii.setId(3L);
		// Prints true only if DownloadMovieItem.equals treats two items with the same id as equal;
		// with Object's identity equals, it prints false.
		System.out.println(list.contains(dmii));
	}
	
}
