/*
 * Creates and upgrades a SQLite database through one shared helper. The first call to create fixes
 * the name, entities, table names and optional SQL. On first open, onCreate either runs that SQL
 * or builds one VARCHAR(200) table per entity from its declared fields. onUpgrade adds columns to
 * the two download tables.
 */
package net.tsz.afinal.db.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.widget.Toast;

import java.lang.reflect.Field;

public class FrankMySqliteOpenHelper extends SQLiteOpenHelper {

	/**
	 * Set once inside the synchronized create and never reset, so arguments passed to later create
	 * calls are ignored.
	 */
	private static FrankMySqliteOpenHelper dbHelper;
	private Context mContext;
	private static int DB_VERSION = 3;//数据库版本
	private String[] defaultTableNames;//用于存放默认的数据表名
	private Object[] objs;//用于传递数据表对应的实体类
	private static String TABNAME_DOWNLOAD_APP = "download_app";
	private static String TABNAME_DOWNLOAD_MOVIE = "download_movie";
	private String defaultSql;//默认的sql语句

	private FrankMySqliteOpenHelper(Context context, String dbName,
			Object[] objs,String[] defaultTableNames,String defaultSql) {
		super(context, dbName, null, DB_VERSION);
		this.mContext = context;
		this.objs = objs;
		this.defaultTableNames = defaultTableNames;
		this.defaultSql = defaultSql;
	}

	public synchronized static FrankMySqliteOpenHelper create(Context context,
			String dbName,Object[] objs,String[] defaultTableNames,String defaultSql) {
		if (dbHelper == null)
			dbHelper = new FrankMySqliteOpenHelper(context, dbName,objs,
					defaultTableNames,defaultSql);
		return dbHelper;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {//数据库首次创建时执行
		// defaultSql wins when it is non-empty; otherwise objs[i] is paired with
		// defaultTableNames[i], so the arrays must match in order as well as length.
		if(!TextUtils.isEmpty(defaultSql)){//如果有默认的sql语句，则执行该语句
			db.execSQL(defaultSql);
		}else if(objs ==null || defaultTableNames ==null){//如果两个参数中有一个为空，则提示不能创建空表
			Toast.makeText(mContext, "不能创建一个空的数据表", Toast.LENGTH_SHORT).show();
		}else if(objs.length == defaultTableNames.length){//如果两个数组的长度一致，则执行创建数据库表
			for(int i=0;i<objs.length;i++){//for循环创建所有表
				initDB(db,defaultTableNames[i],objs[i]);
			}
		}else{//如果两个数组的长度不一致，则弹框报错
			Toast.makeText(mContext, "建表数量与实体数量不一致", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * For an object with fields id and name and table t, this builds CREATE TABLE IF NOT EXISTS
	 * t(id VARCHAR(200),name VARCHAR(200)); field types are not used.
	 */
	private String initDB(SQLiteDatabase db,String tableName,Object obj){
		String sql = "";//初始化sql
		try {
			sql = "CREATE TABLE IF NOT EXISTS "+ tableName;//创建相应的表名
			StringBuffer sb = new StringBuffer();//用于存放数据表字段
			String l = "(";//左括号
			String r = ")";//右括号
			String d = ",";//逗号
			String varchar = "VARCHAR(200)"+d; //varchar字段，长度为200
			Field[] fields = obj.getClass().getDeclaredFields();//通过反射获取类的字段
			for (Field field : fields) {//遍历字段数组
				field.setAccessible(true);//设置可以访问私有成员
				String fieldName = field.getName() + " ";//获取字段名
				sb.append(fieldName+varchar);//将字段名，以及字段类型拼接在一起
			}
			// With no declared fields, lastIndexOf returns -1 and deleteCharAt throws
			// StringIndexOutOfBoundsException, which neither catch clause handles.
			sb.deleteCharAt( sb.lastIndexOf(","));//删除最后一个逗号
			sql = sql+l+sb.toString()+r;//将字段拼接起来
			db.execSQL(sql);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return sql;
	}

	/**
	 * 处理数据库的升级,参数为升级前数据库的版本和升级后版本
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// From version 1 both blocks run, adding three columns here and then delSelected; from
		// version 2 only delSelected is added.
		if(oldVersion<2){
			String sql_upgrade = "ALTER TABLE "+TABNAME_DOWNLOAD_MOVIE+" ADD COLUMN currentPosition LONG";
			String sql_upgrade1 = "ALTER TABLE "+TABNAME_DOWNLOAD_MOVIE+" ADD COLUMN firstDownload Boolean";
			String sql_upgrade2 = "ALTER TABLE "+TABNAME_DOWNLOAD_APP+" ADD COLUMN firstDownload Boolean";
			db.beginTransaction();
			db.execSQL(sql_upgrade);
			db.execSQL(sql_upgrade1);
			db.execSQL(sql_upgrade2);
			db.setTransactionSuccessful();
			db.endTransaction();
		}
		String sql_upgrade3 = "ALTER TABLE "+TABNAME_DOWNLOAD_MOVIE + " ADD COLUMN delSelected Boolean";
		db.beginTransaction();
		db.execSQL(sql_upgrade3);
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * getWritableDatabase opens or creates the file, and that is when onCreate or onUpgrade runs.
	 */
	public SQLiteDatabase getDb() {
		return this.getWritableDatabase();
	}
}
