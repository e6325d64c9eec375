/*
 * Builds the home tab: a header carousel of up to five recommended movies with dot indicators and
 * a title, above a list of movie categories. fillData runs a MyHttpTask that fetches page 1 of
 * recommendations, then either the category map cached on app or a full listing. onPostExecute
 * then filters the category names and orders them by the dimension position of each category's
 * first movie, and creates or notifies the list adapter. mHandler moves the carousel one page
 * every sleepTime milliseconds while the screen is resumed. A ConnectivityReceiver sets
 * GlobalParams.HOST, HOST_FILE and CURRENT_NET_TYPE_FLAG; the flag decides which categories the
 * next load keeps.
 */
package com.dortanex.quickbox.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortanex.quickbox.ConstantValue;
import com.dortanex.quickbox.GlobalParams;
import com.dortanex.quickbox.R;
import com.dortanex.quickbox.adapter.HomeListViewAdpater;
import com.dortanex.quickbox.bean.Movie;
import com.dortanex.quickbox.engine.MovieEngine;
import com.dortanex.quickbox.engine.impl.MovieEngineImpl;
import com.dortanex.quickbox.receiver.ConnectivityReceiver;
import com.dortanex.quickbox.receiver.ConnectivityReceiver.NetType;
import com.dortanex.quickbox.util.MyHttpTask;
import com.dortanex.quickbox.util.PromptManager;
import com.dortanex.quickbox.view.InfiniteLoopViewPager;
import com.dortanex.quickbox.view.InfiniteLoopViewPagerAdapter;
import com.dortanex.quickbox.view.MyPagerAdapter;
import com.dortanex.quickbox.view.MyViewPagerInfinite;
import com.dortanex.quickbox.view.PullDownUpListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TabMainActivity extends TabBaseActivity implements
        MyViewPagerInfinite.OnPageChangeListener, ConstantValue,
        PullDownUpListView.OnRefreshOrLoadListener, MyHttpTask.NoNetworkListener,
        ConnectivityReceiver.OnNetworkAvailableListener {
    private PullDownUpListView listView; // 视频集合listview
    private List<String> types;
    private List<String> typesCopy;
    private List<Integer> typePositions;
    private Map<String, List<Movie>> type_movies;
    private KeyeePageAdapter adapter;
    private List<ImageView> images;
    private InfiniteLoopViewPager viewPager; // 推荐集合viewpager
    private List<ImageView> dotViews;  //焦点集合
    private TextView tTitle;

    private List<Movie> recommendMovies;
    private InfiniteLoopViewPagerAdapter pagerAdapter;
    private HomeListViewAdpater homeListViewAdapter;
    private View pager_layout;
    // 无网络显示布局
    private LinearLayout no_wifi_layout;
    // 刷新重试
    private Button refresh_btn;
    private ImageView imgbtnSearch;
    private DisplayImageOptions options;
    private static final int RECOMMEND_COUNT = 5;
    // 网络变化监听接收者
    private ConnectivityReceiver connectivityReceiver;

    private int oldPosition = 0;// 记录上一次的位置
    private int currentPosition = 0; // 记录当前的位置
    /**
     * Message what 0 moves one page forward with animation and reposts itself; what 1 only
     * reposts. Both stop reposting once app.isRun is false or app.isDown is true. The handler is
     * also handed to the carousel through setInfinateAdapter.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) { // handler自带方法，实现定时器
            super.handleMessage(msg);
            switch (msg.what) {
                case 0: // 执行具体的轮播逻辑
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1,
                            true);
                    if (app.isRun && !app.isDown) {
                        sendEmptyMessageDelayed(0, sleepTime);
                    }
                    break;
                case 1: // 重新开始轮播
                    if (app.isRun && !app.isDown) {
                        sendEmptyMessageDelayed(0, sleepTime);
                    }
                    break;
            }

        }

    };

    /**
     * Delay in milliseconds between carousel steps; it is read each time a step is posted, so a
     * change applies from the next step.
     */
    private int sleepTime = 3000; // 轮播图暂停时间为3秒
    // 检测当前网络类型
    private NetType currentNetType = NetType.NET_NONE;


    // 保存综艺类别的位置
    private int varietyPosition = RECOMMEND_COUNT / 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews() {
        super.initViews();
        // 正常主页xml
        this.images = new ArrayList<ImageView>();
        this.dotViews = new ArrayList<ImageView>();
        pager_layout = View.inflate(this, R.layout.viewpager_layout_infinite,
                null);
        tTitle = (TextView) pager_layout.findViewById(R.id.tv_title);
        viewPager = (InfiniteLoopViewPager) pager_layout
                .findViewById(R.id.view_pager);
        listView = (PullDownUpListView) findViewById(R.id.listview);
        imgbtnSearch = (ImageView) findViewById(R.id.iv_btn_top_bar_right);
        // 无网络显示布局
        no_wifi_layout = (LinearLayout) findViewById(R.id.no_wifi_layout);
        // 刷新重试
        refresh_btn = (Button) findViewById(R.id.refresh_btn);
        // 去除上拉加载
        listView.setPullUpToLoadEnable(false);
        imgbtnSearch.setVisibility(View.VISIBLE);
        // 储存推荐的内容
        recommendMovies = new ArrayList<Movie>();
        // 根据当前需要的焦点数量，设计一个ImageView集合
        for (int i = 0; i < RECOMMEND_COUNT; i++) {
            // Relies on dot_1 through dot_5 having consecutive generated ids, since the i-th dot
            // is looked up as dot_1 + i.
            ImageView view = (ImageView) pager_layout.findViewById(R.id.dot_1 + i);
            dotViews.add(view);
            // The i-th image is the carousel page for position i and is reused each time that page
            // is shown.
            ImageView image = new ImageView(getApplicationContext());
            image.setClickable(true);
            image.setFocusable(true);
            images.add(image);
        }
        // 如果点击图片，跳转到视频资料库
        for (int i = 0; i < RECOMMEND_COUNT; i++) {
            ImageView iv = images.get(i);
            iv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(TabMainActivity.this,
                            VideoDetailActivity.class);
                    startActivity(intent);
                    // Runs after startActivity, but the new screen is created later on this
                    // thread, so it still sees this movie; currentPosition is the page last
                    // reported by onPageSelected.
                    app.setCareMovie(recommendMovies.get(currentPosition));
                }
            });
        }
        viewPager.setOnPageChangeListener(this);
        type_movies = new HashMap<String, List<Movie>>();
        types = new ArrayList<String>();
        typePositions = new ArrayList<Integer>();
        typesCopy = new ArrayList<String>();
        // 使用DisplayImageOption.Builder()创建DisplayImageOptions
        options = new DisplayImageOptions.Builder().
                showImageOnLoading(R.drawable.large_logo_default_4). // 设置图片在下载期间显示的图片
                showImageForEmptyUri(R.drawable.large_logo_default_4). // 设置图片Uri为空或是错误的时候显示的图片
                showImageOnFail(R.drawable.large_logo_default_4). // 设置图片加载/解码过程中错误时候显示的图片
                cacheInMemory(true). // 设置下载的图片是否缓存在内存中
                cacheOnDisc(true). // 设置下载的图片是否缓存在SD卡中
                bitmapConfig(Bitmap.Config.RGB_565). // 设置图片的解码类型
                build();
        connectivityReceiver = new ConnectivityReceiver(TabMainActivity.this);
		/*
         * 绑定监听事件
		 */
        connectivityReceiver.bind(this);
    }


    @Override
    protected void setLayout() {
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void setListener() {
        super.setListener();
        imgbtnSearch.setOnClickListener(this);
        refresh_btn.setOnClickListener(this);
        // 设置下拉监听事件
        listView.setOnRefreshOrLoadListener(this);
        viewPager.setOnClickListener(this);
        viewPager.setOnPageChangeListener(this);
    }


    @Override
    protected void fillData() {
        MyHttpTask<Void, Map<String, List<Movie>>> t = new MyHttpTask<Void, Map<String, List<Movie>>>() {
            @Override
            protected void onPreExecute() {
                // The dialog opened here is closed first thing in onPostExecute.
                PromptManager.showProgressDialog(TabMainActivity.this,
                        getString(R.string.text_loading), false);
            }

            @Override
            protected void onPostExecute(Map<String, List<Movie>> result) {
                PromptManager.closeProgressDialog();
                // doInBackground turns a missing or empty recommendation list into an empty map,
                // so either case shows the retry layout instead of the list.
                if (recommendMovies.size() != 0) {// 如果存在热门推荐，显示在主页上面
                    adapter = new KeyeePageAdapter();
                    pagerAdapter = new InfiniteLoopViewPagerAdapter(
                            adapter);
                    // The carousel adapter is built only once recommendations exist, since
                    // getCount and instantiateItem read recommendMovies.
                    viewPager.setInfinateAdapter(mHandler, pagerAdapter);
                    if (result.size() != 0) {
                        type_movies.clear();
                        type_movies.putAll(result);// 存放视频大全所需信息
                        // Names are derived only when app holds no type list; otherwise app's list
                        // is used as it stands, with no filtering or reordering.
                        if (app.getTypes() == null || app.getTypes().size() == 0) {
                            for (Iterator<String> it = type_movies.keySet().iterator(); it.hasNext(); ) {
                                String type = it.next();
                                // 测试网络与现网类型不显示“综艺”
                                if (GlobalParams.CURRENT_NET_TYPE_FLAG == NetType.WIFI_WWW || GlobalParams.CURRENT_NET_TYPE_FLAG == NetType.G3OR2) {
                                    if ("\u7efc\u827a".equals(type)) {
                                        // 获取当前类型的变化的位置
                                        List<Movie> movieList = type_movies.get(type);
                                        if (movieList != null && movieList.size() > 0) {
                                            varietyPosition = movieList.get(0).getDimensionPosit();
                                        }
                                    } else {
                                        types.add(type);
                                    }
                                } else if (GlobalParams.CURRENT_NET_TYPE_FLAG == NetType.WIFI_YULE) {
                                    types.add(type);
                                }
                            }
                            // Dimension positions count from 1 and include the left-out variety
                            // slot. With varietyPosition 3, a type at 2 maps to index 1 and a type
                            // at 5 maps to index 3. A type at exactly varietyPosition, or with no
                            // movies, adds no entry and no name to typesCopy, so the two stay paired.
                            for (int i = 0; i < types.size(); i++) {
                                List<Movie> movieList = type_movies.get(types.get(i));
                                // 根据变化的位置获取该位置的栏位编号
                                if (movieList != null && movieList.size() > 0) {
                                    int position = movieList.get(0).getDimensionPosit();
                                    if (GlobalParams.CURRENT_NET_TYPE_FLAG == NetType.WIFI_WWW || GlobalParams.CURRENT_NET_TYPE_FLAG == NetType.G3OR2) {
                                        if (position > varietyPosition) {
                                            typePositions.add(movieList.get(0).getDimensionPosit() - 2);
                                        } else if (position < varietyPosition) {
                                            typePositions.add(movieList.get(0).getDimensionPosit() - 1);
                                        }
                                    } else if (GlobalParams.CURRENT_NET_TYPE_FLAG == NetType.WIFI_YULE) {
                                        typePositions.add(movieList.get(0).getDimensionPosit() - 1);
                                    }
                                }
                                if (typesCopy.size() < typePositions.size()) {
                                    typesCopy.add(types.get(i));
                                }
                            }
                            // Moves each kept name to its derived index. Under WIFI_YULE, with A,
                            // B, C at positions 3, 1, 2, typePositions is 2, 0, 1 and types
                            // becomes B, C, A. Slots that no position points to keep their old
                            // names.
                            for (int i = 0; i < types.size() && i < typePositions.size(); i++) {
                                types.set(typePositions.get(i), typesCopy.get(i));
                            }
                        } else {
                            types = app.getTypes();
                        }
                        // The list adapter is created on the first load that gets here and is
                        // given type_movies and types; later loads only call notifyDataSetChanged.
                        if (homeListViewAdapter == null) {
                            homeListViewAdapter = new HomeListViewAdpater(
                                    TabMainActivity.this, type_movies, types, app);
                            if (viewPager.getAdapter() != null) {
                                listView.addHeaderView(pager_layout);
                            }
                            listView.setAdapter(homeListViewAdapter);
                            listView.setVisibility(View.VISIBLE);
                            no_wifi_layout.setVisibility(View.INVISIBLE);
                        } else {
                            homeListViewAdapter
                                    .notifyDataSetChanged();
                        }
                        super.onPostExecute(result);
                    } else {
                        listView.setVisibility(View.INVISIBLE);
                        no_wifi_layout.setVisibility(View.VISIBLE);
                    }
                } else {
                    listView.setVisibility(View.INVISIBLE);
                    no_wifi_layout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            protected Map<String, List<Movie>> doInBackground(Void... params) {
                // Runs off the main thread and reassigns recommendMovies, which onPostExecute and
                // the pager adapter read afterwards.
                MovieEngine mei = new MovieEngineImpl();
                Map<String, String> map = new HashMap<String, String>();
                map.put(ConstantValue.PAGE_NUMBER, "1");
                recommendMovies = mei.recommendMovies(map);
                if (recommendMovies == null) { // 服务器无响应：同无推荐，显示重试
                    recommendMovies = new ArrayList<Movie>();
                }
                if (recommendMovies.size() == 0) { // 表示服务器后台没有热门推荐
                    return new HashMap<String, List<Movie>>();
                } else {
                    // A non-empty category map cached on app skips the full listing request.
                    if (app.getType_movies() != null
                            && app.getType_movies().size() != 0) {
                        return app.getType_movies();
                    } else {// 没有视频的缓存就需要重新拉取
                        MovieEngineImpl mtei = new MovieEngineImpl();
                        return mtei.listAllMovies();
                    }
                }
            }

        };
        t.setNoNetworkListener(TabMainActivity.this);
        t.executeProxy(TabMainActivity.this);

    }


    @Override
    public void onPageScrollStateChanged(int state) {

    }


    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {

    }


    @Override
    public void onPageSelected(int position) {
        changeViewPagerItem(position);
    }


    /**
     * 变换viewpager图片
     *
     */
    private void changeViewPagerItem(int position) {
        // Assumes pages are counted from a base of 500000. For example, with five pages 500007
        // gives 7 % 5 = 2. A position below 500000 gives a negative remainder and get() throws.
        currentPosition = (position - InfiniteLoopViewPager.START_POSITION) % adapter.getCount();
        tTitle.setText(recommendMovies.get(currentPosition)
                .getName());
        // oldPosition starts at 0, so the first call resets dot 0; moving from page 2 to 3 turns
        // dot 2 normal and dot 3 focused.
        dotViews.get(oldPosition)
                .setImageResource(R.drawable.normal);
        dotViews.get(currentPosition)
                .setImageResource(R.drawable.focused);
        oldPosition = currentPosition;

    }

    /**
     * Supplies the real pages for positions 0 to getCount() - 1, which
     * InfiniteLoopViewPagerAdapter wraps; each page is the preallocated image at that index.
     */
    private class KeyeePageAdapter extends MyPagerAdapter {

        @Override
        public int getCount() {
            // At most five, and no more than recommendMovies holds, since instantiateItem and
            // changeViewPagerItem index that list by position.
            return Math.min(RECOMMEND_COUNT, recommendMovies.size());
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The image is removed from viewPager itself, the same parent instantiateItem adds it
            // to.
            viewPager.removeView(images.get(position));
        }

        /**
         * 初始化position位置的界面
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // HOST_FILE is the value onNetworkChange last chose, so the address follows the
            // current network type.
            String picUrl = GlobalParams.HOST_FILE + ConstantValue.MOVIE_RECOMMEND_PIC_FATHER_PREFIX + "/"
                    + recommendMovies.get(position).getPicUrl();
            imageLoader.displayImage(picUrl, images.get(position),
                    options);
            images.get(position).setScaleType(
                    ImageView.ScaleType.FIT_XY);
            viewPager.addView(images.get(position));
            // Returning the view itself lets isViewFromObject match pages by identity.
            return images.get(position);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds the listener bound in initViews.
        connectivityReceiver.unbind(this);
        connectivityReceiver = null;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.refresh_btn:  //刷新按钮
                // Retry from the no-network layout reruns the whole load.
                fillData();
                break;
            case R.id.iv_btn_top_bar_right:
                switchActivity(VideoSearchActivity.class);
                break;
            default:
                break;
        }
    }

    @Override
    public void onRefresh() {
        // A pull-down does not reload data; it only ends the refresh indicator after 1000 ms
        // through refreshHandler.
        refreshHandler.sendEmptyMessageDelayed(0, 1000);
    }


    @Override
    public void onLoad() {
        // Pull-up is disabled in initViews, so this path only ends the load indicator if it is
        // ever triggered.
        refreshHandler.sendEmptyMessageDelayed(1, 1000);
    }

    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                listView.onFinishRefresh();
            } else if (msg.what == 1) {
                // 加载更多的地方
                listView.onFinishLoad();
            }
        }
    };

    /**
     * Registered on the task in fillData; swaps the list for the retry layout, whose button reruns
     * fillData.
     */
    @Override
    public void doSomething() {
        // 标注界面为无无网络时，显示手动刷新界面
        listView.setVisibility(View.INVISIBLE);
        no_wifi_layout.setVisibility(View.VISIBLE);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing isRun stops mHandler from reposting, and removing all its messages drops the
        // step already queued.
        app.isRun = false;
        mHandler.removeCallbacksAndMessages(null);
        MobclickAgent.onPageEnd(getClass().getName());
        MobclickAgent.onPause(this);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // isRun is set before posting so each step can repost itself; the first move comes
        // sleepTime (3000 ms) later.
        app.isRun = true;
        mHandler.sendEmptyMessageDelayed(0, sleepTime);
        MobclickAgent.onPageStart(getClass().getName());
        MobclickAgent.onResume(this);
    }


    public static class ViewHolder {
        TextView topic_title_textview;
        GridView gv;
    }


    /**
     * Net types other than the three named keep the previous hosts. Both branches record the type
     * in currentNetType and GlobalParams.CURRENT_NET_TYPE_FLAG, and only later changes also show a
     * toast through judgeNet. fillData's filter reads that flag, so category lists change only on
     * the next load.
     */
    @Override
    public void onNetworkChange(NetType newNetType, boolean firstTime) {
        // 开始根据网络类型改变主机地址
        if (newNetType == NetType.WIFI_WWW || newNetType == NetType.G3OR2) {
            GlobalParams.HOST = ConstantValue.HOST_WWW;
            GlobalParams.HOST_FILE = ConstantValue.HOST_FILE_WWW;
        } else if (newNetType == NetType.WIFI_YULE) {
            GlobalParams.HOST = ConstantValue.HOST_QUICKBOX;
            GlobalParams.HOST_FILE = ConstantValue.HOST_FILE_QUICKBOX;
        }

        // 如果是第一次，无需提示
        if (firstTime) {
            currentNetType = newNetType;
            GlobalParams.CURRENT_NET_TYPE_FLAG = newNetType;
        } else {
            currentNetType = newNetType;
            GlobalParams.CURRENT_NET_TYPE_FLAG = newNetType;
            judgeNet();
        }

    }


    @Override
    public void onNetworkUnavailable() {

    }


    /*
     * 提示网络改变信息
     */
    private void judgeNet() {

        // Only G3OR2 and any type outside the three named, such as NET_NONE, produce a toast.
        if (currentNetType == NetType.WIFI_YULE) {
            // 本地网络无需提示
        } else if (currentNetType == NetType.WIFI_WWW) {
            // 测试网络无需提示
        } else if (currentNetType == NetType.G3OR2) {
            Toast.makeText(this, "3G/2G网络，慎用！", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "暂无网络", Toast.LENGTH_LONG).show();
        }
    }
}
