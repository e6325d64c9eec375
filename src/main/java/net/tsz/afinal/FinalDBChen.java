/*
 * Opens the shared database through the helper without defining any tables, and deletes rows from
 * it.
 */
package net.tsz.afinal;

import android.content.Context;

import net.tsz.afinal.db.sqlite.FrankMySqliteOpenHelper;

/**
 * Deletes rows of the database FrankMySqliteOpenHelper holds (the one FinalDBFrank uses).
 */
public class FinalDBChen {

	private FrankMySqliteOpenHelper helper;

	public FinalDBChen(Context context, String dbName) {
		helper = FrankMySqliteOpenHelper.create(context, dbName, null, null,
				null);
	}

	public void deleteItem(String tableName, String whereClause,
			String[] whereArgs) {
		// A null whereClause deletes every row of the table.
		helper.getDb().delete(tableName, whereClause, whereArgs);
	}
}
