/*
 * Copies one row of the sensor info table into public fields. Most columns are found through
 * SensorInfoDbHelper's column constants; createTime is found by its literal name.
 */
package cn.bravalin.insaits2.datasync.model;

import android.database.Cursor;

import cn.bravalin.insaits2.modules.ble.db.SensorInfoDbHelper;

/**
 * The ball's own information (serial number as id, firmware and hardware versions, usage
 * counters), saved on the phone and pushed to the server.
 */
public class SensorInfoModel {
    public String id;
    public String name;
    public String version;
    public String hardwareVersion;
    public int durationTime;
    public int chargeTimeTotal;
    public int chargeNumberTotal;
    public long createTime;

    /**
     * The cursor must already be on a row and must contain every column read here. getColumnIndex
     * returns -1 for a column that the query left out.
     */
    public void resolveCour(Cursor cursor) {
        id = cursor.getString(cursor.getColumnIndex(SensorInfoDbHelper.COL_SENSOR_ID));
        name = cursor.getString(cursor.getColumnIndex(SensorInfoDbHelper.COL_SENSOR_NAME));
        version = cursor.getString(cursor.getColumnIndex(SensorInfoDbHelper.COL_SENSOR_VERSION));
        hardwareVersion = cursor.getString(cursor.getColumnIndex(SensorInfoDbHelper.COL_SENSOR_HARDWARE_VERSION));
        durationTime = cursor.getInt(cursor.getColumnIndex(SensorInfoDbHelper.COL_DURATION_TIME));
        chargeTimeTotal = cursor.getInt(cursor.getColumnIndex(SensorInfoDbHelper.COL_CHARGE_TIME_TOTAL));
        chargeNumberTotal = cursor.getInt(cursor.getColumnIndex(SensorInfoDbHelper.COL_CHARGE_NUMBER_TOTAL));
        // The time is read as a long, while the counters above are read as ints.
        createTime = cursor.getLong(cursor.getColumnIndex("createTime"));
    }
}
