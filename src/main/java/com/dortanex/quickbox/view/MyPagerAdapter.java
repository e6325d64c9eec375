package com.dortanex.quickbox.view;

import android.support.v4.view.PagerAdapter;

/**
 * 真实页面的适配器，由 InfiniteLoopViewPagerAdapter 包装，position 为 0 到 getCount()-1
 */
public abstract class MyPagerAdapter extends PagerAdapter {

}
