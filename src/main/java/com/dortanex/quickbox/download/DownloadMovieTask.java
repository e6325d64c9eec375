/*
 * Runs one movie download and keeps a list row view, a local database row and any registered
 * observers in step with it. The constructor claims the movie id in shared preferences with a
 * fresh UUID, wires the row's delete button and starts the transfer through gotoDownload, which
 * hands a CallBackFuc to DownloadFile. The callback's onStart, onLoading, onSuccess and onFailure
 * write the numeric states 7, 2, 6 and 5 into the DownloadMovieItem, save it, broadcast the state
 * and notify observers. A URL holding '#' is a list of segments fetched one after another, and
 * then currentProgress holds the segment index rather than bytes. MyOnClick drives pause, resume
 * and retry from the row's button.
 */
package com.dortanex.quickbox.download;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Environment;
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
import com.dortanex.quickbox.engine.impl.MovieEngineImpl;
import com.dortanex.quickbox.service.MyService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.tsz.afinal.FinalDBFrank;
import net.tsz.afinal.http.AjaxCallBack;

/**
 * One instance exists per started download. Its inner callbacks and click listeners read and
 * change the fields below, so the row view, the item and the observers are shared by all of them.
 */
public class DownloadMovieTask implements ContentValue{

	private Context mContext;
	private FinalDBFrank db;
	private DownloadMovieItem down;
	private View view;
	/**
	 * True when the item was restored from the database. gotoDownload then leaves a saved state 3
	 * paused instead of starting; case 13 of MyOnClick clears it.
	 */
	private boolean comeFromDb;
	/**
	 * Guarded by its own monitor in register and unregister; the callbacks walk it by index
	 * without that lock.
	 */
	private ArrayList<DownloadMovieObserver> mObservers = new ArrayList<DownloadMovieObserver>();
	/**
	 * Position in the three-slot ring that onLoading fills with byte deltas. It lives on the task,
	 * so it carries over when a new CallBackFuc replaces the old one for the next segment or a
	 * resume.
	 */
	private download STEP = download.FIRST;
	/**
	 * Set once the video detail activity has been added as an observer, so it is registered at
	 * most once per task.
	 */
	private boolean movieObserverFlag;

	private SharedPreferences sp;

	/**
	 * This task's claim on the "movie_<id>" preference key. A later task for the same id
	 * overwrites the key, and this task's callbacks then stop their transfer and set state 0.
	 */
	private String class_uuid;

	/**
	 * Lets the owner remove the row; DeleteClick only forwards to it and does nothing while it is
	 * unset.
	 */
	public interface OnDeleteTaskListener {
		void onDelete(View view, DownloadMovieItem down);
	}

	private OnDeleteTaskListener onDeleteTaskListener;
	
	/**
	 * Receives progress as a percentage, and state changes and completion with currentProgress and
	 * progressCount, which are bytes for a single URL or segment index and count for a segmented
	 * one.
	 */
	public interface DownloadMovieObserver {
		void onDownloadProgressed(DownloadMovieItem down, int progress);
		void onDownloadStateChanged(DownloadMovieItem down, Long currentProgress, Long progressCount);
		void onDownloadSuccess(DownloadMovieItem down, Long currentProgress, Long progressCount);
	}

	/**
	 * Adding an observer that is already present has no effect, so each observer is called once
	 * per event.
	 */
	public void registerObserver(DownloadMovieObserver observer) {
		synchronized (mObservers) {
			if (!mObservers.contains(observer)){
				mObservers.add(observer);
			}
		}
	}
	
	public void unRegisterObserver(DownloadMovieObserver observer) {
		synchronized (mObservers) {
			if (mObservers.contains(observer)){
				mObservers.remove(observer);
			}
		}
	}
	
	

	/**
	 * Order matters: the preference claim is committed before any callback can compare against it,
	 * and NotifyManager is registered before gotoDownload so it sees the first onStart.
	 */
	public DownloadMovieTask(final Context context, View view, DownloadMovieItem down, boolean comeFromDb) {
		super();
		this.mContext = context;
		this.view = view;
		this.down = down;
		this.comeFromDb = comeFromDb;
		sp = context.getSharedPreferences(ConstantValue.CONFIG, Context.MODE_PRIVATE);
		class_uuid = UUID.randomUUID().toString();
		SharedPreferences.Editor edit = sp.edit();
		edit.putString("movie_"+down.getId(), class_uuid);
		// commit writes synchronously, so the claim is in place before the transfer starts.
		edit.commit();
		
		
		// The row must contain the delete_movie image; a missing view would fail here.
		ImageView del = (ImageView) view.findViewById(R.id.delete_movie);
		del.setOnClickListener(new DeleteClick());
		db = new FinalDBFrank(context, context.getDatabasePath("download.db")
				.getAbsolutePath());
		registerObserver(NotifyManager.getInstance(context));
		// Reports the movie through addMovie only on its first download; onStart clears the flag
		// and saves it, so restored rows skip the report.
		if(down.isFirstDownload()){
			addMovie();
		}
		gotoDownload(down, view);
	}

	class DeleteClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if(onDeleteTaskListener != null){
				onDeleteTaskListener.onDelete(view, down);
			}
		}
	}

	/**
	 * The down and view parameters hide the fields of the same names; the click listeners pass the
	 * fields back in. The target folder is created first, so the file path has a parent.
	 */
	public void gotoDownload(final DownloadMovieItem down, View view) {

		final String url = down.getDownloadUrl();
		String path = down.getFilePath();
		genFatherFolder();
		String[] segements = url.split("#");
		// A restored row in state 3, the state the pause click saves, starts no transfer. Its
		// button shows 继续 and gets a case 13 listener, which starts the download when tapped.
		if (comeFromDb && down.getDownloadState() == 3) {

			// 下面的是暂停状态
			TextView bt = (TextView) view.findViewById(R.id.stop_download_bt);
			setDrawableTop(R.drawable.downloading_btn_selector, bt);
			bt.setText("继续");
			bt.setOnClickListener(new MyOnClick(13, down, bt));
		} else {
			// A single URL downloads straight to the file path. Otherwise the saved segment index
			// picks the URL and the file suffix: for "a#b#c" with currentProgress 1, segment b
			// goes to path + "1".
			if (segements.length == 1) {
				down.setDownloadFile(new DownloadFile().startDownloadFileByUrl(
						url, path, new CallBackFuc(view, down)));
			} else {

				// 从当前分段继续下载
				Long currentSegmentIndex = down.getCurrentProgress();
				down.setDownloadFile(new DownloadFile()
						.startDownloadFileByUrl(segements[currentSegmentIndex
								.intValue()], path + currentSegmentIndex,
								new CallBackFuc(view, down)));
			}
		}
	}

	public OnDeleteTaskListener getOnDeleteTaskListener() {
		return onDeleteTaskListener;
	}

	public void setOnDeleteTaskListener(OnDeleteTaskListener onDeleteTaskListener) {
		this.onDeleteTaskListener = onDeleteTaskListener;
	}

	private enum download {
		FIRST, SECOND, THIRD
	}

	/**
	 * One instance serves one transfer, meaning one URL or one segment; the next segment or a
	 * resume gets a new instance bound to the same row view and item.
	 */
	class CallBackFuc extends AjaxCallBack<File> {

		private ProgressBar progressBar;
		private TextView stop_download_bt;
		private TextView current_progress;
		private TextView movie_name_item;
		private TextView movie_file_size;
		private DownloadMovieItem down;
		private View view;
		/**
		 * Progress seen at the previous onLoading call, starting at 0 for each new callback. The
		 * three deltas hold the latest byte gains used for the speed figure.
		 */
		private int lastCurrent;
		private int delta1, delta2, delta3;

		


		/**
		 * With a null view the callbacks still save and broadcast state, but skip every widget
		 * update that checks view.
		 */
		public CallBackFuc(View view, DownloadMovieItem down) {
			super();
			this.down = down;
			this.view = view;
			if (view != null) {
				progressBar = (ProgressBar) view
						.findViewById(R.id.download_progressBar);
				stop_download_bt = (TextView) view
						.findViewById(R.id.stop_download_bt);
				current_progress = (TextView) view
						.findViewById(R.id.current_progress);
				movie_name_item = (TextView) view
						.findViewById(R.id.movie_name_item);
				movie_file_size = (TextView) view
						.findViewById(R.id.movie_file_size);

				// 初始化时按钮是不能用的
				stop_download_bt.setVisibility(View.INVISIBLE);
				// The button starts hidden and showing the pause icon; onLoading reveals it on the
				// first progress tick.
				setDrawableTop(R.drawable.pause_btn_selector, stop_download_bt);
				movie_name_item.setText(down.getMovieName());
				current_progress.setTextColor(Color.parseColor("#23b5bc"));
				current_progress.setText("等待中");
				// State 7 means the first tap pauses and the next resumes; the label is handed
				// over so a resume can reset it to 等待中.
				MyOnClick mc = new MyOnClick(7, down, stop_download_bt);
				mc.setCurrent_progress(current_progress);
				stop_download_bt.setOnClickListener(mc);
			}

		}
		

		@Override
		public void onStart() {

			down.getDownloadUrl().split("#");
				// Observers get the state change before the item's state is set to 7, so they see
				// the values from before the start.
				if (mObservers != null && mObservers.size() > 0) {
					for(int i = 0; i < mObservers.size(); i++){
						DownloadMovieObserver dmo = mObservers.get(i);
						dmo.onDownloadStateChanged(down, down.getCurrentProgress(), down.getProgressCount());
					}
				}
				
				// The start toast is shown only when currentProgress is 0, which is a fresh
				// single-file download or the first segment of a segmented one.
				if(down.getCurrentProgress() == 0){
					Toast.makeText(mContext, down.getMovieName() + "：开始下载",
							Toast.LENGTH_SHORT).show();
				}

			down.setDownloadState(7);
			down.setFirstDownload(false);
			// Rows are matched by movieName here and in the other callbacks, while the pause click
			// matches by id.
			db.updateValuesByJavaBean("download_movie", "movieName=?",
					new String[] { down.getMovieName() }, down);
			Intent i = new Intent();
			i.putExtra("movie", 7);
			i.setAction("movie");
			// The item is stored on the application before the broadcast, because the intent
			// carries only the state number under the "movie" extra.
			MyApplication app = (MyApplication) mContext.getApplicationContext();
			app.setDownloadSuccessMovieItem(down);
			mContext.sendBroadcast(i);
			
			// The service is started on each transfer start and stopped on completion; failure and
			// pause do not stop it.
			Intent intent = new Intent(mContext, MyService.class);
			mContext.startService(intent);
			super.onStart();
		}
		

		@Override
		public void onLoading(long count, long current) {
			
			String[] urls = down.getDownloadUrl().split("#");
            // A missing key falls back to this task's own UUID, so it counts as still owned.
            String current_class_uuid = sp.getString("movie_"+down.getId(), class_uuid);
            if(!TextUtils.equals(current_class_uuid, class_uuid)){
                down.getDownloadFile().stopDownload();
                down.setDownloadState(0);
            } else {
                // The video detail activity is looked up only when the context is a
                // TabBaseActivity, and is registered as an observer once it exists.
                if(mContext instanceof TabBaseActivity){
                    TabBaseActivity activity = (TabBaseActivity) mContext;
                    MyApplication app = (MyApplication) activity.getApplication();
                    if(!movieObserverFlag && app.getVideoDetailActivity() != null){
                        registerObserver(app.getVideoDetailActivity());
                        movieObserverFlag = true;
                    }
                }
                // Only growth is counted, so a repeated or lower value leaves the deltas as they
                // were. STEP fills the three slots in turn.
                if (current > lastCurrent) {
                    if (STEP == download.FIRST) {
                        delta1 = (int) (current - lastCurrent);
                        STEP = download.SECOND;
                    } else if (STEP == download.SECOND) {
                        delta2 = (int) (current - lastCurrent);
                        STEP = download.THIRD;
                    } else if (STEP == download.THIRD) {
                        delta3 = (int) (current - lastCurrent);
                        STEP = download.FIRST;
                    }
                    lastCurrent = (int) current;
                }

                // Speed is the mean of the filled slots in bytes per onLoading call. With deltas
                // 3000 and 5000 and the third still 0, it is (3000 + 5000) / 2 = 4000; with only
                // 3000 it is 3000; with 3000, 5000 and 7000 it is 5000.
                int cus = (delta1 + delta2 + delta3) / 3;
                if (delta2 == 0)
                    cus = delta1;
                else if (delta3 == 0)
                    cus = (delta1 + delta2) / 2;

                String m = Formatter.formatFileSize(mContext, cus) + "/s";

                if (view != null) {
                    current_progress.setText(m);

                    // pc is the percentage passed to observers; it stays 0 only if neither branch
                    // sets it.
                    int pc = 0;
                    // For a single URL the percentage is bytes done over bytes total: 25000000 of
                    // 100000000 gives 25. The byte counts are saved, so a later start reads this
                    // currentProgress.
                    if (urls.length == 1) {
                        pc = (int) (100 * current / count);
                        String currentSize = Formatter
                                .formatFileSize(mContext, current);
                        down.setPercentage(pc + "%");
                        String tsize = Formatter.formatFileSize(mContext,
                                count);
                        down.setFileSize(tsize);
                        movie_file_size.setText(currentSize + "/" + tsize);
                        // ProgressBar takes int, so both values are cast from long.
                        progressBar.setMax((int) count);
                        progressBar.setProgress((int) current);
                        down.setProgressCount(count);
                        down.setCurrentProgress(current);
                    } else {
                        // For segments, currentProgress still holds the index of the segment being
                        // fetched, set by gotoDownload or onSuccess.
                        Long currentSegementIndex = down.getCurrentProgress();
                        Long totalSegmentCount = urls.length + 0L;

                        Long totalSize = 0L;
                        Long currentSize = 0L;
                        if (TextUtils.isEmpty(down.getFileSize()) || "0.0B".equals(down.getFileSize())) {
                            // With no stored size, or the placeholder a failure stores, the total
                            // is estimated as segment count times this segment's length. A stored
                            // size string is read as megabytes, so "12.5" becomes 13107200 bytes.
                            totalSize = urls.length * count;
                        } else {
                            totalSize = (long) (Float
                                    .valueOf(down.getFileSize()) * 1024 * 1024);
                        }

                        // The finished share is index*100/count in whole-percent integer
                        // arithmetic, then scaled to bytes and added to this segment's bytes. With
                        // 4 segments, index 1, a total of 400000000 and current 5000000: 1*100/4 =
                        // 25, 0.25 * 400000000 = 100000000, plus 5000000 gives 105000000 and pc =
                        // 26.
                        currentSize = (long) (current + currentSegementIndex
                                * 100 / totalSegmentCount / 100.0f
                                * totalSize);
                        pc = (int) (currentSize * 100 / totalSize);
                        String currentSizeStr = Formatter.formatFileSize(
                                mContext, currentSize);
                        String totalSizeStr = Formatter.formatFileSize(
                                mContext, totalSize);
                        movie_file_size.setText(currentSizeStr + "/"
                                + totalSizeStr);
                        down.setPercentage(pc + "%");
                        progressBar.setMax(totalSize.intValue());
                        progressBar.setProgress(currentSize.intValue());
                        // Segment count and index are saved in place of bytes, so a restart or
                        // resume picks up at this segment.
                        down.setProgressCount(totalSegmentCount);
                        down.setCurrentProgress(currentSegementIndex);
                    }

                    // The first progress tick enables the button hidden by the constructor, set to
                    // pause.
                    if (stop_download_bt.getVisibility() == View.INVISIBLE) {
                        // 正在下载中，按钮可用了
                        stop_download_bt.setVisibility(View.VISIBLE);
                        stop_download_bt.setText("暂停");
                        setDrawableTop(R.drawable.pause_btn_selector,
                                stop_download_bt);
                    }
                    if (mObservers != null && mObservers.size() > 0) {
                        for (int i = 0; i < mObservers.size(); i++) {
                            DownloadMovieObserver observer = mObservers
                                    .get(i);
                            if (observer != null) {
                                observer.onDownloadProgressed(down, pc);
                            }
                        }
                    }
                    // State 2 is saved on every progress tick while the row view exists; with a
                    // null view onLoading saves nothing and notifies no one.
                    down.setDownloadState(2);
                    db.updateValuesByJavaBean("download_movie",
                            "movieName=?", new String[] { down.getMovieName() },
                            down);
                }
            }
		}
		
		@Override
		public void onSuccess(File file) {
			String[] urls = down.getDownloadUrl().split("#");
			// A single URL is finished here. A segmented one is finished only when the index after
			// the current one reaches the segment count.
			if (urls.length == 1) {
				Intent intent = new Intent(mContext, MyService.class);
				mContext.stopService(intent);
				Toast.makeText(mContext, down.getMovieName() + "：下载完成",
						Toast.LENGTH_SHORT).show();
				if (view != null) {
					// 下载完成后stop_download_bt按钮不可用
					current_progress.setText("下载完成");
					stop_download_bt.setOnClickListener(new MyOnClick(6, down,
							stop_download_bt));
				}
				down.setDownloadState(6);
				db.updateValuesByJavaBean("download_movie", "movieName=?",
						new String[] { down.getMovieName() }, down);
				Intent i = new Intent();
				i.putExtra("movie", 6);
				i.setAction("movie");
				MyApplication app = (MyApplication) mContext
						.getApplicationContext();
				app.setDownloadSuccessMovieItem(down);
				mContext.sendBroadcast(i);
				
				
				// The finished row is hidden; observers then get onDownloadSuccess with the saved
				// byte counts.
				view.setVisibility(View.GONE);
				if (mObservers != null && mObservers.size() > 0) {
					for(int i1 = 0; i1 < mObservers.size(); i1++){
						DownloadMovieObserver dmo = mObservers.get(i1);
						if (dmo != null) {
							dmo.onDownloadSuccess(down, down.getCurrentProgress(), down.getProgressCount());
						}
					}
				}
			} else {

				Long currentSegementIndex = down.getCurrentProgress();
				Long totalSegmentCount = urls.length + 0L;
				// The finished segment's index is raised by one. With 3 segments, finishing index
				// 1 gives 2 < 3, so segment 2 starts; finishing index 2 gives 3 == 3, which is
				// completion.
				currentSegementIndex++;
				if (currentSegementIndex < totalSegmentCount) {
					// Ownership is checked again before the next segment starts. A task whose
					// claim was replaced stops and returns, so it never starts another segment.
					String current_class_uuid = sp.getString("movie_"+down.getId(), class_uuid);
					if(!TextUtils.equals(current_class_uuid, class_uuid)){
						down.getDownloadFile().stopDownload();
						down.setDownloadState(0);
						return;
					}
					if(mContext instanceof TabBaseActivity){
						TabBaseActivity activity = (TabBaseActivity) mContext;
						MyApplication app = (MyApplication) activity.getApplication();
						if(!movieObserverFlag && app.getVideoDetailActivity() != null){
							registerObserver(app.getVideoDetailActivity());
							movieObserverFlag = true;
						}
					}
					// The percentage counts whole segments: 2 done of 3 gives 66.
					int pc = (int) (currentSegementIndex * 100 / totalSegmentCount);
					System.out.println(pc);
					if (view != null) {
						down.setPercentage(pc + "%");
						down.setProgressCount(totalSegmentCount);
						down.setCurrentProgress(currentSegementIndex);
						progressBar.setMax(totalSegmentCount.intValue());
						progressBar.setProgress(currentSegementIndex.intValue());

						if (stop_download_bt.getVisibility() == View.INVISIBLE) {
							stop_download_bt.setVisibility(View.VISIBLE);
							stop_download_bt.setText("暂停");
							setDrawableTop(R.drawable.pause_btn_selector,
									stop_download_bt);
						}

						down.setDownloadState(2);
						db.updateValuesByJavaBean("download_movie",
								"movieName=?",
								new String[] { down.getMovieName() }, down);
						// The next segment reuses the same DownloadFile with a fresh callback and
						// writes to the file path plus the new index. It starts only while the row
						// view exists.
						down.getDownloadFile().startDownloadFileByUrl(
								urls[currentSegementIndex.intValue()],
								down.getFilePath() + currentSegementIndex,
								new CallBackFuc(view, down));
					}
					if (mObservers != null && mObservers.size() > 0) {
						for(int i = 0; i < mObservers.size(); i++){
							DownloadMovieObserver observer = mObservers.get(i);
							if (observer != null) {
								observer.onDownloadProgressed(down, pc);
							}
						}
					}

				} else if (currentSegementIndex.longValue() == totalSegmentCount.longValue()) {
					// Completion of a segmented movie does the same steps as the single-file
					// success: stop the service, mark state 6, save, broadcast, hide the row and
					// notify observers.
					Intent intent = new Intent(mContext, MyService.class);
					mContext.stopService(intent);
					Toast.makeText(mContext, down.getMovieName() + "：下载完成",
							Toast.LENGTH_SHORT).show();
					if (view != null) {
						// 下载完成后把按钮设置为下载完成就好了
						current_progress.setText("下载完成");
						stop_download_bt.setOnClickListener(new MyOnClick(6,
								down, stop_download_bt));
					}
					down.setDownloadState(6);
					db.updateValuesByJavaBean("download_movie", "movieName=?",
							new String[] { down.getMovieName() }, down);
					Intent i = new Intent();
					i.putExtra("movie", 6);
					i.setAction("movie");
					MyApplication app = (MyApplication) mContext
							.getApplicationContext();
					app.setDownloadSuccessMovieItem(down);
					mContext.sendBroadcast(i);
					
					
					view.setVisibility(View.GONE);
					if (mObservers != null && mObservers.size() > 0) {
						for(int i1 = 0; i1 < mObservers.size(); i1++){
							DownloadMovieObserver observer = mObservers.get(i1);
							if (observer != null) {
								observer.onDownloadSuccess(down, down.getCurrentProgress(), down.getProgressCount());
							}
						}
					}
				}
			
			}
			super.onSuccess(file);
		}

		@Override
		public void onFailure(Throwable t, String strMsg) {
			// An empty size becomes "0.0B", which onLoading treats like an empty size when
			// estimating a segmented total.
			if (TextUtils.isEmpty(down.getFileSize())) {
				down.setFileSize("0.0B");
			}
			down.setDownloadState(5);
			db.updateValuesByJavaBean("download_movie", "movieName=?",
					new String[] { down.getMovieName() }, down);

			// The failure has already been written as state 5 above; a message containing 416
			// overwrites it with state 6 and 100%, so the row ends as completed. Of a segmented
			// movie only the current segment is complete: it goes on as on that segment's success.
			if (!TextUtils.isEmpty(strMsg) && strMsg.contains("416")) {
				if (down.getDownloadUrl().split("#").length > 1) {
					onSuccess(null);
					return;
				}
				// 416表示请求范围无效，视为已下载完成
				down.setDownloadState(6);
				down.setPercentage("100%");
				db.updateValuesByJavaBean("download_movie", "movieName=?",
						new String[] { down.getMovieName() }, down);
				Toast.makeText(mContext, down.getMovieName() + "：下载完成",
						Toast.LENGTH_SHORT).show();
				Intent i = new Intent();
				i.putExtra("movie", 6);
				i.setAction("movie");
				MyApplication app = (MyApplication) mContext
						.getApplicationContext();
				app.setDownloadSuccessMovieItem(down);
				mContext.sendBroadcast(i);
				if (view != null) {
					current_progress.setText("下载完成");
					progressBar.setMax(100);
					progressBar.setProgress(100);
					stop_download_bt.setVisibility(View.VISIBLE);
					stop_download_bt.setOnClickListener(new MyOnClick(6, down,
							stop_download_bt));
					view.setVisibility(View.GONE);
				}
			} else {
				// The retry button gets a state 5 listener with the status label attached, because
				// case 5 writes to that label. The failure broadcast is sent only when a view
				// exists.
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
					i.putExtra("movie", 5);
					i.setAction("movie");
					MyApplication app = (MyApplication) mContext
							.getApplicationContext();
					app.setDownloadSuccessMovieItem(down);
					mContext.sendBroadcast(i);
				}
				Toast.makeText(mContext,
						down.getMovieName() + "：下载失败!可能是网络超时或内存卡空间不足",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * The action depends on the state given at creation; any state without a case, such as 6,
	 * makes a tap do nothing.
	 */
	public class MyOnClick implements View.OnClickListener {
		private int state;
		private DownloadMovieItem downItem;
		private TextView button;
		/**
		 * Used only by state 7: false means the next tap pauses, true means it resumes. Each new
		 * CallBackFuc installs a new listener, so this starts false again.
		 */
		private boolean clickState = false;
		private TextView current_progress;
		

		public TextView getCurrent_progress() {
			return current_progress;
		}

		public void setCurrent_progress(TextView current_progress) {
			this.current_progress = current_progress;
		}
		

		public MyOnClick(int state, DownloadMovieItem downItem,
				TextView button) {
			super();
			this.state = state;
			this.downItem = downItem;
			this.button = button;
		}

		/**
		 * Acts on the task's down and view fields; downItem supplies only the name shown in the
		 * toasts.
		 */
		@Override
		public void onClick(View v) {
			String name = downItem.getMovieName();
			switch (state) {
			// Retry hides the button until onLoading shows it again and restarts through
			// gotoDownload, which follows comeFromDb.
			case 5:
				// 失败后重新下载
				Toast.makeText(mContext, name + "：重新开始这个任务",
						Toast.LENGTH_SHORT).show();
				button.setVisibility(View.INVISIBLE);
				current_progress.setTextColor(Color.parseColor("#23b5bc"));
				current_progress.setText("等待中");
				gotoDownload(down, view);
				break;
			// Resume calls gotoDownload, whose new callback replaces this listener on the button.
			case 7:
				if (clickState) {
					// 开启下载
					gotoDownload(down, view);
					Toast.makeText(mContext, name + ":开始下载",
							Toast.LENGTH_SHORT).show();
					if (button != null) {
						button.setVisibility(View.INVISIBLE);
						current_progress.setTextColor(Color.parseColor("#23b5bc"));
						current_progress.setText("等待中");
					}
					clickState = false;
				} else {
					// 暂停下载
					down.setDownloadState(3);
					// Saving state 3 before stopping means a restored row stays paused, because
					// gotoDownload keeps state 3 paused when comeFromDb is set.
					db.updateValuesByJavaBean("download_movie", "id=?",
							new String[] { down.getId() + "" }, down);
					down.getDownloadFile().stopDownload();
					Toast.makeText(mContext, name + ":暂停", Toast.LENGTH_SHORT)
							.show();
					if (button != null) {
						setDrawableTop(R.drawable.downloading_btn_selector,
								button);
						button.setText("继续");
					}
					clickState = true;
				}
				break;
			case 13:
				// 继续下载; a later pause and resume of this row then starts the transfer again
				comeFromDb = false;
				// Repeats gotoDownload's start logic for single and segmented URLs, with a new
				// DownloadFile, but does not create the parent folder first.
				String url = down.getDownloadUrl();
				String path = down.getFilePath();
				String[] segements = url.split("#");
				if (segements.length == 1) {
					down.setDownloadFile(new DownloadFile()
							.startDownloadFileByUrl(url, path,
									new CallBackFuc(view, down)));
				} else {
					Long currentSegmentIndex = down.getCurrentProgress();
					down.setDownloadFile(new DownloadFile()
							.startDownloadFileByUrl(segements[currentSegmentIndex
									.intValue()], path + currentSegmentIndex,
									new CallBackFuc(view, down)));
				}
				break;

			}

		}

	}

	/**
	 * The drawable replaces every compound drawable of the button with one above the text, sized
	 * to its own minimum width and height.
	 */
	private void setDrawableTop(int imgId, TextView btn) {
		// 设置图片
		Resources res = mContext.getResources();
		Drawable drawable = res.getDrawable(imgId);
		// 调用setCompoundDrawables时，必须调用Drawable.setBounds()方法,否则图片不显示
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		btn.setCompoundDrawables(null, drawable, null, null);
	}
	
	/**
	 * On a new thread, sends the movie id and the stored serial, or "" when none is stored, to
	 * MovieEngineImpl.addMovie; the result is not used.
	 */
	private void addMovie(){
		new Thread(){
			public void run() {
				MovieEngineImpl mei = new MovieEngineImpl();
				Map<String, String> map = new HashMap<String, String>();
				map.put("movieId", down.getId()+"");
				map.put("serial", sp.getString(ConstantValue.CONFIG_SERIAL, ""));
				mei.addMovie(map);
			};
		}.start();
	}
	

	/**
	 * mkdirs creates any missing parent folders as well; its return value is not checked.
	 */
	private void genFatherFolder() {
		File file = new File(getDirectory());
		if (!file.exists()) {
			file.mkdirs();
		}

	}

	private String getDirectory() {
		return getSDPath() + "/" + GlobalParams.QUICKBOX_FATHER_FOLDER;
	}

	/**
	 * When external storage is not mounted this returns "", so getDirectory yields "/" followed by
	 * the folder name.
	 */
	private String getSDPath() {
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();// 获取跟目录
		}
		return sdDir != null ? sdDir.toString() : "";
	}
}
