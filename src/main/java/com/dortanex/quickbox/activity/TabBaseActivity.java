package com.dortanex.quickbox.activity;

import android.view.View;

/**
 * 首页各个tab的基类，tab自己作为控件的点击监听
 */
public abstract class TabBaseActivity extends BaseActivity implements
		View.OnClickListener {

	/** 子类先调用super，再处理自己的控件 */
	@Override
	protected void setListener() {
	}

	/** 子类先调用super，再按id处理自己的点击 */
	@Override
	public void onClick(View v) {
	}
}
