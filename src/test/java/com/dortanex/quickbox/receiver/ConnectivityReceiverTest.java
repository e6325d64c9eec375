/*
 * Runs the app's ConnectivityReceiver and activities under Robolectric while the test fakes the
 * network through the shadowed ConnectivityManager and AppTestSupport's Wi-Fi helpers. The first
 * test binds a receiver and steps it through the box's Wi-Fi, other Wi-Fi, mobile and no network,
 * broadcasting a change after each step and recording every NetType reported. The second test
 * checks that GuideActivity, IndexActivity and a bare change broadcast each set GlobalParams' net
 * type and both hosts to the base URL of AppTestSupport's server. tearDown resets AppTestSupport
 * after every test.
 */
package com.dortanex.quickbox.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.dortanex.quickbox.AppTestSupport;
import com.dortanex.quickbox.GlobalParams;
import com.dortanex.quickbox.activity.GuideActivity;
import com.dortanex.quickbox.activity.IndexActivity;
import com.dortanex.quickbox.receiver.ConnectivityReceiver.NetType;
import com.dortanex.quickbox.receiver.ConnectivityReceiver.OnNetworkAvailableListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityReceiverTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		AppTestSupport.reset();
	}

	/**
	 * Sets what ConnectivityManager reports for one network type; connected chooses both the
	 * detailed and the plain state, so the two always agree.
	 */
	private void network(int type, boolean connected) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected ? NetworkInfo.State.CONNECTED
				: NetworkInfo.State.DISCONNECTED);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(type, info);
	}

	/**
	 * After the broadcast, AppTestSupport.idle runs queued work, so the receiver has handled the
	 * change before the test goes on.
	 */
	private void changed() {
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppTestSupport.idle(100);
	}

	/** The network type reported at bind and on each change. */
	@Test
	public void reportsTheNetworkType() {
		final List<String> reports = new ArrayList<String>();
		ConnectivityReceiver receiver = new ConnectivityReceiver(app);
		receiver.setOnNetworkAvailableListener(new OnNetworkAvailableListener() {
			public void onNetworkChange(NetType netType, boolean isCheckOnDemand) {
				// The expected list shows the flag set only for bind's report, which is tagged "
				// at bind" here to tell it apart.
				reports.add(netType + (isCheckOnDemand ? " at bind" : ""));
			}

			public void onNetworkUnavailable() {
			}
		});
		AppTestSupport.onWifi(AppTestSupport.BOX_SSID);
		// Android reports the SSID in double quotes
		assertEquals("\"QuickBox-YULE\"", ((WifiManager) app.getSystemService(Context.WIFI_SERVICE))
				.getConnectionInfo().getSSID());
		// Binding while on the box's SSID gives the first report, WIFI_YULE.
		receiver.bind(app);
		AppTestSupport.onWifi(AppTestSupport.OTHER_SSID);
		changed();
		// Wi-Fi is marked down and mobile up before the same broadcast, so the receiver sees
		// mobile as the connected network and reports G3OR2.
		network(ConnectivityManager.TYPE_WIFI, false);
		network(ConnectivityManager.TYPE_MOBILE, true);
		changed();
		// With mobile down as well, the last change reports NET_NONE.
		network(ConnectivityManager.TYPE_MOBILE, false);
		changed();
		receiver.unbind(app);

		assertEquals(Arrays.asList("WIFI_YULE at bind", "WIFI_WWW", "G3OR2", "NET_NONE"), reports);
	}

	/**
	 * Clearing both hosts before each step proves the step just taken set them, not an earlier
	 * one.
	 */
	private void clearHosts() {
		GlobalParams.HOST = null;
		GlobalParams.HOST_FILE = null;
	}

	private void assertHosts(NetType type) {
		String base = AppTestSupport.server().getBaseUrl();
		assertEquals(type, GlobalParams.CURRENT_NET_TYPE_FLAG);
		assertEquals(base, GlobalParams.HOST);
		assertEquals(base, GlobalParams.HOST_FILE);
	}

	/** On another Wi-Fi and on the box's, the launch and the home tab point the app at the stand-in. */
	@Test
	public void hostsPointAtTheStandInOnEitherWifi() {
		AppTestSupport.server();
		AppTestSupport.onWifi(AppTestSupport.OTHER_SSID);
		clearHosts();
		Robolectric.buildActivity(GuideActivity.class).setup();
		assertHosts(NetType.WIFI_WWW);
		clearHosts();
		// Requests made so far are counted, so the wait below looks only at requests made after
		// the home tab starts.
		int before = AppTestSupport.server().getRequests().size();
		IndexActivity index = AppTestSupport.start(AppTestSupport.nextStarted(), IndexActivity.class);
		assertHosts(NetType.WIFI_WWW);
		// Polls for up to 10000 for the first page request, re-reading the growing request list on
		// each poll.
		AppTestSupport.idleUntil(() -> AppTestSupport.server().getRequests().subList(before,
				AppTestSupport.server().getRequests().size()).contains("GET /recommendMovie?pageNumber=1"), 10000);

		clearHosts();
		AppTestSupport.onWifi(AppTestSupport.BOX_SSID);
		// No new activity is built here: the change broadcast alone must reset the net type and
		// hosts for the box's Wi-Fi.
		changed();
		assertHosts(NetType.WIFI_YULE);
		clearHosts();
		Robolectric.buildActivity(GuideActivity.class).setup();
		assertHosts(NetType.WIFI_YULE);
		index.finish();
	}
}
