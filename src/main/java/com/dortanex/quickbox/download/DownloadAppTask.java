/*
 * Runs one app-package download bound to a list row view, keeping the row's widgets, a
 * download_app database table and registered observers in step. The constructor claims the app id
 * by writing a fresh random token under "app_" plus the id in shared preferences, then starts the
 * transfer and a once-a-second timer; a task whose token has been overwritten stops itself.
 * Transfer callbacks in CallBackFuc store the state (7 started, 2 loading, 6 done, 5 failed),
 * update the row, broadcast an "app" intent and notify observers. The timer reads the stored state
 * back and, through the handler, pauses or restarts the transfer for states 3 and 2, while
 * MyOnClick turns button taps into the same states.
 */
package com.dortanex.quickbox.download;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dortanex.quickbox.ConstantValue;
import com.dortanex.quickbox.GlobalParams;
import com.dortanex.quickbox.MyApplication;
import com.dortanex.quickbox.R;
import com.dortanex.quickbox.activity.TabBaseActivity;
import com.dortanex.quickbox.download.control.NotifyManager;
import com.dortanex.quickbox.engine.impl.AppEngineImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import net.tsz.afinal.FinalDBFrank;
import net.tsz.afinal.http.AjaxCallBack;

/**
 * 下载任务管理
 */
public class DownloadAppTask implements ContentValue {
	private DownloadAppItem down;// 下载对象
    private Context mContext;
    /**
     * True when the item was rebuilt from the database; together with state 3 it makes
     * gotoDownload wait for a tap instead of starting the transfer.
     */
    private boolean comeFromDb;
    private View view;
    private TextView download_btn;
    private FinalDBFrank db;
    /**
     * Listeners told of start, progress and success; the constructor always adds the NotifyManager
     * instance.
     */
    private ArrayList<DownloadAppObserver> mObservers = new ArrayList<DownloadAppObserver>();
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Last state the timer thread read from the database row; the handler acts only on 2 and 3,
     * and 0 means the row is gone.
     */
    private int CURRENT_DOWNLOAD_STATE = 0;
    private SharedPreferences sp;
    /**
     * Random token this task wrote under "app_" plus the app id; when the stored value differs, a
     * newer task owns the id and this one stops polling and downloading.
     */
    private String class_uuid;
    private OnDeleteTaskListener onDeleteTaskListener;

    /**
     * Receives the row view and item when the row's delete icon is tapped; the task itself deletes
     * nothing.
     */
    public interface OnDeleteTaskListener{
        void onDelete(View view, DownloadAppItem item);
    }

    /**
     * Created on the constructor's thread and bound to its Looper, so the timer's empty messages
     * are handled there; the message carries no data and the handler reads CURRENT_DOWNLOAD_STATE
     * instead.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Row says downloading: reveal the pause button if it is still hidden, and restart a
            // stopped transfer, so a row set to 2 elsewhere resumes within about a second.
            if (CURRENT_DOWNLOAD_STATE == 2) {//下载中
                if (download_btn != null) {
                    if (download_btn.getVisibility() == View.INVISIBLE) {
                        download_btn.setVisibility(View.VISIBLE);
                        download_btn.setText("暂停");
                        setDrawableTop(R.drawable.pause_btn_selector, download_btn);
                    }
                    if (down.getDownloadFile() != null && down.getDownloadFile().isStop()) {
                        gotoDownload(down, view);
                        clickState = false;
                    }
                }
            } else if (CURRENT_DOWNLOAD_STATE == 3) {//暂停
                if (download_btn != null) {
                    download_btn.setText("继续");
                    setDrawableTop(R.drawable.downloading_btn_selector, download_btn);
                }
                // Row says paused: halt a running transfer and set clickState so the next tap on
                // the button resumes instead of pausing again.
                if (down.getDownloadFile() != null && !down.getDownloadFile().isStop()) {
                    down.getDownloadFile().stopDownload();
                    clickState = true;
                }
            }
        }
    };

    /**
     * Expects view to hold stop_download_bt and delete_movie; before this returns, the row is
     * wired, the transfer started and polling begun.
     */
    public DownloadAppTask(Context mContext, View view, DownloadAppItem down, boolean comeFromDb) {
        this.mContext = mContext;
        this.view = view;
        this.down = down;
        this.comeFromDb = comeFromDb;
        download_btn = (TextView) view.findViewById(R.id.stop_download_bt);
        sp = mContext.getSharedPreferences(ConstantValue.CONFIG, Context.MODE_PRIVATE);
        // Committing the token before the transfer starts means an older task for the same id sees
        // a changed token at its next progress callback or timer tick.
        class_uuid = UUID.randomUUID().toString();
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("app_" + down.getId(), class_uuid);
        editor.commit();
        ImageView del = (ImageView) view.findViewById(R.id.delete_movie);
        del.setOnClickListener(new DeleteClick());

        // Opens download.db from the app's database path; the same handle serves the timer thread
        // and the transfer callbacks.
        db = new FinalDBFrank(mContext, mContext.getDatabasePath("download.db").getAbsolutePath());
        registerObserver(NotifyManager.getInstance(mContext));
        gotoDownload(down, view);

        // A daemon timer, so it never keeps the process alive; it is cancelled when the row
        // disappears, the token changes or the download finishes.
        timer = new Timer(true);
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer's thread every 1000 ms starting at once, looking up the row by
                // the id as text.
                List<DownloadAppItem> ls = db.findItemsByWhereAndWhereValue("id", down.getId() + "", DownloadAppItem.class, "download_app", null);
                if (ls.size() == 0) {
                    CURRENT_DOWNLOAD_STATE = 0;
                    // the row is deleted: this task is over
                    timer.cancel();
                } else {
                    DownloadAppItem dai = ls.get(0);
                    CURRENT_DOWNLOAD_STATE = dai.getDownloadState();
                }
                // a newer task for this app owns the row now: this one is over
                if (!TextUtils.equals(sp.getString("app_" + down.getId(), class_uuid), class_uuid)) {
                    timer.cancel();
                    return;
                }
                // Only a thread hop: the handler reads the state field just set.
                handler.sendEmptyMessage(0);

            }
        };
        timer.schedule(timerTask, 0, 1000);
    }


    /**
     * Adds an observer at most once, checked with contains under the list's lock.
     */
    public void registerObserver(DownloadAppObserver observer) {
        synchronized (mObservers) {
            if (!mObservers.contains(observer)) {
                mObservers.add(observer);
            }
        }

    }

    public void unRegisterObserver(DownloadAppObserver observer) {
        synchronized (mObservers) {
            if (mObservers.contains(observer)) {
                mObservers.remove(observer);
            }
        }
    }

    /**
     * Methods run on whatever thread calls the CallBackFuc methods; onDownloadStateChanged is
     * fired only from onStart here.
     */
    public interface DownloadAppObserver {
        public void onDownloadProgressed(DownloadAppItem down);

        public void onDownloadSuccess(DownloadAppItem down);

        public void onDownloadStateChanged(DownloadAppItem down);
    }

    /**
     * Each gotoDownload or resume builds a new callback, so cu, the byte count of the previous
     * progress report, starts again at zero.
     */
    class CallBackFuc extends AjaxCallBack<File> {
        private View view;
        private int cu;
        private DownloadAppItem down;
        private ProgressBar progressBar;
        private TextView current_progress;
        private TextView movie_name_item;
        private TextView movie_file_size;
        private TextView stop_download_bt;

        public CallBackFuc(View view, DownloadAppItem down) {
            this.down = down;
            this.view = view;
            // With a null view no widgets are looked up; onLoading then also skips its state and
            // database update, which sit inside the same check.
            if (view != null) {
                progressBar = (ProgressBar) view.findViewById(R.id.download_progressBar);
                stop_download_bt = (TextView) view.findViewById(R.id.stop_download_bt);
                stop_download_bt.setText("暂停");
                setDrawableTop(R.drawable.pause_btn_selector, stop_download_bt);
                current_progress = (TextView) view.findViewById(R.id.current_progress);
                movie_name_item = (TextView) view.findViewById(R.id.movie_name_item);
                movie_file_size = (TextView) view.findViewById(R.id.movie_file_size);
                // The button stays hidden while the row shows waiting; the first progress report
                // or the handler makes it visible.
                stop_download_bt.setVisibility(View.INVISIBLE);

                movie_name_item.setText(down.getAppName());
                current_progress.setTextColor(Color.parseColor("#23b5bc"));
                current_progress.setText("等待中");
                // Mode 7 makes the button a pause/resume toggle driven by clickState.
                MyOnClick mc = new MyOnClick(7, down, stop_download_bt);
                mc.setCurrent_progress(current_progress);
                stop_download_bt.setOnClickListener(mc);
            }
        }

        @Override
        public void onStart() {
            if (mObservers != null && mObservers.size() > 0) {
                for (int i = 0; i < mObservers.size(); i++) {
                    DownloadAppObserver dao = mObservers.get(i);
                    if (dao != null) {
                        dao.onDownloadStateChanged(down);
                    }
                }
            }
            Toast.makeText(mContext, down.getAppName() + "：开始下载", Toast.LENGTH_SHORT).show();
            // State 7 is stored before the broadcast, so listeners reading the row see the
            // transfer as started.
            down.setDownloadState(7);
            db.updateValuesByJavaBean("download_app", "id=?", new String[]{down.getId() + ""}, down);
            Intent i = new Intent();
            i.putExtra("app", 7);
            i.setAction("app");
            MyApplication app = (MyApplication) mContext.getApplicationContext();
            // The item is handed to the application object before the broadcast; the intent itself
            // carries only the state number under "app".
            app.setDownloadSuccessAppItem(down);
            mContext.sendBroadcast(i);
            super.onStart();

        }

        @Override
        public void onLoading(long count, long current) {
            // The first progress report of a fresh item starts the background addApp call once,
            // then clears the flag.
            if (down.isFirstDownload()) {
                addApp();
                down.setFirstDownload(false);
            }
            // The preferences default is this task's token, so a missing key keeps the task
            // running; a different token stops the transfer and marks the item 0 without a
            // database write.
            String current_class_uuid = sp.getString("app_" + down.getId(), class_uuid);
            if (!TextUtils.equals(current_class_uuid, class_uuid)) {
                down.getDownloadFile().stopDownload();
                down.setDownloadState(0);
            } else {
                if (mContext instanceof TabBaseActivity) {
                    TabBaseActivity a = (TabBaseActivity) mContext;
                    MyApplication application = (MyApplication) a.getApplication();
                }
                if (mObservers != null && mObservers.size() > 0) {
                    for (int i = 0; i < mObservers.size(); i++) {
                        DownloadAppObserver observer = mObservers.get(i);
                        if (observer != null) {
                            observer.onDownloadProgressed(down);
                        }
                    }
                }

                // Speed is the byte increase since the previous report, shown with "/s": reports
                // at 200000 then 300000 give 100000; if current does not grow, 0 is shown.
                int cus = 0;
                if (current > cu) {
                    cus = (int) (current - cu);
                    cu = (int) current;
                }
                String d = Formatter.formatFileSize(mContext, cus) + "/s";
                // Whole-number percent by long division, which needs count above zero: current 512
                // of count 2048 gives 51200 / 2048 = 25, shown as 25%.
                int pc = (int) ((current * 100) / (count));
                if (view != null) {
                    String currentSize = Formatter.formatFileSize(mContext, current);
                    current_progress.setText(pc + "%");

                    down.setPercentage(pc + "%");

                    down.setProgressCount(count);
                    down.setCurrentProgress(current);
                    String tsize = Formatter.formatFileSize(mContext, count);
                    down.setFileSize(tsize);
                    movie_file_size.setText(currentSize + "/" + tsize);
                    // Max and progress take the raw byte counts cast to int.
                    progressBar.setMax((int) count);
                    progressBar.setProgress((int) current);
                    if (stop_download_bt.getVisibility() == View.INVISIBLE) {
                        stop_download_bt.setVisibility(View.VISIBLE);
                        stop_download_bt.setText("暂停");
                        setDrawableTop(R.drawable.pause_btn_selector, stop_download_bt);
                    }
                    // Every report rewrites the row as state 2, which the timer reads back as
                    // downloading.
                    down.setDownloadState(2);
                    db.updateValuesByJavaBean("download_app", "id=?", new String[]{down.getId() + ""}, down);
                }

            }

        }

        @Override
        public void onSuccess(File t) {
            Toast.makeText(mContext, down.getAppName() + "：下载完成", Toast.LENGTH_SHORT).show();
            if (view != null) {
                current_progress.setText("下载完成");
                stop_download_bt.setText("下载完成");
                setDrawableTop(R.drawable.downloading_btn_selector, stop_download_bt);
                stop_download_bt.setOnClickListener(new MyOnClick(6, down, stop_download_bt));
            }
            // When the path holds the downloading suffix, everything from the last underscore is
            // cut, so app.apk_<suffix> becomes app.apk; the renameTo result is not checked and the
            // new path is stored either way.
            String filePath = down.getFilePath();
            File f = new File(filePath);
            if (filePath.contains(GlobalParams.DOWNLOADING_SUFFIX)) {
                filePath = filePath.substring(0, filePath.lastIndexOf("_"));
                File newName = new File(filePath);
                f.renameTo(newName);
            }
            down.setFilePath(filePath);
            down.setDownloadState(6);
            // This update matches the row by appName, not by id.
            db.updateValuesByJavaBean("download_app", "appName=?", new String[]{down.getAppName()}, down);
            // done: nothing left for the timer to follow
            timer.cancel();
            //表示下载完成
            Intent i = new Intent();
            i.putExtra("app", 6);
            i.setAction("app");
            MyApplication app = (MyApplication) mContext.getApplicationContext();
            app.setDownloadSuccessAppItem(down);
            mContext.sendBroadcast(i);

            // Hiding the row is how a finished download leaves the list.
            view.setVisibility(View.GONE);
            if (mObservers != null && mObservers.size() > 0) {
                for (int j = 0; j < mObservers.size(); j++) {
                    DownloadAppObserver observer = mObservers.get(j);
                    if (observer != null) {
                        observer.onDownloadSuccess(down);
                    }
                }
            }
            // Hands the renamed file to the package installer.
            installApk(new File(filePath));
            super.onSuccess(t);
        }

        @Override
        public void onFailure(Throwable t, String strMsg) {

            // An empty size becomes "0.0B" before the failure is stored as state 5.
            if (TextUtils.isEmpty(down.getFileSize())) {
                down.setFileSize("0.0B");
            }

            down.setDownloadState(5);
            db.updateValuesByJavaBean("download_app", "id=?", new String[]{down.getId() + ""}, down);
            // HTTP 416 means the requested byte range lies past the end of the file, so a message
            // containing it is treated as an already complete download.
            if (!TextUtils.isEmpty(strMsg) && strMsg.contains("416")) {
                // 表示已经下载成功

                // as on success: the file gets its name, the row state 6 (the finished apps
                // list), and the "app" broadcast of state 6 goes out once
                onSuccess(new File(down.getFilePath()));
                // Runs after onSuccess, whose rename may have changed the stored path, so the size
                // is read from that new path.
                String m = Formatter.formatFileSize(mContext, new File(down.getFilePath()).length());
                if (view != null) {
                    movie_file_size.setText(m);
                    current_progress.setText("下载完成");
                    progressBar.setMax(100);
                    progressBar.setProgress(100);
                    stop_download_bt.setVisibility(View.VISIBLE);
                    stop_download_bt.setText("下载完成");
                    setDrawableTop(R.drawable.downloading_btn_selector, stop_download_bt);
                    stop_download_bt.setOnClickListener(new MyOnClick(6, down, stop_download_bt));
                    view.setVisibility(View.GONE);
                }

            } else {
                // Any other failure turns the button into a retry in mode 5 and broadcasts state
                // 5; the toast shows even when no view is bound.
                if (view != null) {
                    if (stop_download_bt.getVisibility() == View.INVISIBLE) {
                        stop_download_bt.setVisibility(View.VISIBLE);
                    }
                    stop_download_bt.setText("重试");
                    stop_download_bt.setTextColor(Color.parseColor("#333333"));
                    current_progress.setTextColor(Color.parseColor("#f39801"));
                    current_progress.setText("下载失败");
                    MyOnClick c = new MyOnClick(5, down, stop_download_bt);
                    c.setCurrent_progress(current_progress);
                    stop_download_bt.setOnClickListener(c);
                    Intent i = new Intent();
                    i.putExtra("app", 5);
                    i.setAction("app");
                    MyApplication app = (MyApplication) mContext.getApplicationContext();
                    app.setDownloadSuccessAppItem(down);
                    mContext.sendBroadcast(i);


                }
                Toast.makeText(mContext, down.getAppName() + "：下载失败!可能是网络超时或内存卡空间不足", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Makes sure the base folder exists, then either starts a transfer for the item's URL and
     * path, or, for a paused item restored from the database, only sets the button to resume in
     * mode 13 and waits.
     */
    public void gotoDownload(DownloadAppItem down, View view) {
        String url = down.getDownloadUrl();
        String path = down.getFilePath();
        genFatherFolder();

        // 从数据库恢复的已暂停任务，等待用户点击继续
        if (comeFromDb && down.getDownloadState() == 3) {
            TextView bt = (TextView) view.findViewById(R.id.stop_download_bt);
            setDrawableTop(R.drawable.downloading_btn_selector, bt);
            bt.setText("继续");
            bt.setOnClickListener(new MyOnClick(13, down, bt));
        } else {
            // The returned DownloadFile is stored on the item so the handler and the pause button
            // can stop it later.
            down.setDownloadFile(new DownloadFile().startDownloadFileByUrl(url, path, new CallBackFuc(view, down)));
        }

    }

    /**
     * 下载按钮的点击监听
     */

    public class MyOnClick implements View.OnClickListener {
        /**
         * Mode chosen at construction: 5 retry, 7 pause/resume toggle, 6 finished, 13 resume a
         * restored pause; actions use the outer task's down and view, while downItem only supplies
         * the toast name.
         */
        private int state;
        private DownloadAppItem downItem;
        private TextView current_progress;
        private TextView button;

        public MyOnClick(int state, DownloadAppItem downItem, TextView button) {
            super();
            this.state = state;
            this.downItem = downItem;
            this.button = button;
        }

        @Override
        public void onClick(View v) {
            String name = downItem.getAppName();
            switch (state) {
                case 5:
                    Toast.makeText(mContext, name + "：重新开始这个任务", Toast.LENGTH_SHORT).show();
                    // Retry hides the button and shows waiting; the new callback from gotoDownload
                    // re-wires the button to mode 7.
                    button.setVisibility(View.INVISIBLE);
                    current_progress.setTextColor(Color.parseColor("#23b5bc"));
                    current_progress.setText("等待中");
                    gotoDownload(down, view);
                    break;
                case 7:
                    // clickState true means paused, so the transfer restarts; otherwise state 3 is
                    // stored first so the timer's next read keeps it paused, then the transfer
                    // stops.
                    if (clickState) {
                        gotoDownload(down, view);
                        Toast.makeText(mContext, name + ":开始下载", Toast.LENGTH_SHORT).show();
                        if (button != null) {
                            button.setVisibility(View.INVISIBLE);
                            current_progress.setTextColor(Color.parseColor("#23b5bc"));
                            current_progress.setText("等待中");
                        }
                        clickState = false;
                    } else {
                        down.setDownloadState(3);
                        db.updateValuesByJavaBean("download_app", "id=?",
                                new String[]{down.getId() + ""}, down);
                        down.getDownloadFile().stopDownload();
                        Toast.makeText(mContext, name + ":暂停", Toast.LENGTH_SHORT).show();
                        if (button != null) {
                            button.setText("继续");
                            setDrawableTop(R.drawable.downloading_btn_selector, button);
                        }
                        clickState = true;
                    }
                    break;
                case 6:
                    Toast.makeText(mContext, name + ":开始播放!", Toast.LENGTH_SHORT).show();
                    break;
                case 13:
                    // a later pause and resume of this row then starts the transfer again
                    comeFromDb = false;
                    String url = down.getDownloadUrl();
                    String path = down.getFilePath();
                    // Starts the transfer directly, without the base-folder check gotoDownload
                    // makes.
                    down.setDownloadFile(new DownloadFile().startDownloadFileByUrl(url, path, new CallBackFuc(view, down)));
                    break;
                default:
                    break;
            }
        }


        public TextView getCurrent_progress() {
            return current_progress;
        }

        public void setCurrent_progress(TextView current_progress) {
            this.current_progress = current_progress;
        }

    }

    class DeleteClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Only forwards to the listener; with none set, a tap does nothing.
            if (onDeleteTaskListener != null) {
                onDeleteTaskListener.onDelete(view, down);
            }

        }
    }

    /**
     * Shared by the handler and MyOnClick: false while the transfer runs, true after a pause so
     * the next tap resumes.
     */
    private boolean clickState = false;

    public OnDeleteTaskListener getOnDeleteTaskListener() {
        return onDeleteTaskListener;
    }

    public void setOnDeleteTaskListener(OnDeleteTaskListener onDeleteTaskListener) {
        this.onDeleteTaskListener = onDeleteTaskListener;
    }

    /**
     * Opens the file through an ACTION_VIEW intent with a file Uri and the package-archive type,
     * started from mContext.
     */
    private void installApk(File file) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        mContext.startActivity(intent);

    }

    private void setDrawableTop(int imgId, TextView btn) {
        Drawable drawable = mContext.getResources().getDrawable(imgId);
        // 调用setCompoundDrawables时，必须调用Drawable.setBounds()方法
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        // 设置到上端,setCompoundDrawables(left, top, right, bottom)的四个参数分为对应drawableLeft,
        // drawableTop等。
        btn.setCompoundDrawables(null, drawable, null, null);
    }


    /**
     * Reports the app id and the stored serial, empty if none, through AppEngineImpl on a new
     * thread, so the progress callback never waits on it; the result is ignored.
     */
    private void addApp() {
        new Thread() {
            @Override
            public void run() {
                AppEngineImpl aei = new AppEngineImpl();
                Map<String, String> map = new HashMap<String, String>();
                map.put("appId", down.getId() + "");
                map.put("serial", sp.getString(ConstantValue.CONFIG_SERIAL, ""));
                aei.addApp(map);
            }
        }.start();

    }

    /**
     * 生成主文件夹
     */
    private void genFatherFolder() {
        // mkdirs also creates missing parents; its result is not checked.
        File file = new File(getDirectory());
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * 获取文件夹路径
     */
    private String getDirectory() {
        return getSDPath() + "/" + GlobalParams.QUICKBOX_FATHER_FOLDER;
    }


    /**
     * 取得SD卡路径
     *
     */
    private String getSDPath() {
        File sdDir = null;
        boolean sdCardExist = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory();
        }
        // When external storage is not mounted this returns an empty string, so the directory
        // becomes "/" plus the folder name.
        return sdDir != null ? sdDir.toString() : "";
    }

}
