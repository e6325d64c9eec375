/*
 * Shows one movie's details with a small embedded player and download buttons. initViews takes the
 * movie from the app object and starts a worker-thread URL fetch. It also registers a screen-on
 * receiver and starts a once-a-second timer. The fetch posts FLAG_URL_BACK to the handler, which
 * sets path and uris and calls playVideo. Playback starts only after both the prepared and the
 * video-size callbacks have fired. The play position is stored in SharedPreferences under path:
 * pauseAct saves it, playVideo reads it back and completion resets it to 0. The timer thread and
 * the UI thread share lastOperationTime under the activity's lock.
 */
package com.dortanex.quickbox.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dortanex.quickbox.ConstantValue;
import com.dortanex.quickbox.GlobalParams;
import com.dortanex.quickbox.R;
import com.dortanex.quickbox.bean.Movie;
import com.dortanex.quickbox.download.DownloadMovieItem;
import com.dortanex.quickbox.download.DownloadMovieTask;
import com.dortanex.quickbox.engine.MovieEngine;
import com.dortanex.quickbox.engine.impl.MovieEngineImpl;
import com.dortanex.quickbox.receiver.ConnectivityReceiver;
import com.dortanex.quickbox.receiver.ConnectivityReceiver.NetType;
import com.dortanex.quickbox.util.MemoryManager;
import com.dortanex.quickbox.util.PromptManager;

import io.vov.vitamio.LibsChecker;
import io.vov.vitamio.MediaPlayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Takes every player, surface, touch, seek bar, click, download and network callback itself, so
 * all of them read and write the same fields on this instance.
 */
public class VideoDetailActivity extends BaseActivity implements View.OnClickListener, DownloadMovieTask.DownloadMovieObserver, MediaPlayer.OnBufferingUpdateListener,
	MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback, View.OnTouchListener, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnInfoListener, ConnectivityReceiver.OnNetworkAvailableListener {
    private SeekBar seek_bar_process;
    /**
     * Set true at the first buffering start; a buffering end that arrives before any buffering
     * start restarts nothing.
     */
    private boolean isStart;
    private TextView downloadRateView, loadRateView;
    private MediaPlayer mMediaPlayer;
    private Timer timer;
    private RelativeLayout footbar_bg;
    private SurfaceHolder holder;
    private SurfaceView surface;
    private SharedPreferences sp;
    private ProgressBar pb;
    private ImageView iv_fullscreen_switch, iv_pause_play;
    private TextView tv_play_time;
    /**
     * Position in milliseconds: playVideo reads it from the preferences and pauseAct saves it
     * back.
     */
    private long lastPosition = 0;
    /**
     * Stays empty until the handler gets a URL; doubles as the preferences key for the saved
     * position, and for several segments holds them joined with '#'.
     */
    private String path = "";
    /**
     * Segment URLs handed to setDataSegments: the fetched list, or a single quickbox file URL.
     */
    private String[] uris;
    private List<String> urlList;
    private String kuaibao_file_url;// 快播文件地址
    private TimerTask task;
    private int mVideoWidth;
    private int mVideoHeight;
    private boolean mIsVideoSizeKnown = false;
    private boolean mIsVideoReadyToBePlayed = false;
    /**
     * Time of the last touch, seek or pause/play; read by the timer thread, so it is written under
     * the activity's lock.
     */
    private Long lastOperationTime;
    private RelativeLayout media_controller_smaller;
    private TextView tv_video_main_actors;
    private TextView tv_video_director;
    private TextView tv_video_duration;
    private TextView tv_video_type;
    private TextView tv_video_year;
    private TextView tv_video_description;
    private TextView tv_video_area;
    private TextView tv_video_size;
    private TextView tv_video_description_expanding;
    private TextView tv_top_bar_title;
    private ScrollView scrollview_video_detail_page;
    private ImageView iv_btn_top_bar_left;
    private ImageView iv_btn_top_bar_right;
    private TextView tv_video_btn_add_to_downloading;
    private TextView tv_btn_download_directly;
    private String flag;
    private Movie movie;
    private static final String TAG = "VideoDetailActivity";
    private BroadcastReceiver screenOnReceiver;
    private ConnectivityReceiver connectivityReceiver;
    /**
     * The timer posts the first two message codes; the loadUrl worker posts FLAG_URL_BACK.
     */
    private final int FLAG_CLOSE_MEDIA_CONTROLLER = 1;
    private final int FLAG_CURRENT_POSITION_CHANGE = 2;
    private final int FLAG_URL_BACK = 3;
    /**
     * The only case playVideo tells apart; also passed to the full-screen player as the video
     * type.
     */
    private static final int STREAM_VIDEO = 5;// 流播放
    /**
     * Written only on the first network callback.
     */
    private NetType currentNetType = NetType.NET_NONE;
    /**
     * The download record: created in initViews, filled by fillData, given its URL by the handler
     * and replaced by each progress callback.
     */
    private DownloadMovieItem down;
    /**
     * Becomes true once the handler has a playable path, so that a recreated surface can start
     * playback again.
     */
    private boolean urlBackFlag;

    @Override
    protected void setLayout() {
	// The content view is set only when the Vitamio check passes.
	if (LibsChecker.checkVitamioLibs(this)) {
	    setContentView(R.layout.activity_video_detail_modified);
	}
    }

    /** 下载影片回调 */
    @Override
    public void onDownloadStateChanged(DownloadMovieItem dmi, Long currentSegementIndex, Long totalSegementCount) {
    }

    @Override
    public void onDownloadProgressed(DownloadMovieItem dmi, int percentage) {
	// Later clicks and the full-screen player use the item the download task reports, not the one
	// built in fillData.
	down = dmi;
    }

    @Override
    public void onDownloadSuccess(DownloadMovieItem dmi, Long currentSegementIndex, Long totalSegementCount) {
	tv_btn_download_directly.setText(R.string.text_download_ok);
	tv_btn_download_directly.setClickable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews() {
	super.initViews();
	// down must exist before fillData writes into it and before the handler sets its URL.
	down = new DownloadMovieItem();
	movie = app.getCareMovie();
	app.setVideoDetailActivity(this);

	media_controller_smaller = (RelativeLayout) this.findViewById(R.id.media_controller_smaller);
	iv_btn_top_bar_left = (ImageView) this.findViewById(R.id.iv_btn_top_bar_left);
	iv_btn_top_bar_right = (ImageView) this.findViewById(R.id.iv_btn_top_bar_right);
	tv_video_btn_add_to_downloading = (TextView) this.findViewById(R.id.tv_video_btn_add_to_downloading);
	tv_btn_download_directly = (TextView) this.findViewById(R.id.tv_btn_download_directly);
	tv_top_bar_title = (TextView) this.findViewById(R.id.tv_top_bar_title);
	tv_video_main_actors = (TextView) this.findViewById(R.id.tv_video_main_actors);
	tv_video_director = (TextView) this.findViewById(R.id.tv_video_director);
	tv_video_duration = (TextView) this.findViewById(R.id.tv_video_duration);
	tv_video_type = (TextView) this.findViewById(R.id.tv_video_type);
	tv_video_year = (TextView) this.findViewById(R.id.tv_video_year);
	tv_video_description = (TextView) this.findViewById(R.id.tv_video_description);
	tv_video_area = (TextView) this.findViewById(R.id.tv_video_area);
	tv_video_description_expanding = (TextView) this.findViewById(R.id.tv_video_description_expanding);
	scrollview_video_detail_page = (ScrollView) this.findViewById(R.id.scrollview_video_detail_page);
	tv_video_size = (TextView) this.findViewById(R.id.tv_video_size);

	iv_btn_top_bar_left.setVisibility(View.VISIBLE);
	iv_btn_top_bar_right.setVisibility(View.GONE);
	footbar_bg = (RelativeLayout) this.findViewById(R.id.footbar_bg);
	iv_fullscreen_switch = (ImageView) this.findViewById(R.id.iv_fullscreen_switch);
	seek_bar_process = (SeekBar) this.findViewById(R.id.seek_bar_process);
	iv_pause_play = (ImageView) this.findViewById(R.id.iv_pause_play);
	tv_play_time = (TextView) this.findViewById(R.id.tv_play_time);
	surface = (SurfaceView) findViewById(R.id.surface);
	pb = (ProgressBar) findViewById(R.id.probar);
	downloadRateView = (TextView) findViewById(R.id.download_rate);
	loadRateView = (TextView) findViewById(R.id.load_rate);
	sp = getSharedPreferences(ConstantValue.CONFIG, MODE_PRIVATE);
	// Starts the idle clock at creation, so the controller stays up for at least ten seconds.
	lastOperationTime = System.currentTimeMillis();

	// 界面之间的跳转关联
	flag = getIntent().getStringExtra("flag");

	// surfaceCreated fires through this callback and replays the video once urlBackFlag is set.
	holder = surface.getHolder();
	holder.addCallback(this);
	holder.setFormat(PixelFormat.RGBA_8888);

	// Playback does not start here; it waits for the worker's FLAG_URL_BACK message.
	loadUrl();
	// 亮屏广播
	screenOnReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
		// pauseAct released the player in onPause, so each screen-on builds a new player, which
		// seeks back to the saved position.
		playVideo(STREAM_VIDEO);
	    }
	};
	IntentFilter screenOnfilter = new IntentFilter();
	screenOnfilter.addAction(Intent.ACTION_SCREEN_ON);
	registerReceiver(screenOnReceiver, screenOnfilter);
	// 定时器
	timer = new Timer(true);
	task = new TimerTask() {
	    @Override
	    public void run() {
		synchronized (VideoDetailActivity.this) {
		    // With the last touch at 0 ms, a run at 11000 ms sends a close (only if the controller
		    // is visible) and no position update, so the time display freezes until the next
		    // touch.
		    if (System.currentTimeMillis() - lastOperationTime > 10000) {
			if (media_controller_smaller.getVisibility() == View.VISIBLE) {
			    handler.sendEmptyMessage(FLAG_CLOSE_MEDIA_CONTROLLER);
			}
		    } else {
			handler.sendEmptyMessage(FLAG_CURRENT_POSITION_CHANGE);
		    }
		}
	    }
	};
	// First run after 5 seconds, then one run each second.
	timer.scheduleAtFixedRate(task, 5000, 1000);

    }

    @Override
    protected void setListener() {
	iv_btn_top_bar_left.setOnClickListener(this);
	tv_video_btn_add_to_downloading.setOnClickListener(this);
	tv_btn_download_directly.setOnClickListener(this);
	tv_video_description_expanding.setOnClickListener(this);
	iv_fullscreen_switch.setOnClickListener(this);
	iv_pause_play.setOnClickListener(this);
	seek_bar_process.setOnSeekBarChangeListener(this);
	surface.setOnTouchListener(this);
    }

    /**
     * Fills the text views from the movie, builds the download record, then checks the download
     * table to set the direct-download button.
     */
    @Override
    protected void fillData() {
	if (movie != null) {
	    tv_top_bar_title.setText(delNullValue(movie.getName()));
	    tv_video_main_actors.setText(getString(R.string.text_main_actors_colon) + delNullValue(movie.getActor()));
	    tv_video_director.setText(getString(R.string.text_director_colon) + delNullValue(movie.getDirector()));
	    tv_video_duration.setText(getString(R.string.text_movie_duration) + delNullValue(movie.getMtime()));
	    tv_video_type.setText(getString(R.string.text_type_colon) + delNullValue(movie.getDimension()));
	    tv_video_year.setText(getString(R.string.text_year_colon) + delNullValue(movie.getMyear()));
	    tv_video_description.setText(getString(R.string.text_movie_description_colon) + delNullValue(movie.getBrief()));
	    tv_video_area.setText(getString(R.string.text_area_colon) + delNullValue(movie.getArea()));
	    // An empty size becomes "50" and is read as megabytes: "1.5" gives 1.5*1024*1024 = 1572864
	    // bytes.
	    if (TextUtils.isEmpty(movie.getSize())) {
		movie.setSize("50");
	    }
	    long size = (long) (Float.valueOf(movie.getSize()) * 1024 * 1024);
	    tv_video_size.setText(getString(R.string.text_size) + delNullValue(Formatter.formatFileSize(getApplicationContext(), size)));
	    String url = GlobalParams.HOST_FILE + ConstantValue.MOVIE_COVER_PATH_PREFIX + "/" + movie.getPicPath() + "/" + movie.getPicName();

	    // A movie whose isLoad is 0 gets no footer bar.
	    if (movie.getIsLoad().intValue() == 0) {
		footbar_bg.setVisibility(View.INVISIBLE);
	    }

	    // 免费的电影没有购买操作
	    if (movie.getPrice() <= 0) {
		tv_video_btn_add_to_downloading.setVisibility(View.GONE);
	    }
	    // Any non-null VId hides the direct-download button.
	    if (movie.getVId() != null) {
		tv_btn_download_directly.setVisibility(View.GONE);
	    }
	    // 快播文件地址
	    kuaibao_file_url = ConstantValue.HOST_FILE_QUICKBOX + ConstantValue.MVOIE_PATH_PREFIX + "/" + movie.getSavePath() + "/" + movie.getSaveName();
	    // 设置下载信息
	    String movieFileName = movie.getSavePath() + "_" + movie.getName();
	    // With savePath "a1" and name "Foo" the file is <directory>/a1_Foo.
	    String movieFileLocalPath = getDirectory() + "/" + movieFileName;
	    down.setId(movie.getId());
	    down.setFilePath(movieFileLocalPath);
	    down.setMovieName(movie.getName());
	    down.setPrice(movie.getPrice());
	    down.setFileSize(movie.getSize());
	    down.setMovieCoverUrl(url);
	    // 查询数据库，根据是否存在进行相应处理
	    List<DownloadMovieItem> ls = db.findItemsByWhereAndWhereValue("id", "" + down.getId(), DownloadMovieItem.class, "download_movie", null);
	    // An existing row disables the button: state 6 shows the done text, and any other state
	    // shows the downloading text.
	    if (ls.size() != 0) {
		DownloadMovieItem item = ls.get(0);
		if (item.getDownloadState().intValue() == 6) {
		    tv_btn_download_directly.setText(R.string.text_download_ok);
		    tv_btn_download_directly.setClickable(false);
		} else {
		    tv_btn_download_directly.setText(R.string.text_downloading);
		    tv_btn_download_directly.setClickable(false);
		}

	    }

	}
    }

    @Override
    public void onClick(View v) {

	// Computed on every click, whatever the view, from the same megabyte size as fillData.
	long size = (long) (Float.valueOf(movie.getSize()) * 1024 * 1024);
	long sdcard_left = MemoryManager.getAvailableExternalMemorySize();
	String left_storage_text = Formatter.formatFileSize(this, sdcard_left);

	switch (v.getId()) {
	case R.id.tv_btn_download_directly:
	    // The download is refused when the file is larger than the free external storage; the
	    // toast shows how much is left.
	    if (size > sdcard_left) {
		Toast.makeText(this, getString(R.string.text_storage_left_colon) + left_storage_text + getString(R.string.text_storage_not_enough), Toast.LENGTH_SHORT).show();
		break;
	    }
	    toDownload(true);
	    break;

	case R.id.tv_video_description_expanding:
	    // The current label decides the direction: expand allows 100 lines, shrink limits the text
	    // to 5.
	    if (TextUtils.equals(tv_video_description_expanding.getText(), getString(R.string.text_expand))) {
		tv_video_description_expanding.setText(getString(R.string.text_shrink));
		tv_video_description.setMaxLines(100);
		Drawable description_expanding_drawable = getResources().getDrawable(R.drawable.img_up_action);
		description_expanding_drawable.setBounds(0, 0, description_expanding_drawable.getMinimumWidth(), description_expanding_drawable.getMinimumHeight()); // 设置边界
		tv_video_description_expanding.setCompoundDrawables(null, null, description_expanding_drawable, null);

		// The toggle's bottom edge in window coordinates; the scroll is posted so that it runs
		// after the relayout caused by setMaxLines.
		int[] position = new int[2];
		tv_video_description_expanding.getLocationInWindow(position);
		final int tv_bottom = position[1] + tv_video_description_expanding.getHeight();
		scrollview_video_detail_page.post(new Runnable() {
		    @Override
		    public void run() {
			scrollview_video_detail_page.scrollTo(GlobalParams.screenWidth, tv_bottom);// 改变滚动条的位置
		    }
		});
	    } else {
		tv_video_description_expanding.setText(getString(R.string.text_expand));
		tv_video_description.setMaxLines(5);
		Drawable description_expanding_drawable = getResources().getDrawable(R.drawable.img_down_action);
		description_expanding_drawable.setBounds(0, 0, description_expanding_drawable.getMinimumWidth(), description_expanding_drawable.getMinimumHeight()); // 设置边界
		tv_video_description_expanding.setCompoundDrawables(null, null, description_expanding_drawable, null);
	    }
	    break;

	case R.id.tv_video_btn_add_to_downloading:
	    if (size > sdcard_left) {
		Toast.makeText(this, getString(R.string.text_storage_left_colon) + left_storage_text + getString(R.string.text_storage_not_enough), Toast.LENGTH_SHORT).show();
		break;
	    }
	    toDownload(false);
	    break;
	case R.id.iv_fullscreen_switch:
	    // On mobile data the full-screen player opens only after confirmation; cancel leaves the
	    // page as it is.
	    if (GlobalParams.CURRENT_NET_TYPE_FLAG == NetType.G3OR2) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("流量提醒").setMessage("目前是3G/2G网络，确定要继续吗？").setCancelable(false).setPositiveButton(R.string.text_confirm, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
			Intent intent = new Intent(VideoDetailActivity.this, VideoBufferMediaPlayer.class);
			intent.putExtra(GlobalParams.VIDEO_TYPE, STREAM_VIDEO);
			// The full-screen player gets the movie through the app object, not through the
			// intent.
			app.setPlayingMovie(down);
			startActivity(intent);
		    }
		}).setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		    }
		});
		builder.show();

	    } else {
		Intent intent = new Intent(VideoDetailActivity.this, VideoBufferMediaPlayer.class);
		intent.putExtra(GlobalParams.VIDEO_TYPE, STREAM_VIDEO);
		app.setPlayingMovie(down);
		startActivity(intent);
	    }
	    break;
	case R.id.iv_pause_play:
	    // Taken under the lock the timer uses, so the controller stays visible for ten more
	    // seconds.
	    synchronized (VideoDetailActivity.this) {
		lastOperationTime = System.currentTimeMillis();
	    }
	    if (mMediaPlayer != null) {
		// The icon shows the action the next tap will take.
		if (mMediaPlayer.isPlaying()) {// 目前是播放状态的话，点击后暂停
		    iv_pause_play.setImageResource(R.drawable.tencent_controller_play_drawable);
		    mMediaPlayer.pause();
		} else {
		    iv_pause_play.setImageResource(R.drawable.tencent_controller_pause_drawable);
		    mMediaPlayer.start();
		}
	    }
	    break;
	case R.id.iv_btn_top_bar_left:
	    // Saves the position and releases the player before leaving; flag picks the return screen.
	    // An unknown non-null flag opens no screen, but finish still runs.
	    pauseAct();
	    if (flag != null) {
		if (flag.equalsIgnoreCase(VideoMoreActivity.class.getSimpleName())) {
		    switchActivity(VideoMoreActivity.class);
		} else if (flag.equalsIgnoreCase(VideoSearchActivity.class.getSimpleName())) {
		    switchActivity(VideoSearchActivity.class);
		} else if (flag.equalsIgnoreCase(VarietyDetailActivity.class.getSimpleName())) {
		    switchActivity(VarietyDetailActivity.class);
		}
	    } else {
		switchActivity(IndexActivity.class);
	    }
	    finish();
	    break;
	default:
	    break;
	}
    }

    /**
     * The parameter shadows the field flag: true starts the download at once, false only queues it
     * and shows a toast. An empty download URL stops everything with a toast.
     */
    public void toDownload(boolean flag) {

	if (TextUtils.isEmpty(down.getDownloadUrl())) {
	    Toast.makeText(VideoDetailActivity.this, "对不起，视频资源不存在！", Toast.LENGTH_SHORT).show();
	} else {

	    // 免费影片状态为7，收费影片状态为14并选中
	    if (down.getPrice() <= 0) {
		down.setDownloadState(7);
		down.setChecked(false);
	    } else {
		down.setDownloadState(14);
		down.setChecked(true);
	    }

	    // A row is inserted only once, and an existing row keeps its stored state. Only a new row
	    // is handed to the download broadcast.
	    List<DownloadMovieItem> ls = db.findItemsByWhereAndWhereValue("id", "" + down.getId(), DownloadMovieItem.class, "download_movie", null);
	    if (ls.size() == 0) {
		db.insertObject(down, "download_movie");
		tv_btn_download_directly.setText(R.string.text_downloading);

		// The item for the download broadcast is passed through the app object, not the intent.
		app.setStartDownloadMovieItem(down);
		Intent intent = new Intent();
		intent.setAction("com.dortanex.quickbox.download.movie");
		sendBroadcast(intent);
	    }
	    // The movie_download broadcast is sent even when the row already existed.
	    if (flag) {
		Intent intentReceiver = new Intent();
		intentReceiver.setAction("movie_download");
		sendBroadcast(intentReceiver);
	    } else {
		Toast.makeText(getApplicationContext(), R.string.text_add_to_downloading_list, Toast.LENGTH_SHORT).show();
	    }
	}
    }
    /** 获取文件地址 */
    private void loadUrl() {
	PromptManager.showProgressDialog(this, "加载中...", true);
	new Thread() {
	    @Override
	    public void run() {
		MovieEngine mEngine = new MovieEngineImpl();
		Map<String, String> map = new HashMap<String, String>();
		if (movie != null) {
		    map.put("id", movie.getId() + "");
		    urlList = mEngine.getFileUrl(map);
		}
		handler.sendEmptyMessage(FLAG_URL_BACK);
	    }
	}.start();
    }
    /**
     * The handler is built on the thread that creates the activity, so timer and worker messages
     * are handled on the UI thread.
     */
    private Handler handler = new Handler() {
	@Override
	public void handleMessage(Message msg) {
	    // Runs for every message, including the timer's once-a-second ones.
	    PromptManager.closeProgressDialog();
	    switch (msg.what) {
	    case FLAG_CLOSE_MEDIA_CONTROLLER:
		if (media_controller_smaller.getVisibility() == View.VISIBLE) {
		    media_controller_smaller.setVisibility(View.INVISIBLE);
		}
		break;
	    case FLAG_CURRENT_POSITION_CHANGE:
		if (mMediaPlayer != null) {
		    tv_play_time.setText(converLongTimeToStr(mMediaPlayer.getCurrentPosition()) + "/" + converLongTimeToStr(mMediaPlayer.getDuration()));
		    // The seek bar counts seconds: a position of 83500 ms gives progress 83.
		    seek_bar_process.setProgress((int) (mMediaPlayer.getCurrentPosition() / 1000));
		}
		break;
	    case FLAG_URL_BACK: {
		// WIFI_WWW and G3OR2 use the fetched list, and WIFI_YULE uses the quickbox file; any other
		// type plays nothing and leaves urlBackFlag false.
		if (GlobalParams.CURRENT_NET_TYPE_FLAG == NetType.WIFI_WWW || GlobalParams.CURRENT_NET_TYPE_FLAG == NetType.G3OR2) {
		    if (urlList != null && urlList.size() != 0) {
			uris = urlList.toArray(new String[urlList.size()]);
			/** 集合转成数组,并进行字符串拼接 */
			StringBuilder sb = new StringBuilder("");
			// ["a","b"] gives "a#b#", and dropping the last character gives "a#b". The list is
			// never empty here.
			for (int i = 0; i < urlList.size(); i++) {
			    sb.append(urlList.get(i) + "#");
			}
			path = sb.substring(0, sb.length() - 1).toString();
			down.setDownloadUrl(path);
			urlBackFlag = true;
			playVideo(STREAM_VIDEO);
		    } else {
			// Nothing plays: the quickbox URL is only stored for a later download.
			down.setDownloadUrl(kuaibao_file_url);
			Toast.makeText(VideoDetailActivity.this, "对不起，视频资源不存在！", Toast.LENGTH_SHORT).show();
		    }
		    // 局域网或者WIFI快播
		} else if (GlobalParams.CURRENT_NET_TYPE_FLAG == NetType.WIFI_YULE) {
		    // A single segment, so uris has one entry.
		    path = kuaibao_file_url;
		    uris = new String[] { path };
		    down.setDownloadUrl(path);
		    playVideo(STREAM_VIDEO);
		    urlBackFlag = true;
		}

	    }
		break;

	    default:
		break;
	    }
	}
    };

    /**
     * Unregisters both receivers, stops the timer and frees the player.
     */
    @Override
    protected void onDestroy() {
	super.onDestroy();
	if (screenOnReceiver != null) {
	    unregisterReceiver(screenOnReceiver);
	    screenOnReceiver = null;
	}
	if (connectivityReceiver != null) {
	    connectivityReceiver.unbind(this);
	    connectivityReceiver = null;
	}
	if (timer != null) {
	    timer.cancel();
	}
	if (task != null) {
	    task.cancel();
	}
	releaseMediaPlayer();
	doCleanUp();
    }
    @Override
    public void onNetworkUnavailable() {
    }

    @Override
    public void onNetworkChange(NetType newNetType, boolean firstTime) {
	// On a switch to mobile data, playback pauses until the user answers. Confirm goes on from the
	// current position, and cancel closes the page. A preview released in onPause has nothing to ask about.
	if (newNetType == NetType.G3OR2 && mMediaPlayer != null) {
	    mMediaPlayer.pause();
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("流量提醒").setMessage("目前是3G/2G网络，确定要继续吗？").setCancelable(false).setPositiveButton(R.string.text_confirm, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
		    mMediaPlayer.seekTo(mMediaPlayer.getCurrentPosition());
		    mMediaPlayer.start();
		}
	    }).setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
		    finish();
		}
	    });
	    builder.show();

	}
	// Only the first call stores the type. A later call toasts only when its new type is
	// NET_NONE.
	if (firstTime) {
	    currentNetType = newNetType;
	} else {
	    if (newNetType == NetType.NET_NONE) {
		Toast.makeText(this, "无网络连接，请检查网络！", Toast.LENGTH_SHORT).show();
	    }
	}
    }

    /**
     * Buffering start pauses playback, locks the pause/play button and shows the progress views;
     * buffering end undoes all of this only when isStart is set.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
	switch (what) {
	case MediaPlayer.MEDIA_INFO_BUFFERING_START:
	    if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
		mMediaPlayer.pause();
	    }
	    iv_pause_play.setImageResource(R.drawable.tencent_controller_play_drawable);
	    iv_pause_play.setClickable(false);
	    isStart = true;
	    pb.setVisibility(View.VISIBLE);
	    downloadRateView.setVisibility(View.VISIBLE);
	    loadRateView.setVisibility(View.VISIBLE);

	    break;
	case MediaPlayer.MEDIA_INFO_BUFFERING_END: // 开始播放
	    if (isStart) {
		mMediaPlayer.start();
		iv_pause_play.setImageResource(R.drawable.tencent_controller_pause_drawable);
		iv_pause_play.setClickable(true);
		pb.setVisibility(View.GONE);
		downloadRateView.setVisibility(View.GONE);
		loadRateView.setVisibility(View.GONE);
	    }
	    break;
	case MediaPlayer.MEDIA_INFO_DOWNLOAD_RATE_CHANGED:
	    // 显示 下载速度
	    downloadRateView.setText(Formatter.formatFileSize(VideoDetailActivity.this, extra * 1000) + "/s  ");
	    break;
	}
	// Every info event is reported as handled.
	return true;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
	synchronized (VideoDetailActivity.this) {
	    lastOperationTime = System.currentTimeMillis();
	}
	if (seekBar.getId() == R.id.seek_bar_process && mMediaPlayer != null) {
	    // Progress is in seconds: 83 seeks to 83000 ms.
	    mMediaPlayer.seekTo(seek_bar_process.getProgress() * 1000);
	}
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
	synchronized (VideoDetailActivity.this) {
	    lastOperationTime = System.currentTimeMillis();
	}
	// A finished tap on the video toggles the controller; returning true consumes every touch on
	// the surface.
	if (v.getId() == R.id.surface && event.getAction() == MotionEvent.ACTION_UP) {
	    if (media_controller_smaller.getVisibility() == View.INVISIBLE) {
		media_controller_smaller.setVisibility(View.VISIBLE);
	    } else {
		media_controller_smaller.setVisibility(View.INVISIBLE);
	    }
	}
	return true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder arg0) {
	// Before the URL arrives the handler starts playback itself; later, each recreated surface
	// starts it again.
	if (urlBackFlag) {
	    playVideo(STREAM_VIDEO);
	}
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder arg0) {
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
	Log.v(TAG, "onVideoSizeChanged called:");
	// A zero dimension is logged and ignored, so the size flag stays false and playback does not
	// start.
	if (width == 0 || height == 0) {
	    Log.e(TAG, "invalid video width(" + width + ") or height(" + height + ")");
	    return;
	}
	mIsVideoSizeKnown = true;
	mVideoWidth = width;
	mVideoHeight = height;
	// Starts here only when onPrepared has already run for this player.
	if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {

	    startVideoPlayback("onVideoSizeChanged");
	}
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
	Log.d(TAG, "onPrepared called");
	// The time, the seek bar range and the connectivity receiver (in place of an earlier one) are
	// set up on every prepare. Playback starts here only when the size is already known.
	mIsVideoReadyToBePlayed = true;
	if (mIsVideoReadyToBePlayed) {
	    tv_play_time.setText(converLongTimeToStr(lastPosition) + "/" + converLongTimeToStr(mMediaPlayer.getDuration()));
	    // The seek bar maximum is the duration in seconds.
	    seek_bar_process.setMax((int) (mMediaPlayer.getDuration() / 1000));
	    if (connectivityReceiver != null) {
		connectivityReceiver.unbind(this);
	    }
	    connectivityReceiver = new ConnectivityReceiver(this);
	    connectivityReceiver.bind(this);
	    if (mIsVideoSizeKnown) {
		startVideoPlayback("onPrepared");
	    }
	}
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
	// The stored position for this path goes back to 0, so the next play starts at the beginning.
	sp.edit().putLong(path, 0).commit();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
	// Shown in the buffering overlay together with the download rate.
	loadRateView.setText(percent + "%");
    }

    /**
     * Resets the size and ready flags first, so a start waits for fresh callbacks from the new
     * player. Exceptions are logged, not rethrown, and drop the player.
     */
    private void playVideo(Integer Media) {
	doCleanUp();
	try {
	    switch (Media) {
	    case STREAM_VIDEO:
		if (path == "") {
		    Toast.makeText(this, "", Toast.LENGTH_LONG).show();
		    return;
		}
		break;

	    default:
		break;
	    }
	    // The position saved by pauseAct under the same path, or 0.
	    lastPosition = sp.getLong(path, 0);
	    // Create a new media player in place of any earlier one and set the listeners
	    releaseMediaPlayer();
	    mMediaPlayer = new MediaPlayer(this);
	    // Segments are cached in the app's cache directory.
	    mMediaPlayer.setDataSegments(uris, this.getCacheDir().toString());
	    mMediaPlayer.setDisplay(holder);
	    mMediaPlayer.prepare();
	    mMediaPlayer.setScreenOnWhilePlaying(true);
	    mMediaPlayer.setOnBufferingUpdateListener(this);
	    mMediaPlayer.setOnCompletionListener(this);
	    mMediaPlayer.setOnPreparedListener(this);
	    mMediaPlayer.setOnInfoListener(this);
	    mMediaPlayer.setOnVideoSizeChangedListener(this);
	    mMediaPlayer.getMetadata();
	    // Resumes from the stored position; 0 starts at the beginning.
	    mMediaPlayer.seekTo(lastPosition);
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);

	} catch (Exception e) {
	    Log.e(TAG, "error: " + e.getMessage(), e);
	    releaseMediaPlayer();
	    Toast.makeText(this, "对不起，视频资源不存在！", Toast.LENGTH_SHORT).show();
	}
    }

    /**
     * Clears the field so that the null checks in the handlers skip the released player.
     */
    private void releaseMediaPlayer() {
	if (mMediaPlayer != null) {
	    mMediaPlayer.release();
	    mMediaPlayer = null;
	}
    }

    /**
     * Both flags must become true again, through onPrepared and onVideoSizeChanged, before
     * startVideoPlayback runs.
     */
    private void doCleanUp() {
	mVideoWidth = 0;
	mVideoHeight = 0;
	mIsVideoReadyToBePlayed = false;
	mIsVideoSizeKnown = false;
    }

    /**
     * Sizes the surface to the video's pixels; the argument is used only in the log.
     */
    private void startVideoPlayback(String flag) {
	Log.v(TAG, "startVideoPlayback " + flag);
	holder.setFixedSize(mVideoWidth, mVideoHeight);
	mMediaPlayer.start();
    }
    /**
     * Leaving the page always releases the player; the screen-on receiver and surfaceCreated build
     * a new one.
     */
    @Override
    public void onPause() {
	super.onPause();
	pauseAct();
    }

    /**
     * The position is saved only if the player was playing. A position equal to the duration is
     * not stored: paused at 120000 ms of 5400000, path maps to 120000. The player is then released
     * and its flags reset either way.
     */
    private void pauseAct() {
	if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
	    mMediaPlayer.pause();
	    lastPosition = mMediaPlayer.getCurrentPosition();
	    if (mMediaPlayer.getDuration() != lastPosition) {
		sp.edit().putLong(path, lastPosition).commit();
	    }
	}
	releaseMediaPlayer();
	doCleanUp();
    }
}
