/*
 * Serves a fixed list of ready-made Views as pages. instantiateItem attaches the view for a
 * position and returns the view itself as the page key, which isViewFromObject matches by
 * identity, and destroyItem detaches it. The list is held by reference, so the count follows later
 * changes to it.
 */
package com.dortanex.quickbox.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * 每页一个现成的View（首页四个tab界面的decorView）
 */
public class ViewPagerAdapter extends PagerAdapter {

	private List<View> mListViews;

	public ViewPagerAdapter(List<View> mListViews) {
		this.mListViews = mListViews;
	}

	@Override
	public int getCount() {
		return mListViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = mListViews.get(position);
		// 同一个View只能有一个父控件
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(mListViews.get(position));
	}
}
