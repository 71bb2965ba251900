package com.altero.market.enduser.downloader;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

import com.altero.market.enduser.MarketConstants;
import com.altero.market.enduser.provider.MarketPackageInfo;
import com.altero.market.enduser.provider.PackageInfos;
import com.altero.market.enduser.ui.Notificator;
import com.altero.market.enduser.utils.NetworkHelpers;
import com.altero.market.enduser.utils.UIUtility;
import com.google.android.collect.Lists;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class DownloadService extends Service implements MarketConstants {

    /*
     * Variables used to control retry after a network error.
     */

    // Delay in milliseconds before we retry after a network error.
    private final static int RETRY_DELAY = 3 * 10 * 1000;

    /*
     * Debug and memory reporting variables
     */
    private static final String LOG_TAG = "DownloadService";
    
    /*
     * Variables used to maintain local state.
     */

    // A private copy of the list of downloads.
    private ArrayList<ApkDownloads> mDownloadList;
    /**
     * mDownloadList is read and changed only by the update thread, which keeps it in ascending _id
     * order.
     */
    private UpdateThread mUpdateThread;
    /**
     * mPendingUpdate and mUpdateThread are guarded by the service's own monitor.
     */
    private boolean mPendingUpdate;

    // the set of active ApkDownloadTasks.
    private HashMap<String, ApkDownloadTask> mDownloadTasks;
    private DownloadContentObserver mObserver;
    private Notificator mNotifier;

    /**
     * @see android.app.Service#onBind(Intent)
     */
    
    @Override
    public IBinder onBind(Intent i) {
        
        // The service is used only through startService(); binding always fails.
        throw new UnsupportedOperationException("Cannot bind to Market Download Service");
        
    }
    
    @Override
    public void onCreate() {
        
        super.onCreate();

        Log.v(LOG_TAG, "Service onCreate");
        
        mDownloadTasks = new HashMap<String, ApkDownloadTask>();
        mDownloadList = Lists.newArrayList();
        
        mNotifier = new Notificator(this);

        mObserver = new DownloadContentObserver();
        // Descendant notifications are included so changes to single-row URIs also trigger a pass.
        getContentResolver().registerContentObserver(ApkDownloads.CONTENT_URI, true, mObserver);

    }

    @Override
    public void onStart(Intent intent, int startId) {

        super.onStart(intent, startId);
        
        Log.v(LOG_TAG, "Service onStart");
        
        // A sticky restart after the process was killed brings no intent.
        Uri packageID = intent == null ? null : intent.getData();
        ContentResolver contentResolver = getContentResolver();
        String sOutputPath = null;
        
        Cursor c = null;
        
        if (packageID!=null){
            
            MarketPackageInfo packInfo = MarketPackageInfo.getPackageInfo(contentResolver, packageID);
            
            if (packInfo != null)
            {
                sOutputPath = intent.getStringExtra(KEY_OUTPUT_PATH);
                String selection = String.format("%s=?", "package_name");
                String[] selectionArgs = new String[] { packInfo.mPackageName };

                // check for duplicate download request. remove old download request if duplicate found
                
                c = contentResolver.query(ApkDownloads.CONTENT_URI,null,selection,selectionArgs,null);

                // Earlier rows for this package are deleted so only the new request remains. The
                // next pass then removes their local entry.
                if (c!=null && c.moveToFirst()){
                    
                    contentResolver.delete(ApkDownloads.CONTENT_URI, selection, selectionArgs);
                    
                }
               
                // The running task is canceled right away rather than waiting for the next pass.
                // addTask() replaces its map entry later.
                synchronized (mDownloadTasks) {
                    ApkDownloadTask download = mDownloadTasks.get(packInfo.mPackageName);

                    if (download != null) {
                        download.cancel();
                    }
                }
            }

            // When no package info exists the query above never ran, so there is no cursor to
            // close.
            if (packInfo == null) {
                return;
            }

            try{
                synchronized (mDownloadTasks) {
                    
                    ContentValues values = new ContentValues();
                    values.put("download_url", packInfo.mDownloadUrl);
                    values.put("package_name", packInfo.mPackageName);
                    values.put("description", packInfo.mAppName);
                    // removeCompleted() and deleteLocalDownload() write the final package state
                    // back through this URI.
                    values.put("original_uri", packageID.toString());
                    
                    if (sOutputPath!=null){
                        
                        values.put("dir", sOutputPath);
                        
                    }
                    
                    // WAITING rows are turned into DOWNLOADING, and given a task, by
                    // insertLocalDownload() once the network is available.
                    values.put("status",
                            ApkDownloads.DOWNLOAD_STATUS.WAITING.toString());

                    contentResolver.insert(ApkDownloads.CONTENT_URI, values);
                    
                    values.clear();
                    
                    // updating data base 
                    values.put("state",
                            MarketPackageInfo.PackageState.DOWNLOADING.toString());
                    
                    values.put("download_start_time",
                            System.currentTimeMillis());
                    
                    // From here the package info row holds an empty download_url; the URL is kept
                    // only in the download row.
                    values.put("download_url","");
                    
                    Uri packageInfoUri = ContentUris.withAppendedId(PackageInfos.CONTENT_URI, packInfo.mId);
                                     
                    contentResolver.update(packageInfoUri,values,null,null);
                    
                    if (c!=null){
                        
                        c.close();
                    }
                    
                    // The insert also notifies the observer; a second call only sets the pending
                    // flag again.
                    updateFromProvider();
                }
            }
            finally{
                if (c!=null){
                    c.close();
                }
            }
        } else {
            updateFromProvider();
        }
    }
    
    
                                
    @Override
    public void onDestroy() {
        // Unregistering stops new passes; a pass already running is not interrupted.
        getContentResolver().unregisterContentObserver(mObserver);
        Log.v(LOG_TAG, "Service onDestroy");
        super.onDestroy();
    }
    
    
    /**
     * Main thread for DownloadService
     *
     * While updates are pending, in a loop:
     * - Run an update pass which:
     *   - Syncs the local download list with the provider, starting an
     *     ApkDownloadTask for each download that is ready to run while the
     *     network is available, and cancelling tasks of removed downloads.
     *   - Updates notifications.
     *   - Moves finished, failed and canceled downloads out of the provider.
     * - When no update is pending, stops the service unless a download asked
     *   to keep it, and schedules a retry alarm if one is needed.
     */
    class UpdateThread extends Thread {
        public UpdateThread() {
            super("Download Service");
        }

        public void run() {
            // Background priority keeps provider syncing from competing with the UI thread.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            boolean keepService = false;
            // for each update pass, track how long to wait for the earliest
            // action needing to be run in the future
            long wakeUp = Long.MAX_VALUE;
            
            while (true) {
                synchronized (DownloadService.this) {
                    if (mUpdateThread != this) {
                        throw new IllegalStateException(
                                "multiple UpdateThreads in DownloadService");
                    }
                    // The flag is cleared under the same lock that updateFromProvider() sets it
                    // under. A change arriving during a pass therefore always gets one more pass.
                    // The thread exits only when nothing arrived since the last pass began.
                    if (!mPendingUpdate) {
                        // Cleared before returning so the next updateFromProvider() call starts a
                        // fresh thread instead of relying on this one.
                        mUpdateThread = null;
                        // nextAction() returns 0 for every row, so the service stops only when the
                        // last pass saw no download rows at all.
                        if (!keepService) {
                            stopSelf();
                        }
                        
                        // An alarm is set only when some download reported a positive delay;
                        // wakeUp then holds the smallest such delay.
                        if (wakeUp != Long.MAX_VALUE) {
                            AlarmManager am = (AlarmManager) DownloadService.this
                                    .getSystemService(Context.ALARM_SERVICE);
                            if (am == null) {
                                Log.e(LOG_TAG, "couldn't get alarm manager");
                            } else {
                                Log.v(LOG_TAG, "scheduling retry in " + wakeUp + "ms");
                                
                                Intent intent = new Intent(MarketConstants.ACTION_DOWNLOAD_RETRY);
                                
                                intent.setClassName(getPackageName(), DownloadReceiver.class
                                        .getName());
                                
                                // The alarm goes to DownloadReceiver at now + wakeUp. With request
                                // code 0 and FLAG_ONE_SHOT, the broadcast can be delivered once.
                                am.set(
                                        AlarmManager.RTC_WAKEUP,
                                        System.currentTimeMillis() + wakeUp,
                                        PendingIntent.getBroadcast(DownloadService.this, 0, intent,
                                                PendingIntent.FLAG_ONE_SHOT));
                            }
                        }
                        return;
                    }
                    mPendingUpdate = false;
                }

                boolean networkAvailable = NetworkHelpers.isNetworkAvailable(DownloadService.this);
                boolean networkRoaming = NetworkHelpers.isNetworkRoaming(DownloadService.this);
                long now = System.currentTimeMillis();

                Cursor cursor = getContentResolver().query(
                        ApkDownloads.CONTENT_URI, null, null, null,
                        "_id");

                if (cursor == null) {
                    return;
                }
                cursor.moveToFirst();

                int arrayPos = 0;
                
                keepService = false;
                wakeUp = Long.MAX_VALUE;
                
                boolean hasMoreRows = cursor.isAfterLast() == false;
                int idColumn = cursor.getColumnIndexOrThrow("_id");
                
                // Merge step: the cursor is ordered by _id and mDownloadList is kept in the same
                // ascending order, so one walk over both finds added, kept and removed downloads.
                // Both positions advance together on a match; a removal leaves arrayPos in place
                // because the list shifts down.
                while (hasMoreRows || arrayPos < mDownloadList.size()) {
                    // The provider is exhausted, so every remaining local entry is gone from it.
                    // arrayPos stays put because deleteLocalDownload() shifts the list.
                    if (!hasMoreRows) {
                        int id = mDownloadList.get(arrayPos).mId;
                        Log.v(LOG_TAG, "Array update: trimming " + id + " @ " + arrayPos);
                        deleteLocalDownload(arrayPos);
                        continue;
                    }
                    
                    int id = cursor.getInt(idColumn);
                    
                    if (arrayPos == mDownloadList.size()) {
                        insertLocalDownload(cursor, arrayPos, networkAvailable, networkRoaming, now);
                                                
                        Log.v(LOG_TAG, "Array update: appending " + id + " @ " + arrayPos);
                        
                        long next = nextAction(arrayPos, now);
                        
                        if (next == 0) {
                            keepService = true;
                        } else if (next > 0 && next < wakeUp) {
                            wakeUp = next;
                        }
                        arrayPos += 1;
                        cursor.moveToNext();
                        hasMoreRows = cursor.isAfterLast() == false;
                        continue;
                    }
                    int arrayId = mDownloadList.get(arrayPos).mId;
                    
                    // A local id smaller than the current provider id can no longer appear later
                    // in the ascending cursor, so that download was removed.
                    if (arrayId < id) {
                        Log.v(LOG_TAG, "Array update: removing " + arrayId + " @ " + arrayPos);
                        deleteLocalDownload(arrayPos);
                    } else if (arrayId == id) {
                        updateLocalDownload(cursor, arrayPos, networkAvailable, networkRoaming, now);
                        long next = nextAction(arrayPos, now);
                        if (next == 0) {
                            keepService = true;
                        } else if (next > 0 && next < wakeUp) {
                            wakeUp = next;
                        }
                        arrayPos += 1;
                        cursor.moveToNext();
                        hasMoreRows = cursor.isAfterLast() == false;
                    } else {
                        Log.v(LOG_TAG, "Array update: inserting " + id + " @ " + arrayPos);
                        insertLocalDownload(cursor, arrayPos, networkAvailable, networkRoaming, now);
                        long next = nextAction(arrayPos, now);
                        if (next == 0) {
                            keepService = true;
                        } else if (next > 0 && next < wakeUp) {
                            wakeUp = next;
                        }
                        arrayPos += 1;
                        cursor.moveToNext();
                        hasMoreRows = cursor.isAfterLast() == false;
                    }
                }
                
                cursor.close();
                
                // Notifications are refreshed before removeCompleted() so they still reflect rows
                // that are about to be deleted. Tasks write their final status under the same lock,
                // so no row turns finished between the two.
                synchronized (mDownloadTasks) {
                    mNotifier.updateDownlloadNotification();
                
                    // Deleting finished rows fires the observer and schedules another pass, which
                    // then drops the matching local entries.
                    removeCompleted();
                }
                
            }
        }
    }

    /**
     * Removes any completed, failed or canceled download and marks the
     * corresponding package info with the resulting state
     */
    private void removeCompleted() {
        
        String[] projection = new String[] {
                "_id",
                "status",
                "download_path",
                "original_uri",
                
        };

        // Column indexes used below follow this projection: 0 _id, 1 status, 2 download_path, 3
        // original_uri.
        Cursor c = getContentResolver().query(ApkDownloads.CONTENT_URI, projection,null,null,"_id");
        
        if (c != null) {
            // On an empty cursor isAfterLast() is true at once and the loop body never runs.
            c.moveToFirst();
            
            while (!c.isAfterLast()) {
                String status = c.getString(1);
                
                ContentValues values= new ContentValues();
                
                Uri downItem;
                
                // Status is stored as the enum name and compared case-insensitively.
                if (ApkDownloads.DOWNLOAD_STATUS.COMPLETED.toString().equalsIgnoreCase(status)) {
                    
                    values.put("download_pending_time",System.currentTimeMillis());
                    values.put("download_path", c.getString(2));
                    values.put("state", MarketPackageInfo.PackageState.DOWNLOADED.toString());
                
                    downItem = Uri.parse(c.getString(3));
                    getContentResolver().update(downItem, values, null, null);
                  
                    UIUtility.sendDownloadComplete(DownloadService.this,downItem);
                    
                    Uri apkItem = ContentUris.withAppendedId(ApkDownloads.CONTENT_URI, c.getLong(0));
                    
                    getContentResolver().delete(apkItem, null, null);

                }
                
                if (ApkDownloads.DOWNLOAD_STATUS.FAILED.toString().equalsIgnoreCase(status)){
                    
                    values.put("download_pending_time", 
                            System.currentTimeMillis());
                    
                    values.put("download_path", c.getString(2));
                    
                    values.put("state",
                            MarketPackageInfo.PackageState.DOWNLOAD_FAILED.toString());

                    downItem = Uri.parse(c.getString(3));
                    
                    getContentResolver().update(downItem, values, null, null);
                    
                    Uri apkItem = ContentUris.withAppendedId(ApkDownloads.CONTENT_URI, c.getLong(0));
                    
                    getContentResolver().delete(apkItem, null, null);

                }
                
                // Canceled downloads get no download_pending_time or download_path, only the
                // NOT_INSTALL state.
                if (ApkDownloads.DOWNLOAD_STATUS.CANCELED.toString().equalsIgnoreCase(status)){
                    
                    values.put("state",
                            MarketPackageInfo.PackageState.NOT_INSTALL.toString());
                   
                    downItem = Uri.parse(c.getString(3));
                    
                    getContentResolver().update(downItem, values, null, null);

                    Uri apkItem = ContentUris.withAppendedId(ApkDownloads.CONTENT_URI, c.getLong(0));
                    
                    getContentResolver().delete(apkItem, null, null);
                }
                
               c.moveToNext();
           }
           c.close();
          
        }
        
    }

    /**
     *  This updates the local list of downloads with the
     * information from the provider. 
     */
    private void updateFromProvider() {
        // Same monitor the update thread holds when deciding to exit. This call either finds the
        // thread still running, which will see the flag, or null, and then starts a new one.
        synchronized (this) {
            mPendingUpdate = true;
            if (mUpdateThread == null) {
                mUpdateThread = new UpdateThread();
                mUpdateThread.start();
            }
        }
    }

    
    /**
     * Returns the delay until the download at the given position needs to be
     * considered again; currently always 0, which keeps the service running.
     */
    private long nextAction(int arrayPos, long now) {
        
        ApkDownloads info = mDownloadList.get(arrayPos);
        
        if (info.mStatus == ApkDownloads.DOWNLOAD_STATUS.COMPLETED) {
        }
        
        if (info.mStatus == ApkDownloads.DOWNLOAD_STATUS.FAILED){
        }
        
        if (info.mStatus == ApkDownloads.DOWNLOAD_STATUS.CANCELED){
        }
        
        if (info.mStatus == ApkDownloads.DOWNLOAD_STATUS.RUNNING_PAUSED) {
        }
        return 0;
    }
    
    /**
     * deletes the download from the local list, with all the processing
     *
     * @return 1 if an unfinished download was canceled, 0 otherwise
     */
    private int deleteLocalDownload(int arrayPos) {
        
        int ret = 0;
        
        ApkDownloads info = mDownloadList.get(arrayPos);

        synchronized (mDownloadTasks) {
                
            // Only unfinished downloads are torn down: the task is canceled, the partial file
            // deleted, the package reset to NOT_INSTALL unless it was requested again and has a new
            // download row, and its notification removed. Completed and failed entries are just
            // dropped, because removeCompleted() has already recorded their state.
            if (ApkDownloads.DOWNLOAD_STATUS.COMPLETED != info.mStatus &&
                    ApkDownloads.DOWNLOAD_STATUS.FAILED != info.mStatus){
                
                info.mStatus = ApkDownloads.DOWNLOAD_STATUS.CANCELED;
                
                ApkDownloadTask curdown;
                
                curdown = mDownloadTasks.get(info.mPackageName);
                
                if (curdown != null) {
                    curdown.cancel();
                    mDownloadTasks.remove(info.mPackageName);
                    Log.i(LOG_TAG, "cancel task");
                }
                
                if (info.mOutputPath != null){
                    new File(info.mOutputPath).delete();
                }
                
                ContentValues values = new ContentValues();
                values.put("state",
                        MarketPackageInfo.PackageState.NOT_INSTALL.toString());

                Uri downItem = Uri.parse(info.mOriginalUri);
            
                Cursor again = getContentResolver().query(ApkDownloads.CONTENT_URI, null,
                        "original_uri=?", new String[] { info.mOriginalUri }, null);
                if (again == null || again.getCount() == 0) {
                    getContentResolver().update(downItem, values, null, null);
                }
                if (again != null) {
                    again.close();
                }

                ret = 1;
                
                mNotifier.remove(info.mPackageName);
            }
        }

        // Removed last, so the caller's arrayPos now points at the following entry.
        mDownloadList.remove(arrayPos);
        
        return ret;
    }
    
    
    /** 
     * Inserts an update for a given downloaded file from the content provider into the local list. 
     */
    private void insertLocalDownload(
            Cursor cursor,
            int arrayPos,
            boolean networkAvailable,
            boolean networkRoaming,
            long now){
     
        ApkDownloads info = ApkDownloads.readDownload(cursor);
        
        mDownloadList.add(arrayPos, info);
        
        // Without network the entry is only recorded and no task is started here.
        if (networkAvailable) {
            synchronized (mDownloadTasks) {
                
                if (info.mStatus != ApkDownloads.DOWNLOAD_STATUS.COMPLETED &&
                        info.mStatus != ApkDownloads.DOWNLOAD_STATUS.FAILED &&
                        info.mStatus != ApkDownloads.DOWNLOAD_STATUS.CANCELED &&
                        info.mStatus != ApkDownloads.DOWNLOAD_STATUS.RUNNING_PAUSED) {
                    
                    // Any other runnable status, such as WAITING, is promoted to DOWNLOADING and
                    // written back with content_uri emptied. That write triggers another pass,
                    // where the entry matches and is left alone.
                    if (ApkDownloads.DOWNLOAD_STATUS.DOWNLOADING != info.mStatus) {
                        
                        info.mStatus = ApkDownloads.DOWNLOAD_STATUS.DOWNLOADING;
                        
                        info.mContentUri = "";
                        
                        ContentValues values = new ContentValues();
                        values.put("status", info.mStatus.toString());
                        values.put("content_uri", info.mContentUri);
                        
                        Uri uri = ContentUris.withAppendedId(ApkDownloads.CONTENT_URI, info.mId);
                        
                        getContentResolver().update(uri, values, null, null);
                        
                    }
                    
                    addTask(info);
                }
            }
        }
    }
    
    /**
     * Updates a given info in the local list. We know that the download is up to date with
     * the database. We may get the same id more than once, and we need to update the data
     * incrementally.
     */
    private void updateLocalDownload(
            Cursor cursor,
            int arrayPos,
            boolean networkAvailable,
            boolean networkRoaming,
            long now) {
        ApkDownloads info = mDownloadList.get(arrayPos);
        
        /*
         * Check to see if requested new state: if waiting for something to happen
         * and it has, then update if the network is available.
         */
        synchronized (mDownloadTasks) {

            // Only a paused download, or one recorded while there was no network, is taken up
            // here; other status changes in the provider are not copied into the local entry.
            if (networkAvailable &&
                    (ApkDownloads.DOWNLOAD_STATUS.RUNNING_PAUSED == info.mStatus
                    || ApkDownloads.DOWNLOAD_STATUS.WAITING == info.mStatus)) {
                
                info.mStatus = ApkDownloads.DOWNLOAD_STATUS.DOWNLOADING;
                
                info.mContentUri = "";
                
                info.mRetry = cursor.getInt(ApkDownloads.INDEX_RETRY);
                
                ContentValues values = new ContentValues();
                values.put("status", info.mStatus.toString());
                
                values.put("content_uri",info.mContentUri);
                
                Uri uri = ContentUris.withAppendedId(ApkDownloads.CONTENT_URI, info.mId);
                
                getContentResolver().update(uri, values, null, null);
                
                addTask(info);
            }
        }
    }

    
    /**
     * Helper function to manage the ApkDownloadTasks
     */
    private void addTask(ApkDownloads info) {
        
        // Callers hold the mDownloadTasks lock. There is at most one task per package name: an
        // existing one is canceled before being replaced.
        ApkDownloadTask curDown = mDownloadTasks.get(info.mPackageName);
        if (curDown != null) {
            curDown.cancel();
        }
        ApkDownloadTask task = new ApkDownloadTask(this, mDownloadTasks, info);
        mDownloadTasks.put(info.mPackageName, task);
        task.start();
    }

    /**
     * Cancels the download
     *
     * @param contentResolver the content resolver to manage the request
     * @param packageName the package whose download is canceled
     */
    public static void cancel(ContentResolver contentResolver, String packageName) {
        // Only the provider row changes here. A running service sees it through its observer:
        // removeCompleted() resets the package and deletes the row, then the next pass cancels the
        // task.
        ContentValues values = new ContentValues();
        
        values.put("status", ApkDownloads.DOWNLOAD_STATUS.CANCELED.toString());
        
        String sQuery = String.format("%s=?", "package_name");
        
        contentResolver.update(ApkDownloads.CONTENT_URI, values, sQuery, new String[] { packageName });
    }
    
    /**
     * Observer to get notified when the downloads data changes
     */
    private class DownloadContentObserver extends ContentObserver {
        
        public DownloadContentObserver() {
            
            // The Handler binds to the creating thread, so onChange() runs on the service's main
            // thread.
            super(new Handler());
            
        }
        
        @Override
        public void onChange(boolean selfChange) {
            Log.v(LOG_TAG, "Service ContentObserver received notification");
            updateFromProvider();
        }
        
    }
    

}
