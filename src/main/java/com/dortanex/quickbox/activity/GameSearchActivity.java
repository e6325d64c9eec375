/*
 * Shows a list of games from the server and lets the user search it, with a download or install
 * button on each row. fillData loads the first listing and searchGame runs a name search; each
 * result replaces games and adds one DownloadAppItem per app to downloadAppMap, keyed by app id.
 * The adapter draws its rows from both collections. The broadcast receiver changes the state of
 * the matching map item and redraws the list. Both requests share isLoading and engineHandler: the
 * flag blocks a second search and lets a 4500 ms timeout show the no-network layout.
 */
package com.dortanex.quickbox.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortanex.quickbox.ConstantValue;
import com.dortanex.quickbox.GlobalParams;
import com.dortanex.quickbox.R;
import com.dortanex.quickbox.bean.App;
import com.dortanex.quickbox.download.DownloadAppItem;
import com.dortanex.quickbox.engine.impl.AppEngineImpl;
import com.dortanex.quickbox.util.MyHttpTask;
import com.dortanex.quickbox.util.PromptManager;
import com.dortanex.quickbox.view.MyEditText;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameSearchActivity extends BaseActivity implements View.OnClickListener, MyEditText.MyEditTextListener{

	private ListView game_listview;
	private MyEditText et_input_game_info;
	private ImageView iv_btn_top_bar_left;
	private ImageView iv_btn_top_bar_right;
	private TextView tv_top_bar_title;
	private Button btn_game_search;
	private GameSearchResultAdapter gameSearchResultAdapter;
	/**
	 * The rows shown by the adapter. Each non-null result replaces this list, so
	 * notifyDataSetChanged or setAdapter must follow to update getCount.
	 */
	private List<App> games;
	//图片加载配置
	private DisplayImageOptions iconOptions;
	//分页
	private int pageNumber = 1;
	//无网布局
	private LinearLayout no_wifi_layout;
	//正在加载
	private boolean isLoading;
	/**
	 * Maps an app id to its download item. It is filled in both onPostExecute methods, read by
	 * getView and changed by the broadcast receiver.
	 */
	private Map<Long, DownloadAppItem> downloadAppMap;

	@Override
	protected void setLayout() {
		setContentView(R.layout.activity_game_search);
	}
	
	/**
	 * Builds the icon options: the default game icon shows while loading, for an empty URI and on
	 * failure, and icons are cached in memory and on disk. Then it creates the adapter and both
	 * collections and registers the receiver that onDestroy unregisters.
	 */
	@Override
	protected void initViews() {
		super.initViews();
		game_listview = (ListView) findViewById(R.id.game_listview);
		et_input_game_info = (MyEditText) findViewById(R.id.et_input_game_info);
		iv_btn_top_bar_left = (ImageView) findViewById(R.id.iv_btn_top_bar_left);
		iv_btn_top_bar_right = (ImageView) findViewById(R.id.iv_btn_top_bar_right);
		tv_top_bar_title = (TextView) findViewById(R.id.tv_top_bar_title);
		btn_game_search = (Button) findViewById(R.id.btn_game_search);
		no_wifi_layout = (LinearLayout) findViewById(R.id.no_wifi_layout);
		
		iconOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.game_default_icon)
		.showImageForEmptyUri(R.drawable.game_default_icon)
		.showImageOnFail(R.drawable.game_default_icon)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.ARGB_8888)
		.build();
		
		iv_btn_top_bar_left.setVisibility(View.VISIBLE);
		iv_btn_top_bar_right.setVisibility(View.INVISIBLE);
		gameSearchResultAdapter = new GameSearchResultAdapter();
		downloadAppMap = new HashMap<Long, DownloadAppItem>();
		games = new ArrayList<App>();
		
		tv_top_bar_title.setText("游戏");
        // The receiver only gets broadcasts whose action is "app"; the state it reads is an int
        // extra under the same key.
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("app");
        //注册广播        
        registerReceiver(mBroadcastReceiver, myIntentFilter);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
        unregisterReceiver(mBroadcastReceiver);
	}
	
	@Override
	protected void setListener() {
		iv_btn_top_bar_left.setOnClickListener(this);
		btn_game_search.setOnClickListener(this);
		et_input_game_info.setListener(this);
	}

	/**
	 * 接收下载信息的广播
	 */
	private BroadcastReceiver  mBroadcastReceiver=new BroadcastReceiver(){

		// A missing extra gives 0, which matches no case, so nothing changes. The item whose id is
		// used comes from app.getDownloadSuccessAppItem(), not from the intent.
		@Override
		public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra("app", 0);
			DownloadAppItem down = app.getDownloadSuccessAppItem();
            Long id = down.getId();
            switch (state) {
            case 5:
            	// This skips ids that this screen never listed, whose download items live
            	// elsewhere.
            	if (gameSearchResultAdapter != null && downloadAppMap.get(id) != null) {
            		downloadAppMap.get(id).setDownloadState(5);
            		gameSearchResultAdapter.notifyDataSetChanged();
            	}
            	break;
            case 6:
            	if (gameSearchResultAdapter != null && downloadAppMap.get(id) != null) {
            		downloadAppMap.get(id).setDownloadState(6);
            		// State 6 also copies the finished item's file path. The listed item may still
            		// hold the path with the downloading suffix from when it was built.
            		downloadAppMap.get(id).setFilePath(down.getFilePath());
            		gameSearchResultAdapter.notifyDataSetChanged();
            	}
            	break;
            case 7:
            	if (gameSearchResultAdapter != null && downloadAppMap.get(id) != null) {
            		downloadAppMap.get(id).setDownloadState(7);
            		gameSearchResultAdapter.notifyDataSetChanged();
            	}
            	break;
            case 8:
            	if (gameSearchResultAdapter != null && downloadAppMap.get(id) != null) {
            		downloadAppMap.get(id).setDownloadState(8);
            		gameSearchResultAdapter.notifyDataSetChanged();
            	}
            	break;
            }
			
		}
	};
	
	/**
	 * This is created while the activity is constructed on the UI thread, so the timeout runnables
	 * posted to it run on that thread and may change views.
	 */
	private Handler engineHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {

			int what = msg.what;
		}
	};

	/**
	 * Loads the unfiltered listing for pageNumber through AppEngineImpl.listApps. The adapter is
	 * attached the first time a result arrives; later results only refresh it.
	 */
	@Override
	protected void fillData() {
		new MyHttpTask<Void, List<App>>(){

			@Override
			protected void onPostExecute(List<App> result) {

				isLoading = false;
				PromptManager.closeProgressDialog();
				// A null result leaves games, the map and the visible layout as they were.
				if(result != null){
					games = result;
					no_wifi_layout.setVisibility(View.INVISIBLE);
					game_listview.setVisibility(View.VISIBLE);
					if (game_listview.getAdapter() != gameSearchResultAdapter) {
						game_listview.setAdapter(gameSearchResultAdapter);
					}else {
						gameSearchResultAdapter.notifyDataSetChanged();
					}
					for (int i = 0; i < result.size(); i++) {
						DownloadAppItem dai = new DownloadAppItem();
						// Example: save path "a1" and save name "g.apk" give the local file
						// "a1_g.apk" under the external storage folder QUICKBOX_FATHER_FOLDER. If
						// that file does not exist, DOWNLOADING_SUFFIX is appended to the path.
						String apkFileName = result.get(i).getSavePath() + "_" + result.get(i).getSaveName();
						String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + GlobalParams.QUICKBOX_FATHER_FOLDER + "/" + apkFileName;
						if (!new File(path).exists()) {
							path += GlobalParams.DOWNLOADING_SUFFIX;
						}
						// The remote URL joins the same two parts with "/" instead of "_", giving
						// HOST_FILE + APP_PATH_PREFIX + "/a1/g.apk".
						String url = GlobalParams.HOST_FILE + ConstantValue.APP_PATH_PREFIX + "/" + result.get(i).getSavePath() + "/" + result.get(i).getSaveName();
						String picUrl = GlobalParams.HOST_FILE + ConstantValue.LOGO_PATH_PREFIX + "/" + result.get(i).getLogoPath() + "/" + result.get(i).getLogoName();
						dai.setDownloadUrl(url);
						dai.setId(result.get(i).getId());
						dai.setFilePath(path);
						dai.setAppIconUrl(picUrl);
						// The suffix marks a missing file, so a missing file gives state 4, shown
						// as "下载", and an existing file gives state 6, shown as "安装".
						if (path.endsWith(GlobalParams.DOWNLOADING_SUFFIX)) {
							dai.setDownloadState(4);
						} else {
							dai.setDownloadState(6);
						}
						dai.setAppName(result.get(i).getName());
						// The map is never cleared, so entries collect across searches; searchGame
						// keeps the item of an id already here, with its download state.
						downloadAppMap.put(dai.getId(), dai);
					}
				}
				
				super.onPostExecute(result);
			}

			// isLoading is set before the dialog shows, so clicks during this request are turned
			// away with a toast.
			@Override
			protected void onPreExecute() {

				isLoading = true;
				PromptManager.showProgressDialog(GameSearchActivity.this, getString(R.string.text_loading), true);
				// If isLoading is still true after 4500 ms, the request counts as failed and the
				// no-network layout replaces the list. This does not cancel the task. A late
				// result still runs onPostExecute, fills games and the map and shows the list. An
				// earlier request's timeout is dropped so it cannot end this one.
				engineHandler.removeCallbacksAndMessages(null);
				engineHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						if(isLoading){
							PromptManager.closeProgressDialog();
							isLoading = false;
							no_wifi_layout.setVisibility(View.VISIBLE);
							game_listview.setVisibility(View.INVISIBLE);
						}
					}
				}, 4500);
			}
			

			@Override
			protected List<App> doInBackground(Void... params) {

				AppEngineImpl appEngine = new AppEngineImpl();
				Map<String, String> maps = new HashMap<String, String>();
				// The only parameter is the page number as text, for example "1".
				maps.put(ConstantValue.PAGE_NUMBER, pageNumber + "");
				return appEngine.listApps(maps);
			}
		}.executeProxy(GameSearchActivity.this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_game_search:
			// The isLoading gate keeps a second request from starting while one is running.
			if(!isLoading){
				searchGame();
			}else{
				Toast.makeText(getApplicationContext(), R.string.text_loading_do_not_hurry, Toast.LENGTH_SHORT).show();
			}
			break;
			
		// The keyboard is closed before finish so it does not stay on screen over
		// IndexActivity.
		case R.id.iv_btn_top_bar_left:
			switchActivity(IndexActivity.class);
			InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(et_input_game_info.getWindowToken(), 0);
			finish();
			break;
		}
	}
	
	/**
	 * Runs a name search through AppEngineImpl.searchApps. Unlike fillData, it adds only ids the
	 * map lacks, and it attaches or refreshes the adapter after the loop has filled the map.
	 */
	private void searchGame(){
		// The search text is read when the search starts, on the UI thread.
		final String name = et_input_game_info.getEditableText().toString();
		new MyHttpTask<Void, List<App>>(){

			@Override
			protected void onPostExecute(List<App> result) {

				PromptManager.closeProgressDialog();
				isLoading = false;
				if(result != null){
					games = result;
					no_wifi_layout.setVisibility(View.INVISIBLE);
					game_listview.setVisibility(View.VISIBLE);
					for (int i = 0; i < result.size(); i++) {
						DownloadAppItem dai = new DownloadAppItem();
						String apkFileName = result.get(i).getSavePath() + "_" + result.get(i).getSaveName();
						String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + GlobalParams.QUICKBOX_FATHER_FOLDER + "/" + apkFileName;
						if (!new File(path).exists()) {
							path += GlobalParams.DOWNLOADING_SUFFIX;
						}
						String url = GlobalParams.HOST_FILE + ConstantValue.APP_PATH_PREFIX + "/" + result.get(i).getSavePath() + "/" + result.get(i).getSaveName();
						String picUrl = GlobalParams.HOST_FILE + ConstantValue.LOGO_PATH_PREFIX + "/" + result.get(i).getLogoPath() + "/" + result.get(i).getLogoName();
						dai.setDownloadUrl(url);
						dai.setId(result.get(i).getId());
						dai.setFilePath(path);
						dai.setAppIconUrl(picUrl);
						if (path.endsWith(GlobalParams.DOWNLOADING_SUFFIX)) {
							dai.setDownloadState(4);
						} else {
							dai.setDownloadState(6);
						}
						dai.setAppName(result.get(i).getName());
						// An app already listed keeps its item, whose state the downloads update.
						if (!downloadAppMap.containsKey(dai.getId())) {
							downloadAppMap.put(dai.getId(), dai);
						}
					}
					// The first result only attaches the adapter. The keyboard is hidden only on
					// later results, when the adapter is already set.
					if (game_listview.getAdapter() != gameSearchResultAdapter) {
						game_listview.setAdapter(gameSearchResultAdapter);
					}else {
						gameSearchResultAdapter.notifyDataSetChanged();
						InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						im.hideSoftInputFromWindow(et_input_game_info.getWindowToken(), 0);
					}
					
				}
				super.onPostExecute(result);
			}

			@Override
			protected void onPreExecute() {

				isLoading = true;
				PromptManager.showProgressDialog(GameSearchActivity.this, getString(R.string.text_loading), true);
				engineHandler.removeCallbacksAndMessages(null);
				engineHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						if(isLoading){
							PromptManager.closeProgressDialog();
							isLoading = false;
							no_wifi_layout.setVisibility(View.VISIBLE);
							game_listview.setVisibility(View.INVISIBLE);
						}
					}
				}, 4500);
			}

			@Override
			protected List<App> doInBackground(Void... params) {

				AppEngineImpl appEngine = new AppEngineImpl();
				Map<String, String> maps = new HashMap<String, String>();
				maps.put("name", name);
				maps.put(ConstantValue.PAGE_NUMBER, pageNumber + "");
				return appEngine.searchApps(maps);
			}
		}.executeProxy(GameSearchActivity.this);
	}
	
	/**
	 * Called through MyEditTextListener. It uses the same isLoading gate as the search button,
	 * then searches with the current text.
	 */
	@Override
	public void deleteDo() {
		
		if(!isLoading){
			searchGame();
		}else{
			Toast.makeText(getApplicationContext(), R.string.text_loading_do_not_hurry, Toast.LENGTH_SHORT).show();
		}
	}

	
	/**
	 * Counts and positions come from games. Each row's state comes from downloadAppMap, looked up
	 * by the app id at that position.
	 */
	class GameSearchResultAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {

			return games.size();
		}

		@Override
		public Object getItem(int position) {

			return games.get(position);
		}

		@Override
		public long getItemId(int position) {

			// The id is the position, not the app id.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder;
			// A new row is inflated only when no recycled view is offered. The holder is stored as
			// the view's tag so reused rows skip findViewById.
			if(convertView == null){
				convertView = View.inflate(GameSearchActivity.this,	R.layout.normal_web_app_list_item, null);
				holder = new ViewHolder();
				holder.app_icon = (ImageView) convertView.findViewById(R.id.app_icon);
				holder.tv_web_app_title = (TextView) convertView.findViewById(R.id.tv_web_app_title);
				holder.tv_web_app_download_times = (TextView) convertView.findViewById(R.id.tv_web_app_download_times);
				holder.tv_web_app_size = (TextView) convertView.findViewById(R.id.tv_web_app_size);
				holder.iv_web_app_rating = (ImageView) convertView.findViewById(R.id.iv_web_app_rating);
				holder.btn_app_status = (TextView) convertView.findViewById(R.id.btn_app_status);
				holder.pkg_item_layout_top = (RelativeLayout) convertView.findViewById(R.id.pkg_item_layout_top);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.tv_web_app_title.setText(games.get(position).getName());		
			holder.tv_web_app_size.setText(games.get(position).getVolume());			
			holder.tv_web_app_download_times.setText(games.get(position).getLoadTimes() + "次下载");
			
			// This is never null. Every app put into games had its id added to the map in the same
			// onPostExecute, and no entry is ever removed.
			final DownloadAppItem dai = downloadAppMap.get(games.get(position).getId());
			final int state = dai.getDownloadState();
			// A new listener is set on each bind because recycled rows otherwise keep the listener
			// of the item they showed before.
			holder.btn_app_status.setOnClickListener(new DownloadClick(dai, holder.btn_app_status, position));
			
			// setCompoundDrawables draws with the drawable's own bounds, so the bounds are set to
			// the minimum size first; without them the icon would not show at its size.
			Drawable downloadIcon = getResources().getDrawable(R.drawable.btn_icon_download);
			downloadIcon.setBounds(0, 0, downloadIcon.getMinimumWidth(), downloadIcon.getMinimumHeight());
			// States 2 and 7 show "下载中" and cannot be clicked, 4 and 8 show "下载", 5 shows "下载失败",
			// and 6 shows "安装" with the install icon. Any other state leaves the button as it was
			// last set.
			switch (state) {
			case 2:
				holder.btn_app_status.setClickable(false);
				holder.btn_app_status.setText("下载中");
				holder.btn_app_status.setCompoundDrawables(null, downloadIcon, null, null);
				break;
			case 4:
				holder.btn_app_status.setClickable(true);
				holder.btn_app_status.setText("下载");
				holder.btn_app_status.setCompoundDrawables(null, downloadIcon, null, null);
				break;
			case 5:
				holder.btn_app_status.setClickable(true);
				holder.btn_app_status.setText("下载失败");
				holder.btn_app_status.setCompoundDrawables(null, downloadIcon, null, null);
				break;
			case 6:
				holder.btn_app_status.setClickable(true);
				holder.btn_app_status.setText("安装");
				Drawable installIcon = getResources().getDrawable(R.drawable.btn_icon_install);
				installIcon.setBounds(0, 0, installIcon.getMinimumWidth(), installIcon.getMinimumHeight());
				holder.btn_app_status.setCompoundDrawables(null, installIcon, null, null);
				break;
			case 7:
				holder.btn_app_status.setClickable(false);
				holder.btn_app_status.setText("下载中");
				holder.btn_app_status.setCompoundDrawables(null, downloadIcon, null, null);
				break;
			case 8:
				holder.btn_app_status.setClickable(true);
				holder.btn_app_status.setText("下载");
				holder.btn_app_status.setCompoundDrawables(null, downloadIcon, null, null);
				break;
			}
			
			// This is built the same way as the icon URL stored in the download item, from the
			// logo path and logo name.
			String url = GlobalParams.HOST_FILE + ConstantValue.LOGO_PATH_PREFIX + "/" + games.get(position).getLogoPath() + "/" + games.get(position).getLogoName();
			imageLoader.displayImage(url, holder.app_icon, iconOptions);
			
			// Before the detail screen opens, the game and its download item are stored on app.
			// The intent's "flag" extra is this class's simple name.
			holder.pkg_item_layout_top.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					app.setCareApp(games.get(position));
					app.setStartDownloadAppItem(dai);
					Intent intent = new Intent(GameSearchActivity.this,GameDetailActivity.class);
					intent.putExtra("flag", GameSearchActivity.class.getSimpleName());
					startActivity(intent);
				}
			});
			
			
			return convertView;
		}
	}
		
	/**
	 * Holds one row's child views, kept on the row through setTag.
	 */
	static class ViewHolder {
		ImageView app_icon;
		TextView tv_web_app_title;
		TextView tv_web_app_download_times;
		TextView tv_web_app_size;
		ImageView iv_web_app_rating;
		TextView btn_app_status;
		RelativeLayout pkg_item_layout_top;
	}
	
	/**
	 * Umeng page timing starts here under the class name and is paired with the onPageEnd call in
	 * onPause.
	 */
	@Override
	public void onResume() {

		super.onResume();
		MobclickAgent.onPageStart(getClass().getName());
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {

		super.onPause();
		MobclickAgent.onPageEnd(getClass().getName());
		MobclickAgent.onPause(this);
	}
}
