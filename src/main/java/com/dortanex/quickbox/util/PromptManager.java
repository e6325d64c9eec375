/*
 * Keeps a single static dialog slot that both methods act on. Both touch UI, so call them on the
 * main thread. Pair each show with a close when the work ends, or the dialog stays up until the
 * next show replaces it.
 */
package com.dortanex.quickbox.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * One progress dialog for the whole app: showing a new one closes the one open.
 */
public class PromptManager {

	private static ProgressDialog dialog;

	/**
	 * A tab activity runs inside IndexActivity (an ActivityGroup) and has no window of its own to
	 * show a dialog on, so its parent shows it.
	 */
	public static void showProgressDialog(Context context, String message,
			boolean cancelable) {
		closeProgressDialog();
		if (context instanceof Activity && ((Activity) context).getParent() != null) {
			context = ((Activity) context).getParent();
		}
		dialog = new ProgressDialog(context);
		dialog.setMessage(message);
		dialog.setCancelable(cancelable);
		dialog.show();
	}

	/**
	 * Does nothing when no dialog is open.
	 */
	public static void closeProgressDialog() {
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// Cleared even when the dialog is already hidden, so no reference to an old dialog
			// stays behind.
			dialog = null;
		}
	}
}
