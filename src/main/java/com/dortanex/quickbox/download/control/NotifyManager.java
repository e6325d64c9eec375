/*
 * Turns download events for movies, apps and new app versions into status-bar notifications,
 * acting as one shared observer for all three task types. A single lazily created instance
 * resolves the builder class and its setters once. getSystemNotification then drives that one
 * shared builder, or falls back to the older Notification constructor when the builder is
 * unavailable. Progress and success callbacks build a notification, pass it to
 * MyService.startForegroundCompat and post it under the same id, so each later post replaces the
 * earlier one for that download. State-change callbacks for movies and apps only reorder items in
 * two in-memory lists.
 */
package com.dortanex.quickbox.download.control;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.dortanex.quickbox.R;
import com.dortanex.quickbox.activity.IndexActivity;
import com.dortanex.quickbox.download.DownloadAppItem;
import com.dortanex.quickbox.download.DownloadAppTask;
import com.dortanex.quickbox.download.DownloadMovieItem;
import com.dortanex.quickbox.download.DownloadMovieTask;
import com.dortanex.quickbox.download.DownloadNewVersionTask;
import com.dortanex.quickbox.download.NewVersionItem;
import com.dortanex.quickbox.service.MyService;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Implementing all three observer interfaces lets any download task register this one instance.
 */
@SuppressLint({ "NewApi", "InlinedApi" })
public class NotifyManager implements DownloadMovieTask.DownloadMovieObserver,
	DownloadAppTask.DownloadAppObserver,
	DownloadNewVersionTask.DownloadNewVersionObserver {

    private Context mContext;
    private NotificationManager mNotiMgr;

    // Items are kept in the order of their latest state change, so the most recently changed one
    // is always last.
    private ArrayList<DownloadMovieItem> downloadMovieInfos = new ArrayList<DownloadMovieItem>();
    private ArrayList<DownloadAppItem> downloadAppInfos = new ArrayList<DownloadAppItem>();
    private static NotifyManager sInstance;
    // These are filled in the constructor; if lookup fails partway, mBuilder stays null and none
    // of them is ever invoked.
    private Method setSmallIcon, setLargeIcon, setTicker, setWhen, setOngoing,
	    setAutoCancel, setContentText, setContentInfo, setContentTitle,
	    setProgress, setContentIntent, getNotification;
    // One builder instance is shared by every notification, so a setter not called on a given call
    // keeps the value set by the previous call.
    private Object mBuilder;
    private Class classBuilder;

    // Resolution happens only on SDK 14 and above; below that, or on any exception, mBuilder
    // remains null and getSystemNotification takes the legacy path.
    private NotifyManager(Context context) {
	mContext = context;
	mNotiMgr = (NotificationManager) context
		.getSystemService(Context.NOTIFICATION_SERVICE);
	int currentApiVersion = android.os.Build.VERSION.SDK_INT;
	if (currentApiVersion >= 14) {
	    try {
		// Notification.Builder is looked up by reflection
		Class clz = Class.forName("android.app.Notification");
		Class[] st = clz.getDeclaredClasses();
		for (int i = 0; i < st.length; i++) {
		    // Picks the nested class whose name ends in $Builder; if several match, the last one
		    // wins.
		    if (st[i].getName().endsWith("$Builder")) {
			classBuilder = st[i];
		    }
		}
		if (classBuilder != null) {
		    setSmallIcon = classBuilder.getMethod("setSmallIcon",
			    new Class[] { int.class, int.class });
		    setLargeIcon = classBuilder.getMethod("setLargeIcon",
			    new Class[] { Bitmap.class });
		    setTicker = classBuilder.getMethod("setTicker",
			    new Class[] { CharSequence.class });
		    setWhen = classBuilder.getMethod("setWhen",
			    new Class[] { long.class });
		    setOngoing = classBuilder.getMethod("setOngoing",
			    new Class[] { boolean.class });
		    setAutoCancel = classBuilder.getMethod("setAutoCancel",
			    new Class[] { boolean.class });
		    setContentText = classBuilder.getMethod("setContentText",
			    new Class[] { CharSequence.class });
		    setContentInfo = classBuilder.getMethod("setContentInfo",
			    new Class[] { CharSequence.class });
		    setContentTitle = classBuilder.getMethod("setContentTitle",
			    new Class[] { CharSequence.class });
		    setProgress = classBuilder.getMethod("setProgress",
			    new Class[] { int.class, int.class, boolean.class });
		    setContentIntent = classBuilder.getMethod("setContentIntent",
			    new Class[] { PendingIntent.class });
		    getNotification = classBuilder.getMethod("getNotification",
			    new Class[] {});
		    // 生成实例
		    Constructor ctor = classBuilder
			    .getConstructor(new Class[] { Context.class });
		    // The builder is created last, after every setter has been resolved, so a non-null
		    // mBuilder means all method handles are set.
		    mBuilder = ctor.newInstance(new Object[] { mContext });
		}
	    } catch (Exception e) {
	    }

	}

    }

    // Synchronized lazy creation; the context passed on the first call is kept by the singleton
    // and later contexts are ignored.
    public static synchronized NotifyManager getInstance(Context context) {
	if (sInstance == null) {
	    sInstance = new NotifyManager(context);
	}
	return sInstance;
    }

    @Override
    public void onDownloadProgressed(DownloadMovieItem info, int percentage) {
	int smallIcon = R.drawable.ic_launcher;
	CharSequence tickerText = "快宝下载提示";
	CharSequence contentTitle = info.getMovieName() + "正在下载...";
	CharSequence contentInfo = percentage + "%";
	Intent intent = new Intent(mContext, IndexActivity.class);
	// Every notification uses request code 1 with FLAG_UPDATE_CURRENT, so they all share one
	// PendingIntent that opens IndexActivity.
	PendingIntent contentIntent = PendingIntent.getActivity(mContext, 1,
		intent, PendingIntent.FLAG_UPDATE_CURRENT);
	Notification n = getSystemNotification(smallIcon, BitmapFactory
		.decodeResource(mContext.getResources(),
			R.drawable.ic_launcher), percentage, tickerText, System
		.currentTimeMillis(), Notification.FLAG_AUTO_CANCEL, null,
		mContext, contentTitle, null, contentInfo, contentIntent);
	// The item's id, converted through its string form to an int, serves as both the foreground id
	// and the notification id; an id that is not a decimal integer makes Integer.valueOf throw.
	MyService.startForegroundCompat(Integer.valueOf(info.getId().toString()),
		n);
	mNotiMgr.notify(Integer.valueOf(info.getId().toString()), n);
    }

    // On the builder path this sets large icon, ticker, time, auto-cancel or ongoing (only for
    // those two exact flag values), text, info, title and click intent, then writes the small icon
    // straight into the result's icon field. Any reflective failure is swallowed and null is
    // returned. On the legacy path the delete intent is attached and the body shows content, or
    // contentInfo when content is null, which is what every caller here passes.
    public Notification getSystemNotification(int icon, Bitmap largeIcon,
	    int progress, CharSequence tickerText, long when, int flag,
	    PendingIntent deleteIntent, Context ctx, CharSequence title,
	    CharSequence content, CharSequence contentInfo,
	    PendingIntent contentIntent) {
	Notification n = null;
	if (android.os.Build.VERSION.SDK_INT >= 14 && mBuilder != null) {
	    try {
		setLargeIcon.invoke(mBuilder, new Object[] { largeIcon });
		setTicker.invoke(mBuilder, new Object[] { tickerText });
		setWhen.invoke(mBuilder, new Object[] { when });
		if (flag == Notification.FLAG_AUTO_CANCEL) {
		    setAutoCancel.invoke(mBuilder, new Object[] { true });
		} else if (flag == Notification.FLAG_ONGOING_EVENT) {
		    setOngoing.invoke(mBuilder, new Object[] { true });
		}

		setContentText.invoke(mBuilder, new Object[] { content });
		setContentInfo.invoke(mBuilder, new Object[] { contentInfo });
		setContentTitle.invoke(mBuilder, new Object[] { title });
		setContentIntent.invoke(mBuilder,
			new Object[] { contentIntent });
		n = (Notification) getNotification.invoke(mBuilder);
		n.icon = icon;
	    } catch (Exception e) {
	    }

	} else {
	    n = new Notification(icon, tickerText, when);
	    n.deleteIntent = deleteIntent;
	    n.setLatestEventInfo(ctx, title, content != null ? content
		    : contentInfo, contentIntent);

	}
	return n;
    }

    @Override
    public void onDownloadStateChanged(DownloadMovieItem inf,
	    Long currentSegementIndex, Long totalSegementCount) {
	DownloadMovieItem info = inf;
	synchronized (downloadMovieInfos) {
	    // An item already present is removed and re-added, which moves it to the end of the list.
	    if (!downloadMovieInfos.contains(info)) {
		downloadMovieInfos.add(info);
	    } else {
		downloadMovieInfos.remove(info);
		downloadMovieInfos.add(info);
	    }
	    // Drops one null entry, so a null item passed in is added and then removed again rather
	    // than kept.
	    downloadMovieInfos.remove(null);
	}
    }

    @Override
    public void onDownloadStateChanged(DownloadAppItem inf) {
	DownloadAppItem info = inf;
	synchronized (downloadAppInfos) {
	    if (!downloadAppInfos.contains(info)) {
		downloadAppInfos.add(info);
	    } else {
		downloadAppInfos.remove(info);
		downloadAppInfos.add(info);
	    }
	    downloadAppInfos.remove(null);
	}
    }

    @Override
    public void onDownloadProgressed(DownloadAppItem inf) {
	int smallIcon = R.drawable.ic_launcher;
	// The divisor is the count plus one, which keeps it non-zero when the count is 0; for example
	// 500 of 1000 gives 50000 / 1001 = 49, and 50 of 99 gives 5000 / 100 = 50.
	int percentage = (int) (inf.getCurrentProgress() * 100L / (inf
		.getProgressCount() + 1L));
	CharSequence tickerText = "快宝下载提示";
	CharSequence contentTitle = inf.getAppName() + "正在下载...";
	CharSequence contentInfo = percentage + "%";
	Intent intent = new Intent(mContext, IndexActivity.class);
	PendingIntent contentIntent = PendingIntent.getActivity(mContext, 1,
		intent, PendingIntent.FLAG_UPDATE_CURRENT);
	Notification n = getSystemNotification(smallIcon, BitmapFactory
		.decodeResource(mContext.getResources(),
			R.drawable.ic_launcher), percentage, tickerText, System
		.currentTimeMillis(), Notification.FLAG_AUTO_CANCEL, null,
		mContext, contentTitle, null, contentInfo, contentIntent);
	MyService
		.startForegroundCompat(Integer.valueOf(inf.getId().toString()), n);
	mNotiMgr.notify(Integer.valueOf(inf.getId().toString()), n);
    }

    // The segment arguments are ignored and the notification always reports 100%.
    @Override
    public void onDownloadSuccess(DownloadMovieItem dmi,
	    Long currentSegementIndex, Long totalSegementCount) {
	int smallIcon = R.drawable.ic_launcher;
	CharSequence tickerText = "快宝下载提示";
	CharSequence contentTitle = dmi.getMovieName() + "下载完成";
	CharSequence contentInfo = "100%";
	Intent intent = new Intent(mContext, IndexActivity.class);
	PendingIntent contentIntent = PendingIntent.getActivity(mContext, 1,
		intent, PendingIntent.FLAG_UPDATE_CURRENT);
	Notification n = getSystemNotification(smallIcon, BitmapFactory
		.decodeResource(mContext.getResources(),
			R.drawable.ic_launcher), 100, tickerText, System
		.currentTimeMillis(), Notification.FLAG_AUTO_CANCEL, null,
		mContext, contentTitle, null, contentInfo, contentIntent);
	MyService.startForegroundCompat(Integer.valueOf(dmi.getId().toString()),
		n);
	mNotiMgr.notify(Integer.valueOf(dmi.getId().toString()), n);
    }

    @Override
    public void onDownloadSuccess(DownloadAppItem item) {
	int smallIcon = R.drawable.ic_launcher;
	CharSequence tickerText = "快宝下载提示";
	CharSequence contentTitle = item.getAppName() + "下载完成";
	CharSequence contentInfo = "100%";
	Intent intent = new Intent(mContext, IndexActivity.class);
	PendingIntent contentIntent = PendingIntent.getActivity(mContext, 1,
		intent, PendingIntent.FLAG_UPDATE_CURRENT);
	Notification n = getSystemNotification(smallIcon, BitmapFactory
		.decodeResource(mContext.getResources(),
			R.drawable.ic_launcher), 100, tickerText, System
		.currentTimeMillis(), Notification.FLAG_AUTO_CANCEL, null,
		mContext, contentTitle, null, contentInfo, contentIntent);
	MyService.startForegroundCompat(Integer.valueOf(item.getId().toString()),
		n);
	mNotiMgr.notify(Integer.valueOf(item.getId().toString()), n);
    }

    // The start of a new-version download produces no notification.
    @Override
    public void onDownloadStateChanged(NewVersionItem nvi) {
    }

    @Override
    public void onDownloadProgressed(NewVersionItem nvi) {
	int smallIcon = R.drawable.ic_launcher;
	CharSequence tickerText = "快宝更新提示";
	CharSequence contentTitle = "快宝新版本正在下载...";
	CharSequence contentInfo = "";
	Intent intent = new Intent(mContext, IndexActivity.class);
	PendingIntent contentIntent = PendingIntent.getActivity(mContext, 1,
		intent, PendingIntent.FLAG_UPDATE_CURRENT);
	Notification n = getSystemNotification(smallIcon, BitmapFactory
		.decodeResource(mContext.getResources(),
			R.drawable.ic_launcher), 0, tickerText, System
		.currentTimeMillis(), Notification.FLAG_AUTO_CANCEL, null,
		mContext, contentTitle, null, contentInfo, contentIntent);
	// The fixed id 10001 is shared by the new-version progress and success notifications, so the
	// success one replaces the progress one; progress shows an empty info field because no
	// percentage is passed.
	MyService.startForegroundCompat(10001, n);
	mNotiMgr.notify(10001, n);
    }

    @Override
    public void onDownloadSuccess(NewVersionItem nvi) {
	int smallIcon = R.drawable.ic_launcher;
	CharSequence tickerText = "快宝更新提示";
	CharSequence contentTitle = "快宝最新版下载完成";
	CharSequence contentInfo = "100%";
	Intent intent = new Intent(mContext, IndexActivity.class);
	PendingIntent contentIntent = PendingIntent.getActivity(mContext, 1,
		intent, PendingIntent.FLAG_UPDATE_CURRENT);
	Notification n = getSystemNotification(smallIcon, BitmapFactory
		.decodeResource(mContext.getResources(),
			R.drawable.ic_launcher), 100, tickerText, System
		.currentTimeMillis(), Notification.FLAG_AUTO_CANCEL, null,
		mContext, contentTitle, null, contentInfo, contentIntent);
	MyService.startForegroundCompat(10001, n);
	mNotiMgr.notify(10001, n);
    }
}
