/*
 * Keeps the signed-in user's id and credentials in the default SharedPreferences and records login
 * profiles in the accounts table served by AccountProvider. A single process-wide instance loads
 * the mirrored preference values into fields when it is built and registers itself as a preference
 * listener. Setters never assign those fields; they write preferences and commit, and
 * onSharedPreferenceChanged copies each new value back in. The class also supplies the column
 * names and the CREATE TABLE statement the provider uses.
 */
package com.altero.market.enduser.provider;

import android.app.ActivityThread;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.HashMap;

public class Accounts implements BaseColumns,
		OnSharedPreferenceChangeListener {
	private static Accounts sInstance;
	private final Context mContext;
	private final SharedPreferences mPreferences;
	/**
	 * Preference keys; the user token is stored under the literal key "token", which has no
	 * constant here.
	 */
	public static final String USER_ID = "user_id",
			WEIBO_TOKEN = "sinatoken", WEIBO_SECRET = "sinasecret",
			TRAIL_COUNT = "trail_count",
			VERSION_SEND = "version_send";
	private static final int INDEX_PREF_USERID   = 0;
	private static final int INDEX_PREF_TOKEN    = 1;
	private static final int INDEX_PREF_TRAIL    = 2;
	private static final int INDEX_PREF_VERSION  = 3;
	private static final int INDEX_PREF_SINATOKEN= 4;
	private static final int INDEX_PREF_SINASECRET=5;

	static final String CONTENT_NAME = "accounts";
	static final String TABLE_NAME = CONTENT_NAME;
	public static final Uri CONTENT_URI = 
			Uri.withAppendedPath(com.altero.market.enduser.provider.AccountProvider.CONTENT_URI, CONTENT_NAME);

	public static final String LOGIN_NAME = "login_name";
	public static final String NICK_NAME = "nick_name";
	public static final String SYNC_VERSION = "sync_version";
	public static final String SYNC_TIME = "sync_time";
	public static final String CHECK_TIME = "check_time";

	private String mToken = null;
	private String mUserId = null;
	private int mTrailCount = 0;
	private String mVersion_send = null;
	private String mWeiboToken;
	private String mWeibosecret;
	/**
	 * Trial logins allowed before isTrailUserValid forces a logout: a stored count of 9 still
	 * passes, 10 fails.
	 */
	private final int MAX_TRAIL_COUNT = 9;

	/**
	 * Maps each mirrored preference key to the switch label that refreshes its field; keys absent
	 * here are ignored by the listener.
	 */
	private static final HashMap<String, Integer> sRelatedPreference = new HashMap<String, Integer>();

	static {
		sRelatedPreference.put(USER_ID, INDEX_PREF_USERID);
		sRelatedPreference.put("token", INDEX_PREF_TOKEN);
		sRelatedPreference.put(TRAIL_COUNT, INDEX_PREF_TRAIL);
		sRelatedPreference.put(VERSION_SEND, INDEX_PREF_VERSION);
		sRelatedPreference.put(Accounts.WEIBO_TOKEN, INDEX_PREF_SINATOKEN);
		sRelatedPreference.put(Accounts.WEIBO_SECRET, INDEX_PREF_SINASECRET);
	}

	/**
	 * Run by the provider's DatabaseHelper when the database is first created. _id is the first
	 * column, which saveUserInfo depends on when it reads column 0 of a query with no projection;
	 * login_name and user_id are NOT NULL, so an insert lacking either fails.
	 */
	final static void createTable(Context context, SQLiteDatabase db) {
		// build up the columns
		StringBuilder sb = new StringBuilder();
		sb.append(_ID);
		sb.append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");

		sb.append(Accounts.LOGIN_NAME);
		sb.append(" TEXT NOT NULL, ");
		sb.append(Accounts.USER_ID);
		sb.append(" TEXT NOT NULL, ");
		sb.append(Accounts.NICK_NAME);
		sb.append(" TEXT, ");
		sb.append(Accounts.SYNC_TIME);
		sb.append(" LONG, ");
		sb.append(Accounts.SYNC_VERSION);
		sb.append(" INTEGER, ");
		sb.append(Accounts.CHECK_TIME);
		sb.append(" LONG");

		String format = "CREATE TABLE %s (%s);";
		String sql = String.format(format, TABLE_NAME, sb.toString());
		db.execSQL(sql);
	}

	private String decodeToken(String token) {
		if (token != null) {
			return token;
		} else {
			return null;
		}
	}

	private String encodeToken(String token) {
		if (token != null) {
			return token;
		} else {
			return null;
		}
	}

	/**
	 * Loads every mirrored key with null or 0 defaults, then registers so that later commits to
	 * the same preferences keep the fields current.
	 */
	private Accounts(Context context) {

		mContext = context;
		mPreferences = PreferenceManager.getDefaultSharedPreferences(context);

		mUserId = mPreferences.getString(USER_ID, null);
		mToken = mPreferences.getString("token", null);
		mTrailCount = mPreferences.getInt(TRAIL_COUNT, 0);
		mVersion_send = mPreferences.getString(VERSION_SEND, null);
		mWeiboToken = mPreferences.getString(WEIBO_TOKEN, null);
		mWeibosecret = mPreferences.getString(WEIBO_SECRET, null);

		mPreferences.registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Lazily creates the single instance; the context from the first call is kept and later
	 * arguments are ignored. A null context falls back to the Application obtained through
	 * ActivityThread.
	 */
	public static Accounts getInstance(Context context) {
		if (sInstance == null) {
			if(context == null) {
				context = ActivityThread.currentActivityThread().getApplication();
			}

			sInstance = new Accounts(context);
		}

		return sInstance;
	}

	@Override
	protected void finalize() throws Throwable {
		mPreferences.unregisterOnSharedPreferenceChangeListener(this);
		super.finalize();
	}

	public final String getEncodedToken(long time) {
		String result = "";

		result += decodeToken(mToken);

		return result;
	}

	public final String getToken() {
		return mToken;
	}

	public final String getWeiboToken() {
		return mWeiboToken;
	}

	public final String getWeiboSecret() {
		return mWeibosecret;
	}

	public String getLatestUserID() {
		return mUserId;
	}

	public String getVersionSend() {
		return mVersion_send;
	}

	/**
	 * A trial user is one whose stored user id is the string "0".
	 */
	public boolean isTrailUser() {
		return !TextUtils.isEmpty(mUserId) && mUserId.equalsIgnoreCase("0");
	}

	/**
	 * Once the mirrored count exceeds MAX_TRAIL_COUNT, logout clears the stored credentials, and
	 * isLogin turns false after the listener copies the cleared id.
	 */
	public boolean isTrailUserValid() {
		boolean result = true;
		if(mTrailCount > MAX_TRAIL_COUNT) {
			logout();
			result = false;
		}

		return result;
	}

	/**
	 * Writes the mirrored field plus one; mTrailCount changes only when the listener sees the
	 * commit, e.g. 3 stored, 4 committed, field then 4.
	 */
	public void PlusTrailCount() {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putInt(TRAIL_COUNT, mTrailCount + 1);
		editor.commit();
	}

	/**
	 * Stores the fixed value "2" rather than adding to the previous value.
	 */
	public void PlusVersionSend() {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString(VERSION_SEND, "2");
		editor.commit();
	}

	public boolean isLogin() {
		return !TextUtils.isEmpty(mUserId);
	}

	/**
	 * Putting null removes each key, so later reads return the null defaults; the trial count and
	 * version flag are kept, so a count already past the limit stays in effect.
	 */
	public void logout() {
		SharedPreferences.Editor spEditor = mPreferences.edit();
		spEditor.putString(USER_ID, null);
		spEditor.putString("token", null);
		spEditor.putString(Accounts.WEIBO_TOKEN, null);
		spEditor.putString(Accounts.WEIBO_SECRET, null);
		spEditor.commit();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		Integer index = sRelatedPreference.get(key);
		if (index == null) {
			// not one of the preferences mirrored in this class
			return;
		}
		switch(index) {
		case INDEX_PREF_USERID:
			mUserId = sharedPreferences.getString(USER_ID, null);
			break;
		case INDEX_PREF_TOKEN:
			mToken = sharedPreferences.getString("token", null);
			break;
		case INDEX_PREF_TRAIL:
			mTrailCount = sharedPreferences.getInt(TRAIL_COUNT, 0);
			break;
		case INDEX_PREF_VERSION:
			mVersion_send = sharedPreferences.getString(VERSION_SEND, null);
			case INDEX_PREF_SINATOKEN:
				mWeiboToken = sharedPreferences.getString(WEIBO_TOKEN, null);
				break;
			case INDEX_PREF_SINASECRET:
				mWeibosecret = sharedPreferences.getString(WEIBO_SECRET, null);
				break;
		default:
			break;
		}

	}

	/**
	 * Rejects an empty id or token, then upserts the accounts row keyed by login name: it inserts
	 * when no row matches and otherwise updates the lowest-_id match through its single-row URI.
	 * Only non-null fields are put, so an update leaves other columns unchanged. Token and id
	 * reach the preferences only after the database call returns, so a thrown provider error
	 * leaves them untouched.
	 */
	public void saveUserInfo(String sn, String id, String token, String name) {
		if(TextUtils.isEmpty(id) || TextUtils.isEmpty(token)) {
			throw new IllegalArgumentException();
		}

		ContentValues cv = new ContentValues();
		if (sn != null) {
			cv.put(LOGIN_NAME, sn);
		}
		if (name != null) {
			cv.put(NICK_NAME, name);
		}
		if(id != null) {
			cv.put(USER_ID, id);
		}

		ContentResolver contentResolver = mContext.getContentResolver();
		Cursor cr = null;
		try {
			String format = "%s=?";
			String sSelection = String.format(format, LOGIN_NAME);
			cr = contentResolver.query(CONTENT_URI, null, sSelection, new String[] { String.valueOf(sn) }, _ID);
			if (cr == null || !cr.moveToFirst()) {
				contentResolver.insert(CONTENT_URI, cv);
			} else {
				long rowId = cr.getLong(0);
				Uri rowUri = ContentUris.withAppendedId(CONTENT_URI, rowId);
				contentResolver.update(rowUri, cv, null, null);
			}
			// Nulling the reference after closing stops the finally block from closing the cursor
			// a second time.
			if (cr != null) {
				cr.close();
				cr = null;
			}
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putString("token", encodeToken(token));
			editor.putString(USER_ID, id);
			editor.commit();
		} finally {
			if (cr != null) {
				cr.close();
			}
		}

	}

	/**
	 * Only token and secret are checked; a null userid removes the stored id, leaving isLogin
	 * false.
	 */
	public void saveSinaUserInfo(String userid, String token, String secret) {
		if(TextUtils.isEmpty(token) || TextUtils.isEmpty(secret)) {
			throw new IllegalArgumentException();
		}

		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString(USER_ID, userid);
		editor.putString(Accounts.WEIBO_TOKEN, token);
		editor.putString(Accounts.WEIBO_SECRET, secret);
		editor.commit();
	}

}
