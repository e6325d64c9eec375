/*
 * Shows the detail page for the app returned by app.getCareApp() and drives that app's download
 * button. initViews must run before fillData, because fillData uses the views, currentApp and the
 * download item that initViews sets. fillData fills the texts, logo, screenshot grid and
 * permission list, then starts a timer that reads the item's row from the download_app table every
 * 1200 ms. The timer thread stores the state and percentage in fields and sends a message to the
 * handler, which relabels the button on the UI thread. Button clicks write the opposite state back
 * to the same table, and onDestroy stops the timer.
 */
package com.dortanex.quickbox.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortanex.quickbox.ConstantValue;
import com.dortanex.quickbox.GlobalParams;
import com.dortanex.quickbox.R;
import com.dortanex.quickbox.bean.App;
import com.dortanex.quickbox.bean.AppAndRights;
import com.dortanex.quickbox.bean.AppPic;
import com.dortanex.quickbox.download.ContentValue;
import com.dortanex.quickbox.download.DownloadAppItem;
import com.dortanex.quickbox.util.DateUtil;
import com.dortanex.quickbox.util.DensityUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GameDetailActivity extends BaseActivity implements View.OnClickListener,ContentValue{

	private TextView tv_top_bar_title;
	private ImageView iv_btn_top_bar_right;
	private ImageView iv_btn_top_bar_left;
	private RelativeLayout permission_expand_layout;
	private ImageView iv_expand_permission_description;
	private TextView tv_game_description_expanding;//展开按钮
	private TextView tv_game_detail_source;
	private TextView tv_game_detail_update_date;
	private TextView tv_game_detail_company;
	private TextView tv_game_detail_version;
	private TextView tv_game_detail_permission_description;//展开的权限说明
	private TextView tv_game_detail_permission_nums;//显示权限的数目，点击展开权限列表
	private TextView tv_btn_download_directly;
	private TextView tv_game_detail_description;
	private TextView tv_game_detail_volume;
	private TextView tv_game_detail_language;
	private TextView tv_game_detail_title;
	private TextView tv_game_detail_download_times;
	private ImageView iv_game_detail_icon;
	private GridView gallery ;
	private DisplayImageOptions iconOptions;
	private DisplayImageOptions clipOptions;
	/**
	 * The app being shown, taken from the application object in initViews. When it is null,
	 * fillData skips the view filling and the handler returns at once.
	 */
	private App currentApp;
	/**
	 * Screenshot records that the adapter reads each time it draws, so whatever list this field
	 * holds when the grid lays out decides what it shows.
	 */
	private List<AppPic> picList;
	/**
	 * Full screenshot URLs built in fillData and handed to the application object.
	 */
	private List<String> picUrlList;
	private GalleryImageAdapter galleryImageAdapter;
	private ScrollView scrollview_game_detail_page;
	/**
	 * Simple class name of the calling screen from the intent extra "flag"; the back button uses
	 * it to choose where to return.
	 */
	private String flag;
	private ProgressBar progressBar;
	/**
	 * Download record from the application object; when it is null there is no polling, and the
	 * button cannot start a download.
	 */
	private DownloadAppItem currentAppDownloadItem;
	private Timer timer;
	private TimerTask timerTask;
	/**
	 * Last progress text the timer thread read from the database, used in the button labels; it
	 * stays null until a poll finds a row.
	 */
	private String percentage;
	@Override
	protected void fillData() {
		
		//用来查询当前app对应的下载状态
		timer = new Timer(true);
		timerTask = new TimerTask() {
			
			@Override
			public void run() {
				// Runs off the UI thread, so it only reads the database and sets fields; message 0
				// passes the view update to the handler.
				List<DownloadAppItem> ls = db.findItemsByWhereAndWhereValue(
						"id", currentAppDownloadItem.getId()+"",
						DownloadAppItem.class, "download_app", null);
				// No row for the id gives state 0, which the handler ignores, and percentage keeps
				// its previous value.
				if(ls.size()==0){
					CURRENT_DOWNLOAD_STATE = 0;
				}else{
					DownloadAppItem dai = ls.get(0);
					CURRENT_DOWNLOAD_STATE = dai.getDownloadState();
					percentage = dai.getPercentage();
				}
				handler.sendEmptyMessage(0);
			}
		};
		// With a download item, the first poll runs at once, then every 1200 ms until onDestroy
		// cancels the timer; without one there is nothing to poll.
		if(currentAppDownloadItem!=null)
			timer.schedule(timerTask, 0, 1200);
		
		if(currentApp!=null){
			tv_game_detail_title.setText(currentApp.getName());//设置游戏title
			tv_game_detail_volume.setText(currentApp.getVolume());//设置大小
			//设置版本号
			tv_game_detail_version.setText(getString(R.string.text_version_colon)+currentApp.getVersion());
			//设置下载次数
			tv_game_detail_download_times.setText(getString(R.string.text_downloading_times_colon)+currentApp.getLoadTimes()+"次");
			//设置语言
			tv_game_detail_language.setText(getString(R.string.text_language_colon)+currentApp.getLanguage());
			
			//设置更新时间
			Date date=null;
			// A missing publish date is shown as the current date.
			if(currentApp.getPubDate()==null){
				date = new Date();
			}else{
				date = new Date(currentApp.getPubDate());
			}
			tv_game_detail_update_date.setText(getString(R.string.text_update_colon)+DateUtil.format(date));
			
			//设置作者/开发商
			tv_game_detail_company.setText(getString(R.string.text_author_colon)+currentApp.getDeveloper());
			
			//设置游戏介绍
			tv_game_detail_description.setText(getString(R.string.text_game_description_colon)+currentApp.getBrief());
			
			
			List<AppAndRights> rightList = currentApp.getRightList();
			//设置权限说明
			if(rightList!=null&&rightList.size()>0){
				// Only names that are not empty are appended, each on its own line, but the count
				// below uses the full list size, so an entry with an empty name still counts.
				for(int i=0;i<rightList.size();i++){
					if(!TextUtils.isEmpty(rightList.get(i).getName()))
						tv_game_detail_permission_description.append(rightList.get(i).getName()+"\n");
				}
				tv_game_detail_permission_nums.setText(getString(R.string.text_app_permissions)+rightList.size()+
						getString(R.string.text_app_permissions_right));
			}else{
				tv_game_detail_permission_description.setText(R.string.text_currently_have_not);
				tv_game_detail_permission_nums.setText(R.string.text_app_permissions_zero);
			}
			tv_top_bar_title.setText(currentApp.getName());//设置应用title

			// URL = host + logo prefix + "/" + logo path + "/" + logo name; the screenshot URLs
			// below reuse the app's logo path as their first folder.
			String url = GlobalParams.HOST_FILE+ConstantValue.LOGO_PATH_PREFIX+"/"+currentApp.getLogoPath()+"/"+currentApp.getLogoName();
			//设置logo
			imageLoader.displayImage(url, iv_game_detail_icon,iconOptions);
			
			// An app without pictures keeps the empty list from initViews.
			if(currentApp.getPicList()!=null)
				picList = currentApp.getPicList();
			picUrlList = new ArrayList<String>();
			//设置轮播图片
			if(picList!=null&&picList.size()>0){
				for(int i=0;i<picList.size();i++){
					// Same formula as the adapter's getView, so picUrlList and the grid index the
					// same pictures in the same order.
					String clipPicUrl = GlobalParams.HOST_FILE+ConstantValue.APP_PICTRUES_PREFIX + "/" +
							currentApp.getLogoPath() + "/" + picList.get(i).getPath() + "/" + picList.get(i).getPicName();
					picUrlList.add(clipPicUrl);
				}
				// The list reaches the application object only when there are pictures; otherwise
				// the object keeps what it held before.
				app.setPicList(picUrlList);
			}
			
			int itemWidth = DensityUtil.dip2px(this, 120); // 每个Item的宽度
			// Sized so that every picture fits in one row: n items, n-1 gaps of 10 px, plus 40.
			// With 3 pictures and an itemWidth of 240 px that is 720 + 20 + 40 = 780; with no
			// pictures it is -10 + 40 = 30.
			int allWidth = picList.size()*itemWidth+(picList.size()-1)*10+40;
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(allWidth,
					LinearLayout.LayoutParams.WRAP_CONTENT);

			gallery.setLayoutParams(params); // 设置GridView的布局参数

			gallery.setColumnWidth(itemWidth); //each item's width
			// This spacing has to match the 10 used in allWidth, or the row no longer adds up to
			// the grid's width.
			gallery.setHorizontalSpacing(10); // space between two item
			gallery.setStretchMode(GridView.NO_STRETCH);
			gallery.setNumColumns(picList.size()); // one column per picture
			//add data
			galleryImageAdapter = new GalleryImageAdapter(this);
			gallery.setAdapter(galleryImageAdapter);
			gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The tapped position is passed on, so MyViewPagerActivity opens on that
					// picture.
					Intent intent = new Intent(GameDetailActivity.this,MyViewPagerActivity.class);
					intent.putExtra("position", position);
					startActivity(intent);
				}
			});
		}
		// Sets up the install button at once for a download that finished earlier, without waiting
		// for a poll to report state 6.
		if(currentAppDownloadItem!=null){
			String filePath = currentAppDownloadItem.getFilePath();
			final File f = new File(filePath);
			Long id = currentAppDownloadItem.getId();
			if(f.exists()){
				//如果文件路径含有“_downloading”则表示该应用正在下载中
				if(!filePath.contains(GlobalParams.DOWNLOADING_SUFFIX)&&id==currentApp.getId()){
					//如果该文件路径存在切不含有正在下载字样就认为是文件下载完成，但并不能完全确定，可以使用md5等方式比对
					tv_btn_download_directly.setText(R.string.text_install);
					tv_btn_download_directly.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							installApk(f);
						}
					});
				}
			}
		}
	}

	@Override
	protected void setLayout() {
		setContentView(R.layout.activity_game_detail);
	}

	@Override
	protected void initViews() {
		super.initViews();
		// Both come from the application object; fillData, the timer task and the handler rely on
		// the values read here.
		currentApp = app.getCareApp();
		currentAppDownloadItem = app.getStartDownloadAppItem();
		gallery = (GridView) findViewById(R.id.pic_gallery);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		iv_expand_permission_description = (ImageView) findViewById(R.id.iv_expand_permission_description);
		permission_expand_layout = (RelativeLayout) findViewById(R.id.permission_expand_layout);
		tv_game_detail_permission_description = (TextView) findViewById(R.id.tv_game_detail_permission_description);
		scrollview_game_detail_page = (ScrollView) findViewById(R.id.scrollview_game_detail_page);
		tv_game_description_expanding = (TextView) findViewById(R.id.tv_game_description_expanding);
		tv_game_detail_description = (TextView) findViewById(R.id.tv_game_detail_description);
		iv_game_detail_icon = (ImageView) findViewById(R.id.iv_game_detail_icon);
		tv_game_detail_title = (TextView) findViewById(R.id.tv_game_detail_title);
		tv_game_detail_volume = (TextView) findViewById(R.id.tv_game_detail_volume);
		tv_game_detail_source = (TextView) findViewById(R.id.tv_game_detail_source);
		tv_game_detail_language = (TextView) findViewById(R.id.tv_game_detail_language);
		tv_game_detail_update_date = (TextView) findViewById(R.id.tv_game_detail_update_date);
		tv_game_detail_company = (TextView) findViewById(R.id.tv_game_detail_company);
		tv_game_detail_download_times = (TextView) findViewById(R.id.tv_game_detail_download_times);
		tv_game_detail_version = (TextView) findViewById(R.id.tv_game_detail_version);
		tv_game_detail_permission_nums = (TextView) findViewById(R.id.tv_game_detail_permission_nums);
		tv_top_bar_title = (TextView) findViewById(R.id.tv_top_bar_title);
		iv_btn_top_bar_right = (ImageView) findViewById(R.id.iv_btn_top_bar_right);
		iv_btn_top_bar_left = (ImageView) findViewById(R.id.iv_btn_top_bar_left);
		tv_btn_download_directly = (TextView) findViewById(R.id.tv_btn_download_directly);
		
		// Icons keep full ARGB_8888 quality, while screenshots use RGB_565, which takes half the
		// memory per pixel and has no alpha. Both show a placeholder while loading, for an empty
		// URL or on failure, and both cache in memory and on disk.
		iconOptions = new DisplayImageOptions.Builder() 
		.showImageOnLoading(R.drawable.game_default_icon)
		.showImageForEmptyUri(R.drawable.game_default_icon)
		.showImageOnFail(R.drawable.game_default_icon)
        .cacheInMemory(true)// default false 内存
        .cacheOnDisc(true)// default false 本地
        .bitmapConfig(Bitmap.Config.ARGB_8888)
        .build();
		clipOptions = new DisplayImageOptions.Builder() 
		.showImageOnLoading(R.drawable.game_screenshot_bg)
		.showImageForEmptyUri(R.drawable.game_screenshot_bg)
		.showImageOnFail(R.drawable.game_screenshot_bg)
        .cacheInMemory(true)// default false 内存
        .cacheOnDisc(true)// default false 本地
        .bitmapConfig(Bitmap.Config.RGB_565)
        .build();
		// Empty until fillData replaces it with currentApp's list, if the app has one.
		picList = new ArrayList<AppPic>();
		iv_btn_top_bar_right.setVisibility(View.INVISIBLE);
		iv_btn_top_bar_left.setVisibility(View.VISIBLE);
		// Read once here; only the back button case in onClick uses it.
		flag = getIntent().getStringExtra("flag");
	}

	@Override
	protected void setListener() {
		permission_expand_layout.setOnClickListener(this);
		tv_game_description_expanding.setOnClickListener(this);
		iv_btn_top_bar_left.setOnClickListener(this);
		tv_btn_download_directly.setOnClickListener(this);
		progressBar.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_game_description_expanding ://展开详情描述

			// The toggle state is read from the label text, so the label, line limit and arrow
			// must always change together.
			if(TextUtils.equals(tv_game_description_expanding.getText(), getString(R.string.text_expand))){
				tv_game_description_expanding.setText(getString(R.string.text_shrink));
				// 100 lines serves as the expanded limit; collapsing goes back to 6.
				tv_game_detail_description.setMaxLines(100);
				//动态修改图标
				Drawable upArrow = getResources().getDrawable(R.drawable.img_up_action);
				// setCompoundDrawables draws a drawable within its existing bounds, so they are
				// set to its natural size first, or the arrow would not show.
				upArrow.setBounds(0, 0, upArrow.getMinimumWidth(), upArrow.getMinimumHeight());
				tv_game_description_expanding.setCompoundDrawables(null, null, upArrow, null);
				
				int[] position = new int[2];
				// Read before the new line limit is laid out, so tv_bottom is the label's window
				// position from before the text grew.
				tv_game_description_expanding.getLocationInWindow(position);//Bottom=position[1]+tv.getHeight()
				
				tv_game_description_expanding.post(new Runnable() {
					
					@Override
					public void run() {
						tv_game_description_expanding.postInvalidate();// 刷新view
					}
				});
				
				final int tv_bottom = position[1]+tv_game_description_expanding.getHeight();//获取view的bottom
				// Posting delays the scroll until after the pending layout pass, when the longer
				// text is in place.
				scrollview_game_detail_page.post(new Runnable() {//scrollview滚动到指定location
					
					@Override
					public void run() {
						scrollview_game_detail_page.scrollTo(GlobalParams.screenWidth, tv_bottom);
					}
				});
			}else{
				tv_game_description_expanding.setText(getString(R.string.text_expand));
				// 6 lines is the collapsed limit and must match the text_expand state of the
				// label.
				tv_game_detail_description.setMaxLines(6);
				Drawable downArrow = getResources().getDrawable(R.drawable.img_down_action);
				downArrow.setBounds(0, 0, downArrow.getMinimumWidth(), downArrow.getMinimumHeight());
				tv_game_description_expanding.setCompoundDrawables(null, null, downArrow, null);
			}
			break;
		case R.id.permission_expand_layout://展开权限列表
			// Only VISIBLE and GONE are handled; an INVISIBLE list is left as it is.
			if(tv_game_detail_permission_description.getVisibility() == View.VISIBLE){
				tv_game_detail_permission_description.setVisibility(View.GONE);
				iv_expand_permission_description.setImageResource(R.drawable.img_down_action);
			}else if(tv_game_detail_permission_description.getVisibility() == View.GONE){
				tv_game_detail_permission_description.setVisibility(View.VISIBLE);
				iv_expand_permission_description.setImageResource(R.drawable.img_up_action);
				int[] position = new int[2];
				tv_game_detail_permission_description.getLocationInWindow(position);
				// The scroll to the bottom is posted, so it runs after the newly shown list has
				// been laid out.
				scrollview_game_detail_page.post(new Runnable() {
					
					@Override
					public void run() {
						scrollview_game_detail_page.fullScroll(ScrollView.FOCUS_DOWN);
					}
				});
			}
			break;
		case R.id.tv_btn_download_directly://直接下载或安装
			// The action is chosen by the button's current text, so these literals must match the
			// ones the handler writes. The click sets the opposite state (暂停 sets 3, 继续 sets 2)
			// and disables the button until the next poll re-enables it.
			// Without a download item there is nothing to download.
			String tv_btn_download_directly_str = tv_btn_download_directly.getText().toString();
			if(!TextUtils.isEmpty(tv_btn_download_directly_str)){
				if(tv_btn_download_directly_str.contains("继续")){
					// The label shows the last polled percentage until the next poll relabels the
					// button from the state written below.
					tv_btn_download_directly.setText("等待中("+percentage+")");
					tv_btn_download_directly.setClickable(false);
					List<DownloadAppItem> ls = db.findItemsByWhereAndWhereValue(
							"id", currentAppDownloadItem.getId()+"",
							DownloadAppItem.class, "download_app", null);
					if(ls.size()!=0){
						DownloadAppItem dai = ls.get(0);
						// After the next poll reads this 2 back, the handler labels the button 暂停
						// and makes it clickable again.
						dai.setDownloadState(2);
						db.updateValuesByJavaBean("download_app", "id=?", 
								new String[]{dai.getId()+""}, dai);
					}
				}else if(tv_btn_download_directly_str.contains("暂停")){
					tv_btn_download_directly.setText("等待中("+percentage+")");
					tv_btn_download_directly.setClickable(false);
					List<DownloadAppItem> ls = db.findItemsByWhereAndWhereValue(
							"id", currentAppDownloadItem.getId()+"",
							DownloadAppItem.class, "download_app", null);
					if(ls.size()!=0){
						DownloadAppItem dai = ls.get(0);
						// After the next poll reads this 3 back, the handler labels the button 继续
						// and makes it clickable again.
						dai.setDownloadState(3);
						db.updateValuesByJavaBean("download_app", "id=?", 
								new String[]{dai.getId()+""}, dai);
					}
				}else if(tv_btn_download_directly_str.contains("免费下载")&&currentAppDownloadItem!=null){
					toDownload();
				}
			}
			break;

		case R.id.iv_btn_top_bar_left://返回
			
			// A non-null flag that matches neither screen opens nothing and only finishes; a null
			// flag goes to IndexActivity.
			if(flag!=null){
				if(flag.equalsIgnoreCase(GameTypeShowActivity.class.getSimpleName())){
					switchActivity(GameTypeShowActivity.class);
				}else if(flag.equalsIgnoreCase(GameSearchActivity.class.getSimpleName())){
					switchActivity(GameSearchActivity.class);
				}
			}else{
				switchActivity(IndexActivity.class);
			}
			finish();
			break;
		}
	}
	
	
	/**
	 * Written by the timer thread and read by the handler; 0 means the table has no row for the
	 * item.
	 */
	private int CURRENT_DOWNLOAD_STATE = 0;
	/**
	 * Built with no Looper argument, the handler is bound to the thread that constructs the
	 * activity, which is the UI thread, so handleMessage may touch views.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(currentApp==null) return;
			System.out.println(currentApp.getName()+":"+CURRENT_DOWNLOAD_STATE);
			// States 2 and 3 give a clickable pause or resume label. 4 and 7 show waiting and
			// block clicks. 6 offers install. Any other value, including 0, leaves the button
			// unchanged.
			if(CURRENT_DOWNLOAD_STATE ==2){
				tv_btn_download_directly.setText("暂停("+percentage+")");
				tv_btn_download_directly.setClickable(true);
			}else if(CURRENT_DOWNLOAD_STATE ==3){
				tv_btn_download_directly.setText("继续("+percentage+")");
				tv_btn_download_directly.setClickable(true);
			}else if(CURRENT_DOWNLOAD_STATE ==6){//显示安装
					final File f;
					if(currentAppDownloadItem!=null){
						String filePath = currentAppDownloadItem.getFilePath();
						f = new File(filePath);
						Long id = currentAppDownloadItem.getId();
						// If the file exists but its path still has the downloading suffix,
						// nothing changes on this poll.
						if(f.exists()){
							//如果文件路径含有“_downloading”则表示该应用正在下载中
							if(!filePath.contains(GlobalParams.DOWNLOADING_SUFFIX)&&id==currentApp.getId()){
								//如果该文件路径存在切不含有正在下载字样就认为是文件下载完成，但并不能完全确定，可以使用md5等方式比对
								tv_btn_download_directly.setText(R.string.text_install);
								tv_btn_download_directly.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										installApk(f);
									}
								});
							}
						}else{
							Toast.makeText(GameDetailActivity.this, "安装包出错！", Toast.LENGTH_SHORT).show();
						}
					}
			}else if(CURRENT_DOWNLOAD_STATE ==7){
				tv_btn_download_directly.setText("等待下载");
				tv_btn_download_directly.setClickable(false);
			}else if(CURRENT_DOWNLOAD_STATE ==4){
				tv_btn_download_directly.setText("等待下载");
				tv_btn_download_directly.setClickable(false);
			}
		}
	};
	
	/**
	 * Marks the item as waiting (state 4), hands it to the application object and broadcasts the
	 * download action. It then stores the item in download_app. The caller must make sure
	 * currentAppDownloadItem is not null, as onClick does.
	 */
	public void toDownload() {

		currentAppDownloadItem.setDownloadState(4);//设置该app为等待下载状态
		app.setStartDownloadAppItem(currentAppDownloadItem);//记录要下载的app
		Intent intent = new Intent();
		intent.setAction("com.dortanex.quickbox.download.app");
		sendBroadcast(intent);//广播启动下载
		
		// Clicks stay blocked until a poll reports state 2 or 3.
		tv_btn_download_directly.setClickable(false);//设置该按钮不可点击，放间隔时间查询
		tv_btn_download_directly.setText("等待下载");
		//保存信息到数据库
		List<DownloadAppItem> ls = db.findItemsByWhereAndWhereValue(
				"id", currentAppDownloadItem.getId()+"",
				DownloadAppItem.class, "download_app", null);
		// Upsert by id: insert when no row exists, otherwise overwrite that row with the item's
		// fields.
		if(ls.size()==0){
			db.insertObject(currentAppDownloadItem, "download_app");
		}else{
			db.updateValuesByJavaBean("download_app", "id=?", 
					new String[]{currentAppDownloadItem.getId()+""}, currentAppDownloadItem);
		}
	}
	
	/**
	 * Builds each screenshot cell from picList when the grid draws; getItem and getItemId both
	 * return the position itself.
	 */
	public class GalleryImageAdapter extends BaseAdapter {

		private Context mContext;
		
		public GalleryImageAdapter(Context context) {
			this.mContext = context;
		}

		@Override
		public int getCount() {
			return picList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new ImageView is made on every call and convertView is not reused; the loader
			// fills it asynchronously using clipOptions.
			ImageView image = new ImageView(mContext);
			String clipPicUrl = GlobalParams.HOST_FILE+ConstantValue.APP_PICTRUES_PREFIX + "/" +
					currentApp.getLogoPath() + "/" + picList.get(position).getPath() + "/" + picList.get(position).getPicName();
			// The tag holds the URL of the picture this view was built for.
			image.setTag(clipPicUrl);
			imageLoader.displayImage(clipPicUrl, image,clipOptions);
			return image;
		}
		
	}

	@Override
	protected void onDestroy() {
		// Cancelling both stops further polls, so the task no longer reads the database or
		// messages the handler once the activity is gone. A poll that is already running still
		// finishes.
		super.onDestroy();
		// timer and timerTask are only set in fillData, so these checks cover an activity
		// destroyed before fillData ran.
		if(timer!=null)
			timer.cancel();
		if(timerTask!=null)
			timerTask.cancel();
	}
}
