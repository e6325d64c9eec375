/*
 * Maps beans to rows by reflection. getContentValues turns a bean's fields into text for insert
 * and update. getBeans builds beans from a cursor by matching column names to field names, with
 * setValue parsing each text back. Queries put column names into the SQL and bind values as
 * arguments.
 */
package net.tsz.afinal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.db.sqlite.FrankMySqliteOpenHelper;

/**
 * Stores beans in the tables FrankMySqliteOpenHelper builds, one column per declared field of the
 * bean. Values are kept as text: String.valueOf of the field (booleans "true"/"false", numbers in
 * decimal, a null field as "null"), and read back into the field types. Static and transient
 * fields have a column too (the helper makes one per declared field) but are neither written nor
 * read. All instances share the helper's single database, whatever name or path they are given.
 */
public class FinalDBFrank {

	private FrankMySqliteOpenHelper helper;

	/**
	 * Opens the database, creating the tables for beans (tableNames[i] for beans[i]) or running
	 * defaultSql when it is not empty.
	 */
	public FinalDBFrank(Context context, String dbName, Object[] beans,
			String[] tableNames, String defaultSql) {
		// getDb runs right away, so table creation happens in the constructor, not on the first
		// query.
		helper = FrankMySqliteOpenHelper.create(context, dbName, beans,
				tableNames, defaultSql);
		// 建表
		helper.getDb();
	}

	/**
	 * Opens the database already created, by its name or its full path.
	 */
	public FinalDBFrank(Context context, String dbName) {
		this(context, dbName, null, null, null);
	}

	private SQLiteDatabase getDb() {
		return helper.getDb();
	}

	/**
	 * Rows where column = value, all rows when column is null. Never null.
	 */
	public <T> List<T> findItemsByWhereAndWhereValue(String where,
			String whereValue, Class<T> clazz, String tableName, String orderBy) {
		Cursor cursor;
		// where goes into the SQL text as a column name, while whereValue is bound; orderBy is raw
		// SQL such as "id DESC".
		if (where == null) {
			cursor = getDb().query(tableName, null, null, null, null, null,
					orderBy);
		} else {
			cursor = getDb().query(tableName, null, where + "=?",
					new String[] { whereValue }, null, null, orderBy);
		}
		return getBeans(cursor, clazz);
	}

	/**
	 * Rows where wheres[0] = whereValues[0] AND wheres[1] = whereValues[1] ...
	 */
	public <T> List<T> findItemByWhereValues(String[] wheres,
			String[] whereValues, Class<T> clazz, String tableName,
			String orderBy) {
		StringBuilder selection = new StringBuilder();
		for (int i = 0; i < wheres.length; i++) {
			if (i > 0) {
				selection.append(" AND ");
			}
			// {"a","b"} gives "a=? AND b=?"; whereValues needs one value per column, in the same
			// order.
			selection.append(wheres[i]).append("=?");
		}
		Cursor cursor = getDb().query(tableName, null, selection.toString(),
				whereValues, null, null, orderBy);
		return getBeans(cursor, clazz);
	}

	public void insertObject(Object bean, String tableName) {
		getDb().insert(tableName, null, getContentValues(bean));
	}

	public void insertBeanList(List<?> beans, String tableName) {
		SQLiteDatabase db = getDb();
		// An exception rolls back every row. insert returns -1 on a constraint failure instead of
		// throwing, so such a row is skipped and the others still commit.
		db.beginTransaction();
		try {
			for (Object bean : beans) {
				db.insert(tableName, null, getContentValues(bean));
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Writes every field of bean into the rows matching whereClause, e.g. "id=?".
	 */
	public void updateValuesByJavaBean(String tableName, String whereClause,
			String[] whereArgs, Object bean) {
		// Every column is written, id included, so the bean must carry the row's current values
		// for all fields, not just the changed ones.
		getDb().update(tableName, getContentValues(bean), whereClause, whereArgs);
	}

	public void deleteItem(String tableName, String whereClause,
			String[] whereArgs) {
		getDb().delete(tableName, whereClause, whereArgs);
	}

	private static boolean isColumn(Field field) {
		int modifiers = field.getModifiers();
		// Synthetic fields, such as an inner class's reference to its outer instance, are skipped
		// too.
		return !Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)
				&& !field.isSynthetic();
	}

	private static ContentValues getContentValues(Object bean) {
		ContentValues values = new ContentValues();
		try {
			for (Field field : bean.getClass().getDeclaredFields()) {
				if (isColumn(field)) {
					field.setAccessible(true);
					// price 150 becomes "150", checked false becomes "false", a null movieName
					// becomes "null".
					values.put(field.getName(), String.valueOf(field.get(bean)));
				}
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		return values;
	}

	private static <T> List<T> getBeans(Cursor cursor, Class<T> clazz) {
		List<T> list = new ArrayList<T>();
		try {
			while (cursor.moveToNext()) {
				// Needs an accessible no-argument constructor, or the wrapped exception escapes.
				T bean = clazz.newInstance();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					Field field;
					try {
						// A column with no field of the same name is skipped.
						field = clazz.getDeclaredField(cursor.getColumnName(i));
					} catch (NoSuchFieldException e) {
						continue;
					}
					if (isColumn(field)) {
						field.setAccessible(true);
						// getString gives null for SQL NULL; a String field takes it and other
						// types keep their default.
						setValue(field, bean, cursor.getString(i));
					}
				}
				list.add(bean);
			}
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} finally {
			cursor.close();
		}
		return list;
	}

	/**
	 * Sets the field from its text. A String field gets the text as it is; for other types a
	 * missing value ("null" or no value) or one that does not parse leaves the field's default.
	 */
	private static void setValue(Field field, Object bean, String value)
			throws IllegalAccessException {
		Class<?> type = field.getType();
		if (type == String.class) {
			field.set(bean, value);
			return;
		}
		if (value == null || "null".equals(value)) {
			return;
		}
		try {
			// Fields of any other type, such as short or an enum, keep their default.
			if (type == Long.class || type == long.class) {
				field.set(bean, Long.valueOf(value));
			} else if (type == Integer.class || type == int.class) {
				field.set(bean, Integer.valueOf(value));
			} else if (type == Boolean.class || type == boolean.class) {
				// Never throws: any text but "true" (case ignored) gives false.
				field.set(bean, Boolean.valueOf(value));
			} else if (type == Float.class || type == float.class) {
				field.set(bean, Float.valueOf(value));
			} else if (type == Double.class || type == double.class) {
				field.set(bean, Double.valueOf(value));
			}
		} catch (NumberFormatException e) {
			// Text such as "12a" for an int ends here; the field keeps its default and the row is
			// still returned.
			e.printStackTrace();
		}
	}
}
