/*
 * Application subclass that, when the process starts, installs a crash handler, sets up the
 * download database, stores the phone number, prepares notifications and configures the image
 * loader. Afterwards it serves as a shared holder for objects handed between screens. onCreate
 * stores the system-created instance in a static field before init runs, and getInstance returns
 * it from then on. The remaining fields are plain getter and setter pairs with no checks, so each
 * holds whatever a caller last set, including null.
 */
package com.dortanex.quickbox;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.dortanex.quickbox.activity.GameDetailActivity;
import com.dortanex.quickbox.activity.IndexActivity;
import com.dortanex.quickbox.activity.VideoDetailActivity;
import com.dortanex.quickbox.bean.App;
import com.dortanex.quickbox.bean.Movie;
import com.dortanex.quickbox.download.ContentValue;
import com.dortanex.quickbox.download.DownloadAppItem;
import com.dortanex.quickbox.download.DownloadMovieItem;
import com.dortanex.quickbox.download.control.NotifyManager;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDBFrank;

public class MyApplication extends Application implements ContentValue, ConstantValue{
	private static MyApplication instance;
	private List<DownloadMovieItem> downloadItems;
	private DownloadMovieItem startDownloadMovieItem;
	private DownloadMovieItem downloadSuccessMovieItem;
	private DownloadAppItem startDownloadAppItem;
	private DownloadAppItem downloadSuccessAppItem;
	private IndexActivity indexActivity;
	private Movie careMovie;
	private App careApp;
	private List<App> gameAppList;
	private List<String> picList;
	private VideoDetailActivity videoDetailActivity;
	private GameDetailActivity gameDetailActivity;
	private List<String> types;
	private Map<String, List<Movie>> type_movies;
	public boolean isDown = false;
	public boolean isRun;
	private DownloadMovieItem playingMovie;
	
	/**
	 * Returns the object stored by onCreate; if called before onCreate has run, it builds one with
	 * new, which the system has not attached to a context.
	 */
	public static synchronized MyApplication getInstance(){
		if(null == instance){
			instance = new MyApplication();
		}
		return instance;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Stored before init so that anything reached during init can already get this object
		// through getInstance.
		instance = this;
		init();
	}

	private SharedPreferences sp ;
	private void init(){
		MyCrashHandler myCrashHandler = MyCrashHandler.getInstance();
		myCrashHandler.init(getApplicationContext());
		// Application.onCreate runs on the main thread, so the crash handler is installed only for
		// that thread.
		Thread.currentThread().setUncaughtExceptionHandler(myCrashHandler);
		// Starts with an empty list so getDownloadItems does not return null after startup.
		setDownloadItems(new ArrayList<DownloadMovieItem>());
		// The created object is kept in no field; the call passes the database file name, one
		// prototype of each download item type and two table names.
		new FinalDBFrank(getApplicationContext(), "download.db", new Object[]{new DownloadAppItem(),new DownloadMovieItem()}, new String[]{"download_app", "download_movie"}, null);
		// sp must be assigned before getPhoneNumber, which both reads and writes it.
		sp = getSharedPreferences(CONFIG, MODE_PRIVATE);
		getPhoneNumber();
		NotifyManager.getInstance(this);
		initImageLoader(getApplicationContext()) ;
	}
	
	/**
	 * Stores the last 11 digits of the phone number, or an empty string if unavailable.
	 */
	private void getPhoneNumber() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A previously stored value wins; the line number from TelephonyManager is only the
		// default, although getLine1Number is called every time.
		String phoneNumber = sp.getString(PHONE_NUMBER, tm.getLine1Number());
		SharedPreferences.Editor editor = sp.edit();
		if (phoneNumber == null) {
			phoneNumber = "";
		} else {
			// Example: a 13-character value gives startIndex 2 and keeps its last 11 characters; a
			// 9-character value gives -2 and is replaced by an empty string.
			int startIndex = phoneNumber.length() - GlobalParams.MOBILE_PHONE_NUMBER_LENGTH;
			if (startIndex >= 0) {
				phoneNumber = phoneNumber.substring(startIndex);
			} else {
				phoneNumber = "";
			}
		}
		editor.putString(PHONE_NUMBER, phoneNumber);
		editor.commit();

	}
	
	private void initImageLoader(Context context) {
		// Threads run at priority 3 (5 minus 2); LIFO loads the most recently queued image first,
		// and disc cache files are named by an MD5 hash of the image URI.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.writeDebugLogs().build();
		// ImageLoader is a singleton, so this must run before any screen displays images through
		// ImageLoader.getInstance().
		ImageLoader.getInstance().init(config);
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Broadcasts KILL_ACTIVITY_ACTION so receivers registered for that action can react when
		// the system reports low memory.
		Intent intent = new Intent();
		intent.setAction(GlobalParams.KILL_ACTIVITY_ACTION);
		sendBroadcast(intent);
	}

	public DownloadMovieItem getStartDownloadMovieItem() {
		return startDownloadMovieItem;
	}

	public void setStartDownloadMovieItem(
			DownloadMovieItem startDownloadMovieItem) {
		this.startDownloadMovieItem = startDownloadMovieItem;
	}

	public DownloadAppItem getStartDownloadAppItem() {
		return startDownloadAppItem;
	}

	public void setStartDownloadAppItem(DownloadAppItem startDownloadAppItem) {
		this.startDownloadAppItem = startDownloadAppItem;
	}
	
	public DownloadMovieItem getDownloadSuccessMovieItem() {
		return downloadSuccessMovieItem;
	}

	public void setDownloadSuccessMovieItem(
			DownloadMovieItem downloadSuccessMovieItem) {
		this.downloadSuccessMovieItem = downloadSuccessMovieItem;
	}

	public DownloadAppItem getDownloadSuccessAppItem() {
		return downloadSuccessAppItem;
	}

	public void setDownloadSuccessAppItem(
			DownloadAppItem downloadSuccessAppItem) {
		this.downloadSuccessAppItem = downloadSuccessAppItem;
	}

	public Movie getCareMovie() {
		return careMovie;
	}

	public void setCareMovie(Movie careMovie) {
		this.careMovie = careMovie;
	}

	/**
	 * Returns the list itself, not a copy, so changes made through it are seen by every other
	 * holder.
	 */
	public List<DownloadMovieItem> getDownloadItems() {
		return downloadItems;
	}

	public void setDownloadItems(List<DownloadMovieItem> downloadItems) {
		this.downloadItems = downloadItems;
	}

	public App getCareApp() {
		return careApp;
	}

	public void setCareApp(App careApp) {
		this.careApp = careApp;
	}

	public IndexActivity getIndexActivity() {
		return indexActivity;
	}

	public void setIndexActivity(IndexActivity indexActivity) {
		this.indexActivity = indexActivity;
	}

	public List<String> getPicList() {
		return picList;
	}

	public void setPicList(List<String> picList) {
		this.picList = picList;
	}

	public VideoDetailActivity getVideoDetailActivity() {
		return videoDetailActivity;
	}

	public void setVideoDetailActivity(VideoDetailActivity videoDetailActivity) {
		this.videoDetailActivity = videoDetailActivity;
	}

	public GameDetailActivity getGameDetailActivity() {
		return gameDetailActivity;
	}

	public void setGameDetailActivity(GameDetailActivity gameDetailActivity) {
		this.gameDetailActivity = gameDetailActivity;
	}
	public Map<String, List<Movie>> getType_movies() {
		return type_movies;
	}

	public void setType_movies(Map<String, List<Movie>> type_movies) {
		this.type_movies = type_movies;
	}

	public List<String> getTypes() {
		return types;
	}

	public void setTypes(List<String> types) {
		this.types = types;
	}

	public DownloadMovieItem getPlayingMovie() {
		return playingMovie;
	}

	public void setPlayingMovie(DownloadMovieItem playingMovie) {
		this.playingMovie = playingMovie;
	}

	public List<App> getGameAppList() {
		return gameAppList;
	}

	public void setGameAppList(List<App> gameAppList) {
		this.gameAppList = gameAppList;
	}

	
	
}
