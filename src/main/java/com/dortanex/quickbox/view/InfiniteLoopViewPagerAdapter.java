/*
 * Wraps a MyPagerAdapter so a pager can scroll far in both directions. Calls that take a position
 * are mapped back to a real position before delegating; the rest pass straight through.
 */
package com.dortanex.quickbox.view;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * 无限循环的适配器：对外是很大的页数，对内把 (position - 起始页) 对真实页数取模后交给被包装的适配器
 */
public class InfiniteLoopViewPagerAdapter extends PagerAdapter {

	/** 虚拟页数，起始页 InfiniteLoopViewPager.START_POSITION 在它的中间 */
	private static final int VIRTUAL_COUNT = 1000000;

	private MyPagerAdapter adapter;
	/**
	 * 为 false 时页数为0。InfiniteLoopViewPager 设置适配器时先不出页面，跳到起始页后再出，
	 * 否则第0页和起始页会把同一个真实页面各加一次
	 */
	private boolean started = true;

	public InfiniteLoopViewPagerAdapter(MyPagerAdapter adapter) {
		this.adapter = adapter;
	}

	/** 真实的页数 */
	private int getRealCount() {
		return adapter.getCount();
	}

	/** 真实的位置：起始页为第0页 */
	private int getRealPosition(int position) {
		// floorMod stays non-negative left of the start: with 3 real pages, 499999 maps to 2,
		// 500000 to 0 and 500004 to 1.
		return Math.floorMod(position - InfiniteLoopViewPager.START_POSITION, getRealCount());
	}

	void setStarted(boolean started) {
		this.started = started;
	}

	@Override
	public int getCount() {
		// 没有真实页面时不能取模
		if (!started || getRealCount() == 0) {
			return 0;
		}
		// With START_POSITION in the middle, about 500000 swipes fit in each direction before an
		// end is reached.
		return VIRTUAL_COUNT;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		return adapter.instantiateItem(container, getRealPosition(position));
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		adapter.destroyItem(container, getRealPosition(position), object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return adapter.isViewFromObject(view, object);
	}

	@Override
	public void startUpdate(ViewGroup container) {
		adapter.startUpdate(container);
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		adapter.finishUpdate(container);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		adapter.setPrimaryItem(container, getRealPosition(position), object);
	}
}
