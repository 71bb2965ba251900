/*
 * Exposes the app's single SQLite table of package records to other components through a content
 * provider. A static UriMatcher maps each request to either the whole table ("package") or one row
 * by numeric id ("package/#"). Each CRUD method turns that match into a WHERE clause and runs it
 * on the database from the helper made in onCreate. After any change it notifies the resolver, so
 * cursors that query registered are told to reload. The table itself is created by
 * PackageInfos.createTable the first time the helper opens the database.
 */
package com.altero.market.enduser.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class MarketProvider extends ContentProvider {

    private static final String LOG_TAG = "MarketProvider";

    /**
     * CONTENT_URI and PackageInfos.CONTENT_URI are built from this value, and getType reuses it as
     * the MIME subtype.
     */
    public static final String AUTHORITY = "com.altero.market.enduser.contents";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    private SQLiteOpenHelper mOpenHelper;

    private static final String DATABASE_NAME = "content.db";

    private static final int DATABASE_VERSION = 1;

    /**
     * Paths that were never registered match as NO_MATCH. Every method sends those to its default
     * branch, which throws IllegalArgumentException.
     */
    static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static final int CACHE = 0;
    static final int PACKAGE = 1;
    static final int PACKAGE_ID = 2;

    static {

        sURIMatcher.addURI(AUTHORITY, "market_cache", CACHE);
        sURIMatcher.addURI(AUTHORITY, "package", PACKAGE);
        // "#" matches only a numeric last segment, so ContentUris.parseId in the PACKAGE_ID
        // branches always gets digits; "package/abc" is NO_MATCH instead.
        sURIMatcher.addURI(AUTHORITY, "package/#", PACKAGE_ID);

    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String finalSelection;
        int match = sURIMatcher.match(uri);
        switch (match) {
            case PACKAGE_ID:
                // The id in the URI already picks the row, and any caller selection would be
                // dropped when finalSelection is built. It is rejected here instead of being
                // silently ignored.
                if (!TextUtils.isEmpty(selection)) {
                    throw new UnsupportedOperationException("WHERE clause not supported: " + uri);
                }
                long id = ContentUris.parseId(uri);
                finalSelection = PackageInfos._ID + '=' + "'" + id + "'";
                SQLiteDatabase writableDatabase = mOpenHelper.getWritableDatabase();
                int delCount = writableDatabase.delete(PackageInfos.TABLE_NAME, finalSelection,
                        selectionArgs);
                // Observers are told only when a row actually went away, so deleting a missing id
                // causes no reload.
                if (delCount > 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                return delCount;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

    }

    @Override
    public String getType(Uri uri) {
        String contentType = null;
        int match = sURIMatcher.match(uri);
        switch (match) {
            case PACKAGE:
                contentType = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + AUTHORITY;
                break;
            case PACKAGE_ID:
                contentType = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + AUTHORITY;
                break;
            // 其余的有待实现
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        return contentType;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts are accepted only on the collection URI. SQLiteDatabase.insert returns -1 on
        // failure, for example when a NOT NULL column is missing, and in that case the method
        // returns null and notifies nobody.
        Uri insertedUri = null;
        int match = sURIMatcher.match(uri);
        switch (match) {
            case PACKAGE:
                long id = mOpenHelper.getWritableDatabase().insert(
                        PackageInfos.TABLE_NAME, null, values);
                if (id > 0) {
                    // A new row 12 on .../package comes back as .../package/12, and that item URI
                    // is the one announced.
                    insertedUri = ContentUris.withAppendedId(uri, id);
                    getContext().getContentResolver().notifyChange(insertedUri, null);
                }
                break;
            case PACKAGE_ID:
                throw new UnsupportedOperationException("Not support using PACKAGE id in insert: "
                        + uri);
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        return insertedUri;
    }

    @Override
    public boolean onCreate() {
        // Making the helper does not open the file. The database is created or opened on the first
        // getWritableDatabase call, and that is when DatabaseHelper.onCreate builds the table.
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Table queries pass the caller's selection and arguments through unchanged. Single-row
        // queries accept only the id from the URI.
        String finalSelection;
        int match = sURIMatcher.match(uri);
        switch (match) {

            case PACKAGE_ID:
                if (!TextUtils.isEmpty(selection)) {
                    throw new UnsupportedOperationException("WHERE clause not supported: " + uri);
                }
                long id = ContentUris.parseId(uri);
                finalSelection = PackageInfos._ID + '=' + "'" + id + "'";
                break;
            case PACKAGE:
                finalSelection = selection;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        SQLiteQueryBuilder dbquery = new SQLiteQueryBuilder();
        dbquery.setTables(PackageInfos.TABLE_NAME);
        // The writable handle also serves reads; it is the same connection the write methods use.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        Cursor cursor = dbquery.query(db, projection, finalSelection,
                selectionArgs, null, null, sortOrder);
        // Tying the cursor to the request URI means a later notifyChange on that URI, or on a row
        // below it such as .../package/5, reaches this cursor's observers.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The routing matches query: a whole-table update applies the caller's selection, so an
        // empty selection updates every row, while an item URI targets only its id.
        String finalSelection;
        int updateCount;
        int match = sURIMatcher.match(uri);
        switch (match) {
            case PACKAGE_ID:
                if (!TextUtils.isEmpty(selection)) {
                    throw new UnsupportedOperationException("WHERE clause not supported: " + uri);
                }
                long id = ContentUris.parseId(uri);
                finalSelection = PackageInfos._ID + '=' + "'" + id + "'";
                break;
            case PACKAGE:
                finalSelection = selection;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        updateCount = mOpenHelper.getWritableDatabase().update(PackageInfos.TABLE_NAME, values,
                finalSelection, selectionArgs);
        if (updateCount > 0) {
            // The notification names the request URI, not each changed row, so a table-wide update
            // is announced once on .../package.
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return updateCount;
    }

    /**
     * The helper is an inner class because its onCreate needs the enclosing provider's Context for
     * createTable.
     */
    class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            PackageInfos.createTable(MarketProvider.this.getContext(), db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // When it runs, it drops both tables inside one transaction and then rebuilds the
            // schema through onCreate. An SQLException is logged rather than thrown, and the
            // transaction always ends in the finally block.
            if (oldVersion < 1) {
                db.beginTransaction();
                try {
                    Log.w(LOG_TAG, "Destroying all old data.");
                    db.execSQL("DROP TABLE IF EXISTS market_cache");
                    db.execSQL("DROP TABLE IF EXISTS " + PackageInfos.TABLE_NAME);
                    db.setTransactionSuccessful();
                    onCreate(db);
                } catch (SQLException sqlException) {
                    Log.e(LOG_TAG, "Update DB failed.", sqlException);
                } finally {
                    db.endTransaction();
                }
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Closing the helper here releases its database connection when the provider object is
        // collected.
        if (mOpenHelper != null) {
            mOpenHelper.close();
            mOpenHelper = null;
        }
        super.finalize();
    }

}
