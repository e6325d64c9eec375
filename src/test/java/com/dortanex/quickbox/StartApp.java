/*
 * Runs the app end to end as one Robolectric test with native graphics. onWifi picks the network
 * from quickbox.ssid, and launch goes through the splash to the tab host. After 8 s of looper
 * time, the visible texts are printed and the decor view is drawn into a PNG.
 */
package com.dortanex.quickbox;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.dortanex.quickbox.activity.IndexActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (mvn -B test -Dtest=StartApp), not part of the test run: the app starts
 * from its launcher on a Wi-Fi (-Dquickbox.ssid, default another network than the box's) whose hosts
 * point at the stand-in server; it prints what the tab host shows and saves a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		AppTestSupport.onWifi(System.getProperty("quickbox.ssid", AppTestSupport.OTHER_SSID));
		IndexActivity index = AppTestSupport.launch();
		// the home tab fills from the server: its carousel and its rows of posters
		AppTestSupport.idle(8000);
		View root = index.getWindow().getDecorView();
		System.out.println("== QuickBox shows (" + root.getWidth() + "x" + root.getHeight() + "):");
		for (String text : AppTestSupport.texts(root)) {
			System.out.println(text);
		}
		// NATIVE graphics mode makes draw() fill real pixels. The view's size comes from the
		// layout done by setup, so the bitmap matches the screen.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// quickbox.screenshot has no default; if it is unset, new File(null) throws
		// NullPointerException after the texts have been printed.
		File png = new File(System.getProperty("quickbox.screenshot"));
		FileOutputStream out = new FileOutputStream(png);
		// PNG is lossless, so the quality value of 100 has no effect on the file.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("== screenshot: " + png);
	}
}
