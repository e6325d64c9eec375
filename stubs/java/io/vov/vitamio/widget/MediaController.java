// Stand-in for Vitamio's io.vov.vitamio.widget.MediaController: the players only create one,
// hand it to a VideoView and set the title shown on it. It draws nothing.
package io.vov.vitamio.widget;

import android.content.Context;

/**
 * Unlike Vitamio's MediaController, which is a FrameLayout with playback controls, this class is
 * not a view.
 */
public class MediaController {

	public MediaController(Context context) {
	}

	public void setFileName(String name) {
	}
}
