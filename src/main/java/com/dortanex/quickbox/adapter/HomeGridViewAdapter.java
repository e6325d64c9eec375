/*
 * Supplies the cells for one horizontal row of movie covers, showing at most twelve of the Movie
 * list passed in, which is stored as given rather than copied. getView reuses inflated cells
 * through GViewHolder and picks one of two cover path schemes from the first movie's dimension id.
 * It passes the built URL to the shared ImageLoader with the options made in the constructor, then
 * fills the price and title text.
 */
package com.dortanex.quickbox.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortanex.quickbox.ConstantValue;
import com.dortanex.quickbox.GlobalParams;
import com.dortanex.quickbox.R;
import com.dortanex.quickbox.bean.Movie;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 每个专题
 *
 */
public class HomeGridViewAdapter extends BaseAdapter implements ConstantValue {
	
	private List<Movie> movies;
	/**
	 * Upper bound applied in getCount, so positions 12 and beyond are never asked for even when
	 * the list is longer.
	 */
	private static final int FIXED_NUM=12;//固定每种类型显示的电影个数
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	
    private Context mContext;
    public HomeGridViewAdapter(Context c,List<Movie> movies) {
        mContext = c;
        this.movies = movies;
        imageLoader = ImageLoader.getInstance();
		// One placeholder drawable covers loading, empty URI and failure; images are cached in
		// memory and on disc, and RGB_565 decodes at two bytes per pixel instead of the four of
		// ARGB_8888.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.video_default_icon)
				.showImageForEmptyUri(R.drawable.video_default_icon)
				.showImageOnFail(R.drawable.video_default_icon)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
    }
    
    @Override
    public int getCount() {
        // For 20 movies this gives 12, for 5 it gives 5; an empty list gives 0, so getView never
        // runs and movies.get(0) is never reached.
        return movies.size()<=FIXED_NUM?movies.size():FIXED_NUM;
    }

    public Object getItem(int position) {
        // Always null, so callers cannot fetch a Movie through the adapter and must index the list
        // themselves.
        return null;
    }

    public long getItemId(int position) {
        // Returns the list size for every position, so the id does not tell cells apart.
        return movies.size();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
    	GViewHolder gvh;
        if (convertView == null) {
        	gvh=new GViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.topic_item,null,false);
            gvh.topic_thumb_imageview=(ImageView) convertView.findViewById(R.id.topic_thumb_imageview);
            gvh.topic_video_price=(TextView)convertView.findViewById(R.id.topic_video_price);
            gvh.topic_video_title_textview=(TextView)convertView.findViewById(R.id.topic_video_title_textview);
            gvh.topic_video_sub_info=(TextView) convertView.findViewById(R.id.topic_video_sub_info);
            gvh.topic_coverFoot_layout=(RelativeLayout) convertView.findViewById(R.id.topic_coverFoot_layout);
            convertView.setTag(gvh);
        } else {
        	gvh=(GViewHolder) convertView.getTag();
        }
        
        String url=null;
        // Only the first movie's dimension decides the branch, so the whole row is treated as one
        // kind.
        long dimensionId=movies.get(0).getDimensionId();
        if(GlobalParams.VARIETY_DIMENSION_ID!=dimensionId){//不是综艺
        	// Built as HOST_FILE + prefix + "/" + picPath + "/" + picName; the variety branch uses
        	// the same shape with the V-prefixed path fields.
        	url=GlobalParams.HOST_FILE+ConstantValue.MOVIE_COVER_PATH_PREFIX+"/"
    				+movies.get(position).getPicPath()+"/"
    				+movies.get(position).getPicName();
        	// Recycled cells may come from the variety branch with the footer shown, so visibility
        	// is set again on both branches; INVISIBLE keeps the footer's space in the layout.
        	gvh.topic_coverFoot_layout.setVisibility(View.INVISIBLE);
        }else{
        	url=GlobalParams.HOST_FILE+ConstantValue.VARIETY_COVER_PATH_PREFIX+"/"
    		+movies.get(position).getVPicPath()+"/"
    		+movies.get(position).getVPicName();
        	gvh.topic_video_sub_info.setVisibility(View.VISIBLE);
        	gvh.topic_coverFoot_layout.setVisibility(View.VISIBLE);
        	gvh.topic_video_sub_info.setText(mContext.getString(R.string.text_update_to)+movies.get(position).getVTag());
        }
        imageLoader.displayImage(url, gvh.topic_thumb_imageview, options);
        // Price is divided by 100f, so a price of 1250 is shown as the currency prefix followed by
        // 12.5.
        gvh.topic_video_price.setText(mContext.getString(R.string.text_renminbi)+movies.get(position).getPrice()/100f);
        gvh.topic_video_title_textview.setText(movies.get(position).getName());
        
        return convertView;
    }
    
    /**
     * Caches the cell's child views on the cell's tag so getView skips findViewById when a view is
     * recycled.
     */
    public static class GViewHolder {
    	ImageView topic_thumb_imageview;
    	TextView topic_video_title_textview;
    	TextView topic_video_price;
    	TextView topic_video_sub_info;//综艺更新到
    	RelativeLayout topic_coverFoot_layout; //综艺时显示 ，其他时隐藏
    } 
}
