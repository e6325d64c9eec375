/*
 * Hosts the game tab's three lists in one container, switched by a radio group. It extends
 * FragmentActivity rather than BaseActivity, so it calls its own initViews, setListener and
 * fillData in onCreate. It has none of the base class's kill receiver, view injection or download
 * helpers. currentFragment records the visible fragment and is the only state showFragment relies
 * on. onResume and onPause report the screen to the analytics agent.
 */
package com.dortanex.quickbox.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dortanex.quickbox.R;
import com.dortanex.quickbox.fragment.game.GameClassifyFragment;
import com.dortanex.quickbox.fragment.game.GameRankingFragment;
import com.dortanex.quickbox.fragment.game.GameRecommendFragment;
import com.umeng.analytics.MobclickAgent;

/**
 * 游戏tab：推荐、排行、分类三个Fragment，只添加一次，切换时隐藏/显示（保留各自的分页和广播接收者）
 */
public class TabGameActivity extends FragmentActivity implements
		View.OnClickListener, RadioGroup.OnCheckedChangeListener {

	private ImageView iv_btn_top_bar_left;
	private TextView tv_top_bar_title;
	private ImageView iv_btn_top_bar_right;
	private RadioGroup game_switch;

	private GameRecommendFragment gameRecommendFragment;
	private GameRankingFragment gameRankingFragment;
	private GameClassifyFragment gameClassifyFragment;
	/** 当前显示的Fragment */
	private Fragment currentFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actvity_game);
		initViews();
		setListener();
		fillData();
	}

	private void initViews() {
		iv_btn_top_bar_left = (ImageView) findViewById(R.id.iv_btn_top_bar_left);
		tv_top_bar_title = (TextView) findViewById(R.id.tv_top_bar_title);
		iv_btn_top_bar_right = (ImageView) findViewById(R.id.iv_btn_top_bar_right);
		game_switch = (RadioGroup) findViewById(R.id.game_switch);

		// tab页没有返回按钮，右边是搜索
		iv_btn_top_bar_left.setVisibility(View.INVISIBLE);
		iv_btn_top_bar_right.setVisibility(View.VISIBLE);
		tv_top_bar_title.setText("游戏");
	}

	private void setListener() {
		iv_btn_top_bar_right.setOnClickListener(this);
		// Attached before fillData calls check, so that call reaches onCheckedChanged.
		// showFragment then returns at once because the recommend fragment is already current.
		game_switch.setOnCheckedChangeListener(this);
	}

	/**
	 * 三个Fragment一次加进 contentFragment，先显示推荐。
	 * Fragment 在 onActivityCreated 里通过 getActivity().findViewById 找控件，所以它们的布局要先加到界面上
	 */
	private void fillData() {
		gameRecommendFragment = new GameRecommendFragment();
		gameRankingFragment = new GameRankingFragment();
		gameClassifyFragment = new GameClassifyFragment();

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(R.id.contentFragment, gameRecommendFragment);
		ft.add(R.id.contentFragment, gameRankingFragment);
		ft.add(R.id.contentFragment, gameClassifyFragment);
		ft.hide(gameRankingFragment);
		ft.hide(gameClassifyFragment);
		ft.commit();
		// Runs the commit now instead of on a later main-loop pass, so the fragments are attached
		// before fillData returns.
		fm.executePendingTransactions();
		currentFragment = gameRecommendFragment;
		game_switch.check(R.id.game_recommend);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// An id outside the three radio buttons changes nothing.
		switch (checkedId) {
		case R.id.game_recommend:
			showFragment(gameRecommendFragment);
			break;
		case R.id.rank:
			showFragment(gameRankingFragment);
			break;
		case R.id.type:
			showFragment(gameClassifyFragment);
			break;
		}
	}

	/** 隐藏当前的，显示选中的 */
	private void showFragment(Fragment fragment) {
		// Re-selecting the visible tab commits no transaction.
		if (fragment == null || fragment == currentFragment) {
			return;
		}
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.hide(currentFragment);
		ft.show(fragment);
		ft.commit();
		// Updated right after commit although the transaction runs later. Transactions run in
		// commit order, so fast switching still hides the fragment shown by the previous one.
		currentFragment = fragment;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_btn_top_bar_right:
			startActivity(new Intent(this, GameSearchActivity.class));
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Matched by the onPause call below, so each resume is reported together with a pause.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
