/*
 * Decides per gesture whether this pager or its ancestors scroll. It blocks interception on press
 * and re-decides on every move by comparing travel in each direction. It hands control back on
 * release.
 */
package com.dortanex.quickbox.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;

/**
 * 放在ListView头部（外层还有左右滑动的ViewPager）的ViewPager：
 * 横向拖动时不让父控件拦截，竖向拖动时交还给父控件（ListView滚动）
 */
public class ScrollViewPager extends ViewPager {

	private float downX;
	private float downY;

	public ScrollViewPager(Context context) {
		super(context);
	}

	public ScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		ViewParent parent = getParent();
		if (parent != null) {
			switch (ev.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				downX = ev.getX();
				downY = ev.getY();
				// Blocking at once stops an outer pager or the list from taking the gesture before
				// its direction is known; the request passes up through every ancestor.
				parent.requestDisallowInterceptTouchEvent(true);
				break;
			case MotionEvent.ACTION_MOVE:
				float dx = Math.abs(ev.getX() - downX);
				float dy = Math.abs(ev.getY() - downY);
				// 横向为主时自己处理，竖向为主时让父控件处理
				parent.requestDisallowInterceptTouchEvent(dx >= dy);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				parent.requestDisallowInterceptTouchEvent(false);
				break;
			}
		}
		return super.dispatchTouchEvent(ev);
	}
}
