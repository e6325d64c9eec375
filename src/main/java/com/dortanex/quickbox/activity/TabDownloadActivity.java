/*
 * Shows a download screen with free movie and app downloads, paid movies waiting to be ordered,
 * the movies of the current order, and a tab of finished app downloads. Broadcasts from elsewhere
 * in the app add new rows. Checked paid movies are summed and sent as one order from a worker
 * thread, and server replies come back through the handler on the main thread. The order state
 * (-1, 0 or 1), its number and its start time are kept in the "config" preferences, and each
 * item's state is kept in the download database, so fillData can rebuild the screen after a
 * restart. While an order is pending, a polling thread checks it every 20 seconds and a countdown
 * timer expires it after ten minutes.
 */
package com.dortanex.quickbox.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dortanex.quickbox.R;
import com.dortanex.quickbox.download.DownloadAppItem;
import com.dortanex.quickbox.download.DownloadAppTask;
import com.dortanex.quickbox.download.DownloadFile;
import com.dortanex.quickbox.download.DownloadMovieItem;
import com.dortanex.quickbox.download.DownloadMovieTask;
import com.dortanex.quickbox.engine.impl.CheckoutEngineImpl;
import com.dortanex.quickbox.engine.impl.OrderEngineImpl;
import com.dortanex.quickbox.util.DensityUtil;
import com.dortanex.quickbox.util.MemoryManager;
import com.dortanex.quickbox.util.PromptManager;
import com.dortanex.quickbox.view.MyEditText;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDBChen;
import net.tsz.afinal.FinalDBFrank;

/**
 * Acts as its own click listener for the order, cancel and top-bar buttons and for the phone
 * dialog, and as the radio-group listener that switches between the downloading and finished
 * panels.
 */
public class TabDownloadActivity extends TabBaseActivity implements
		RadioGroup.OnCheckedChangeListener {

	private ImageView iv_btn_top_bar_right;

	private TextView tv_top_bar_title;
	private DisplayImageOptions appIconOptions;
	private DisplayImageOptions movieCoverOptions;
	private TextView tv_left_storage_size;
	private LinearLayout linearLayout;
	private LinearLayout linear_layout_download_ok;
	private LinearLayout video_ordered_layout;
	private LinearLayout video_waiting_order_layout;
	private RadioGroup radioGroup;
	private TextView tv_video_sum;
	private Button video_order_btn;
	private Button movie_btn_cancel;
	private TextView tv_movie_order_status;
	private TextView tv_order_ok_notice;
	/**
	 * Phone number sent with each order; initViews loads it from preferences, and onClick stores
	 * it once the dialog accepts an 11-character entry, so order() opens the dialog only while it
	 * is empty.
	 */
	private String phoneNumber;

	/**
	 * Formats totals held in hundredths with exactly two decimals: a sum_up of 1250 shows as 12.50
	 * and 5 shows as 0.05.
	 */
	private DecimalFormat fnum = new DecimalFormat("##0.00");
	/**
	 * Database of download_movie and download_app rows, opened in initViews; every method that
	 * reads or updates rows needs that to have happened first.
	 */
	private FinalDBFrank db;
	/**
	 * Sum of prices, in hundredths, of the checked waiting rows; each checkbox change, row delete
	 * or new paid row adjusts it together with the total label.
	 */
	private int sum_up = 0;
	/**
	 * Count of checked waiting rows that matches sum_up; order() will not proceed while it is zero
	 * or below.
	 */
	private int nums = 0;
	/**
	 * True while the waiting rows show their delete icons; any checkbox change or newly arrived
	 * paid row switches it off.
	 */
	private boolean isEditing;
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	/**
	 * Current order state, saved under "orderStatus" on most changes; the polling loop in
	 * countDown() runs only while it stays 0.
	 */
	private int orderStatus = -1;
	/**
	 * Number the server returned for the current order; checkout() sends it back on every poll and
	 * the notices display it.
	 */
	private String orderNo;
	/**
	 * Paid movies shown in the waiting layout, kept in the same order as that layout's children;
	 * the order handler depends on this to remove the right views.
	 */
	private List<DownloadMovieItem> orderNotList;
	/**
	 * Movies in the current order; when it empties after downloads finish or are deleted, the
	 * order is reset.
	 */
	private List<DownloadMovieItem> orderOkList;
	/**
	 * Message codes for the handler: order replies come from numberOkOrder's thread and checkout
	 * replies from the polling thread.
	 */
	protected static final int MESSAGE_ORDER = 0;
	private static final int MESSAGE_CHECKOUT = 1;
	/**
	 * Created without a Looper argument, so it binds to the thread that builds the activity, which
	 * is the main thread; worker threads post server replies here so that every view change
	 * happens on that thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {

			switch (msg.what) {
			case MESSAGE_ORDER:
				PromptManager.closeProgressDialog();
				String result_order = (String) msg.obj;
				// Any nonempty reply other than "0" is taken as the new order number; an empty
				// reply or "0" goes to the busy toast.
				if (!TextUtils.isEmpty(result_order)
						&& !result_order.trim().equals("0")) {
					orderNo = result_order;
					editor.putString("orderNo", orderNo);
					editor.commit();
					// A new order opens a fresh ten-minute window. orderSum copies the total
					// before sum_up is zeroed a few lines later, so the countdown can still show
					// what was ordered.
					orderTime = System.currentTimeMillis();
					orderStatus = 0;
					left_duration = ORDER_DURATION;
					orderSum = sum_up;
					nums = 0;
					sum_up = 0;
					tv_video_sum.setText("合计："
							+ fnum.format((float) sum_up / 100) + "元");
					video_order_btn.setText("下订单(" + nums + ")");
					editor.putLong("orderTime", orderTime);

					editor.putInt("orderStatus", orderStatus);
					editor.commit();
					// numberOkOrder already appended the checked items to orderOkList on its
					// worker thread, so clearing the list first keeps each item from appearing
					// twice.
					orderOkList.clear();
					// deleteNum counts removals minus one, so i - deleteNum is the child's current
					// position once earlier rows are gone. With four rows and rows 1 and 3
					// checked, child 1 is removed first, then child 3 - 1 = 2, which was
					// originally row 3.
					int deleteNum = -1;
					for (int i = 0; i < orderNotList.size(); i++) {
						DownloadMovieItem dmi = orderNotList.get(i);
						if (dmi.isChecked()) {
							orderOkList.add(dmi);
							View view = getLayoutInflater().inflate(
									R.layout.list_download_item, null);
							ImageView iv_delete_movie = (ImageView) view
									.findViewById(R.id.delete_movie);
							TextView t = (TextView) view
									.findViewById(R.id.movie_name_item);
							TextView tv_movie_price = (TextView) view
									.findViewById(R.id.tv_movie_price);
							ProgressBar pb = (ProgressBar) view
									.findViewById(R.id.download_progressBar);
							TextView movie_file_size = (TextView) view
									.findViewById(R.id.movie_file_size);
							TextView stop_download_bt = (TextView) view
									.findViewById(R.id.stop_download_bt);
							ImageView movie_headimage = (ImageView) view
									.findViewById(R.id.movie_headimage);
							t.setText(dmi.getMovieName());
							// State 15 is what fillData queries, together with checked true, to
							// rebuild this ordered list after a restart, and it is also what
							// resetOrder deletes.
							dmi.setDownloadState(15);
							db.updateValuesByJavaBean("download_movie", "id=?",
									new String[] { dmi.getId() + "" }, dmi);
							imageLoader.displayImage(dmi.getMovieCoverUrl(),
									movie_headimage, movieCoverOptions);
							// Ordered rows show only cover, name and price; the delete icon, stop
							// button, progress bar and size stay hidden until checkout succeeds.
							iv_delete_movie.setVisibility(View.INVISIBLE);
							tv_movie_price.setVisibility(View.VISIBLE);
							stop_download_bt.setVisibility(View.INVISIBLE);
							pb.setVisibility(View.INVISIBLE);
							movie_file_size.setVisibility(View.INVISIBLE);
							tv_movie_price.setText("￥"
									+ (float) dmi.getPrice() / 100);
							video_ordered_layout.addView(view);
							deleteNum++;
							video_waiting_order_layout
									.removeView(video_waiting_order_layout
											.getChildAt(i - deleteNum));
						}
					}
					// The rows are removed after the loop rather than inside it, so index i keeps
					// matching the layout children during the loop.
					orderNotList.removeAll(orderOkList);
					changeOrderStatus();
					// 每隔20s去checkout一下。
					countDown();
					// 总的倒计时
					if (countDown != null) {
						countDown.cancel();
						countDown = null;
					}
					// Ticks once a second for the full ten minutes, and onTick rewrites the notice
					// on each tick.
					countDown = new MyTimeCountDown(ORDER_DURATION, 1000);
					countDown.start();
				} else {
					Toast.makeText(TabDownloadActivity.this, "服务器忙，稍后再试！",
							Toast.LENGTH_SHORT).show();
				}
				break;
			case MESSAGE_CHECKOUT:
				String result_checkout = (String) msg.obj;
				// Only the exact string "true" confirms the order; any other reply leaves the
				// status at 0, and the polling thread asks again 20 seconds later.
				if (!TextUtils.isEmpty(result_checkout)
						&& result_checkout.equals("true")) {
					// Moving to status 1 also ends the polling loop, because its condition
					// requires status 0.
					orderStatus = 1;
					editor.putInt("orderStatus", orderStatus);
					editor.commit();
					changeOrderStatus();
					if (countDown != null) {
						countDown.cancel();
					}
					tv_order_ok_notice.setText("订单(" + orderNo
							+ ")\n小伙伴正在下载。");
					// The price-only rows are replaced by full download rows. Each item is saved
					// with state 4 first, and state 4 is one of the states fillData reloads when
					// the status is 1.
					video_ordered_layout.removeAllViews();
					for (int i = 0; i < orderOkList.size(); i++) {
						DownloadMovieItem dmi = orderOkList.get(i);
						dmi.setDownloadState(4);
						db.updateValuesByJavaBean("download_movie", "id=?",
								new String[] { dmi.getId() + "" }, dmi);
						View view = getLayoutInflater().inflate(
								R.layout.list_download_item, null);
						ImageView movie_headimage = (ImageView) view
								.findViewById(R.id.movie_headimage);
						imageLoader.displayImage(dmi.getMovieCoverUrl(),
								movie_headimage, movieCoverOptions);
						video_ordered_layout.addView(view);
						// Fresh downloads pass false here, as the broadcast receivers do; rows
						// rebuilt from the database in fillData pass true.
						DownloadMovieTask dtask = new DownloadMovieTask(
								TabDownloadActivity.this, view, dmi, false);
						dtask.setOnDeleteTaskListener(new DeleteMovieTask(
								video_ordered_layout));
					}
				}

				break;
			}

		};
	};
	/**
	 * Handles the "com.dortanex.quickbox.download.app" action registered in initViews. The item is
	 * not read from the intent but from app, so app must hold it before the broadcast is sent.
	 */
	private BroadcastReceiver mAppBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			DownloadAppItem down = app.getStartDownloadAppItem();
			View view = getLayoutInflater().inflate(
					R.layout.list_download_item, null);
			ImageView iv_icon = (ImageView) view
					.findViewById(R.id.movie_headimage);
			imageLoader.displayImage(down.getAppIconUrl(), iv_icon,
					appIconOptions);
			linearLayout.addView(view);
			DownloadAppTask dat = new DownloadAppTask(TabDownloadActivity.this,
					view, down, false);
			dat.setOnDeleteTaskListener(new DeleteAppTask(linearLayout));
		}

	};
	/**
	 * Handles the movie download action, again reading the item from app. A price of zero or less
	 * starts a download row at once; any positive price adds a checkout row to the waiting list
	 * instead.
	 */
	private BroadcastReceiver mMovieBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, final Intent intent) {

			final DownloadMovieItem down = app.getStartDownloadMovieItem();
			if (down.getPrice() <= 0) {
				final View view = getLayoutInflater().inflate(
						R.layout.list_download_item, null);
				linearLayout.addView(view);
				DownloadMovieTask dmt = new DownloadMovieTask(
						TabDownloadActivity.this, view, down, false);
				ImageView iv_video_cover = (ImageView) view
						.findViewById(R.id.movie_headimage);
				imageLoader.displayImage(down.getMovieCoverUrl(),
						iv_video_cover, movieCoverOptions);
				// The new task also reports to the detail screen that app holds.
				dmt.registerObserver(app.getVideoDetailActivity());
				dmt.setOnDeleteTaskListener(new DeleteMovieTask(linearLayout));
			} else {
				final View view = getLayoutInflater().inflate(
						R.layout.video_checkout_item, null);

				TextView tv_video_title = (TextView) view
						.findViewById(R.id.tv_video_title);
				TextView tv_video_price = (TextView) view
						.findViewById(R.id.tv_video_price);
				final CheckBox cb = (CheckBox) view
						.findViewById(R.id.video_order_checkbox);
				ImageView iv_video_cover = (ImageView) view
						.findViewById(R.id.iv_video_cover);
				ImageView tv_video_delete = (ImageView) view
						.findViewById(R.id.tv_video_delete);

				tv_video_title.setText(down.getMovieName());
				tv_video_price.setText("￥" + ((float) down.getPrice() / 100));

				TextView tv_video_size = (TextView) view
						.findViewById(R.id.tv_video_size);
				// getFileSize holds megabytes as text: "1.5" gives 1.5 × 1048576 = 1572864 bytes,
				// which formatFileSize then shows in the device's units.
				long video_size = (long) (1024 * 1024 * Float.valueOf(down
						.getFileSize()));
				tv_video_size.setText(Formatter.formatFileSize(
						TabDownloadActivity.this, video_size));

				imageLoader.displayImage(down.getMovieCoverUrl(),
						iv_video_cover, movieCoverOptions);

				// A new paid row counts toward the total and the count as soon as it arrives,
				// before any checkbox event.
				sum_up = sum_up + down.getPrice();
				nums += 1;
				tv_video_sum.setText("合计：" + fnum.format((float) sum_up / 100)
						+ "元");
				video_order_btn.setText("下订单(" + nums + ")");

				tv_video_delete.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Deleting a waiting row removes its database row, its view and its list
						// entry. It comes out of the totals only if its box was checked, so sum_up
						// and nums keep matching the checked rows.
						db.deleteItem("download_movie", "id=?",
								new String[] { down.getId() + "" });
						video_waiting_order_layout.removeView(view);
						orderNotList.remove(down);
						if (cb.isChecked()) {
							sum_up -= down.getPrice();
							nums -= 1;
							tv_video_sum.setText("合计："
									+ fnum.format((float) sum_up / 100) + "元");
							video_order_btn.setText("下订单(" + nums + ")");
						}
						// Edit mode is switched off once the last waiting row is gone.
						if (orderNotList.size() == 0) {
							isEditing = false;
							resetEditing();
						}
					}
				});
				// Each toggle moves the item's price into or out of the total and saves the
				// checked flag, which fillData reads back on restart.
				cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						if (isChecked) {
							down.setChecked(true);
							sum_up += down.getPrice();
							nums += 1;
						} else {
							down.setChecked(false);
							sum_up -= down.getPrice();
							nums -= 1;
						}
						if (isEditing) {
							isEditing = false;
							resetEditing();
						}
						tv_video_sum.setText("合计："
								+ fnum.format((float) sum_up / 100) + "元");
						video_order_btn.setText("下订单(" + nums + ")");
						db.updateValuesByJavaBean("download_movie", "id=?",
								new String[] { down.getId() + "" }, down);

					}
				});

				// Waiting rows are 50 dp high with 6.7 dp side margins.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						DensityUtil.dip2px(getApplicationContext(), 50));
				params.leftMargin = DensityUtil.dip2px(getApplicationContext(),
						6.7f);
				params.rightMargin = DensityUtil.dip2px(getApplicationContext(),
						6.7f);
				video_waiting_order_layout.addView(view, params);
				if (isEditing) {
					isEditing = false;
					resetEditing();
				}
				// The item is added to orderNotList only after its view is added, which keeps list
				// index and child index equal.
				orderNotList.add(down);
			}
		}
	};
	/**
	 * Tracks finished paid movies so the order can close once all of its downloads are done.
	 */
	private BroadcastReceiver mChargedMovieDownOkReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// On the "movie" action, value 6 marks a finished download; the delete dialog sends 8
			// on the same action, and this receiver ignores it.
			int type = intent.getIntExtra("movie", 0);
			if (type == 6) {
				DownloadMovieItem down = app.getDownloadSuccessMovieItem();
				if (down != null && down.getPrice() > 0) {
					// Only paid items that are part of the order count. When the last one
					// finishes, the order is closed. The item is read when the broadcast arrives,
					// after a later download may have replaced it: every finished one leaves.
					if (down.isChecked()) {
						// The loop walks backwards so that removing index j does not shift entries
						// that have not been checked yet.
						for (int j = orderOkList.size() - 1; j >= 0; j--) {
							if (orderOkList.get(j).getDownloadState() == 6) {
								orderOkList.remove(j);
							}
						}
						// A finished download takes up storage, so the used and free line is
						// refreshed.
						tv_left_storage_size
								.setText("已用："
										+ Formatter
												.formatFileSize(
														getApplicationContext(),
														MemoryManager
																.getUsedExternalMemorySize())
										+ ",可用："
										+ Formatter
												.formatFileSize(
														getApplicationContext(),
														MemoryManager
																.getAvailableExternalMemorySize()));
						if (orderOkList.size() == 0) {
							resetOrder();
						}
					}
				}
			}
		}
	};
	/**
	 * Refreshes the storage line when a "movie_remove" broadcast arrives.
	 */
	private BroadcastReceiver mRemoveMovieReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			tv_left_storage_size
					.setText("已用："
							+ Formatter.formatFileSize(getApplicationContext(),
									MemoryManager.getUsedExternalMemorySize())
							+ ",可用："
							+ Formatter.formatFileSize(getApplicationContext(),
									MemoryManager
											.getAvailableExternalMemorySize()));

		}
	};

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	}

	protected void setLayout() {

		setContentView(R.layout.activity_download);
	}

	/**
	 * Needs the views that initViews looks up; if this ran earlier, each of these fields would
	 * still be null.
	 */
	protected void setListener() {

		iv_btn_top_bar_right.setOnClickListener(this);
		video_order_btn.setOnClickListener(this);
		movie_btn_cancel.setOnClickListener(this);
		radioGroup.setOnCheckedChangeListener(this);
	}

	/**
	 * Rebuilds every list from the database and from the order state read in initViews, so it must
	 * run after initViews. It builds waiting rows from state 14, then the ordered rows for status
	 * 0 or 1, then the free movies and apps still downloading.
	 */
	protected void fillData() {

		orderNotList = db.findItemsByWhereAndWhereValue("downloadState", "14",
				DownloadMovieItem.class, "download_movie", null);
		for (int i = 0; i < orderNotList.size(); i++) {
			final DownloadMovieItem dmi = orderNotList.get(i);
			final View view = getLayoutInflater().inflate(
					R.layout.video_checkout_item, null);
			TextView tv_video_title = (TextView) view
					.findViewById(R.id.tv_video_title);
			TextView tv_video_price = (TextView) view
					.findViewById(R.id.tv_video_price);
			final CheckBox cb = (CheckBox) view
					.findViewById(R.id.video_order_checkbox);
			ImageView iv_video_cover = (ImageView) view
					.findViewById(R.id.iv_video_cover);
			ImageView tv_video_delete = (ImageView) view
					.findViewById(R.id.tv_video_delete);
			TextView tv_video_size = (TextView) view
					.findViewById(R.id.tv_video_size);
			long video_size = (long) (1024 * 1024 * Float.valueOf(dmi
					.getFileSize()));
			tv_video_size.setText(Formatter.formatFileSize(this, video_size));
			imageLoader.displayImage(dmi.getMovieCoverUrl(), iv_video_cover,
					movieCoverOptions);
			tv_video_delete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					db.deleteItem("download_movie", "id=?", new String[] { dmi
							.getId() + "" });
					video_waiting_order_layout.removeView(view);
					orderNotList.remove(dmi);
					if (cb.isChecked()) {
						sum_up -= dmi.getPrice();
						nums -= 1;
						tv_video_sum.setText("合计："
								+ fnum.format((float) sum_up / 100) + "元");
						video_order_btn.setText("下订单(" + nums + ")");
					}
				}
			});
			tv_video_title.setText(dmi.getMovieName());
			tv_video_price.setText("￥" + ((float) dmi.getPrice() / 100));
			// The totals are rebuilt from the saved checked flags.
			if (dmi.isChecked()) {
				sum_up += dmi.getPrice();
				nums += 1;
				tv_video_sum.setText("合计：" + fnum.format((float) sum_up / 100)
						+ "元");
				video_order_btn.setText("下订单(" + nums + ")");
			} else {
				// Called before the listener is attached, so it does not fire and change the
				// totals.
				cb.setChecked(false);
			}
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {

					if (isChecked) {
						dmi.setChecked(true);
						sum_up += dmi.getPrice();
						nums += 1;
					} else {
						dmi.setChecked(false);
						sum_up -= dmi.getPrice();
						nums -= 1;
					}
					if (isEditing) {
						isEditing = false;
						resetEditing();
					}
					db.updateValuesByJavaBean("download_movie", "id=?",
							new String[] { dmi.getId() + "" }, dmi);

					tv_video_sum.setText("合计："
							+ fnum.format((float) sum_up / 100) + "元");
					video_order_btn.setText("下订单(" + nums + ")");
				}
			});

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					DensityUtil.dip2px(getApplicationContext(), 50));
			params.leftMargin = DensityUtil.dip2px(getApplicationContext(),
					6.7f);
			params.rightMargin = DensityUtil.dip2px(getApplicationContext(),
					6.7f);
			video_waiting_order_layout.addView(view, params);
		}
		// A pending order survives a restart only within its ten-minute window. If orderTime was 4
		// minutes ago, left_duration becomes 360000 ms, the timer runs for 6 minutes and the
		// poller makes 18 checks.
		if (orderStatus == 0) {
			long passedTime = System.currentTimeMillis() - orderTime;
			if (passedTime < ORDER_DURATION) {
				left_duration = ORDER_DURATION - passedTime;
				// Reloads the items that the order handler saved with state 15 and checked true.
				orderOkList = db.findItemByWhereValues(new String[] {
						"downloadState", "checked" }, new String[] {
						"15", "true" },
						DownloadMovieItem.class, "download_movie", null);
				// 每隔20s去checkout一下。
				countDown();
				// 总的倒计时
				countDown = new MyTimeCountDown(left_duration, 1000);
				countDown.start();
				if (orderOkList.size() != 0) {
					for (int i = 0; i < orderOkList.size(); i++) {
						DownloadMovieItem downloadMovieItem = orderOkList
								.get(i);
						// orderSum is not kept in preferences, so it is summed again from the
						// reloaded items.
						orderSum += downloadMovieItem.getPrice();
						View view = getLayoutInflater().inflate(
								R.layout.list_download_item, null);

						ImageView iv_delete_movie = (ImageView) view
								.findViewById(R.id.delete_movie);
						TextView t = (TextView) view
								.findViewById(R.id.movie_name_item);
						TextView tv_movie_price = (TextView) view
								.findViewById(R.id.tv_movie_price);
						ProgressBar pb = (ProgressBar) view
								.findViewById(R.id.download_progressBar);
						TextView movie_file_size = (TextView) view
								.findViewById(R.id.movie_file_size);
						TextView stop_download_bt = (TextView) view
								.findViewById(R.id.stop_download_bt);
						ImageView movie_headimage = (ImageView) view
								.findViewById(R.id.movie_headimage);

						iv_delete_movie.setVisibility(View.INVISIBLE);
						tv_movie_price.setVisibility(View.VISIBLE);
						stop_download_bt.setVisibility(View.INVISIBLE);
						pb.setVisibility(View.INVISIBLE);
						movie_file_size.setVisibility(View.INVISIBLE);
						tv_movie_price.setText("￥"
								+ (float) downloadMovieItem.getPrice() / 100);
						imageLoader.displayImage(
								downloadMovieItem.getMovieCoverUrl(),
								movie_headimage, movieCoverOptions);
						video_ordered_layout.addView(view);

						t.setText(downloadMovieItem.getMovieName());
						TextView cp = (TextView) view
								.findViewById(R.id.current_progress);
						// These rows are still waiting for checkout, so the progress text shows a
						// waiting label instead of a percentage.
						cp.setText("等待中...");
					}
				}
			} else {
				// An order older than ten minutes is dropped, along with its state-15 rows.
				resetOrder();
			}
		} else if (orderStatus == 1) {
			tv_order_ok_notice.setText("订单(" + orderNo + ")\n小伙伴正在下载。");
			// The rows of a confirmed order are gathered from five download states, each combined
			// with checked true.
			orderOkList = db.findItemByWhereValues(new String[] {
					"downloadState", "checked" }, new String[] {
					"2", "true" },
					DownloadMovieItem.class, "download_movie", null);
			orderOkList
					.addAll(db.findItemByWhereValues(
							new String[] { "downloadState", "checked" },
							new String[] { "3",
									"true" }, DownloadMovieItem.class,
							"download_movie", null));
			orderOkList.addAll(db.findItemByWhereValues(new String[] {
					"downloadState", "checked" }, new String[] {
					"7", "true" },
					DownloadMovieItem.class, "download_movie", null));
			orderOkList
					.addAll(db.findItemByWhereValues(
							new String[] { "downloadState", "checked" },
							new String[] { "4",
									"true" }, DownloadMovieItem.class,
							"download_movie", null));
			orderOkList.addAll(db.findItemByWhereValues(new String[] {
					"downloadState", "checked" }, new String[] {
					"5", "true" },
					DownloadMovieItem.class, "download_movie", null));

			if (orderOkList.size() != 0) {
				for (int i = 0; i < orderOkList.size(); i++) {
					DownloadMovieItem downloadMovieItem = orderOkList.get(i);
					final View view = getLayoutInflater().inflate(
							R.layout.list_download_item, null);

					video_ordered_layout.addView(view);
					ProgressBar dp = (ProgressBar) view
							.findViewById(R.id.download_progressBar);
					TextView t = (TextView) view
							.findViewById(R.id.movie_name_item);
					TextView tsize = (TextView) view
							.findViewById(R.id.movie_file_size);
					ImageView movie_headimage = (ImageView) view
							.findViewById(R.id.movie_headimage);

					t.setText(downloadMovieItem.getMovieName());
					imageLoader.displayImage(
							downloadMovieItem.getMovieCoverUrl(),
							movie_headimage, movieCoverOptions);
					String stsize = downloadMovieItem.getFileSize();
					TextView cp = (TextView) view
							.findViewById(R.id.current_progress);
					cp.setText(downloadMovieItem.getPercentage());
					long currentSize = downloadMovieItem.getCurrentProgress();

					String ts = Formatter.formatFileSize(this, currentSize);
					// A size text that contains "null" is replaced by "0.00B", so the label reads
					// current size/0.00B.
					if (stsize.contains("null")) {
						stsize = "0.00B";
					}
					tsize.setText(ts + "/" + stsize);
					final TextView bt = (TextView) view
							.findViewById(R.id.stop_download_bt);
					// The bar's maximum is the item's progress count and its position is the bytes
					// done, both narrowed to int.
					dp.setMax((int) downloadMovieItem.getProgressCount()
							.longValue());
					dp.setProgress((int) currentSize);
					if (bt.getVisibility() == View.INVISIBLE) {
						bt.setVisibility(View.VISIBLE);
					}
					final DownloadMovieTask dmt = new DownloadMovieTask(this,
							view, downloadMovieItem, true);
					dmt.setOnDeleteTaskListener(new DeleteMovieTask(
							video_ordered_layout));
				}
			} else {
				// If the status is 1 but no matching rows remain, the state is cleared to -1 and
				// saved.
				orderStatus = -1;
				editor.putInt("orderStatus", orderStatus);
				editor.commit();
				changeOrderStatus();
			}
		} else if (orderStatus == -1) {
			// With no order a fresh empty list is still needed, because the handler, order() and
			// the delete dialog all use orderOkList.
			orderOkList = new ArrayList<DownloadMovieItem>();
		}

		// Unordered movies are stored with checked false; only the free ones are restored here.
		// Rows in state 6 are finished and are left out of the downloading list.
		freeMovieItems.addAll(db.findItemByWhereValues(new String[] { "checked" },
				new String[] { "false" }, DownloadMovieItem.class,
				"download_movie", null));
		for (int i = 0; i < freeMovieItems.size(); i++) {
			DownloadMovieItem downloadMovieItem = freeMovieItems.get(i);
			if (downloadMovieItem.getDownloadState() != 6 && downloadMovieItem.getPrice() <= 0) {
				View view = getLayoutInflater().inflate(
						R.layout.list_download_item, null);

				linearLayout.addView(view);
				ProgressBar dp = (ProgressBar) view
						.findViewById(R.id.download_progressBar);
				TextView t = (TextView) view.findViewById(R.id.movie_name_item);
				TextView tsize = (TextView) view
						.findViewById(R.id.movie_file_size);
				ImageView movie_headimage = (ImageView) view
						.findViewById(R.id.movie_headimage);

				t.setText(downloadMovieItem.getMovieName());
				imageLoader.displayImage(downloadMovieItem.getMovieCoverUrl(),
						movie_headimage, movieCoverOptions);
				String stsize = downloadMovieItem.getFileSize();
				TextView cp = (TextView) view
						.findViewById(R.id.current_progress);
				cp.setText(downloadMovieItem.getPercentage());
				long currentSize = downloadMovieItem.getCurrentProgress();

				String ts = Formatter.formatFileSize(this, currentSize);
				if (stsize.contains("null")) {
					stsize = "0.00B";
				}
				tsize.setText(ts + "/" + stsize);
				final TextView bt = (TextView) view
						.findViewById(R.id.stop_download_bt);
				dp.setMax((int) downloadMovieItem.getProgressCount()
						.longValue());
				dp.setProgress((int) currentSize);
				if (bt.getVisibility() == View.INVISIBLE) {
					bt.setVisibility(View.VISIBLE);
				}
				final DownloadMovieTask dmt = new DownloadMovieTask(this, view,
						downloadMovieItem, true);
				dmt.setOnDeleteTaskListener(new DeleteMovieTask(linearLayout));
			}
		}

		// Every app row is read, with no where clause. Rows not in state 6 become downloading
		// rows, and state 6 rows appear in the finished panel instead.
		freeAppItems.addAll(db.findItemsByWhereAndWhereValue(null, null,
				DownloadAppItem.class, "download_app", null));
		for (int i = 0; i < freeAppItems.size(); i++) {
			final DownloadAppItem downloadAppItem = freeAppItems.get(i);
			if (downloadAppItem.getDownloadState() != 6) {
				View view = getLayoutInflater().inflate(
						R.layout.list_download_item, null);

				linearLayout.addView(view);
				ProgressBar dp = (ProgressBar) view
						.findViewById(R.id.download_progressBar);
				TextView t = (TextView) view.findViewById(R.id.movie_name_item);
				TextView tsize = (TextView) view
						.findViewById(R.id.movie_file_size);
				ImageView app_headimage = (ImageView) view
						.findViewById(R.id.movie_headimage);

				t.setText(downloadAppItem.getAppName());
				imageLoader.displayImage(downloadAppItem.getAppIconUrl(),
						app_headimage, appIconOptions);
				String stsize = downloadAppItem.getFileSize();
				TextView cp = (TextView) view
						.findViewById(R.id.current_progress);
				cp.setText(downloadAppItem.getPercentage());
				long currentSize = downloadAppItem.getCurrentProgress();

				String ts = Formatter.formatFileSize(this, currentSize);
				if (stsize.contains("null")) {
					stsize = "0.00B";
				}
				tsize.setText(ts + "/" + stsize);
				final TextView bt = (TextView) view
						.findViewById(R.id.stop_download_bt);
				dp.setMax((int) downloadAppItem.getProgressCount().longValue());
				dp.setProgress((int) currentSize);
				if (bt.getVisibility() == View.INVISIBLE) {
					bt.setVisibility(View.VISIBLE);
				}
				final DownloadAppTask dat = new DownloadAppTask(this, view,
						downloadAppItem, true);
				dat.setOnDeleteTaskListener(new DeleteAppTask(linearLayout));
			}
		}

	}

	/**
	 * Looks up the views, registers the broadcast receivers that onDestroy unregisters, opens the
	 * database and reads the saved order state; setListener and fillData depend on all of this.
	 */
	protected void initViews() {

		super.initViews();

		// App icons decode as ARGB_8888 and movie covers as RGB_565, which uses half the memory
		// per pixel but has no alpha channel.
		appIconOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.game_default_icon)
                .showImageForEmptyUri(R.drawable.game_default_icon)
				.showImageOnFail(R.drawable.game_default_icon).cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.ARGB_8888)
				.build();
		movieCoverOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.video_default_icon)
                .showImageForEmptyUri(R.drawable.video_default_icon)
				.showImageOnFail(R.drawable.video_default_icon).cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		tv_top_bar_title = (TextView) findViewById(R.id.tv_top_bar_title);
		tv_left_storage_size = (TextView) findViewById(R.id.tv_left_storage_size);
		linearLayout = (LinearLayout) findViewById(R.id.linear_layout_downloading);
		linear_layout_download_ok = (LinearLayout) findViewById(R.id.linear_layout_download_ok);
		iv_btn_top_bar_right = (ImageView) findViewById(R.id.iv_btn_top_bar_right);
		video_waiting_order_layout = (LinearLayout) findViewById(R.id.video_waiting_order_layout);
		video_ordered_layout = (LinearLayout) findViewById(R.id.video_ordered_layout);
		free_app_layout_download_ok = (LinearLayout) findViewById(R.id.free_app_layout_download_ok);
		free_app_layout_downloading = (LinearLayout) findViewById(R.id.free_app_layout_downloading);
		radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		tv_video_sum = (TextView) findViewById(R.id.tv_video_sum);
		video_order_btn = (Button) findViewById(R.id.video_order_btn);
		movie_btn_cancel = (Button) findViewById(R.id.movie_btn_cancel);
		tv_movie_order_status = (TextView) findViewById(R.id.tv_movie_order_status);
		tv_order_ok_notice = (TextView) findViewById(R.id.tv_order_ok_notice);

		tv_left_storage_size
				.setText("已用："
						+ Formatter.formatFileSize(getApplicationContext(),
								MemoryManager.getUsedExternalMemorySize())
						+ ",可用："
						+ Formatter.formatFileSize(getApplicationContext(),
								MemoryManager.getAvailableExternalMemorySize()));
		tv_top_bar_title.setText("下载");
		iv_btn_top_bar_right
				.setImageResource(R.drawable.video_offline_batch_delete_selector);
		iv_btn_top_bar_right.setVisibility(View.INVISIBLE);

		// These action strings must match what the senders use: "movie" carries finished and
		// deleted movie events, and "app" carries the app deletions sent from this screen.
		IntentFilter myAppIntentFilter = new IntentFilter();
		myAppIntentFilter.addAction("com.dortanex.quickbox.download.app");

		IntentFilter myMovieIntentFilter = new IntentFilter();
		myMovieIntentFilter.addAction("com.dortanex.quickbox.download.movie");

		IntentFilter mDownloadMovieOkFilter = new IntentFilter();
		mDownloadMovieOkFilter.addAction("movie");

		IntentFilter mRemoveMovieFilter = new IntentFilter();
		mRemoveMovieFilter.addAction("movie_remove");
		IntentFilter mDownloadAppOkFilter = new IntentFilter();
        mDownloadAppOkFilter.addAction("app");

		registerReceiver(mAppBroadcastReceiver, myAppIntentFilter);
		registerReceiver(mMovieBroadcastReceiver, myMovieIntentFilter);
		registerReceiver(mChargedMovieDownOkReceiver, mDownloadMovieOkFilter);
		registerReceiver(mRemoveMovieReceiver, mRemoveMovieFilter);
		registerReceiver(mChargedMovieDownOkReceiver,
				mDownloadMovieOkFilter);
		registerReceiver(appDownOkReceiver, mDownloadAppOkFilter);

		// Opened by absolute path inside the app's database folder.
		db = new FinalDBFrank(this,
				getDatabasePath("download.db").getAbsolutePath());
		// Mode 0 is Context.MODE_PRIVATE.
		sp = getSharedPreferences("config", 0);
		editor = sp.edit();
		orderStatus = sp.getInt("orderStatus", -1);// -1无订单，0等待下载，1下载中
		orderNo = sp.getString("orderNo", "");
		long currentTime = System.currentTimeMillis();
		// When no time is saved, the default is the current time.
		orderTime = sp.getLong("orderTime", currentTime);
		phoneNumber = sp.getString("phoneNumber", "");
		left_duration = currentTime - orderTime;
		// Sets the status line and the cancel button from the loaded state before any data is
		// filled in.
		changeOrderStatus();
	}

	/**
	 * Maps the status to its label. The cancel button is visible only at 0, so an order can be
	 * cancelled only before checkout confirms it; any other value leaves the views unchanged.
	 */
	private void changeOrderStatus() {
		if (orderStatus == -1) {
			movie_btn_cancel.setVisibility(View.INVISIBLE);
			tv_movie_order_status.setText("订单状态：暂无订单");
		} else if (orderStatus == 0) {
			movie_btn_cancel.setVisibility(View.VISIBLE);
			tv_movie_order_status.setText("订单状态：等待下载");
		} else if (orderStatus == 1) {
			tv_movie_order_status.setText("订单状态：下载中");
			movie_btn_cancel.setVisibility(View.INVISIBLE);
		}

	}

	protected void onDestroy() {

		// Each receiver registered in initViews is unregistered here.
		unregisterReceiver(mAppBroadcastReceiver);
		unregisterReceiver(mMovieBroadcastReceiver);
		unregisterReceiver(mChargedMovieDownOkReceiver);
		unregisterReceiver(mRemoveMovieReceiver);
		unregisterReceiver(appDownOkReceiver);
		// 停止轮询订单（下一轮即退出，不保存）和订单倒计时
		orderStatus = -1;
		// The timer is stopped as well; otherwise its onFinish would still run resetOrder and
		// clear the saved order.
		if (countDown != null) {
			countDown.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Handles the order and cancel buttons, the phone dialog's buttons and the top-bar edit
	 * toggle.
	 */
	@Override
	public void onClick(View v) {

		super.onClick(v);
		switch (v.getId()) {
		case R.id.video_order_btn:
			order();
			break;
		case R.id.movie_btn_cancel:
			// Cancelling clears the order and its state-15 rows and stops the timer; the status of
			// -1 set inside resetOrder also ends the polling loop.
			resetOrder();
			if (countDown != null) {
				countDown.cancel();
			}
			break;
		case R.id.bt_ok:
			// Only the length is checked: an entry of 10 or 12 characters is rejected and one of
			// 11 passes.
			phoneNumber = et_phone_number.getText().toString().trim();
			if (TextUtils.isEmpty(phoneNumber)) {
				Toast.makeText(TabDownloadActivity.this, "手机号码不能为空！",
						Toast.LENGTH_SHORT).show();
				break;
			} else if (phoneNumber.trim().length() != 11) {
				Toast.makeText(TabDownloadActivity.this, "手机号码不是11位，请检查！",
						Toast.LENGTH_SHORT).show();
				// The rejected number is not kept, so the next order asks for it again.
				phoneNumber = "";
				break;
			} else {
				// The number is saved before ordering, so later orders skip the dialog.
				editor.putString("phoneNumber", phoneNumber);
				editor.commit();
				numberOkOrder();
				dialog.dismiss();
			}
		case R.id.bt_cancel:
			dialog.dismiss();
			break;
		case R.id.iv_btn_top_bar_right:
			// Flips edit mode and redraws the delete icons to match.
			isEditing = isEditing ? false : true;
			resetEditing();
			break;
		}

	}

	/**
	 * Every child of the waiting layout is a checkout row with a delete icon. The icon is shown in
	 * edit mode and set to GONE otherwise, and the top-bar image switches to match.
	 */
	private void resetEditing() {
		for (int i = 0; i < video_waiting_order_layout.getChildCount(); i++) {
			ImageView iv = (ImageView) video_waiting_order_layout.getChildAt(i)
					.findViewById(R.id.tv_video_delete);
			if (isEditing) {
				iv.setVisibility(View.VISIBLE);
			} else {
				iv.setVisibility(View.GONE);
			}
		}
		if (isEditing) {
			iv_btn_top_bar_right
					.setImageResource(R.drawable.video_offline_batch_edit_ok_selector);
		} else {
			iv_btn_top_bar_right
					.setImageResource(R.drawable.video_offline_batch_delete_selector);
		}
	}

	/**
	 * Milliseconds left for the polling thread; it is set on the main thread and decremented by
	 * that thread.
	 */
	private long left_duration;
	/**
	 * When the current order was placed, in epoch milliseconds; saved in preferences so fillData
	 * can measure how much time has passed.
	 */
	private long orderTime;
	private MyTimeCountDown countDown;
	private Button bt_ok;
	private Button bt_cancel;
	private EditText et_phone_number;
	private Dialog dialog;
	/**
	 * Pause between checkout calls: 20000 ms.
	 */
	private static final long interval = 20 * 1000;
	/**
	 * Lifetime of an unconfirmed order: 600000 ms, which is ten minutes.
	 */
	private static final long ORDER_DURATION = 10 * 60 * 1000;
	/**
	 * Total of the current order in hundredths, shown by the timer.
	 */
	private int orderSum;

	/**
	 * Shows the remaining time of a pending order once a second and expires the order when the
	 * time reaches zero.
	 */
	class MyTimeCountDown extends CountDownTimer {
		public MyTimeCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// onFinish runs on the main thread, where runOnUiThread runs its runnable at once, so
			// resetOrder's welcome text is set first and then replaced by the expiry notice.
			resetOrder();
			tv_order_ok_notice.setText("订单过期，请重新选购。");
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Minutes and seconds are taken from the remaining time: 125000 ms gives 2 minutes and
			// 5 seconds.
			long l, m, s;
			l = millisUntilFinished / 1000 / 60 / 60;
			m = millisUntilFinished / 1000 / 60 % 60;
			s = millisUntilFinished / 1000 % 60;
			tv_order_ok_notice.setText("订单(" + orderNo + "):￥" + ((float)orderSum / 100)  + "\n剩余有效时间："
					 + m + "分" + s + "秒");
		}

	}

	/**
	 * Polls the server on a background thread. Each pass first takes 20 s off left_duration and
	 * stops if the result is below zero, so with the full 600000 ms it checks 30 times, the first
	 * at once and the last when 0 ms remain. It also stops as soon as orderStatus leaves 0.
	 */
	private void countDown() {
		new Thread() {
			public void run() {
				while (left_duration >= 0 && orderStatus == 0) {
					left_duration -= interval;
					if (left_duration < 0) {
						break;
					}
					checkout();
					try {
						sleep(interval);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			};
		}.start();
	}

	/**
	 * Drops the current order: a new empty list, status -1 saved, and the state-15 rows deleted.
	 * The view updates go through runOnUiThread, so this may be called from any thread.
	 */
	private void resetOrder() {
		orderOkList = new ArrayList<DownloadMovieItem>();
		orderStatus = -1;
		editor.putInt("orderStatus", orderStatus);
		editor.commit();
		db.deleteItem("download_movie", "downloadState=?",
				new String[]{"15"});
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				changeOrderStatus();
				video_ordered_layout.removeAllViews();
				tv_order_ok_notice.setText("欢迎选购。");
			}
		});
	}

	/**
	 * Bytes needed by the checked waiting movies, summed by order().
	 */
	private long whole_size;

	/**
	 * Refuses when the checked movies plus a 10 MB margin exceed free external storage; for
	 * example, 300 MB of videos needs 310 MB free.
	 */
	private void order() {
		whole_size = 0;
		for (int i = 0; i < orderNotList.size(); i++) {
			DownloadMovieItem dmi = orderNotList.get(i);
			if (dmi.isChecked()) {
				// Rows with no size add nothing to the total.
				if (dmi.getFileSize() != null) {
					long single_len = (long) (1024 * 1024 * Float.valueOf(dmi
							.getFileSize()));
					whole_size += single_len;
				}
			}
		}
		if (whole_size + 10 * 1024 * 1024 > MemoryManager
				.getAvailableExternalMemorySize()) {
			Toast.makeText(this, "剩余空间不足啦,请勿一次下载太多文件！", Toast.LENGTH_SHORT)
					.show();
		} else {
			// An empty orderOkList means no order is active, so any stale status is cleared before
			// the checks below.
			if (orderOkList != null && orderOkList.size() == 0) {
				orderStatus = -1;
				editor.putInt("orderStatus", orderStatus);
				editor.commit();
				changeOrderStatus();
			}
			// Only status -1 with at least one checked row goes ahead, and it asks for a phone
			// number first if none is stored.
			if (orderStatus == -1) {
				if (nums <= 0) {
					Toast.makeText(this, "请选择要购买的视频!", Toast.LENGTH_SHORT)
							.show();
				} else {
					if (TextUtils.isEmpty(phoneNumber)) {
						showSetupPhoneNumberDialog();
					} else {
						numberOkOrder();
					}
				}
			} else if (orderStatus == 0) {
				Toast.makeText(this, "亲，还有未处理的订单呃。", Toast.LENGTH_SHORT)
						.show();
			} else if (orderStatus == 1) {
				Toast.makeText(this, "亲，还有视频在下载中，请稍候下订单。",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Sends the order on a worker thread with the phone number, the total and the ids of the
	 * checked waiting rows; the reply reaches the handler as MESSAGE_ORDER, which also closes the
	 * progress dialog opened here.
	 */
	private void numberOkOrder() {
		PromptManager.showProgressDialog(this, "连接服务器，请稍等。", true);
		new Thread() {
			public void run() {
				OrderEngineImpl oei = new OrderEngineImpl();
				Map<String, String> map = new HashMap<String, String>();
				StringBuffer sb = new StringBuffer();
				map.put("tel", phoneNumber);
				map.put("price", sum_up + "");
				for (int i = 0; i < orderNotList.size(); i++) {
					DownloadMovieItem dmi = orderNotList.get(i);
					if (dmi.isChecked()) {
						sb.append(dmi.getId() + ",");
						orderOkList.add(dmi);
					}
				}
				// Drops the trailing comma, so ids 3 and 7 give "3,7," and then "3,7". At least
				// one row must be checked, or the substring end becomes -1; order() gets here only
				// with nums above zero.
				String movieIds = sb.substring(0, sb.length() - 1);
				map.put("ids", movieIds);
				String result = oei.order(map);
				android.os.Message msg = android.os.Message.obtain();
				msg.what = MESSAGE_ORDER;
				msg.obj = result;
				handler.sendMessage(msg);
			};
		}.start();
	}

	/**
	 * Builds a 220 × 150 dp dialog whose buttons report to onClick as bt_ok and bt_cancel; each
	 * call replaces the dialog and et_phone_number fields.
	 */
	public void showSetupPhoneNumberDialog() {
		dialog = new Dialog(this, R.style.MyDialog2);
		View view = View.inflate(this, R.layout.dialog_setup_number, null);
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.width = DensityUtil.dip2px(this, 220);
		params.height = DensityUtil.dip2px(this, 150);
		dialog.setContentView(view, params);
		et_phone_number = (MyEditText) view.findViewById(R.id.et_phone_number);
		bt_ok = (Button) view.findViewById(R.id.bt_ok);
		bt_cancel = (Button) view.findViewById(R.id.bt_cancel);
		bt_ok.setOnClickListener(this);
		bt_cancel.setOnClickListener(this);
		dialog.show();
	}

	/**
	 * Runs on the polling thread, so it passes its result to the handler rather than touching
	 * views.
	 */
	private void checkout() {
		CheckoutEngineImpl cei = new CheckoutEngineImpl();
		Map<String, String> map = new HashMap<String, String>();
		map.put("orderNo", orderNo);
		String result = cei.checkout(map);
		android.os.Message msg = android.os.Message.obtain();
		msg.what = MESSAGE_CHECKOUT;
		msg.obj = result;
		handler.sendMessage(msg);
	}

	/**
	 * Each radio button's tag holds its index as a string. Index 0 shows the downloading panel,
	 * and index 1 shows the finished panel, which is rebuilt from the database on every switch.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {

		int index = Integer.valueOf((String) group.findViewById(checkedId)
				.getTag());
		if (index == 0) {
			free_app_layout_download_ok.setVisibility(View.INVISIBLE);
			free_app_layout_downloading.setVisibility(View.VISIBLE);
		} else if (index == 1) {

			free_app_layout_download_ok.setVisibility(View.VISIBLE);
			free_app_layout_downloading.setVisibility(View.INVISIBLE);

			freeAppDownloadOkItems = db.findItemsByWhereAndWhereValue(
					"downloadState", "6", DownloadAppItem.class, "download_app",
					null);
			// Cleared first so that repeated switches do not stack duplicate rows.
			linear_layout_download_ok.removeAllViews();
			for (int i = 0; i < freeAppDownloadOkItems.size(); i++) {
				final DownloadAppItem downloadAppItem = freeAppDownloadOkItems
						.get(i);
				if (downloadAppItem.getDownloadState() == 6) {
					final View view = getLayoutInflater().inflate(
							R.layout.list_download_item, null);

					linear_layout_download_ok.addView(view);
					ProgressBar dp = (ProgressBar) view
							.findViewById(R.id.download_progressBar);
					TextView t = (TextView) view
							.findViewById(R.id.movie_name_item);
					TextView tsize = (TextView) view
							.findViewById(R.id.movie_file_size);
                    ImageView btn_delete_movie = (ImageView) view.findViewById(R.id.delete_movie);
                    ImageView app_headimage = (ImageView) view
							.findViewById(R.id.movie_headimage);

					t.setText(downloadAppItem.getAppName());
					imageLoader.displayImage(downloadAppItem.getAppIconUrl(),
							app_headimage, appIconOptions);
					String stsize = downloadAppItem.getFileSize();
					TextView cp = (TextView) view
							.findViewById(R.id.current_progress);
					cp.setText(downloadAppItem.getPercentage());
					long currentSize = downloadAppItem.getCurrentProgress();

					String ts = Formatter.formatFileSize(this, currentSize);
					if (stsize.contains("null")) {
						stsize = "0.00B";
					}
					tsize.setText(ts + "/" + stsize);
					final TextView bt = (TextView) view
							.findViewById(R.id.stop_download_bt);
					long count = downloadAppItem.getProgressCount();
					dp.setMax((int) count);
					dp.setProgress((int) currentSize);
					// On finished rows, the stop button is turned into an install button.
					bt.setClickable(true);
					bt.setText("安装");
					Drawable installIcon = getResources().getDrawable(
							R.drawable.btn_icon_install);
					installIcon.setBounds(0, 0, installIcon.getMinimumWidth(),
							installIcon.getMinimumHeight());
					bt.setCompoundDrawables(null, installIcon, null, null);
					bt.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							File file = new File(
									downloadAppItem.getFilePath());
							// A missing file only shows the error toast.
							if (file.exists()) {
								installApk(file);
							} else {
								Toast.makeText(TabDownloadActivity.this,
										R.string.text_apk_file_error,
										Toast.LENGTH_SHORT).show();
								return;
							}
						}
					});
                    // Uses the same confirm-and-delete steps as DeleteAppTask, applied to the
                    // finished list.
                    btn_delete_movie.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final Dialog delete_app_dialog = new Dialog(TabDownloadActivity.this, R.style.MyDialog2);
                            View tipsView = View.inflate(TabDownloadActivity.this, R.layout.dialog_tips, null);
                            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                            params.width = DensityUtil.dip2px(TabDownloadActivity.this, 220);
                            params.height = DensityUtil.dip2px(TabDownloadActivity.this, 150);
                            delete_app_dialog.setContentView(tipsView, params);
                            Button btn_app_delete_ok = (Button) tipsView.findViewById(R.id.bt_ok);
                            Button btn_app_delete_cancel = (Button) tipsView.findViewById(R.id.bt_cancel);
                            ((TextView)tipsView.findViewById(R.id.tv_dialog_tips)).setText("确定要删除吗？");
                            btn_app_delete_ok.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    linear_layout_download_ok.removeView(view);
                                    DownloadFile d = downloadAppItem.getDownloadFile();
                                    if (d != null) {
                                        d.stopDownload();
                                    }
                                    File df = new File(downloadAppItem.getFilePath());
                                    if(df.exists()){
                                        df.delete();
                                    }
                                    FinalDBChen fdbc = new FinalDBChen(TabDownloadActivity.this,
                                            "download.db");
                                    fdbc.deleteItem("download_app",
                                            "appName=?",
                                            new String[] { downloadAppItem.getAppName() });
                                    // Announces the removal on the "app" action with value 8,
                                    // leaving the item in app for receivers to read.
                                    Intent i = new Intent();
                                    i.putExtra("app", 8);
                                    i.setAction("app");
                                    app.setDownloadSuccessAppItem(downloadAppItem);
                                    sendBroadcast(i);
                                    delete_app_dialog.dismiss();
                                }

                            });
                            btn_app_delete_cancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    delete_app_dialog.dismiss();
                                }
                            });
                            delete_app_dialog.show();

                        }
                    });

				}
			}
		}
	}

	/**
	 * Rows that fillData reads from the database to build the downloading list.
	 */
	private List<DownloadAppItem> freeAppItems = new ArrayList<DownloadAppItem>();
	private List<DownloadMovieItem> freeMovieItems = new ArrayList<DownloadMovieItem>();
	private List<DownloadAppItem> freeAppDownloadOkItems = new ArrayList<DownloadAppItem>();

	/**
	 * Panels swapped by the radio group.
	 */
	private LinearLayout free_app_layout_download_ok;
	private LinearLayout free_app_layout_downloading;

	private BroadcastReceiver appDownOkReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, android.content.Intent intent) {
			intent.getIntExtra("app", 0);
		};
	};

	/**
	 * Starts Umeng page and session tracking keyed by this class's name; onPause ends both with
	 * the same key.
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getClass().getName());
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getClass().getName());
		MobclickAgent.onPause(this);
	}

	/**
	 * Confirms and deletes a movie row. Holding the layout lets one class serve both the
	 * downloading list and the ordered list.
	 */
	class DeleteMovieTask implements DownloadMovieTask.OnDeleteTaskListener {

		private LinearLayout lin;

		public DeleteMovieTask(LinearLayout lin) {
			this.lin = lin;
		}

		public void onDelete(final View taskView, final DownloadMovieItem down) {

			final Dialog delete_movie_dialog = new Dialog(
					TabDownloadActivity.this, R.style.MyDialog2);
			View view = View.inflate(TabDownloadActivity.this,
					R.layout.dialog_tips, null);
			WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			params.width = DensityUtil.dip2px(TabDownloadActivity.this, 220);
			params.height = DensityUtil.dip2px(TabDownloadActivity.this, 140);
			delete_movie_dialog.setContentView(view, params);
			Button btn_delete_ok = (Button) view.findViewById(R.id.bt_ok);
			TextView tv_dialog_tips = (TextView) view
					.findViewById(R.id.tv_dialog_tips);
			Button btn_delete_cancel = (Button) view
					.findViewById(R.id.bt_cancel);
			tv_dialog_tips.setText("确定要删除吗？");
			btn_delete_ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// On confirm, the view is removed, the transfer is stopped, and the file and
					// the database row are deleted.
					lin.removeView(taskView);
					DownloadFile d = down.getDownloadFile();
					if (d != null) {
						d.stopDownload();
					}
					File df = new File(down.getFilePath());
					if(df.exists()){
						df.delete();
					}
					FinalDBFrank fdbc = new FinalDBFrank(
							TabDownloadActivity.this, "download.db");
					fdbc.deleteItem("download_movie",
							"id=?", new String[] { down.getId() + "" });

					// Once the order is downloading, deleting its last movie ends the order.
					if (orderStatus == 1) {
						if (orderOkList.contains(down)) {
							orderOkList.remove(down);
						}
						if (orderOkList.size() == 0) {
							resetOrder();
						}
					}
					// The broadcast uses value 8, which mChargedMovieDownOkReceiver skips because
					// it acts only on 6.
					Intent i = new Intent();
					i.putExtra("movie", 8);
					i.setAction("movie");
					app.setDownloadSuccessMovieItem(down);
					sendBroadcast(i);
					delete_movie_dialog.dismiss();
				}

			});
			btn_delete_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					delete_movie_dialog.dismiss();
				}
			});
			delete_movie_dialog.show();
		}
	}

	/**
	 * Shows the same confirm dialog for app rows, with no order bookkeeping; the row is deleted by
	 * app name.
	 */
	class DeleteAppTask implements DownloadAppTask.OnDeleteTaskListener {

		private LinearLayout lin;

		public DeleteAppTask(LinearLayout lin) {
			this.lin = lin;
		}

		public void onDelete(View taskView, DownloadAppItem down) {
			deleteApp(taskView, down);
		}

		private void deleteApp(final View taskView, final DownloadAppItem down) {
			final Dialog delete_app_dialog = new Dialog(TabDownloadActivity.this, R.style.MyDialog2);
			View view = View.inflate(TabDownloadActivity.this, R.layout.dialog_tips, null);
			WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			params.width = DensityUtil.dip2px(TabDownloadActivity.this, 220);
			params.height = DensityUtil.dip2px(TabDownloadActivity.this, 150);
			delete_app_dialog.setContentView(view, params);
			Button btn_app_delete_ok = (Button) view.findViewById(R.id.bt_ok);
			Button btn_app_delete_cancel = (Button) view.findViewById(R.id.bt_cancel);
			((TextView)view.findViewById(R.id.tv_dialog_tips)).setText("确定要删除吗？");
			btn_app_delete_ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					lin.removeView(taskView);
					DownloadFile d = down.getDownloadFile();
					if (d != null) {
						d.stopDownload();
					}
					File df = new File(down.getFilePath());
					if(df.exists()){
						df.delete();
					}
					FinalDBChen fdbc = new FinalDBChen(TabDownloadActivity.this,
							"download.db");
					fdbc.deleteItem("download_app",
							"appName=?",
							new String[] { down.getAppName() });
					Intent i = new Intent();
					i.putExtra("app", 8);
					i.setAction("app");
					app.setDownloadSuccessAppItem(down);
					sendBroadcast(i);
					delete_app_dialog.dismiss();
				}

			});
			btn_app_delete_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					delete_app_dialog.dismiss();
				}
			});
			delete_app_dialog.show();

		}
	}

}
