/*
 * Streams the app's playing movie in a Vitamio VideoView, showing a progress bar, buffer
 * percentage and download rate while buffering. It also remembers the playback position per URL in
 * shared preferences. onCreate seeks to the saved position and sends an open report; onDestroy
 * sends a close report with the play time in seconds. Both reports use the same uniq key, SERIAL +
 * "T" + startTime. onInfo pauses on buffering start and resumes on buffering end. Network changes
 * from ConnectivityReceiver ask before going on over 2G/3G.
 */
package com.dortanex.quickbox.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dortanex.quickbox.ConstantValue;
import com.dortanex.quickbox.R;
import com.dortanex.quickbox.download.DownloadMovieItem;
import com.dortanex.quickbox.engine.CountEngine;
import com.dortanex.quickbox.engine.impl.CountEngineImpl;
import com.dortanex.quickbox.receiver.ConnectivityReceiver;

import io.vov.vitamio.LibsChecker;
import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.widget.MediaController;
import io.vov.vitamio.widget.VideoView;

import java.util.HashMap;
import java.util.Map;

public class VideoBuffer extends BaseActivity implements MediaPlayer.OnInfoListener,// 播放器信息事件监听
		MediaPlayer.OnBufferingUpdateListener,// 更新网络缓冲
		ConnectivityReceiver.OnNetworkAvailableListener// 网络广播接收者

{
	TextView loadRateView, downloadRateView;
	ProgressBar pb;
	private VideoView mVideoView;
	private Uri uri;
	// 是否开启
	private boolean isStart;
	// 视频播放上次位置和缓存路径
	private long lastPosition = 0;
	private String path = "";
	// 广播接受者
	private ConnectivityReceiver connectivityReceiver;
	/**
	 * Lets onDestroy unbind only a receiver that onPrepared actually bound.
	 */
	private boolean connectivityBound;
	/**
	 * Written only by the first network callback.
	 */
	private ConnectivityReceiver.NetType currentNetType = ConnectivityReceiver.NetType.NET_NONE;
	// 序列号
	private static String SERIAL = "";
	// 开始播放时间和movie信息
	private long startTime;
	/**
	 * Taken from the app in onCreate; supplies the URL, the title for the controller and the
	 * movieId for the open report.
	 */
	private DownloadMovieItem playingMovie;
	private SharedPreferences sp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without the Vitamio libraries onCreate stops here: no video exists and startTime stays
		// 0, so onPause and onDestroy skip their work.
		if (!LibsChecker.checkVitamioLibs(this))
			return;
		setContentView(R.layout.videobuffer);
		playingMovie = app.getPlayingMovie();
		// 网络广播接收者
		connectivityReceiver = new ConnectivityReceiver(this);
		mVideoView = (VideoView) findViewById(R.id.buffer);
		// 加载条
		pb = (ProgressBar) this.findViewById(R.id.probar);
		// 网路下载速度
		downloadRateView = (TextView) this.findViewById(R.id.download_rate);
		// 下载状态
		loadRateView = (TextView) this.findViewById(R.id.load_rate);

		sp = getSharedPreferences(ConstantValue.CONFIG, Context.MODE_PRIVATE);
		// SERIAL is static, so every instance shares the last value read; it is empty when no
		// serial is saved.
		SERIAL = sp.getString(ConstantValue.CONFIG_SERIAL, "");

		if (playingMovie != null) {
			path = playingMovie.getDownloadUrl();
		}

		// With no URL only a toast is shown; no video is opened and no report is sent.
		if (TextUtils.isEmpty(path)) {
			Toast.makeText(
					VideoBuffer.this,
					R.string.text_server_busy,
					Toast.LENGTH_SHORT).show();
		

		} else {
			// Saved positions are keyed by the URL string itself, defaulting to 0.
			lastPosition = sp.getLong(path, 0);

			uri = Uri.parse(path);
			mVideoView.setVideoURI(uri);

			// 绑定控制器
			MediaController mc = new MediaController(this);
			mVideoView.setMediaController(mc);

			mVideoView.setVideoQuality(0);

			mVideoView.setVideoLayout(2, 0.0F);

			mVideoView.requestFocus();

			// 播放器信息处理事件监听
			mVideoView.setOnInfoListener(this);
			// 网络缓冲数据处理事件监听
			mVideoView.setOnBufferingUpdateListener(this);
			mVideoView.seekTo(lastPosition);

			// startTime is both part of the session key and the base of the reported duration.
			startTime = System.currentTimeMillis();
			// 计数
			openVideoCount();

			mVideoView
					.setOnPreparedListener(new io.vov.vitamio.MediaPlayer.OnPreparedListener() {

						@Override
						public void onPrepared(MediaPlayer mediaPlayer) {
							if (playingMovie != null) {
								if (mVideoView.getMediaController() != null) {
									mVideoView.getMediaController().setFileName(
											playingMovie.getMovieName());
									// The network receiver is bound only once the video is
									// prepared and a controller exists; onDestroy unbinds it.
									connectivityReceiver.bind(VideoBuffer.this);
									connectivityBound = true;
								}
							}
						}
					});
			mVideoView
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							// Resetting the saved position to 0 makes the next open of this URL
							// start from the beginning.
							sp.edit().putLong(path, 0).commit();
							VideoBuffer.this.finish();
						}
					});
		}

	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		switch (what) {
		case MediaPlayer.MEDIA_INFO_BUFFERING_START:
			if (mVideoView.isPlaying()) {
				mVideoView.pause();
				// isStart records that this listener did the pausing, so BUFFERING_END restarts
				// only playback it paused.
				isStart = true;
				pb.setVisibility(View.VISIBLE);
				downloadRateView.setVisibility(View.VISIBLE);
				loadRateView.setVisibility(View.VISIBLE);
			}
			break;
		case MediaPlayer.MEDIA_INFO_BUFFERING_END:
			if (isStart) {
				mVideoView.start();
				isStart = false;
				pb.setVisibility(View.GONE);
				downloadRateView.setVisibility(View.GONE);
				loadRateView.setVisibility(View.GONE);
			}
			break;
		case MediaPlayer.MEDIA_INFO_DOWNLOAD_RATE_CHANGED:
			// extra is multiplied by 1000, formatted as a byte size and shown per second.
			downloadRateView.setText(Formatter.formatFileSize(
					VideoBuffer.this, extra * 1000) + "/s  ");
			break;
		}
		// Returns true for every info code, including ones not handled.
		return true;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		loadRateView.setText(percent + "%");
	}

	@Override
	protected void onDestroy() {
		// Only a video that was opened sent the open report that this one closes.
		if (startTime != 0) {
			closeVideoCount();
		}
		if (connectivityBound) {
			connectivityReceiver.unbind(this);
		}
		if (mVideoView != null) {
			mVideoView.stopPlayback();
			mVideoView = null;
		}
		super.onDestroy();
	}

	@Override
	protected void setLayout() {
	}

	@Override
	protected void setListener() {
	}

	@Override
	protected void fillData() {
	}

	// VideoBuffer 开启影片统计
	private void openVideoCount() {
		new Thread() {
			public void run() {
				CountEngine countEngine = new CountEngineImpl();
				Map<String, String> map = new HashMap<String, String>();
				map.put("serial", SERIAL);
				// SERIAL "S1" with startTime 5000 gives uniq "S1T5000", the same key
				// closeVideoCount sends.
				map.put("uniq", SERIAL + "T" + startTime);
				if (playingMovie != null) {
					map.put("movieId", playingMovie.getId() + "");
				}
				countEngine.openOnlineVideo(map);
			};
		}.start();
	}

	// VideoBuffer 影片播放时间统计
	private void closeVideoCount() {
		new Thread() {
			public void run() {
				CountEngine countEngine = new CountEngineImpl();
				Map<String, String> map = new HashMap<String, String>();
				map.put("uniq", SERIAL + "T" + startTime);
				map.put(
						"duration",
						(System.currentTimeMillis() - startTime) / 1000L + "");
				countEngine.closeOnlineVideo(map);
			};
		}.start();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		if (mVideoView != null) {
			mVideoView.pause();
			// Position is read after pausing, so it is the spot playback stopped at.
			lastPosition = mVideoView.getCurrentPosition();
			// A position equal to the duration is not saved, so a finished video is not resumed at
			// its end; nor is one taken before the video is open, which knows no duration yet.
			if (mVideoView.getDuration() > 0 && mVideoView.getDuration() != lastPosition) {
				// commit writes synchronously before the activity pauses.
				sp.edit().putLong(path, lastPosition).commit();
			}
		}
		super.onPause();
	}

	@Override
	public void onNetworkChange(ConnectivityReceiver.NetType newNetType, boolean firstTime) {
		// On 2G/3G the video is paused until the user chooses: confirm goes on from the current
		// position, cancel closes the player.
		if (newNetType == ConnectivityReceiver.NetType.G3OR2) {
			// 暂停视频
			mVideoView.pause();
			// Not cancelable, so the user has to pick one of the two buttons.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("流量提醒")
					.setMessage("目前是3G/2G网络，确定要继续吗？")
					.setCancelable(false)
					.setPositiveButton(R.string.text_confirm,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Seeks to the current position, then restarts playback.
									mVideoView.seekTo(mVideoView
											.getCurrentPosition());
									mVideoView.start();
								}
							})
					.setNegativeButton(R.string.text_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							});
			builder.show();
		}
		// currentNetType is recorded only on the first callback; a later callback warns when its
		// new type is no network.
		if (firstTime) {
			currentNetType = newNetType;
		} else if (newNetType == ConnectivityReceiver.NetType.NET_NONE) {
			Toast.makeText(VideoBuffer.this, "无网络连接，请检查网络！",
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onNetworkUnavailable() {

	}
}
