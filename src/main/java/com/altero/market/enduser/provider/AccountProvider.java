/*
 * Serves one SQLite table of accounts through a ContentProvider, so code such as Accounts reads
 * and writes it through a ContentResolver. The static UriMatcher sorts each URI into the whole
 * collection or one row addressed by numeric id, and each operation throws on URI shapes it does
 * not support. The helper is built in onCreate and opens the database on first access, taking the
 * schema from Accounts.createTable. Successful changes notify observers of the affected URI.
 */
package com.altero.market.enduser.provider;

import android.content.ContentProvider;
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

public class AccountProvider extends ContentProvider {
	private static final String LOG_TAG = "AccountProvider";
	private static final String DATABASE_NAME = "account.db";
	private static final int DATABASE_VERSION = 1;
	private SQLiteOpenHelper mOpenHelper;

	/**
	 * When SQLite calls onUpgrade, the accounts table is dropped and rebuilt through onCreate,
	 * which loses all rows; an SQLException during that rebuild is only logged, so the caller sees
	 * no failure.
	 */
	class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			com.altero.market.enduser.provider.Accounts.createTable(getContext(), db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (oldVersion != DATABASE_VERSION) {
				db.beginTransaction();
				try {
					Log.w(LOG_TAG, "Destroying all old data.");
					db.execSQL("DROP TABLE IF EXISTS " + Accounts.CONTENT_NAME);
					db.setTransactionSuccessful();
					onCreate(db);
				} catch (SQLException e) {
					Log.e(LOG_TAG, "Update DB failed.", e);
				} finally {
					db.endTransaction();
				}
			}
		}
	}

	public static final String AUTHORITY = "com.altero.market.enduser.accounts";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
	static final int ACCOUNT = 0;
	static final int ACCOUNT_ID = 1;

	static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		sURIMatcher.addURI(AUTHORITY, "accounts", ACCOUNT);
		sURIMatcher.addURI(AUTHORITY, "accounts/#", ACCOUNT_ID);
	}

	/**
	 * Deletes by single-row URI only, so collection URIs throw and there is no bulk delete. A
	 * caller WHERE clause is rejected and the selection is rebuilt from the id, e.g. accounts/42
	 * becomes _id='42'. Observers are notified only when a row was actually removed.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = 0;
		switch(sURIMatcher.match(uri)) {
		case ACCOUNT_ID:
			if (!TextUtils.isEmpty(selection)) {
				throw new UnsupportedOperationException("WHERE clause not supported: " + uri);
			}
			long id = ContentUris.parseId(uri);
			selection = "_id='" + id + "'";
			count = mOpenHelper.getWritableDatabase().delete(Accounts.CONTENT_NAME, selection, selectionArgs);
			if (count > 0) {
				getContext().getContentResolver().notifyChange(uri, null);
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		return count;
	}

	@Override
	public String getType(Uri uri) {
		String result = null;
		switch (sURIMatcher.match(uri)) {
		case ACCOUNT:
			result = "vnd.android.cursor.dir/com.altero.market.enduser.accounts";
			break;
		case ACCOUNT_ID:
			result = "vnd.android.cursor.item/com.altero.market.enduser.accounts";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		return result;
	}

	/**
	 * Inserts only through the collection URI and returns it with the new row id appended, e.g.
	 * accounts/5. SQLiteDatabase.insert reports failure as -1, so the rowid > 0 check leaves the
	 * result null and sends no notification, for instance when a NOT NULL column is missing from
	 * values.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri result = null;
		switch (sURIMatcher.match(uri)) {
		case ACCOUNT:
			SQLiteDatabase db = mOpenHelper.getWritableDatabase();
			long rowid = db.insert(Accounts.CONTENT_NAME, null, values);
			if (rowid > 0) {
				result = ContentUris.withAppendedId(uri, rowid);
				getContext().getContentResolver().notifyChange(result, null);
			}
			break;
		case ACCOUNT_ID:
			throw new UnsupportedOperationException("Not support using account id in insert: " + uri);
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		return result;
	}

	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	/**
	 * A collection URI passes the caller's selection through unchanged; a single-row URI rejects
	 * it and substitutes the id test. Tying the cursor to the requested URI lets a later
	 * notifyChange on it prompt observers to requery.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		switch (sURIMatcher.match(uri)) {
		case ACCOUNT:
			break;
		case ACCOUNT_ID:
			if (!TextUtils.isEmpty(selection)) {
				throw new UnsupportedOperationException("WHERE clause not supported: " + uri);
			}
			long id = ContentUris.parseId(uri);
			selection = "_id='" + id + "'";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		SQLiteQueryBuilder dbquery = new SQLiteQueryBuilder();
		dbquery.setTables(Accounts.CONTENT_NAME);
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		Cursor c = dbquery.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);

		return c;
	}

	/**
	 * Follows the same rules as delete; Accounts.saveUserInfo relies on this path to update an
	 * existing login through accounts/<id>.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = 0;
		switch(sURIMatcher.match(uri)) {
		case ACCOUNT_ID:
			if (!TextUtils.isEmpty(selection)) {
				throw new UnsupportedOperationException("WHERE clause not supported: " + uri);
			}
			long id = ContentUris.parseId(uri);
			selection = "_id='" + id + "'";
			count = mOpenHelper.getWritableDatabase().update(Accounts.CONTENT_NAME, values, selection, selectionArgs);
			if (count > 0) {
				getContext().getContentResolver().notifyChange(uri, null);
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		return count;
	}
}
