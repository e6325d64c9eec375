/*
 * Shows one variety show's details above a paged grid of its episodes, and prepares the
 * DownloadMovieItem that the play button hands on. fillData reads the app's care movie, fills the
 * header and down, then calls loadSeries. That starts a thread which fetches one page of episodes,
 * posts it to handler, then runs loadUrl, which fetches the file URLs and posts FLAG_URL_BACK. On
 * the main thread, handler appends episodes to movies and picks down's URL by network type.
 * Stopping the scroll at the end of a full page requests the next page, and the loading flag keeps
 * loads from overlapping.
 */
package com.dortanex.quickbox.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dortanex.quickbox.ConstantValue;
import com.dortanex.quickbox.GlobalParams;
import com.dortanex.quickbox.R;
import com.dortanex.quickbox.bean.Movie;
import com.dortanex.quickbox.download.DownloadMovieItem;
import com.dortanex.quickbox.engine.MovieEngine;
import com.dortanex.quickbox.engine.impl.MovieEngineImpl;
import com.dortanex.quickbox.receiver.ConnectivityReceiver;
import com.dortanex.quickbox.util.LogUtil;
import com.dortanex.quickbox.util.PromptManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * 综艺节目明细页面
 * 
 */
public class VarietyDetailActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {

	/**
	 * Message code posted by loadUrl once the file URLs are in urlList; handler then chooses
	 * down's download URL.
	 */
	private static final int FLAG_URL_BACK = 3;
	/**
	 * 加载更新数据
	 */
	private static final int MESSAGE_TYPE_GET_DATA = 0;
	/**
	 * 系列
	 */
	private GridView gv_varieties;

	private TextView tv_variety_description;
	/** 选择方式：列表或简介 */
	private RadioGroup radioGroup;
	/** 左上标 */
	private ImageView iv_btn_top_bar_left;
	/** 搜索 */
	private ImageView iv_btn_top_bar_right;

	private TextView tv_variety_host;
	private TextView tv_variety_type;
	private TextView tv_video_source;
	private ImageView topic_thumb_imageview;
	private TextView tv_play;
	// 图片配置
	private DisplayImageOptions options;
	/** 处理结果Handler */
	private Handler handler = new Handler() {
		// Runs on the main thread for both message types from the loader thread; closing the
		// progress dialog for any message means the first one to arrive closes it.
		public void handleMessage(Message msg) {
			PromptManager.closeProgressDialog();
			switch (msg.what) {

			case MESSAGE_TYPE_GET_DATA:
				PromptManager.closeProgressDialog();
				// Clearing loading only once the page reaches the main thread lets the scroll
				// listener request a further page.
				loading = false;
				List<Movie> result = (List<Movie>) msg.obj;
				System.out.println("MESSAGE_TYPE_GET_DATA:" + result);
				// A null or empty result, which is also what arrives when movie is null, leaves
				// movies and the grid unchanged.
				if (result == null || result.size() == 0) {

				} else {
					// Pages are appended in arrival order; the adapter is created on the first
					// non-empty page and only notified after that.
					movies.addAll(result);
					if (adapter == null) {
						adapter = new VarietyAdapter();
						gv_varieties.setAdapter(adapter);
					} else {
						adapter.notifyDataSetChanged();
					}
				}
				break;
			case FLAG_URL_BACK:

				// Only WIFI_WWW, G3OR2 and WIFI_YULE change down's URL; on any other network type
				// it keeps the URL set in fillData.
				if (GlobalParams.CURRENT_NET_TYPE_FLAG == ConnectivityReceiver.NetType.WIFI_WWW
						|| GlobalParams.CURRENT_NET_TYPE_FLAG == ConnectivityReceiver.NetType.G3OR2) {
					if (urlList == null || urlList.size() == 0) {
						down.setDownloadUrl(kuaibao_file_url);
						Toast.makeText(VarietyDetailActivity.this, "对不起，视频资源不存在！", Toast.LENGTH_SHORT).show();
					} else {
						// 多个地址以#连接
						StringBuilder sb = new StringBuilder("");
						for (int i = 0; i < urlList.size(); i++) {
							sb.append(urlList.get(i) + "#");
						}
						// Joins every URL with '#': ["a","b"] builds "a#b#", and dropping the last
						// character leaves "a#b".
						path = sb.substring(0, sb.length() - 1).toString();
						System.out.println("FLAG_URL_BACK:" + path);
						down.setDownloadUrl(path);
					}

				} else if (GlobalParams.CURRENT_NET_TYPE_FLAG == ConnectivityReceiver.NetType.WIFI_YULE) {
					// On WIFI_YULE the fetched list is ignored and kuaibao_file_url is used.
					path = kuaibao_file_url;

					down.setDownloadUrl(path);
				}

				break;

			default:
				break;
			}
		}
	};

	/**
	 * Stays null until the first non-empty page arrives.
	 */
	private VarietyAdapter adapter;
	/** 当前页数 */
	private int pageNumber = 1;
	/** 分页最大index */
	private int lastIndex = 0;
	/** 每页数据量 */
	private int pageVolume = 20;
	/** 系列页面列表项图片的宽 **/
	private int video_item_px_width;
	/** 系列页面列表项图片的高 **/
	private int video_item_px_height;
	/**
	 * Set on the loader thread and cleared in handler; the scroll listener starts no load while it
	 * is true.
	 */
	private boolean loading;
	/**
	 * Every episode loaded so far, in page order; backs both the adapter and the item click.
	 */
	private List<Movie> movies;
	/**
	 * Upper bound for lastIndex; a next page whose lastIndex exceeds it is not requested.
	 */
	private int max = 300;
	private Movie movie;
	private List<String> urlList;
	private String path = "";
	/**
	 * Built in fillData on the HOST_FILE_QUICKBOX host; used when no file URL comes back, or on
	 * WIFI_YULE.
	 */
	private String kuaibao_file_url;
	/**
	 * Created in initViews, filled in fillData, its URL replaced in handler, and set as the app's
	 * playing movie by the play button.
	 */
	private DownloadMovieItem down;
	/**
	 * Read from the care movie in fillData; loadUrl queries with it, so it stays 0 when there was
	 * no care movie.
	 */
	private Long movieId = 0l;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	protected void initViews() {
		// setListener and fillData need the views, movies and down created here, so this has to
		// run before them.
		super.initViews();

		gv_varieties = (GridView) findViewById(R.id.gv_varieties);
		tv_variety_description = (TextView) findViewById(R.id.tv_variety_description);
		radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		iv_btn_top_bar_left = (ImageView) findViewById(R.id.iv_btn_top_bar_left);
		iv_btn_top_bar_right = (ImageView) findViewById(R.id.iv_btn_top_bar_right);

		tv_variety_host = (TextView) findViewById(R.id.tv_variety_host);
		tv_variety_type = (TextView) findViewById(R.id.tv_variety_type);
		tv_video_source = (TextView) findViewById(R.id.tv_video_source);
		topic_thumb_imageview = (ImageView) findViewById(R.id.topic_thumb_imageview);
		tv_play = (TextView) findViewById(R.id.tv_play);

		iv_btn_top_bar_left.setVisibility(View.VISIBLE);

		video_item_px_width = GlobalParams.VIDEO_WIDTH;
		video_item_px_height = GlobalParams.VIDEO_HEIGHT;
		movies = new ArrayList<Movie>();
		down = new DownloadMovieItem();
		// 显示默认图片
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.video_default_icon)// 在加载的显示的图片
				.showImageForEmptyUri(R.drawable.video_default_icon)// 在为空的显示的图片
				.showImageOnFail(R.drawable.video_default_icon)// 在错误的时候显示的图片
				.cacheInMemory(true)// 缓存到内存
				.cacheOnDisc(true)// 缓存到手机本地
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	protected void setLayout() {
		setContentView(R.layout.activity_variety_detail);

	}

	@Override
	protected void setListener() {
		radioGroup.setOnCheckedChangeListener(this);
		iv_btn_top_bar_left.setOnClickListener(this);
		iv_btn_top_bar_right.setOnClickListener(this);
		tv_play.setOnClickListener(this);
		gv_varieties.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 滚到最后一个停住
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// With pageVolume 20, stopping on position 19 of 20 items gives pageNumber 2
					// and lastIndex 40, so page 2 loads; at 300 items, position 299 gives
					// pageNumber 16 and lastIndex 320 > 300, so only a log line is written.
					int positon = view.getLastVisiblePosition();
					int totalcount = adapter.getCount();
					// 判断1.停在最后一个选项 2.当前页已满,触发检测是否有下一页数据
					if ((positon == totalcount - 1) && ((positon + 1) % pageVolume == 0)) {
						// The page after the episodes shown, so a stop here while that page is
						// still loading names the same page again.
						pageNumber = (positon + 1) / pageVolume + 1;
						lastIndex = pageVolume * pageNumber;
						// 当请求的最后一个id大于最大剧集数时就不再向服务端请求
						if (lastIndex > max) {
							// Only logs; nothing is requested and loading stays false.
							LogUtil.info(getString(R.string.text_last_one_reminder));
						} else {
							if (!loading) {
								// Loads the page for the new pageNumber; the header stays bound
								// to the show (an episode tap has changed the care movie).
								loadSeries();
							}
						}
					}
					break;

				default:
					break;
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});

		gv_varieties.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The flag extra carries this class's simple name, and the tapped episode becomes
				// the app's care movie.
				Intent intent = new Intent(VarietyDetailActivity.this, VideoDetailActivity.class);
				intent.putExtra("flag", VarietyDetailActivity.class.getSimpleName());
				startActivity(intent);
				// 存在movie对象
				app.setCareMovie(movies.get(position));

			}
		});
	}

	@Override
	protected void fillData() {
		// Binds the header and the download item from the care movie; later pages come from
		// loadSeries alone.
		movie = app.getCareMovie();
		// With no care movie the header and down stay unset, yet loadSeries still runs and posts
		// an empty result.
		if (movie != null) {
			// id
			movieId = movie.getId();

			// 主持
			tv_variety_host.setText(delNullValue(movie.getVHost()));

			// 简介
			tv_variety_description.setText(delNullValue(getString(R.string.text_brief) + movie.getVBrief()));

			// 类型
			tv_variety_type.setText(delNullValue(movie.getTag()));

			// 来源
			tv_video_source.setText(delNullValue(movie.getSource()));

			// 全剧缩略图
			String url = GlobalParams.HOST_FILE + ConstantValue.VARIETY_COVER_PATH_PREFIX + "/" + movie.getVPicPath() + "/" + movie.getVPicName();
			// Cover is shown with the placeholder options; the same URL is stored as down's cover
			// URL.
			imageLoader.displayImage(url, topic_thumb_imageview, options);

			// Initial stream URL on HOST_FILE; handler may replace it when the file URLs arrive.
			String movieUrl = GlobalParams.HOST_FILE + ConstantValue.MVOIE_PATH_PREFIX + "/" + movie.getSavePath() + "/" + movie.getSaveName();

			kuaibao_file_url = ConstantValue.HOST_FILE_QUICKBOX + ConstantValue.MVOIE_PATH_PREFIX + "/" + movie.getSavePath() + "/" + movie.getSaveName();
			String movieFileName = movie.getSavePath() + "_" + movie.getName();
			// Local file is named savePath + "_" + name inside getDirectory().
			String movieFileLocalPath = getDirectory() + "/" + movieFileName;
			down.setId(movie.getId());
			down.setDownloadUrl(movieUrl);
			down.setFilePath(movieFileLocalPath);
			down.setMovieName(movie.getName());
			down.setPrice(movie.getPrice());
			down.setFileSize(movie.getSize());
			down.setMovieCoverUrl(url);
		}
		// load data
		loadSeries();

	}

	private void loadSeries() {
		// The dialog opened here is closed by handler on the first message that arrives.
		PromptManager.showProgressDialog(this, getString(R.string.text_loading), true);
		new Thread() {
			public void run() {
				loading = true;
				MovieEngineImpl queryEngine = new MovieEngineImpl();
				Map<String, String> map = new HashMap<String, String>();
				Message msg = Message.obtain();
				// The message is sent even without a movie, with obj left null.
				msg.what = MESSAGE_TYPE_GET_DATA;
				if (movie != null) {
					map.put("id", movie.getVId() + "");
					map.put(ConstantValue.PAGE_NUMBER, pageNumber + "");
					// Queries by the show's VId rather than its id, together with the current
					// pageNumber.
					msg.obj = queryEngine.findVariety(map);
				}
				handler.sendMessage(msg);
				// Runs on this same thread after the page message is sent, so each page load also
				// re-fetches the file URLs and posts FLAG_URL_BACK.
				loadUrl();
			};
		}.start();

	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Each radio button's tag holds its index as a String: 0 shows the grid and 1 the
		// description, INVISIBLE keeping the hidden view's space; any other index changes nothing.
		int index = Integer.valueOf((String) group.findViewById(checkedId).getTag());
		if (index == 0) {
			tv_variety_description.setVisibility(View.INVISIBLE);
			gv_varieties.setVisibility(View.VISIBLE);
		} else if (index == 1) {
			tv_variety_description.setVisibility(View.VISIBLE);
			gv_varieties.setVisibility(View.INVISIBLE);

		}
	}

	/**
	 * 处理播放、返回和搜索按钮的点击
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 播放
		case R.id.tv_play:
			Intent intent = new Intent(this, VideoBufferMediaPlayer.class);
			intent.putExtra(GlobalParams.VIDEO_TYPE,GlobalParams.STREAM_VIDEO);
			// down becomes the app's playing movie, and the intent marks the video type as a
			// stream.
			app.setPlayingMovie(down);
			startActivity(intent);
			break;

		case R.id.iv_btn_top_bar_left:
			// Back goes to IndexActivity and closes this page; search does not call finish, so
			// this page stays open.
			switchActivity(IndexActivity.class);
			finish();
			break;
		case R.id.iv_btn_top_bar_right:
			switchActivity(VideoSearchActivity.class);
			break;
		}

	}

	/**
	 * Runs on the loader thread: urlList is written here and read by handler on the main thread
	 * after FLAG_URL_BACK.
	 */
	private void loadUrl() {
		MovieEngine mEngine = new MovieEngineImpl();
		Map<String, String> map = new HashMap<String, String>();
		map.put("id", movieId + "");
		urlList = mEngine.getFileUrl(map);
		handler.sendEmptyMessage(FLAG_URL_BACK);
	}

	class VarietyAdapter extends BaseAdapter {

		@Override
		public int getCount() {

			// Grows as handler appends pages.
			return movies.size();
		}

		@Override
		public Object getItem(int position) {

			return movies.get(position);
		}

		@Override
		public long getItemId(int position) {

			// Uses the episode's own id as the item id.
			return movies.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GViewHolder holder;
			// Cells are inflated once and reused, with their child views kept in a GViewHolder
			// stored as the tag.
			if (convertView == null) {
				convertView = View.inflate(VarietyDetailActivity.this, R.layout.variety_item, null);
				holder = new GViewHolder();
				holder.topic_thumb_imageview = (ImageView) convertView.findViewById(R.id.topic_thumb_imageview);
				holder.topic_variety_tag = (TextView) convertView.findViewById(R.id.topic_variety_tag);
				holder.topic_variety_title_textview = (TextView) convertView.findViewById(R.id.topic_variety_title_textview);
				convertView.setTag(holder);
			} else {
				holder = (GViewHolder) convertView.getTag();
			}
			String url = GlobalParams.HOST_FILE + ConstantValue.MOVIE_COVER_PATH_PREFIX + "/" + movies.get(position).getPicPath() + "/" + movies.get(position).getPicName();
			// Stores the cover URL as the image view's tag before the load starts.
			holder.topic_thumb_imageview.setTag(url);
			imageLoader.displayImage(url, holder.topic_thumb_imageview, options);
			holder.topic_variety_title_textview.setText(movies.get(position).getName());
			// Each cell is sized to the global video width and height copied in initViews.
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(video_item_px_width, video_item_px_height);
			convertView.setLayoutParams(params);
			return convertView;

		}

	}

	/**
	 * Keeps a cell's child views so getView does not repeat findViewById on reused cells.
	 */
	static class GViewHolder {
		private ImageView topic_thumb_imageview;
		private TextView topic_variety_tag;
		private TextView topic_variety_title_textview;
	}

}
