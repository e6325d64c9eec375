/*
 * Shows a ranked list of games, loaded from the server page by page, with a per-game download
 * button whose state is tracked in memory and refreshed from broadcasts. initViews must run before
 * setListener and fillData, because it builds the list, adapter, download map and receiver they
 * use. fillData fetches the page held in pageNumber in the background, appends and sorts the
 * results into gameAppList, and adds one DownloadAppItem per new game to downloadAppMap by app id.
 * The adapter draws rows from both collections, the scroll listener advances pageNumber, and the
 * receiver updates download states.
 */
package com.dortanex.quickbox.fragment.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortanex.quickbox.ConstantValue;
import com.dortanex.quickbox.GlobalParams;
import com.dortanex.quickbox.R;
import com.dortanex.quickbox.activity.GameDetailActivity;
import com.dortanex.quickbox.bean.App;
import com.dortanex.quickbox.download.DownloadAppItem;
import com.dortanex.quickbox.engine.impl.AppEngineImpl;
import com.dortanex.quickbox.util.LogUtil;
import com.dortanex.quickbox.util.MyHttpTask;
import com.dortanex.quickbox.util.PromptManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDBFrank;

public class GameRankingFragment extends BaseFragment {

    /**
     * Page sent to the server by fillData. It starts at 1 and is recomputed from the row count by
     * the scroll listener, while the refresh button resends whatever value it currently holds.
     */
    private int pageNumber = 1;
    /**
     * Every loaded app, re-sorted by App's natural order after each successful page; a row's
     * position in this list is the rank it displays.
     */
    private List<App> gameAppList;
    /**
     * Row count the next page would reach, pageVolume times pageNumber, compared with max to stop
     * paging.
     */
    private int lastIndex = 0;
    /**
     * Rows per page assumed when turning the current row count into the next page number.
     */
    private int pageVolume = 20;
    private static final int FLAG_REFRESH = 0;
    private ListView lv_ranking_web_apps;
    /**
     * True from onPreExecute until onPostExecute of a fetch, so the scroll listener does not start
     * a second request for the same page meanwhile.
     */
    private boolean isLoading;
    /**
     * Cap on lastIndex; with pageVolume at 20 it allows pages 1 to 3 only.
     */
    private int max = 60;
    private GameRankingAdapter rankingAdapter;
    /**
     * Badge drawables for the first three ranks, indexed by row position 0 to 2.
     */
    private int[] rankImgIds;
    /**
     * getView reads an item from here for every row, so each app in gameAppList needs an entry; a
     * page with a repeated id replaces the earlier item.
     */
    private Map<Long, DownloadAppItem> downloadAppMap;// 专区中所有的APP下载项
    /**
     * Shown in place of the list when a fetch returns nothing and no rows are loaded yet.
     */
    private LinearLayout no_wifi_layout_ranking;
    private Button refresh_btn_ranking;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated with a null root, so the layout is not attached here; the framework adds the
        // returned view to the container.
        return inflater.inflate(R.layout.frag_game_ranking_page, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void initViews() {
        // Views are found through the activity, so this only works once this fragment's layout is
        // part of the activity's view hierarchy.
        lv_ranking_web_apps = (ListView) getActivity().findViewById(R.id.lv_ranking_web_apps);
        no_wifi_layout_ranking = (LinearLayout) getActivity().findViewById(
                R.id.no_wifi_layout_ranking);
        refresh_btn_ranking = (Button) getActivity().findViewById(R.id.refresh_btn_ranking);
        gameAppList = new ArrayList<App>();
        // Opens the store backed by download.db; getView reads saved download states from its
        // download_app table.
        db = new FinalDBFrank(getActivity(), getActivity().getDatabasePath("download.db")
                .getAbsolutePath());
        rankImgIds = new int[] {
                R.drawable.rank1, R.drawable.rank2, R.drawable.rank3
        };
        // The adapter is set while gameAppList is still empty; later pages only notify it of
        // changes.
        rankingAdapter = new GameRankingAdapter();
        lv_ranking_web_apps.setAdapter(rankingAdapter);
        downloadAppMap = new HashMap<Long, DownloadAppItem>();
        // Listens for the "app" action; the registration is undone in onDetach, so each initViews
        // call needs one matching detach.
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("app");
        getActivity().registerReceiver(mBroadcastReceiver, myIntentFilter);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getActivity().unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * The item to update comes from getApplication().getDownloadSuccessAppItem(), not from the
     * intent. Only states 5 to 8 are handled, and only for apps already in downloadAppMap; a
     * missing "app" extra reads as 0 and changes nothing.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra("app", 0);
            DownloadAppItem down = getApplication().getDownloadSuccessAppItem();
            Long id = down.getId();
            switch (state) {
                case 5:
                    if (rankingAdapter != null) {
                        if (null != downloadAppMap.get(id)) {
                            downloadAppMap.get(id).setDownloadState(5);
                            rankingAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 6:
                    if (rankingAdapter != null) {
                        if (null != downloadAppMap.get(id)) {
                            downloadAppMap.get(id).setDownloadState(6);
                            // State 6 is drawn as the install button, so it also copies the file
                            // path the application's item reports.
                            downloadAppMap.get(id).setFilePath(down.getFilePath());
                            rankingAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 7:
                    if (rankingAdapter != null) {
                        if (null != downloadAppMap.get(id)) {
                            downloadAppMap.get(id).setDownloadState(7);
                            rankingAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 8:
                    if (rankingAdapter != null) {
                        if (null != downloadAppMap.get(id)) {
                            downloadAppMap.get(id).setDownloadState(8);
                            rankingAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
            }
        }
    };

    @Override
    protected void setListener() {
        refresh_btn_ranking.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PromptManager.showProgressDialog(getActivity(), getApplication().getString(R.string.text_loading), true);
                // Requests whatever page pageNumber holds; after a failed first load that is still
                // page 1.
                fillData();
                // Closes the dialog after 4000 ms even if the fetch is still running;
                // onPostExecute also closes it when the fetch ends.
                engineHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        PromptManager.closeProgressDialog();
                    }
                }, 4000);
            }
        });
        lv_ranking_web_apps.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        int positon = view.getLastVisiblePosition();
                        int totalcount = rankingAdapter.getCount();
                        // Loads the next page only once scrolling has stopped with the last row
                        // visible. pageVolume times pageNumber gives the cutoff: page 3 gives 60,
                        // which is not above max, so it loads; page 4 gives 80, so nothing more is
                        // fetched. At most three pages are requested. The page follows the rows
                        // loaded (a short last page counts as one), so a page still loading or one
                        // that failed is asked for again, not skipped.
                        if (positon == (totalcount - 1)) { // 滑到最后一个条目时加载下一页
                            // Worked example: 20 loaded rows give (20 + 19) / 20 + 1 = 2 and
                            // lastIndex 40, so page 2 loads; 45 rows give (45 + 19) / 20 + 1 = 4
                            // and lastIndex 80, so paging stops.
                            pageNumber = (totalcount + pageVolume - 1) / pageVolume + 1;
                            lastIndex = pageVolume * pageNumber;
                            if (lastIndex > max) {
                                LogUtil.info("已经加载到最后一个条目");
                            } else {
                                // While a fetch is in flight the request is dropped; the next idle
                                // scroll at the bottom tries again.
                                if (!isLoading) {
                                    fillData();
                                }
                            }
                        }
                        break;
                }
            }
        });
    }

    @Override
    protected void fillData() {
        // pageNumber is read in doInBackground, and the list, map and views change only in
        // onPostExecute.
        new MyHttpTask<Void, List<App>>() {

            @Override
            protected void onPreExecute() {
                isLoading = true;
            }

            @Override
            protected void onPostExecute(List<App> result_normal) {
                super.onPostExecute(result_normal);
                // Closes any dialog left open by the refresh button, whether or not data arrived.
                PromptManager.closeProgressDialog();
                isLoading = false;
                // A null or empty page shows the no-network layout only when nothing is loaded
                // yet; after earlier pages the list stays.
                if (null == result_normal || result_normal.size() == 0) {
                    if (gameAppList.size() == 0) {
                        lv_ranking_web_apps.setVisibility(View.INVISIBLE);
                        no_wifi_layout_ranking.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Sorting after appending can move a later page's apps ahead of earlier ones,
                    // so ranks already on screen can shift.
                    gameAppList.addAll(result_normal);
                    Collections.sort(gameAppList);
                    // The adapter is normally created in initViews; this branch covers a null
                    // adapter.
                    if (null == rankingAdapter) {
                        rankingAdapter = new GameRankingAdapter();
                        lv_ranking_web_apps.setAdapter(rankingAdapter);
                    } else {
                        rankingAdapter.notifyDataSetChanged();
                    }
                    // Builds items only for the apps in this page; apps from earlier pages keep
                    // their existing items and states.
                    for (int i = 0; i < result_normal.size(); i++) {
                        DownloadAppItem dai = new DownloadAppItem();
                        // The local file is savePath and saveName joined by an underscore, for
                        // example savePath a and saveName b.apk give a_b.apk, inside the app
                        // folder on external storage.
                        String apkFileName = result_normal.get(i).getSavePath()
                                + "_" + result_normal.get(i).getSaveName();
                        String path = Environment.getExternalStorageDirectory()
                                .getAbsolutePath() + "/" + GlobalParams.QUICKBOX_FATHER_FOLDER + "/"
                                + apkFileName;
                        File file = new File(path);
                        // A missing finished file means the path gets the downloading suffix,
                        // which decides the start state below.
                        if (!file.exists()) {
                            path += GlobalParams.DOWNLOADING_SUFFIX;
                        }
                        // The download URL keeps savePath and saveName as separate path segments,
                        // unlike the local file name, which joins them.
                        String url = GlobalParams.HOST_FILE + ConstantValue.APP_PATH_PREFIX + "/"
                                + result_normal.get(i).getSavePath() + "/"
                                + result_normal.get(i).getSaveName();
                        String picUrl = GlobalParams.HOST_FILE
                                + ConstantValue.LOGO_PATH_PREFIX + "/"
                                + result_normal.get(i).getLogoPath() + "/"
                                + result_normal.get(i).getLogoName();
                        dai.setDownloadUrl(url);
                        dai.setId(result_normal.get(i).getId());
                        dai.setFilePath(path);
                        dai.setAppIconUrl(picUrl);

                        // A suffixed path gives state 4, drawn as a download button; an existing
                        // finished file gives state 6, drawn as install.
                        if (path.endsWith(GlobalParams.DOWNLOADING_SUFFIX)) {
                            dai.setDownloadState(4);
                        } else {
                            dai.setDownloadState(6);
                        }
                        dai.setAppName(result_normal.get(i).getName());
                        downloadAppMap.put(dai.getId(), dai);
                    }
                    // A non-empty page hides the no-network layout and shows the list, undoing an
                    // earlier empty result.
                    no_wifi_layout_ranking.setVisibility(View.INVISIBLE);
                    lv_ranking_web_apps.setVisibility(View.VISIBLE);
                }
            }

            @Override
            protected List<App> doInBackground(Void... params) {
                // The page number is read when the background step runs, so its value at that
                // moment is what gets sent.
                AppEngineImpl engine = new AppEngineImpl();
                Map<String, String> map = new HashMap<String, String>();
                map.put(ConstantValue.PAGE_NUMBER, pageNumber + "");
                return engine.listApps(map);
            }

        }.executeProxy(getActivity());
    }

    /**
     * Draws one row per app in gameAppList; getView needs downloadAppMap to hold an item for that
     * app's id.
     */
    private class GameRankingAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return gameAppList.size();
        }

        @Override
        public Object getItem(int position) {
            return gameAppList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, so an app's id changes when sorting moves it.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup arg2) {
            View view;
            ViewHolder holder;
            // Child views are found once for a new row and cached in its tag; a recycled row
            // reuses that ViewHolder.
            if (convertView == null) {
                view = View.inflate(getActivity(), R.layout.hot_web_app_list_item,
                        null);
                holder = new ViewHolder();
                holder.app_icon = (ImageView) view.findViewById(R.id.app_icon);
                holder.btn_app_status = (TextView) view.findViewById(R.id.btn_app_status);
                holder.iv_web_app_rating = (ImageView) view.findViewById(R.id.iv_web_app_rating);
                holder.tv_web_app_download_times = (TextView) view.findViewById(R.id.tv_web_app_download_times);
                holder.tv_web_app_size = (TextView) view.findViewById(R.id.tv_web_app_size);
                holder.tv_web_app_title = (TextView) view.findViewById(R.id.tv_web_app_title);
                holder.pkg_item_layout_top = (RelativeLayout) view.findViewById(R.id.pkg_item_layout_top);
                holder.tv_hot_app_ranking = (TextView) view.findViewById(R.id.tv_hot_app_ranking);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            holder.tv_web_app_title.setText(gameAppList.get(position).getName());
            holder.tv_web_app_size.setText(gameAppList.get(position).getVolume());
            holder.tv_web_app_download_times.setText(gameAppList.get(position).getLoadTimes() + "次下载");
            holder.tv_hot_app_ranking.setText(position + 1 + "");
            // Ranks are 1-based: positions 0 to 2 show the rank1 to rank3 badges with no text, and
            // position 3 shows "4".
            if (position == 0 || position == 1 || position == 2) {
                holder.tv_hot_app_ranking.setBackgroundResource(rankImgIds[position]);
                holder.tv_hot_app_ranking.setText("");
            } else {
                holder.tv_hot_app_ranking.setText(position + 1 + "");
                // The transparent background clears a badge left on a recycled row that earlier
                // showed a top-three rank.
                holder.tv_hot_app_ranking.setBackgroundColor(getResources().getColor(R.color.transparent));
            }
            holder.pkg_item_layout_top.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(),
                            GameDetailActivity.class);
                    startActivity(intent);
                }
            });
            String apkFileName = gameAppList.get(position)
                    .getSavePath()
                    + "_"
                    + gameAppList.get(position).getSaveName();
            String path = Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + "/" + GlobalParams.QUICKBOX_FATHER_FOLDER + "/" + apkFileName;
            // The row's download item is looked up by app id; DownloadClick and the detail screen
            // below share this same item.
            final DownloadAppItem dai = downloadAppMap.get(gameAppList.get(position).getId());
            holder.btn_app_status.setOnClickListener(new DownloadClick(dai, holder.btn_app_status, position));
            Drawable downloadIcon = getResources().getDrawable(R.drawable.btn_icon_download);
            // setCompoundDrawables draws nothing without bounds, so the icon is sized to its
            // minimum width and height.
            downloadIcon.setBounds(0, 0, downloadIcon.getMinimumWidth(), downloadIcon.getMinimumHeight());
            int state = dai.getDownloadState();
            // This query runs on each getView call, once per drawn row.
            List<DownloadAppItem> ls = db.findItemsByWhereAndWhereValue(
                    "id", dai.getId() + "", DownloadAppItem.class, "download_app", null);
            int stateFromDb = 0;
            if (ls.size() > 0) {
                DownloadAppItem daiFromDb = ls.get(0);
                stateFromDb = daiFromDb.getDownloadState();
            }
            // A saved state of 2 or 3 overrides the in-memory state, so the row shows as
            // downloading; any other saved state, or no saved row, keeps the in-memory one.
            if(stateFromDb == 2 || stateFromDb == 3){
                state = stateFromDb;
            }
            // States 2, 3 and 7 disable the button as downloading, 4 and 8 offer download, 5 shows
            // failure and 6 shows install with its own icon. Any other value leaves the text, icon
            // and clickability the recycled row already had.
            switch (state) {
                case 2:
                case 3:
                    holder.btn_app_status.setClickable(false);
                    holder.btn_app_status.setText("下载中");
                    holder.btn_app_status.setCompoundDrawables(null, downloadIcon, null, null);
                    break;
                case 4:
                    holder.btn_app_status.setClickable(true);
                    holder.btn_app_status.setText("下载");
                    holder.btn_app_status.setCompoundDrawables(null, downloadIcon, null, null);
                    break;
                case 5:
                    holder.btn_app_status.setClickable(true);
                    holder.btn_app_status.setText("下载失败");
                    holder.btn_app_status.setCompoundDrawables(null, downloadIcon, null, null);
                    break;
                case 6:
                    holder.btn_app_status.setClickable(true);
                    holder.btn_app_status.setText("安装");
                    Drawable installIcon = getResources().getDrawable(R.drawable.btn_icon_install);
                    installIcon.setBounds(0, 0, installIcon.getMinimumWidth(), installIcon.getMinimumHeight());
                    holder.btn_app_status.setCompoundDrawables(null, installIcon, null, null);
                    break;
                case 7:
                    holder.btn_app_status.setClickable(false);
                    holder.btn_app_status.setText("下载中");
                    holder.btn_app_status.setCompoundDrawables(null, downloadIcon, null, null);
                    break;
                case 8:
                    holder.btn_app_status.setClickable(true);
                    holder.btn_app_status.setText("下载");
                    holder.btn_app_status.setCompoundDrawables(null, downloadIcon, null, null);
                    break;
            }
            String logoUrl = GlobalParams.HOST_FILE + ConstantValue.LOGO_PATH_PREFIX + "/"
                    + gameAppList.get(position).getLogoPath() + "/"
                    + gameAppList.get(position).getLogoName();
            // The tag holds the logo URL, built the same way as picUrl in fillData, before the
            // image loader fills the view.
            holder.app_icon.setTag(logoUrl);
            imageLoader.displayImage(logoUrl, holder.app_icon, new AnimateFirstDisplayListener());
            // Clicking the row hands the app and its download item to the application before
            // opening GameDetailActivity, whose intent carries no extras.
            holder.pkg_item_layout_top.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    getApplication().setCareApp(gameAppList.get(position));
                    getApplication().setStartDownloadAppItem(dai);
                    Intent intent = new Intent(getActivity(),
                            GameDetailActivity.class);
                    startActivity(intent);
                }
            });
            return view;
        }
    }

    /**
     * Holds a row's child views in the row's tag so recycled rows skip findViewById.
     */
    public static class ViewHolder {
        ImageView app_icon;
        TextView btn_app_status;
        ImageView iv_web_app_rating;
        TextView tv_web_app_download_times;
        TextView tv_web_app_size;
        TextView tv_web_app_title;
        TextView tv_hot_app_ranking;
        RelativeLayout pkg_item_layout_top;
    }

    /**
     * Handles no messages; it only posts the delayed dialog close from the refresh button, which
     * runs on the looper of the thread that created this fragment.
     */
    private Handler engineHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

            }
        }
    };
}
