/*
 * Stores juggle training results in the SQLite table juggle_result and answers the queries built
 * on it. There are two write paths: results saved locally as JuggleEntity and records pulled from
 * sync as JuggleModel. Both upsert by id, trying an update and inserting only when no row matched.
 * For syncing, queryUnLoadList picks the oldest rows with isUploaded 0, updateSyncFlag sets their
 * flag, insertPullByModels stores pulled records as uploaded, and queryLastUpdateTime reports the
 * newest updateTime. The other queries filter by userId and by the model text stored in COL_MODEL,
 * and feed history, best-result and star statistics.
 */
package cn.bravalin.insaits2.modules.home.module.juggle.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.bravalin.insaits2.datasync.model.JuggleModel;
import cn.bravalin.insaits2.db.BaseResultDbHelper;
import cn.bravalin.insaits2.modules.history.entity.HistoryEntity;
import cn.bravalin.insaits2.modules.home.entity.TrainEntity;
import cn.bravalin.insaits2.modules.home.module.juggle.entity.JuggleEntity;
import cn.bravalin.insaits2.utils.TimeUtil;

import java.util.ArrayList;
import java.util.List;

public class JuggleResultDbHelper extends BaseResultDbHelper {
    public static final String COL_NUMBER = "number";//颠球次数
    public static final String COL_STAR = "star";//星级
    public static final String COL_REVOLUTION = "rotate";//转数
    public static final String COL_FREQUENCY = "frequency";//频率
    public static final String COL_POWER = "power";//动力
    public static final String COL_DROPS = "drops";//掉落次数
    public static final String COL_ELAPSED = "elapsed_time";//用时
    /**
     * Queries compare this column as plain text, so callers must pass the same string that was
     * stored, such as JuggleType.toString() for local results.
     */
    public static final String COL_MODEL = "model";//类型 30s、60s、自由风格
    public static final String COL_CONSECUTIVE_TIMES = "consecutiveNumber";//连续次数

    protected static final String TABLE_NAME = "juggle_result";

    public JuggleResultDbHelper(Context context) {
        super(context);
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Only the juggle-specific columns are listed; the id, userId, createTime, updateTime and
     * isUploaded columns read by the queries below are not, so the statement built by
     * makeCreateTableSql must supply them.
     */
    public static void createTable(SQLiteDatabase db) {
        String[] columnClause = {
                COL_NUMBER + " INTEGER"
                , COL_REVOLUTION + " FLOAT"
                , COL_FREQUENCY + " FLOAT"
                , COL_POWER + " FLOAT"
                , COL_DROPS + " INTEGER"
                , COL_ELAPSED + " INTEGER"
                , COL_STAR + " INTEGER"
                , COL_MODEL + " varchar(16)"//直接用字符串存
                , COL_CONSECUTIVE_TIMES + " INTEGER"
        };
        db.execSQL(makeCreateTableSql(TABLE_NAME, columnClause));
    }


    /**
     * 已存在则更新，否则插入
     */
    public long insert(JuggleEntity juggleResult, boolean isUploaded) {
        // Returns the value from mdbHelper.insert when a new row was added, and 0 when an existing
        // row with the same id was updated instead.
        if (update(juggleResult, isUploaded) == 0) {
            return mdbHelper.insert(TABLE_NAME, makeContentValues(juggleResult, isUploaded));
        }
        return 0;
    }


    /**
     * 修改
     */
    public int update(JuggleEntity juggleResult, boolean isUploaded) {
        // The whole row is rewritten, including id and isUploaded, so saving with isUploaded false
        // sets an already uploaded result back to 0.
        ContentValues values = makeContentValues(juggleResult, isUploaded);
        String where = "id=?";
        String[] whereValue = {juggleResult.id};
        return mdbHelper.update(TABLE_NAME, values, where, whereValue);
    }


    /**
     * All rows change inside one transaction and share one updateTime taken before the loop; an id
     * with no matching row is passed over because its update affects zero rows.
     */
    public void updateSyncFlag(List<JuggleModel> juggleModels, boolean isUploaded) {
        mdbHelper.beginTransaction();
        long currentTimeMillis = System.currentTimeMillis();
        for (JuggleModel juggleModel : juggleModels) {
            ContentValues values = new ContentValues();
            values.put("updateTime", currentTimeMillis);
            values.put("isUploaded", isUploaded ? 1 : 0);

            String where = "id=?";
            String[] whereValue = {juggleModel.id};
            mdbHelper.update(TABLE_NAME, values, where, whereValue);
        }
        mdbHelper.setTransactionSuccessful();
        mdbHelper.endTransaction();

    }

    public void insertPullByModels(List<JuggleModel> juggleModels) {
        if (juggleModels == null || juggleModels.isEmpty()) return;
        mdbHelper.beginTransaction();
        for (JuggleModel juggleModel : juggleModels) {
            // Every pulled record is marked uploaded; when this update finds no row,
            // insertByJuggleModel runs its own update check again before inserting.
            int count = updateByJuggleModel(juggleModel, true);
            if (count == 0) {
                insertByJuggleModel(juggleModel, true);
            }
        }
        mdbHelper.setTransactionSuccessful();
        mdbHelper.endTransaction();
    }


    public long insertByJuggleModel(JuggleModel juggleModel, boolean isUploaded) {
        if (updateByJuggleModel(juggleModel, isUploaded) == 0) {
            return mdbHelper.insert(TABLE_NAME, makeContentValuesByModel(juggleModel, isUploaded));
        }
        return 0;

    }

    public int updateByJuggleModel(JuggleModel juggleModel, boolean isUploaded) {
        ContentValues values = makeContentValuesByModel(juggleModel, isUploaded);
        String where = "id=?";
        String[] whereValue = {juggleModel.id};
        return mdbHelper.update(TABLE_NAME, values, where, whereValue);
    }


    /**
     * Returns null when no row has this id; only the first matching row is read.
     */
    public JuggleEntity queryJuggleModelById(String uuid) {
        String selection = "id = ? ";
        String[] selectionArgs = {uuid};
        Cursor cursor = mdbHelper.query(getTableName(),
                null,
                selection,
                selectionArgs,
                null,
                null,
                null
        );
        JuggleEntity juggleEntity = null;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    juggleEntity = new JuggleEntity();
                    juggleEntity.resolveCour(cursor);
                }
            } finally {
                cursor.close();
            }
        }

        return juggleEntity;
    }

    /**
     * selectCount becomes the limit "0,N", so 20 gives "0,20": the twenty oldest un-uploaded rows
     * by createTime. The list is empty, never null, when none remain.
     */
    public List<JuggleModel> queryUnLoadList(int selectCount) {
        String selection = "isUploaded = ? ";
        String[] selectionArgs = {"0"};
        String limit = "0," + selectCount;
        String orderBy = "createTime asc";
        Cursor cursor = mdbHelper.query(getTableName(),
                null,
                selection,
                selectionArgs,
                null,
                null,
                orderBy,
                limit
        );
        List<JuggleModel> juggleModels = new ArrayList<>();

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        JuggleModel juggleModel = new JuggleModel();
                        juggleModel.resolveCour(cursor);
                        juggleModels.add(juggleModel);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return juggleModels;
    }


    /**
     * 查询当前模式前5的结果
     */

    public List<TrainEntity> queryBestFiveList(String userId, String type) {
        // Rows are ordered by juggle count, highest first, and capped at five; type must equal the
        // stored COL_MODEL text, and each JuggleEntity is returned in a TrainEntity list.
        StringBuffer sqlSb = new StringBuffer();
        sqlSb.append("select * from ");
        sqlSb.append(getTableName() + " ");
        sqlSb.append("where " + COL_MODEL + " = ? and userId = ? ");
        sqlSb.append(" order by ");
        sqlSb.append(COL_NUMBER + " desc ");
        sqlSb.append(" limit 0,5 ");

        Cursor cursor = mdbHelper.rawQuery(sqlSb.toString(), new String[]{type, userId});
        List<TrainEntity> juggleEntityList = new ArrayList<TrainEntity>();
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        JuggleEntity juggleEntity = new JuggleEntity();
                        juggleEntity.resolveCour(cursor);

                        juggleEntityList.add(juggleEntity);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return juggleEntityList;
    }


    /**
     * 按时间范围查询训练日期（按天去重）
     */

    public List<Long> queryBetweenTime(String userId, long startTime, long endTime) {
        // BETWEEN includes both bounds, which are written into the SQL as numbers while only
        // userId is bound. Each createTime goes through TimeUtil.getToDayStart and is added only
        // if not yet present, so two results mapping to the same value give one entry, kept in
        // cursor order.
        StringBuffer sqlSb = new StringBuffer();
        sqlSb.append("select createTime ");
        sqlSb.append("from ");
        sqlSb.append(getTableName() + " ");
        sqlSb.append("where createTime between " + startTime + "  and  " + endTime + " and userId = ? ");
        Cursor cursor = mdbHelper.rawQuery(sqlSb.toString(), new String[]{userId});
        List<Long> createTimes = new ArrayList<Long>();
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        long time = TimeUtil.getToDayStart(cursor.getLong(cursor.getColumnIndex("createTime")));
                        if (!createTimes.contains(time)) {
                            createTimes.add(time);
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
     * 根据时间范围查询历史记录列表
     */

    public List<HistoryEntity> queryListBetweenTime(String userId, long startTime, long endTime) {
        StringBuffer sqlSb = new StringBuffer();
        sqlSb.append("select * ");
        sqlSb.append("from ");
        sqlSb.append(getTableName() + " ");
        sqlSb.append("where createTime between " + startTime + "  and  " + endTime + " and userId = ? ");
        Cursor cursor = mdbHelper.rawQuery(sqlSb.toString(), new String[]{userId});
        List<HistoryEntity> historyEntities = new ArrayList<>();
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        // Every row starts as "Juggle 30s" and is renamed only when its model
                        // equals the FREE or MINUTE name, so any other stored model text shows as
                        // 30 s. The shown value is the juggle count, and the stars come from
                        // COL_STAR.
                        HistoryEntity historyEntity = new HistoryEntity("Juggle 30s", "", 0);
                        String type = cursor.getString(cursor.getColumnIndex(JuggleResultDbHelper.COL_MODEL));
                        if (type.equals(JuggleEntity.JuggleType.FREE.toString())) {
                            historyEntity.trainName = "Juggle Free Style";
                        } else if (type.equals(JuggleEntity.JuggleType.MINUTE.toString())) {
                            historyEntity.trainName = "Juggle 60s";
                        }

                        historyEntity.uuid = cursor.getString(cursor.getColumnIndex("id"));
                        historyEntity.createTime = cursor.getLong(cursor.getColumnIndex("createTime"));
                        historyEntity.trainValue = cursor.getInt(cursor.getColumnIndex(JuggleResultDbHelper.COL_NUMBER));
                        historyEntity.starNumber = cursor.getInt(cursor.getColumnIndex(JuggleResultDbHelper.COL_STAR));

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
     * 按星级统计达标次数
     */
    public int[] queryStarsNumberList(String userId, String model) {
        StringBuffer sqlSb = new StringBuffer();
        sqlSb.append("select count(" + COL_STAR + ")," + COL_STAR + " as star_number from ");
        sqlSb.append(getTableName() + " ");
        sqlSb.append("where " + COL_STAR + " in(1,2,3) and userId = ? ");
        sqlSb.append("and " + COL_MODEL + " = ? ");
        sqlSb.append("group by ");
        sqlSb.append(COL_STAR + " ");
        Cursor cursor = mdbHelper.rawQuery(sqlSb.toString(), new String[]{userId, model});
        // The IN (1,2,3) filter keeps star - 1 within 0..2. Slot i holds the count of results with
        // i + 1 stars, so four 2-star rows give levelResults[1] = 4, and levels with no rows stay
        // 0.
        int[] levelResults = new int[3];
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        int star = cursor.getInt(1);
                        levelResults[star - 1] = cursor.getInt(0);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return levelResults;
    }

    /**
     * 最好成绩
     */
    public JuggleEntity queryMaxJuggle(String userId, String model) {
        StringBuffer selectionSb = new StringBuffer();
        selectionSb.append(COL_NUMBER);
        // Both the inner max and the outer match are filtered by user and model, so only this
        // user's rows of this mode can be returned.
        selectionSb.append("=( select max(" + COL_NUMBER + ") from ");
        selectionSb.append(getTableName() + " ");
        selectionSb.append("where userId = ? and model = ? ) and userId = ? and model = ? ");
        String[] selectionArgs = {userId, model, userId, model};
        Cursor cursor = mdbHelper.query(getTableName(),
                null,
                selectionSb.toString(),
                selectionArgs,
                null,
                null,
                null
        );
        // An empty JuggleEntity, not null, is returned when the user has no result in this mode;
        // if several rows tie at the maximum, only the first one read is used.
        JuggleEntity juggleResult = new JuggleEntity();
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    juggleResult.resolveCour(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return juggleResult;
    }


    /**
     * 查询最近的更新时间
     */
    public long queryLastUpdateTime() {
        // Takes the newest updateTime over the whole table, not per user. The limit 0,1 means the
        // loop runs at most once, and an empty table yields 0.
        StringBuffer sqlSb = new StringBuffer();
        sqlSb.append("select updateTime ");
        sqlSb.append("from ");
        sqlSb.append(getTableName() + " ");
        sqlSb.append("order by updateTime desc limit 0,1");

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
     * 由同步模型生成数据
     */
    private ContentValues makeContentValuesByModel(JuggleModel juggleModel, boolean isUploaded) {
        // Maps sync fields onto columns: playTime becomes createTime and the model's createTime
        // becomes updateTime. isUploaded is written only when true, so with false an update keeps
        // the row's existing flag and an insert leaves the column at its table default.
        ContentValues values = new ContentValues();
        values.put(JuggleResultDbHelper.COL_NUMBER, juggleModel.number);
        values.put(JuggleResultDbHelper.COL_REVOLUTION, juggleModel.rotate);
        values.put(JuggleResultDbHelper.COL_FREQUENCY, juggleModel.frequency);
        values.put(JuggleResultDbHelper.COL_POWER, juggleModel.power);
        values.put(JuggleResultDbHelper.COL_DROPS, juggleModel.dropNumber);
        values.put(JuggleResultDbHelper.COL_CONSECUTIVE_TIMES, juggleModel.consecutiveNumber);
        values.put(JuggleResultDbHelper.COL_ELAPSED, juggleModel.elapsedTime);
        values.put(JuggleResultDbHelper.COL_STAR, juggleModel.star);
        values.put(JuggleResultDbHelper.COL_MODEL, juggleModel.model);
        values.put("id", juggleModel.id);
        values.put("userId", juggleModel.userId);
        values.put("createTime", juggleModel.playTime);
        values.put("updateTime", juggleModel.createTime);


        if (isUploaded) values.put("isUploaded", 1);
        return values;
    }


    /**
     * 由训练结果生成数据
     */
    private ContentValues makeContentValues(JuggleEntity juggleEntity, boolean isUploaded) {
        // isUploaded is always written here as 0 or 1, unlike the sync mapping; the mode is stored
        // as getJuggleType().toString(), the text that later queries compare against.
        ContentValues values = new ContentValues();
        values.put(COL_NUMBER, juggleEntity.getTimes());
        values.put(COL_REVOLUTION, juggleEntity.getRevolution());
        values.put(COL_FREQUENCY, juggleEntity.getFrequency());
        values.put(COL_POWER, juggleEntity.getPower());
        values.put(COL_DROPS, juggleEntity.getDrops());
        values.put(COL_CONSECUTIVE_TIMES, juggleEntity.getConsecutiveTimes());
        values.put(COL_ELAPSED, juggleEntity.getDurationTime());
        values.put(COL_STAR, juggleEntity.getGradeLevel());
        values.put(COL_MODEL, juggleEntity.getJuggleType().toString());
        values.put("id", juggleEntity.id);
        values.put("userId", juggleEntity.userId);
        values.put("createTime", juggleEntity.createTime);
        values.put("updateTime", juggleEntity.updateTime);

        values.put("isUploaded", isUploaded ? 1 : 0);
        return values;
    }


}
