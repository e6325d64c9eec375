/*
 * Shows a paged list of games of one type, chosen by the "subType" intent extra and sorted by
 * popularity (order 1) or by time (order 2). Each fillData call sends subType, order and
 * pageNumber to AppEngineImpl on a background task. It appends the returned apps and builds one
 * DownloadAppItem per app in downloadAppMap, keyed by app id; the adapter reads both lists to draw
 * each row and its download button. Scrolling to the end requests the next page, the two order
 * tabs reset paging and reload, and a receiver registered in initViews and unregistered in
 * onDestroy pushes download-state changes into the map.
 */
package com.dortanex.quickbox.activity;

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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortanex.quickbox.ConstantValue;
import com.dortanex.quickbox.GlobalParams;
import com.dortanex.quickbox.R;
import com.dortanex.quickbox.bean.App;
import com.dortanex.quickbox.download.DownloadAppItem;
import com.dortanex.quickbox.engine.impl.AppEngineImpl;
import com.dortanex.quickbox.util.LogUtil;
import com.dortanex.quickbox.util.MyHttpTask;
import com.dortanex.quickbox.util.PromptManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 某个类型游戏列表界面
 */
public class GameTypeShowActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * The *_text views take the tab clicks; tv_btn_order_by_hot and tv_btn_order_by_time are shown
	 * or hidden to mark which order is selected.
	 */
	private TextView tv_btn_order_by_hot,tv_btn_order_by_time,tv_game_type_title,
			tv_btn_order_by_hot_text,tv_btn_order_by_time_text;

	private ImageView iv_btn_top_bar_left,iv_btn_top_bar_right;
	private TextView tv_top_bar_title;

	private LinearLayout no_wifi_layout;

	/**
	 * Page sent to the server. The scroll listener derives it from the number of loaded rows, and
	 * an order change resets it to 1.
	 */
	private int pageNumber = 1;
	private int subType = 1; // 游戏类型
	private int order = 1; // 排序顺序,默认为人气(1人气,2时间)

	/**
	 * Set to pageVolume * pageNumber and compared with max. With 20 and 200, 200 loaded rows give
	 * pageNumber 11 and lastIndex 220 > 200, so paging stops after 10 pages.
	 */
	private int lastIndex = 0; // 最后一个index
	private int pageVolume = 20; // 默认一页20条数据
	private int max = 200;
	/**
	 * Set in onPreExecute and doInBackground and cleared by onPostExecute or the timeout; while
	 * true, the scroll listener and the order tabs start no new load.
	 */
	private boolean isLoading = false;
	// 图标加载显示属性
	private DisplayImageOptions iconOptions;

	/**
	 * Rows in the order the server returned them; the adapter counts and indexes this list
	 * directly.
	 */
	private List<App> apps;
	/**
	 * Download info per app id, shared by fillData, the adapter and the broadcast receiver; order
	 * changes do not clear it.
	 */
	private Map<Long, DownloadAppItem> downloadAppMap;

	private ListView listView;
	/**
	 * Created on the first non-empty result, so it stays null until then; every use outside
	 * fillData checks for null.
	 */
	private GameTypeShowViewAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void setLayout() {
		setContentView(R.layout.activity_game_type_show);
	}

	@Override
	protected void initViews() {
		super.initViews();

		tv_btn_order_by_hot = (TextView) findViewById(R.id.tv_btn_order_by_hot);
		tv_btn_order_by_time = (TextView) findViewById(R.id.tv_btn_order_by_time);
		tv_game_type_title = (TextView) findViewById(R.id.tv_game_type_title);
		tv_btn_order_by_hot_text = (TextView) findViewById(R.id.tv_btn_order_by_hot_text);
		tv_btn_order_by_time_text = (TextView) findViewById(R.id.tv_btn_order_by_time_text);
		iv_btn_top_bar_left = (ImageView) findViewById(R.id.iv_btn_top_bar_left);
		iv_btn_top_bar_right = (ImageView) findViewById(R.id.iv_btn_top_bar_right);
		tv_top_bar_title = (TextView) findViewById(R.id.tv_top_bar_title);
		no_wifi_layout = (LinearLayout) findViewById(R.id.no_wifi_layout);

		// Loading, empty-URI and failed icons all fall back to the default game icon; decoded
		// icons are cached in memory and on disk.
		iconOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.game_default_icon).showImageForEmptyUri(R.drawable.game_default_icon)
		.showImageOnFail(R.drawable.game_default_icon).cacheInMemory(true).cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.ARGB_8888).build();

		tv_top_bar_title.setText("游戏");

		// listView
		listView = (ListView) findViewById(R.id.listView);
		// Both collections must exist before the receiver is registered below, since onReceive
		// reads downloadAppMap.
		apps = new ArrayList<App>();
		downloadAppMap = new HashMap<Long, DownloadAppItem>();

		// 获取传过来的参数:subType
		iv_btn_top_bar_left.setVisibility(View.VISIBLE);
		// gameTypes is indexed with subType - 1, so the extra must run from 1 to the array length;
		// a missing extra gives type 1.
		this.subType = getIntent().getIntExtra("subType", 1);
		tv_game_type_title.setText(GlobalParams.gameTypes[this.subType - 1]);

		// 监听下载更新广播
		IntentFilter myIntentFilter = new IntentFilter();
		// The receiver reads the new download state from an int extra under the same "app" key.
		myIntentFilter.addAction("app");
		// 注册广播
		registerReceiver(mBroadcastReceiver, myIntentFilter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// 取消广播注册
		unregisterReceiver(mBroadcastReceiver);
	}

	@Override
	protected void setListener() {
		tv_btn_order_by_hot_text.setOnClickListener(this);
		tv_btn_order_by_time_text.setOnClickListener(this);
		iv_btn_top_bar_left.setOnClickListener(this);
		iv_btn_top_bar_right.setOnClickListener(this);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:// 空闲状态
					int positon = view.getLastVisiblePosition();
					int totalcount = adapter.getCount();// 数据总数
					// Paging starts only when the idle list shows its last row and the row count
					// is a whole page, e.g. 20 rows gives (19 + 1) % 20 == 0, so page 2 is
					// requested; a short last page such as 35 rows never triggers another request.
					// The page follows the rows loaded, so a page still loading or one that
					// failed is asked for again rather than skipped.
					if (positon == totalcount - 1) {
						if ((positon + 1) % pageVolume == 0) {
							pageNumber = (positon + 1) / pageVolume + 1;
							lastIndex = pageVolume * pageNumber;
							// Past max, no request is made at all.
							if (lastIndex > max) {
								LogUtil.info("已经加载到最后一个条目");
								break;
							}
							// A load already in flight is not doubled; the next idle scroll at the
							// list end asks again.
							if (!isLoading) {
								fillData();
							}
						}
					}
					break;
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
			}
		});
	}

	@Override
	protected void fillData() {
		new MyHttpTask<Void, List<App>>() {
			@Override
			protected void onPreExecute() {
				isLoading = true;
				PromptManager.showProgressDialog(GameTypeShowActivity.this,
						getString(R.string.text_loading), true);
				// After 4.5 s with the load still running, the dialog is closed and the
				// no-network layout is hidden, and so is the list unless it already shows rows; a
				// result arriving later still fills the list. An earlier load's timeout is dropped
				// so it cannot end this one.
				engineHandler.removeCallbacksAndMessages(null);
				engineHandler.postDelayed(new Runnable() {// 超时则关闭加载框并隐藏列表
							@Override
							public void run() {
								if (isLoading) {
									PromptManager.closeProgressDialog();
									isLoading = false;
									no_wifi_layout.setVisibility(View.INVISIBLE);
									if (apps.isEmpty()) {
										listView.setVisibility(View.INVISIBLE);
									}
								}
							}
						}, 4500);
			}

			@Override
			protected void onPostExecute(List<App> result_normal) {
				super.onPostExecute(result_normal);
				PromptManager.closeProgressDialog();
				isLoading = false;
				if (result_normal != null && result_normal.size() != 0) {
					// When every returned app is already in apps, per App.equals, nothing is
					// added; on page 1 this shows the no-network layout instead of the list.
					if (!apps.containsAll(result_normal)) {
						apps.addAll(result_normal);
						if (adapter == null) {
							adapter = new GameTypeShowViewAdapter();
							listView.setAdapter(adapter);
						} else {
							adapter.notifyDataSetChanged();
						}
						for (int i = 0; i < result_normal.size(); i++) {
							DownloadAppItem dai = new DownloadAppItem();
							// The local file is named savePath_saveName under the quickbox folder
							// on external storage. For example, savePath "a" and saveName "b.apk"
							// give ".../a_b.apk", while the download URL keeps them as separate
							// path segments, ".../a/b.apk".
							String apkFileName = result_normal.get(i).getSavePath() + "_"
									+ result_normal.get(i).getSaveName();
							String path = Environment.getExternalStorageDirectory().getAbsolutePath()
									+ "/" + GlobalParams.QUICKBOX_FATHER_FOLDER + "/" + apkFileName;
							String url = GlobalParams.HOST_FILE + ConstantValue.APP_PATH_PREFIX + "/"
									+ result_normal.get(i).getSavePath() + "/"
									+ result_normal.get(i).getSaveName();
							String picUrl = GlobalParams.HOST_FILE + ConstantValue.LOGO_PATH_PREFIX + "/"
									+ result_normal.get(i).getLogoPath() + "/"
									+ result_normal.get(i).getLogoName();
							dai.setDownloadUrl(url);
							dai.setId(result_normal.get(i).getId());
							dai.setAppIconUrl(picUrl);
							File f = new File(path);
							// A missing completed file means the item is treated as not
							// downloaded: the downloading suffix is appended, and the endsWith
							// check below turns that into state 4; an existing file gives state 6.
							if (!f.exists()) {
								path += GlobalParams.DOWNLOADING_SUFFIX;
							}
							dai.setFilePath(path);
							// 4: 未下载, 6: 已下载完成
							if (path.endsWith(GlobalParams.DOWNLOADING_SUFFIX)) {
								dai.setDownloadState(4);
							} else {
								dai.setDownloadState(6);
							}
							dai.setAppName(result_normal.get(i).getName());

							// put replaces any earlier entry for the same id, so reloading after
							// an order change re-derives the state from the disk.
							downloadAppMap.put(dai.getId(), dai);
							listView.setVisibility(View.VISIBLE);
							no_wifi_layout.setVisibility(View.INVISIBLE);
						}
					} else {
						if (pageNumber == 1) {
							no_wifi_layout.setVisibility(View.VISIBLE);
							listView.setVisibility(View.INVISIBLE);
						}
					}
				}
			}

			@Override
			protected List<App> doInBackground(Void... params) {
				isLoading = true;
				AppEngineImpl aei = new AppEngineImpl();
				Map<String, String> map = new HashMap<String, String>();
				map.put("subType", subType + "");
				map.put("order", order + "");
				map.put(ConstantValue.PAGE_NUMBER, pageNumber + "");
				return aei.findApps(map);
			}
		}.executeProxy(this);
	}

	@Override
	public void onClick(View v) {
		// The tab colors and markers change on every click, but a reload happens only when no load
		// is running and the order actually changes.
		switch (v.getId()) {
		case R.id.tv_btn_order_by_hot_text:
			tv_btn_order_by_hot.setVisibility(View.VISIBLE);
			tv_btn_order_by_hot.setTextColor(getResources().getColor(R.color.white));
			tv_btn_order_by_time_text.setTextColor(getResources().getColor(R.color.word_color_d2d2d2));
			tv_btn_order_by_time.setVisibility(View.GONE);
			if (isLoading || order == 1) {
				return;
			}
			// Clearing the list (the list view is told) and resetting lastIndex and pageNumber
			// restarts paging at page 1 for the new order; downloadAppMap keeps its entries, and
			// ids that come back are overwritten.
			apps.clear();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			order = 1;
			this.lastIndex = 0;
			pageNumber = 1;
			fillData();
			break;
		case R.id.tv_btn_order_by_time_text:
			tv_btn_order_by_hot.setVisibility(View.GONE);
			tv_btn_order_by_time.setVisibility(View.VISIBLE);
			tv_btn_order_by_time.setTextColor(getResources().getColor(R.color.white));
			tv_btn_order_by_hot_text.setTextColor(getResources().getColor(R.color.word_color_d2d2d2));
			if (isLoading || order == 2) {
				return;
			}
			apps.clear();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			order = 2;
			this.lastIndex = 0;
			pageNumber = 1;
			fillData();
			break;
		// Both top-bar buttons open another screen and finish this one, so this list is not kept
		// on the back stack.
		case R.id.iv_btn_top_bar_left:
			switchActivity(IndexActivity.class);
			finish();
			break;
		case R.id.iv_btn_top_bar_right:
			switchActivity(GameSearchActivity.class);
			finish();
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// 友盟(uMeng)页面统计启动
		MobclickAgent.onPageStart(this.getClass().getName()); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	public void onPause() {
		super.onPause();
		// 友盟(uMeng)页面统计关闭
		MobclickAgent.onPageEnd(this.getClass().getName());
		MobclickAgent.onPause(this);
	}

	/**
	 * 游戏适配器
	 * 
	 */
	private class GameTypeShowViewAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return apps.size();
		}

		@Override
		public Object getItem(int position) {
			return apps.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = View.inflate(GameTypeShowActivity.this,
						R.layout.normal_web_app_list_item, null);
				holder = new ViewHolder();
				holder.app_icon = (ImageView) convertView.findViewById(R.id.app_icon);
				holder.btn_app_status = (TextView) convertView.findViewById(R.id.btn_app_status);
				holder.iv_web_app_rating = (ImageView) convertView
						.findViewById(R.id.iv_web_app_rating);
				holder.tv_web_app_download_times = (TextView) convertView
						.findViewById(R.id.tv_web_app_download_times);
				holder.tv_web_app_size = (TextView) convertView.findViewById(R.id.tv_web_app_size);
				holder.tv_web_app_title = (TextView) convertView.findViewById(R.id.tv_web_app_title);
				holder.pkg_item_layout_top = (RelativeLayout) convertView
						.findViewById(R.id.pkg_item_layout_top);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.tv_web_app_title.setText(apps.get(position).getName());
			holder.tv_web_app_size.setText(apps.get(position).getVolume());
			holder.tv_web_app_download_times.setText(apps.get(position).getLoadTimes() + "次下载");
			// fillData adds an entry to downloadAppMap for each app it appends to apps, so a row's
			// app normally has an item here.
			final DownloadAppItem dai = downloadAppMap.get(apps.get(position).getId());

			// A stored download_app record with this id takes precedence over the in-memory state;
			// the item's state is used only when no record exists.
			List<DownloadAppItem> ls = db.findItemsByWhereAndWhereValue("id", "" + dai.getId(),
					DownloadAppItem.class, "download_app", null);
			int state;
			if (ls.size() == 0) {
				state = dai.getDownloadState();
			} else {
				DownloadAppItem daifromDb = ls.get(0);
				state = daifromDb.getDownloadState();
			}

			// A fresh DownloadClick is attached on each bind, so a recycled button acts on the
			// current row's item and position.
			holder.btn_app_status.setOnClickListener(new DownloadClick(dai, holder.btn_app_status,
					position));
			Drawable downloadIcon = getResources().getDrawable(R.drawable.btn_icon_download);
			downloadIcon.setBounds(0, 0, downloadIcon.getMinimumWidth(),
					downloadIcon.getMinimumHeight());
			// States 2, 3 and 7 show "downloading" and are not clickable; 4 and 8 show "download";
			// 5 shows "download failed"; 6 shows "install" with the install icon. Any other state
			// leaves the button as the recycled row last set it.
			switch (state) {
			case 2:
			case 3:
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
				installIcon.setBounds(0, 0, installIcon.getMinimumWidth(),
						installIcon.getMinimumHeight());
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
			default:
				break;
			}
			String logoUrl = GlobalParams.HOST_FILE + ConstantValue.LOGO_PATH_PREFIX + "/"
					+ apps.get(position).getLogoPath() + "/" + apps.get(position).getLogoName();
			// The icon view is tagged with its logo URL before the image loader fills it with the
			// cached or downloaded logo.
			holder.app_icon.setTag(logoUrl);
			imageLoader.displayImage(logoUrl, holder.app_icon, iconOptions);
			holder.pkg_item_layout_top.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tapped app and its download item are stored on the shared app object
					// before the detail screen starts, and the flag extra carries this class's
					// simple name.
					app.setCareApp(apps.get(position));
					app.setStartDownloadAppItem(dai);
					Intent intent = new Intent(GameTypeShowActivity.this, GameDetailActivity.class);
					intent.putExtra("flag", GameTypeShowActivity.class.getSimpleName());
					startActivity(intent);
				}
			});

			return convertView;
		}
	}

	/**
	 * Holds the views of one list row, found once at inflation and reused when the row is
	 * recycled.
	 */
	public static class ViewHolder {
		ImageView app_icon;
		TextView btn_app_status;
		TextView tv_hot_app_ranking;
		ImageView iv_web_app_rating;
		TextView tv_web_app_download_times;
		TextView tv_web_app_size;
		TextView tv_web_app_title;
		RelativeLayout pkg_item_layout_top;
	}

	/**
	 * 更新UI下载状态 _______Start
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra gives 0, which no case handles. Only states 5–8 are applied, and
			// only when the adapter exists and the map has the id.
			int state = intent.getIntExtra("app", 0);
			DownloadAppItem down = app.getDownloadSuccessAppItem();
			// The id comes from the download item kept on the shared app object, not from the
			// intent, so that item must be set before the broadcast.
			Long id = down.getId();
			switch (state) {
			case 5:
				if (adapter != null) {
					if (downloadAppMap.get(id) != null) {
						downloadAppMap.get(id).setDownloadState(5);
						adapter.notifyDataSetChanged();
					}
				}
				break;
			case 6:
				if (adapter != null) {
					if (downloadAppMap.get(id) != null) {
						downloadAppMap.get(id).setDownloadState(6);
						// On completion, the finished file path from the download item replaces
						// the item's path, which may still carry the downloading suffix.
						downloadAppMap.get(id).setFilePath(down.getFilePath());
						adapter.notifyDataSetChanged();
					}
				}
				break;
			case 7:
				if (adapter != null) {
					if (downloadAppMap.get(id) != null) {
						downloadAppMap.get(id).setDownloadState(7);
						adapter.notifyDataSetChanged();
					}
				}
				break;
			case 8:
				if (adapter != null) {
					if (downloadAppMap.get(id) != null) {
						downloadAppMap.get(id).setDownloadState(8);
						adapter.notifyDataSetChanged();
					}
				}
				break;
			default:
				break;
			}
		}

	};
	/**
	 * 更新UI下载状态 _______End
	 */

	private Handler engineHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
		}
	};
}
