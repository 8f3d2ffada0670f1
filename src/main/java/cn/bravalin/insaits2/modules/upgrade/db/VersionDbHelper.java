/*
 * Keeps one firmware version record per version type and hardware version in the version table,
 * written through an update-then-insert in insert and read back by queryModelByType. The where
 * clauses in both use the hardware column, which createTable does not define and upgradeToV5 adds
 * with ALTER TABLE.
 */
package cn.bravalin.insaits2.modules.upgrade.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.bravalin.insaits2.db.BaseResultDbHelper;
import cn.bravalin.insaits2.modules.upgrade.entity.VersionModel;

public class VersionDbHelper extends BaseResultDbHelper {

    public static final String TABLE_NAME = "version";


    public static final String COL_VERSION_ID = "version_id";
    public static final String COL_APP_VERSION = "appVersion";
    public static final String COL_VERSION_TYPE = "type";
    public static final String COL_FIRMWARE_VERSION = "firmwareVersion";
    public static final String COL_SENSOR_HARDWARE_VERSION = "hardwareVersion";
    public static final String COL_FIRMWARE_FILE_URL = "firmwareFileUrl";
    public static final String COL_FIRMWARE_FILE_MD5 = "firmwareFileMd5";

    public VersionDbHelper(Context context) {
        super(context);
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    public static void createTable(SQLiteDatabase db) {
        // The hardware version column is not in this list; upgradeToV5 adds it.
        String[] columns = {
                "version_id varchar(32)",
                "appVersion varchar(16)",
                COL_VERSION_TYPE + " varchar(16)",
                "firmwareVersion varchar(16)",
                "firmwareFileUrl varchar(256)",
                "firmwareFileMd5 varchar(32)"
        };
        String sql = makeCreateTableSql(TABLE_NAME, columns);
        db.execSQL(sql);
    }

    public static void upgradeToV5(SQLiteDatabase db){
        // Runs "alter table version add hardwareVersion varchar(128)".
        db.execSQL(String.format("alter table %s add %s %s", TABLE_NAME, COL_SENSOR_HARDWARE_VERSION, "varchar(128)"));
    }

    /**
     * Tries an update on the same type and hardware pair first and inserts only when no row
     * matched; 0 then means an existing row was updated.
     */
    public long insert(VersionModel model) {
        ContentValues cv = makeModelContentValues(model);
        int row = update(cv, model.versionType, model.hardwareVersion);

        if (0 == row) {
            return mdbHelper.insert(TABLE_NAME, cv);
        }
        return 0;
    }

    public int update(ContentValues cv, String type, String hardwareVersion) {
        String where = COL_VERSION_TYPE + "=?" + " and " + COL_SENSOR_HARDWARE_VERSION + " = ?";
        // String.valueOf binds a null as the text "null", which never equals a NULL column, so
        // update finds no row and insert adds a new one.
        String[] whereValues = new String[]{String.valueOf(type), String.valueOf(hardwareVersion)};
        return mdbHelper.update(TABLE_NAME, cv, where, whereValues);
    }

    public VersionModel queryModelByType(String type, String hardwareVersion) {
        final String selection = COL_VERSION_TYPE + " = ?" + " and " + COL_SENSOR_HARDWARE_VERSION + " = ? ";
        final String[] args = {type, hardwareVersion};
        Cursor cour = mdbHelper.query(getTableName(), null, selection, args, null, null, null);
        if (cour != null) {
            try {
                // Only the first matching row is used; an empty result gives null, and the cursor
                // is closed in finally even if resolveCour throws.
                if (cour.moveToFirst()) {
                    VersionModel versionModel = new VersionModel();
                    versionModel.resolveCour(cour);
                    return versionModel;
                }
            } finally {
                cour.close();
            }
        }
        return null;
    }

    /**
     * Keys follow the column constants except createTime, which is put as a literal key name.
     */
    public ContentValues makeModelContentValues(VersionModel model) {
        ContentValues cv = new ContentValues();
        cv.put(COL_VERSION_ID, model.id);
        cv.put(COL_APP_VERSION, model.appVersion);
        cv.put(COL_VERSION_TYPE, model.versionType);
        cv.put(COL_SENSOR_HARDWARE_VERSION, model.hardwareVersion);
        cv.put(COL_FIRMWARE_VERSION, model.firmwareVersion);
        cv.put(COL_FIRMWARE_FILE_URL, model.firmwareFileUrl);
        cv.put(COL_FIRMWARE_FILE_MD5, model.firmwareFileMd5);
        cv.put("createTime", model.createTime);
        return cv;
    }

}
