/*
 * Posts and clears status-bar notifications for APK downloads and installs, one slot per package.
 * The slot id is the package name's hash, so each new state for a package replaces the previous
 * one. updateDownlloadNotification reads the download table and routes each row by status to the
 * progress or failure notice. updateWaitInstallNotification posts a pending-install notice for
 * every package in WAIT_INSTALL. Taps go to AppInfoActivity, through NotifyProxyActivity, or out
 * as a broadcast, and remove cancels by the same id.
 */
package com.altero.market.enduser.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.Time;
import android.widget.RemoteViews;

import com.altero.market.enduser.MarketConstants;
import com.altero.market.enduser.R;
import com.altero.market.enduser.downloader.ApkDownloads;
import com.altero.market.enduser.provider.MarketPackageInfo;
import com.altero.market.enduser.provider.PackageInfos;

public class Notificator implements MarketConstants {

    /**
     * Obtained from the given context; that context also supplies strings and builds every
     * PendingIntent.
     */
    private final NotificationManager mNotificationMgr;
    private final Context mContext;

    public Notificator(Context context) {
        mContext = context;
        mNotificationMgr = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * 下载时通知栏显示
     */
    private void downloading(String packageName, String title, long currentBytes,
            long totalBytes) {
       
        // Shown as an ongoing notification, so the user cannot swipe it away while the download
        // runs.
        int notifyId = getNotifyId(packageName);

        Notification notify = new Notification();
        notify.icon = R.drawable.stat_download;
        notify.flags |= Notification.FLAG_ONGOING_EVENT;
        
        RemoteViews rview = new RemoteViews(PACKAGE_NAME,
                R.layout.status_bar_ongoing_event_progress_bar);
        rview.setTextViewText(R.id.title, title);
        // Progress max and current values are cast to int; the bar is indeterminate only when the
        // cast total equals -1.
        rview.setProgressBar(R.id.progress_bar,
                (int) totalBytes, (int)currentBytes ,
                (int)totalBytes == -1);
        rview.setTextViewText(R.id.progress_text, getDownloadingText(totalBytes,
                currentBytes));
        // The appIcon image is set only below Gingerbread.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            rview.setImageViewResource(R.id.appIcon, R.drawable.stat_download);
        }        
        notify.contentView = rview;
                               
        // The data URI differs for each package, so every package gets its own PendingIntent even
        // though the request code is always 0.
        Intent intent = new Intent(MarketConstants.ACTION_APP_INFO);
        Uri uri = Uri.parse("market://package/"+packageName);
        intent.setData(uri);
        intent.setClass(mContext, AppInfoActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
        notify.contentIntent = pIntent;
                        
        mNotificationMgr.notify(notifyId, notify);
        
    }

    /**
     * 下载失败时通知栏显示
     */
    private void failed(String packageName, String title) {
       
        // Unlike the progress notice, this one is not ongoing and can be dismissed.
        int id = getNotifyId(packageName);

        // 构造下载失败通知notification
        Notification notify = new Notification();
        notify.icon = android.R.drawable.stat_sys_warning;
        
        notify.when = System.currentTimeMillis();

        RemoteViews rv = new RemoteViews(PACKAGE_NAME,
                R.layout.status_bar_latest_event_content);
        rv.setTextViewText(R.id.title, title);       
        rv.setTextViewText(R.id.text, mContext.getString(R.string.statue_download_failed));
        Time time = new Time();
        time.set(notify.when);
        // 24-hour hours and minutes, e.g. a failure at 9:05 pm shows "21:05".
        String sTime = time.format("%H:%M");
        rv.setTextViewText(R.id.time, sTime);        
        rv.setImageViewResource(R.id.icon, android.R.drawable.stat_sys_warning);
        notify.contentView = rv;

        // 构造点击通知后的Intent
        Intent intent = new Intent(ACTION_NOTIFY_APPINFO);
        // Taps go through NotifyProxyActivity, which clears this notice and then opens the app or
        // its info page.
        Uri data = Uri.parse("market://package/"+packageName);
        intent.setData(data);
        intent.setClass(mContext, NotifyProxyActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
        notify.contentIntent = pendingIntent;
        // 提示通知         
        mNotificationMgr.notify(id, notify);
    }

    // 下载进度的百分比文本，总大小未知时为空
    private String getDownloadingText(long totalBytes, long currentBytes) {
        // Returns an empty string when totalBytes is zero or negative, which avoids dividing by
        // zero. Integer division truncates: 1023 of 2048 bytes gives 102300 / 2048 = 49, shown as
        // "49%".
        String s;
        if (totalBytes <= 0) {
            s = "";
        } else {
            long progress = currentBytes * 100 / totalBytes;
            s = progress + "%";
        }
        return s;
    }

    private int getNotifyId(String pkgName) {
        // The same package name always yields the same id, so notify replaces that package's
        // earlier notice and cancel removes it.
        return pkgName.hashCode();
    }

    public void installComplete(String packageName, String title) {
        int id = getNotifyId(packageName);
        // An empty or null title falls back to the package name.
        String s = TextUtils.isEmpty(title) ? packageName : title;
        
        // Dismissible completion notice; a tap goes through NotifyProxyActivity the same way the
        // failure notice does.
        Notification notify = new Notification();
        notify.icon = R.drawable.stat_sys_install_complete;
        
        notify.when = System.currentTimeMillis();

        RemoteViews rv = new RemoteViews(PACKAGE_NAME,
                R.layout.status_bar_latest_event_content);
        rv.setTextViewText(R.id.title, s);       
        rv.setTextViewText(R.id.text, mContext.getString(R.string.status_install_completed));
        Time time = new Time();
        time.set(notify.when);
        String sTime = time.format("%H:%M");
        rv.setTextViewText(R.id.time, sTime);
        rv.setImageViewResource(R.id.icon, R.drawable.stat_sys_install_complete);
        notify.contentView = rv;

        Intent intent = new Intent(ACTION_NOTIFY_APPINFO);
        Uri data = Uri.parse("market://package/"+packageName);
        intent.setData(data);
        intent.setClass(mContext, NotifyProxyActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
        notify.contentIntent = pendingIntent;

        mNotificationMgr.notify(id, notify);
    }

    public void installFailed(String packageName, String title) {
        int id = getNotifyId(packageName);
        // Same layout and tap target as installComplete, with the warning icon and the failed
        // text.
        String s = TextUtils.isEmpty(title) ? packageName : title;
        
        Notification notify = new Notification();
        notify.icon = android.R.drawable.stat_sys_warning;
        
        notify.when = System.currentTimeMillis();

        RemoteViews rv = new RemoteViews(PACKAGE_NAME,
                R.layout.status_bar_latest_event_content);
        rv.setTextViewText(R.id.title, s);       
        rv.setTextViewText(R.id.text, mContext.getString(R.string.status_install_failed));
        Time time = new Time();
        time.set(notify.when);
        String sTime = time.format("%H:%M");
        rv.setTextViewText(R.id.time, sTime);
        rv.setImageViewResource(R.id.icon, android.R.drawable.stat_sys_warning);
        notify.contentView = rv;

        Intent intent = new Intent(ACTION_NOTIFY_APPINFO);
        Uri data = Uri.parse("market://package/"+packageName);
        intent.setData(data);
        intent.setClass(mContext, NotifyProxyActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
        notify.contentIntent = pendingIntent;

        mNotificationMgr.notify(id, notify);
    }

    public void remove(String packageName) {
       
        // Cancels whichever notice currently holds this package's id: progress, failure or
        // install.
        int id = getNotifyId(packageName);
        mNotificationMgr.cancel(id);
    }

    /**
     * 显示系统安装通知
     */
    public void systemInstall(String packageName, String title, Uri data) {
        int id = getNotifyId(packageName);
        // Ongoing notice asking the user to install. Its data is the PackageInfos row URI built by
        // updateWaitInstallNotification.
        String s = TextUtils.isEmpty(title) ? packageName : title;

        // 构造待安装notification
        Notification notify = new Notification();
        notify.icon = R.drawable.stat_sys_install_complete;
        notify.flags |= Notification.FLAG_ONGOING_EVENT;
        notify.when = System.currentTimeMillis();

        RemoteViews rv = new RemoteViews(PACKAGE_NAME,
                R.layout.status_bar_latest_event_content);
        rv.setTextViewText(R.id.title, s);
        // 等待安装
        rv.setTextViewText(R.id.text, mContext.getString(R.string.status_wait_install));
        Time time = new Time();
        time.set(notify.when);
        String sTime = time.format("%H:%M");
        rv.setTextViewText(R.id.time, sTime);
        rv.setImageViewResource(R.id.icon, R.drawable.stat_sys_install_complete);
        notify.contentView = rv;

        // 构造点击通知后的Intent
        Intent intent = new Intent(ACTION_SYSINSTALL_APK, data);

        // A tap sends an ACTION_SYSINSTALL_APK broadcast carrying that row URI instead of starting
        // an activity.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
        notify.contentIntent = pendingIntent;
        // 提示通知        
        mNotificationMgr.notify(id, notify);
    }

    /**
     * 更新下载通知
    */
    public void updateDownlloadNotification() {
        // 从下载表获取数据展示
        ContentResolver contentResolver = mContext.getContentResolver();
        // The getString and getLong calls below read these columns by index 0 to 4, so their order
        // must match.
        String[] colunm = new String[] {
                ApkDownloads.PACKAGE_NAME,
                ApkDownloads.DESCRIPTION,
                ApkDownloads.STATUS,
                ApkDownloads.COLUMN_CURRENT_BYTES,
                ApkDownloads.COLUMN_TOTAL_BYTES
                };
        Cursor c = contentResolver.query(ApkDownloads.CONTENT_URI, colunm,
                null, null, ApkDownloads._ID);
        if (null != c) {
            // On an empty cursor moveToFirst leaves isAfterLast true, so the loop body never runs.
            c.moveToFirst();

            while (!c.isAfterLast()) {
                String sPackname = c.getString(0);
                String sTitle = c.getString(1);
                String sStatus = c.getString(2);
                long lCurbytes = c.getLong(3);
                long lTolbytes = c.getLong(4);
                
                sTitle =  TextUtils.isEmpty(sTitle) ? sPackname : sTitle;
                
                // Status is compared as a string against the enum's toString. Paused rows keep
                // their last posted progress, and rows with any other status are left untouched.
                if (TextUtils.equals(ApkDownloads.DOWNLOAD_STATUS.DOWNLOADING.toString(),
                        sStatus)) {
                    // 更新下载进度状态栏
                    downloading(sPackname, sTitle, lCurbytes, lTolbytes);
                } else if (TextUtils.equals(
                        ApkDownloads.DOWNLOAD_STATUS.RUNNING_PAUSED.toString(), sStatus)) {
                    // 暂停时不更新状态栏
                } else if (TextUtils.equals(ApkDownloads.DOWNLOAD_STATUS.FAILED.toString(),
                        sStatus)) {
                    // 更新下载失败状态栏
                    failed(sPackname, sTitle);
                } 
                c.moveToNext();
            }
            c.close();
        }       
    }

    /**
     * 更新下载安装通知
     */
    public void updateWaitInstallNotification() {
        ContentResolver cr = mContext.getContentResolver();
        String[] columns = new String[] {PackageInfos._ID,
                PackageInfos.PACKAGE_NAME,
                PackageInfos.APP_NAME, };
        // Selects rows whose STATE equals the WAIT_INSTALL string.
        String where = String.format("%s='%s'", PackageInfos.STATE,
                MarketPackageInfo.PackageState.WAIT_INSTALL.toString());

        Cursor cursor = cr.query(PackageInfos.CONTENT_URI, columns, where,
                null, PackageInfos._ID);

        if (null != cursor) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                long id = cursor.getLong(0);
                String packageName = cursor.getString(1);
                String appname = cursor.getString(2);

                // Appends the row id to the content URI, e.g. id 7 gives CONTENT_URI/7.
                Uri data = ContentUris.withAppendedId(
                        PackageInfos.CONTENT_URI, id);
                this.systemInstall(packageName, appname, data);
                cursor.moveToNext();
            }
            cursor.close();
        }
    }
}
