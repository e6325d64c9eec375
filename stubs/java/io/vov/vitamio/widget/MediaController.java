// Stand-in for Vitamio's io.vov.vitamio.widget.MediaController: the players only create one,
// hand it to a VideoView and set the title shown on it. It keeps the title; it draws nothing.
package io.vov.vitamio.widget;

import android.content.Context;

public class MediaController {

	private final Context context;
	private String fileName;

	public MediaController(Context context) {
		this.context = context;
	}

	public void setFileName(String name) {
		fileName = name;
	}

	public String getFileName() {
		return fileName;
	}

	public Context getContext() {
		return context;
	}
}
