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
 * 下拉刷新、上拉加载的ListView
 */
public class PullDownUpListView extends ListView {

	/** 手指移动距离与头部（尾部）露出距离的比例 */
	private static final int RATIO = 3;

	// 头部状态
	private static final int DONE = 0; // 隐藏
	private static final int PULL_TO_REFRESH = 1; // 下拉刷新
	private static final int RELEASE_TO_REFRESH = 2; // 松开刷新
	private static final int REFRESHING = 3; // 正在刷新

	// 尾部状态
	private static final int FOOT_NORMAL = 0; // 上拉加载
	private static final int FOOT_READY = 1; // 松开加载
	private static final int FOOT_LOADING = 2; // 正在加载

	private View headView;
	private ImageView head_arrowImageView;
	private ProgressBar head_progressBar;
	private TextView head_tipsTextView;
	private int headHeight;
	/** 头部布局原有的上下内边距 */
	private int headPaddingTop;
	private int headPaddingBottom;
	private int headState = DONE;

	private View footView;
	private ProgressBar foot_progressBar;
	private TextView foot_tipsTextView;
	private int footHeight;
	private int footPaddingBottom;
	private int footState = FOOT_NORMAL;
	private boolean pullUpToLoadEnable = true;

	private RotateAnimation upAnimation;
	private RotateAnimation downAnimation;

	/** 开始下拉（上拉）时手指的位置，-1 表示没有在拉 */
	private float headStartY = -1;
	private float footStartY = -1;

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
		headPaddingTop = headView.getPaddingTop();
		headPaddingBottom = headView.getPaddingBottom();
		measureView(headView);
		headHeight = headView.getMeasuredHeight();
		setHeadVisibleHeight(0);
		addHeaderView(headView, null, false);

		footView = inflater.inflate(R.layout.refresh_footer, null);
		foot_progressBar = (ProgressBar) footView.findViewById(R.id.foot_progressBar);
		foot_tipsTextView = (TextView) footView.findViewById(R.id.foot_tipsTextView);
		footPaddingBottom = footView.getPaddingBottom();
		measureView(footView);
		footHeight = footView.getMeasuredHeight();
		addFooterView(footView, null, false);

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
		changeFootView(FOOT_NORMAL);
	}

	/** 布局前先量出头部、尾部的高度 */
	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			child.setLayoutParams(p);
		}
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int childHeightSpec;
		if (p.height > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(p.height, MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	/** 头部露出的高度：0 隐藏，headHeight 完全显示 */
	private void setHeadVisibleHeight(int height) {
		headView.setPadding(headView.getPaddingLeft(), headPaddingTop - headHeight + height,
				headView.getPaddingRight(), headPaddingBottom);
	}

	/** 尾部多拉出的高度 */
	private void setFootExtraHeight(int height) {
		footView.setPadding(footView.getPaddingLeft(), footView.getPaddingTop(),
				footView.getPaddingRight(), footPaddingBottom + height);
	}

	/** 是否可以上拉加载，不可以时去掉尾部 */
	public void setPullUpToLoadEnable(boolean enable) {
		if (pullUpToLoadEnable == enable) {
			return;
		}
		pullUpToLoadEnable = enable;
		if (enable) {
			addFooterView(footView, null, false);
			setFootExtraHeight(0);
			changeFootView(FOOT_NORMAL);
		} else {
			removeFooterView(footView);
		}
	}

	public void setOnRefreshOrLoadListener(OnRefreshOrLoadListener onRefreshOrLoadListener) {
		this.onRefreshOrLoadListener = onRefreshOrLoadListener;
	}

	/** 刷新完成，收起头部 */
	public void onFinishRefresh() {
		changeHeadView(DONE);
	}

	/** 加载完成，尾部还原 */
	public void onFinishLoad() {
		setFootExtraHeight(0);
		changeFootView(FOOT_NORMAL);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float y = ev.getY();
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			headStartY = isAtTop() ? y : -1;
			footStartY = isAtBottom() ? y : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			// 下拉刷新
			if (headState != REFRESHING && footState != FOOT_LOADING) {
				if (headStartY < 0 && isAtTop()) {
					headStartY = y;
				}
				if (headStartY >= 0) {
					int offset = (int) ((y - headStartY) / RATIO);
					if (offset > 0) {
						setHeadVisibleHeight(offset);
						changeHeadView(offset >= headHeight ? RELEASE_TO_REFRESH
								: PULL_TO_REFRESH);
						setSelection(0);
						return true;
					} else if (headState != DONE) {
						changeHeadView(DONE);
					}
				}
			}
			// 上拉加载
			if (pullUpToLoadEnable && footState != FOOT_LOADING
					&& headState == DONE) {
				if (footStartY < 0 && isAtBottom()) {
					footStartY = y;
				}
				if (footStartY >= 0) {
					int offset = (int) ((footStartY - y) / RATIO);
					if (offset > 0) {
						setFootExtraHeight(offset);
						changeFootView(offset >= footHeight ? FOOT_READY : FOOT_NORMAL);
						setSelection(getCount() - 1);
						return true;
					} else {
						setFootExtraHeight(0);
						changeFootView(FOOT_NORMAL);
					}
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (headState == RELEASE_TO_REFRESH) {
				changeHeadView(REFRESHING);
				if (onRefreshOrLoadListener != null) {
					onRefreshOrLoadListener.onRefresh();
				}
			} else if (headState == PULL_TO_REFRESH) {
				changeHeadView(DONE);
			}
			if (footState == FOOT_READY) {
				changeFootView(FOOT_LOADING);
				if (onRefreshOrLoadListener != null) {
					onRefreshOrLoadListener.onLoad();
				}
			} else if (footState == FOOT_NORMAL) {
				setFootExtraHeight(0);
			}
			headStartY = -1;
			footStartY = -1;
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
		return first == null || first.getTop() >= getPaddingTop();
	}

	/** 列表在最底端 */
	private boolean isAtBottom() {
		return getCount() > 0 && getLastVisiblePosition() == getCount() - 1;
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
			head_arrowImageView.clearAnimation();
			head_arrowImageView.setVisibility(View.VISIBLE);
			head_tipsTextView.setText(R.string.xlistview_header_hint_normal);
			break;
		}
	}

	/** 按状态改变尾部 */
	private void changeFootView(int state) {
		footState = state;
		switch (state) {
		case FOOT_READY:
			foot_progressBar.setVisibility(View.GONE);
			foot_tipsTextView.setText(R.string.xlistview_footer_hint_ready);
			break;
		case FOOT_LOADING:
			setFootExtraHeight(0);
			foot_progressBar.setVisibility(View.VISIBLE);
			foot_tipsTextView.setText(R.string.xlistview_header_hint_loading);
			break;
		case FOOT_NORMAL:
		default:
			foot_progressBar.setVisibility(View.GONE);
			foot_tipsTextView.setText(R.string.xlistview_footer_hint_normal);
			break;
		}
	}

	/**
	 * 下拉刷新、上拉加载的回调
	 */
	public interface OnRefreshOrLoadListener {
		void onRefresh();

		void onLoad();
	}
}
