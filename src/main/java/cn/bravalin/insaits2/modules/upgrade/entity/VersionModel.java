/*
 * Holds one row of the version table. resolveCour fills the fields from the cursor's current row,
 * so the caller must already have moved the cursor onto a row.
 */
package cn.bravalin.insaits2.modules.upgrade.entity;

import android.database.Cursor;

import cn.bravalin.insaits2.modules.upgrade.db.VersionDbHelper;

/**
 * A firmware version of the ball: its type, the hardware it fits, and where its file is.
 */
public class VersionModel {
    public String id;
    public String appVersion;
    public String versionType;
    public String hardwareVersion;
    public String firmwareVersion;
    public String firmwareFileUrl;
    public String firmwareFileMd5;
    public long createTime;

    /**
     * Looks each column up by name, so only the names have to match the table, not the order of
     * columns in the query; createTime is named literally here, while the other columns come from
     * VersionDbHelper's constants.
     */
    public void resolveCour(Cursor cursor) {
        id = cursor.getString(cursor.getColumnIndex(VersionDbHelper.COL_VERSION_ID));
        appVersion = cursor.getString(cursor.getColumnIndex(VersionDbHelper.COL_APP_VERSION));
        versionType = cursor.getString(cursor.getColumnIndex(VersionDbHelper.COL_VERSION_TYPE));
        hardwareVersion = cursor.getString(cursor.getColumnIndex(VersionDbHelper.COL_SENSOR_HARDWARE_VERSION));
        firmwareVersion = cursor.getString(cursor.getColumnIndex(VersionDbHelper.COL_FIRMWARE_VERSION));
        firmwareFileUrl = cursor.getString(cursor.getColumnIndex(VersionDbHelper.COL_FIRMWARE_FILE_URL));
        firmwareFileMd5 = cursor.getString(cursor.getColumnIndex(VersionDbHelper.COL_FIRMWARE_FILE_MD5));
        createTime = cursor.getLong(cursor.getColumnIndex("createTime"));
    }
}
