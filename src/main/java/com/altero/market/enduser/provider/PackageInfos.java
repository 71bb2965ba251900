/*
 * Defines the contract for the package table: its content URI under the provider's authority, the
 * column names callers use in ContentValues and selections, and the DDL run once when the database
 * is first created. Implementing BaseColumns supplies _ID, the row key that "package/#" URIs
 * address.
 */
package com.altero.market.enduser.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

public class PackageInfos implements BaseColumns {

    public static final String CONTENT_NAME = "package";

    public static final Uri CONTENT_URI = Uri.withAppendedPath(MarketProvider.CONTENT_URI,
            CONTENT_NAME);

    static final String TABLE_NAME = "package";

    // 用户帐号标识
    public static final String USER_ID = "user_id";

    // 包名
    public static final String PACKAGE_NAME = "package_name";

    // apk应用名
    public static final String APP_NAME = "app_name";

    // 版本号
    public static final String VERSION_CODE = "version_code";

    // 应用下载地址
    public static final String DOWNLOAD_URL = "download_url";

    // 应用下载在本地的位置
    public static final String DOWNLOAD_PATH = "download_path";

    // 应用状态
    public static final String STATE = "state";

    // 下载进行时的时间戳
    public static final String DOWNLOAD_START_TIME = "download_start_time";

    // 下载等待时的时间戳
    public static final String DOWNLOAD_PENDING_TIME = "download_pending_time";

    // 应用安装时的时间戳
    public static final String INSTALL_TIME = "install_time";

    // 应用卸载时的时间戳
    public static final String UNINSTALL_TIME = "uninstall_time";

    // 评分，初始为未评分-1
    public static final String RATING = "rating";

    // 评论
    public static final String COMMENT = "comment";

    // 评分发送状态
    public static final String RATING_SENT = "rating_sent";

    // 评论发送状态
    public static final String COMMENT_SENT = "comment_sent";

    /**
     * The column list is built first and then wrapped in CREATE TABLE. This fails if the table
     * already exists, so it is called only from the helper's onCreate, which also runs after
     * onUpgrade drops the table.
     */
    static final void createTable(Context context, SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();

        // With AUTOINCREMENT, ids of deleted rows are never handed out again, so an old item URI
        // cannot end up pointing at a newer record.
        sql.append(_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, ");
        // The four NOT NULL columns without defaults (user id, package name, app name, state) must
        // be present on every insert, or SQLite rejects the row.
        sql.append(USER_ID + " TEXT NOT NULL, ");

        sql.append(PACKAGE_NAME + " TEXT NOT NULL, ");

        sql.append(APP_NAME + " TEXT NOT NULL, ");

        sql.append(VERSION_CODE + " INTEGER, ");

        sql.append(DOWNLOAD_URL + " TEXT, ");

        sql.append(DOWNLOAD_PATH + " TEXT, ");

        sql.append(STATE + " TEXT NOT NULL, ");

        // "LONG" is not one of SQLite's keyword types and gets NUMERIC affinity, so millisecond
        // timestamps are still stored as integers.
        sql.append(DOWNLOAD_START_TIME + " LONG, ");

        sql.append(DOWNLOAD_PENDING_TIME + " LONG, ");

        sql.append(INSTALL_TIME + " LONG, ");

        sql.append(UNINSTALL_TIME + " LONG, ");

        // An insert that leaves out RATING stores -1.
        sql.append(RATING +" INTEGER NOT NULL DEFAULT -1, ");

        sql.append(RATING_SENT +" INTEGER, ");

        sql.append(COMMENT +" TEXT, ");

        sql.append(COMMENT_SENT +" INTEGER");


        db.execSQL(String.format("CREATE TABLE %s (%s);", TABLE_NAME, sql.toString()));

    }

}
