package com.pelrovo.agent.android.ruem.agent.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.pelrovo.agent.android.ruem.agent.Constants;
import com.pelrovo.agent.android.ruem.agent.database.DatabaseWriteQueue.WriteRecord;
import com.pelrovo.agent.android.ruem.agent.util.Utility;
import com.pelrovo.agent.android.ruem.util.AgentConstants;
import com.pelrovo.agent.android.ruem.util.AgentUtils;

import java.util.Iterator;
import java.util.LinkedList;

@SuppressLint("DefaultLocale")
public class EventDbHelper extends SQLiteOpenHelper {

	private static final String TAG = Constants.LOG_PREFIX
			+ EventDbHelper.class.getSimpleName();

	private static final String DB_NAME = "Db";
	private static final String TABLE_EVENTS = "Events";

	/**
	 * 当前收集的数据对应的时间戳 Column names.
	 */
	private static final String COLUMN_CTS = "Cts";

	private static int DB_VERSION = 1;

	private static final String ROWS_DELETED_FORMAT = "Rows deleted: %d";

	public static final String COLUMN_ID = "Id";
	public static final String COLUMN_SESSION = "Sess";
	public static final String COLUMN_OBCV = "Obcv";
	public static final String COLUMN_OA = "Oa";
	public static final String COLUMN_VISIT_ID = "VisitId";
	public static final String COLUMN_VISIT_START_TIME = "VisitStartTime";
	public static final String COLUMN_EV_TYPE = "EvType";

	/**
	 * database create statement
	 */
	private static final String CREATE_TABLE_SQL = String
			.format("create table %s (%s integer primary key autoincrement,"
					+ "%s integer not null,%s string not null,%s string not null,"
					+ "%s integer not null,%s integer not null,%s string not null,%s long not null );",
					TABLE_EVENTS, COLUMN_ID, COLUMN_SESSION, COLUMN_OBCV,
					COLUMN_OA, COLUMN_CTS, COLUMN_EV_TYPE, COLUMN_VISIT_ID,
					COLUMN_VISIT_START_TIME);

	public EventDbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	private EventDbHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			db.execSQL(CREATE_TABLE_SQL);
		} catch (Exception e) {
			Utility.zlogE(TAG, CREATE_TABLE_SQL, e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		if (Constants.DEBUG) {
			Utility.zlogD(
					TAG,
					String.format("Upgrading Db.Table(%s.%s) from version %s to %s.",
							DB_NAME, TABLE_EVENTS,
							oldVersion, newVersion));
		}

		// backup data
		String sql = String.format("DROP TABLE IF EXISTS %sBKP", TABLE_EVENTS);
		try {
			db.execSQL(sql);
		} catch (Exception e) {
			Utility.zlogE(TAG, sql, e);
		} catch (OutOfMemoryError o) {
			Utility.zlogE(TAG, o.getMessage());
		}

		sql = String.format("ALTER TABLE %s RENAME TO %sBKP", TABLE_EVENTS,
				TABLE_EVENTS);
		try {
			db.execSQL(sql);
		} catch (Exception e) {
			Utility.zlogE(TAG, sql, e);
		} catch (OutOfMemoryError o) {
			Utility.zlogE(TAG, o.getMessage());
		}

		// recreated new table.
		try {
			onCreate(db);
		} catch (Exception e) {
			Utility.zlogE(TAG, CREATE_TABLE_SQL, e);
		} catch (OutOfMemoryError o) {
			Utility.zlogE(TAG, o.getMessage());
		}

	}

	/**
	 * 计算db当前记录的个数
	 *
	 * @return :int rows db中记录的个数
	 *
	 * @throws Exception
	 */
	public int countRows() throws Exception {
		int rowCount = 0;
		SQLiteStatement sql = getWritableDatabase().compileStatement(
				"select count(*) from " + TABLE_EVENTS);
		rowCount = (int) sql.simpleQueryForLong();
		sql.close();
		return rowCount;
	}

	/**
	 * 删除与满足条件的记录属于同一session的所有行：按时间时为时间戳小于dateOrId的记录，否则为id等于dateOrId的记录
	 *
	 * @param dateOrId
	 *            : 时间戳或者行id
	 * @param isByDate
	 *            : true按时间戳删除，false按行id删除
	 */
	public int deleteEvents(final long dateOrId, boolean isByDate)
			throws Exception {
		int rowsDeleted = 0;

		String sql;
		if (isByDate) {
			sql = String.format(
					"%s in (select %s from %s where (%s < \"%d\") group by %s)",
					COLUMN_SESSION, COLUMN_SESSION, TABLE_EVENTS, COLUMN_CTS,
					dateOrId, COLUMN_SESSION);
		} else {
			sql = String.format(
					"%s in (select %s from %s where (%s = %d) group by %s)",
					COLUMN_SESSION, COLUMN_SESSION, TABLE_EVENTS, COLUMN_ID,
					dateOrId, COLUMN_SESSION);
		}

		rowsDeleted = getWritableDatabase().delete(TABLE_EVENTS, sql, null);
		{
			if (Constants.DEBUG) {
				Utility.zlogD(TAG, String.format(ROWS_DELETED_FORMAT, rowsDeleted));
			}
		}
		return rowsDeleted;
	}

	/*
	 * 批量插入：手动开启事务以提高插入效率
	 */
	public void insertEvents(LinkedList<WriteRecord> writeQueue)
			throws Exception {
		if (writeQueue == null)
			return;
		Iterator<WriteRecord> it = writeQueue.iterator();
		SQLiteDatabase db = getWritableDatabase();

		try {
			db.beginTransaction(); // 开启事务，这样可以提高添加记录的效率
			while (it.hasNext()) {
				WriteRecord record = it.next();
				Long createdTime = System.currentTimeMillis() + Utility.getOffsetTime();
				final ContentValues initialValues = new ContentValues();
				initialValues.put(COLUMN_SESSION, record.session.sessionId);
				initialValues.put(COLUMN_OBCV, record.segment.build().toString());
				initialValues.put(COLUMN_OA, record.actionSegment.build()
						.toString());
				initialValues.put(COLUMN_CTS, createdTime);
				initialValues.put(COLUMN_VISIT_ID, AgentConstants.currentVisitId);
				initialValues.put(COLUMN_EV_TYPE,
						record.actionSegment.getEventType());// 设置事件类型
				initialValues.put(COLUMN_VISIT_START_TIME,
						AgentUtils.fetchVisitStartTime(AgentConstants.currentVisitId)); // 设置当前访问的开始时间
				db.insert(TABLE_EVENTS, null, initialValues);
			}
			db.setTransactionSuccessful(); // 设置事务处理成功，不设置会自动回滚不提交
		} catch (Exception e) {
			Utility.zlogE(TAG, "Error inserting batch record into database.", e);
		} catch (NoSuchMethodError e) {
			Utility.zlogE(TAG, e.getMessage());
		} catch (OutOfMemoryError o) {
			Utility.zlogE(TAG, o.getMessage());
		} finally {
			try {
				db.endTransaction(); // 处理完成
			} catch (Exception e) {
				Utility.zlogE(TAG, "Database error.", e);
			}
		}
	}

	/**
	 * Delete the event with the given rowId
	 *
	 * @param rowId
	 * @return true if deleted, false if no row was deleted
	 */
	public boolean deleteEvent(long rowId) throws Exception {
		return getWritableDatabase().delete(TABLE_EVENTS, COLUMN_ID + "=" + rowId,
				null) > 0;
	}

	/**
	 * 删除EVENTS表的所有记录
	 *
	 * @return true if deleted, false if no row was deleted
	 */
	public boolean deleteAllEvents() throws Exception {
		return getWritableDatabase().delete(TABLE_EVENTS, null, null) > 0;
	}

	
	/**
	 * Return a Cursor over the list of all Events in the database
	 *
	 * @return Cursor over all Events
	 */
	public Cursor queryAllEvents() throws Exception {
		String[] cols = { COLUMN_ID, COLUMN_SESSION, COLUMN_OBCV, COLUMN_OA,
				COLUMN_CTS, COLUMN_EV_TYPE, COLUMN_VISIT_ID,
				COLUMN_VISIT_START_TIME };
		Cursor cursor = getReadableDatabase().query(true, TABLE_EVENTS, cols,
				null, null, null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	/**
	 * @param oldStr
	 * @param sessionID
	 * @param newStr
	 *            return false if the query failed, a row lacks oldStr or an
	 *            update failed
	 * @throws Exception
	 */
	public boolean updateObcv(long sessionID, String oldStr, String newStr)
			throws Exception {
		String[] cols = { COLUMN_ID, COLUMN_OBCV };
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.query(true, TABLE_EVENTS, cols, COLUMN_SESSION + "="
				+ sessionID, null, null, null, null, null);
		if (cursor == null)
			return false;
		int idColumnIndex = cursor.getColumnIndexOrThrow(COLUMN_ID);
		int obcvIndex = cursor.getColumnIndexOrThrow(COLUMN_OBCV);
		boolean retVal = true;
		if (cursor.moveToFirst()) {
			while (true) {
				long id = cursor.getLong(idColumnIndex);
				String obcv = cursor.getString(obcvIndex);
				if (obcv.contains(oldStr)) {
					StringBuilder sb = new StringBuilder(obcv);
					int startIndex = sb.indexOf(oldStr);
					sb.replace(startIndex, startIndex + oldStr.length(), newStr);
					ContentValues cvArgs = new ContentValues();
					cvArgs.put(COLUMN_OBCV, sb.toString());
					retVal = db.update(TABLE_EVENTS, cvArgs, COLUMN_ID + "="
							+ id, null)
							> 0
							&& retVal;
				} else {
					retVal = false;
				}
				if (!cursor.moveToNext())
					break;
			}
		}
		if (cursor != null)
			cursor.close();
		return retVal;
	}

}
