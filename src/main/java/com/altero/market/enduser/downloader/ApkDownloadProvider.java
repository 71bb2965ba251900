/*
 * Stores download records in one SQLite table behind two URI shapes. The collection URI accepts
 * inserts and free selections. The single-row URI, ending in a numeric id, has an _ID test
 * prepended to its selection by query, update and delete. The open helper is created in onCreate,
 * and the table schema comes from ApkDownloads.createTable. Writes that change rows notify
 * observers of the URI they were given, and query cursors watch that same URI, so the download
 * service, its tasks and the notifier see each other's changes.
 */
package com.altero.market.enduser.downloader;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

/**
 * The downloads table that DownloadService, ApkDownloadTask and Notificator share, by row
 * (downloads/#) or by selection (downloads). Every change notifies the URI it touched.
 */
public class ApkDownloadProvider extends ContentProvider {

    public static final String AUTHORITY = "com.altero.market.enduser.downloads";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    private static final String DATABASE_NAME = "downloads.db";

    private static final int DATABASE_VERSION = 1;

    /**
     * These are the codes sURIMatcher returns: DOWNLOADS for the table path, and DOWNLOADS_ID for
     * the table path plus a numeric id.
     */
    private static final int DOWNLOADS = 1;
    private static final int DOWNLOADS_ID = 2;

    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sURIMatcher.addURI(AUTHORITY, ApkDownloads.CONTENT_NAME, DOWNLOADS);
        sURIMatcher.addURI(AUTHORITY, ApkDownloads.CONTENT_NAME + "/#", DOWNLOADS_ID);
    }

    private SQLiteOpenHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // match throws for unknown URIs, so the default branch only ever sees DOWNLOADS_ID, which
        // is a single item.
        switch (match(uri)) {
            case DOWNLOADS:
                return ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + AUTHORITY;
            default:
                return ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + AUTHORITY;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only the collection URI accepts rows, because SQLite assigns the id. An insert at a row
        // URI is refused.
        if (match(uri) != DOWNLOADS) {
            throw new UnsupportedOperationException("Cannot insert into " + uri);
        }
        long id = mOpenHelper.getWritableDatabase().insert(ApkDownloads.TABLE_NAME, null, values);
        // SQLiteDatabase.insert returns -1 on failure. Returning null then tells the caller
        // nothing was stored, and no observer is notified.
        if (id < 0) {
            return null;
        }
        // Builds the row URI for the new id, for example id 5 becomes ApkDownloads.CONTENT_URI
        // plus "/5". update and delete accept that URI as a row URI.
        Uri insertedUri = ContentUris.withAppendedId(ApkDownloads.CONTENT_URI, id);
        getContext().getContentResolver().notifyChange(insertedUri, null);
        return insertedUri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor cursor = mOpenHelper.getReadableDatabase().query(ApkDownloads.TABLE_NAME, projection,
                where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
        // Binds the cursor to the caller's URI, so it is told of changes that later writes notify
        // for that URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mOpenHelper.getWritableDatabase().update(ApkDownloads.TABLE_NAME, values,
                where(uri, selection), whereArgs(uri, selectionArgs));
        // Only a write that changed rows sends a notification. A row URI whose extra selection
        // matches nothing therefore returns 0 and stays silent.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Follows the same rule as update: a row URI deletes at most its one row, and further
        // selection can only narrow it.
        int count = mOpenHelper.getWritableDatabase().delete(ApkDownloads.TABLE_NAME,
                where(uri, selection), whereArgs(uri, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /**
     * Every entry point passes through here, directly or through where and whereArgs. An unknown
     * URI therefore fails with IllegalArgumentException before any SQL runs.
     */
    private static int match(Uri uri) {
        int match = sURIMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return match;
    }

    /**
     * A row URI narrows the selection to its _id, passed as the first argument. An unknown URI
     * throws here.
     */
    private static String where(Uri uri, String selection) {
        if (match(uri) != DOWNLOADS_ID) {
            return selection;
        }
        String byId = ApkDownloads._ID + "=?";
        // The caller's clause is put in parentheses so an OR inside it cannot escape the id test.
        // For example, "a=1 OR b=2" becomes _ID + "=? AND (a=1 OR b=2)".
        return TextUtils.isEmpty(selection) ? byId : byId + " AND (" + selection + ")";
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (match(uri) != DOWNLOADS_ID) {
            return selectionArgs;
        }
        // The id goes first to match the placeholder at the start of where's clause, and the
        // caller's arguments follow. For example, downloads/3 with {"b"} gives {"3","b"}. A null
        // array counts as empty, so the result is just {"3"}.
        int extra = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[extra + 1];
        args[0] = String.valueOf(ContentUris.parseId(uri));
        if (extra > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, extra);
        }
        return args;
    }

    /**
     * This is an inner class so that onCreate can hand the provider's context to
     * ApkDownloads.createTable.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            ApkDownloads.createTable(getContext(), db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
