/*
 * Downloads a new app version, passes the download's lifecycle events to registered observers,
 * then opens the downloaded APK for installation. Constructing the task registers the
 * NotifyManager singleton and starts the download at once, so callers need no further call. The
 * inner callback receives start, progress, success and failure events from the HTTP layer and
 * forwards each to every observer. On success, or on a failure whose message contains 416, it
 * launches the installer.
 */
package com.dortanex.quickbox.download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.dortanex.quickbox.download.control.NotifyManager;

import java.io.File;
import java.util.ArrayList;

import net.tsz.afinal.http.AjaxCallBack;

public class DownloadNewVersionTask {

    private Context mContext;

    /**
     * Register and unregister lock on this list and skip duplicates, so an observer is held at
     * most once.
     */
    private ArrayList<DownloadNewVersionObserver> mObservers = new ArrayList<DownloadNewVersionObserver>();

    private NewVersionItem down;

    public DownloadNewVersionTask(Context context, NewVersionItem down) {
	mContext = context;
	this.down = down;
	// Registration comes before the download starts, so the notification observer is in place for
	// the first callback.
	registerObserver(NotifyManager.getInstance(context));
	gotoDownload(down);
    }

    public void gotoDownload(NewVersionItem down) {
	String url = down.getUrl();
	String path = down.getPath();
	DownloadFile df = new DownloadFile();
	// The value returned by startDownloadFileByUrl is stored on the item, and the callback is
	// built with the same item so the 416 branch can read its path.
	down.setDownloadFile(df.startDownloadFileByUrl(url, path,
		new DownloadNewVersionCallback(down)));
    }

    public void registerObserver(DownloadNewVersionObserver o) {
	synchronized (mObservers) {
	    if (!mObservers.contains(o)) {
		mObservers.add(o);
	    }
	}
    }

    public void unRegisterObserver(DownloadNewVersionObserver o) {
	synchronized (mObservers) {
	    if (mObservers.contains(o)) {
		mObservers.remove(o);
	    }
	}
    }

    public class DownloadNewVersionCallback extends AjaxCallBack<File> {
	/**
	 * Only this item's path is read, in the 416 branch; observers are always passed the task's
	 * down field instead.
	 */
	private NewVersionItem nvi;

	@Override
	public void onFailure(Throwable t, String strMsg) {
	    // HTTP 416: the file is already fully downloaded
	    if (!TextUtils.isEmpty(strMsg) && strMsg.contains("416")) {
		if (mObservers != null && mObservers.size() > 0) {
		    for (int j = 0; j < mObservers.size(); j++) {
			DownloadNewVersionObserver o = mObservers.get(j);
			if (o != null) {
			    o.onDownloadSuccess(down);
			}
		    }
		}
		File f = new File(nvi.getPath());
		if (f.exists()) {
		    installApk(f);
		}
	    }
	    super.onFailure(t, strMsg);
	}

	public DownloadNewVersionCallback(NewVersionItem nvi) {
	    this.nvi = nvi;
	}

	@Override
	public void onLoading(long count, long current) {
	    super.onLoading(count, current);
	    if (mObservers != null && mObservers.size() > 0) {
		for (int i = 0; i < mObservers.size(); i++) {
		    DownloadNewVersionObserver o = mObservers.get(i);
		    if (o != null) {
			o.onDownloadProgressed(down);
		    }
		}
	    } else {
		return;
	    }
	}

	@Override
	public void onSuccess(File f) {
	    super.onSuccess(f);
	    if (mObservers != null && mObservers.size() > 0) {
		for (int j = 0; j < mObservers.size(); j++) {
		    DownloadNewVersionObserver o = mObservers.get(j);
		    if (o != null) {
			o.onDownloadSuccess(down);
		    }
		}
	    }
	    // Observers hear of success before the installer is launched with the file the HTTP layer
	    // handed back.
	    installApk(f);
	}

	@Override
	public void onStart() {
	    super.onStart();
	    if (mObservers != null && mObservers.size() > 0) {
		for (int i = 0; i < mObservers.size(); i++) {
		    DownloadNewVersionObserver dmo = mObservers.get(i);
		    dmo.onDownloadStateChanged(down);
		}
	    } else {
		return;
	    }
	}

    }

    public interface DownloadNewVersionObserver {

	public abstract void onDownloadStateChanged(NewVersionItem nvi);

	public abstract void onDownloadProgressed(NewVersionItem nvi);

	public abstract void onDownloadSuccess(NewVersionItem nvi);

    }

    /**
     * A view intent typed as an Android package archive hands the file to the system's package
     * installer.
     */
    protected void installApk(File file) {
	Intent intent = new Intent();
	intent.setAction(Intent.ACTION_VIEW);
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.setDataAndType(Uri.fromFile(file),
		"application/vnd.android.package-archive");
	mContext.startActivity(intent);
    }

}
