/*
 * Plays a movie with the Vitamio MediaPlayer, either from the local segment files of a downloaded
 * movie or from stream URLs joined by '#'. onCreate builds the segment list from the app's playing
 * movie and checks the first entry on a background thread. Playback is built only once both the
 * check result and surfaceCreated have arrived, whichever comes second. The player itself starts
 * only after both onPrepared and onVideoSizeChanged have reported. The position is kept in
 * SharedPreferences under the path: playVideo reads it back, onPause saves it and onCompletion
 * resets it. A one-second timer, touch gestures and a Handler on the UI thread drive the
 * controller bar, the seek position, the volume and the clock.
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
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dortanex.quickbox.ConstantValue;
import com.dortanex.quickbox.GlobalParams;
import com.dortanex.quickbox.R;
import com.dortanex.quickbox.download.DownloadMovieItem;
import com.dortanex.quickbox.engine.CountEngine;
import com.dortanex.quickbox.engine.impl.CountEngineImpl;
import com.dortanex.quickbox.net.NetUtil;
import com.dortanex.quickbox.receiver.ConnectivityReceiver;
import com.dortanex.quickbox.util.DensityUtil;

import io.vov.vitamio.LibsChecker;
import io.vov.vitamio.MediaPlayer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 在线播放
 */
public class VideoBufferMediaPlayer extends BaseActivity implements MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback, View.OnTouchListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnInfoListener, ConnectivityReceiver.OnNetworkAvailableListener, GestureDetector.OnGestureListener {
	/**
	 * Values of gesture_flag, set by the first onScroll of a gesture; 0 means no gesture is
	 * active.
	 */
	private static final int MODIFY_PROGRESS = 1;
	private static final int MODIFY_VOLUME = 2;
	/**
	 * Distances in dip, turned into pixels by DensityUtil, that one scroll delta must reach before
	 * a seek or volume step is applied.
	 */
	private static final float STEP_PROGRESS = 2.0F;
	private static final float STEP_VOLUME = 2.0F;
	private static final String TAG = "MediaPlayerDemo";
	/**
	 * Static and loaded from preferences in onCreate. It is sent with both count requests and
	 * joined with startTime to form their "uniq" key.
	 */
	private static String SERIAL = "";
	private int mVideoWidth;
	private int mVideoHeight;
	private MediaPlayer mMediaPlayer;
	private SurfaceView mPreview;
	private SurfaceHolder holder;
	/**
	 * For local video this is the file path; for streams it is the whole download string. It also
	 * serves as the SharedPreferences key for the resume position.
	 */
	private String path;
	/**
	 * Segment list given to setDataSegments. A local movie whose download URL has three '#' parts
	 * plays path0, path1 and path2; a single part plays path itself.
	 */
	private String[] uris;
	private LinearLayout media_controller;
	private ImageView iv_battery,iv_pause_play,iv_speaker;
	private TextView current_time,total_time,tv_beijing_time;
	private Button btn_back;
	private TextView tv_title;
	private SeekBar volume_seekbar,seek_bar_process;
	private AudioManager audiomanager;
	private  int maxVolume ;  
	private int currentVolume ; 
    private BroadcastReceiver screenOnReceiver;
    /**
     * Set when a stream starts buffering, so that the end of buffering knows to restart the
     * player.
     */
    private boolean isStart ;
    private ProgressBar pb ; 
    private TextView downloadRateView ;
    private TextView loadRateView ;
    /**
     * Resume position in milliseconds, read from preferences in playVideo and written back in
     * onPause.
     */
    private long lastPosition =0 ;
    private LinearLayout layout_volume;
    private SharedPreferences sp ;
    /**
     * Both this flag and surfaceCreatedExecuted must be true before playVideo runs; whichever
     * event sets the second one starts playback.
     */
    private boolean flag_url_ok ;
    private boolean surfaceCreatedExecuted ;
    /**
     * Written only on the first network callback.
     */
    private ConnectivityReceiver.NetType currentNetType = ConnectivityReceiver.NetType.NET_NONE ;
	private DownloadMovieItem playingMovie;
	/**
	 * Replaced in onCreate by the intent extra, which also defaults to local video.
	 */
	private int VIDEO_TYPE_FLAG = GlobalParams.LOCAL_VIDEO ;
	/**
	 * Set once in onCreate. Both count requests use it, the close request to work out the viewing
	 * duration.
	 */
	private long startTime ;
	
	
	@ViewInject(id = R.id.gesture_volume_layout)
	RelativeLayout gesture_volume_layout;
	@ViewInject(id = R.id.gesture_progress_layout)
	RelativeLayout gesture_progress_layout;
	@ViewInject(id = R.id.geture_tv_volume_percentage)
	TextView geture_tv_volume_percentage;
	@ViewInject(id = R.id.geture_tv_progress_time)
	TextView geture_tv_progress_time;
	@ViewInject(id = R.id.gesture_iv_player_volume)
	ImageView gesture_iv_player_volume;
	@ViewInject(id = R.id.gesture_iv_progress)
	ImageView gesture_iv_progress;
    /** 判断是否为第一次滑动*/ 
    private boolean firstScroll = false; 
    /**
     * 手势有关（1代表滑动进度条，2代表滑动音量，0代表不是手势）
     */
    private int gesture_flag = 0 ;
    /**
     * Seek target in milliseconds, built up while a horizontal gesture runs and applied on
     * ACTION_UP.
     */
    private long newPosition = 0 ;
	private ConnectivityReceiver connectivityReceiver;
	private GestureDetector gestureDetector;
	private BroadcastReceiver batteryReceiver;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// If the Vitamio libraries are not ready, onCreate returns before setting a layout, so no
		// views, timer or receivers exist.
		if (!LibsChecker.checkVitamioLibs(this)) {
			return;
		}
		
		setContentView(R.layout.activity_video_buffer_media_player);
		
		// May be null. Then path and uris stay null and no URL check or playback happens.
		playingMovie = app.getPlayingMovie();
		
		Intent intent = getIntent() ;
		VIDEO_TYPE_FLAG = intent.getIntExtra(GlobalParams.VIDEO_TYPE, GlobalParams.LOCAL_VIDEO) ;
		
		mPreview = (SurfaceView) findViewById(R.id.surface);
		media_controller = (LinearLayout) findViewById(R.id.media_controller);
		iv_battery = (ImageView) findViewById(R.id.iv_battery);
		iv_pause_play = (ImageView) findViewById(R.id.iv_pause_play);
		iv_speaker = (ImageView) findViewById(R.id.iv_speaker);
		btn_back = (Button) findViewById(R.id.btn_back);
		tv_title = (TextView) findViewById(R.id.tv_title);
		volume_seekbar = (SeekBar) findViewById(R.id.volume_seekbar);
		seek_bar_process = (SeekBar) findViewById(R.id.seek_bar_process);
		current_time = (TextView) findViewById(R.id.current_time);
		total_time = (TextView) findViewById(R.id.total_time);
		tv_beijing_time = (TextView) findViewById(R.id.tv_beijing_time);
		pb = (ProgressBar) findViewById(R.id.probar);  
		downloadRateView = (TextView) findViewById(R.id.download_rate);
		loadRateView = (TextView) findViewById(R.id.load_rate);
		layout_volume = (LinearLayout) findViewById(R.id.layout_volume);
		audiomanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		sp = getSharedPreferences(ConstantValue.CONFIG, MODE_PRIVATE) ;
		
		// An empty default is used when no serial has been stored.
		SERIAL = sp.getString(ConstantValue.CONFIG_SERIAL, "") ;
		startTime = System.currentTimeMillis() ;
		
		//初始化全局播放影片信息
		if(playingMovie!= null ){
			//设置播放地址
			if(VIDEO_TYPE_FLAG == GlobalParams.LOCAL_VIDEO){
				path = playingMovie.getFilePath();
				
				// The number of '#' parts sets the segment count even for local files, whose names
				// come from path rather than from these URLs.
				String[] playingUrl = playingMovie.getDownloadUrl().split("#") ;
				uris = new String[playingUrl.length];
				if(uris.length == 1){
					uris[0] = path ;
				}else{
					//分段视频
					for(int i = 0 ;i<uris.length;i++){
						uris[i] = path + i ;
					}
				}
				
				//设置标题
				tv_title.setText(delNullValue(playingMovie.getMovieName()));
			}
			else{
				// The stream path keeps its '#' separators, while uris holds the split parts.
				path = playingMovie.getDownloadUrl();
				uris = path.split("#") ;
				tv_title.setText(delNullValue(playingMovie.getMovieName()));
			}
			
			// An empty path stops onCreate here, before the listeners, timer, surface callback and
			// receivers are set up.
			if(TextUtils.isEmpty(path)){
				Toast.makeText(this, R.string.text_server_busy, Toast.LENGTH_SHORT).show();
				return ;
			}
		}
		
		// With no playing movie there is no URL; checkUrl then plays nothing.
		checkUrl(uris == null ? null : uris[0]);
		
		//设置监听器
		btn_back.setOnClickListener(this);
		// One activity listens to both seek bars; the handlers tell them apart by view id.
		seek_bar_process.setOnSeekBarChangeListener(this);
		volume_seekbar.setOnSeekBarChangeListener(this);
		iv_speaker.setOnClickListener(this);
		iv_pause_play.setOnClickListener(this);
		
		//设置音量条
        maxVolume = audiomanager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);// 获取最大音乐音量  
        currentVolume = audiomanager.getStreamVolume(AudioManager.STREAM_MUSIC);// 获取当前音乐音量  
        // The bar's maximum equals the stream's maximum, so one bar step is one volume index.
        volume_seekbar.setMax(maxVolume);
        volume_seekbar.setProgress(currentVolume);
        // Starts with the muted speaker icon when the volume is already zero.
        if(currentVolume ==0){
        	iv_speaker.setImageResource(R.drawable.tencent_speaker_off_drawable);
        }
		
        // Both times must be non-null before the timer starts, because the task subtracts from
        // them. The task and the touch handlers synchronize on the activity.
        lastOperationTime = lastMinute = System.currentTimeMillis();
        // A daemon Timer runs its task on a background thread. The task therefore only posts
        // messages, and the Handler does the view work.
        timer = new Timer(true);  
        task = new TimerTask(){  
            @Override  
            public void run(){
            	// lastOperationTime and lastMinute are written by the touch, click and seek
            	// handlers on the UI thread under the same lock.
            	synchronized (VideoBufferMediaPlayer.this) {
            		 long now = System.currentTimeMillis(); 
                     long delta = now - lastOperationTime;  
                     // If the last touch was at t, the bar is hidden at the first tick after
                     // t+6000; until then each tick refreshes the position.
                     if(delta > 6000){
                     	if(media_controller.getVisibility() == View.VISIBLE){
                     		handler.sendEmptyMessage(FLAG_CLOSE_MEDIA_CONTROLLER);
                     	}
                     }else{
                     	//现在播放时间
                    	 handler.sendEmptyMessage(FLAG_CURRENT_POSITION_CHANGE);
                     }
                     
                     //更新北京时间
                     long timeDelta = now - lastMinute ;
                     // The clock is refreshed only after more than 60000 ms have passed since the
                     // last refresh.
                     if(timeDelta >60000){
                     	handler.sendEmptyMessage(FLAG_BEIJING_TIME_CHANGE);
                     	lastMinute = System.currentTimeMillis() ;
                     }
				}
            }  
        };  
        //开始计时
        timer.scheduleAtFixedRate(task, 5*1000L, 1000L); 
		
		// Registering the callback means surfaceCreated later supplies the second condition for
		// playback.
		holder = mPreview.getHolder();
		holder.addCallback(this);
		holder.setFormat(PixelFormat.RGBA_8888);
		
		
		// The clock is set at once because the timer first refreshes it only after a minute.
		showBeijingTime();
		
        // A screen-on broadcast rebuilds the player; playVideo reloads the saved position, so
        // playback resumes where onPause left it.
        screenOnReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				//重新播放
				playVideo(VIDEO_TYPE_FLAG);
			}
		};
		
		  batteryReceiver  = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// Level percent is rawlevel*100/scale, so 45 of 50 gives 90 and the battery_80
				// icon. Missing extras leave it at -1, which shows battery_10.
				int rawlevel = intent.getIntExtra("level", -1);  
		        int scale = intent.getIntExtra("scale", -1);  
		        int status = intent.getIntExtra("status", 0);  
		        int level = -1;  
		        if (rawlevel >= 0 && scale > 0) {  
		            level = rawlevel * 100 / scale;  
		        }  
		        // Charging and full states use their own icons whatever the level.
		        switch (status) {  
		        case BatteryManager.BATTERY_STATUS_CHARGING:  
		        	iv_battery.setImageResource(R.drawable.battery_charging);
		            break;  
		        case BatteryManager.BATTERY_STATUS_UNKNOWN:  
		        case BatteryManager.BATTERY_STATUS_DISCHARGING:  
		        case BatteryManager.BATTERY_STATUS_NOT_CHARGING:  
		            if(level >= 100){
		            	iv_battery.setImageResource(R.drawable.battery_100);
		            }else if(level >= 80){
		            	iv_battery.setImageResource(R.drawable.battery_80);
		            }else if(level >= 50){
		            	iv_battery.setImageResource(R.drawable.battery_50);
		            }else if(level >= 20){
		            	iv_battery.setImageResource(R.drawable.battery_20);
		            }else{
		            	iv_battery.setImageResource(R.drawable.battery_10);
		            }
		            break;  
		        case BatteryManager.BATTERY_STATUS_FULL:  
		        	iv_battery.setImageResource(R.drawable.battery_full);
		            break;  
		        default:  
		            break;  
				}
			}
		};
		
		// Both receivers are registered here and unregistered in onDestroy.
		IntentFilter screenOnfilter = new IntentFilter();
		screenOnfilter.addAction(Intent.ACTION_SCREEN_ON);
		registerReceiver(screenOnReceiver, screenOnfilter);
		
		IntentFilter batteryFilter = new IntentFilter();
		batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(batteryReceiver, batteryFilter);
		
		//手势检测
		gestureDetector = new GestureDetector(this, this);
		// 为了使onLongPress能够触发，还需要调用长按使能的接口
		gestureDetector.setIsLongpressEnabled(true); 
		
		//触摸监听
		media_controller.setOnTouchListener(this);
		
		// The video surface and the controller bar both send their touches to onTouch, which tells
		// them apart by id.
		mPreview.setOnTouchListener(this);
		
		mPreview.setLongClickable(true);
		media_controller.setLongClickable(true);
	}

	
	/**
	 * Resets the size and ready flags first, so the new player must report both again before
	 * startVideoPlayback runs.
	 */
	private void playVideo(Integer Media) {
		doCleanUp();
		try {
			switch(Media)
			{
			case GlobalParams.LOCAL_VIDEO:
				if(TextUtils.isEmpty(path)){
					Toast.makeText(this, "无法播放", Toast.LENGTH_LONG).show();
					return ; 
				}
				
				break;
			case GlobalParams.STREAM_VIDEO:
				if(path == ""){
					Toast.makeText(this, "无法播放", Toast.LENGTH_LONG).show();
					return ;
				}
				break;
			}
			
			// Defaults to 0 when nothing is stored for this path.
			lastPosition = sp.getLong(path, 0) ;
			
			// playVideo can run again, for example on screen-on, so any earlier player is released
			// before a new one is made.
			releaseMediaPlayer();
			mMediaPlayer = new MediaPlayer(this);
			// The app cache directory is handed to Vitamio together with the segment list.
			mMediaPlayer.setDataSegments(uris, getCacheDir().toString());
			mMediaPlayer.setDisplay(holder);
			mMediaPlayer.prepare();
			mMediaPlayer.setScreenOnWhilePlaying(true);
			mMediaPlayer.setOnBufferingUpdateListener(this);
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.setOnInfoListener(this);
			mMediaPlayer.setOnVideoSizeChangedListener(this);
			mMediaPlayer.getMetadata();
			
			// Seeks to the saved position before playback starts.
			mMediaPlayer.seekTo(lastPosition);
			
			//开启计时
			openVideoCount();
			
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
		} catch (Exception e) { 
			Log.e(TAG, "error: " + e.getMessage(), e);
			Toast.makeText(VideoBufferMediaPlayer.this, "无法播放该视频!", Toast.LENGTH_LONG).show();
			releaseMediaPlayer();
			finish();
		} 
	}

	/**
	 * Percent buffered is shown only for streams.
	 */
	public void onBufferingUpdate(MediaPlayer arg0, int percent) {
		if(VIDEO_TYPE_FLAG == GlobalParams.STREAM_VIDEO){
			loadRateView.setText(""+percent+"%");
		}
	}

	public void onCompletion(MediaPlayer arg0) {
		Log.d(TAG, "onCompletion called");
		// Storing 0 makes the next opening of this path start from the beginning.
		sp.edit().putLong(path, 0).commit() ;
		finish();		
	}

	/**
	 * A zero width or height is ignored, so playback keeps waiting for a valid size.
	 */
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Log.v(TAG, "onVideoSizeChanged called:");
        if (width == 0 || height == 0) {
            Log.e(TAG, "invalid video width(" + width + ") or height(" + height + ")");
            return;
        }
        mIsVideoSizeKnown = true;
        mVideoWidth = width;
        mVideoHeight = height;
        // Starts only when onPrepared has also reported; otherwise onPrepared starts it.
        if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
            startVideoPlayback("onVideoSizeChanged");
        }
	
	}

	public void onPrepared(MediaPlayer mediaplayer) {
		Log.d(TAG, "onPrepared called");
		
		mIsVideoReadyToBePlayed = true;
        // Total time, the seek bar range and the connectivity receiver are set up on every
        // onPrepared. Playback starts here only when the size is already known; otherwise
        // onVideoSizeChanged starts it.
        if (mIsVideoReadyToBePlayed) {
    		
    		//设置视屏时间
    		total_time.setText(converLongTimeToStr(mMediaPlayer.getDuration()));
    		//设置进度条最大值
    		seek_bar_process.setMax((int) (mMediaPlayer.getDuration() / 1000));
    		//设置进度条进度
    		seek_bar_process.setProgress((int)lastPosition/1000);
    		
    		// Any earlier receiver is unbound before a new one is bound, so repeated prepares keep
    		// only one receiver sending onNetworkChange.
    		if(connectivityReceiver!=null){
    			connectivityReceiver.unbind(this);
    		}
    		connectivityReceiver = new ConnectivityReceiver(this);
    		connectivityReceiver.bind(this);

    		if (mIsVideoSizeKnown) {
    			startVideoPlayback("onPrepared");
    		}
        }
	}

	public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {
		Log.d(TAG, "surfaceChanged called:");
	}

	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		Log.d(TAG, "surfaceDestroyed called");
	}

	/**
	 * Marks the surface as ready; playback starts here only if the URL check has already
	 * succeeded.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "surfaceCreated called");
		surfaceCreatedExecuted = true ;
		if(flag_url_ok){
			playVideo(VIDEO_TYPE_FLAG);
		}
	}

	/**
	 * Pauses, saves the position and releases the player; only surfaceCreated or the screen-on
	 * receiver builds a new one.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if(mMediaPlayer!=null){
			mMediaPlayer.pause() ;
			lastPosition = mMediaPlayer.getCurrentPosition();
			// A position equal to the duration is not saved, so the stored value stays as it was.
			if(mMediaPlayer.getDuration() == lastPosition){
				;
			}
			else{
				sp.edit().putLong(path, lastPosition).commit() ;
			}
		}
		releaseMediaPlayer();
		doCleanUp();
	}

	/**
	 * The close-count request is sent only when the timer exists, and it reports the seconds since
	 * startTime.
	 */
	@Override
	protected void onDestroy() {
		if(timer!=null){
			timer.cancel(); 
			closeVideoCount();
		}
		if(task!=null){
			task.cancel(); 
		}
		if(screenOnReceiver!=null){
			unregisterReceiver(screenOnReceiver);
			screenOnReceiver = null;
		}
		if(batteryReceiver!=null){
			unregisterReceiver(batteryReceiver);
			batteryReceiver = null ;
		}
		if(connectivityReceiver!=null){
			connectivityReceiver.unbind(this);
			connectivityReceiver =null ;
		}
		releaseMediaPlayer();
		doCleanUp();
		super.onDestroy();
	}

	/**
	 * Setting the field to null lets the other handlers' null checks skip a released player.
	 */
	private void releaseMediaPlayer() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	/**
	 * Clears the flags that startVideoPlayback depends on.
	 */
	private void doCleanUp() {
		mVideoWidth = 0;
		mVideoHeight = 0;
		mIsVideoReadyToBePlayed = false;
		mIsVideoSizeKnown = false;
	}
	/**
	 * Both flags must be true before startVideoPlayback is called; doCleanUp resets them.
	 */
	private boolean mIsVideoSizeKnown = false;
	private boolean mIsVideoReadyToBePlayed = false;

	/**
	 * Fixes the surface to the reported video size, starts the player and hides the loading
	 * spinner.
	 */
	private void startVideoPlayback(String flag) {
		Log.v(TAG, "startVideoPlayback "+flag);
		holder.setFixedSize(mVideoWidth, mVideoHeight);
		mMediaPlayer.start();
		pb.setVisibility(View.INVISIBLE);
	}

	/**取得SD卡路径**/
	private String getSDPath(){ 
	       // Returns the external storage root when it is mounted, otherwise an empty string.
	       File sdDir = null; 
	       boolean sdCardExist = Environment.getExternalStorageState()   
	                           .equals(Environment.MEDIA_MOUNTED);   //判断sd卡是否存在 
	       if   (sdCardExist)   
	       {                               
	         sdDir = Environment.getExternalStorageDirectory();//获取跟目录 
	      }   
	       return sdDir != null ? sdDir.toString():"";  
    } 



	/**
	 * 隐藏控制条
	 */
	private  Timer timer;  
	private  TimerTask task; 
	/**
	 * Boxed times shared between the timer thread and the UI thread and guarded by the activity
	 * monitor.
	 */
	private Long lastOperationTime;
	private Long lastMinute;
	/**
	 * Message codes: the first three come from the timer task, and FLAG_URL_VALIDATION comes from
	 * checkUrl.
	 */
	private final int FLAG_CLOSE_MEDIA_CONTROLLER = 0 ;
	private final int FLAG_CURRENT_POSITION_CHANGE = 1 ;
	private final int FLAG_BEIJING_TIME_CHANGE = 2 ;
	private final int FLAG_URL_VALIDATION = 3 ;
	/**
	 * A Handler created with no arguments is bound to the looper of the thread that builds the
	 * activity, so handleMessage runs on the UI thread.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			int flag = msg.what ;
			switch (flag) {
			case FLAG_CLOSE_MEDIA_CONTROLLER:
				if(media_controller.getVisibility() == View.VISIBLE){
					media_controller.setVisibility(View.INVISIBLE);
				}
				break;
			case FLAG_CURRENT_POSITION_CHANGE:
				// The position is refreshed only while the bar is visible and a player exists.
				if(media_controller.getVisibility() == View.VISIBLE && mMediaPlayer != null){
					//滑动条
					current_time.setText(converLongTimeToStr(mMediaPlayer.getCurrentPosition()));
					seek_bar_process.setProgress((int) (mMediaPlayer.getCurrentPosition()/1000));
				}
				break;
			case FLAG_BEIJING_TIME_CHANGE:
				if(media_controller.getVisibility() == View.VISIBLE){
					// Formats the local device time as 24-hour hours and minutes.
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
					Date now  = new Date(System.currentTimeMillis());
					
					tv_beijing_time.setText(simpleDateFormat.format(now)); 
				}
				break;
			case FLAG_URL_VALIDATION:
				// msg.obj carries the Boolean result from checkUrl.
				flag_url_ok = (Boolean) msg.obj ;
				if(flag_url_ok){
					//检测地址可用再播放
					if(surfaceCreatedExecuted){
						playVideo(VIDEO_TYPE_FLAG);
					}
				}else{
					// A failed check closes the player screen.
					Toast.makeText(VideoBufferMediaPlayer.this, "无法播放该视频!", Toast.LENGTH_LONG).show();
					//释放资源
					releaseMediaPlayer();
					doCleanUp();
					//返回
					finish();
				}
				break;
			}
		};
	};

	//触摸监听
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		//交给手势检测器处理
		boolean consume = true;
		// Events other than ACTION_UP go to the GestureDetector. ACTION_UP is handled here: it
		// counts as user activity, toggles the bar and applies any pending seek.
		if(event.getAction() != MotionEvent.ACTION_UP  ){
			consume = gestureDetector.onTouchEvent(event);
		}
		else{
			synchronized (VideoBufferMediaPlayer.this) {
				lastOperationTime = System.currentTimeMillis();
			}
			
			// A tap on the bar hides it; a tap on the video shows it, hides the volume panel and
			// refreshes the clock.
			if(v.getId() == R.id.media_controller ){
				media_controller.setVisibility(View.INVISIBLE);
			}else if(v.getId() == R.id.surface ){
				media_controller.setVisibility(View.VISIBLE);
				layout_volume.setVisibility(View.INVISIBLE);
				showBeijingTime();
			}
			
			//手势弄完时，执行
			if(gesture_flag == MODIFY_PROGRESS){
				//进度条
				if(mMediaPlayer != null){
					// Seeks to the gesture's target; the bar takes seconds, so 93000 ms becomes
					// 93.
					mMediaPlayer.seekTo(newPosition);
					seek_bar_process.setProgress((int) newPosition / 1000);
				}
			}
			// Clears the gesture state and hides both gesture overlays, whatever kind of gesture
			// ended.
			gesture_flag = 0 ;
			gesture_volume_layout.setVisibility(View.INVISIBLE);
			gesture_progress_layout.setVisibility(View.INVISIBLE);
		}
		return consume ;
	}
	
	
	//显示北京时间
	private void showBeijingTime(){
		// Uses the device's default time zone.
		Date now  = new Date();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
		tv_beijing_time.setText(simpleDateFormat.format(now));
	}

	//单击监听
	@Override
	public void onClick(View v) {
		// Flipping the icon before pause or start keeps it showing the action the next tap will
		// take.
		switch (v.getId()) {
		case R.id.iv_pause_play:			
			if(mMediaPlayer != null ){
				if(mMediaPlayer.isPlaying()){
					iv_pause_play.setImageResource(R.drawable.tencent_controller_play_drawable);
					mMediaPlayer.pause();
				}else{
					iv_pause_play.setImageResource(R.drawable.tencent_controller_pause_drawable);
					mMediaPlayer.start();
				}
			}
			break;
		
		case R.id.btn_back:
			finish();
			break;
		case R.id.iv_speaker:
			
			if(layout_volume.getVisibility() == View.VISIBLE){
				layout_volume.setVisibility(View.INVISIBLE);
			}else{
				layout_volume.setVisibility(View.VISIBLE);
			}
			break;
		}
		
		// Every click, even on an unknown id, restarts the six-second hide countdown.
		synchronized (VideoBufferMediaPlayer.this) {
			lastOperationTime = System.currentTimeMillis();
		}
	}


	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

		// Only user drags change the stream volume. Programmatic setProgress calls from the volume
		// gesture land here too and just refresh the speaker icon.
		if(seekBar.getId() == R.id.volume_seekbar ){
			 if( fromUser){
				 audiomanager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
			 }
			 currentVolume = audiomanager.getStreamVolume(AudioManager.STREAM_MUSIC);
			 if(currentVolume ==0){
				 iv_speaker.setImageResource(R.drawable.tencent_speaker_off_drawable);
			 }else{
				 iv_speaker.setImageResource(R.drawable.tencent_speaker_on_drawable);
			 }
		}
	}
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	
	}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Releasing either bar restarts the hide countdown.
		synchronized (VideoBufferMediaPlayer.this) {
			lastOperationTime = System.currentTimeMillis();
		}
		
		//拖动滑动条
		if(seekBar.getId() == R.id.seek_bar_process && mMediaPlayer != null){
			  // Progress is in seconds, so 90 seeks to 90000 ms.
			  mMediaPlayer.seekTo(seek_bar_process.getProgress() * 1000);
		}
	}


	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		
		// Info events are acted on only for streams, and every event is reported as handled.
		if(VIDEO_TYPE_FLAG == GlobalParams.STREAM_VIDEO)
		{
			switch (what) {
			// While buffering, playback is paused, the play button is disabled and the spinner and
			// rate views are shown.
			case MediaPlayer.MEDIA_INFO_BUFFERING_START: 
				if (mMediaPlayer != null && mMediaPlayer.isPlaying()) 
				{ 
					mMediaPlayer.pause(); 
				} 
				iv_pause_play.setImageResource(R.drawable.tencent_controller_play_drawable);
				iv_pause_play.setClickable(false);
				isStart = true ;
				pb.setVisibility(View.VISIBLE);
				// 设置显示网速控件可见
				downloadRateView.setVisibility(View.VISIBLE);
				loadRateView.setVisibility(View.VISIBLE);
				break; 
	
			// Restarts only if a buffering start was seen first.
			case MediaPlayer.MEDIA_INFO_BUFFERING_END: 
				if(isStart){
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
				downloadRateView.setText( Formatter.formatFileSize(VideoBufferMediaPlayer.this, extra * 1000)+"/s  ");
				break;
			} 
		}
		
		return true;
	}

	/**
	 * Runs on a new thread and posts the result as FLAG_URL_VALIDATION. An empty URL posts
	 * nothing, so playback never starts and the activity stays open.
	 */
	private void checkUrl(final String url){
		new Thread(){
			@Override
			public void run() {
				if(TextUtils.isEmpty(url)){
					return ;
				}
				Message msg = Message.obtain() ;
				if(VIDEO_TYPE_FLAG == GlobalParams.STREAM_VIDEO){
					// For streams the result comes from NetUtil.isUrlExisting; for local video it
					// is true whenever the entry is not empty.
					msg.obj = NetUtil.isUrlExisting(url);
				}
				else if(VIDEO_TYPE_FLAG == GlobalParams.LOCAL_VIDEO){
					if(TextUtils.isEmpty(url)){
						msg.obj = false ;
					}else{
						msg.obj = true ;
					}
				}
				
				msg.what = FLAG_URL_VALIDATION ;
				handler.sendMessage(msg);
			};
		}.start();
	}
	
	/**
	 * Empty implementations of BaseActivity hooks; setup is done in onCreate.
	 */
	@Override
	protected void setLayout() {
		
	}
	@Override
	protected void setListener() {
		
	}
	@Override
	protected void fillData() {
	
	}

	/**
	 * Sends serial, uniq and, if known, the movie id on a background thread. For serial S and
	 * startTime 1000, uniq is "ST1000".
	 */
	private void openVideoCount(){
		new Thread(){
			@Override
			public void run() {
				CountEngine countEngine = new CountEngineImpl() ;
				Map<String, String> map = new HashMap<String, String>() ;
				map.put("serial", SERIAL) ;
				map.put("uniq", SERIAL+"T"+startTime) ;
				if(playingMovie != null){
					map.put("movieId", ""+playingMovie.getId()) ;
				}
				countEngine.openOnlineVideo(map);
			}
		}.start();
	}
	
	/**
	 * Duration is in whole seconds: 125400 ms after startTime sends "125".
	 */
	private void closeVideoCount(){
		new Thread(){
			@Override
			public void run() {
				CountEngine countEngine = new CountEngineImpl() ;
				Map<String, String> map = new HashMap<String, String>() ;
				map.put("uniq", SERIAL+"T"+startTime) ;
				map.put("duration", (System.currentTimeMillis() - startTime)/1000 + "");
				countEngine.closeOnlineVideo(map);
			}
		}.start();
	}


	@Override
	public void onNetworkChange(ConnectivityReceiver.NetType newNetType, boolean firstTime) { 
		// On a 2G/3G network, type 5 playback pauses and asks the user. Confirm goes on from the
		// current position, and cancel closes the player. A player released in onPause has nothing to ask about.
		if(newNetType == ConnectivityReceiver.NetType.G3OR2 && VIDEO_TYPE_FLAG == GlobalParams.STREAM_VIDEO && mMediaPlayer != null){
			mMediaPlayer.pause() ;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The dialog cannot be cancelled, so the user must either continue or leave.
			builder.setTitle("流量提醒").setMessage("目前是3G/2G网络，确定要继续吗？").setCancelable(false).setPositiveButton(R.string.text_confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Seeks to the current position before restarting the paused player.
					mMediaPlayer.seekTo(mMediaPlayer.getCurrentPosition());
					mMediaPlayer.start();
				}
			}).setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish() ;
				}
			});
			builder.show() ;	
		}
		
		// Only the first callback stores the network type. A later callback warns when its new
		// type is no network.
		if(firstTime){
			
			// Stored here and not read again in the code shown.
			currentNetType = newNetType ;
		}else{
			if(newNetType == ConnectivityReceiver.NetType.NET_NONE){
				Toast.makeText(this, "无网络连接，请检查网络！", Toast.LENGTH_SHORT).show();
			}
		}
	}


	@Override
	public void onNetworkUnavailable() {
		
	}	
	
	//============================手势============================

	@Override
	public boolean onDown(MotionEvent e) {
		// Marks a new gesture, so the first onScroll picks its direction. Returning true lets the
		// detector go on receiving the moves.
		firstScroll = true ;  
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Taps are reported as handled; showing and hiding the bar happens on ACTION_UP in
		// onTouch.
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// The direction is fixed by the first scroll event of a gesture; later events follow
		// gesture_flag even if the finger turns.
		if(firstScroll){  
			
			//横向手势范围，大于竖向手势范围时，进度手势
			if(Math.abs(distanceX) >= Math.abs(distanceY)){
				//为进度条手势
				gesture_volume_layout.setVisibility(View.INVISIBLE);
				gesture_progress_layout.setVisibility(View.VISIBLE);
				
				// The seek gesture starts from the player's current position.
				gesture_flag = MODIFY_PROGRESS ;
				if(mMediaPlayer != null){
					newPosition = mMediaPlayer.getCurrentPosition();
				}
			}else{
				//为音量手势
				gesture_volume_layout.setVisibility(View.VISIBLE);
				gesture_progress_layout.setVisibility(View.INVISIBLE);
				gesture_flag = MODIFY_VOLUME ;
			}
		}
		
		
		if(gesture_flag == MODIFY_PROGRESS){
			// A positive distanceX means the finger moved left, so a leftward drag rewinds and a
			// rightward drag fast-forwards.
			if(Math.abs(distanceX) > Math.abs(distanceY)){
				//滑动时，快进或快退
				if(distanceX >= DensityUtil.dip2px(this, STEP_PROGRESS)){
					//快退
					gesture_iv_progress.setImageResource(R.drawable.souhu_player_backward);
					if(mMediaPlayer != null){
						// Rewinding steps back 3000 ms but never below 3000 ms: up to 6000 it
						// stops at 3000, and a position already under 3000 stays.
						if(newPosition > 6000){
							newPosition -= 3000;
						}else{
							newPosition = Math.min(newPosition, 3000) ;
						}
					}
				}else if(distanceX <= -DensityUtil.dip2px(this, STEP_PROGRESS)){
					//快进
					gesture_iv_progress.setImageResource(R.drawable.souhu_player_forward);
					if(mMediaPlayer != null){
						// With a 60000 ms duration, each step adds 3000 while the target is below
						// 44000; from there the target jumps to 50000.
						if(newPosition < mMediaPlayer.getDuration() - 16000){
							newPosition += 3000;
						}else{
							newPosition = mMediaPlayer.getDuration() - 10000 ;
						}
					}
				}
			}
			// Shows the pending target and the total while dragging; nothing is sought until
			// ACTION_UP.
			if(mMediaPlayer != null){
				geture_tv_progress_time.setText(converLongTimeToStr(newPosition)+"/"+converLongTimeToStr(mMediaPlayer.getDuration()));
			}
		}else if(gesture_flag == MODIFY_VOLUME){
			//更新音量
			currentVolume = audiomanager.getStreamVolume(AudioManager.STREAM_MUSIC) ;
			//滑动范围为竖向
			if(Math.abs(distanceY) > Math.abs(distanceX)){
				// A positive distanceY means the finger moved up, which raises the volume one
				// index, capped at maxVolume.
				if(distanceY >= DensityUtil.dip2px(this, STEP_VOLUME)){
					//往上滑动,增加音量
					if(currentVolume < maxVolume ){
						currentVolume ++ ;
					}
					gesture_iv_player_volume.setImageResource(R.drawable.souhu_player_volume);
				}
				else if(distanceY <= -DensityUtil.dip2px(this, STEP_VOLUME)){
					if(currentVolume > 0 ){
						currentVolume -- ;
						if(currentVolume == 0){
							gesture_iv_player_volume.setImageResource(R.drawable.souhu_player_silence);
						}
					}
				}
				// Integer percent of the maximum: volume 7 of 15 shows 46%.
				int percentage = (currentVolume*100)/maxVolume ;
				geture_tv_volume_percentage.setText(percentage+"%");
				// Writes the new volume; moving the bar then calls onProgressChanged, which
				// updates the speaker icon.
				audiomanager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
				//更新音量条
				volume_seekbar.setProgress(currentVolume);
			}	
		}
		// Stays false until the next onDown starts a new gesture.
		firstScroll = false ;
		return true; 
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
	
		// Flings are not consumed; seeking and volume come only from onScroll.
		return false;
	}	
}
