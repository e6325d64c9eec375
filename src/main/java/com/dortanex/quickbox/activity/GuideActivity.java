/*
 * Startup screen that prepares global state and then hands off to IndexActivity. initViews binds a
 * connectivity receiver, whose first callback picks the server hosts and network flag. It then
 * builds the version and APK URLs, sizes video items, creates the data folder and starts
 * background uploads of the error log and, on first launch, device details. On later launches with
 * auto-update on, CheckVersionTask fetches the server version on a worker thread and reports
 * through handler, which either shows the update dialog or calls startSplash to post loadMainUI
 * after PAUSE_TIME. fillData preloads movies grouped by type into the application object on
 * another thread.
 */
package com.dortanex.quickbox.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dortanex.quickbox.ConstantValue;
import com.dortanex.quickbox.GlobalParams;
import com.dortanex.quickbox.R;
import com.dortanex.quickbox.bean.Movie;
import com.dortanex.quickbox.download.DownloadNewVersionTask;
import com.dortanex.quickbox.download.NewVersionItem;
import com.dortanex.quickbox.engine.BugEngine;
import com.dortanex.quickbox.engine.DeviceInfoEngine;
import com.dortanex.quickbox.engine.impl.AppEngineImpl;
import com.dortanex.quickbox.engine.impl.BugEngineImpl;
import com.dortanex.quickbox.engine.impl.DeviceInfoEngineImpl;
import com.dortanex.quickbox.engine.impl.MovieEngineImpl;
import com.dortanex.quickbox.receiver.ConnectivityReceiver;
import com.dortanex.quickbox.receiver.ConnectivityReceiver.NetType;
import com.dortanex.quickbox.receiver.ConnectivityReceiver.OnNetworkAvailableListener;
import com.dortanex.quickbox.util.DownLoadUtils;
import com.dortanex.quickbox.util.LogUtil;
import com.dortanex.quickbox.util.Md5Utils;
import com.umeng.analytics.MobclickAgent;

import io.vov.vitamio.LibsChecker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GuideActivity extends BaseActivity implements OnNetworkAvailableListener {
	private TextView tv_copyright;
	private SharedPreferences sp;
	/**
	 * Created on the main thread, so handleMessage runs there; every code except DOWNLOAD_SUCCESS
	 * ends in startSplash, so startup always moves on after an error toast.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PARSE_SUCCESS:
				// server_version was written by the worker thread before it sent this message.
				// Example: local 1.9 against server 1.10 compares as negative, so the update
				// dialog shows; an equal or newer local version goes straight to the splash.
				if (compareVersion(getAppVersion(), server_version) >= 0) {
					startSplash();
				} else {
					showUpdateDialog();
				}
				break;
			case SERVER_ERROR:
				Toast.makeText(getApplicationContext(),
						R.string.text_server_exception, Toast.LENGTH_SHORT)
						.show();
				startSplash();
				break;
			case URL_ERROR:
				Toast.makeText(getApplicationContext(),
						R.string.text_server_url_update_error,
						Toast.LENGTH_SHORT).show();
				startSplash();
				break;
			case NETWORK_ERROR:
				Toast.makeText(getApplicationContext(),
						R.string.text_network_exception_check_network,
						Toast.LENGTH_SHORT).show();
				startSplash();
				break;
			case DOWNLOAD_ERROR:
				Toast.makeText(getApplicationContext(),
						R.string.text_update_error, Toast.LENGTH_SHORT).show();
				startSplash();
				break;
			case DOWNLOAD_SUCCESS:
				File file = (File) msg.obj;
				installApk(file);
				break;
			}
		}
	};

	/** 检查版本url */
	private String version_url;
	/**
	 * Trimmed body of the version URL response, set by CheckVersionTask.
	 */
	private String server_version;
	private ViewPager viewPager;
	private ArrayList<View> pageViews;
	/**
	 * Movies grouped by type name, filled by preloadMovies and then handed to app.
	 */
	private Map<String, List<Movie>> type_movies;
	/**
	 * Zero-based display slot for each kept type, built in step with typesCopy by preloadMovies.
	 */
	private List<Integer> typePositions;
	private List<String> types;
	private List<String> typesCopy;
	private String[] video_types;
	private ProgressDialog pd;
	private String apk_url;
	/**
	 * Message codes switched on by handler.
	 */
	public static final int NETWORK_ERROR = 5;
	public static final int DOWNLOAD_ERROR = 6;
	public static final int DOWNLOAD_SUCCESS = 7;
	public static final int PARSE_SUCCESS = 2;
	public static final int SERVER_ERROR = 3;
	public static final int URL_ERROR = 4;
	/**
	 * Minimum splash time in milliseconds, enforced either by the sleep in CheckVersionTask or
	 * through PAUSE_TIME on first launch.
	 */
	private static final int SPLASH_PAUSE = 1200;
	/**
	 * Delay used by startSplash; it is static, so it stays 0 unless a first launch in this process
	 * raised it, because the version check path already waits inside its own thread.
	 */
	private static int PAUSE_TIME = 0;
	private ConnectivityReceiver connectivityReceiver;

	private NetType currentNetType = NetType.NET_NONE;
	/**
	 * Dimension position assumed for the excluded variety type when no list for it arrives.
	 */
	private int varietyPosition = 2;

	@Override
	protected void setLayout() {
		// The layout is set only when the Vitamio libraries check returns true.
		if (LibsChecker.checkVitamioLibs(this))
			setContentView(R.layout.activity_guide);
	}

	@Override
	protected void initViews() {
		super.initViews();
		connectivityReceiver=new ConnectivityReceiver(this);
		connectivityReceiver.bind(this);
		MobclickAgent.setSessionContinueMillis(30 * 1000);
		MobclickAgent.openActivityDurationTrack(false);
		MobclickAgent.updateOnlineConfig(this);
		// Hosts are read from GlobalParams at this point, so both URLs use whatever
		// onNetworkChange has stored by now.
		version_url = GlobalParams.HOST + ConstantValue.VERSION_PREFIX;
		apk_url = GlobalParams.HOST_FILE+ConstantValue.APK_FILENAME;
		viewPager = (ViewPager) findViewById(R.id.guidePages);
		tv_copyright = (TextView) findViewById(R.id.tv_copyright);
		tv_copyright.setText("Version" + getAppVersion()
				+ getString(R.string.text_dortanex_copyright));
		video_types = getResources().getStringArray(R.array.video_types);
		pageViews = new ArrayList<View>();
		type_movies = new HashMap<String, List<Movie>>();
		typePositions = new ArrayList<Integer>();
		types = new ArrayList<String>();
		typesCopy = new ArrayList<String>();
		sp = getSharedPreferences(ConstantValue.CONFIG, MODE_PRIVATE);
		// Defaults to true, so a missing key counts as a first launch; this class only reads it.
		boolean first = sp.getBoolean(ConstantValue.CONFIG_FIRST_OPEN, true);
		/**
		 * 生成父文件夹
		 */
		genFatherFolder();

		/**
		 * 上传错误日志
		 */
		bugPost();

		/**
		 * 计算Item大小并写入全局静态变量
		 */
		calVideoItemSize();

		
		// First launch skips the version check: device info is posted and the splash waits the
		// full SPLASH_PAUSE directly.
		if (first) {
			postDeviceInfo();
			PAUSE_TIME = SPLASH_PAUSE;
			startSplash();
		} else {
			// Auto-update defaults to on; when it is off the splash starts with no server call.
			boolean autoupdate = sp.getBoolean("autoupdate", true);
			if (!autoupdate) {
				startSplash();
			} else {
				new Thread(new CheckVersionTask()).start();
			}
		}
	}
	
	private void startSplash() {
		viewPager.setVisibility(View.GONE);
		// Posted on handler so loadMainUI runs on the main thread after PAUSE_TIME milliseconds.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {

				loadMainUI();
			}
		}, PAUSE_TIME);
	}

	@Override
	protected void setListener() {

	}

	@Override
	protected void fillData() {
		preloadMovies();
	}

	/**
	 * 获取所有的视频,因为这也需要时间，所以把它放到后台线程,预加载所有的视频资料
	 */
	private void preloadMovies() {
		// Runs off the main thread because listAllMovies is a blocking call; results reach the
		// rest of the app only through app at the end.
		new Thread() {
			public void run() {
				/**
				 * 预加载movie
				 */
				
				MovieEngineImpl mtei = new MovieEngineImpl();
				type_movies.putAll(mtei.listAllMovies());
				Iterator<String> it = type_movies.keySet().iterator();
				while (it.hasNext()) {
					String type = it.next();
					// On WIFI_WWW or G3OR2 the 综艺 type is left out of types and only its first
					// movie's dimension position is kept; on WIFI_YULE every type is kept, and
					// with any other network flag no type is added.
					if (GlobalParams.CURRENT_NET_TYPE_FLAG==NetType.WIFI_WWW||GlobalParams.CURRENT_NET_TYPE_FLAG==NetType.G3OR2) {
						if (!"综艺".equals(type)) {
							types.add(type);
						} else {
							List<Movie> movieList = type_movies.get(type);
							if (movieList != null && movieList.size() > 0) {
								varietyPosition = movieList.get(0).getDimensionPosit();
							}
						}
					}else if (GlobalParams.CURRENT_NET_TYPE_FLAG==NetType.WIFI_YULE) {
						types.add(type);
					}
				}

				int size = types.size();
				for (int i = 0; i < size; i++) {
					List<Movie> movieList = type_movies.get(types.get(i));
					if (movieList != null && movieList.size() > 0) {
						int position = movieList.get(0).getDimensionPosit();
						if (GlobalParams.CURRENT_NET_TYPE_FLAG==NetType.WIFI_WWW||GlobalParams.CURRENT_NET_TYPE_FLAG==NetType.G3OR2) {
							// Turns one-based dimension positions into zero-based slots, closing
							// the gap left by the excluded type. Example with varietyPosition 2:
							// positions 1, 3 and 4 become slots 0, 1 and 2. A position equal to
							// varietyPosition adds no slot.
							if (position > varietyPosition) {
								typePositions.add(movieList.get(0).getDimensionPosit() - 2);
							} else if (position < varietyPosition) {
								typePositions.add(movieList.get(0).getDimensionPosit() - 1);
							}
						}else if (GlobalParams.CURRENT_NET_TYPE_FLAG==NetType.WIFI_YULE) {
							typePositions.add(movieList.get(0).getDimensionPosit() - 1);
						}
					}
					// A type is copied only when a slot was just added for it, keeping
					// typesCopy.get(i) paired with typePositions.get(i).
					if (typesCopy.size() < typePositions.size()) {
						typesCopy.add(types.get(i));
					}
				}

				// Rewrites types in place so each type sits at its slot, replacing the unspecified
				// HashMap key order. Example: types [B, A] with slots [1, 0] become [A, B].
				for (int i = 0; i < types.size() && i < typePositions.size(); i++) {
					types.set(typePositions.get(i), typesCopy.get(i));
				}

				app.setType_movies(type_movies);
				app.setTypes(types);
			};
		}.start();
	}

	/**
	 * 后台获取推荐应用列表
	 */
	private void getRecommendApps() {
		new Thread() {
			@Override
			public void run() {
				AppEngineImpl aei = new AppEngineImpl();
				Map<String, String> map = new HashMap<>();
				// Requests only the first page of recommended apps.
				map.put(ConstantValue.PAGE_NUMBER, 1 + "");
				app.setGameAppList(aei.recommendApps(map));
			}
		}.start();

	}

	/**
	 * Compares dotted versions part by part, numeric parts by value, so that 1.10 is newer than 1.9.
	 */
	private static int compareVersion(String a, String b) {
		// Splits on literal dots; numeric parts are compared as longs and any other pair as
		// strings. When one version is a prefix of the other the longer one wins, so 1.2.1 is
		// newer than 1.2.
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.min(x.length, y.length); i++) {
			int c = x[i].matches("\\d+") && y[i].matches("\\d+") ? Long.compare(Long.parseLong(x[i]), Long.parseLong(y[i])) : x[i].compareTo(y[i]);
			if (c != 0) {
				return c;
			}
		}
		return x.length - y.length;
	}

	/**
	 * 获取应用程序的版本号
	 */
	private String getAppVersion() {
		PackageManager pm = getPackageManager();
		// Stays empty if the package lookup fails.
		String versionName = "";
		try {
			PackageInfo packinfo = pm.getPackageInfo(getPackageName(), 0);
			// 获得版本号名
			versionName = packinfo.versionName;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * 装载主用户界面
	 */
	private void loadMainUI() {
		Intent intent = new Intent(this, IndexActivity.class);
		startActivity(intent);
		// Finishing removes this screen, so Back from the main UI does not return here.
		finish();
	}

	private class CheckVersionTask implements Runnable {

		@Override
		public void run() {
			long startTime = System.currentTimeMillis();
			Message msg = Message.obtain();

			try {
				URL url = new URL(version_url);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setRequestMethod("GET");
				// Short timeouts keep startup from waiting long on a slow server; a timeout
				// surfaces as an IOException and becomes NETWORK_ERROR.
				conn.setConnectTimeout(1500);
				conn.setReadTimeout(2000);
				int code = conn.getResponseCode();

				if (code == 200) {
					InputStream is = conn.getInputStream();
					StringBuffer strB = new StringBuffer();
					InputStreamReader r = new InputStreamReader(is);
					BufferedReader rd = new BufferedReader(r);
					String line;

					while ((line = rd.readLine()) != null) {
						strB.append(line);
					}

					// The whole body, joined without line breaks and trimmed, is taken as the
					// version string.
					server_version = strB.toString().trim();
					rd.close();

					if (server_version != null) {
						msg.what = PARSE_SUCCESS;
					}

				} else {
					msg.what = SERVER_ERROR;
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				msg.what = URL_ERROR;
			} catch (IOException e) {
				msg.what = NETWORK_ERROR;
				e.printStackTrace();
			} finally {
				/**
				 * 计算当前耗费时间，判断是否等待
				 */
				long endTime = System.currentTimeMillis();
				long dtime = endTime - startTime;
				// Pads the task to at least SPLASH_PAUSE: a check taking 400 ms sleeps another 800
				// ms. This sits in finally, so a message is sent on every path.
				if (dtime < SPLASH_PAUSE) {
					try {
						Thread.sleep(SPLASH_PAUSE - dtime);
					} catch (InterruptedException e) {

						e.printStackTrace();
					}
				}

				handler.sendMessage(msg);
			}
		}

	}

	/**
	 * 显示提示更新版本对话框
	 */
	protected void showUpdateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so the user must pick a button, and both buttons end in startSplash.
		builder.setTitle("更新提醒").setMessage("有新版本啦").setCancelable(false)
				.setPositiveButton("立即升级", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 开启下载任务
						if (Environment.getExternalStorageState().equals(
								Environment.MEDIA_MOUNTED)) {
							NewVersionItem nvi = new NewVersionItem();
							nvi.setUrl(apk_url);
							// The APK is saved in the external storage root under the file name
							// taken from apk_url.
							String savedPath = Environment
									.getExternalStorageDirectory()
									.getAbsolutePath()
									+ "/"
									+ DownLoadUtils.getFileName(apk_url);
							nvi.setPath(savedPath);
							// Only the constructor is called here; the activity then moves on to
							// the main UI.
							new DownloadNewVersionTask(GuideActivity.this,nvi);
							startSplash();
						} else {
							Toast.makeText(getApplicationContext(), "没检测到sd卡",
									Toast.LENGTH_SHORT).show();
							startSplash();
						}
					}
				}).setNegativeButton("下次再说", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						startSplash();
					}
				});
		builder.show();
	}

	class GuidePagerAdapter extends PagerAdapter {

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(pageViews.get(position));
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(pageViews.get(position));
			// Returns the view itself as the page key, which isViewFromObject matches by identity.
			return pageViews.get(position);
		}

		@Override
		public int getCount() {

			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}

	/**
	 * 日志文件有变化时上传错误日志
	 */
	private void bugPost() {
		new Thread() {
			public void run() {
				Map<String, String> map = new HashMap<String, String>();
				// A missing phone number is replaced by a fixed value before posting.
				String phoneNumber = sp.getString(ConstantValue.PHONE_NUMBER, "");
				if (TextUtils.isEmpty(phoneNumber)) {
					phoneNumber = "123456";
				}
				map.put("tel", phoneNumber);
				File file = new File(getDirectory() + "/" + "log.txt");
				String logFileMD5 = sp.getString("logFileMD5", "");
				// Uploads only when log.txt exists and its MD5 differs from the one stored after
				// the last upload, so an unchanged log is not sent twice.
				if (file.exists()&&!TextUtils.equals(logFileMD5, Md5Utils.getFileMD5String(file))) {
					try {
						InputStreamReader isr = null;
						BufferedReader br = null;
						FileInputStream fis = null;
						String line = null;
						StringBuffer sb = new StringBuffer();
						fis = new FileInputStream(file);
						isr = new InputStreamReader(fis);
						br = new BufferedReader(isr);
						// Lines are joined with no separator between them.
						while ((line = br.readLine()) != null) {
							sb.append(line);
						}
						isr.close();
						br.close();
						BugEngine bugEngine = new BugEngineImpl();
						map.put("bug", sb.toString());
						bugEngine.postBug(map);
						// The MD5 is stored only after postBug returns; any exception skips this,
						// so the log is tried again on the next start.
						SharedPreferences.Editor editor = sp.edit();
						editor.putString("logFileMD5", Md5Utils.getFileMD5String(file));
						editor.commit();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	private void genFatherFolder() {
		File file = new File(getDirectory());
		// Creates the data directory and any missing parents.
		if (!file.exists())
			file.mkdirs();
	}

	private void postDeviceInfo() {
		new Thread() {
			public void run() {
				TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				Map<String, String> map = new HashMap<String, String>();
				LogUtil.info(GuideActivity.class, "postDeviceInfo()");
				map.put("tel", tm.getLine1Number());// Phone no.
				String serial = getLocalMacAddress();
				// Serial and channel are committed to preferences before postInfo is called.
				sp.edit().putString(ConstantValue.CONFIG_SERIAL, serial).commit();
				sp.edit().putString(ConstantValue.CONFIG_CANAL, ConstantValue.CURRENT_CANAL).commit();
				map.put("serial", serial);
				map.put("canal", ConstantValue.CURRENT_CANAL);
				map.put("sysVersion", "Android:" + Build.VERSION.RELEASE);
				map.put("cellType", android.os.Build.BRAND + ":" + android.os.Build.MODEL);
				DeviceInfoEngine die = new DeviceInfoEngineImpl();
				die.postInfo(map);
			}
		}.start();
	}

	private void calVideoItemSize() {
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();// 手机屏幕的宽度
		int screenHeight = getWindowManager().getDefaultDisplay().getHeight();// 手机屏幕的高度
		// 计算每个item的宽度
		GlobalParams.VIDEO_OFFLINE_WIDTH = GlobalParams.VIDEO_WIDTH = (screenWidth - 40) / 3;
		GlobalParams.VIDEO_OFFLINE_HEIGHT = GlobalParams.VIDEO_HEIGHT = (int) (GlobalParams.VIDEO_WIDTH * GlobalParams.VIDEO_HEIGHT_WIDTH_RATIO);
		DisplayMetrics dm = new DisplayMetrics();
		dm = getResources().getDisplayMetrics();
		float density = dm.density; // 屏幕密度（像素比例：0.75/1.0/1.5/2.0）
		int densityDPI = dm.densityDpi; // 屏幕密度（每寸像素：120/160/240/320）
		float xdpi = dm.xdpi;
		float ydpi = dm.ydpi;

		int widthPixels = dm.widthPixels; // 屏幕宽（像素，如：480px）
		int heightPixels = dm.heightPixels; // 屏幕高（像素，如：800px）

	}

	public String getLocalMacAddress() {
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		String mac = info.getMacAddress();
		StringBuffer sb = new StringBuffer();
		if (mac != null) {
			// Removes the colons, so a1:b2:c3 becomes a1b2c3; a null address gives an empty
			// string.
			String[] strArr = mac.split(":");
			for (int i = 0; i < strArr.length; i++) {
				sb.append(strArr[i]);
			}
		}

		return sb.toString();
	}

	@Override
	public void onNetworkChange(NetType newNetType, boolean firstTime) {
		// Only the first callback is acted on; later network changes leave the hosts and the net
		// type flag as they were.
		if (firstTime) {
			currentNetType = newNetType;
			GlobalParams.CURRENT_NET_TYPE_FLAG = newNetType;
			if (currentNetType == NetType.WIFI_WWW || currentNetType == NetType.G3OR2) {
				GlobalParams.HOST = ConstantValue.HOST_WWW;
				GlobalParams.HOST_FILE = ConstantValue.HOST_FILE_WWW;
			} else if (currentNetType == NetType.WIFI_YULE) {
				GlobalParams.HOST = ConstantValue.HOST_QUICKBOX;
				GlobalParams.HOST_FILE = ConstantValue.HOST_FILE_QUICKBOX;
			}
			judgeNet();
		}
	}
	

	@Override
	public void onNetworkUnavailable() {
		
	}
	
	private void judgeNet(){
		// Warns about mobile data on G3OR2 and reports no network for any type other than the two
		// WiFi kinds.
		if (currentNetType!=NetType.WIFI_YULE&&currentNetType!=NetType.WIFI_WWW) {
			if (currentNetType==NetType.G3OR2) {
				Toast.makeText(this, "3G/2G网络，慎用！", Toast.LENGTH_LONG).show();
			}else {
				Toast.makeText(this, "暂无网络", Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		/**
		 * 解除网络监听
		 */
		connectivityReceiver.unbind(this);
		connectivityReceiver=null;
	}
}
