/*
 * Stores one row per sensor in the sensor_info table, matched by sensor_id, and tracks whether
 * each row has been uploaded. insert builds values with makeModelContentValues and tries update
 * before inserting. queryUnLoadList reads the oldest rows whose isUploaded flag is 0, and
 * updateSyncFlag marks rows after a sync. Database access goes through mdbHelper and
 * makeCreateTableSql from BaseResultDbHelper, and upgradeToV5 adds the hardware version column to
 * an existing table.
 */
package cn.bravalin.insaits2.modules.ble.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.bravalin.insaits2.datasync.model.SensorInfoModel;
import cn.bravalin.insaits2.db.BaseResultDbHelper;

import java.util.ArrayList;
import java.util.List;

public class SensorInfoDbHelper extends BaseResultDbHelper {

    public static final String TABLE_NAME = "sensor_info";

    public static final String COL_SENSOR_ID = "sensor_id";
    public static final String COL_SENSOR_NAME = "name";

    public static final String COL_DURATION_TIME = "duration_total_time";
    public static final String COL_CHARGE_TIME_TOTAL = "charge_time_total";
    public static final String COL_CHARGE_NUMBER_TOTAL = "charge_number_total";

    public static final String COL_SENSOR_VERSION = "sensor_version";
    /**V5版本开始新增字段**/
    public static final String COL_SENSOR_HARDWARE_VERSION = "sensor_hardware_version";

    public SensorInfoDbHelper(Context context) {
        super(context);
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Creates the table with the six base columns; the hardware version column is not in this list
     * and is added only by upgradeToV5.
     */
    public static void createTable(SQLiteDatabase db) {
        String[] columnClause = {
                COL_SENSOR_ID + " varchar(32)",
                COL_SENSOR_NAME + " varchar(32)",
                COL_DURATION_TIME + " INTEGER",
                COL_CHARGE_TIME_TOTAL + " INTEGER",
                COL_CHARGE_NUMBER_TOTAL + " INTEGER",
                COL_SENSOR_VERSION + " varchar(32)"
        };
        String tableSql = makeCreateTableSql(TABLE_NAME, columnClause);
        db.execSQL(tableSql);
    }

    /**
     * 升级到V5：新增硬件版本字段
     * @param db
     */
    public static void upgradeToV5(SQLiteDatabase db){
        /**新增表字段**/
        String sqlString = String.format("alter table %s add %s %s",TABLE_NAME,COL_SENSOR_HARDWARE_VERSION,"varchar(128)");
        // Runs ALTER TABLE ... ADD, so it must run once on a table that lacks the column; SQLite
        // rejects adding a column name that already exists.
        db.execSQL(sqlString);
    }

    /**
     * Works as an upsert keyed by sensor id: update runs first, and a new row is inserted only
     * when it matched no row. The result is 0 when an existing row was updated, otherwise the
     * value returned by mdbHelper.insert.
     */
    public long insert(SensorInfoModel sensorInfoModel, boolean isUpload){
        ContentValues values = makeModelContentValues(sensorInfoModel,isUpload);
        long result = 0;
        int count = update(values, sensorInfoModel.id);
        if(count == 0){
            result = mdbHelper.insert(TABLE_NAME, values);
        }
        return result;
    }

    /**
     * 更新同步的状态
     * @param sensorInfoModels
     * @param isUploaded
     */
    public void updateSyncFlag(List<SensorInfoModel> sensorInfoModels, boolean isUploaded){
        // All updates share one transaction and one timestamp, so every sensor in the list gets
        // the same updateTime.
        mdbHelper.beginTransaction();
        long updateTime = System.currentTimeMillis();

        for(SensorInfoModel sensorInfoModel : sensorInfoModels){
            ContentValues values = new ContentValues();
            values.put("updateTime",updateTime);
            values.put("isUploaded",isUploaded ? 1 : 0);

            String where = COL_SENSOR_ID + "=?";
            String[] args = {sensorInfoModel.id};
            mdbHelper.update(TABLE_NAME,values,where,args);
        }

        mdbHelper.setTransactionSuccessful();
        mdbHelper.endTransaction();
    }

    /**
     * 查询未同步列表
     * @param selectCount
     * @return
     */
    public List<SensorInfoModel> queryUnLoadList(int selectCount){
        // Builds the selection isUploaded = ? and (sensor_id not null), bound to 0, so only
        // unsynced rows that have an id are returned.
        StringBuffer selectionSb = new StringBuffer();
        selectionSb.append("isUploaded");
        selectionSb.append(" = ? and (");
        selectionSb.append(COL_SENSOR_ID);
        selectionSb.append(" not null) ");

        String selection = selectionSb.toString();
        String[] selectionArgs = {"0"};
        // This is SQLite's LIMIT offset,count form: a selectCount of 20 gives 0,20, the first 20
        // rows. With createTime asc these are the oldest unsynced rows.
        String limit = "0,"+selectCount;
        String orderBy = "createTime asc";

        Cursor cursor = mdbHelper.query(getTableName(),null,selection,selectionArgs,null,null,orderBy,limit);
        List<SensorInfoModel> modelList = new ArrayList<>();

        // SensorInfoModel.resolveCour decodes each row, and finally closes the cursor; no rows or
        // a null cursor yield an empty list.
        if(cursor != null){
            try{
                if(cursor.moveToFirst()){
                    do {
                        SensorInfoModel model = new SensorInfoModel();
                        model.resolveCour(cursor);
                        modelList.add(model);
                    }while (cursor.moveToNext());
                }
            }finally {
                cursor.close();
            }
        }

        return modelList;
    }

    /**
     * Returns the number of rows matched by sensor_id; insert takes 0 here as its signal to add a
     * new row.
     */
    public int update(ContentValues values,String sensor_id) {
        String whereClause = COL_SENSOR_ID + "=?";
        String[] whereArgs = { String.valueOf(sensor_id) };
        return mdbHelper.update(TABLE_NAME, values, whereClause, whereArgs);
    }

    /**
     * Maps model fields to columns, including createTime and the isUploaded flag as 1 or 0. The
     * hardware version column comes from upgradeToV5, so these writes expect that upgrade to have
     * run on the table.
     */
    public ContentValues makeModelContentValues(SensorInfoModel sensorInfoModel,boolean isUpload){
        ContentValues values = new ContentValues();

        values.put(COL_SENSOR_NAME, sensorInfoModel.name);
        values.put(COL_SENSOR_ID, sensorInfoModel.id);
        values.put(COL_SENSOR_VERSION, sensorInfoModel.version);
        values.put(COL_SENSOR_HARDWARE_VERSION, sensorInfoModel.hardwareVersion);

        values.put(COL_DURATION_TIME, sensorInfoModel.durationTime);
        values.put(COL_CHARGE_TIME_TOTAL, sensorInfoModel.chargeTimeTotal);
        values.put(COL_CHARGE_NUMBER_TOTAL, sensorInfoModel.chargeNumberTotal);

        values.put("createTime",sensorInfoModel.createTime);
        values.put("isUploaded",isUpload ? 1 : 0);

        return values;
    }
}
