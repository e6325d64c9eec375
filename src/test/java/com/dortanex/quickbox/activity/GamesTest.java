package com.dortanex.quickbox.activity;

import static com.dortanex.quickbox.AppTestSupport.*;

import android.widget.ListView;
import android.widget.RadioButton;

import com.dortanex.quickbox.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GamesTest {

	@After
	public void tearDown() {
		reset();
	}

	@Test
	public void explore() {
		onWifi(OTHER_SSID);
		IndexActivity index = launch();
		((RadioButton) index.findViewById(R.id.tab_rb_2)).performClick();
		TabGameActivity tab = (TabGameActivity) index.getLocalActivityManager().getActivity("TabGameActivity");
		ListView lv = (ListView) tab.findViewById(R.id.lv_game_recommend);
		idleUntil(() -> lv.getAdapter() != null && lv.getChildCount() > 2, 20000);
		idle(8000);
		System.out.println("TEXTS " + texts(tab.getWindow().getDecorView()));
		System.out.println("LV " + lv.getHeight() + " children " + lv.getChildCount() + " count " + lv.getAdapter().getCount());
	}
}
