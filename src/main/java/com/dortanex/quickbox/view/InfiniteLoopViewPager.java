/*
 * Carousel pager that opens deep inside a huge virtual page range. setInfinateAdapter must be
 * called first with the wrapping adapter and the handler that drives the slides. Touches then
 * cancel that handler's pending messages and raise the application's isDown flag. On release the
 * cycle restarts with a single message 1 and the flag is cleared.
 */
package com.dortanex.quickbox.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.dortanex.quickbox.MyApplication;

/**
 * 无限循环的轮播ViewPager：从第 START_POSITION 页开始，手指按住时暂停自动轮播
 */
public class InfiniteLoopViewPager extends MyViewPagerInfinite {

	/** 起始页，真实位置为 (position - START_POSITION) % 真实页数 */
	public static final int START_POSITION = 500000;

	/** 轮播的handler：消息0翻到下一页，消息1重新开始轮播 */
	private Handler handler;

	public InfiniteLoopViewPager(Context context) {
		super(context);
	}

	public InfiniteLoopViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 设置循环适配器，并从第 START_POSITION 页开始
	 */
	public void setInfinateAdapter(Handler handler,
			InfiniteLoopViewPagerAdapter adapter) {
		this.handler = handler;
		// 先以0页设置适配器，再直接从起始页出页面
		adapter.setStarted(false);
		setAdapter(adapter);
		adapter.setStarted(true);
		// With no real pages the count is 0, and page START_POSITION does not exist.
		if (adapter.getCount() > START_POSITION) {
			setCurrentItem(START_POSITION, false);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		MyApplication app = (MyApplication) getContext().getApplicationContext();
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// 按住时暂停轮播，去掉还没执行的翻页
			app.isDown = true;
			if (handler != null) {
				handler.removeMessages(0);
				handler.removeMessages(1);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// 松开后重新开始轮播（只留一条轮播链）
			app.isDown = false;
			if (handler != null) {
				handler.removeMessages(0);
				handler.removeMessages(1);
				handler.sendEmptyMessage(1);
			}
			break;
		}
		// Touches still reach the pager, so swiping works while the carousel is paused.
		return super.dispatchTouchEvent(ev);
	}
}
