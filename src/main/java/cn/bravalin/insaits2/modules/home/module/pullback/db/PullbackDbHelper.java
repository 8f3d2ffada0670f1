/*
 * Stores pullback training results in the pullback_result table and reads them back for upload,
 * rankings, star counts and history views. Rows are written either from a local PullbackEntity
 * (insert/update) or from a synced PullbackModel (insertByModel, updateByModel,
 * insertPullByModels). Each write first tries an update keyed on the string id and inserts only
 * when no row matched. For upload, queryUnLoadList picks rows with isUploaded 0, oldest first, and
 * updateSyncFlag marks them afterwards. queryLastUpdateTime reports the newest updateTime.
 */
package cn.bravalin.insaits2.modules.home.module.pullback.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.bravalin.insaits2.common.Constant;
import cn.bravalin.insaits2.datasync.model.PullbackModel;
import cn.bravalin.insaits2.db.BaseResultDbHelper;
import cn.bravalin.insaits2.modules.history.entity.HistoryEntity;
import cn.bravalin.insaits2.modules.home.entity.TrainEntity;
import cn.bravalin.insaits2.modules.home.module.pullback.entity.PullbackEntity;
import cn.bravalin.insaits2.utils.TimeUtil;

import java.util.ArrayList;
import java.util.List;

public class PullbackDbHelper extends BaseResultDbHelper {
    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Returned by getTableName, so every query here that calls getTableName() targets this same
     * table.
     */
    protected static final String TABLE_NAME = "pullback_result";

    public PullbackDbHelper(Context context) {
        super(context);
    }

    public static void createTable(SQLiteDatabase db) {
        // Only the pullback-specific columns are listed here. model holds the PullbackType name as
        // text (for example "HALF" or "MINUTE"), because makeContentValues stores
        // getPullbackType().toString() and resolveCour parses it back with getByModel.
        String[] columns = {"number INTEGER", "frequency FLOAT", "elapsed_time INTEGER",
                "star INTEGER", "model varchar(16)"};
        String execSql = makeCreateTableSql(TABLE_NAME, columns);
        db.execSQL(execSql);
    }

    /**
     * 插入一条记录
     */
    public long insert(PullbackEntity pullbackEntity, boolean isUploaded) {
        // Works as an upsert keyed on id. It returns 0 when an existing row was updated; otherwise
        // it returns whatever mdbHelper.insert returns for the new row.
        if (update(pullbackEntity, isUploaded) == 0) {
            return mdbHelper.insert(TABLE_NAME, makeContentValues(pullbackEntity, isUploaded));
        } else {
            return 0;
        }
    }

    /**
     * 更新一条记录
     */
    public int update(PullbackEntity pullbackEntity, boolean isUploaded) {
        // Every column is rewritten from the entity, including isUploaded, which is always set
        // explicitly to 0 or 1 by makeContentValues.
        ContentValues cv = makeContentValues(pullbackEntity, isUploaded);
        String whereClause = "id=?";
        String[] selectionArgs = new String[] { pullbackEntity.id };
        return mdbHelper.update(TABLE_NAME, cv, whereClause, selectionArgs);
    }


    /**
     * Marks each listed row's upload flag inside a single transaction. Ids with no matching row
     * are silently skipped, because the update's row count is ignored.
     */
    public void updateSyncFlag(List<PullbackModel> models, boolean isUploaded) {
        mdbHelper.beginTransaction();
        // One timestamp is shared by the whole batch, so every marked row gets the same
        // updateTime, and queryLastUpdateTime will then return this value.
        long newUpdateTime = System.currentTimeMillis();
        for (PullbackModel model : models) {
            ContentValues cv = new ContentValues();
            cv.put("updateTime", newUpdateTime);
            cv.put("isUploaded", isUploaded ? 1 : 0);
            String whereClause = "id=?";
            String[] selectionArgs = new String[] { model.id };
            mdbHelper.update(TABLE_NAME, cv, whereClause, selectionArgs);
        }

        mdbHelper.setTransactionSuccessful();
        mdbHelper.endTransaction();
    }

    public void insertPullByModels(List<PullbackModel> models) {
        // A null or empty list returns before a transaction is opened.
        if (models == null || models.isEmpty()) {
            return;
        }
        mdbHelper.beginTransaction();

        for (PullbackModel model : models) {
            // The update is tried first and insertByModel then repeats it, so a new row
            // costs two updates before the insert. Rows from this path are always flagged as
            // uploaded.
            if (updateByModel(model, true) == 0) {
                insertByModel(model, true);
            }
        }

        mdbHelper.setTransactionSuccessful();
        mdbHelper.endTransaction();
    }

    /**
     * Same upsert pattern as insert: it returns 0 when updateByModel touched a row, otherwise the
     * insert result.
     */
    public long insertByModel(PullbackModel pullbackModel, boolean isUploaded) {
        if (updateByModel(pullbackModel, isUploaded) == 0) {
            return mdbHelper.insert(TABLE_NAME, makeContentValuesByModel(pullbackModel, isUploaded));
        } else {
            return 0;
        }
    }

    public int updateByModel(PullbackModel pullbackModel, boolean isUploaded) {
        // makeContentValuesByModel only writes isUploaded when it is true. An update with false
        // therefore leaves the stored flag unchanged, and an insert with false leaves the column
        // to the table's default.
        ContentValues cv = makeContentValuesByModel(pullbackModel, isUploaded);
        String whereClause = "id=?";
        String[] selectionArgs = new String[] { pullbackModel.id };
        return mdbHelper.update(TABLE_NAME, cv, whereClause, selectionArgs);
    }


    /**
     * Returns null when no row has this id, unlike queryMaxPullback, which returns an empty
     * entity.
     */
    public PullbackEntity queryEntityById(String id) {
        String selection = "id = ? ";
        String[] selectionArgs = {id};
        Cursor cour = mdbHelper.query(getTableName(), null, selection, selectionArgs, null, null, null);
        PullbackEntity pullbackEntity = null;
        if (cour != null) {
            try {
                if (cour.moveToFirst()) {
                    pullbackEntity = new PullbackEntity();
                    pullbackEntity.resolveCour(cour);
                }
            } finally {
                cour.close();
            }
        }
        return pullbackEntity;
    }

    public List<PullbackModel> queryUnLoadList(int count) {
        String selection = "isUploaded = ? ";
        String[] selectionArgs = {"0"};
        // The limit "0,count" means offset 0 and at most count rows. For example, count 20 gives
        // "0,20".
        String limit = "0," + count;
        // Ascending createTime makes the oldest pending results come back first.
        String orderBy = "createTime asc";
        Cursor cour = mdbHelper.query(getTableName(), null, selection, selectionArgs, null, null, orderBy, limit);

        List<PullbackModel> pullbackModels = new ArrayList<>();
        if (cour != null) {
            try {
                if (cour.moveToFirst()) {
                    do {
                        PullbackModel pullbackModel = new PullbackModel();
                        pullbackModel.resolveCour(cour);
                        pullbackModels.add(pullbackModel);
                    } while (cour.moveToNext());
                }
            } finally {
                cour.close();
            }
        }
        return pullbackModels;
    }


    public long queryLastUpdateTime() {
        StringBuffer sqlSb = new StringBuffer();
        sqlSb.append("select ");
        sqlSb.append("updateTime" + " ");
        sqlSb.append("from ");
        sqlSb.append(getTableName() + " ");
        // Descending order with limit 1 yields at most one row, so the loop below reads only the
        // largest updateTime. An empty table leaves the result at 0.
        sqlSb.append("order by " + "updateTime" + " desc " + "limit 0,1");

        Cursor cour = mdbHelper.rawQuery(sqlSb.toString(), null);
        long updateTime = 0;
        if (cour != null) {
            try {
                if (cour.moveToFirst()) {
                    do {
                        updateTime = cour.getLong(cour.getColumnIndex("updateTime"));
                    } while (cour.moveToNext());
                }
            } finally {
                cour.close();
            }
        }

        return updateTime;
    }

    public List<TrainEntity> queryBestFiveList(String uid, String type) {
        StringBuffer sqlSb = new StringBuffer();
        sqlSb.append("select * from ");
        sqlSb.append(getTableName() + " ");
        // Placeholder order is model first, then userId, which matches the argument array below
        // (type, then uid).
        sqlSb.append("where " + COL_MODEL + " = ? and userId = ? ");
        sqlSb.append("order by ");
        // Highest number first, capped at five rows. type must equal the stored model text
        // exactly, such as "MINUTE".
        sqlSb.append(COL_NUMBER + " desc ");
        sqlSb.append("limit 0,5 ");
        String[] selectionArgs = new String[]{String.valueOf(type), String.valueOf(uid)};

        Cursor cour = mdbHelper.rawQuery(sqlSb.toString(), selectionArgs);
        List<TrainEntity> pullbackEntityList = new ArrayList<>();
        if (cour != null) {
            try {
                if (cour.moveToFirst()) {
                    do {
                        PullbackEntity pullbackEntity = new PullbackEntity();
                        pullbackEntity.resolveCour(cour);
                        pullbackEntityList.add(pullbackEntity);
                    } while (cour.moveToNext());
                }
            } finally {
                cour.close();
            }
        }
        return pullbackEntityList;
    }


    /**
     * Rows of that user and model whose number equals their maximum; only the first match is read.
     */
    public PullbackEntity queryMaxPullback(String uid, String type) {
        // The subquery finds the user's maximum number for this model, and the outer filter
        // repeats the same user and model. That is why uid and type are each bound twice, in the
        // order of the four placeholders.
        StringBuffer selectionSb = new StringBuffer();
        selectionSb.append(COL_NUMBER);
        selectionSb.append("=( select max(" + COL_NUMBER + ") from ");
        selectionSb.append(getTableName() + " ");
        selectionSb.append("where userId = ? and model = ? ) and userId = ? and model = ? ");
        String[] selectionArgs = new String[]{uid, type, uid, type};
        Cursor cour = mdbHelper.query(getTableName(), null, selectionSb.toString(), selectionArgs, null, null, null);
        // Created before the query, so when nothing matches, the caller gets an entity with
        // default field values rather than null.
        PullbackEntity pullbackEntity = new PullbackEntity();
        if (cour != null) {
            try {
                if (cour.moveToFirst()) {
                    pullbackEntity.resolveCour(cour);
                }

            } finally {
                cour.close();
            }
        }

        return pullbackEntity;
    }

    public int[] queryStarsNumberList(String uid, String type) {
        StringBuffer sqlSb = new StringBuffer();
        // Column 0 is the count and column 1 the star value. Grouping by star returns at most one
        // row per grade.
        sqlSb.append("select count(star),star as star_number from ");
        sqlSb.append(getTableName() + " ");
        // Grade 0 is excluded, so only stars 1 to 3 are counted.
        sqlSb.append("where " + COL_STAR + " in(1,2,3) and userId = ? ");
        sqlSb.append("and " + COL_MODEL + " = ? ");
        sqlSb.append("group by ");
        sqlSb.append(COL_STAR + " ");
        String[] selectionArgs = new String[]{String.valueOf(uid), String.valueOf(type)};

        Cursor cour = mdbHelper.rawQuery(sqlSb.toString(), selectionArgs);
        // Index k-1 holds the count for k stars, and grades with no rows stay 0. For example,
        // stored stars 3, 3, 1 give {1, 0, 2}.
        int[] starNumberList = new int[3];
        if (cour != null) {
            try {
                if (cour.moveToFirst()) {
                    do {
                        int startType = cour.getInt(1);
                        int number = cour.getInt(0);
                        // Safe indexing depends on the IN(1,2,3) filter, which keeps startType
                        // between 1 and 3.
                        starNumberList[startType-1] = number;

                    } while (cour.moveToNext());
                }
            } finally {
                cour.close();
            }
        }
        return starNumberList;
    }

    public List<Long> queryBetweenTime(String uid, long begin, long end) {
        StringBuffer sqlSb = new StringBuffer();
        sqlSb.append("select createTime ");
        sqlSb.append("from ");
        sqlSb.append(getTableName() + " ");
        // BETWEEN includes both ends. begin and end are concatenated as numbers, while uid is
        // bound as an argument.
        sqlSb.append("where createTime between " + begin + "  and  " + end + " and userId = ? ");
        String[] selectionArgs = new String[]{String.valueOf(uid)};

        Cursor cour = mdbHelper.rawQuery(sqlSb.toString(), selectionArgs);
        List<Long> timerList = new ArrayList<>();
        if (cour != null) {
            try {
                if (cour.moveToFirst()) {
                    do {
                        long createTime = cour.getLong(cour.getColumnIndex("createTime"));
                        // Each createTime is passed through TimeUtil.getToDayStart before the
                        // duplicate check, so rows that map to the same value appear once, in
                        // cursor order.
                        createTime = TimeUtil.getToDayStart(createTime);
                        // List.contains scans linearly, which keeps the first occurrence and
                        // preserves order.
                        if (!timerList.contains(createTime)) {
                            timerList.add(createTime);
                        }
                    } while (cour.moveToNext());
                }
            } finally {
                cour.close();
            }
        }
        return timerList;
    }

    public List<HistoryEntity> queryListBetweenTime(String uid, long begin, long end) {
        StringBuffer sqlSb = new StringBuffer();
        sqlSb.append("select * ");
        sqlSb.append("from ");
        sqlSb.append(getTableName() + " ");
        sqlSb.append("where createTime between " + begin + "  and  " + end + " and userId = ? ");
        String[] selectionArgs = new String[]{String.valueOf(uid)};

        Cursor cour = mdbHelper.rawQuery(sqlSb.toString(), selectionArgs);
        List<HistoryEntity> historyEntities = new ArrayList<>();
        if (cour != null) {
            try {
                if (cour.moveToFirst()) {
                    do {
                        // Every row defaults to the 30s name. It is switched to 60s only when the
                        // stored model text equals MINUTE's name exactly (case-sensitive), so HALF
                        // and any other text keep "Pull back 30s".
                        HistoryEntity historyEntity = new HistoryEntity("Pull back 30s", "", Constant.TRAIN_TYPE_PULL_BACK);
                        String model = cour.getString(cour.getColumnIndex(COL_MODEL));
                        if (model.equals(PullbackEntity.PullbackType.MINUTE.toString())) {
                            historyEntity.trainName = "Pull back 60s";
                        }
                        historyEntity.uuid = cour.getString(cour.getColumnIndex("id"));
                        historyEntity.createTime = cour.getLong(cour.getColumnIndex("createTime"));
                        // trainValue comes from the number column and starNumber from the stored
                        // star grade. Frequency and elapsed time are not carried into the history
                        // entry.
                        historyEntity.trainValue = cour.getInt(cour.getColumnIndex(COL_NUMBER));
                        historyEntity.starNumber = cour.getInt(cour.getColumnIndex(COL_STAR));
                        historyEntities.add(historyEntity);
                    } while (cour.moveToNext());
                }
            } finally {
                cour.close();
            }
        }
        return historyEntities;
    }


    /**
     * These column names are shared with PullbackEntity.resolveCour, so renaming one here changes
     * what it reads.
     */
    public static final String COL_NUMBER = "number";
    public static final String COL_FREQUENCY = "frequency";
    public static final String COL_ELAPSED = "elapsed_time";
    public static final String COL_STAR = "star";
    public static final String COL_MODEL = "model";

    private ContentValues makeContentValuesByModel(PullbackModel pullbackModel, boolean isUploaded) {
        ContentValues cv = new ContentValues();
        cv.put(COL_NUMBER, pullbackModel.number);
        cv.put(COL_FREQUENCY, pullbackModel.frequency);
        cv.put(COL_ELAPSED, pullbackModel.elapsedTime);
        cv.put(COL_STAR, pullbackModel.star);
        cv.put(COL_MODEL, pullbackModel.model);

        cv.put("id", pullbackModel.id);
        cv.put("userId", pullbackModel.userId);
        // The model's playTime fills createTime, and the model's createTime fills updateTime. That
        // shift is what queryUnLoadList ordering and queryLastUpdateTime see for synced rows.
        cv.put("createTime", pullbackModel.playTime);
        cv.put("updateTime", pullbackModel.createTime);
        if (isUploaded) {
            cv.put("isUploaded", 1);
        }

        return cv;
    }

    private ContentValues makeContentValues(PullbackEntity pullbackEntity, boolean isUploaded) {
        ContentValues cv = new ContentValues();
        // star is stored as computed by getStar at write time, so it follows the entity's times
        // and type when saved.
        cv.put(COL_NUMBER, pullbackEntity.getTimes());
        cv.put(COL_FREQUENCY, pullbackEntity.getFrequency());
        cv.put(COL_ELAPSED, pullbackEntity.getDurationTime());
        cv.put(COL_STAR, pullbackEntity.getStar());
        cv.put(COL_MODEL, pullbackEntity.getPullbackType().toString());

        cv.put("id", pullbackEntity.id);
        cv.put("userId", pullbackEntity.userId);
        cv.put("createTime", pullbackEntity.createTime);
        cv.put("updateTime", pullbackEntity.updateTime);
        cv.put("isUploaded", isUploaded ? 1 : 0);

        return cv;
    }
}
