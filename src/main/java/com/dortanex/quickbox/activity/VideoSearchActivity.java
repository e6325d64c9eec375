/*
 * Screen for searching videos by name. On start it loads a first page of movies on a worker thread
 * and lists their names as tappable hot titles. A search runs on its own thread, saves the term to
 * SharedPreferences and posts the result to searchHandler, which swaps the ListView from
 * HotVideoAdapter to VideoSearchResultAdapter; deleteDo swaps it back. The adapters read the
 * shared lists movies, hot_video_lists and searchRecords, which the handler or the search thread
 * fill. While the input has focus, a popup under it lists past searches.
 */
package com.dortanex.quickbox.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortanex.quickbox.ConstantValue;
import com.dortanex.quickbox.GlobalParams;
import com.dortanex.quickbox.R;
import com.dortanex.quickbox.bean.Movie;
import com.dortanex.quickbox.engine.impl.MovieEngineImpl;
import com.dortanex.quickbox.util.DensityUtil;
import com.dortanex.quickbox.util.PromptManager;
import com.dortanex.quickbox.view.MyEditText;
import com.dortanex.quickbox.view.MyEditText.MyEditTextListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoSearchActivity extends BaseActivity implements OnClickListener , MyEditTextListener{
	/**
	 * Row height in dp for each search result; getView converts it to pixels through DensityUtil.
	 */
	private static final float SEARCH_RESULT_ITEM_HEIGHT = 150;
	/**
	 * Values of msg.what that tell searchHandler which background request a message answers.
	 */
	private static final int FLAG_SEARCH = 0;
	private static final int FLAG_HOT_VIDEO = 1;
	private ListView video_listview;
	private HotVideoAdapter hotVideoAdapter;
	private List<String> hot_video_lists;
	private ImageView iv_btn_top_bar_left;	// 顶部 向左的按钮
	private ImageView iv_btn_top_bar_right; // 顶部 向右的按钮
	private List<Movie> movies;
	/**
	 * Page sent with every search as a string, via pageNumber+"".
	 */
	private int pageNumber = 1;
	private VideoSearchResultAdapter videoSearchResultAdapter;
	private DisplayImageOptions options;
	private LinearLayout no_wifi_layout;
	private MyEditText et_input_video_info;
	private PopupWindow popWindow;
	@Override
	protected void setLayout() {
		setContentView(R.layout.activity_video_search);
	}
	private Button btn_video_search;
	private SharedPreferences sp;
	/**
	 * Stored history string in which every record ends with ';', for example "a;b;"; it is kept in
	 * step with searchRecords and the preference value.
	 */
	private String searchRecordsInSp;
	private List<String> searchRecords;
	@Override
	protected void initViews() {
		super.initViews();
		video_listview = (ListView) findViewById(R.id.video_listview);
		et_input_video_info = (MyEditText) findViewById(R.id.et_input_video_info);
		iv_btn_top_bar_left = (ImageView) findViewById(R.id.iv_btn_top_bar_left);
		iv_btn_top_bar_right = (ImageView) findViewById(R.id.iv_btn_top_bar_right);
		btn_video_search = (Button) findViewById(R.id.btn_video_search);
		no_wifi_layout = (LinearLayout) findViewById(R.id.no_wifi_layout);
		iv_btn_top_bar_left.setVisibility(View.VISIBLE);
		iv_btn_top_bar_right.setVisibility(View.INVISIBLE);
		sp = getSharedPreferences(ConstantValue.CONFIG, Context.MODE_PRIVATE);
		// Read here but parsed only in fillData, which turns it into searchRecords.
		searchRecordsInSp = sp.getString("searchRecords", "");
		hot_video_lists = new ArrayList<String>();
		movies = new ArrayList<Movie>();
		videoSearchResultAdapter = new VideoSearchResultAdapter();
		video_listview.setAdapter(hotVideoAdapter);
		hotVideoAdapter = new HotVideoAdapter();
		// The list starts on the hot-title adapter, whose hot_video_lists stays empty until the
		// FLAG_HOT_VIDEO message arrives.
		video_listview.setAdapter(hotVideoAdapter);
		// The default icon covers loading, an empty URI and failure; images are cached in memory
		// and on disk, and RGB_565 uses 2 bytes per pixel.
		options= new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.video_default_icon)
		.showImageForEmptyUri(R.drawable.video_default_icon)
		.showImageOnFail(R.drawable.video_default_icon)
		.cacheInMemory(true)
		.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
	}
	@Override
	protected void setListener() {
		iv_btn_top_bar_left.setOnClickListener(this);
		btn_video_search.setOnClickListener(this);
		et_input_video_info.setListener(this);
	}
	@Override
	protected void fillData() {
		searchRecords = new ArrayList<String>();
		if (!TextUtils.isEmpty(searchRecordsInSp)) {
			// The trailing ';' is cut before splitting so the last element is not empty: "a;b;"
			// becomes "a;b" and then ["a","b"].
			String[] recordsArr = searchRecordsInSp.substring(0, searchRecordsInSp.length()-1).split(";");
			for (int i = 0; i < recordsArr.length; i++) {
				searchRecords.add(recordsArr[i]);
			}
		}
		et_input_video_info.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				//已获得焦点
				if(hasFocus&&searchRecords.size()!=0){
					//点击搜索框时，键盘下 显示搜索记录
					View contentView = View.inflate(getApplicationContext(), R.layout.popup_item, null);
					LinearLayout ll = (LinearLayout) contentView.findViewById(R.id.pop_layout);
					TextView tv_clear_history = (TextView) contentView.findViewById(R.id.tv_clear_history);
					for (int i = 0; i < searchRecords.size(); i++) {
						// A final copy lets the anonymous click listener capture this row's text.
						final String currentRecords = searchRecords.get(i);
						View view = View.inflate(VideoSearchActivity.this, R.layout.video_hot_search_text_item, null);
						RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.hot_video_txt_layout);
						TextView tv_hot_title = (TextView) view.findViewById(R.id.hot_text);
						tv_hot_title.setText(currentRecords);
						layout.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								et_input_video_info.setText(currentRecords);
								// searchMovie reads the input field, so the text must be set
								// before the call.
								searchMovie();
								if (popWindow!=null && popWindow.isShowing()) {
									popWindow.dismiss();
								}
							}
						});
						tv_clear_history.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Clearing empties the preference, the cached string and the list
								// together, so the next search starts a fresh "name;" history.
								sp.edit().putString("searchRecords", "").commit();
								searchRecordsInSp = "";
								searchRecords.clear();
								if (popWindow!=null && popWindow.isShowing()) {
									popWindow.dismiss();
								}
							}
						});
						// Each history row is 40dp tall, with a 2px divider line added after it.
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, DensityUtil.dip2px(VideoSearchActivity.this, 40));
						view.setLayoutParams(params);
						ll.addView(view);
						TextView tv_line = new TextView(VideoSearchActivity.this);
						tv_line.setBackgroundResource(R.drawable.listview_line);
						LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 2);
						tv_line.setLayoutParams(params1);
						ll.addView(tv_line);
					}
					// An earlier popup is dismissed before the field is overwritten; otherwise it
					// would stay on screen with no reference left to close it.
					if (popWindow != null) {
						popWindow.dismiss();
					}
					// The last argument, false, makes the popup non-focusable, so the input keeps
					// focus and typing goes on.
					popWindow = new PopupWindow(contentView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, false);
					popWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					popWindow.setOutsideTouchable(false);
					popWindow.showAsDropDown(et_input_video_info,0,0);
				}
			}
		});
		// This dialog is closed in the FLAG_HOT_VIDEO branch of searchHandler.
		PromptManager.showProgressDialog(this, getString(R.string.text_loading), true);
		new Thread(){
			public void run() {
				MovieEngineImpl smei = new MovieEngineImpl();
				Map<String, String> maps = new HashMap<String, String>();
				// Requests order "1" and page "1"; the list that comes back (possibly null)
				// travels to the main thread as msg.obj.
				maps.put("order", "1"); //热门
				maps.put(ConstantValue.PAGE_NUMBER, "1"); //默认第一页
				Message msg = Message.obtain();
				msg.obj = smei.typeFindMovies(maps);
				msg.what = FLAG_HOT_VIDEO;
				searchHandler.sendMessage(msg);
			};
		}.start();
	}
	/** 是否正在加载数据 */
	private boolean isLoading;
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_video_search:
			// searchMovie sets isLoading and the FLAG_SEARCH branch clears it, so the button
			// cannot start a second search while one is pending; hot-title and history taps call
			// searchMovie directly.
			if (!isLoading) {
				searchMovie();
			}else {
				Toast.makeText(getApplicationContext(), "加载中，不要着急！", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.iv_btn_top_bar_left:
			// The back arrow opens IndexActivity, toggles the keyboard, then finishes this screen.
			switchActivity(IndexActivity.class);
			hideSoft();
			finish();
			break;

		default:
			break;
		}
	}
	/**
	 * Closes the history popup, marks loading, shows a progress dialog and runs the search on a
	 * new thread; searchHandler handles the result on the main thread.
	 */
	private void searchMovie(){
		if (popWindow!=null && popWindow.isShowing()) {
			popWindow.dismiss();
		}
		isLoading = true;
		PromptManager.showProgressDialog(this, getString(R.string.text_loading), true);
		new Thread(){
			public void run() {
				MovieEngineImpl smei = new MovieEngineImpl();
				Map<String, String> maps = new HashMap<String, String>();
				// The text is read and trimmed on the worker thread, at the moment the thread
				// runs.
				String name = et_input_video_info.getEditableText().toString().trim();
				//把搜索记录存入sp
				if (!searchRecords.contains(name)) {
					searchRecordsInSp = searchRecordsInSp+name+";";
					searchRecords.add(name);
					sp.edit().putString("searchRecords", searchRecordsInSp).commit();
				}
				maps.put("name", name);
				maps.put(ConstantValue.PAGE_NUMBER, pageNumber+"");
				Message msg = Message.obtain();
				msg.obj = smei.searchMovies(maps);
				msg.what = FLAG_SEARCH;
				searchHandler.sendMessage(msg);
			};
		}.start();
	}
	/**
	 * This Handler is created with the activity on the main thread, so handleMessage may touch
	 * views after the background work.
	 */
	private Handler searchHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case FLAG_SEARCH:
				PromptManager.closeProgressDialog();
				// isLoading is cleared even when the result is null, so the search button works
				// again.
				isLoading = false;
				List<Movie> result = (List<Movie>) msg.obj;
				// A null result leaves the current list and adapter untouched.
				if (result != null) {
					movies = result;
					// The first result installs the result adapter; later results only notify it,
					// because getCount and getView read the movies field on each call.
					if (video_listview.getAdapter()!=videoSearchResultAdapter) {
						video_listview.setAdapter(videoSearchResultAdapter);
					}else {
						videoSearchResultAdapter.notifyDataSetChanged();
					}
					hideSoft();
					// The listener reads movies at click time, so it always uses the latest
					// result.
					video_listview.setOnItemClickListener( new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							Intent i = new Intent(VideoSearchActivity.this,VideoDetailActivity.class);
							// The Intent carries only this class's simple name as "flag"; the
							// chosen Movie goes through app.setCareMovie.
							i.putExtra("flag",VideoSearchActivity.class.getSimpleName());
							startActivity(i);
							app.setCareMovie(movies.get(position));
						}
					});
				}
				break;
			case FLAG_HOT_VIDEO:
				PromptManager.closeProgressDialog();
				List<Movie> result_hot_videos =  (List<Movie>) msg.obj;
				// A non-empty list shows the ListView and hides no_wifi_layout; a null or empty
				// one does the reverse.
				if (result_hot_videos!=null&&result_hot_videos.size()!=0) {
				no_wifi_layout.setVisibility(View.INVISIBLE);
				video_listview.setVisibility(View.VISIBLE)	;
					for (int i = 0; i < result_hot_videos.size(); i++) {
						// Only the names are kept, and they are appended, so another
						// FLAG_HOT_VIDEO message would add to the list rather than replace it.
						VideoSearchActivity.this.hot_video_lists.add(result_hot_videos.get(i).getName());
					}
				}else {
				no_wifi_layout.setVisibility(View.VISIBLE);
				video_listview.setVisibility(View.INVISIBLE);
				}
				// Notified in both branches, so the hot list redraws whatever the outcome.
				hotVideoAdapter.notifyDataSetChanged();
				break;
			}
		};
	};
	/**
	 * Each row is inflated fresh and convertView is ignored; tapping a title puts it in the input
	 * and starts a search.
	 */
	class HotVideoAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return hot_video_lists.size();
		}
		@Override
		public Object getItem(int position) {
			return hot_video_lists.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = View.inflate(VideoSearchActivity.this, R.layout.video_hot_search_text_item,null);
			RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.hot_video_txt_layout);
			TextView tv_hot_title = (TextView) view.findViewById(R.id.hot_text);
			tv_hot_title.setText(hot_video_lists.get(position));
			layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					et_input_video_info.setText(hot_video_lists.get(position));
					searchMovie();
				}
			});
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, DensityUtil.dip2px(VideoSearchActivity.this, 40));
			view.setLayoutParams(params);
			return view;
		}
	}
	
	/**
	 * Shows each history record as a plain TextView.
	 */
	class RecordAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return searchRecords.size();
		}
		@Override
		public Object getItem(int position) {
			return searchRecords.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv_record_item = new TextView(VideoSearchActivity.this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			tv_record_item.setLayoutParams(params);
			tv_record_item.setText(searchRecords.get(position));
			return tv_record_item;
		}
	}
	/**
	 * Result rows reuse convertView and reach their child views through the ViewHolder stored as
	 * its tag.
	 */
	class VideoSearchResultAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return movies.size();
		}

		@Override
		public Object getItem(int position) {
			return movies.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = View.inflate(VideoSearchActivity.this, R.layout.video_search_result_item,null);
				holder = new ViewHolder();
				holder.topic_thumb_imageview = (ImageView) convertView.findViewById(R.id.topic_thumb_imageview);
				holder.tv_video_title = (TextView) convertView.findViewById(R.id.tv_video_title);
				holder.tv_video_duration = (TextView) convertView.findViewById(R.id.tv_video_duration);
				holder.tv_video_size = (TextView) convertView.findViewById(R.id.tv_video_size);
				holder.tv_video_price = (TextView) convertView.findViewById(R.id.tv_video_price);
				holder.video_search_result_layout = (RelativeLayout) convertView.findViewById(R.id.video_search_result_layout);
				holder.price_layout = (LinearLayout) convertView.findViewById(R.id.price_layout);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Size is a string in megabytes: "1.5" gives 1.5*1024*1024 = 1572864 bytes, which
			// Formatter prints in readable units.
			long size = (long) (Float.valueOf(movies.get(position).getSize())*1024*1024);
			holder.tv_video_title.setText(movies.get(position).getName());
			holder.tv_video_duration.setText(movies.get(position).getMtime());
			// Price is in cents: 1250 / 100f prints as 12.5 after the currency symbol.
			holder.tv_video_price.setText(getResources().getString(R.string.text_renminbi)+movies.get(position).getPrice()/100f);
			holder.tv_video_size.setText(Formatter.formatFileSize(getApplicationContext(), size));
			// The cover URL joins HOST_FILE, the cover prefix, picPath and picName with '/'.
			String url = GlobalParams.HOST_FILE+ConstantValue.MOVIE_COVER_PATH_PREFIX+"/"+movies.get(position).getPicPath()+"/"+movies.get(position).getPicName();
			//免费视频，不显示多少钱
			if (movies.get(position).getPrice()<=0) {
				holder.price_layout.setVisibility(View.INVISIBLE);
			}else {
				holder.price_layout.setVisibility(View.VISIBLE);
			}
			imageLoader.displayImage(url,holder.topic_thumb_imageview,options);
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, DensityUtil.dip2px(getApplicationContext(), SEARCH_RESULT_ITEM_HEIGHT));
			convertView.setLayoutParams(params);
			return convertView;
		}
		
	}
	/**
	 * Holds the child views of a recycled result row so findViewById runs only when the row is
	 * first inflated.
	 */
	static class ViewHolder{
		ImageView topic_thumb_imageview;
		RelativeLayout video_search_result_layout;
		TextView tv_video_title;
		TextView tv_video_duration;
		TextView tv_video_size;
		TextView tv_video_price;
		LinearLayout price_layout;
	}
	/**
	 * Runs through MyEditTextListener when the search text is cleared; it puts the hot-title
	 * adapter back, or refreshes it if it is already installed.
	 */
	@Override
	public void deleteDo() {
		//清除搜索 ,listview  恢复为原适配器
		if (video_listview.getAdapter()!=hotVideoAdapter) {
			video_listview.setAdapter(hotVideoAdapter);
		}else {
			hotVideoAdapter.notifyDataSetChanged();
		}
		hideSoft();
	}
	private void hideSoft(){
		InputMethodManager imm = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
		// toggleSoftInput flips the keyboard's current state; 0 means no forced show, and
		// HIDE_NOT_ALWAYS allows an implicit hide.
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}
}
