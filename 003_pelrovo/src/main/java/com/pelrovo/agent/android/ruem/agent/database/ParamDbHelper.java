package com.pelrovo.agent.android.ruem.agent.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelrovo.agent.android.ruem.agent.Constants;
import com.pelrovo.agent.android.ruem.agent.util.Utility;

import java.util.Locale;

public class ParamDbHelper extends SQLiteOpenHelper {

	private static final String TAG = Constants.LOG_PREFIX
			+ ParamDbHelper.class.getSimpleName();

	private static int DB_VERSION = 1;

	private static final String CREATE_TABLE_SQL = String
			.format("create table %s (%s integer primary key autoincrement,"
					+ "%s integer not null,%s integer not null);",
					"parm",
					"_id",
					"visitorid",
					"sessionid");

	public ParamDbHelper(Context context) {
		super(context, "DbP", null, DB_VERSION);
	}

	private ParamDbHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		if (Constants.DEBUG) {
			Utility.zlogD(TAG,
					String.format("Upgrading Db.Table(%s.%s) from version %s to %s", "DbP", "parm", oldVersion,
							newVersion));
		}

		// backup data
		String sql = String.format("DROP TABLE IF EXISTS %sBKP",
				"parm");
		try {
			db.execSQL(sql);
		} catch (SQLException e) {
			Utility.zlogE(TAG, sql, e);
		} catch (OutOfMemoryError o) {
			Utility.zlogE(TAG, o.getMessage());	
		}

		sql = String.format("ALTER TABLE %s RENAME TO %sBKP",
				"parm", "parm");
		try {
			db.execSQL(sql);
		} catch (SQLException e) {
			Utility.zlogE(TAG, sql, e);
		} catch (OutOfMemoryError o) {
			Utility.zlogE(TAG, o.getMessage());
		}

		// recreated new table.
		try {
			onCreate(db);
		} catch (SQLException e) {
			Utility.zlogE(TAG, CREATE_TABLE_SQL, e);
		}  catch (OutOfMemoryError o) {
			Utility.zlogE(TAG, o.getMessage());
		}
	}

	/**
	 * 插入一行默认值0,0
	 * 
	 * @return :long insert() call
	 */
	public long insertDefaultRow() {
		final ContentValues initialValues = new ContentValues();
		initialValues.put("visitorid", 0);
		initialValues.put("sessionid", 0);
		return getWritableDatabase().insert("parm", null,
				initialValues);
	}

	/**
	 * 删除所有PARM表中的内容
	 * 
	 * @return boolean delete() call
	 * 
	 * @throws Exception
	 */
	protected boolean deleteAllRows() throws Exception {
		return getWritableDatabase().delete("parm", null,
				null) > 0;
	}

	/**
	 * 检索数据库中的session
	 * 
	 * @return :Cursor cursor whose first row has session id
	 *
	 * @throws Exception
	 */
	public Cursor querySessionId() throws Exception {
		return getReadableDatabase().query(true, "parm",
				new String[] { "sessionid" },
				"_id=1", null, null, null, null, null);
	}


	/**
	 * 更新PARM表中的session id例如使用ContentValues
	 * 
	 * @param cvArgs
	 *            : 更新的参数
	 *
	 * @throws Exception
	 */
	public void updateRow(final ContentValues cvArgs) throws Exception {
		int updatedRows = getWritableDatabase().update("parm", cvArgs,
				"_id=1", null);
		if (updatedRows != 1) {
			Utility.zlogE(TAG,String.format(
					Locale.getDefault(),
					"Failed to update session ID row=%d sessionID=%d",
					updatedRows, cvArgs.get("sessionid")));
		}
	}

	
	public boolean updateVisitorId(long visitorId) throws Exception {
		ContentValues cvArgs = new ContentValues();
		cvArgs.put("visitorid", visitorId);
		return getWritableDatabase().update("parm", cvArgs,
				"_id=1", null) > 0;
	}

	/**
	 * Get the visitor ID if exist or null if not.
	 * 
	 * @return visitor ID row
	 * @throws Exception
	 */
	public Long getVisitorId() throws Exception {
		Cursor cursor = getReadableDatabase().query(true,
				"parm",
				new String[] { "visitorid" },
				"_id=1",
				null, null, null, null, null);

		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			int dataColumnIndex = cursor
					.getColumnIndexOrThrow("visitorid");
			long visitorId = cursor
					.getLong(dataColumnIndex);
			cursor.close();
			return visitorId;
		} else {
			if (cursor != null)
				cursor.close();
			return null;
		}
	}

}
