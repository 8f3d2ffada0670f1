package cn.bravalin.insaits2.datasync.model;

import android.database.Cursor;

/**
 * A pullback record as the server sends and takes it (Gson uses the field names). playTime is when
 * it was played (the row's createTime), createTime the server-side time (the row's updateTime).
 */
public class PullbackModel {
    public String id;
    public String userId;
    public int number;
    public float frequency;
    public int elapsedTime;
    public int star;
    public String model;
    public long playTime;
    public long createTime;

    /**
     * Reads the cursor's current row, which must hold every column named here. elapsed_time fills
     * elapsedTime, and the two time columns are swapped as the class comment says.
     */
    public void resolveCour(Cursor cursor) {
        id = cursor.getString(cursor.getColumnIndex("id"));
        userId = cursor.getString(cursor.getColumnIndex("userId"));
        number = cursor.getInt(cursor.getColumnIndex("number"));
        frequency = cursor.getFloat(cursor.getColumnIndex("frequency"));
        elapsedTime = cursor.getInt(cursor.getColumnIndex("elapsed_time"));
        star = cursor.getInt(cursor.getColumnIndex("star"));
        model = cursor.getString(cursor.getColumnIndex("model"));
        playTime = cursor.getLong(cursor.getColumnIndex("createTime"));
        createTime = cursor.getLong(cursor.getColumnIndex("updateTime"));
    }
}
