/*
 * Runs the Download tab's order flow under Robolectric. Movies are added to the waiting list from
 * the index, and after each change the sum and the order count are read from the page. Ordering
 * goes through a phone-number dialog to the test server. A paid order is followed until both
 * movies are stored with state 6 and their files and segment requests check out. An unpaid one is
 * followed to state 15, to expiry after ten minutes of main-looper time, and to cancellation.
 */
package com.dortanex.quickbox.activity;

import static com.dortanex.quickbox.AppTestSupport.*;
import static com.dortanex.quickbox.activity.MovieDownloadTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dortanex.quickbox.R;
import com.dortanex.quickbox.server.StubServer;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Paid movies wait in a list with their sum and count, are ordered with a phone number,
 * and download once the order is paid; an unpaid order downloads nothing, expires or is cancelled.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {

	@After
	public void tearDown() {
		reset();
	}

	@Test
	public void paidOrderDownloadsTheOrderedMovies() {
		onWifi(OTHER_SSID);
		IndexActivity index = launch();
		TabDownloadActivity tab = downloadTab(index);
		View page = tab.getWindow().getDecorView();
		addToWaitingList(index, "电影", "深海密码");
		// A waiting row reads its name, size and price, and the sum line reads the yuan total and
		// the count on the order button.
		assertEquals(Arrays.asList("深海密码", "210 kB", "￥5.0"), texts(waiting(tab, 0)));
		assertEquals(Arrays.asList("合计：5.00元", "下订单(1)"), sum(page));
		addToWaitingList(index, "电影", "深海密码"); // again: listed once
		assertEquals(Arrays.asList("合计：5.00元", "下订单(1)"), sum(page));
		addToWaitingList(index, "电视剧", "长河");
		addToWaitingList(index, "动漫", "机器猫冒险");
		// Adding 长河 and 机器猫冒险 brings the total to 10.00 for three movies.
		assertEquals(Arrays.asList("合计：10.00元", "下订单(3)"), sum(page));
		CheckBox third = (CheckBox) waiting(tab, 2).findViewById(R.id.video_order_checkbox);
		// Unchecking the third one, 机器猫冒险, takes its 2.00 off: 10.00 − 2.00 = 8.00 for two movies;
		// checking it again restores the total.
		third.performClick();
		assertEquals(Arrays.asList("合计：8.00元", "下订单(2)"), sum(page));
		third.performClick();
		assertEquals(Arrays.asList("合计：10.00元", "下订单(3)"), sum(page));
		// edit mode shows the delete icons; deleting a checked movie takes it off the sum
		tab.findViewById(R.id.iv_btn_top_bar_right).performClick();
		View delete = waiting(tab, 2).findViewById(R.id.tv_video_delete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		// Deleting it in edit mode removes its row and takes it off the sum, and state(6L) of -1
		// shows that 机器猫冒险 is id 6.
		delete.performClick();
		assertEquals(Arrays.asList("合计：8.00元", "下订单(2)"), sum(page));
		assertEquals(2, ((LinearLayout) tab.findViewById(R.id.video_waiting_order_layout)).getChildCount());
		assertEquals(-1, state(6L));
		// deleted, it can be added again (left unchecked, out of the order)
		addToWaitingList(index, "动漫", "机器猫冒险");
		assertEquals(Arrays.asList("合计：10.00元", "下订单(3)"), sum(page));
		((CheckBox) waiting(tab, 2).findViewById(R.id.video_order_checkbox)).performClick();

		// no phone number known: it is asked for, and must have 11 digits
		int orders = server().getOrders().size();
		tab.findViewById(R.id.video_order_btn).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText number = (EditText) dialog.findViewById(R.id.et_phone_number);
		// An empty number and then a 10-digit one are both refused with a toast, and the dialog
		// stays open.
		dialog.findViewById(R.id.bt_ok).performClick();
		assertEquals("手机号码不能为空！", ShadowToast.getTextOfLatestToast());
		number.setText("1380013800");
		dialog.findViewById(R.id.bt_ok).performClick();
		assertEquals("手机号码不是11位，请检查！", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		idle(500);
		assertEquals(orders, server().getOrders().size());
		dialog.findViewById(R.id.bt_cancel).performClick();

		// the order: the sum and the checked movies; paid, they download
		String no = order(tab, "13800138000", true);
		StubServer.Order placed = server().getOrders().get(orders);
		assertEquals("13800138000", placed.tel);
		// The price is in hundredths of a yuan, so the 8.00 sum becomes 800. Ids 2 and 3 are the
		// checked movies, and 6 was left unchecked.
		assertEquals(800, placed.price);
		assertEquals(Arrays.asList(2L, 3L), placed.ids);
		assertEquals(Arrays.asList("合计：0.00元", "下订单(0)"), sum(page));
		assertEquals("订单(" + no + ")\n小伙伴正在下载。", text(page, R.id.tv_order_ok_notice));
		assertEquals(View.INVISIBLE, tab.findViewById(R.id.movie_btn_cancel).getVisibility());
		assertEquals(2, ((LinearLayout) tab.findViewById(R.id.video_ordered_layout)).getChildCount());
		idleUntil(() -> state(2L) == 6 && state(3L) == 6, 15000);
		idle(300);
		// 204800 bytes is the whole single file of id 2.
		assertEquals(204800, new File(stored(2L).getFilePath()).length());
		// the segments one after the other
		List<String> asked = server().getRequests();
		// lastIndexOf takes each segment's latest request, so the check holds for the last run:
		// seg0, then seg1, then seg2.
		int s1 = asked.lastIndexOf("GET /movie/movie/m/seg1.mp4");
		assertTrue(asked.lastIndexOf("GET /movie/movie/m/seg0.mp4") < s1
				&& s1 < asked.lastIndexOf("GET /movie/movie/m/seg2.mp4"));
		for (int i = 0; i < 3; i++) {
			// Each of the three segment files of id 3 holds 65536 bytes.
			assertEquals(65536, new File(stored(3L).getFilePath() + i).length());
		}
		// the order is closed, the movies are offline
		assertEquals("订单状态：暂无订单", text(page, R.id.tv_movie_order_status));
		assertEquals("欢迎选购。", text(page, R.id.tv_order_ok_notice));
		// Both ordered movies end up in the Offline tab.
		assertEquals(2, offline(index).getCount());
	}

	@Test
	public void unpaidOrderDownloadsNothingAndExpiresOrIsCancelled() {
		onWifi(OTHER_SSID);
		IndexActivity index = launch();
		TabDownloadActivity tab = downloadTab(index);
		View page = tab.getWindow().getDecorView();
		tab.findViewById(R.id.video_order_btn).performClick();
		// With nothing waiting, the order button only shows a toast.
		assertEquals("请选择要购买的视频!", ShadowToast.getTextOfLatestToast());

		addToWaitingList(index, "动漫", "机器猫冒险");
		String no = order(tab, "13800138000", false);
		idle(2000);
		assertEquals("订单状态：等待下载", text(page, R.id.tv_movie_order_status));
		assertEquals(View.VISIBLE, tab.findViewById(R.id.movie_btn_cancel).getVisibility());
		LinearLayout ordered = (LinearLayout) tab.findViewById(R.id.video_ordered_layout);
		assertEquals(Arrays.asList("机器猫冒险", "￥2.0"), texts(ordered.getChildAt(0)));
		// The notice counts down the order's validity and, 2 s after ordering, shows 9 minutes
		// left.
		assertTrue(text(page, R.id.tv_order_ok_notice).startsWith("订单(" + no + "):￥2.0\n剩余有效时间：9分"));
		// The unpaid order's movie is stored with state 15, and no file exists yet.
		assertEquals(15, state(6L));
		assertFalse(new File(stored(6L).getFilePath()).exists());
		tab.findViewById(R.id.video_order_btn).performClick();
		// A second order is refused while one is pending.
		assertEquals("亲，还有未处理的订单呃。", ShadowToast.getTextOfLatestToast());

		// ten minutes later the order has expired
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
		assertEquals("订单过期，请重新选购。", text(page, R.id.tv_order_ok_notice));
		assertEquals("订单状态：暂无订单", text(page, R.id.tv_movie_order_status));
		assertEquals(0, ordered.getChildCount());
		assertEquals(-1, state(6L));

		// ordered again (the number is known now) and cancelled
		int orders = server().getOrders().size();
		addToWaitingList(index, "动漫", "机器猫冒险");
		// Passing null for the number works because the first order stored it, and one new order
		// reaches the server.
		order(tab, null, false);
		assertEquals(orders + 1, server().getOrders().size());
		assertEquals(15, state(6L));
		// Cancelling clears the order just as expiry does, and the cancel button is hidden again.
		tab.findViewById(R.id.movie_btn_cancel).performClick();
		idle(100);
		assertEquals("欢迎选购。", text(page, R.id.tv_order_ok_notice));
		assertEquals("订单状态：暂无订单", text(page, R.id.tv_movie_order_status));
		assertEquals(View.INVISIBLE, tab.findViewById(R.id.movie_btn_cancel).getVisibility());
		assertEquals(0, ordered.getChildCount());
		assertEquals(-1, state(6L));
	}

	private static List<String> sum(View page) {
		// Returns the total line and the order button's label as a pair, in that order.
		return Arrays.asList(text(page, R.id.tv_video_sum), text(page, R.id.video_order_btn));
	}
}
