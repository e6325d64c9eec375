/*
 * Shows a paged, scrollable list of recommended games, with a five-image auto-rotating banner as
 * the list header. Each page is fetched on a worker thread by getRecommendApps and handed to
 * engineHandler on the main thread. engineHandler appends the apps to gameAppList, builds a
 * DownloadAppItem for each in downloadAppMap, and builds or refreshes the adapters. Scrolling to
 * the last row asks for the next page. A broadcast with action "app" updates one item's download
 * state in downloadAppMap. GameRecommendAdapter renders each row's button from that state,
 * overridden by states 2 or 3 stored in the database.
 */
package com.dortanex.quickbox.fragment.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortanex.quickbox.ConstantValue;
import com.dortanex.quickbox.GlobalParams;
import com.dortanex.quickbox.R;
import com.dortanex.quickbox.activity.GameDetailActivity;
import com.dortanex.quickbox.bean.App;
import com.dortanex.quickbox.download.DownloadAppItem;
import com.dortanex.quickbox.engine.impl.AppEngineImpl;
import com.dortanex.quickbox.receiver.ConnectivityReceiver;
import com.dortanex.quickbox.util.LogUtil;
import com.dortanex.quickbox.util.PromptManager;
import com.dortanex.quickbox.view.ScrollViewPager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the banner's page-change listener and reads the path prefixes and request keys from
 * ConstantValue.
 */
public class GameRecommendFragment extends BaseFragment implements ViewPager.OnPageChangeListener, ConstantValue {

	/** ViewPager显示推荐游戏 */
	private ScrollViewPager viewPager;
	/** 标题 */
	private TextView tTitle;
	/**
	 * Banner index, written by both the timer thread and onPageSelected; the timer advances from
	 * whatever value is stored here.
	 */
	private int currentPosition = 0;
	/**
	 * Previously selected banner index, so its dot can be reset to the normal image.
	 */
	private int oldPosition = 0;
	/**
	 * Timer and task are created in initViews and cancelled in onDestroy.
	 */
	private Timer timer;
	private TimerTask task;
	private KeyeePageAdapter adapter;
	/**
	 * The RECOMMEND_COUNT ImageViews reused as banner pages; index i shows recommendApps.get(i).
	 */
	private List<ImageView> images;
	/**
	 * Indicator dots iv1 to iv5, matched by index to images.
	 */
	private List<ImageView> dotViews;
	protected DisplayImageOptions clipOptions;
	/**
	 * This is also the number of banner images and dots.
	 */
	private static final int RECOMMEND_COUNT = 5;

	/** 适配游戏信息 */
	private GameRecommendAdapter gameRecommendAdapter;

	/** 显示游戏信息列表ListView */
	private ListView listView;

	/**
	 * Banner header holding viewPager, tTitle and the dots; it becomes the list's first row, so
	 * list positions are one past gameAppList indexes.
	 */
	private View pager_layout;
	/** 全部游戏应用列表--显示在适配器中 */
	private List<App> gameAppList;
	/** 推荐列表 */
	private List<App> recommendApps;


	/** 获取数据 */
	private static final int RECOMMEND_GET_DATA_FLAG = 1;

	
	/** 页面序号 */
	private int pageNumber = 1;
	/**最后一个Items的索引  */
	private int lastIndex = 0;
	/** 每页加载数目 */
	private int pageVolume = 10;
	/**
	 * Shown instead of the list when the first load returns nothing; refresh_btn_recommend retries
	 * the load.
	 */
	private LinearLayout no_wifi_layout_recommend;
	private Button refresh_btn_recommend;
	/** 排序 */
	private int order = 1;
	/** 最大个数 */
	private int max = 100;
	/**刷新*/
	private static final int FLAG_REFRESH = 0x00;
	
	/**
	 * Set true on the worker thread and false in engineHandler, so a scroll cannot start a second
	 * load while one is running.
	 */
	private boolean isLoading;
	// 滚动使用
	private int mScrollState;

	/**
	 * Created on the main thread, so the timer's page switches run on the UI thread; msg.what
	 * carries the target page index.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			viewPager.setCurrentItem(msg.what);
		}

	};

	/**
	 * The layout is inflated without a parent; initViews later finds the list views through the
	 * activity.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frag_game_recommend_page, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The receiver is bound to the hosting activity as soon as the fragment is created.
		connectivityReceiver = new ConnectivityReceiver(getActivity());
			connectivityReceiver.bind(getActivity());
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int position) {
		currentPosition = position;
		// Needs recommendApps to hold at least position + 1 entries, which holds once the banner
		// adapter has been set.
		tTitle.setText(recommendApps.get(position).getName());
		dotViews.get(currentPosition).setImageResource(R.drawable.focused);
		dotViews.get(oldPosition).setImageResource(R.drawable.normal);
		oldPosition = currentPosition;
	}

	@Override
	public void onDestroy() {
		// Stops the rotation so no more page-change messages reach handler after the fragment is
		// gone.
		timer.cancel();
		task.cancel();

		timer = null;
		task = null;
		super.onDestroy();
	}

	/**
	 * Receives each page result on the main thread and updates every view and shared collection in
	 * one place.
	 */
	private Handler engineHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RECOMMEND_GET_DATA_FLAG:
				isLoading = false;
				PromptManager.closeProgressDialog();
				List<App> appList = (List<App>) msg.obj;
				// A null or empty result with nothing loaded yet hides the list and shows the
				// no-network layout with its refresh button; after earlier pages it changes nothing.
				if (appList != null && appList.size() != 0) {
					no_wifi_layout_recommend.setVisibility(View.INVISIBLE);
					listView.setVisibility(View.VISIBLE);
					// The new page is appended before the adapter branch below, so a newly created
					// adapter or notifyDataSetChanged already sees these rows.
					gameAppList.addAll(appList.subList(0, appList.size()));
					// Only the first page, and only if it has at least RECOMMEND_COUNT apps,
					// builds the banner header and the list adapter; a shorter first page gets the
					// list adapter without the banner. Later pages just refresh the existing
					// adapter.
					if(pageNumber == 1 && appList.size() >= RECOMMEND_COUNT){
						// recommendApps becomes a view of the first five apps of page 1 and is not
						// copied.
						recommendApps = appList.subList(0, RECOMMEND_COUNT);
						adapter = new KeyeePageAdapter();
						
						viewPager.setAdapter(adapter);
						tTitle.setText(recommendApps.get(0).getName());
						// The header is added before setAdapter so that the ListView wraps the
						// adapter with the banner row.
						listView.addHeaderView(pager_layout);
						gameRecommendAdapter = new GameRecommendAdapter();
						listView.setAdapter(gameRecommendAdapter);
					} else if (gameRecommendAdapter == null) {
						gameRecommendAdapter = new GameRecommendAdapter();
						listView.setAdapter(gameRecommendAdapter);
					} else {
						gameRecommendAdapter.notifyDataSetChanged();
					}
					
					// 循环设置可下载的应用列表信息
					for (int i = 0; i < appList.size(); i++) {
						DownloadAppItem dai = new DownloadAppItem();
						// A fully downloaded file is named "<savePath>_<saveName>" under the app
						// folder; when it is absent, the partial-download suffix is appended
						// instead.
						String apkFileName = appList.get(i).getSavePath() + "_" + appList.get(i).getSaveName();
						String path = Environment.getExternalStorageDirectory().getAbsolutePath() +
								"/" + GlobalParams.QUICKBOX_FATHER_FOLDER + "/" + apkFileName;
						File f = new File(path);
						if(!f.exists()){
							path = path + GlobalParams.DOWNLOADING_SUFFIX;
						}
						String url = GlobalParams.HOST_FILE + APP_PATH_PREFIX + "/" + appList.get(i).getSavePath() + "/" + appList.get(i).getSaveName();
						String picUrl = GlobalParams.HOST_FILE + LOGO_PATH_PREFIX + "/" + appList.get(i).getLogoPath() + "/" + appList.get(i).getLogoName();
						dai.setDownloadUrl(url);
						dai.setId(appList.get(i).getId());
						dai.setFilePath(path);
						dai.setAppIconUrl(picUrl);
						// 4 marks a file that is not complete (row button shows download), 6 marks
						// an existing complete file (row button shows install).
						if(path.endsWith(GlobalParams.DOWNLOADING_SUFFIX)){
							dai.setDownloadState(4); 
						} else {
							dai.setDownloadState(6);
						}
						dai.setAppName(appList.get(i).getName());
						// Keyed by app id, so an app seen on a later page replaces its earlier
						// item.
						downloadAppMap.put(dai.getId(), dai);
					}
				} else if (gameAppList.size() == 0) {
					listView.setVisibility(View.INVISIBLE);
					no_wifi_layout_recommend.setVisibility(View.VISIBLE);
				}
				break;

			default:
				break;
			}
		};
	};
	/**
	 * App id to download item, read by getView, the banner clicks and mBroadcastReceiver.
	 */
	private Map<Long, DownloadAppItem> downloadAppMap;
	
	private ConnectivityReceiver connectivityReceiver;
	private ConnectivityReceiver.NetType currentNetType = ConnectivityReceiver.NetType.NET_NONE;

	@Override
	protected void initViews() {
		images = new ArrayList<ImageView>();
		dotViews = new ArrayList<ImageView>();
		// Inflated on its own here and attached to the list only when the first full page arrives.
		pager_layout = View.inflate(getActivity(), R.layout.viewpager_layout, null);
		tTitle = (TextView) pager_layout.findViewById(R.id.tv_title);
		viewPager = (ScrollViewPager) pager_layout.findViewById(R.id.view_pager);
		listView = (ListView) getActivity().findViewById(R.id.lv_game_recommend);
		no_wifi_layout_recommend = (LinearLayout) getActivity().findViewById(R.id.no_wifi_layout_recommend);
		refresh_btn_recommend = (Button) getActivity().findViewById(R.id.refresh_btn_recommend);

		clipOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.large_logo_default_4)
				.showImageForEmptyUri(R.drawable.large_logo_default_4).showImageOnFail(R.drawable.large_logo_default_4)
				.cacheInMemory(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		for (int i = 0; i < RECOMMEND_COUNT; i++) {
			// 指示点 iv1..iv5
			ImageView view = (ImageView) pager_layout.findViewById(new int[] { R.id.iv1, R.id.iv2, R.id.iv3, R.id.iv4, R.id.iv5 }[i]);
			dotViews.add(view);
			ImageView image = new ImageView(getActivity());
			image.setClickable(true);
			image.setFocusable(true);
			images.add(image);
		}

		for (int i = 0; i < RECOMMEND_COUNT; i++) {
			ImageView iv = images.get(i);
			// The listener uses the pager's current item rather than i, so each image opens
			// whichever app is showing.
			iv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), GameDetailActivity.class);
					startActivity(intent);
					// Hands the chosen app and its download item to the application object for
					// GameDetailActivity to read.
					getApplication().setCareApp(recommendApps.get(viewPager.getCurrentItem()));
					getApplication().setStartDownloadAppItem(downloadAppMap.get(recommendApps.get(viewPager.getCurrentItem()).getId()));
				}
			});
		}

		timer = new Timer();
		// Runs on the Timer thread and advances the banner modulo RECOMMEND_COUNT; for example,
		// index 4 goes to (4 + 1) % 5 = 0.
		task = new TimerTask() {

			@Override
			public void run() {
				currentPosition = (currentPosition + 1) % RECOMMEND_COUNT;
				handler.sendEmptyMessage(currentPosition);
			}
		};
		// First run is immediate, then every 7000 ms.
		timer.schedule(task, 0, 7000);

		gameAppList = new ArrayList<App>();
		recommendApps = new ArrayList<App>();
		downloadAppMap = new HashMap<Long, DownloadAppItem>();
		
		IntentFilter myIntentFilter = new IntentFilter();
		// mBroadcastReceiver listens for "app" broadcasts sent by the download code; it is
		// unregistered in onDetach.
		myIntentFilter.addAction("app");
		getActivity().registerReceiver(mBroadcastReceiver, myIntentFilter);
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		getActivity().unregisterReceiver(mBroadcastReceiver);
	}

	@Override
	protected void setListener() {
		viewPager.setOnPageChangeListener(this);
		refresh_btn_recommend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Shows the progress dialog that engineHandler closes when the retry result
				// arrives.
				PromptManager.showProgressDialog(getActivity(), getApplication().getString(R.string.text_loading), true);
				fillData();

			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				mScrollState = scrollState;
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:

					// Subtracting one skips the header row. With 10 games loaded the last position
					// is 10, which gives 9, matching totalcount - 1.
					int positon = view.getLastVisiblePosition() - 1;
					int totalcount = gameRecommendAdapter.getCount();
					if (positon == totalcount - 1) {
						// The page after the rows loaded (a short last page counts as one), so a
						// page still loading or one that failed is asked for again, not skipped.
						pageNumber = (totalcount + pageVolume - 1) / pageVolume + 1;
						// With 10 rows, pageNumber = (10 + 9) / 10 + 1 = 2 and lastIndex = 20. At
						// 100 rows, pageNumber = 11 and lastIndex = 110 > max, so loading stops
						// after page 10.
						lastIndex = pageVolume * pageNumber;
						if(lastIndex > max){
							LogUtil.info("已经加载到最后一个条目");
						} else if(!isLoading){
							getRecommendApps();
						}
					}
					break;
				}
			}
		});
	}

	@Override
	protected void fillData() {
		// Called by the base class and by the refresh button; it loads whatever page pageNumber
		// currently holds.
		getRecommendApps();
	}

	/** 获取推荐的数据 */
	private void getRecommendApps() {
		new Thread() {

			public void run() {
				isLoading = true;
				Message msg = Message.obtain();
				msg.what = RECOMMEND_GET_DATA_FLAG;
				AppEngineImpl engine = new AppEngineImpl();

				Map<String, String> map = new HashMap<String, String>();
				map.put(PAGE_NUMBER, pageNumber + "");

				if(pageNumber == 1){
					// Page 1 is taken from the application's cached game list when that list is
					// non-empty, skipping the network call.
					if (getApplication().getGameAppList() != null && getApplication().getGameAppList().size() != 0) {
						msg.obj = getApplication().getGameAppList();
					}else {
						msg.obj = engine.recommendApps(map);
					}
				} else {
					msg.obj = engine.recommendApps(map);
				}
				
				
				
				engineHandler.sendMessage(msg);
			}

		}.start();
	}

	/**
	 * Serves the prebuilt ImageViews as pages: instantiateItem loads the picture and attaches the
	 * view, and destroyItem detaches it. The view itself is the page key.
	 */
	private class KeyeePageAdapter extends PagerAdapter {

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			viewPager.removeView(images.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The banner image URL is built from the host, the recommend-picture prefix and the
			// app's picUrl.
			String picUrl = GlobalParams.HOST_FILE + APP_RECOMMEND_PIC_FATHER_PREFIX + "/" + recommendApps.get(position).getPicUrl();
			
			imageLoader.displayImage(picUrl, images.get(position), clipOptions);
			images.get(position).setScaleType(ImageView.ScaleType.FIT_XY);
			viewPager.addView(images.get(position));
			return images.get(position);

		}

		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {

			return view == object;
		}

	}

	/**
	 * Lists every entry of gameAppList, with the item id taken from the App id.
	 */
	private class GameRecommendAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return gameAppList.size();
		}

		@Override
		public Object getItem(int position) {
			return gameAppList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return gameAppList.get(position).getId();
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			View view = null;
			if (convertView == null) {
				view = View.inflate(getActivity(), R.layout.normal_web_app_list_item, null);
				holder = new ViewHolder();

				holder.app_icon = (ImageView) view.findViewById(R.id.app_icon);
				holder.btn_app_status = (TextView) view.findViewById(R.id.btn_app_status);
				holder.iv_web_app_rating = (ImageView) view.findViewById(R.id.iv_web_app_rating);
				holder.tv_web_app_download_times = (TextView) view.findViewById(R.id.tv_web_app_download_times);
				holder.tv_web_app_size = (TextView) view.findViewById(R.id.tv_web_app_size);
				holder.tv_web_app_title = (TextView) view.findViewById(R.id.tv_web_app_title);
				holder.pkg_item_layout_top = (RelativeLayout) view.findViewById(R.id.pkg_item_layout_top);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}

			holder.tv_web_app_title.setText(gameAppList.get(position).getName());
			holder.tv_web_app_size.setText(gameAppList.get(position).getVolume());
			holder.tv_web_app_download_times.setText(gameAppList.get(position).getLoadTimes() + "次下载");
			// Each row reads its download state from downloadAppMap, which engineHandler filled
			// for every app it added.
			final DownloadAppItem dai = downloadAppMap.get(gameAppList.get(position).getId() );
			int state = dai.getDownloadState();
			
			// The database row for this id wins only when it holds state 2 or 3; otherwise the
			// in-memory state is used.
			List<DownloadAppItem> ls = db.findItemsByWhereAndWhereValue("id", dai.getId() + "",DownloadAppItem.class, "download_app",null);
			int stateFromDb = 0;
			if(ls.size() > 0){
				DownloadAppItem daiFromDb = ls.get(0);
				stateFromDb = daiFromDb.getDownloadState();
			} 
			if(stateFromDb == 2
					|| stateFromDb == 3){
				state = stateFromDb;
			}
			
			// A new listener is set on every bind because the button may come from a recycled row
			// that belonged to another app.
			holder.btn_app_status.setOnClickListener(new DownloadClick(dai,holder.btn_app_status, position));
			
			Drawable  downloadIcon=getResources().getDrawable(R.drawable.btn_icon_download);
			// setCompoundDrawables draws with the drawable's bounds, so they must be set first.
			downloadIcon.setBounds(0, 0, downloadIcon.getMinimumWidth(), downloadIcon.getMinimumHeight()); 
			
			// States without a case leave the button as the recycled view last set it.
			switch(state){
				case 2:
				case 3:
					holder.btn_app_status.setClickable(false);
					holder.btn_app_status.setText("下载中");
					holder.btn_app_status.setCompoundDrawables(null, downloadIcon, null, null);//不设置不显示
					break;
				case 4:
					holder.btn_app_status.setClickable(true);
					holder.btn_app_status.setText("下载");
					holder.btn_app_status.setCompoundDrawables(null, downloadIcon, null, null);//不设置不显示
					break;
				case 5:
					holder.btn_app_status.setClickable(true);
					holder.btn_app_status.setText("下载失败");
					holder.btn_app_status.setCompoundDrawables(null, downloadIcon, null, null);//不设置不显示
					break;
				case 6:
					holder.btn_app_status.setClickable(true);
					holder.btn_app_status.setText("安装");
					Drawable  installDrawable=getResources().getDrawable(R.drawable.btn_icon_install);
					installDrawable.setBounds(0, 0, installDrawable.getMinimumWidth(), installDrawable.getMinimumHeight());  
					holder.btn_app_status.setCompoundDrawables(null, installDrawable, null, null);//不设置不显示
					break;
				case 7:
					holder.btn_app_status.setClickable(false);
					holder.btn_app_status.setText("下载中");
					holder.btn_app_status.setCompoundDrawables(null, downloadIcon, null, null);//不设置不显示
					break;
				case 8:
					holder.btn_app_status.setClickable(true);
					holder.btn_app_status.setText("下载");
					holder.btn_app_status.setCompoundDrawables(null, downloadIcon, null, null);//不设置不显示
					break;
			}

			String logoUrl = GlobalParams.HOST_FILE + LOGO_PATH_PREFIX + "/" +
							 gameAppList.get(position).getLogoPath()+ "/" +gameAppList.get(position).getLogoName();
			// 利用tag设置主要是防止异步加载时图片错位
			holder.app_icon.setTag(logoUrl);
			imageLoader.displayImage(logoUrl, holder.app_icon, iconOptions, new AnimateFirstDisplayListener());
			
			// Opening a row passes the same app and download item that the row's button uses.
			holder.pkg_item_layout_top.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					getApplication().setCareApp(gameAppList.get(position));
					getApplication().setStartDownloadAppItem(dai);
					Intent intent = new Intent(getActivity(), GameDetailActivity.class);
					startActivity(intent);
				}
			});
			return view;
		}
	}

	/**
	 * Caches a row's child views in the view's tag, so recycled rows skip findViewById.
	 */
	public static class ViewHolder {

		ImageView iv_web_app_rating;// 应用评分
		TextView tv_web_app_size; // 应用大小
		TextView tv_web_app_download_times; // 应用下载次数
		ImageView app_icon;// 显示应用图标
		TextView tv_web_app_title; // 应用标题
		TextView btn_app_status;
		RelativeLayout pkg_item_layout_top;
	}
	public  void onResume() {
		super.onResume();
		// onPageStart here and onPageEnd in onPause track each visible period of this fragment.
		MobclickAgent.onPageStart(this.getClass().getName());
	};
	public  void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getClass().getName());
	};
	
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The extra gives the new state; the item it applies to is read from the application's
			// last download item.
			int state = intent.getIntExtra("app", 0);
			DownloadAppItem down = getApplication().getDownloadSuccessAppItem();
			Long id = down.getId();
			switch(state){
			case 5:
				// The state is applied only once the list exists and the id belongs to a loaded
				// app, then the list is redrawn.
				if(gameRecommendAdapter != null ){
					if(downloadAppMap.get(id) != null){
						downloadAppMap.get(id).setDownloadState(5);
						gameRecommendAdapter.notifyDataSetChanged();
					}
				}
				break;
			case 6:
				if(gameRecommendAdapter != null ){
					if(downloadAppMap.get(id) != null){
						downloadAppMap.get(id).setDownloadState(6);
						// A finished download also records its file path, which the install button
						// depends on.
						downloadAppMap.get(id).setFilePath(down.getFilePath());
						gameRecommendAdapter.notifyDataSetChanged();
					}
				}
				break;
			case 7:
				if(gameRecommendAdapter != null ){
					if(downloadAppMap.get(id) != null){
						downloadAppMap.get(id).setDownloadState(7);
						gameRecommendAdapter.notifyDataSetChanged();
					}
				}
				break;
			case 8:
				if(gameRecommendAdapter != null ){
					if(downloadAppMap.get(id) != null){
						downloadAppMap.get(id).setDownloadState(8);
						gameRecommendAdapter.notifyDataSetChanged();
					}
				}
				break;
			}
		}
	};

}
