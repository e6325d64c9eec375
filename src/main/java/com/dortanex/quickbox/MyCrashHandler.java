/*
 * Turns an uncaught exception into a plain-text report on external storage, then passes it on to
 * the handler that was in place before. getInstance hands out one shared instance. init stores the
 * Context and remembers the current thread's handler, and it must run before any crash reaches
 * uncaughtException, because saveLog reads package details through that Context. The report is
 * built in memory first and then written in one go.
 */
package com.dortanex.quickbox;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes the report of an uncaught exception to &lt;external storage&gt;/quickbox/log.txt (uploaded
 * by GuideActivity at the next start when it changed), then hands the exception on to the handler
 * the thread had before.
 */
public class MyCrashHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * Created lazily on the first getInstance call; the synchronized method keeps two threads from
	 * each creating one.
	 */
	private static MyCrashHandler myCrashHandler;
	private Context context;
	private Thread.UncaughtExceptionHandler defaultHandler;

	private MyCrashHandler() {
	}

	public static synchronized MyCrashHandler getInstance() {
		if (myCrashHandler == null) {
			myCrashHandler = new MyCrashHandler();
		}
		return myCrashHandler;
	}

	/**
	 * Called on the thread the handler is then installed on, whose current handler (its thread
	 * group when none was set) is kept.
	 */
	public void init(Context context) {
		this.context = context;
		Thread.UncaughtExceptionHandler current = Thread.currentThread()
				.getUncaughtExceptionHandler();
		// Skipping this handler itself keeps a second init call, made after installation, from
		// storing a handler that would call itself again and again.
		if (current != this) {
			defaultHandler = current;
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Only IOException is caught here, so a failed write still lets the previous handler run.
		try {
			saveLog(thread, ex);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}

	/**
	 * Overwrites log.txt with the time, app version, device and stack trace.
	 */
	private void saveLog(Thread thread, Throwable ex) throws IOException {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		pw.println("time: "
				+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		// If the package lookup fails, only the version line is missing from the report.
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			pw.println("version: " + info.versionName + " (" + info.versionCode + ")");
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		pw.println("device: " + Build.BRAND + " " + Build.MODEL + ", Android "
				+ Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")");
		pw.println("thread: " + thread.getName());
		ex.printStackTrace(pw);
		pw.close();

		File dir = new File(getSDPath() + "/" + GlobalParams.QUICKBOX_FATHER_FOLDER);
		if (!dir.exists()) {
			// mkdirs can fail without an exception; the FileWriter below then throws IOException,
			// which uncaughtException catches.
			dir.mkdirs();
		}
		FileWriter writer = new FileWriter(new File(dir, "log.txt"));
		writer.write(sw.toString());
		writer.close();
	}

	/**
	 * Empty when the external storage is not mounted.
	 */
	private String getSDPath() {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return Environment.getExternalStorageDirectory().toString();
		}
		return "";
	}
}
