/*
 * Shows the screenshot URLs as swipeable pages with a row of dots below them. fillData makes one
 * ImageView page and one dot per URL, hands the pages to ViewPagerAdapter and focuses the dot of
 * the starting page. onPageSelected then moves the focused dot, so exactly one dot is focused at a
 * time. The page listener is attached in setListener, before fillData builds the pages.
 */
package com.dortanex.quickbox.activity;

import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dortanex.quickbox.R;
import com.dortanex.quickbox.adapter.ViewPagerAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * 游戏截图全屏浏览：截图地址来自 app.getPicList()（游戏详情页设置），从点击的那张（extra "position"）开始；
 * 返回键关闭
 */
public class MyViewPagerActivity extends BaseActivity implements
		ViewPager.OnPageChangeListener {

	private ViewPager vp;
	/** 指示点 */
	private LinearLayout ll_dots;
	private List<String> picList;
	private List<View> images;
	private List<ImageView> dots;
	private DisplayImageOptions options;
	/** 当前选中的点 */
	private int oldPosition = 0;

	@Override
	protected void setLayout() {
		setContentView(R.layout.activity_game_detail_gallery);
	}

	@Override
	protected void initViews() {
		super.initViews();
		vp = (ViewPager) findViewById(R.id.vp);
		ll_dots = (LinearLayout) findViewById(R.id.ll_dots);
		images = new ArrayList<View>();
		dots = new ArrayList<ImageView>();
		// The same background shows while loading, for an empty URL and on failure; RGB_565 stores
		// 2 bytes per pixel instead of the 4 of ARGB_8888.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.game_screenshot_bg)
				.showImageForEmptyUri(R.drawable.game_screenshot_bg)
				.showImageOnFail(R.drawable.game_screenshot_bg)
				.cacheInMemory(true).cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	protected void setListener() {
		vp.setOnPageChangeListener(this);
	}

	@Override
	protected void fillData() {
		picList = app.getPicList();
		// A null list gives no pages and no dots.
		if (picList == null) {
			picList = new ArrayList<String>();
		}
		// 点的间距 5dp
		int margin = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
		int position = getIntent().getIntExtra("position", 0);
		for (int i = 0; i < picList.size(); i++) {
			ImageView image = new ImageView(this);
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageLoader.displayImage(picList.get(i), image, options);
			images.add(image);

			ImageView dot = new ImageView(this);
			dot.setImageResource(i == position ? R.drawable.dot_focused
					: R.drawable.dot_normal);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(margin, 0, margin, 0);
			ll_dots.addView(dot, params);
			dots.add(dot);
		}
		vp.setAdapter(new ViewPagerAdapter(images));
		vp.setCurrentItem(position);
		// Kept in step with the focused dot so the next onPageSelected clears it; moving from 2 to
		// 3 resets the dot at 2.
		oldPosition = position;
	}

	@Override
	public void onPageSelected(int position) {
		dots.get(oldPosition).setImageResource(R.drawable.dot_normal);
		dots.get(position).setImageResource(R.drawable.dot_focused);
		oldPosition = position;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
