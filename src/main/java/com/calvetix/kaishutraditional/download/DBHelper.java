/*
 * Stores download tasks in one SQLite table so the download queue outlasts a restart. loadTasks
 * reads every row into DownloadTask objects. updateTask inserts a task, or overwrites the other
 * columns of the row that already has its taskKey. Both methods open the database, work inside a
 * transaction and then close it. Both return quietly, with an empty list or nothing, when the
 * database cannot be opened.
 */
package com.calvetix.kaishutraditional.download;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class DBHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "download.db";
	private static final int VERSION = 1;
	public String taskKey;
	public String srcUrl;
	public int state;
	public String md5Sum;

	private DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	public DBHelper(Context cxt) {
		this(cxt, DB_NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// taskKey has no unique constraint; one row per key is kept only by the check-then-insert
		// in updateTask.
		String constructSql = "create table download_info("
				+ "id integer primary key autoincrement," + // ID主键自增长
				"taskKey varchar(100),srcUrl varchar(100),filePath varchar(100),md5Sum varchar(100)," // 下载任务KEY,远程地址,本地路径
				+ "state int" + ")"; // 下载状态
		db.execSQL(constructSql);

	}

	/**
	 * Empty: with VERSION at 1, no upgrade step runs.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * 读取数据库任务
	 * 
	 * @return
	 */
	public ArrayList<DownloadTask> loadTasks() {

		ArrayList<DownloadTask> taskList = new ArrayList<DownloadTask>();
		SQLiteDatabase db;
		try {
			db = this.getWritableDatabase();
			if (db == null) {
				return taskList;
			}
		} catch (Exception e) {
			Log.i("getWritableDatabase error ", e.toString());
			e.printStackTrace();
			return taskList;
		}

		// The reads run inside try, so endTransaction runs even if the cursor throws.
		db.beginTransaction();

		try {
			Cursor cursor = db.rawQuery("select * from download_info",
					new String[] {});
			while (cursor.moveToNext()) {
				// Columns are looked up by name, so the column order of select * does not matter.
				String taskKey = cursor.getString(cursor
						.getColumnIndex("taskKey"));
				String srcUrl = cursor.getString(cursor
						.getColumnIndex("srcUrl"));
				String filePath = cursor.getString(cursor
						.getColumnIndex("filePath"));
				String md5sum = cursor.getString(cursor.getColumnIndex("md5Sum"));
				int state = cursor.getInt(cursor.getColumnIndex("state"));

				DownloadTask task = new DownloadTask(taskKey, srcUrl, filePath,md5sum, state);

				taskList.add(task);
			}
			cursor.close();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.close();
		return taskList;
	}

	/**
	 * 更新或插入任务
	 * 
	 * @param task
	 */
	public void updateTask(DownloadTask task) {
		SQLiteDatabase db;
		try {
			db = this.getWritableDatabase();
			if (db == null) {
				return;
			}
		} catch (Exception e) {
			Log.i("getWritableDatabase error ", e.toString());
			e.printStackTrace();
			return;
		}

		String insertSql = "insert into  download_info(taskKey,srcUrl,filePath,md5sum,state) values (?,?,?,?,?)";
		String updateSql = "update  download_info set srcUrl=?,filePath=?,md5sum=?,state=? where taskKey=?";

		db.beginTransaction();

		try {
			// The existence check and the write share one transaction, so they commit together.
			Cursor cursor = db.rawQuery(
					"select * from download_info where taskKey=?",
					new String[] { task.taskKey });
			if (cursor.getCount() > 0) {
				// The arguments follow the placeholders: the four set values first, then taskKey
				// for the where clause.
				db.execSQL(updateSql, new Object[] { task.srcUrl,
						task.filePath, task.md5Sum, task.state, task.taskKey });
			} else {
				// The values follow the column list: taskKey, srcUrl, filePath, md5sum, state.
				db.execSQL(insertSql, new Object[] { task.taskKey,
						task.srcUrl, task.filePath, task.md5Sum, task.state });
			}
			cursor.close();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.close();
	}
}
