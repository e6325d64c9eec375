/*
 * ListView whose header sits hidden above the list behind a negative top padding and is revealed
 * by a downward drag from the top. onTouchEvent turns a third of the finger travel into header
 * height. It moves the header through the states via changeHeadView, which sets the text, arrow
 * and spinner. A release past full height calls onRefresh and keeps the header showing until the
 * caller calls onFinishRefresh.
 */
package com.dortanex.quickbox.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortanex.quickbox.R;

/**
 * 下拉刷新的ListView（上拉加载唯一的使用者关掉了，没有尾部）
 */
public class PullDownUpListView extends ListView {

	/** 手指移动距离与头部露出距离的比例 */
	private static final int RATIO = 3;

	// 头部状态
	private static final int DONE = 0; // 隐藏
	private static final int PULL_TO_REFRESH = 1; // 下拉刷新
	private static final int RELEASE_TO_REFRESH = 2; // 松开刷新
	private static final int REFRESHING = 3; // 正在刷新

	private View headView;
	private ImageView head_arrowImageView;
	private ProgressBar head_progressBar;
	private TextView head_tipsTextView;
	private int headHeight;
	/** 头部布局原有的上下内边距 */
	private int headPaddingTop;
	private int headPaddingBottom;
	private int headState = DONE;

	private RotateAnimation upAnimation;
	private RotateAnimation downAnimation;

	/** 开始下拉时手指的位置，-1 表示没有在拉 */
	private float headStartY = -1;

	private OnRefreshOrLoadListener onRefreshOrLoadListener;

	public PullDownUpListView(Context context) {
		super(context);
		init(context);
	}

	public PullDownUpListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullDownUpListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);

		headView = inflater.inflate(R.layout.refresh_header, null);
		head_arrowImageView = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		head_progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		head_tipsTextView = (TextView) headView.findViewById(R.id.head_tipsTextView);
		// Saved first because setHeadVisibleHeight rewrites the top padding on every drag step and
		// rebuilds it from the layout's own value.
		headPaddingTop = headView.getPaddingTop();
		headPaddingBottom = headView.getPaddingBottom();
		measureView(headView);
		// Measured now, before the list lays out, so the hiding offset is known at once.
		headHeight = headView.getMeasuredHeight();
		setHeadVisibleHeight(0);
		// Passed as not selectable, so the header is never a clickable list item.
		addHeaderView(headView, null, false);

		// Flips the arrow over 250 ms and holds the end pose while the drag stays past the
		// threshold; downAnimation reverses it.
		upAnimation = new RotateAnimation(0, -180,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		upAnimation.setInterpolator(new LinearInterpolator());
		upAnimation.setDuration(250);
		upAnimation.setFillAfter(true);
		downAnimation = new RotateAnimation(-180, 0,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		downAnimation.setInterpolator(new LinearInterpolator());
		downAnimation.setDuration(250);
		downAnimation.setFillAfter(true);

		changeHeadView(DONE);
	}

	/** 布局前先量出头部的高度 */
	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			child.setLayoutParams(p);
		}
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int childHeightSpec;
		// A fixed header height is measured exactly; otherwise height is unconstrained, so the
		// header reports its natural size.
		if (p.height > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(p.height, MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	/** 头部露出的高度：0 隐藏，headHeight 完全显示 */
	private void setHeadVisibleHeight(int height) {
		// With headPaddingTop 10 and headHeight 120, height 0 gives top padding -110 (hidden) and
		// 120 gives 10 (fully shown). Larger heights stretch the header further.
		headView.setPadding(headView.getPaddingLeft(), headPaddingTop - headHeight + height,
				headView.getPaddingRight(), headPaddingBottom);
	}

	/** 没有上拉加载，唯一的调用者传 false：无事可做 */
	public void setPullUpToLoadEnable(boolean enable) {
	}

	public void setOnRefreshOrLoadListener(OnRefreshOrLoadListener onRefreshOrLoadListener) {
		this.onRefreshOrLoadListener = onRefreshOrLoadListener;
	}

	/** 刷新完成，收起头部 */
	public void onFinishRefresh() {
		changeHeadView(DONE);
	}

	/** 没有上拉加载，也就没有尾部要还原 */
	public void onFinishLoad() {
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float y = ev.getY();
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// Only a press at the top can start a pull; -1 leaves the list to scroll normally.
			headStartY = isAtTop() ? y : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			// 下拉刷新
			if (headState != REFRESHING) {
				// A drag that began lower in the list starts the pull from the point where it
				// reaches the top.
				if (headStartY < 0 && isAtTop()) {
					headStartY = y;
				}
				if (headStartY >= 0) {
					// For example, 300 px of travel shows 100 px; with headHeight 120 the state
					// turns to RELEASE_TO_REFRESH at 360 px.
					int offset = (int) ((y - headStartY) / RATIO);
					if (offset > 0) {
						setHeadVisibleHeight(offset);
						changeHeadView(offset >= headHeight ? RELEASE_TO_REFRESH
								: PULL_TO_REFRESH);
						setSelection(0);
						// Skipping super keeps the list from scrolling while the header grows.
						return true;
					} else if (headState != DONE) {
						// Dragging back above the start point hides the header again.
						changeHeadView(DONE);
					}
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Moves are ignored while REFRESHING, so no second refresh starts until
			// onFinishRefresh.
			if (headState == RELEASE_TO_REFRESH) {
				changeHeadView(REFRESHING);
				if (onRefreshOrLoadListener != null) {
					onRefreshOrLoadListener.onRefresh();
				}
			} else if (headState == PULL_TO_REFRESH) {
				changeHeadView(DONE);
			}
			headStartY = -1;
			break;
		}
		return super.onTouchEvent(ev);
	}

	/** 列表在最顶端 */
	private boolean isAtTop() {
		if (getFirstVisiblePosition() != 0) {
			return false;
		}
		View first = getChildAt(0);
		// An empty list counts as at the top; otherwise the first row must not sit above the top
		// padding.
		return first == null || first.getTop() >= getPaddingTop();
	}

	/** 按状态改变头部 */
	private void changeHeadView(int state) {
		int oldState = headState;
		headState = state;
		switch (state) {
		case RELEASE_TO_REFRESH:
			head_progressBar.setVisibility(View.GONE);
			head_arrowImageView.setVisibility(View.VISIBLE);
			head_tipsTextView.setText(R.string.xlistview_header_hint_ready);
			// changeHeadView runs on every move, so the flip plays only on entering this state.
			if (oldState != RELEASE_TO_REFRESH) {
				head_arrowImageView.clearAnimation();
				head_arrowImageView.startAnimation(upAnimation);
			}
			break;
		case PULL_TO_REFRESH:
			head_progressBar.setVisibility(View.GONE);
			head_arrowImageView.setVisibility(View.VISIBLE);
			head_tipsTextView.setText(R.string.xlistview_header_hint_normal);
			// 从松开刷新退回来时箭头转回去
			if (oldState == RELEASE_TO_REFRESH) {
				head_arrowImageView.clearAnimation();
				head_arrowImageView.startAnimation(downAnimation);
			}
			break;
		case REFRESHING:
			setHeadVisibleHeight(headHeight);
			head_progressBar.setVisibility(View.VISIBLE);
			head_arrowImageView.clearAnimation();
			head_arrowImageView.setVisibility(View.GONE);
			head_tipsTextView.setText(R.string.xlistview_header_hint_loading);
			break;
		case DONE:
		default:
			setHeadVisibleHeight(0);
			head_progressBar.setVisibility(View.GONE);
			// Drops the held flipped pose, so the next pull starts with the arrow pointing the
			// original way.
			head_arrowImageView.clearAnimation();
			head_arrowImageView.setVisibility(View.VISIBLE);
			head_tipsTextView.setText(R.string.xlistview_header_hint_normal);
			break;
		}
	}

	/**
	 * 下拉刷新、上拉加载的回调（没有上拉加载，onLoad 不会被调用）
	 */
	public interface OnRefreshOrLoadListener {
		void onRefresh();

		void onLoad();
	}
}
