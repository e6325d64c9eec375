/*
 * Shows finished downloads from a local database table in a grid. The user can play an item,
 * delete one through a long-press context menu, or mark several in an edit mode and delete them
 * together. initViews creates the database handle, preferences, views and a receiver, and fillData
 * uses them to load the rows whose downloadState is 6 into offlineList, which the inner adapter
 * reads directly. The isEditing flag decides, at each row bind, whether a tap plays the file or
 * flips the item's delSelected mark. Each deletion removes segment files, the database row and the
 * list entry, refreshes the storage text and sends a "movie_remove" broadcast, and a "movie"
 * broadcast with value 6 reloads the list.
 */
package com.dortanex.quickbox.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.format.Formatter;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortanex.quickbox.ConstantValue;
import com.dortanex.quickbox.GlobalParams;
import com.dortanex.quickbox.R;
import com.dortanex.quickbox.download.DownloadMovieItem;
import com.dortanex.quickbox.util.MemoryManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDBFrank;

/**
 * 离线
 * 
 */
public class TabOfflineActivity extends TabBaseActivity implements
		ConstantValue {
	/**
	 * Created on the first fillData call and only notified after that, so it always reads the
	 * current offlineList field even after fillData replaces that list.
	 */
	private OfflineVideoAdapter offlineAdapter;

	private GridView gv_offline_videos;
	private List<DownloadMovieItem> offlineList;
	private DisplayImageOptions options;

	private ImageView iv_btn_top_bar_left;
	private ImageView iv_btn_top_bar_right;
	private LinearLayout preload_edit_select_layout;
	private TextView tv_top_bar_title;
	private Button preload_edit_select_all_button;
	private Button preload_edit_select_delete_button;

	private FinalDBFrank db;
	/**
	 * Scratch list used only inside the batch delete confirmation: it is filled with the marked
	 * items, used to delete their files and rows, then cleared.
	 */
	private List<DownloadMovieItem> delList;
	/**
	 * True while the batch edit bar is shown; getView reads it to choose which item click listener
	 * the grid gets.
	 */
	private boolean isEditing;
	/**
	 * Flipped on every press of the select-all button; it is not derived from the items' own
	 * marks.
	 */
	private boolean allSelected;
	private SharedPreferences sp;
	private TextView tv_left_memory;
	/**
	 * Cell size for every grid item, copied from GlobalParams in initViews and applied as layout
	 * params when a cell view is first inflated.
	 */
	private int videoWith = 0;
	private int videoHeight = 0;

	@Override
	protected void setLayout() {
		setContentView(R.layout.activity_offline_movies);
	}
	
	@Override
	protected void fillData() {
		// fillData reads sp, db and gv_offline_videos, which are assigned in initViews, so it must
		// only run after initViews.
		delList = new ArrayList<DownloadMovieItem>();
		// 判断是否是第一次进入离线页面
		boolean first = sp.getBoolean(ConstantValue.CONFIG_FIRST_OPEN, true);
		if (first) {
			try {
				// The flag is cleared before the file is read, so a failed import is not retried
				// on a later visit; the catch block sets it false again.
				sp.edit().putBoolean(ConstantValue.CONFIG_FIRST_OPEN, false).commit();
				File file = new File(getDirectory() + "/" + GlobalParams.CACHE_MOVIE_INFO_FILENAME);
				if (file.exists()) {
					ObjectInputStream ois = new ObjectInputStream(
							new FileInputStream(getDirectory() + "/" + GlobalParams.CACHE_MOVIE_INFO_FILENAME));
					// The cast is unchecked: a stream object that is not a List ends in the catch
					// block, while a List is copied into the download_movie table.
					offlineList = (List<DownloadMovieItem>) ois.readObject();
					ois.close();
					db.insertBeanList(offlineList, "download_movie");
				}
			} catch (Exception e) {
				sp.edit().putBoolean(ConstantValue.CONFIG_FIRST_OPEN, false).commit();
				// This empty list, like the imported one, is replaced at once by the query below,
				// so the import only matters through the rows it wrote to the table.
				offlineList = new ArrayList<DownloadMovieItem>();
				e.printStackTrace();
			}
		}
		// the finished rows, with those just imported from movie.txt
		offlineList = db.findItemsByWhereAndWhereValue("downloadState",
				"6", DownloadMovieItem.class, "download_movie", null);

		if (offlineAdapter == null) {
			offlineAdapter = new OfflineVideoAdapter();
			gv_offline_videos.setAdapter(offlineAdapter);
		} else {
			offlineAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {
		// Only the grid builds this menu; its two items use the ids MENU_DELETE_OK and
		// MENU_DELETE_CANCEL.
		if (v.getId() == R.id.gv_offline_videos) {
			menu.setHeaderTitle(R.string.text_confirm_delete_message);
			menu.add(0, MENU_DELETE_OK, 0, R.string.text_confirm);
			menu.add(0, MENU_DELETE_CANCEL, 1, R.string.text_cancel);
		}

		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Only the confirm item acts, and its AdapterContextMenuInfo position indexes offlineList
		// directly because the adapter shows that list in order; cancel just falls through to
		// super.
		case MENU_DELETE_OK:
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			removeOfflineMovie(info.position);
			break;
		}
		
		return super.onContextItemSelected(item);
	}

	@Override
	protected void setListener() {
		super.setListener();

		iv_btn_top_bar_right.setOnClickListener(this);
		preload_edit_select_all_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each press sets every item's mark to the new value, overwriting manual
				// selections, and the delete button is enabled only when everything was just
				// marked.
				allSelected = !allSelected;
				if (allSelected) {
					preload_edit_select_all_button
							.setText(R.string.text_none_selected);
				} else {
					preload_edit_select_all_button
							.setText(R.string.text_all_selected);
				}
				preload_edit_select_delete_button.setEnabled(allSelected);
				if (offlineList != null && offlineList.size() != 0) {
					for (int i = 0; i < offlineList.size(); i++) {
						offlineList.get(i).setDelSelected(allSelected);
					}
				}
				offlineAdapter.notifyDataSetChanged();
			}
		});

		preload_edit_select_delete_button
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						deleteMovies();
					}
				});
	}

	@Override
	protected void initViews() {
		super.initViews();

		// Starts empty so the adapter's getCount works before fillData loads the real rows.
		offlineList = new ArrayList<DownloadMovieItem>();
		videoWith = GlobalParams.VIDEO_OFFLINE_WIDTH;
		videoHeight = GlobalParams.VIDEO_OFFLINE_HEIGHT;

		gv_offline_videos = (GridView) findViewById(R.id.gv_offline_videos);
		// Registering the grid makes a long press on a cell open the menu built in
		// onCreateContextMenu.
		registerForContextMenu(gv_offline_videos);

		iv_btn_top_bar_left = (ImageView) findViewById(R.id.iv_btn_top_bar_left);
		iv_btn_top_bar_right = (ImageView) findViewById(R.id.iv_btn_top_bar_right);

		preload_edit_select_layout = (LinearLayout) findViewById(R.id.preload_edit_select_layout);
		tv_top_bar_title = (TextView) findViewById(R.id.tv_top_bar_title);
		preload_edit_select_all_button = (Button) findViewById(R.id.preload_edit_select_all_button);
		preload_edit_select_delete_button = (Button) findViewById(R.id.preload_edit_select_delete_button);

		preload_edit_select_layout.setVisibility(View.GONE);
		tv_top_bar_title.setText(R.string.video_offline_topbar_title);
		tv_left_memory = (TextView) findViewById(R.id.tv_left_memory);
		// Storage text shows used then available external memory, formatted by Formatter; the same
		// expression is rebuilt after each deletion.
		tv_left_memory.setText(getString(R.string.text_used_colon)
				+ Formatter.formatFileSize(getApplicationContext(),
						MemoryManager.getUsedExternalMemorySize())
				+ getString(R.string.text_storage_available)
				+ Formatter.formatFileSize(getApplicationContext(),
						MemoryManager.getAvailableExternalMemorySize()));
		iv_btn_top_bar_left.setVisibility(View.INVISIBLE);

		iv_btn_top_bar_right.setVisibility(View.VISIBLE);
		iv_btn_top_bar_right
				.setImageResource(R.drawable.video_offline_batch_delete_selector);
		
		// One default icon is shown while loading, for a missing URL and on failure; RGB_565 uses
		// 2 bytes per pixel instead of the 4 of ARGB_8888.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.video_default_icon)
				.showImageForEmptyUri(R.drawable.video_default_icon)
				.showImageOnFail(R.drawable.video_default_icon)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		
		// Opens download.db in the app's database directory; the table name download_movie is
		// shared by the import, the query and both delete paths.
		db = new FinalDBFrank(this,
				getDatabasePath("download.db").getAbsolutePath());
		sp = getSharedPreferences(ConstantValue.CONFIG, MODE_PRIVATE);

		// Registered here and unregistered in onDestroy, so the receiver stays live for the whole
		// life of the activity, including while it is in the background.
		IntentFilter filter = new IntentFilter();
		filter.addAction("movie");
		registerReceiver(mUpdateMovieReceiver, filter);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		switch (v.getId()) {
		case R.id.iv_btn_top_bar_right:
			// Toggling changes only the bar and icon; notifyDataSetChanged then rebinds the rows,
			// and that rebind is what swaps the grid's item click listener.
			isEditing = !isEditing;
			if (isEditing) {
				iv_btn_top_bar_right
						.setImageResource(R.drawable.video_offline_batch_edit_ok_selector);
				preload_edit_select_layout.setVisibility(View.VISIBLE);
			} else {
				iv_btn_top_bar_right
						.setImageResource(R.drawable.video_offline_batch_delete_selector);
				preload_edit_select_layout.setVisibility(View.GONE);
			}
			offlineAdapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mUpdateMovieReceiver);
	}

	/**
	 * Reads the activity's offlineList field with no copy of its own, so every change to that list
	 * is followed by notifyDataSetChanged.
	 */
	private class OfflineVideoAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return offlineList.size();
		}

		@Override
		public Object getItem(int position) {
			return offlineList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The database id of the item, the same value used as the key when its row is deleted.
			return offlineList.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// A cell is inflated only when the grid offers no recycled view; its child views are
			// then cached in a ViewHolder on the tag.
			if (convertView == null) {
				convertView = View
						.inflate(TabOfflineActivity.this,
								R.layout.video_offline_item, null);
	
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(
						videoWith, videoHeight);
				convertView.setLayoutParams(params);
				holder = new ViewHolder();
				holder.video_offline_delete_btn = (ImageView) convertView
						.findViewById(R.id.video_offline_delete_btn);
				holder.video_offline_title = (TextView) convertView
						.findViewById(R.id.video_offline_title);
				holder.topic_thumb_imageview = (ImageView) convertView
						.findViewById(R.id.topic_thumb_imageview);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			imageLoader.displayImage(offlineList.get(position).getMovieCoverUrl(), holder.topic_thumb_imageview,
					                  options);
			holder.video_offline_title.setText(offlineList.get(position)
					.getMovieName());
			
			// The mark icon is set on every bind because a recycled cell may still show a previous
			// item's state.
			boolean delSelected = offlineList.get(position).isDelSelected();
			if (delSelected) {
				holder.video_offline_delete_btn.setVisibility(View.VISIBLE);
			} else {
				holder.video_offline_delete_btn.setVisibility(View.INVISIBLE);
			}
			
			// The grid has a single item click listener and every bound row replaces it, so it
			// matches isEditing as of the latest bind; with an empty list no bind happens and the
			// listener stays as it was.
			if (isEditing) {
				gv_offline_videos
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								boolean delSelected = offlineList
										.get(position).isDelSelected();
								offlineList.get(position).setDelSelected(
										!delSelected);

								// After unmarking, the delete button stays enabled only if some
								// other item is still marked; after marking it is enabled at once.
								// The icon is changed on the tapped view without a rebind.
								if (!offlineList.get(position).isDelSelected()) {
									boolean enabled = false;
									for (int i = 0; i < offlineList
											.size(); i++) {
										if (offlineList.get(i)
												.isDelSelected()) {
											enabled = true;
											break;
										}
									}
									preload_edit_select_delete_button
											.setEnabled(enabled);
									view.findViewById(
											R.id.video_offline_delete_btn)
											.setVisibility(View.INVISIBLE);
								} else {
									view.findViewById(
											R.id.video_offline_delete_btn)
											.setVisibility(View.VISIBLE);
									preload_edit_select_delete_button
											.setEnabled(true);
								}
							}
						});
			} else {
				// Outside edit mode the mark icon is hidden even for items still flagged
				// delSelected.
				holder.video_offline_delete_btn.setVisibility(View.INVISIBLE);
				gv_offline_videos
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								String path = offlineList.get(position).getFilePath();
								Intent intent = new Intent(TabOfflineActivity.this,
										VideoBufferMediaPlayer.class);
								intent.putExtra(GlobalParams.VIDEO_TYPE, GlobalParams.LOCAL_VIDEO);
								
								// Segments are stored as filePath plus their index, so only the
								// first is checked: "a#b#c" splits into 3 and checks filePath +
								// "0", while a single URL checks filePath itself.
								File file = new File(path + "0");
								String[] downloadUrls = offlineList
										.get(position).getDownloadUrl().split("#");
								if (downloadUrls.length == 1) {
									file = new File(path);
								} else {
									file = new File(path + "0");
								}
								
								if (!file.exists()) {
									Toast.makeText(
											TabOfflineActivity.this,
											R.string.text_video_file_does_not_exist,
											Toast.LENGTH_SHORT).show();
								} else {
									// The item is handed to the application object, since the
									// intent carries only the LOCAL_VIDEO type.
									app.setPlayingMovie(offlineList
											.get(position));
									startActivity(intent);
								}
							}
						});
			}

			return convertView;
		}

	}

	/**
	 * Holds a cell's three child views so getView skips findViewById on recycled cells.
	 */
	static class ViewHolder {
		ImageView video_offline_delete_btn;
		TextView video_offline_title;
		ImageView topic_thumb_imageview;
	}

	/**
	 * Menu item ids; only MENU_DELETE_OK has a handler.
	 */
	private static final int MENU_DELETE_CANCEL = 0;
	private static final int MENU_DELETE_OK = 1;
	
	private void removeOfflineMovie(int position) {
		// Segments are counted by splitting downloadUrl on "#": "u1#u2" gives 2 and deletes
		// filePath + "0" and filePath + "1", one URL deletes filePath alone, and missing files are
		// skipped.
		String[] downloadUrls = offlineList.get(position).getDownloadUrl().split("#");
		int segmentSize = downloadUrls.length;
		if (segmentSize == 1) { // 单段视频
			File f = new File(offlineList.get(position).getFilePath());
			if (f.exists()) {
				f.delete();
			}
		} else {
			for (int i = 0; i < segmentSize; i++) {
				File f = new File(offlineList.get(position).getFilePath()
						+ i);
				if (f.exists()) {
					f.delete();
				}
			}
		}
 
		// 从数据库中删除该条目
		db.deleteItem("download_movie", "id=?", new String[] { offlineList
				.get(position).getId() + "" });

		// Removed only after the files and row are gone, because position must still index the
		// same item above.
		offlineList.remove(position);
		offlineAdapter.notifyDataSetChanged();
		tv_left_memory.setText(getString(R.string.text_used_colon)
				+ Formatter.formatFileSize(getApplicationContext(),
						MemoryManager.getUsedExternalMemorySize())
				+ getString(R.string.text_storage_available)
				+ Formatter.formatFileSize(getApplicationContext(),
						MemoryManager.getAvailableExternalMemorySize()));
		Intent intent = new Intent();
		intent.setAction("movie_remove");
		sendBroadcast(intent);
	}

	private void deleteMovies() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.text_delete_reminder)
		.setMessage(R.string.text_confirm_delete_message)
		.setCancelable(false)
		.setPositiveButton(R.string.text_confirm, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Runs only on confirm; the dialog is not cancelable, so the no-op cancel button
				// is the only other way out.
				delList.clear();
				for (int i = 0; i < offlineList.size(); i++) {
					DownloadMovieItem item = offlineList.get(i);
					if (item.isDelSelected()) {
						delList.add(item);
					}
				}

				for (int i = 0; i < delList.size(); i++) {
					// The plain filePath is deleted for every item, and for multi-segment items
					// each filePath + k as well, so both storage layouts are covered.
					File f = new File(delList.get(i).getFilePath());
					if (f.exists()) {
						f.delete();
					}
					// 分段视频：第k段在 filePath + k，和 removeOfflineMovie 一样删掉
					int segmentSize = delList.get(i).getDownloadUrl().split("#").length;
					for (int k = 0; segmentSize > 1 && k < segmentSize; k++) {
						new File(delList.get(i).getFilePath() + k).delete();
					}
					db.deleteItem("download_movie",
							"id=?", new String[] { delList.get(i).getId() + "" });
				}

				// 相等说明offlineList里的item被全部删除
				if (offlineList.size() == delList.size()) {
					preload_edit_select_layout
							.setVisibility(View.GONE);
					isEditing = false;
					iv_btn_top_bar_right
							.setImageResource(R.drawable.video_offline_batch_delete_selector);
				}

				
				// The size check above must stay before removeAll, because afterwards offlineList
				// no longer holds the deleted items; when every item was deleted, that check also
				// leaves edit mode.
				offlineList.removeAll(delList);
				delList.clear();
				// Nothing is marked after a batch delete, so the delete button is disabled again.
				preload_edit_select_delete_button
						.setEnabled(false);
				offlineAdapter.notifyDataSetChanged();
				tv_left_memory.setText(getString(R.string.text_used_colon)
						+ Formatter.formatFileSize(getApplicationContext(),
								MemoryManager.getUsedExternalMemorySize())
						+ getString(R.string.text_storage_available)
						+ Formatter.formatFileSize(getApplicationContext(),
								MemoryManager.getAvailableExternalMemorySize()));
				Intent intent = new Intent();
				intent.setAction("movie_remove");
				sendBroadcast(intent);
			}
		})
		.setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		builder.show();
	}
	
	private BroadcastReceiver mUpdateMovieReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The extra defaults to 0 when missing, so only an explicit 6 reloads.
			int movie = intent.getIntExtra("movie", 0);
			// 6: download finished
			if (movie == 6) {
				fillData();
				// Rebuilds the storage text after the reload, since a newly finished download
				// takes up space.
				tv_left_memory.setText(getString(R.string.text_used_colon)
						+ Formatter.formatFileSize(getApplicationContext(),
								MemoryManager.getUsedExternalMemorySize())
						+ "/可用："
						+ Formatter.formatFileSize(getApplicationContext(),
								MemoryManager.getAvailableExternalMemorySize()));
			}
		}
    };
    
    @Override
	public void onResume() {
    	super.onResume();
    	// Umeng page start and session resume pair with the page end and pause calls in onPause.
    	MobclickAgent.onPageStart(getClass().getName());
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getClass().getName()); 
		MobclickAgent.onPause(this);
	}
}
