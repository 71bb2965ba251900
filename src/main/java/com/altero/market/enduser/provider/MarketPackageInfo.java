/*
 * Describes one app package as a row read through PackageInfos.CONTENT_URI and turns that row into
 * an object. Each lookup queries with no projection, takes the first row in _id order and copies
 * its columns by fixed position into the private constructor, closing the cursor on every path.
 * The INDEX_ constants fix those positions, so they must match the column order of the table
 * behind that URI. A null cursor or no matching row yields null rather than an exception.
 */
package com.altero.market.enduser.provider;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

public class MarketPackageInfo implements BaseColumns {
    /**
     * Column positions within a full row; each lookup reads the cursor strictly by these numbers,
     * not by column name.
     */
    private static final int INDEX_ID = 0;
    private static final int INDEX_USER_ID = 1;
    private static final int INDEX_PACKAGE_NAME = 2;
    private static final int INDEX_APP_NAME = 3;
    private static final int INDEX_VERSION_CODE = 4;
    private static final int INDEX_DOWNLOAD_URL = 5;
    private static final int INDEX_DOWNLOAD_PATH = 6;
    private static final int INDEX_STATE = 7;
    private static final int INDEX_DOWNLOAD_START_TIME = 8;
    private static final int INDEX_DOWNLOAD_PENDING_TIME = 9;
    private static final int INDEX_INSTALL_TIME = 10;
    private static final int INDEX_UNINSTALL_TIME = 11;
    private static final int INDEX_RATING = 12;
    private static final int INDEX_RATING_SENT = 13;
    private static final int INDEX_COMMENT = 14;
    private static final int INDEX_COMMENT_SENT = 15;

    /**
     * Column names in INDEX_ order, with _id at position 0.
     */
    private static final String[] sColumnsAll = new String[] {
    	_ID,
    	"user_id",
        "package_name",
        "app_name",
        "version_code",
        "download_url",
        "download_path",
        "state",
        "download_start_time",
        "download_pending_time",
        "install_time",
        "uninstall_time",
        "rating",
        "rating_sent",
        "comment",
        "comment_sent"
    };

    /**
     * The state column holds a constant's name as text; PackageState.valueOf throws
     * IllegalArgumentException for a name not listed here and NullPointerException for a null
     * value.
     */
    public static enum PackageState {
        UNKNOW,
        NOT_INSTALL,
        DOWNLOADING,
        DOWNLOAD_FAILED,
        DOWNLOADED,
        WAIT_INSTALL,
        INSTALLED,
        INSTALL_FAILED,
        UNINSTALLED
    }
    
    /**
     * Public fields copied from one row; only mUserId is final, and nothing in this class writes
     * changes to these fields back to the table.
     */
    public int mId;
    public final String mUserId;
    public String mPackageName;
    public String mAppName;
    public int mVersionCode;
    public String mDownloadUrl;
    public String mDownloadPath;
    public PackageState mState;
    public long mDownloadStartTime;
    public long mDownloadPendingTime;
    public long mInstallTime;
    public long mUninstallTime;
    public int mRating;
    public boolean mSentRating;
    public String mComment;
    public boolean mSentComment;

    /**
     * The two sent flags arrive as integers, and any nonzero value becomes true, so 0 maps to
     * false while 1 or 2 map to true.
     */
    private MarketPackageInfo(int id, String user_id, String package_Name, String app_Name,
            int version_Code, String download_url, String download_path, PackageState state,
            long download_start_time, long download_pending_time, long install_time,
            long uninstall_time, int rating, int rating_sent, String comment, int comment_sent) {

        mId = id;
        mUserId = user_id;
        mPackageName = package_Name;
        mAppName = app_Name;
        mVersionCode = version_Code;
        mDownloadUrl = download_url;
        mDownloadPath = download_path;
        mState = state;
        mDownloadStartTime = download_start_time;
        mDownloadPendingTime = download_pending_time;
        mInstallTime = install_time;
        mUninstallTime = uninstall_time;
        mRating = rating;
        mSentRating = rating_sent != 0;
        mComment = comment;
        mSentComment = comment_sent != 0;
    }

    /**
     * Matches on package name alone, whatever the user_id; with several matches the lowest _id
     * wins because _id is the sort order. String.valueOf turns a null name into the text "null",
     * so a null argument matches only a row storing that text.
     */
    public static MarketPackageInfo getInstallingPackageInfo(ContentResolver contentResolver, String packageName) {
        Cursor cr = null;
        
        String format = "%s=?";
        String sSelection = String.format(format, "package_name");
        String[] sSelectionArgs = new String[] { String.valueOf(packageName) };
        
        try {
            cr = contentResolver.query(PackageInfos.CONTENT_URI, null, sSelection, sSelectionArgs, _ID);
            if (cr == null  || !cr.moveToFirst()) {
                return null;
            }

            return new MarketPackageInfo(cr.getInt(INDEX_ID), cr.getString(INDEX_USER_ID),
            		cr.getString(INDEX_PACKAGE_NAME), cr.getString(INDEX_APP_NAME), cr.getInt(INDEX_VERSION_CODE), cr.getString(INDEX_DOWNLOAD_URL),
                    cr.getString(INDEX_DOWNLOAD_PATH), PackageState.valueOf(cr.getString(INDEX_STATE)), cr.getLong(INDEX_DOWNLOAD_START_TIME),
                    cr.getLong(INDEX_DOWNLOAD_PENDING_TIME), cr.getLong(INDEX_INSTALL_TIME), cr.getLong(INDEX_UNINSTALL_TIME), cr.getInt(INDEX_RATING), cr.getInt(INDEX_RATING_SENT),
                    cr.getString(INDEX_COMMENT), cr.getInt(INDEX_COMMENT_SENT));
        } finally {
            if(cr != null) {
                cr.close();
            }
        }
    }

    /**
     * Queries the given URI exactly as passed, with no selection, so the URI alone decides which
     * rows are searched; the first row by _id is returned.
     */
    public static MarketPackageInfo getPackageInfo(ContentResolver contentResolver,
            Uri packageID) {
        Cursor cr = null;
        try {
            cr = contentResolver.query(packageID, null, null, null, _ID);
            if (cr == null  || !cr.moveToFirst()) {
                return null;
            }

            return new MarketPackageInfo(cr.getInt(INDEX_ID), cr.getString(INDEX_USER_ID),
            		cr.getString(INDEX_PACKAGE_NAME), cr.getString(INDEX_APP_NAME), cr.getInt(INDEX_VERSION_CODE), cr.getString(INDEX_DOWNLOAD_URL),
                    cr.getString(INDEX_DOWNLOAD_PATH), PackageState.valueOf(cr.getString(INDEX_STATE)), cr.getLong(INDEX_DOWNLOAD_START_TIME),
                    cr.getLong(INDEX_DOWNLOAD_PENDING_TIME), cr.getLong(INDEX_INSTALL_TIME), cr.getLong(INDEX_UNINSTALL_TIME), cr.getInt(INDEX_RATING), cr.getInt(INDEX_RATING_SENT),
                    cr.getString(INDEX_COMMENT), cr.getInt(INDEX_COMMENT_SENT));
        } finally {
            if(cr != null) {
                cr.close();
            }
        }
    }
    
    /**
     * Builds the filter from whichever arguments are non-null, and returns null before any query
     * when both are null. Both given yields package_name=? AND user_id=?; for example package "p"
     * and user "7" pass arguments {"p", "7"}, in the same order as the placeholders.
     */
    public static MarketPackageInfo getPackageInfo(ContentResolver contentResolver, String user_Id, String packageName) {

    	if((user_Id == null) && (packageName == null)) return null;
    	
        Cursor cr = null;
        
        String sSelection= null;
        String[] sSelectionArgs = null;
        String format = "%s=? AND %s=?";
        if((user_Id != null) && (packageName != null)) {
        	sSelection = String.format(format, "package_name", "user_id");
        	sSelectionArgs = new String[] { packageName, user_Id };
        }
        
        // Reset for the single-column cases; neither following branch runs when both arguments
        // were given, so the two-column filter stays in place.
        format = "%s=?";
        if((user_Id != null) && (packageName == null)) {
        	sSelection = String.format(format, "user_id");
        	sSelectionArgs = new String[] { user_Id };
        }
        
        if((user_Id == null) && (packageName != null)) {
        	sSelection = String.format(format, "package_name");
        	sSelectionArgs = new String[] { packageName };
        }
        
        try {
            cr = contentResolver.query(PackageInfos.CONTENT_URI, null, sSelection, sSelectionArgs, _ID);
            if (cr == null  || !cr.moveToFirst()) {
                return null;
            }

            return new MarketPackageInfo(cr.getInt(INDEX_ID), cr.getString(INDEX_USER_ID),
            		cr.getString(INDEX_PACKAGE_NAME), cr.getString(INDEX_APP_NAME), cr.getInt(INDEX_VERSION_CODE), cr.getString(INDEX_DOWNLOAD_URL),
                    cr.getString(INDEX_DOWNLOAD_PATH), PackageState.valueOf(cr.getString(INDEX_STATE)), cr.getLong(INDEX_DOWNLOAD_START_TIME),
                    cr.getLong(INDEX_DOWNLOAD_PENDING_TIME), cr.getLong(INDEX_INSTALL_TIME), cr.getLong(INDEX_UNINSTALL_TIME), cr.getInt(INDEX_RATING), cr.getInt(INDEX_RATING_SENT),
                    cr.getString(INDEX_COMMENT), cr.getInt(INDEX_COMMENT_SENT));
        } finally {
            if(cr != null) {
                cr.close();
            }
        }
    }
}
