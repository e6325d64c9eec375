// Stand-in for Vitamio's io.vov.vitamio.widget.VideoView, written from its callers (VideoBuffer,
// VideoPlayActivity): a SurfaceView, inflatable from XML, that plays a path or URI through the
// stand-in io.vov.vitamio.MediaPlayer (which opens the source and reports; it decodes nothing).
// setVideoPath/setVideoURI open the source at once (prepareAsync, no surface needed); a seekTo
// before that is kept and applied when prepared. Playback starts by itself once prepared (the
// callers never call start()), unless pause() came first. Listeners may be set before or after
// the source; each event goes to the listener set at the time it happens.
package io.vov.vitamio.widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceView;

import io.vov.vitamio.MediaPlayer;

public class VideoView extends SurfaceView {

	private MediaPlayer player;
	private MediaController mediaController;
	private boolean prepared;
	private boolean wantPlay;
	private long pendingSeek;

	private MediaPlayer.OnPreparedListener preparedListener;
	private MediaPlayer.OnCompletionListener completionListener;
	private MediaPlayer.OnInfoListener infoListener;
	private MediaPlayer.OnBufferingUpdateListener bufferingListener;

	public VideoView(Context context) {
		super(context);
	}

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setVideoPath(String path) {
		open(path);
	}

	public void setVideoURI(Uri uri) {
		open(uri == null ? null : uri.toString());
	}

	private void open(String source) {
		stopPlayback();
		wantPlay = true;
		final MediaPlayer mp = new MediaPlayer(getContext());
		player = mp;
		mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer p) {
				if (p != player) {
					return;
				}
				prepared = true;
				p.seekTo(pendingSeek);
				if (wantPlay) {
					p.start();
				}
				if (preparedListener != null) {
					preparedListener.onPrepared(p);
				}
			}
		});
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer p) {
				if (p == player && completionListener != null) {
					completionListener.onCompletion(p);
				}
			}
		});
		mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
			public boolean onInfo(MediaPlayer p, int what, int extra) {
				return p == player && infoListener != null && infoListener.onInfo(p, what, extra);
			}
		});
		mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			public void onBufferingUpdate(MediaPlayer p, int percent) {
				if (p == player && bufferingListener != null) {
					bufferingListener.onBufferingUpdate(p, percent);
				}
			}
		});
		mp.setDataSource(source);
		mp.prepareAsync();
	}

	/**
	 * The controller is only stored here; Vitamio's VideoView also hands itself to the controller
	 * and anchors it to the view so the controls can show.
	 */
	public void setMediaController(MediaController controller) {
		mediaController = controller;
	}

	public MediaController getMediaController() {
		return mediaController;
	}

	/** Does nothing; the stand-in has one quality. */
	public void setVideoQuality(int quality) {
	}

	/** Does nothing; the stand-in draws nothing. */
	public void setVideoLayout(int layout, float aspectRatio) {
	}

	public void start() {
		wantPlay = true;
		if (prepared) {
			player.start();
		}
	}

	public void pause() {
		wantPlay = false;
		if (prepared) {
			player.pause();
		}
	}

	public void seekTo(long msec) {
		if (prepared) {
			player.seekTo(msec);
		} else {
			pendingSeek = Math.max(0, msec);
		}
	}

	public boolean isPlaying() {
		return prepared && player.isPlaying();
	}

	/** Position in ms; before the source is open, the position a seekTo asked for. */
	public long getCurrentPosition() {
		// Vitamio's VideoView returns 0 here before the player is prepared, not the position a
		// seek asked for.
		return prepared ? player.getCurrentPosition() : pendingSeek;
	}

	/** Duration in ms, 0 until the source is open. */
	public long getDuration() {
		return prepared ? player.getDuration() : 0;
	}

	public void stopPlayback() {
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
		pendingSeek = 0;
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		preparedListener = l;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
		completionListener = l;
	}

	public void setOnInfoListener(MediaPlayer.OnInfoListener l) {
		infoListener = l;
	}

	public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l) {
		bufferingListener = l;
	}
}
