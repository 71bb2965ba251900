/*
 * Defines the "downloads" table (column names, its CREATE TABLE statement and positional column
 * indexes) and an in-memory record of one row. createTable writes the columns in a fixed order,
 * and the INDEX_ constants mirror that order so readDownload can read a cursor by position without
 * name lookups. This holds only for cursors whose projection lists every column in table order. A
 * status is stored as the enum constant's name and turned back into a constant with valueOf.
 * CONTENT_URI is the provider's URI with the table name appended.
 */
package com.altero.market.enduser.downloader;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.altero.market.enduser.MarketConstants;

public class ApkDownloads implements BaseColumns, MarketConstants {
    public static final String TABLE_NAME = "downloads";
    public static final String CONTENT_NAME = TABLE_NAME;
    /**
     * Formed as the provider's CONTENT_URI plus "/downloads".
     */
    public static final Uri CONTENT_URI = Uri.withAppendedPath(ApkDownloadProvider.CONTENT_URI, CONTENT_NAME);

    /**
     * The package of app
     * <P>
     * Type:TEXT
     * </P>
     */
    public static final String PACKAGE_NAME = "package_name";

    /**
     * The description of a download
     * <P>
     * Type:TEXT
     * </P>
     */
    public static final String DESCRIPTION = "description";

    /**
     * The URL to be downloaded.
     * <P>
     * Type:TEXT
     * </P>
     */
    public static final String URL = "download_url";

    /**
     * Input launch info, such as an URI.
     * <P>
     * Type: TEXT
     * </P>
     */
    public static final String ORIGINAL_URI = "original_uri";

    /**
     * The output dir of the file.
     * <P>
     * Type: TEXT
     * </P>
     */
    public static final String DOWNLOAD_DIR = "dir";

    /**
     * The output path of the file.
     * <P>
     * Type: TEXT
     * </P>
     */
    public static final String DOWNLOAD_PATH = "download_path";

    /**
     * The URI of download file.
     * <P>
     * Type: TEXT
     * </P>
     */
    public static final String DOWNLOAD_CONTENT_URI = "content_uri";

    /**
     * The total bytes of the file.
     * <P>
     * Type: LONG
     * </P>
     */
    public static final String COLUMN_TOTAL_BYTES = "total_bytes";
    /**
     * The current bytes of the file.
     * <P>
     * Type: LONG
     * </P>
     */
    public static final String COLUMN_CURRENT_BYTES = "current_bytes";

    /**
     * DOWNLOAD_STATUS of the download.
     * <P>
     * Type: TEXT
     * </P>
     */
    public static final String STATUS = "status";

    /**
     * The start time of the download.
     * <P>
     * Type: LONG
     * </P>
     */
    public static final String START_TIME = "start_time";

    /**
     * The time of a download is pending.
     * <P>
     * Type: LONG
     * </P>
     */
    public static final String PENDING_TIME = "pending_time";

    /**
     * The retry count of the download.
     * <P>
     * Type: INTEGER
     * </P>
     */
    public static final String RETRY = "retry";

    /**
     * These positions must match the column order in createTable. For example, current_bytes is
     * the ninth column, so INDEX_DOWNLOAD_BYTES is 8, and total_bytes follows it at 9. Reordering
     * or inserting columns means shifting every later index.
     */
    public static final int INDEX_ID = 0;
    public static final int INDEX_PACKAGE_NAME = INDEX_ID + 1;
    public static final int INDEX_DESCRIPTION = INDEX_ID + 2;
    public static final int INDEX_URL = INDEX_ID + 3;
    public static final int INDEX_ORIGINAL_URI = INDEX_ID + 4;
    public static final int INDEX_DOWNLOAD_DIR = INDEX_ID + 5;
    public static final int INDEX_DOWNLOAD_PATH = INDEX_ID + 6;
    public static final int INDEX_DOWNLOAD_CONTENT_URI = INDEX_ID + 7;
    public static final int INDEX_DOWNLOAD_BYTES = INDEX_ID + 8;
    public static final int INDEX_TOTAL_BYTES = INDEX_ID + 9;
    public static final int INDEX_STATUS = INDEX_ID + 10;
    public static final int INDEX_START_TIME = INDEX_ID + 11;
    public static final int INDEX_PENDING_TIME = INDEX_ID + 12;
    public static final int INDEX_RETRY = INDEX_ID + 13;

    private static final String LOG_TAG = "ApkDownloads";

    /**
     * Persisted in the STATUS column as the constant's name; renaming a constant makes rows
     * already stored with the old name fail in readDownload.
     */
    public enum DOWNLOAD_STATUS {
        WAITING, RUNNING_PAUSED, DOWNLOADING, COMPLETED, FAILED, CANCELED;
    }

    /**
     * Identity and source fields are final; output locations, progress, status and timings are
     * public and mutable, so a record can be updated in place.
     */
    public final int mId;
    public final String mPackageName;
    public final String mDescription;
    public final String mUrl;
    public final String mOriginalUri;
    public String mOutputDir;
    public String mOutputPath;
    public String mContentUri;
    public long mCurrentBytes;
    public long mTotalBytes;
    public DOWNLOAD_STATUS mStatus;
    public long mStartTime;
    public long mPendingTime;
    /**
     * Has no column in the table, so readDownload never restores it; every new record starts it at
     * 0.
     */
    public long mPasueTime;
    public int mRetry;

    /**
     * Parameters follow the table's column order; the pause time is not a parameter and starts at
     * 0.
     */
    public ApkDownloads(final int id, final String packageName, final String description,
            final String url, final String originalUri, final String outputDir,
            final String outputPath, final String contentUri, final long currentBytes,
            final long totalBytes, final DOWNLOAD_STATUS status, final long startTime,
            final long pendingTime, final int retry) {
        this.mId = id;
        this.mPackageName = packageName;
        this.mDescription = description;
        this.mUrl = url;
        this.mOriginalUri = originalUri;
        this.mOutputDir = outputDir;
        this.mOutputPath = outputPath;
        this.mContentUri = contentUri;
        this.mCurrentBytes = currentBytes;
        this.mTotalBytes = totalBytes;
        this.mStatus = status;
        this.mStartTime = startTime;
        this.mPendingTime = pendingTime;
        this.mRetry = retry;
        this.mPasueTime = 0;
    }

    /**
     * The statement has no IF NOT EXISTS, so running it on a database that already holds the table
     * throws.
     */
    static final void createTable(Context ctx, SQLiteDatabase db) {

        try {
            StringBuilder sql = new StringBuilder();
            sql.append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
            sql.append(PACKAGE_NAME).append(" TEXT NOT NULL, ");
            sql.append(DESCRIPTION).append(" TEXT, ");
            sql.append(URL).append(" TEXT NOT NULL, ");
            sql.append(ORIGINAL_URI).append(" TEXT NOT NULL, ");
            sql.append(DOWNLOAD_DIR).append(" TEXT, ");
            sql.append(DOWNLOAD_PATH).append(" TEXT, ");
            sql.append(DOWNLOAD_CONTENT_URI).append(" TEXT, ");
            // SQLite has no LONG type; this declared name gives these columns NUMERIC affinity,
            // which still stores whole numbers as integers.
            sql.append(COLUMN_CURRENT_BYTES).append(" LONG, ");
            sql.append(COLUMN_TOTAL_BYTES).append(" LONG, ");
            sql.append(STATUS).append(" TEXT NOT NULL, ");
            sql.append(START_TIME).append(" LONG, ");
            sql.append(PENDING_TIME).append(" LONG, ");
            // Defaulting to 0 lets inserts leave the retry count out.
            sql.append(RETRY).append(" INTEGER NOT NULL DEFAULT 0");
            // Yields "CREATE TABLE downloads (_id INTEGER PRIMARY KEY AUTOINCREMENT, package_name
            // TEXT NOT NULL, ... retry INTEGER NOT NULL DEFAULT 0);".
            String WholeSql = String.format("CREATE TABLE %s (%s);", TABLE_NAME, sql.toString());
            db.execSQL(WholeSql);
        } catch (SQLException ex) {
            Log.e(LOG_TAG, "couldn't create table in downloads database");
            // The error is logged and rethrown so the caller still sees the failure.
            throw ex;
        }

    }

    /**
     * Reads the row the cursor is already positioned on, by index only. The caller must move the
     * cursor first, and the projection must contain all fourteen columns in table order.
     */
    public static ApkDownloads readDownload(final Cursor cursor) {

        final int id = cursor.getInt(INDEX_ID);
        final String packageName = cursor.getString(INDEX_PACKAGE_NAME);
        final String description = cursor.getString(INDEX_DESCRIPTION);
        final String url = cursor.getString(INDEX_URL);
        final String originalUri = cursor.getString(INDEX_ORIGINAL_URI);
        final String outputDir = cursor.getString(INDEX_DOWNLOAD_DIR);
        final String outputPath = cursor.getString(INDEX_DOWNLOAD_PATH);
        final String contentUri = cursor.getString(INDEX_DOWNLOAD_CONTENT_URI);
        final long currentBytes = cursor.getLong(INDEX_DOWNLOAD_BYTES);
        final long totalBytes = cursor.getLong(INDEX_TOTAL_BYTES);
        // valueOf throws IllegalArgumentException if the stored text matches no constant exactly.
        // The schema keeps STATUS NOT NULL, so it is never handed null from a row written under
        // this schema.
        final DOWNLOAD_STATUS status = DOWNLOAD_STATUS.valueOf(cursor.getString(INDEX_STATUS));
        final long startTime = cursor.getLong(INDEX_START_TIME);
        final long pendingTime = cursor.getLong(INDEX_PENDING_TIME);
        final int retry = cursor.getInt(INDEX_RETRY);

        return new ApkDownloads(id, packageName, description, url, originalUri, outputDir,
                outputPath, contentUri, currentBytes, totalBytes, status, startTime, pendingTime,
                retry);
    }
}
