package com.pelrovo.agent.android.ruem.agent.anr;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelrovo.agent.android.ruem.agent.AgentCore;
import com.pelrovo.agent.android.ruem.agent.Constants;
import com.pelrovo.agent.android.ruem.agent.util.Utility;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The ANR cache: AnrLogic keeps each detected ANR in table anrInfo until the collector has it.
 */
public class AnrDbHelper extends SQLiteOpenHelper {
    private static final String TAG = Constants.LOG_PREFIX + AnrDbHelper.class.getSimpleName();
    static final String TABLE = "anrInfo";

    public AnrDbHelper(Context context) {
        super(context, "DbAnr", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table " + TABLE + " (_id integer primary key autoincrement, anrTime integer,"
                + " visitID text, visitStartTime integer, stackTrace text, info text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("drop table if exists " + TABLE);
        onCreate(db);
    }

    /**
     * Sends the ANRs left in the cache (by an earlier run, or while the server's anr switch was off) and deletes
     * those the collector took.
     */
    public void processCachedAnrs() {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getWritableDatabase();
            cursor = db.query(TABLE, new String[] {"_id", "info"}, null, null, null, null, "_id");
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                JSONObject report = new JSONObject();
                report.put("deviceTime", System.currentTimeMillis());
                report.put("anrs", new JSONArray().put(new JSONObject(cursor.getString(1))));
                if (AgentCore.sendAnrReport(id, report.toString())) {
                    db.delete(TABLE, "_id=?", new String[] {String.valueOf(id)});
                }
            }
        } catch (Exception e) {
            Utility.zlogE(TAG, "cached anrs not sent", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
