/*
 * Activity that, when created, only shows the activity_video_detail_modified layout and adds no
 * other behaviour.
 */
package com.dortanex.quickbox;

import android.app.Activity;
import android.os.Bundle;

public class TestActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_detail_modified);
	}
}
