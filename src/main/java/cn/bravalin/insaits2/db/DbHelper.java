/*
 * Opens the app's single SQLite database through SQLiteOpenHelper and gives the table helpers thin
 * wrappers for insert, update, query and transactions. A new database runs each table's
 * createTable and then the version 5 changes, while an existing older database gets only the
 * version 5 changes in onUpgrade. Each wrapper asks for the readable or writable database on every
 * call, and SQLiteOpenHelper opens that lazily and keeps it open.
 */
package cn.bravalin.insaits2.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.bravalin.insaits2.modules.ble.db.SensorInfoDbHelper;
import cn.bravalin.insaits2.modules.home.module.juggle.db.JuggleResultDbHelper;
import cn.bravalin.insaits2.modules.home.module.kick.db.KickDbHelper;
import cn.bravalin.insaits2.modules.home.module.pullback.db.PullbackDbHelper;
import cn.bravalin.insaits2.modules.home.module.tiptap.db.TiptapDbHelper;
import cn.bravalin.insaits2.modules.upgrade.db.VersionDbHelper;

/**
 * The app's one database: each table helper creates its own table, and version 5 adds the
 * hardware version columns.
 */
public class DbHelper extends SQLiteOpenHelper {
    public static final String DB_NAME = "insaits.db";
    public static final int DB_VERSION = 5;

    private static DbHelper mInstance;

    private final Context mContext;

    /**
     * One helper, and so one connection, for the whole application.
     */
    public static synchronized DbHelper getInstance(Context context) {
        // Holding the application context keeps the shared instance from pinning an activity.
        Context appContext = context.getApplicationContext();
        // A call with a different application context replaces the instance; otherwise every
        // caller gets the same one.
        if (mInstance == null || mInstance.mContext != appContext) {
            mInstance = new DbHelper(appContext);
        }
        return mInstance;
    }

    private DbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        JuggleResultDbHelper.createTable(db);
        KickDbHelper.createTable(db);
        TiptapDbHelper.createTable(db);
        PullbackDbHelper.createTable(db);
        SensorInfoDbHelper.createTable(db);
        VersionDbHelper.createTable(db);
        // Running the version 5 step here makes a fresh database end with the same columns as an
        // upgraded one.
        upgradeToV5(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 5 is the only step, so any database from versions 1 to 4 gets the same changes.
        // A later version needs its own check against oldVersion.
        if (oldVersion < 5) {
            upgradeToV5(db);
        }
    }

    private void upgradeToV5(SQLiteDatabase db) {
        SensorInfoDbHelper.upgradeToV5(db);
        VersionDbHelper.upgradeToV5(db);
    }

    public long insert(String table, ContentValues values) {
        // Returns the new row id, or -1 when the insert fails.
        return getWritableDatabase().insert(table, null, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        // Returns the number of rows changed.
        return getWritableDatabase().update(table, values, whereClause, whereArgs);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        // The caller owns the returned cursor and must close it.
        return getReadableDatabase().query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        return getReadableDatabase().query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return getReadableDatabase().rawQuery(sql, selectionArgs);
    }

    public void beginTransaction() {
        // Call setTransactionSuccessful before endTransaction; without it endTransaction rolls
        // back every change made since this call.
        getWritableDatabase().beginTransaction();
    }

    public void setTransactionSuccessful() {
        getWritableDatabase().setTransactionSuccessful();
    }

    public void endTransaction() {
        getWritableDatabase().endTransaction();
    }
}
