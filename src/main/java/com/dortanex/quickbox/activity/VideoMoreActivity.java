/*
 * Shows a paginated grid of movies for one dimension id taken from the launching intent. fillData
 * runs the query on a new worker thread through MovieEngineImpl, sending the dimension id, sort
 * order and page number. The result comes back as a message to the handler, which appends it to
 * the shared movies list that the adapter reads. Pulling up advances the page and fetches again,
 * while the two sort tabs clear the list and restart from page 1. Tapping a cell opens a detail
 * screen chosen by the dimension id and hands the movie to the application object.
 */
package com.dortanex.quickbox.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.dortanex.quickbox.ConstantValue;
import com.dortanex.quickbox.GlobalParams;
import com.dortanex.quickbox.R;
import com.dortanex.quickbox.bean.Movie;
import com.dortanex.quickbox.engine.impl.MovieEngineImpl;
import com.dortanex.quickbox.util.PromptManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoMoreActivity extends BaseActivity implements View.OnClickListener {
	private ImageView iv_btn_top_bar_left, iv_btn_top_bar_right;
	private TextView tv_btn_order_by_hot, tv_btn_order_by_time,tv_video_type_title,
			tv_btn_order_by_hot_text, tv_btn_order_by_time_text;
	private String type ;
	/**
	 * Read from the "dimensionId" extra with the same fallback of 1. It is sent as the request's
	 * "type" value and also decides between the variety and regular cover paths and detail
	 * screens.
	 */
	private long dimensionId = 1;
	/**
	 * 获取数据的消息号
	 */
	private static final int MESSAGE_TYPE_GET_DATA = 0;
	/**
	 * 下拉刷新消息号
	 */
	private static final int MESSAGE_PULL_DOWN_REFRESH = 1;
	private PullToRefreshGridView mPullRefreshGridView;
	private GridView gridView;
	private List<Movie> movies;
	private DisplayImageOptions options;
	private boolean loading;
	/**
	 * pageNumber is the page most recently requested. pageVolume is used only as the threshold in
	 * getCount.
	 */
	private int pageNumber = 1, lastIndex = 0, pageVolume = 20;
	/**
	 * order is 1 for the hot tab and 2 for the time tab, matching the values set in onClick.
	 */
	private int max = 300,order = 1;
	private VideoMoreGridViewAdapter adapter;
	private int video_item_px_width;
	private int video_item_px_height;
	/**
	 * The no-argument Handler binds to the looper of the thread that builds this field, so worker
	 * results are applied away from the fetch thread.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			// This runs on the thread that created the handler, so the list and adapter are only
			// touched here. loading is set by fillData and cleared only here.
			case MESSAGE_TYPE_GET_DATA:
				PromptManager.closeProgressDialog();
				mPullRefreshGridView.onRefreshComplete();
				loading = false;
				@SuppressWarnings("unchecked")
				List<Movie> newMovies = (List<Movie>) msg.obj;
				if (newMovies != null && newMovies.size() != 0) {
					movies.addAll(newMovies);
					// The adapter is created on the first non-empty page and only notified after
					// that. A null or empty page leaves the list unchanged, steps the page back and shows a toast.
					if (adapter == null) {
						adapter = new VideoMoreGridViewAdapter();
						gridView.setAdapter(adapter);
					}else{
						adapter.notifyDataSetChanged();
					}
				} else {
					// Stepping back means the next pull-up asks for the same page again: after an
					// empty page 3, pageNumber returns to 2 and the next pull requests 3.
					pageNumber--;
					Toast.makeText(VideoMoreActivity.this, "暂无更多数据...",
							Toast.LENGTH_SHORT).show();
				}
				break;
			case MESSAGE_PULL_DOWN_REFRESH:
				mPullRefreshGridView.onRefreshComplete();
				Toast.makeText(VideoMoreActivity.this, "刷新成功", Toast.LENGTH_SHORT)
						.show();
				break;
			}
		};
	};
	@Override
	protected void setLayout() {
		setContentView(R.layout.activity_video_more_page);
	}

	@Override
	protected void initViews() {
		super.initViews();
		tv_btn_order_by_hot = (TextView) findViewById(R.id.tv_btn_order_by_hot);
		tv_btn_order_by_time = (TextView) findViewById(R.id.tv_btn_order_by_time);
		tv_video_type_title = (TextView) findViewById(R.id.tv_video_type_title);
		tv_btn_order_by_hot_text = (TextView) findViewById(R.id.tv_btn_order_by_hot_text);
		tv_btn_order_by_time_text = (TextView) findViewById(R.id.tv_btn_order_by_time_text);
		iv_btn_top_bar_left = (ImageView) findViewById(R.id.iv_btn_top_bar_left);
		iv_btn_top_bar_right = (ImageView) findViewById(R.id.iv_btn_top_bar_right);
		mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.gridView);
		gridView = mPullRefreshGridView.getRefreshableView();
		movies = new ArrayList<Movie>();
		
		iv_btn_top_bar_left.setVisibility(View.VISIBLE);
		type = getIntent().getStringExtra("type");
		dimensionId = getIntent().getLongExtra("dimensionId", 1);
		tv_video_type_title.setText(type);
		video_item_px_width = GlobalParams.VIDEO_WIDTH;
		video_item_px_height = GlobalParams.VIDEO_HEIGHT;
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.video_default_icon)
				.showImageForEmptyUri(R.drawable.video_default_icon)
				.showImageOnFail(R.drawable.video_default_icon)
				.cacheInMemory(true).cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	protected void setListener() {
		tv_btn_order_by_hot_text.setOnClickListener(this);
		tv_btn_order_by_time_text.setOnClickListener(this);
		iv_btn_top_bar_left.setOnClickListener(this);
		iv_btn_top_bar_right.setOnClickListener(this);
		mPullRefreshGridView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<GridView> refreshView) {
						// Pull-down does not reload anything; it only ends the refresh animation
						// and shows a success toast.
						handler.sendEmptyMessage(MESSAGE_PULL_DOWN_REFRESH);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<GridView> refreshView) {
						// The page is advanced before the fetch, so an empty result has to undo it
						// in the handler.
						pageNumber ++;
						fillData();
					}
				});

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int p,
					long id) {
				Intent intent = null;
				if(GlobalParams.VARIETY_DIMENSION_ID == dimensionId){
					//综艺
					intent = new Intent(VideoMoreActivity.this,
							VarietyDetailActivity.class);
				}else{
					//电影、电视剧、动漫
					intent = new Intent(VideoMoreActivity.this,
							VideoDetailActivity.class);
				}
				intent.putExtra("flag", VideoMoreActivity.class.getSimpleName());
				startActivity(intent);
				// Position p indexes movies directly, because the adapter maps each grid position
				// to the same list index.
				app.setCareMovie(movies.get(p));
				
			}
		});

	}
	/**
	 * Only the first fillData call shows the blocking progress dialog. Later pages and sort
	 * changes rely on the pull-to-refresh indicator.
	 */
	private boolean launch = true;
	@Override
	protected void fillData() {
		if (launch) {
			PromptManager.showProgressDialog(this,
					getString(R.string.text_loading), true);
		}
		launch = false;
		// The sort tabs check this flag so they cannot clear the list while a fetch is still in
		// flight.
		loading = true;
		new Thread() {
			@Override
			public void run() {
				MovieEngineImpl mtei = new MovieEngineImpl();
				Map<String, String> map = new HashMap<String, String>();
				// All parameters are sent as strings, built by concatenating each value with an
				// empty string.
				map.put("type", dimensionId+"");
				map.put("order", order+"");
				map.put(ConstantValue.PAGE_NUMBER, pageNumber+"");
				Message msg = Message.obtain();
				msg.what = MESSAGE_TYPE_GET_DATA;
				// The network call runs here on the worker thread. A null or empty result is
				// passed on unchanged for the handler to treat as "no more data".
				msg.obj = mtei.typeFindMovies(map);
				handler.sendMessage(msg);
			};
		}.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_btn_order_by_hot_text:
			tv_btn_order_by_hot.setVisibility(View.VISIBLE);
			tv_btn_order_by_hot.setTextColor(getResources().getColor(
					R.color.white));
			tv_btn_order_by_time_text.setTextColor(getResources().getColor(
					R.color.word_color_d2d2d2));
			tv_btn_order_by_time.setVisibility(View.GONE);
			// The tab colours change on every click, but a reload happens only when no fetch is
			// running and the order actually changes. The list is cleared and the adapter notified
			// before the fetch, so stale rows disappear at once.
			if(!loading && order != 1){
				movies.clear();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				pageNumber = 1;
				order = 1;
				fillData();
			}
			break;
		case R.id.tv_btn_order_by_time_text:
			tv_btn_order_by_hot.setVisibility(View.GONE);
			tv_btn_order_by_time.setVisibility(View.VISIBLE);
			tv_btn_order_by_time.setTextColor(getResources().getColor(
					R.color.white));
			tv_btn_order_by_hot_text.setTextColor(getResources().getColor(
					R.color.word_color_d2d2d2));
			if(!loading && order != 2){
				movies.clear();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				pageNumber = 1;
				order = 2;
				fillData();
			}
			break;
		case R.id.iv_btn_top_bar_left:
			// Back goes to IndexActivity explicitly and then finishes this screen.
			switchActivity(IndexActivity.class);
			finish();
			break;
		case R.id.iv_btn_top_bar_right:
			switchActivity(VideoSearchActivity.class);
			
			break;
		}
	}
	/**
	 * Renders movies as grid cells and reads the activity's list, dimension id, image options and
	 * cell size directly.
	 */
	class VideoMoreGridViewAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Once the list reaches 20 items, the count is rounded down to a multiple of 3, which
			// hides a partial last row. For example, 47 movies show 45 cells, while 15 movies show
			// all 15.
			return movies.size() < pageVolume ? movies.size() :
				movies.size() / 3 * 3;
		}

		@Override
		public Object getItem(int position) {
			return movies.get(position);
		}

		@Override
		public long getItemId(int position) {
			return movies.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GViewHolder holder = null;
			if (convertView == null) {
				convertView = View
						.inflate(VideoMoreActivity.this, R.layout.topic_item, null);
				holder = new GViewHolder();
				holder.topic_thumb_imageview = (ImageView) convertView.findViewById(R.id.topic_thumb_imageview);
				holder.topic_video_price = (TextView) convertView.findViewById(R.id.topic_video_price);
				holder.topic_video_title_textview = (TextView) convertView.findViewById(R.id.topic_video_title_textview);
				holder.topic_video_sub_info = (TextView) convertView.findViewById(R.id.topic_video_sub_info);
				holder.topic_coverFoot_layout = (RelativeLayout) convertView.findViewById(R.id.topic_coverFoot_layout);
				convertView.setTag(holder);
			}else{
				holder = (GViewHolder)convertView.getTag();
			}
			String url = "";
			// Regular titles build the cover URL from getPicPath and getPicName and hide the
			// footer. Variety titles use the V-prefixed fields and show the footer with the latest
			// tag.
			if(GlobalParams.VARIETY_DIMENSION_ID != dimensionId){
				url = GlobalParams.HOST_FILE+ConstantValue.MOVIE_COVER_PATH_PREFIX+"/"+movies.get(position).getPicPath()+"/"
						+movies.get(position).getPicName();
				holder.topic_coverFoot_layout.setVisibility(View.INVISIBLE);
			}else{
				url = GlobalParams.HOST_FILE+ConstantValue.VARIETY_COVER_PATH_PREFIX+"/"+
						movies.get(position).getVPicPath()+"/"+movies.get(position).getVPicName();
				holder.topic_video_sub_info.setVisibility(View.VISIBLE);
				holder.topic_coverFoot_layout.setVisibility(View.VISIBLE);
				holder.topic_video_sub_info.setText("更新至"+movies.get(position).getVTag());
			}
			holder.topic_thumb_imageview.setTag(url);
			imageLoader.displayImage(url, holder.topic_thumb_imageview, options);
			holder.topic_video_title_textview.setText(movies.get(position).getName());
			// The price is divided by 100f, so a stored 1250 is shown as ￥12.5.
			holder.topic_video_price.setText("￥"+movies.get(position).getPrice()/100f);
			// Each cell is forced to the global video width and height captured in initViews.
			AbsListView.LayoutParams params = 
					new AbsListView.LayoutParams(video_item_px_width,video_item_px_height);
			convertView.setLayoutParams(params);
			return convertView;
		}
	}
	
	
	/**
	 * Caches a cell's child views in its tag, so recycled views skip findViewById.
	 */
	static class GViewHolder{ 
		/**海报*/
		private ImageView topic_thumb_imageview;
		/**标题*/
		private TextView topic_video_title_textview;
		/**价格*/
		private TextView topic_video_price;
		/**子信息*/
		private TextView topic_video_sub_info;
		/**子信息背景*/
		private RelativeLayout topic_coverFoot_layout;
	}
}
