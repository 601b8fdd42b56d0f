/*
 * Keeps one row per recorded lecture in the SQLite table livevod, keyed by vodId, holding its
 * status text and local file path. queryByVodId reads a row into a new LiveVod, and UpdateVodId
 * overwrites the status and path of a row. Neither of them inserts, so rows must already exist, as
 * the test's setUp makes sure by inserting them directly.
 */
package com.solvito.tiku.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solvito.tiku.json.LiveVod;

/** The app's SQLite database; the table livevod holds each recorded lecture by its vodId. */
public class DatabaseUtil extends SQLiteOpenHelper
{
    private static final String TABLE = "livevod";

    public DatabaseUtil(Context context)
    {
        super(context, "tiku.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE " + TABLE + " (vodId TEXT PRIMARY KEY, status TEXT, localPath TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    /**
     * A missing row leaves the returned LiveVod with its empty-string defaults. A row whose column
     * is NULL, such as localPath on a row inserted with status only, sets that field to null
     * instead.
     */
    public LiveVod queryByVodId(String vodId)
    {
        LiveVod vod = new LiveVod();
        Cursor cursor = getReadableDatabase().query(TABLE, new String[] {"status", "localPath"},
                "vodId=?", new String[] {vodId}, null, null, null);
        if (cursor.moveToFirst())
        {
            vod.status = cursor.getString(0);
            vod.localPath = cursor.getString(1);
        }
        cursor.close();
        return vod;
    }

    public void UpdateVodId(LiveVod bean, String vodId)
    {
        ContentValues values = new ContentValues();
        values.put("status", bean.status);
        values.put("localPath", bean.localPath);
        // A vodId with no row matches nothing, so no row changes and none is added.
        getWritableDatabase().update(TABLE, values, "vodId=?", new String[] {vodId});
    }
}
