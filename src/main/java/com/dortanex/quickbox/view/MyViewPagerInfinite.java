/*
 * Plain ViewPager subclass with only the two standard constructors; InfiniteLoopViewPager builds
 * on it.
 */
package com.dortanex.quickbox.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 循环轮播用的ViewPager，监听器沿用 ViewPager.OnPageChangeListener
 * （即 MyViewPagerInfinite.OnPageChangeListener）
 */
public class MyViewPagerInfinite extends ViewPager {

	public MyViewPagerInfinite(Context context) {
		super(context);
	}

	public MyViewPagerInfinite(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
