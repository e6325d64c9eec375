/*
 * Base for the app's screens. onCreate fills app, imageLoader and a download-database handle and
 * registers the kill receiver before it runs the four hooks, so every hook can use those fields.
 * Each setContentView also binds @ViewInject fields by reflection, so a field holds a view only
 * after a layout is set. DownloadClick links list rows to the download flow: it reads an item's
 * state and then either installs the finished APK or marks the item as started. When starting, it
 * hands the item to MyApplication, broadcasts the start action and saves the row in download_app.
 */
package com.dortanex.quickbox.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dortanex.quickbox.GlobalParams;
import com.dortanex.quickbox.MyApplication;
import com.dortanex.quickbox.R;
import com.dortanex.quickbox.download.DownloadAppItem;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import net.tsz.afinal.FinalDBFrank;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 所有界面的基类：setLayout、initViews、setListener、fillData 依次执行
 */
public abstract class BaseActivity extends Activity {

	protected MyApplication app;
	protected FinalDBFrank db;
	protected ImageLoader imageLoader;

	/**
	 * 收到 KILL_ACTIVITY_ACTION（内存不足时由 MyApplication 发出）就结束界面
	 */
	private BroadcastReceiver killReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (MyApplication) getApplication();
		imageLoader = ImageLoader.getInstance();
		// Each activity gets its own handle on the same download.db file in the app's database
		// directory.
		db = new FinalDBFrank(this, getDatabasePath("download.db")
				.getAbsolutePath());
		IntentFilter filter = new IntentFilter();
		filter.addAction(GlobalParams.KILL_ACTIVITY_ACTION);
		// Registered before the hooks run and unregistered in onDestroy. The two must stay paired,
		// since unregistering a receiver that was never registered throws
		// IllegalArgumentException.
		registerReceiver(killReceiver, filter);

		setLayout();
		initViews();
		setListener();
		fillData();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(killReceiver);
		super.onDestroy();
	}

	/** 设置布局 */
	protected abstract void setLayout();

	/** 查找控件 */
	protected void initViews() {
	}

	/** 设置监听 */
	protected abstract void setListener();

	/** 填充数据 */
	protected abstract void fillData();

	// 每次设置布局后注入 @ViewInject 的控件，子类在 setLayout 里或 super.onCreate 之后设置布局都可以
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		injectViews();
	}

	/**
	 * 把带 @ViewInject(id=...) 的字段（本类及父类中声明的）赋为 findViewById(id)
	 */
	private void injectViews() {
		Class<?> clazz = getClass();
		// The walk stops before BaseActivity, so fields of the subclass and of any class between
		// it and BaseActivity are bound, for example both a TabBaseActivity subclass and
		// TabBaseActivity itself.
		while (clazz != null && clazz != BaseActivity.class) {
			Field[] fields = clazz.getDeclaredFields();
			for (Field field : fields) {
				ViewInject inject = field.getAnnotation(ViewInject.class);
				if (inject == null) {
					continue;
				}
				try {
					field.setAccessible(true);
					// An id missing from the current layout sets the field to null; a field whose
					// type does not match the view throws, and that is only logged.
					field.set(this, findViewById(inject.id()));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			clazz = clazz.getSuperclass();
		}
	}

	/**
	 * 打开界面；界面已在栈中时把它带到前面，不再新建
	 */
	protected void switchActivity(Class<?> clazz) {
		Intent intent = new Intent(this, clazz);
		// CLEAR_TOP finishes the activities above an existing instance, and SINGLE_TOP makes that
		// instance receive onNewIntent instead of being recreated.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	/**
	 * 所有文件都存放在 sd卡/quickbox 下，sd卡不可用时为 "/quickbox"
	 */
	public String getDirectory() {
		return getSDPath() + "/" + GlobalParams.QUICKBOX_FATHER_FOLDER;
	}

	private String getSDPath() {
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();// 获取跟目录
		}
		return sdDir != null ? sdDir.toString() : "";
	}

	/** 安装apk */
	protected void installApk(File file) {
		Intent intent = new Intent();
		// 执行动作
		intent.setAction(Intent.ACTION_VIEW);
		// 类别
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}

	/**
	 * 去掉空值：null（或文字 "null"）显示为空串
	 */
	protected String delNullValue(String value) {
		// The text is trimmed only for the comparison, so " NULL " becomes empty while other
		// values come back untrimmed.
		if (value == null || "null".equalsIgnoreCase(value.trim())) {
			return "";
		}
		return value;
	}

	/**
	 * 毫秒转成 时:分:秒，如 3725000 → 01:02:05
	 */
	protected String converLongTimeToStr(long time) {
		// Negative input shows 00:00:00. Leftover milliseconds are dropped (1999 gives 00:00:01),
		// and hours do not wrap, so 90000000 gives 25:00:00.
		if (time < 0) {
			time = 0;
		}
		long totalSeconds = time / 1000;
		long hour = totalSeconds / 3600;
		long minute = (totalSeconds % 3600) / 60;
		long second = totalSeconds % 60;
		return String.format("%02d:%02d:%02d", hour, minute, second);
	}

	/**
	 * 下载click，同 BaseFragment.DownloadClick
	 */
	protected class DownloadClick implements View.OnClickListener {

		private TextView bt;
		private DownloadAppItem down;
		private int position;

		public DownloadClick(DownloadAppItem down, TextView bt, int position) {
			this.bt = bt;
			this.down = down;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// 4、8 开始下载，6 安装已下载的apk，其他状态不处理
			int state = down.getDownloadState();
			switch (state) {
			case 4:
				toDownload();
				break;
			case 8:
				toDownload();
				break;
			case 6:
				File file = new File(down.getFilePath());
				// A missing file only shows a toast; the state stays 6, so the next click tries
				// the install again.
				if (file.exists()) {
					installApk(file);
				} else {
					Toast.makeText(BaseActivity.this, R.string.text_apk_file_error,
							Toast.LENGTH_SHORT).show();
				}
				break;
			default:

				break;
			}
		}

		public void toDownload() {
			// 先设置状态和全局下载项，再发广播
			down.setDownloadState(4);
			app.setStartDownloadAppItem(down);
			Intent intent = new Intent();
			intent.setAction("com.dortanex.quickbox.download.app");
			sendBroadcast(intent);
			// 防止重复点击
			bt.setClickable(false);
			bt.setText("下载中");
			// 按 id 插入或更新 download_app
			List<DownloadAppItem> ls = db.findItemsByWhereAndWhereValue("id",
					down.getId() + "", DownloadAppItem.class, "download_app",
					null);
			// The lookup passes down.getId() + "", so the id is compared as text.
			if (ls.size() == 0) {
				db.insertObject(down, "download_app");
			} else {
				db.updateValuesByJavaBean("download_app", "id=?",
						new String[] { down.getId() + "" }, down);
			}
		}
	}
}
