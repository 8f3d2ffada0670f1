package cn.bravalin.insaits2.db;

import android.content.Context;

/**
 * Base of the table helpers: every table shares the columns _id, id, userId, createTime,
 * updateTime and isUploaded, and all of them live in the one database of {@link DbHelper}.
 */
public abstract class BaseResultDbHelper {
    protected DbHelper mdbHelper;

    public BaseResultDbHelper(Context context) {
        // Every table helper shares the single DbHelper, so all of them write to one database.
        mdbHelper = DbHelper.getInstance(context);
    }

    protected abstract String getTableName();

    public static String makeCreateTableSql(String table, String[] columns) {
        // Each entry of columns is a raw SQL definition with its type, such as "star INTEGER".
        // Because of "if not exists", an existing table keeps its old columns, so new ones need an
        // upgrade step.
        StringBuilder sql = new StringBuilder("create table if not exists ").append(table)
                .append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT, id varchar(64), userId varchar(64)"
                        + ", createTime INTEGER, updateTime INTEGER, isUploaded INTEGER DEFAULT 0");
        for (String column : columns) {
            sql.append(", ").append(column);
        }
        return sql.append(")").toString();
    }
}
