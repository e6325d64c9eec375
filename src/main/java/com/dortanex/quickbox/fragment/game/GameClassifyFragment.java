/*
 * Shows a static page of nine game-category tiles. initViews finds the tiles and their icons, and
 * setListener makes this fragment the click handler of each tile. A click maps the tile's id to a
 * category number from 1 to 9, which switchActivity passes to GameTypeShowActivity as the int
 * extra "subType". fillData is empty because the tiles and icons come from the layout.
 */
package com.dortanex.quickbox.fragment.game;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dortanex.quickbox.ConstantValue;
import com.dortanex.quickbox.R;
import com.dortanex.quickbox.activity.GameTypeShowActivity;

/**
 * 游戏的分类
 * 
 * 
 */
public class GameClassifyFragment extends BaseFragment implements
		View.OnClickListener, ConstantValue {

	/**
	 * One clickable tile per category; each is assigned in initViews and used as a click target in
	 * setListener.
	 */
	private RelativeLayout layout_juesebanyan;
	private RelativeLayout layout_xiuxianyizhi;//休闲益智
	private RelativeLayout layout_dongzuomaoxian;
	private RelativeLayout layout_wangluoyouxi;
	private RelativeLayout layout_tiyujingsu;
	private RelativeLayout layout_feixingsheji;
	private RelativeLayout layout_jingyingcelve;//经营策略
	private RelativeLayout layout_qipaitiandi;
	private RelativeLayout layout_monifuzhu;//模拟辅助
	
	/**
	 * Icon views for the same nine categories, found in initViews.
	 */
	private ImageView iv_juesebanyan_icon;
	private ImageView iv_xiuxianyizhi_icon;//休闲益智
	private ImageView iv_dongzuomaoxian_icon;
	private ImageView iv_wangluoyouxi_icon;
	private ImageView iv_tiyujingsu_icon;
	private ImageView iv_feixingsheji_icon;
	private ImageView iv_jingyingcelve_icon;//经营策略
	private ImageView iv_qipaitiandi_icon;
	private ImageView iv_monifuzhu_icon;//模拟辅助

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// No parent is passed, and the fragment manager attaches the returned view, so it is in
		// place before onActivityCreated calls initViews.
		return inflater.inflate(R.layout.frag_game_classify_page, null);
	}

	@Override
	public void onClick(View v) {
		// Each tile maps to a fixed category number, from layout_juesebanyan as 1 to
		// layout_monifuzhu as 9; any other id falls through and does nothing.
		switch (v.getId()) {
		case R.id.layout_juesebanyan:
			switchActivity(1);
			break;
		case R.id.layout_xiuxianyizhi:
			switchActivity(2);
			break;
		case R.id.layout_dongzuomaoxian:
			switchActivity(3);
			break;
		case R.id.layout_wangluoyouxi:
			switchActivity(4);
			break;
		case R.id.layout_tiyujingsu:
			switchActivity(5);
			break;
		case R.id.layout_feixingsheji:
			switchActivity(6);
			break;
		case R.id.layout_jingyingcelve:
			switchActivity(7);
			break;
		case R.id.layout_qipaitiandi:
			switchActivity(8);
			break;
		case R.id.layout_monifuzhu:
			switchActivity(9);
			break;
		}
	}

	@Override
	protected void initViews() {
		// Lookups search the whole activity hierarchy rather than this fragment's own view, so
		// each returns the first view with that id.
		layout_juesebanyan = (RelativeLayout) getActivity().findViewById(
				R.id.layout_juesebanyan);
		layout_xiuxianyizhi = (RelativeLayout) getActivity().findViewById(
				R.id.layout_xiuxianyizhi);
		layout_dongzuomaoxian = (RelativeLayout) getActivity().findViewById(
				R.id.layout_dongzuomaoxian);
		layout_wangluoyouxi = (RelativeLayout) getActivity().findViewById(
				R.id.layout_wangluoyouxi);
		layout_tiyujingsu = (RelativeLayout) getActivity().findViewById(
				R.id.layout_tiyujingsu);
		layout_feixingsheji = (RelativeLayout) getActivity().findViewById(
				R.id.layout_feixingsheji);
		layout_jingyingcelve = (RelativeLayout) getActivity().findViewById(
				R.id.layout_jingyingcelve);
		layout_qipaitiandi = (RelativeLayout) getActivity().findViewById(
				R.id.layout_qipaitiandi);
		layout_monifuzhu = (RelativeLayout) getActivity().findViewById(
				R.id.layout_monifuzhu);
		iv_juesebanyan_icon = (ImageView) getActivity().findViewById(
				R.id.iv_juesebanyan_icon);
		iv_xiuxianyizhi_icon = (ImageView) getActivity().findViewById(
				R.id.iv_xiuxianyizhi_icon);
		iv_juesebanyan_icon = (ImageView) getActivity().findViewById(
				R.id.iv_juesebanyan_icon);
		iv_dongzuomaoxian_icon = (ImageView) getActivity().findViewById(
				R.id.iv_dongzuomaoxian_icon);
		iv_wangluoyouxi_icon = (ImageView) getActivity().findViewById(
				R.id.iv_wangluoyouxi_icon);
		iv_tiyujingsu_icon = (ImageView) getActivity().findViewById(
				R.id.iv_tiyujingsu_icon);
		iv_feixingsheji_icon = (ImageView) getActivity().findViewById(
				R.id.iv_feixingsheji_icon);
		iv_jingyingcelve_icon = (ImageView) getActivity().findViewById(
				R.id.iv_jingyingcelve_icon);
		iv_qipaitiandi_icon = (ImageView) getActivity().findViewById(
				R.id.iv_qipaitiandi_icon);
		iv_monifuzhu_icon = (ImageView) getActivity().findViewById(
				R.id.iv_monifuzhu_icon);
	}

	@Override
	protected void setListener() {
		// Every tile must have been found in initViews; a missing one is null here and throws a
		// NullPointerException.
		layout_juesebanyan.setOnClickListener(this);
		layout_xiuxianyizhi.setOnClickListener(this);
		layout_dongzuomaoxian.setOnClickListener(this);
		layout_wangluoyouxi.setOnClickListener(this);
		layout_tiyujingsu.setOnClickListener(this);
		layout_feixingsheji.setOnClickListener(this);
		layout_jingyingcelve.setOnClickListener(this);
		layout_qipaitiandi.setOnClickListener(this);
		layout_monifuzhu.setOnClickListener(this);
	}

	/**
	 * 跳转到 gametypeshowactivity
	 * 
	 * @param subTypeId
	 */
	private void switchActivity(int subTypeId) {
		// The explicit intent starts GameTypeShowActivity on top of the current activity.
		Intent intent = new Intent(getActivity(), GameTypeShowActivity.class);
		// The receiving activity reads the category under the key "subType" as an int from 1 to 9.
		intent.putExtra("subType", subTypeId);
		startActivity(intent);
	}

	@Override
	protected void fillData() {

	}

}
