/*
 * Tests FinalDBFrank, which stores bean objects in named tables, under Robolectric with a plain
 * Application. setUp deletes download.db and opens it with the tables download_app and
 * download_movie, built from DownloadAppItem and DownloadMovieItem. tearDown closes the shared
 * FrankMySqliteOpenHelper. The tests cover finding all rows with null where arguments, matching on
 * several columns, storing values as text and reading them back into typed fields, and reaching
 * the same file through the path constructor and FinalDBChen.
 */
package net.tsz.afinal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;

import com.dortanex.quickbox.AppTestSupport;
import com.dortanex.quickbox.download.DownloadAppItem;
import com.dortanex.quickbox.download.DownloadFile;
import com.dortanex.quickbox.download.DownloadMovieItem;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.db.sqlite.FrankMySqliteOpenHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FinalDBFrankTest {

	private static final String MOVIE = "download_movie";
	private Context context;
	private FinalDBFrank db;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.reset();
		context = RuntimeEnvironment.getApplication();
		// The file is deleted first, so rows left by an earlier test cannot change the counts.
		context.deleteDatabase("download.db");
		// Beans and table names are parallel arrays: DownloadAppItem maps to download_app and
		// DownloadMovieItem to MOVIE.
		db = new FinalDBFrank(context, "download.db", new Object[] {
				new DownloadAppItem(), new DownloadMovieItem() }, new String[] {
				"download_app", MOVIE }, null);
	}

	@After
	public void tearDown() throws Exception {
		// Here and in the raw query below, create with null arguments yields the helper already
		// holding download.db; closing it releases the file between tests.
		FrankMySqliteOpenHelper.create(context, null, null, null, null).close();
		AppTestSupport.reset();
	}

	private static DownloadMovieItem movie(long id, int state, boolean checked) {
		DownloadMovieItem item = new DownloadMovieItem();
		item.setId(id);
		item.setMovieName("movie" + id);
		item.setDownloadState(state);
		item.setChecked(checked);
		return item;
	}

	@Test
	public void nullColumnFindsAllRows() {
		List<DownloadMovieItem> beans = new ArrayList<DownloadMovieItem>();
		beans.add(movie(1, 6, false));
		beans.add(movie(2, 2, false));
		db.insertBeanList(beans, MOVIE);

		List<DownloadMovieItem> ls = db.findItemsByWhereAndWhereValue(null,
				null, DownloadMovieItem.class, MOVIE, null);

		assertEquals(2, ls.size());
		// The stored row has state 2, yet a bean with state 0 is found, so equality of these beans
		// cannot depend on downloadState.
		assertTrue(ls.contains(movie(2, 0, false)));
		// A table with no rows gives an empty list, not null.
		assertTrue(db.findItemsByWhereAndWhereValue(null, null,
				DownloadAppItem.class, "download_app", null).isEmpty());
	}

	@Test
	public void findsRowsBySeveralColumns() {
		db.insertObject(movie(1, 15, true), MOVIE);
		db.insertObject(movie(2, 15, false), MOVIE);
		db.insertObject(movie(3, 2, true), MOVIE);

		// Column and value arrays are parallel and must all match: only movie 1 has state 15 and
		// checked true, while movie 2 fails on checked and movie 3 on state.
		List<DownloadMovieItem> ls = db.findItemByWhereValues(new String[] {
				"downloadState", "checked" }, new String[] { "15", "true" },
				DownloadMovieItem.class, MOVIE, null);

		assertEquals(1, ls.size());
		assertEquals(Long.valueOf(1), ls.get(0).getId());
	}

	@Test
	public void valuesAreTextReadBackIntoFieldTypes() {
		DownloadMovieItem item = movie(12, 2, true);
		item.setPrice(250);
		item.setCurrentProgress(123456789012L);
		item.setProgressCount(987654321098L);
		item.setFirstDownload(false);
		item.setCurrentPosition(42000L);
		item.setDownloadFile(new DownloadFile());
		db.insertObject(item, MOVIE);

		// Reads the raw columns to see the stored form: booleans as the text true or false, and
		// longs as decimal text.
		Cursor c = FrankMySqliteOpenHelper.create(context, null, null, null, null)
				.getDb().rawQuery("SELECT checked, firstDownload, currentProgress,"
						+ " downloadFile, fileSize FROM " + MOVIE, null);
		c.moveToFirst();
		assertEquals("true", c.getString(0));
		assertEquals("false", c.getString(1));
		assertEquals("123456789012", c.getString(2));
		// The DownloadFile field, though set, is stored as SQL NULL, while the unset fileSize is
		// stored as the text "null".
		assertNull(c.getString(3));
		assertEquals("null", c.getString(4));
		c.close();

		// The where value is the text 12, matching the id column stored as text.
		DownloadMovieItem read = db.findItemsByWhereAndWhereValue("id", "12",
				DownloadMovieItem.class, MOVIE, null).get(0);
		assertEquals(Long.valueOf(12), read.getId());
		assertEquals(250, read.getPrice());
		assertEquals(2, read.getDownloadState().intValue());
		assertTrue(read.isChecked());
		assertFalse(read.isFirstDownload());
		assertEquals(Long.valueOf(123456789012L), read.getCurrentProgress());
		assertEquals(Long.valueOf(987654321098L), read.getProgressCount());
		assertEquals(42000L, read.getCurrentPosition());
		// DownloadFile does not survive the round trip and reads back as null.
		assertNull(read.getDownloadFile());
	}

	@Test
	public void pathFormAndFinalDBChenUseTheSameDatabase() {
		db.insertObject(movie(1, 6, false), MOVIE);
		DownloadAppItem app = new DownloadAppItem();
		app.setId(5L);
		app.setAppName("game");
		db.insertObject(app, "download_app");

		// This instance is opened by absolute file path instead of by name, and it must still see
		// the row inserted through db.
		FinalDBFrank byPath = new FinalDBFrank(context, context.getDatabasePath(
				"download.db").getAbsolutePath());
		assertEquals(1, byPath.findItemsByWhereAndWhereValue("id", "1",
				DownloadMovieItem.class, MOVIE, null).size());

		// FinalDBChen deletes with a where clause using ? placeholders; db then finding
		// download_app empty proves that both classes share the file.
		new FinalDBChen(context, "download.db").deleteItem("download_app",
				"appName=?", new String[] { "game" });
		assertTrue(db.findItemsByWhereAndWhereValue(null, null,
				DownloadAppItem.class, "download_app", null).isEmpty());
	}
}
