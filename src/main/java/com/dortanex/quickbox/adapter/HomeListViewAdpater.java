/*
 * Shows one list row per type name, each with the type as a title and a one-line GridView of that
 * type's movies. The constructor builds one HomeGridViewAdapter per type in the order of types,
 * and getView fetches it by the same index, so both lists stay aligned. Clicking a cell opens a
 * detail screen chosen by the row's dimension id and records the movie on the application object.
 * Clicking the title opens the more screen with the type name and dimension id.
 */
package com.dortanex.quickbox.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortanex.quickbox.GlobalParams;
import com.dortanex.quickbox.MyApplication;
import com.dortanex.quickbox.R;
import com.dortanex.quickbox.activity.VarietyDetailActivity;
import com.dortanex.quickbox.activity.VideoDetailActivity;
import com.dortanex.quickbox.activity.VideoMoreActivity;
import com.dortanex.quickbox.bean.Movie;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HomeListViewAdpater extends BaseAdapter {
	private Context mContext;
	private Map<String, List<Movie>> type_movies;
	private List<String> types;
	/**
	 * Holds one grid adapter per entry of types, at the same index; built once in the constructor.
	 */
	private List<HomeGridViewAdapter> adapters;// 存放类型对应的电影gv的adapter
	private MyApplication app;
	/**
	 * 227 is only an initial value; the constructor replaces it with GlobalParams.VIDEO_WIDTH.
	 */
	private int cWidth=227;//根据屏幕分辨率设置
	private int hSpacing=10;

	
	public HomeListViewAdpater(Context context,Map<String, List<Movie>> type_movies, List<String> types,MyApplication app) {
		super();
		this.adapters=new ArrayList<HomeGridViewAdapter>();
		this.mContext=context;
		this.type_movies = type_movies;
		this.types=types;
		this.app=app;
		cWidth=GlobalParams.VIDEO_WIDTH;
		for(int i=0;i<types.size();i++){
			// Each type name must have a list in type_movies, since the grid adapter calls size()
			// on it in getCount.
			adapters.add(new HomeGridViewAdapter(mContext, type_movies.get(types.get(i))));
		}
	}

	public int getCount() {
		return types.size();
	}

	public Object getItem(int index) {
		return types.get(index);
	}

	public long getItemId(int index) {
		return types.size();
	}

	public View getView(final int index, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		// 当前行的电影gv

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.topic_list_item_list, parent, false);
			holder.gv = (GridView) convertView.findViewById(R.id.gridview);
			holder.topic_title_textview=(TextView)convertView.findViewById(R.id.tv_video_type);
			holder.topic_title_layout=(RelativeLayout) convertView.findViewById(R.id.topic_title_layout);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
        /*set GridView numcolumns   */
		int itemNum=adapters.get(index).getCount();
		// Sizes the grid to fit every item in one row: n columns of cWidth plus n+1 gaps. With
		// cWidth 227, 12 items and a gap of 10 this gives 2724 + 130 = 2854 pixels.
		int gridViewWidth=cWidth*itemNum+(itemNum+1)*hSpacing;
		LinearLayout.LayoutParams params =new LinearLayout.LayoutParams(gridViewWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
		holder.gv.setLayoutParams(params);
		
	    holder.gv.setColumnWidth(cWidth);
	    holder.gv.setHorizontalSpacing(hSpacing);
	    // NO_STRETCH keeps each column at exactly cWidth, so the computed width matches the
	    // columns and the cells are not widened.
	    holder.gv.setStretchMode(GridView.NO_STRETCH);
	    holder.gv.setNumColumns(itemNum);
	    holder.gv.setAdapter(adapters.get(index));
	    // Listeners are set again on every call because a recycled row may have belonged to
	    // another index; each captures the final index.
	    holder.gv.setOnItemClickListener(new AdapterView.OnItemClickListener()  {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The first movie of the row decides whether the variety or the video detail
				// screen opens.
				long dimensionId=type_movies.get(types.get(index)).get(0).getDimensionId();
				Intent intent;
				if(GlobalParams.VARIETY_DIMENSION_ID==dimensionId){//综艺
					intent=new Intent(mContext,VarietyDetailActivity.class);
				}else{
					intent=new Intent(mContext,VideoDetailActivity.class);
				}
				
				mContext.startActivity(intent);
				// position indexes the same list the grid adapter draws from, within its first
				// twelve entries.
				app.setCareMovie(type_movies.get(types.get(index)).get(position));
			}
		});	
		
		holder.topic_title_textview.setText(types.get(index));
		holder.topic_title_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				long dimensionId=type_movies.get(types.get(index)).get(0).getDimensionId();
				// Passes the type name under "type" and the long dimension id under "dimensionId".
				Intent intent=new Intent(mContext,VideoMoreActivity.class);
				intent.putExtra("type", types.get(index));
				intent.putExtra("dimensionId", dimensionId);
				mContext.startActivity(intent);
			}
		});
		
		return convertView;
	}
	
	
	
	public static class ViewHolder {
		GridView gv;
		TextView topic_title_textview;
		RelativeLayout topic_title_layout;
	} 

}
