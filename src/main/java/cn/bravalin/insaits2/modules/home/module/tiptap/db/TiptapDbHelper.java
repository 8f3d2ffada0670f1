/*
 * Persists tip-tap training results in the tiptap_result table through the mdbHelper inherited
 * from BaseResultDbHelper. Rows come either from local TiptapEntity results or from synced
 * TiptapModel records. Each is written as an update matched by id first, with an insert only when
 * no row changed, so id acts as the row key. The isUploaded and updateTime columns drive syncing:
 * unuploaded rows are read oldest first, flagged after upload, and the newest updateTime is looked
 * up. The other queries feed best-five lists, the maximum count, star tallies, trained days and
 * history entries for a user and mode.
 */
package cn.bravalin.insaits2.modules.home.module.tiptap.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.bravalin.insaits2.common.Constant;
import cn.bravalin.insaits2.datasync.model.TiptapModel;
import cn.bravalin.insaits2.db.BaseResultDbHelper;
import cn.bravalin.insaits2.modules.history.entity.HistoryEntity;
import cn.bravalin.insaits2.modules.home.entity.TrainEntity;
import cn.bravalin.insaits2.modules.home.module.tiptap.entity.TiptapEntity;
import cn.bravalin.insaits2.utils.TimeUtil;

import java.util.ArrayList;
import java.util.List;

public class TiptapDbHelper extends BaseResultDbHelper {

    protected static final String TABLE_NAME = "tiptap_result";
    public static final String COL_NUMBER = "number";
    public static final String COL_FREQUENCY = "frequency";
    public static final String COL_ELAPSED = "elapsed_time";
    public static final String COL_STAR = "star";
    public static final String COL_MODEL = "model";

    public TiptapDbHelper(Context context) {
        super(context);
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    public static void createTable(SQLiteDatabase db) {

        // Only these five result columns are declared here. id, userId, createTime, updateTime and
        // isUploaded are also written by the methods below.
        String[] columnClause = {
                COL_NUMBER + " INTEGER",
                COL_FREQUENCY + " FLOAT",
                COL_ELAPSED + " INTEGER",
                COL_STAR + " INTEGER",
                COL_MODEL + " varchar(16)"
        };

        db.execSQL(makeCreateTableSql(TABLE_NAME, columnClause));
    }


    /**
     * Upserts by id. When an existing row was updated it returns 0, so 0 does not mean failure.
     * Otherwise it returns mdbHelper.insert's result for the new row.
     */
    public long insert(TiptapEntity result, boolean isUploaded) {
        int updateRows = update(result, isUploaded);
        if (updateRows == 0) {
            ContentValues values = makeContentValues(result, isUploaded);
            return mdbHelper.insert(TABLE_NAME, values);
        }
        return 0;
    }

    /**
     * Overwrites every mapped column of the row with this id, including isUploaded. The result is
     * the count insert checks against 0.
     */
    public int update(TiptapEntity result, boolean isUploaded) {
        ContentValues values = makeContentValues(result, isUploaded);
        String where = "id=?";
        String[] whereVals = {result.id};
        return mdbHelper.update(TABLE_NAME, values, where, whereVals);
    }




    /**
     * Changes only updateTime and isUploaded. All rows in the batch share one timestamp and are
     * written in one transaction, with the ContentValues cleared and reused for each model.
     */
    public void updateSyncFlag(List<TiptapModel> tiptapModels, boolean isUploaded) {
        int flag = isUploaded ? 1 : 0;
        mdbHelper.beginTransaction();
        long updateTime = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        for (TiptapModel tiptapModel : tiptapModels) {
            values.clear();
            values.put("updateTime", updateTime);
            values.put("isUploaded", flag);
            String where = "id=?";
            String[] whereVals = {tiptapModel.id};
            mdbHelper.update(TABLE_NAME, values, where, whereVals);
        }
        mdbHelper.setTransactionSuccessful();
        mdbHelper.endTransaction();
    }

    /**
     * Pulled records are stored as already uploaded. A null or empty list returns before any
     * transaction is opened.
     */
    public void insertPullByModels(List<TiptapModel> results) {
        if (results == null || results.isEmpty()) return;
        mdbHelper.beginTransaction();
        boolean isUploaded = true;

        for (TiptapModel result : results) {
            // Records whose id already exists are overwritten. Only unmatched ids reach
            // insertByModel.
            int updateRows = updateByModel(result, isUploaded);
            if (updateRows == 0) {
                insertByModel(result, isUploaded);
            }
        }
        mdbHelper.setTransactionSuccessful();
        mdbHelper.endTransaction();
    }

    /**
     * Same update-then-insert rule as insert, but fed from a TiptapModel. It returns 0 when a row
     * was updated.
     */
    public long insertByModel(TiptapModel result, boolean isUploaded) {
        int updateRows = updateByModel(result, isUploaded);
        if (updateRows == 0) {
            ContentValues values = makeContentValuesByModel(result, isUploaded);
            return mdbHelper.insert(TABLE_NAME, values);
        }
        return 0;
    }

    public int updateByModel(TiptapModel result, boolean isUploaded) {
        ContentValues values = makeContentValuesByModel(result, isUploaded);
        String where = "id=?";
        String[] whereVals = {result.id};
        return mdbHelper.update(TABLE_NAME, values, where, whereVals);
    }


    /**
     * Returns null when no row has this id, unlike queryMaxTiptap.
     */
    public TiptapEntity queryEntityById(String uuid) {
        String where = "id = ? ";
        String[] args = {uuid};
        Cursor cursor = mdbHelper.query(getTableName(), null, where, args, null, null, null);
        TiptapEntity result = null;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    result = new TiptapEntity();
                    result.resolveCour(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns at most selectCount unuploaded rows, oldest createTime first. The limit "0,N" means
     * skip 0 rows and take N, so selectCount 20 yields up to 20 models.
     */
    public List<TiptapModel> queryUnLoadList(int selectCount) {
        String where = "isUploaded = ? ";
        String[] args = {"0"};
        String limit = "0," + selectCount;
        String orderBy = "createTime asc";
        Cursor cursor = mdbHelper.query(getTableName(), null, where, args, null, null, orderBy, limit);
        List<TiptapModel> results = new ArrayList<>();
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        TiptapModel result = new TiptapModel();
                        result.resolveCour(cursor);
                        results.add(result);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return results;
    }

    /**
     * Looks at every user's rows. Descending order with limit 1 makes the loop read a single
     * value, and an empty table leaves 0.
     */
    public long queryLastUpdateTime() {
        StringBuffer sqlSb = new StringBuffer();
        sqlSb.append("select ").append("updateTime").append(" ");
        sqlSb.append("from ").append(getTableName() + " ");
        sqlSb.append("order by ").append("updateTime desc limit 0,1");
        Cursor cursor = mdbHelper.rawQuery(sqlSb.toString(), null);
        long lastUpdateTime = 0;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        lastUpdateTime = cursor.getLong(cursor.getColumnIndex("updateTime"));
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return lastUpdateTime;
    }

    /**
     * Returns this user's five highest counts for the mode, largest first. The args are ordered
     * model then userId to match the placeholders.
     */
    public List<TrainEntity> queryBestFiveList(String userId, String model) {
        StringBuffer sqlSb = new StringBuffer();
        sqlSb.append("select * from ").append(getTableName() + " ");
        sqlSb.append("where model = ? and userId = ? ");
        sqlSb.append("order by ").append(COL_NUMBER + " desc ");
        sqlSb.append("limit 0,5 ");
        String[] args = {String.valueOf(model), String.valueOf(userId)};
        Cursor cursor = mdbHelper.rawQuery(sqlSb.toString(), args);
        List<TrainEntity> results = new ArrayList<>();
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        TiptapEntity result = new TiptapEntity();
                        result.resolveCour(cursor);
                        results.add(result);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return results;
    }

    /**
     * Selects this user's rows of the mode whose count equals the user's maximum for the mode.
     * Never returns null: with no rows the result is an empty entity.
     */
    public TiptapEntity queryMaxTiptap(String userId, String model) {
        // The selection is number=(select max(number) from tiptap_result where userId=? and
        // model=?) and userId=? and model=?. Its four placeholders are why params repeats the
        // userId and model pair.
        StringBuffer selectionSb = new StringBuffer();
        selectionSb.append(COL_NUMBER).append("=");
        selectionSb.append("( select max(").append(COL_NUMBER);
        selectionSb.append(") from ").append(getTableName() + " ");
        selectionSb.append("where userId = ? and model = ? ) ");
        selectionSb.append("and userId = ? and model = ? ");

        String[] params = {userId,model,userId,model};
        Cursor cursor = mdbHelper.query(getTableName(), null, selectionSb.toString(), params, null, null, null);

        // Starts empty and is filled from the first matching row only. When several rows tie on
        // the maximum count, just one of them is read.
        TiptapEntity result = new TiptapEntity();
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    result.resolveCour(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Counts rows per star value for a user and mode. For example, rows with stars 1, 1 and 3 give
     * {2, 0, 1}.
     */
    public int[] queryStarsNumberList(String userId, String model) {
        StringBuffer sqlSb = new StringBuffer();
        sqlSb.append("select count(").append(COL_STAR).append("),").append(COL_STAR + " as star_number ");
        sqlSb.append("from ").append(getTableName() + " ");
        sqlSb.append("where ").append(COL_STAR + " in(1,2,3) and userId = ? ");
        sqlSb.append("and model = ? ");
        sqlSb.append("group by ").append(COL_STAR);

        String[] args = {String.valueOf(userId), String.valueOf(model)};
        Cursor cursor = mdbHelper.rawQuery(sqlSb.toString(), args);
        // Slot star-1 holds the tally for that star. The in(1,2,3) filter keeps the index within
        // 0..2, and star values with no rows stay 0.
        int[] numbers = new int[3];
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        //idx 1 : star type
                        int type = cursor.getInt(1);
                        //idx 0 : star number
                        numbers[type - 1] = cursor.getInt(0);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return numbers;
    }


    /**
     * The start and end times are inlined into the SQL while userId is bound. The between test
     * includes both bounds.
     */
    public List<Long> queryBetweenTime(String userId, long startTime, long endTime) {
        StringBuffer sqlSb = new StringBuffer();
        sqlSb.append("select ").append("createTime").append(" ");
        sqlSb.append("from ").append(getTableName() + " ");
        sqlSb.append("where createTime between " + startTime + "  and  " + endTime + " and userId = ? ");

        String[] args = {String.valueOf(userId)};
        Cursor cursor = mdbHelper.rawQuery(sqlSb.toString(), args);
        List<Long> results = new ArrayList<>();
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        // Each createTime is reduced to its day start. Three results on the same
                        // day give a single entry, in the order the cursor first meets that day.
                        long createTime = TimeUtil.getToDayStart(cursor.getLong(cursor.getColumnIndex("createTime")));
                        if (!results.contains(createTime)) {
                            results.add(createTime);
                        }

                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return results;
    }

    public List<HistoryEntity> queryListBetweenTime(String userId, long startTime, long endTime) {
        StringBuffer sqlSb = new StringBuffer();
        sqlSb.append("select * ");
        sqlSb.append("from ").append(getTableName() + " ");
        sqlSb.append("where createTime between " + startTime + "  and  " + endTime + " and userId = ? ");

        String[] args = {String.valueOf(userId)};
        Cursor cursor = mdbHelper.rawQuery(sqlSb.toString(), args);
        List<HistoryEntity> results = new ArrayList<>();
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        // Every row starts labelled "Tip-tap 30s". Only a model equal to MINUTE's
                        // name is relabelled as 60s.
                        HistoryEntity historyEntity = new HistoryEntity("Tip-tap 30s","",Constant.TRAIN_TYPE_TIP_TAP);
                        String model = cursor.getString(cursor.getColumnIndex(COL_MODEL));
                        if (model.equals(TiptapEntity.TiptapType.MINUTE.toString())){
                            historyEntity.trainName = "Tip-tap 60s";
                        }
                        historyEntity.uuid = cursor.getString(cursor.getColumnIndex("id"));
                        historyEntity.createTime = cursor.getLong(cursor.getColumnIndex("createTime"));
                        historyEntity.trainValue = cursor.getInt(cursor.getColumnIndex(COL_NUMBER));
                        historyEntity.starNumber = cursor.getInt(cursor.getColumnIndex(COL_STAR));
                        results.add(historyEntity);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return results;
    }


    /**
     * The model's playTime is stored as createTime and its createTime as updateTime.
     */
    private ContentValues makeContentValuesByModel(TiptapModel tiptapModel, boolean isUploaded) {
        ContentValues values = new ContentValues();
        values.put(COL_NUMBER, tiptapModel.number);
        values.put(COL_FREQUENCY, tiptapModel.frequency);
        values.put(COL_ELAPSED, tiptapModel.elapsedTime);
        values.put(COL_STAR, tiptapModel.star);
        values.put(COL_MODEL, tiptapModel.model);

        values.put("id", tiptapModel.id);
        values.put("userId", tiptapModel.userId);
        values.put("createTime", tiptapModel.playTime);
        values.put("updateTime", tiptapModel.createTime);
        // isUploaded is only put when true. With false, an update keeps the row's current flag and
        // an insert leaves the column to its table default.
        if (isUploaded){
            values.put("isUploaded", 1);
        }
        return values;
    }

    /**
     * Always writes isUploaded explicitly as 1 or 0. The model is stored as TiptapType.toString(),
     * the same form queryListBetweenTime compares against.
     */
    private ContentValues makeContentValues(TiptapEntity tiptapEntity, boolean isUploaded) {
        ContentValues values = new ContentValues();
        values.put(COL_NUMBER, tiptapEntity.getTimes());
        values.put(COL_FREQUENCY, tiptapEntity.getFrequency());
        values.put(COL_ELAPSED, tiptapEntity.getDurationTime());
        values.put(COL_STAR, tiptapEntity.getStar());
        values.put(COL_MODEL, tiptapEntity.getTiptapType().toString());

        values.put("id", tiptapEntity.id);
        values.put("userId", tiptapEntity.userId);
        values.put("createTime", tiptapEntity.createTime);
        values.put("updateTime", tiptapEntity.updateTime);
        values.put("isUploaded", isUploaded ? 1 : 0);
        return values;
    }
}
