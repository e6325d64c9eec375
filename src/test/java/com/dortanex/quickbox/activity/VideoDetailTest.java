package com.dortanex.quickbox.activity;

import static com.dortanex.quickbox.AppTestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.dortanex.quickbox.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoDetailTest {

	@After
	public void tearDown() {
		reset();
	}

	static List<GridView> grids(View v, List<GridView> out) {
		if (v instanceof GridView && v.getId() == R.id.gridview) {
			out.add((GridView) v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				grids(((ViewGroup) v).getChildAt(i), out);
			}
		}
		return out;
	}

	@Test
	public void explore() {
		onWifi(OTHER_SSID);
		IndexActivity index = launch();
		View root = index.getWindow().getDecorView();
		List<GridView> g = new ArrayList<GridView>();
		idleUntil(() -> !grids(root, g).isEmpty(), 20000);
		GridView first = g.get(0);
		System.out.println("grids " + g.size() + " items " + first.getAdapter().getCount());
		first.performItemClick(first.getChildAt(0), 0, 0);
		Intent i = nextStarted();
		System.out.println("started " + i);
		VideoDetailActivity d = start(i, VideoDetailActivity.class);
		idle(1000);
		System.out.println(texts(d.getWindow().getDecorView()));
		long t0 = System.currentTimeMillis();
		idle(11000);
		System.out.println("real " + (System.currentTimeMillis() - t0));
		System.out.println(texts(d.getWindow().getDecorView()));
		System.out.println("ctrl " + d.findViewById(R.id.media_controller_smaller).getVisibility());
		android.widget.SeekBar sb = d.findViewById(R.id.seek_bar_process);
		System.out.println("seek " + sb.getProgress() + "/" + sb.getMax());
		System.out.println(com.dortanex.quickbox.AppTestSupport.server().getRequests());
	}
}
