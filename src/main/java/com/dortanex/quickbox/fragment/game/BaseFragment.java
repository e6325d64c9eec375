/*
 * Shared base for the game fragments, holding their setup and download actions. onCreate caches
 * the application, opens a FinalDBFrank database at the activity's "download.db" path and builds
 * icon display options. onActivityCreated then runs the subclass hooks initViews, setListener and
 * fillData in that order. DownloadClick links a button to a DownloadAppItem: state 4 or 8 queues
 * the item with the application, broadcasts an action and saves its row in "download_app", while
 * state 6 opens the installer for its file. AnimateFirstDisplayListener fades an image in only the
 * first time its URI finishes loading.
 */
package com.dortanex.quickbox.fragment.game;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortanex.quickbox.MyApplication;
import com.dortanex.quickbox.R;
import com.dortanex.quickbox.download.ContentValue;
import com.dortanex.quickbox.download.DownloadAppItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import net.tsz.afinal.FinalDBFrank;

/**
 * 基本的特征
 * 
 * 
 */
public abstract class BaseFragment extends Fragment implements ContentValue {

	/**
	 * Set in onCreate from the host activity; DownloadClick hands items to it.
	 */
	private MyApplication application;
	/**
	 * Created in onCreate, so it is null until then; DownloadClick reads and writes the
	 * "download_app" table through it.
	 */
	protected FinalDBFrank db;
	protected DisplayImageOptions iconOptions;
	protected ImageLoader imageLoader;

	protected abstract void initViews();

	protected abstract void setListener();

	protected abstract void fillData();
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The hooks run after the activity exists, so subclasses can look views up through
		// getActivity(); setListener depends on the views that initViews found.
		initViews();
		setListener();
		fillData();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast requires the app's application class to be MyApplication, otherwise a
		// ClassCastException is thrown here.
		application = (MyApplication) getActivity().getApplication();
		db = new FinalDBFrank(getActivity(), getActivity()
				.getDatabasePath("download.db").getAbsolutePath());
		imageLoader = ImageLoader.getInstance();
		// The same default icon covers loading, an empty URI and a failed load, and results are
		// cached in memory and on disc.
		iconOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.game_default_icon)
				.showImageForEmptyUri(R.drawable.game_default_icon)
				.showImageOnFail(R.drawable.game_default_icon).cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.ARGB_8888).build();

	}

	public MyApplication getApplication() {
		return application;
	}

	public void setApplication(MyApplication application) {
		this.application = application;
	}

	
	protected void installApk(File file) {
		// Opens the file with the package-archive MIME type, which hands the APK to whichever
		// installer handles ACTION_VIEW.
		Intent intent = new Intent();
		// 执行动作
		intent.setAction(Intent.ACTION_VIEW);
		// 类别
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}

	/**
	 * 下载click
	 * 
	 * 
	 */
	protected class DownloadClick implements View.OnClickListener {

		private TextView bt;
		private DownloadAppItem down;
		private int position;

		public DownloadClick(DownloadAppItem down, TextView bt, int position) {
			this.bt = bt;
			this.down = down;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			int state = down.getDownloadState();
			// States 4 and 8 both start a download, state 6 installs the saved file, and every
			// other state makes the click do nothing.
			switch (state) {
			case 4:
				toDownload();
				break;
			case 8:
				toDownload();
				break;
			case 6:
				File file = new File(down.getFilePath());
				// The file may have been deleted after the download finished; then a toast is
				// shown instead of the installer.
				if (file.exists()) {
					installApk(file);
				} else {
					Toast.makeText(getActivity(), R.string.text_apk_file_error, Toast.LENGTH_SHORT).show();
				}
				break;
			default:

				break;
			}
		}

		public void toDownload() {
			// The state is set before the item is handed to the application, so receivers of the
			// broadcast see it as 4.
			down.setDownloadState(4);
			application.setStartDownloadAppItem(down);
			Intent intent = new Intent();
			intent.setAction("com.dortanex.quickbox.download.app");
			getActivity().sendBroadcast(intent);
			// Disabling the button stops repeated taps from queuing and saving the same item
			// again.
			bt.setClickable(false);
			bt.setText("下载中");
			// Looks up rows by id to pick insert or update, which keeps one row per item; for
			// example id 12 with no row gives an empty list and an insert.
			List<DownloadAppItem> ls = db.findItemsByWhereAndWhereValue("id",
					down.getId() + "", DownloadAppItem.class, "download_app",
					null);
			if (ls.size() == 0) {
				db.insertObject(down, "download_app");
			} else {
				db.updateValuesByJavaBean("download_app", "id=?",
						new String[] { down.getId() + "" }, down);
			}
		}
	}

	/**
	 * 图片加载第一次显示监听器
	 * 
	 * 
	 */
	protected class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {
		/**
		 * Remembers every URI already animated while this listener lives; contains is a linear
		 * scan of the list.
		 */
		final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingStarted(String imageUri, View view) {

		}

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// For example, a list that reuses one listener fades a URI in on its first load,
				// and later loads of that URI appear without animation.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
}
