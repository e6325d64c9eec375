/*
 * Hosts four tab activities on one screen: each is started through the local activity manager, and
 * its window's decor view becomes one page of a ViewPager. A radio group switches the pages with
 * no scroll animation. A broadcast with action "movie_download" checks the fourth radio button,
 * and the same listener then moves to page 3. Pressing back twice within five seconds exits.
 * Before exiting, a background thread writes the rows whose downloadState is "6" as a serialized
 * list to a file in a folder on external storage.
 */
package com.dortanex.quickbox.activity;

import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.dortanex.quickbox.ConstantValue;
import com.dortanex.quickbox.GlobalParams;
import com.dortanex.quickbox.R;
import com.dortanex.quickbox.adapter.ViewPagerAdapter;
import com.dortanex.quickbox.download.ContentValue;
import com.dortanex.quickbox.download.DownloadMovieItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDBFrank;

public class IndexActivity extends ActivityGroup implements ContentValue,
		ConstantValue {
	private RadioGroup mTabRg;
	private RadioButton tab_rb_4;
	private ViewPager pager;
	private SharedPreferences sp;
	private long lastTime; // 上一次按返回键时间
	/**
	 * Milliseconds within which a second back press exits.
	 */
	private static final int BETWEEN_TWICE_BACK = 5000;
	private List<DownloadMovieItem> lastDownloadMovies; // 退出时已下载完成的电影
	private FinalDBFrank db; // 初始化数据库
	private TelephonyManager tm;
	/**
	 * Registered in initViews and unregistered in onDestroy; checking the button fires the
	 * listener set in setListener, so the page change needs no code here.
	 */
	private BroadcastReceiver downloadBroReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			tab_rb_4.setChecked(true);
		}
	};

	public IndexActivity() {
		super(false); // every tab is resumed and paused with the tab host
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_index);
		initViews();
		setListener();
	}

	public native void init(String version, int identify);

	public void setListener() {
		mTabRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.tab_rb_1:
					pager.setCurrentItem(0, false);
					break;
				case R.id.tab_rb_2:
					pager.setCurrentItem(1, false);
					break;
				case R.id.tab_rb_3:
					pager.setCurrentItem(2, false);
					break;
				case R.id.tab_rb_4:
					pager.setCurrentItem(3, false);
					break;
				}
			}
		});

	}

	private void initViews() {

		this.pager = (ViewPager) findViewById(R.id.viewPager);
		this.mTabRg = (RadioGroup) findViewById(R.id.tab_rg_menu);
		tab_rb_4 = (RadioButton) findViewById(R.id.tab_rb_4);
		lastDownloadMovies = new ArrayList<DownloadMovieItem>(); // 用于存储退出时已下载完成的电影
		db = new FinalDBFrank(this, getDatabasePath("download.db")
				.getAbsolutePath());
		List<View> mListViews = new ArrayList<View>();
		Intent intent = new Intent(this, TabMainActivity.class);
		// The order of these adds fixes page indices 0 to 3, which must match the radio ids
		// handled in setListener.
		mListViews.add(getLocalActivityManager().startActivity(
				"TabMainActivity", intent).getDecorView());
		intent = new Intent(this, TabGameActivity.class);
		mListViews.add(getLocalActivityManager().startActivity(
				"TabGameActivity", intent).getDecorView());
		intent = new Intent(this, TabOfflineActivity.class);
		mListViews.add(getLocalActivityManager().startActivity(
				"TabOfflineActivity", intent).getDecorView());
		intent = new Intent(this, TabDownloadActivity.class);
		mListViews.add(getLocalActivityManager().startActivity(
				"TabDownloadActivity", intent).getDecorView());

		this.pager.setAdapter(new ViewPagerAdapter(mListViews));
		this.pager.setOffscreenPageLimit(3); // all four pages stay attached, so a tab refreshed off screen shows it
		sp = getSharedPreferences(ConstantValue.CONFIG, MODE_PRIVATE);

		// 下载广播
		IntentFilter filter = new IntentFilter();
		filter.addAction("movie_download");
		registerReceiver(downloadBroReceiver, filter);

	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(downloadBroReceiver);
		super.onDestroy();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean b = false;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) { // 再按一次退出
			// lastTime starts at 0, so the first press always shows the toast. Example: a press at
			// t then one at t + 3000 exits; one at t + 6000 only shows the toast again and
			// restarts the window.
			if ((System.currentTimeMillis() - lastTime) > BETWEEN_TWICE_BACK) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序",
						Toast.LENGTH_SHORT).show();
				lastTime = System.currentTimeMillis();
			} else { // 执行finish
				// exitBackUp only starts a thread, so finish() runs without waiting for the file
				// write.
				exitBackUp();
				finish();
			}
			b = true;
		} else {
			b = super.dispatchKeyEvent(event);
		}
		return b;

	}

	private void exitBackUp() { // 序列化已下载完成的电影，供离线页恢复
		new Thread() {
			@Override
			public void run() {
				try { // 获取已下载完成的文件
					// Any failure in the query or the write is caught and printed, so the exit
					// goes ahead without the file.
					lastDownloadMovies = db.findItemsByWhereAndWhereValue(
							"downloadState", "6", DownloadMovieItem.class,
							"download_movie", null);
					ObjectOutputStream oos = new ObjectOutputStream(
							new FileOutputStream(getDirectory() + "/"
									+ GlobalParams.CACHE_MOVIE_INFO_FILENAME));
					oos.writeObject(lastDownloadMovies);
					oos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * With no mounted external storage getSDPath returns an empty string, so this yields the
	 * folder name right after a leading slash.
	 */
	public String getDirectory() {
		return this.getSDPath() + "/" + GlobalParams.QUICKBOX_FATHER_FOLDER; // 所有文件都存储在它下面
	}

	private String getSDPath() {
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();// 获取跟目录
		}
		return sdDir != null ? sdDir.toString() : "";
	}
}
