/*
 * EditText that shows a clear icon in its right compound-drawable slot while it holds text. A
 * TextWatcher keeps the icon in step with every edit. onTouchEvent clears the text when a release
 * lands on the icon, then notifies the optional listener.
 */
package com.dortanex.quickbox.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.dortanex.quickbox.R;

/**
 * 带清除按钮的输入框：有文字时右边显示删除图标，点它清空内容并回调 deleteDo()
 */
public class MyEditText extends EditText {

	/** 删除图标 */
	private Drawable mClearDrawable;
	private MyEditTextListener listener;

	public MyEditText(Context context) {
		super(context);
		init();
	}

	public MyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MyEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Bounds are set by hand because setCompoundDrawables, unlike its WithIntrinsicBounds
		// variant, draws with the bounds it is given.
		mClearDrawable = getResources().getDrawable(
				R.drawable.video_search_btn_delete_selector);
		mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(),
				mClearDrawable.getIntrinsicHeight());
		// Covers text already set from XML before the watcher is attached.
		setClearIconVisible(length() > 0);
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				setClearIconVisible(s.length() > 0);
			}
		});
	}

	/** 显示或隐藏右边的删除图标，其他位置的图标不变 */
	private void setClearIconVisible(boolean visible) {
		Drawable[] drawables = getCompoundDrawables();
		// getCompoundDrawables orders the slots left, top, right, bottom.
		setCompoundDrawables(drawables[0], drawables[1],
				visible ? mClearDrawable : null, drawables[3]);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP
				&& getCompoundDrawables()[2] != null) {
			// 点在删除图标上
			boolean touchable = event.getX() > (getWidth() - getTotalPaddingRight())
					&& event.getX() < (getWidth() - getPaddingRight());
			if (touchable) {
				// setText fires afterTextChanged, which hides the icon again.
				setText("");
				if (listener != null) {
					listener.deleteDo();
				}
				return true;
			}
		}
		return super.onTouchEvent(event);
	}

	public void setListener(MyEditTextListener listener) {
		this.listener = listener;
	}

	/**
	 * 清除内容后的回调
	 */
	public interface MyEditTextListener {
		void deleteDo();
	}
}
