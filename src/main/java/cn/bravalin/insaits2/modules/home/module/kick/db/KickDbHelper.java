/*
 * Stores kick training results in the kick_result table. Each row holds speed, rotation, power,
 * vertical and horizontal curving, star and model columns next to id, userId, createTime,
 * updateTime and isUploaded. Every write is an upsert: it updates by id and inserts only when no
 * row matched. Sync support lists the rows not yet uploaded, sets their upload flags and reports
 * the newest updateTime. Per-user queries give the five fastest kicks, the fastest kick, counts
 * for stars 1 to 3, the distinct days in a time range and history items for that range.
 */
package cn.bravalin.insaits2.modules.home.module.kick.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.bravalin.insaits2.datasync.model.KickModel;
import cn.bravalin.insaits2.db.BaseResultDbHelper;
import cn.bravalin.insaits2.modules.history.entity.HistoryEntity;
import cn.bravalin.insaits2.modules.home.entity.TrainEntity;
import cn.bravalin.insaits2.modules.home.module.kick.entity.KickEntity;
import cn.bravalin.insaits2.utils.TimeUtil;

import java.util.ArrayList;
import java.util.List;

public class KickDbHelper extends BaseResultDbHelper {

    public static final String COL_CURVING_HORIZONTAL = "curvingHorizontal";
    public static final String COL_CURVING_VERTICAL = "curvingVertical";
    public static final String COL_MODEL = "model";
    public static final String COL_POWER = "power";
    public static final String COL_REVOLUTION = "rotate";
    public static final String COL_SPEED = "speed";
    public static final String COL_STAR = "star";
    protected static final String TABLE_NAME = "kick_result";

    public KickDbHelper(Context context) {
        super(context);
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Only the kick-specific columns with their SQL types are listed here; makeCreateTableSql
     * builds the full statement from them and the table name.
     */
    public static void createTable(SQLiteDatabase db) {
        String[] columnClause = new String[]{
                COL_SPEED + " FLOAT",
                COL_REVOLUTION + " FLOAT",
                COL_POWER + " FLOAT",
                COL_CURVING_VERTICAL + " FLOAT",
                COL_CURVING_HORIZONTAL + " FLOAT",
                COL_STAR + " INTEGER",
                COL_MODEL + " varchar(16)"
        };
        String sql = makeCreateTableSql(TABLE_NAME, columnClause);
        db.execSQL(sql);
    }

    /**
     * Returns the new row id when it inserts, and 0 when a row with the same id already existed
     * and was overwritten.
     */
    public long insert(KickEntity kickEntity, boolean upload) {
        // Updating first makes saving the same id twice overwrite the row rather than add a second
        // one.
        int count = update(kickEntity, upload);
        if (count == 0) {
            ContentValues cv = makeContentValues(kickEntity, upload);
            return mdbHelper.insert(TABLE_NAME, cv);
        }
        return 0;
    }

    public int update(KickEntity entity, boolean isUpload) {
        ContentValues cv = makeContentValues(entity, isUpload);
        String whereClause = "id=?";
        String[] whereArgs = new String[]{entity.id};
        return mdbHelper.update(TABLE_NAME, cv, whereClause, whereArgs);
    }


    /**
     * Touches only updateTime and isUploaded, and gives every row in the list the same timestamp.
     * Everything runs in one transaction, so an empty list opens and closes a transaction with no
     * changes.
     */
    public void updateSyncFlag(List<KickModel> kickEntities, boolean isUpload) {
        mdbHelper.beginTransaction();
        long now = System.currentTimeMillis();
        for (KickModel kickEntity : kickEntities) {
            ContentValues cv = new ContentValues();
            cv.put("updateTime", now);
            cv.put("isUploaded", (isUpload ? 1 : 0));
            String whereClause = "id=?";
            String[] whereArgs = new String[]{kickEntity.id};
            mdbHelper.update(TABLE_NAME, cv, whereClause, whereArgs);
        }
        mdbHelper.setTransactionSuccessful(); //设置事务处理成功
        mdbHelper.endTransaction();
    }

    /**
     * A null or empty list returns before any transaction is opened.
     */
    public void insertByModels(List<KickModel> kickEntities) {
        if (kickEntities == null || kickEntities.isEmpty()) {
            return;
        }
        mdbHelper.beginTransaction();
        long now = System.currentTimeMillis();
        for (KickModel kickEntity : kickEntities) {
            // Overwrites each model's createTime with the current time; makeContentValuesByModel
            // stores that field in the updateTime column. Downloaded rows are therefore stamped
            // with the moment they were saved, which queryLastUpdateTime later reads back.
            kickEntity.createTime = now;
            int count = updateByModel(kickEntity, true);
            if (count == 0) {
                // insertByModel runs its own update before inserting; that update also matches
                // nothing here, so the row is inserted.
                insertByModel(kickEntity, true);
            }
        }
        mdbHelper.setTransactionSuccessful(); //设置事务处理成功
        mdbHelper.endTransaction();
    }

    /**
     * The same upsert as insert, but built from a sync model; it returns 0 when a row was updated.
     */
    public long insertByModel(KickModel kickModel, boolean upload) {
        int count = updateByModel(kickModel, upload);
        if (count == 0) {
            ContentValues cv = makeContentValuesByModel(kickModel, upload);
            return mdbHelper.insert(TABLE_NAME, cv);
        }
        return 0;
    }

    /**
     * When isUpload is false the values hold no isUploaded entry, so an update keeps the flag
     * already stored in the row.
     */
    public int updateByModel(KickModel kickModel, boolean isUpload) {
        ContentValues cv = makeContentValuesByModel(kickModel, isUpload);
        String whereClause = "id=?";
        String[] whereArgs = new String[]{kickModel.id};
        return mdbHelper.update(TABLE_NAME, cv, whereClause, whereArgs);
    }

    /**
     * 获取最后更新的时间,标志上一次同步的时间
     */
    public long queryLastUpdateTime() {
        // Orders by updateTime descending and keeps one row (offset 0, count 1), so the loop runs
        // at most once; an empty table yields 0.
        StringBuffer sqlSb = new StringBuffer();
        sqlSb.append("select ");
        sqlSb.append("updateTime ");
        sqlSb.append("from ");
        sqlSb.append(getTableName() + " ");
        sqlSb.append("order by ");
        sqlSb.append("updateTime ");
        sqlSb.append("desc limit 0,1");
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
     * Returns null when no row has this id, whereas queryMaxKick returns an empty entity in the
     * same case.
     */
    public KickEntity queryKickModelById(String uuid) {
        String selection = "id = ? ";
        String[] selectionArgs = new String[]{uuid};

        String table = getTableName();
        Cursor cursor = mdbHelper.query(table, null, selection, selectionArgs, null, null, null);

        KickEntity kickEntity = null;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    kickEntity = new KickEntity();
                    kickEntity.resolveCour(cursor);
                }
            } finally {
                cursor.close();
            }
        }

        return kickEntity;
    }

    /**
     * 查询未上传数据
     */
    public List<KickModel> queryUnLoadList(int count) {
        // Rows come back oldest createTime first, and at most count of them; for example, count 20
        // gives the 20 oldest rows not yet uploaded.
        String selection = "isUploaded = ? ";
        String[] selectionArgs = new String[]{"0"};

        String table = getTableName();
        String[] columns = null;
        String groupBy = null;
        String having = null;
        String orderBy = "createTime asc";
        String limit = "0," + count;
        Cursor cursor = mdbHelper.query(table, columns, selection, selectionArgs, groupBy, having,
                orderBy, limit);
        List<KickModel> entities = new ArrayList<>();
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        KickModel entity = new KickModel();
                        entity.resolveCour(cursor);
                        entities.add(entity);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return entities;
    }

    /**
     * 获取最佳前5
     */
    public List<TrainEntity> queryBestFiveList(String userId) {
        // Takes the user's five highest speeds, highest first; rows with equal speeds have no
        // defined order among themselves.
        StringBuffer sqlSb = new StringBuffer();
        sqlSb.append("select * from ");
        sqlSb.append(getTableName() + " ");
        sqlSb.append("where userId = ? ");
        sqlSb.append("order by ");
        sqlSb.append(KickDbHelper.COL_SPEED + " ");
        sqlSb.append("desc ");
        sqlSb.append("limit 0,5 ");
        Cursor cursor = mdbHelper.rawQuery(sqlSb.toString(), new String[]{String.valueOf(userId)});
        List<TrainEntity> trainEntities = new ArrayList<>();
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        KickEntity kickEntity = new KickEntity();
                        kickEntity.resolveCour(cursor);
                        trainEntities.add(kickEntity);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return trainEntities;
    }

    /**
     * 获取最大值
     */
    public KickEntity queryMaxKick(String userId) {
        // The subquery finds the user's highest speed, and the outer filter keeps that user's rows
        // with that speed; the same userId is bound to both placeholders. When several rows tie,
        // the first one is read.
        StringBuffer selectionSb = new StringBuffer();
        selectionSb.append(KickDbHelper.COL_SPEED);
        selectionSb.append("=( select max(");
        selectionSb.append(KickDbHelper.COL_SPEED);
        selectionSb.append(")");
        selectionSb.append(" from ");
        selectionSb.append(getTableName());
        selectionSb.append(" where userId=?) and userId=? ");
        Cursor cursor = mdbHelper.query(getTableName(), null, selectionSb.toString(),
                new String[]{String.valueOf(userId), String.valueOf(userId)}, null, null, null);
        // Created before the query, so a user with no kicks gets an empty entity rather than null.
        KickEntity maxKick = new KickEntity();
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    maxKick.resolveCour(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return maxKick;
    }


    /**
     * 获取最佳3种类型分别的总个数
     */
    public int[] queryStarsNumberList(String userId) {
        // Column 0 is the count and column 1 is the star value, grouped by star and limited to
        // stars 1, 2 and 3.
        StringBuffer sqlSb = new StringBuffer();
        sqlSb.append("select count(" + KickDbHelper.COL_STAR + ")," + KickDbHelper.COL_STAR + " as star_number ");
        sqlSb.append("from ");
        sqlSb.append(getTableName() + " ");
        sqlSb.append("where " + KickDbHelper.COL_STAR + " in(1,2,3) ");
        sqlSb.append("and userId = ? ");
        sqlSb.append("group by ");
        sqlSb.append(KickDbHelper.COL_STAR + " ");

        Cursor cursor = mdbHelper.rawQuery(sqlSb.toString(), new String[]{String.valueOf(userId)});
        int[] bests = new int[3];
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        int star = cursor.getInt(1);
                        // The star value becomes an index one lower: 4 rows with star 2 set
                        // bests[1] to 4. The IN filter keeps the index between 0 and 2, and a star
                        // with no rows stays 0.
                        bests[star - 1] = cursor.getInt(0);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return bests;
    }


    /**
     * 查询指定时间里面含有的天
     */
    public List<Long> queryBetweenTime(String userId, long startTime, long endTime) {
        // The two times are put into the SQL text directly, and BETWEEN includes both ends.
        StringBuffer sqlSb = new StringBuffer();
        sqlSb.append("select ");
        sqlSb.append("createTime ");
        sqlSb.append("from ");
        sqlSb.append(getTableName() + " ");
        sqlSb.append("where ");
        sqlSb.append("createTime ");
        sqlSb.append("between " + startTime + "  and  " + endTime + " and userId = ? ");
        Cursor cursor = mdbHelper.rawQuery(sqlSb.toString(), new String[]{String.valueOf(userId)});
        List<Long> createTimes = new ArrayList<>();

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        long createTime = cursor.getLong(cursor.getColumnIndex("createTime"));
                        // Each createTime goes through TimeUtil.getToDayStart before the contains
                        // check, so several kicks with the same result appear once. The list keeps
                        // the order in which values first appear, and the query sets no order.
                        createTime = TimeUtil.getToDayStart(createTime);
                        if (!createTimes.contains(createTime)) {
                            createTimes.add(createTime);
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }

        return createTimes;
    }


    /**
     * 查询指定时间内数据列表
     */
    public List<HistoryEntity> queryListBetweenTime(String userId, long startTime, long
            endTime) {
        // Selects every column but reads only id, createTime, speed and star into each history
        // item.
        StringBuffer sqlSb = new StringBuffer();
        sqlSb.append("select * ");
        sqlSb.append("from ");
        sqlSb.append(getTableName() + " ");
        sqlSb.append("where ");
        sqlSb.append("createTime ");
        sqlSb.append("between " + startTime + "  and  " + endTime + " and userId = ? ");
        Cursor cursor = mdbHelper.rawQuery(sqlSb.toString(), new String[]{String.valueOf(userId)});
        List<HistoryEntity> historyEntities = new ArrayList<>();
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        HistoryEntity historyEntity = new HistoryEntity("Kick", "km/h", 1);
                        historyEntity.uuid = cursor.getString(cursor.getColumnIndex("id"));
                        historyEntity.createTime = cursor.getLong(cursor.getColumnIndex("createTime"));
                        // Speed is read as an int, so a stored speed of 23.7 gives 23.
                        historyEntity.trainValue = cursor.getInt(cursor.getColumnIndex(KickDbHelper
                                .COL_SPEED));
                        historyEntity.starNumber = cursor.getInt(cursor.getColumnIndex(KickDbHelper
                                .COL_STAR));
                        historyEntities.add(historyEntity);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return historyEntities;
    }

    /**
     * Unlike makeContentValuesByModel, this always writes isUploaded (1 or 0) and copies
     * createTime and updateTime straight from the entity.
     */
    private ContentValues makeContentValues(KickEntity kickEntity, boolean upload) {
        ContentValues cv = new ContentValues();
        cv.put(COL_SPEED, kickEntity.getSpeed());
        cv.put(COL_REVOLUTION, kickEntity.getRevolution());
        cv.put(COL_POWER, kickEntity.getPower());
        cv.put(COL_CURVING_VERTICAL, kickEntity.getVerticalAngle());
        cv.put(COL_CURVING_HORIZONTAL, kickEntity.getHorizontalAngle());
        cv.put(COL_STAR, kickEntity.getStar());
        cv.put(COL_MODEL, kickEntity.getModel());
        cv.put("id", kickEntity.id);
        cv.put("userId", kickEntity.userId);
        cv.put("createTime", kickEntity.createTime);//数据产生的原本时间
        cv.put("updateTime", kickEntity.updateTime);//数据同步的时间
        cv.put("isUploaded", (upload ? 1 : 0));
        return cv;
    }

    /**
     * The model fields map onto different columns: rotate goes to the rotate column, playTime to
     * createTime and the model's createTime to updateTime.
     */
    private ContentValues makeContentValuesByModel(KickModel kickModel, boolean upload) {
        ContentValues cv = new ContentValues();
        cv.put(COL_SPEED, kickModel.speed);
        cv.put(COL_REVOLUTION, kickModel.rotate);
        cv.put(COL_POWER, kickModel.power);
        cv.put(COL_CURVING_VERTICAL, kickModel.curvingVertical);
        cv.put(COL_CURVING_HORIZONTAL, kickModel.curvingHorizontal);
        cv.put(COL_STAR, kickModel.star);
        cv.put(COL_MODEL, kickModel.model);
        cv.put("id", kickModel.id);
        cv.put("userId", kickModel.userId);
        cv.put("createTime", kickModel.playTime);
        cv.put("updateTime", kickModel.createTime);
        // isUploaded is written only as 1; when upload is false the key is left out, so an update
        // keeps the stored flag.
        if (upload) {
            cv.put("isUploaded", 1);
        }
        return cv;
    }
}
