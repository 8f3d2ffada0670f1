package cn.bravalin.insaits2.datasync.model;

import android.database.Cursor;

/**
 * A juggle record as the server sends and takes it (Gson uses the field names). playTime is when
 * it was played (the row's createTime), createTime the server-side time (the row's updateTime).
 */
public class JuggleModel {
    public String id;
    public String userId;
    public int number;
    public float rotate;
    public float frequency;
    public float power;
    public int dropNumber;
    public int consecutiveNumber;
    public int elapsedTime;
    public int star;
    public String model;
    public long playTime;
    public long createTime;

    /**
     * Reads the cursor's current row, which must hold every column named here. Some columns differ
     * from the fields: drops fills dropNumber and elapsed_time fills elapsedTime.
     */
    public void resolveCour(Cursor cursor) {
        id = cursor.getString(cursor.getColumnIndex("id"));
        userId = cursor.getString(cursor.getColumnIndex("userId"));
        number = cursor.getInt(cursor.getColumnIndex("number"));
        rotate = cursor.getFloat(cursor.getColumnIndex("rotate"));
        frequency = cursor.getFloat(cursor.getColumnIndex("frequency"));
        power = cursor.getFloat(cursor.getColumnIndex("power"));
        dropNumber = cursor.getInt(cursor.getColumnIndex("drops"));
        consecutiveNumber = cursor.getInt(cursor.getColumnIndex("consecutiveNumber"));
        elapsedTime = cursor.getInt(cursor.getColumnIndex("elapsed_time"));
        star = cursor.getInt(cursor.getColumnIndex("star"));
        // getString gives null when the column holds NULL.
        model = cursor.getString(cursor.getColumnIndex("model"));
        playTime = cursor.getLong(cursor.getColumnIndex("createTime"));
        createTime = cursor.getLong(cursor.getColumnIndex("updateTime"));
    }
}
