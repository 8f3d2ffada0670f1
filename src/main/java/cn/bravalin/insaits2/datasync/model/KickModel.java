package cn.bravalin.insaits2.datasync.model;

import android.database.Cursor;

/**
 * A kick record as the server sends and takes it (Gson uses the field names). playTime is when it
 * was played (the row's createTime), createTime the server-side time (the row's updateTime).
 */
public class KickModel {
    public String id;
    public String userId;
    public float speed;
    public float rotate;
    public float power;
    public float curvingVertical;
    public float curvingHorizontal;
    public int star;
    public String model;
    public long playTime;
    public long createTime;

    /**
     * Reads the cursor's current row, which must hold every column named here. Column names match
     * the fields except the two time columns, which are swapped as the class comment describes.
     */
    public void resolveCour(Cursor cursor) {
        id = cursor.getString(cursor.getColumnIndex("id"));
        userId = cursor.getString(cursor.getColumnIndex("userId"));
        speed = cursor.getFloat(cursor.getColumnIndex("speed"));
        rotate = cursor.getFloat(cursor.getColumnIndex("rotate"));
        power = cursor.getFloat(cursor.getColumnIndex("power"));
        curvingVertical = cursor.getFloat(cursor.getColumnIndex("curvingVertical"));
        curvingHorizontal = cursor.getFloat(cursor.getColumnIndex("curvingHorizontal"));
        star = cursor.getInt(cursor.getColumnIndex("star"));
        model = cursor.getString(cursor.getColumnIndex("model"));
        playTime = cursor.getLong(cursor.getColumnIndex("createTime"));
        createTime = cursor.getLong(cursor.getColumnIndex("updateTime"));
    }
}
