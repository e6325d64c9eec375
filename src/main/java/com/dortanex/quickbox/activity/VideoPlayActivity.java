/*
 * Plays the local file of the movie held by the application object in a Vitamio VideoView and
 * keeps its playback position in the download_movie table. Nothing is set up unless the Vitamio
 * library check passes; in that case mVideoView stays null and the resume and pause hooks return
 * early. onPause saves the position, onResume seeks back to it, and completion resets it to 0
 * before finishing. The database handle used by these saves is created in initViews.
 */
package com.dortanex.quickbox.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.widget.Toast;

import com.dortanex.quickbox.R;
import com.dortanex.quickbox.download.DownloadMovieItem;

import io.vov.vitamio.LibsChecker;
import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.widget.MediaController;
import io.vov.vitamio.widget.VideoView;

import net.tsz.afinal.FinalDBFrank;

public class VideoPlayActivity extends BaseActivity {
	private VideoView mVideoView;
	private String path = "";
	private DownloadMovieItem playingMovie;
	private FinalDBFrank db;
	/***************************** 声音亮度控制 *****************************/
	private AudioManager mAudioManager;
	/** 最大声音 */
	private int mMaxVolume;
	/** 当前声音 */
	private int mVolume = -1;
	/** 当前亮度 */
	private float mBrightness = -1f;
	private GestureDetector mGestureDetector;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// When the check fails, the content view is never set, so every later hook must tolerate a
		// null mVideoView.
		if (LibsChecker.checkVitamioLibs(this)) {
			setContentView(R.layout.activity_video_play);
			playingMovie = app.getPlayingMovie();
			mVideoView = (VideoView) findViewById(R.id.surface_view);
			mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			mMaxVolume = mAudioManager
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

			if (playingMovie != null) {
				path = playingMovie.getFilePath();
			}
			// With no playing movie or an empty file path, only a toast is shown and the video
			// view is left unconfigured.
			if (TextUtils.isEmpty(path)) {
				Toast.makeText(this, R.string.text_server_busy,
						Toast.LENGTH_SHORT).show();
			} else {
				// Specify the path to your video file
				mVideoView.setVideoPath(path);
				mVideoView.setVideoQuality(0);
				mVideoView.setVideoLayout(2, 0);
				mVideoView.setMediaController(new MediaController(this));
				// Get focus
				mVideoView.requestFocus();
				mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mediaPlayer) {
					}
				});
				mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						// Resetting to 0 and writing the row by its id makes the next playback
						// start from the beginning.
						playingMovie.setCurrentPosition(0);
						db.updateValuesByJavaBean("download_movie",
								"id=?",
								new String[] { playingMovie.getId() + "" },
								playingMovie);
						finish();
					}
				});
			}
		}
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

	@Override
	public void onResume() {
		super.onResume();
		// This is null when the library check failed or no movie was handed over; the same guard
		// appears in onPause.
		if (mVideoView == null || playingMovie == null) {
			return;
		}
		mVideoView.seekTo(playingMovie.getCurrentPosition());
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mVideoView == null || playingMovie == null) {
			return;
		}
		mVideoView.pause();
		// At the end position equals duration, so the 0 stored on completion is not overwritten
		// when finish() leads here. Before the video is open it knows no duration, and the stored
		// position stays. Otherwise the current position is stored so onResume can seek back to it.
		if (mVideoView.getDuration() > 0 && mVideoView.getDuration() != mVideoView.getCurrentPosition()) {
			playingMovie.setCurrentPosition(mVideoView.getCurrentPosition());
		}
		// The row is written even when the position was not updated, so the stored value is simply
		// saved again.
		db.updateValuesByJavaBean("download_movie", "id=?",
				new String[] { playingMovie.getId() + "" }, playingMovie);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void initViews() {
		super.initViews();
		// This handle backs the saves in onPause and onCompletion; both run only after this method
		// has set it.
		db = new FinalDBFrank(this, getDatabasePath("download.db")
				.getAbsolutePath());

	}

	// 屏幕方向改变时调用
	public void onConfigurationChanged(Configuration newConfig) {
		if (mVideoView != null) {
			mVideoView.setVideoLayout(1, 0);
		}
		super.onConfigurationChanged(newConfig);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Playback is stopped and the reference cleared, so no player outlives the activity.
		if (mVideoView != null) {
			mVideoView.stopPlayback();
			mVideoView = null;
		}
	}


}
