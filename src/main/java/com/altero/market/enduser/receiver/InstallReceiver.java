/*
 * Installs apks that were downloaded and recorded in the package table, and keeps those rows in
 * step with the system. A custom install action looks up the row from its content URI. If the app
 * holds INSTALL_PACKAGES, the apk is streamed into a PackageInstaller session whose callback
 * reports the outcome; otherwise the row is marked waiting and a notification leads to the system
 * installer. System package added, replaced and removed broadcasts, and boot completion, update
 * rows and notifications. handleInstallResult is the shared end point: it deletes the download and
 * writes the final state.
 */
package com.altero.market.enduser.receiver;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.FileUtils;
import android.text.TextUtils;
import android.util.Log;

import com.altero.market.enduser.MarketConstants;
import com.altero.market.enduser.provider.MarketPackageInfo;
import com.altero.market.enduser.provider.MarketPackageInfo.PackageState;
import com.altero.market.enduser.provider.PackageInfos;
import com.altero.market.enduser.ui.Notificator;
import com.altero.market.enduser.ui.NotifyProxyActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

/**
 * Implementing MarketConstants lets the custom ACTION_* values and other constants be used without
 * qualification.
 */
public class InstallReceiver extends BroadcastReceiver implements MarketConstants {

    private static final String LOG_TAG = "InstallReceiver";

    /**
     * handleInstallResult treats only this value as success. Any other code, including the 65534
     * and -1 passed below, takes its failure branch.
     */
    public static final int INSTALL_SUCCEEDED = 1;

    public static final int INSTALL_FAILED_ALREADY_EXISTS = 255;

    public static final int INSTALL_FAILED_INVALID_APK = 254;

    public static final int INSTALL_FAILED_INVALID_URI = 253;

    public static final int INSTALL_FAILED_INSUFFICIENT_STORAGE = 252;

    public static final int INSTALL_FAILED_DUPLICATE_PACKAGE = 251;

    public static final int INSTALL_FAILED_NO_SHARED_USER = 250;

    public static final int INSTALL_FAILED_UPDATE_INCOMPATIBLE = 249;

    public static final int INSTALL_FAILED_SHARED_USER_INCOMPATIBLE = 248;

    public static final int INSTALL_FAILED_MISSING_SHARED_LIBRARY = 247;

    public static final int INSTALL_FAILED_REPLACE_COULDNT_DELETE = 246;

    public static final int INSTALL_FAILED_DEXOPT = 245;

    public static final int INSTALL_FAILED_OLDER_SDK = 244;

    public static final int INSTALL_FAILED_CONFLICTING_PROVIDER = 243;

    public static final int INSTALL_FAILED_NEWER_SDK = 242;

    public static final int INSTALL_FAILED_TEST_ONLY = 241;

    public static final int INSTALL_FAILED_CPU_ABI_INCOMPATIBLE = 240;

    public static final int INSTALL_FAILED_MISSING_FEATURE = 239;

    public static final int INSTALL_PARSE_FAILED_NOT_APK = 156;

    public static final int INSTALL_PARSE_FAILED_BAD_MANIFEST = 155;

    public static final int INSTALL_PARSE_FAILED_UNEXPECTED_EXCEPTION = 154;

    public static final int INSTALL_PARSE_FAILED_NO_CERTIFICATES = 153;

    public static final int INSTALL_PARSE_FAILED_INCONSISTENT_CERTIFICATES = 152;

    public static final int INSTALL_PARSE_FAILED_CERTIFICATE_ENCODING = 151;

    public static final int INSTALL_PARSE_FAILED_BAD_PACKAGE_NAME = 150;

    public static final int INSTALL_PARSE_FAILED_BAD_SHARED_USER_ID = 149;

    public static final int INSTALL_PARSE_FAILED_MANIFEST_MALFORMED = 148;

    public static final int INSTALL_PARSE_FAILED_MANIFEST_EMPTY = 147;

    /**
     * The notifier is created lazily by whichever path first needs it and is reused for later
     * calls on the same receiver instance.
     */
    private Notificator mNotifier;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
         // After a reboot, the notification for installs still waiting on the user is rebuilt.
         if(Intent.ACTION_BOOT_COMPLETED.equals(action)){
            if (mNotifier == null) {
                mNotifier = new Notificator(context);
            }
            mNotifier.updateWaitInstallNotification();
        }

        // The intent's data must be the item URI of a package row; without it the receiver throws
        // before touching anything.
        if (ACTION_INSTALL_APK.equals(action)) {
            Uri data = intent.getData();
            if (data == null) {
                throw new IllegalArgumentException();
            }
            installPackage(context, data);
        }
        // installPackageBySystem starts an activity with this same action, not a broadcast, so
        // handling it here does not loop back into this receiver.
        if(ACTION_SYSINSTALL_APK.equals(action)){
            Uri data = intent.getData();
            if (data == null) {
                throw new IllegalArgumentException();
            }
            installPackageBySystem(context, data);
        }
        if(Intent.ACTION_PACKAGE_ADDED.equals(action)||Intent.ACTION_PACKAGE_REPLACED.equals(action)){
            // Package broadcasts carry "package:<name>", so the encoded scheme-specific part is
            // just the package name.
            String data = intent.getData().getEncodedSchemeSpecificPart();
            MarketPackageInfo mInfo = MarketPackageInfo.getInstallingPackageInfo(
                    context.getContentResolver(), data);
            // Only packages for which a record comes back are handled; installs of anything else
            // are ignored.
            if (mInfo != null) {
                if (mNotifier == null) {
                    mNotifier = new Notificator(context);
                }
                mNotifier.remove(mInfo.mPackageName);
                // The row's item URI is passed on so handleInstallResult updates exactly that row,
                // with no selection.
                Uri item = ContentUris.withAppendedId(PackageInfos.CONTENT_URI, mInfo.mId);
                handleInstallResult(context, INSTALL_SUCCEEDED, item, mInfo);
            }
        }
        // Every row with the removed package name is marked uninstalled. The selection goes to the
        // whole-table URI, because item URIs reject selections.
        if(Intent.ACTION_PACKAGE_REMOVED.equals(action)){
            String data = intent.getData().getEncodedSchemeSpecificPart();
            ContentValues cv = new ContentValues();
            cv.put(PackageInfos.UNINSTALL_TIME, System.currentTimeMillis());
            cv.put(PackageInfos.STATE, PackageState.UNINSTALLED.toString());
            String where = PackageInfos.PACKAGE_NAME + "=?";
            context.getContentResolver().update(PackageInfos.CONTENT_URI, cv, where,
                    new String[] { data });
        }
    }

    private void installPackage(Context context, Uri data) {
        try {
            // This throws SecurityException when neither the caller nor this app holds
            // INSTALL_PACKAGES, and catching it switches to the notification path.
            context.enforceCallingOrSelfPermission(Manifest.permission.INSTALL_PACKAGES, null);
            installPackageBySelf(context, data);
        } catch (SecurityException se) {
             sendInstallBySystemNotify(context, data);
        }
    }

    /**
     * An empty stored download path aborts with an exception. An archive that PackageManager
     * cannot parse goes straight to the failure result.
     */
    private void installPackageBySelf(Context context, Uri data) {
        MarketPackageInfo mInfo = MarketPackageInfo.getPackageInfo(context.getContentResolver(),
                data);

        if (TextUtils.isEmpty(mInfo.mDownloadPath)) {
            throw new NullPointerException();
        }
        String downPath = mInfo.mDownloadPath;
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = pm
                .getPackageArchiveInfo(downPath, 0);
        if(pi==null){
            handleInstallResult(context, 65534, data, mInfo);
        }
        else{
            // The name read from the archive replaces the stored one, so the session and the final
            // row update use the real package name.
            mInfo.mPackageName = pi.packageName;
            Uri packageURI = Uri.parse("file://" + mInfo.mDownloadPath);
            PackageInstallObserver observer = new PackageInstallObserver(context,data,mInfo);
            try{
                Log.i("install",packageURI.getPath());
                // When this returns normally, the result arrives later through the observer's
                // onFinished. An IOException from creating or writing the session is reported as a
                // failure right away.
                installPackage(context, pm, packageURI, observer, pi.packageName);
            }catch(IOException re){
                handleInstallResult(context, 65534, data, mInfo);
                Log.e("installPackageBySelf","Install package failed." ,re);
            }
        }
    }
    /**
     * Writes the apk into a PackageInstaller session and commits it; the observer hears how the
     * session ends.
     */
    private void installPackage(Context context, PackageManager pm, Uri packageURI,
            PackageInstallObserver observer, String packageName) throws IOException {
        PackageInstaller installer = pm.getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(packageName);
        int sessionId = installer.createSession(params);
        // The id is stored before the callback is registered, so onFinished can ignore events from
        // other sessions on the same installer.
        observer.mSessionId = sessionId;
        installer.registerSessionCallback(observer);
        PackageInstaller.Session session = installer.openSession(sessionId);
        try {
            InputStream in = new FileInputStream(packageURI.getPath());
            // A length of -1 tells the session the size is unknown; the entry is named after the
            // package.
            OutputStream out = session.openWrite(packageName, 0, -1);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // read returns -1 at end of file, so the loop copies 8 KiB at a time until the
                // whole apk is written.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                // fsync pushes the written bytes to storage, and the finally block closes both
                // streams before commit is called.
                session.fsync(out);
            } finally {
                out.close();
                in.close();
            }
            // This status intent has no action, so if it comes back to onReceive no branch
            // matches. The outcome is taken only from the session callback.
            Intent status = new Intent(context, InstallReceiver.class);
            // Using the session id as request code keeps the PendingIntents of concurrent sessions
            // distinct instead of merging them into one.
            session.commit(PendingIntent.getBroadcast(context, sessionId, status, 0).getIntentSender());
        } finally {
            // The session handle is closed whether or not commit was reached.
            session.close();
        }
    }

    /**
     * Both outcomes delete the downloaded file and clear DOWNLOAD_PATH, so a later retry needs a
     * fresh download. Success also records the install time, the installed label and the INSTALLED
     * state; anything else records INSTALL_FAILED.
     */
    private void handleInstallResult(Context context, int returnCode, Uri data,
            MarketPackageInfo mInfo) {
        if (mNotifier == null) {
            mNotifier = new Notificator(context);
        }
        if (INSTALL_SUCCEEDED == returnCode) {
            PackageManager pm = context.getPackageManager();
            // apk成功安装,删除下载文件,更新表中下载路径为空,安装的时间以及状态更新字段.
            new File(mInfo.mDownloadPath).delete();
            try {
                PackageInfo pi = pm.getPackageInfo(mInfo.mPackageName, 0);
                // 需要获取应用的名称;
                if (pi.applicationInfo != null) {

                    // nonLocalizedLabel is set when the manifest label is a literal string.
                    // Otherwise the label resource is looked up, and if both are null the stored
                    // app name is kept.
                    String appName = Objects.toString(pi.applicationInfo.nonLocalizedLabel, null);
                    if (appName == null) {
                        CharSequence label = pm.getText(mInfo.mPackageName, pi.applicationInfo.labelRes,
                                pi.applicationInfo);
                        appName = label == null ? null : label.toString();
                    }
                    if (appName != null) {
                        mInfo.mAppName = appName;
                    }
                }
                mNotifier.installComplete(mInfo.mPackageName, mInfo.mAppName);
                ContentValues cv = new ContentValues();
                cv.put(PackageInfos.DOWNLOAD_PATH, "");
                cv.put(PackageInfos.INSTALL_TIME, System.currentTimeMillis());
                cv.put(PackageInfos.STATE, PackageState.INSTALLED.toString());
                cv.put(PackageInfos.PACKAGE_NAME, mInfo.mPackageName);
                cv.put(PackageInfos.APP_NAME, mInfo.mAppName);
                cv.put(PackageInfos.VERSION_CODE, mInfo.mVersionCode);
                // The update goes to the item URI with no selection; MarketProvider would reject a
                // selection on that URI.
                context.getContentResolver().update(data, cv, null, null);
            } catch (NameNotFoundException e) {
                e.printStackTrace();
            }

        } else {
            new File(mInfo.mDownloadPath).delete();
            mNotifier.installFailed(mInfo.mPackageName, mInfo.mAppName);
            ContentValues cv = new ContentValues();
            cv.put(PackageInfos.DOWNLOAD_PATH, "");
            cv.put(PackageInfos.STATE, PackageState.INSTALL_FAILED.toString());
            Log.i("handleInstallResult",data.toString());
            context.getContentResolver().update(data, cv, null, null);
            Log.e(LOG_TAG, "Install package failed.");
        }
    }
    /**
     * After checking that the file parses as an apk, it hands the file URI with the apk MIME type
     * to NotifyProxyActivity. FLAG_ACTIVITY_NEW_TASK is needed because a receiver's Context is not
     * an activity.
     */
    private void installPackageBySystem(Context context, Uri data) {
        MarketPackageInfo mInfo = MarketPackageInfo.getPackageInfo(context.getContentResolver(),
                data);

        if (TextUtils.isEmpty(mInfo.mDownloadPath)) {
            throw new NullPointerException();
        }
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = pm
                .getPackageArchiveInfo(mInfo.mDownloadPath, 0);
        if(pi==null){
            handleInstallResult(context, -1, data, mInfo);
            return;
        }
        Intent install = new Intent(ACTION_SYSINSTALL_APK);
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri senddata = Uri.fromFile(new File(mInfo.mDownloadPath));
        install.setDataAndType(senddata,"application/vnd.android.package-archive");
        install.setClass(context, NotifyProxyActivity.class);
        context.startActivity(install);
    }
    /**
     * Unlike the other entry points, an empty download path here is reported as an install failure
     * instead of throwing. A valid archive's package name is saved with WAIT_INSTALL, so a later
     * PACKAGE_ADDED broadcast can find the row.
     */
    private void sendInstallBySystemNotify(Context context, Uri data) {
        MarketPackageInfo mInfo = MarketPackageInfo.getPackageInfo(context.getContentResolver(),
                data);

        if (TextUtils.isEmpty(mInfo.mDownloadPath)) {
               handleInstallResult(context, -1, data, mInfo);
               return;
        }
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = pm
                .getPackageArchiveInfo(mInfo.mDownloadPath,
                                        0);
        if (pi == null) {
            handleInstallResult(context, -1, data, mInfo);
        } else {
            ContentValues cv = new ContentValues();
            cv.put(PackageInfos.PACKAGE_NAME, pi.packageName);
            cv.put(PackageInfos.STATE, PackageState.WAIT_INSTALL.toString());
            context.getContentResolver().update(data, cv, null, null);
            if (mNotifier == null) {
                mNotifier = new Notificator(context);
            }
            mNotifier.systemInstall(mInfo.mPackageName,mInfo.mAppName, data);
        }

    }

    /**
     * Copies the apk at filePath into a file named TMP_FILE_NAME in the app's files directory and
     * returns it, or null if any step fails. Each call deletes and recreates that one file, so
     * only the latest copy exists.
     */
    public File createTempPackageFile(Context context, String filePath) {
        File tmpPackageFile = context.getFileStreamPath(TMP_FILE_NAME);
        if (tmpPackageFile == null) {
            Log.w("GkInstaller", "Failed to create temp file");
            return null;
        }
        else{
            if (tmpPackageFile.exists()) {
                tmpPackageFile.delete();
            }
            FileOutputStream fos;
            try {
                // Opening and closing the stream creates an empty file with the mode shown, and
                // the copy then fills it.
                fos = context.openFileOutput(
                        TMP_FILE_NAME, Context.MODE_WORLD_READABLE);
            }
            catch (FileNotFoundException e) {
                Log.e("GkInstaller", "Error opening file " + TMP_FILE_NAME);
                return null;
            }
            try{
                fos.close();
            } catch (IOException e) {
                Log.e("GkInstaller", "Error opening file " + TMP_FILE_NAME);
                return null;
            }
            File srcPackageFile = new File(filePath);
            // Make copy of the package file.
            if (!FileUtils.copyFile(srcPackageFile, tmpPackageFile)) {
                Log.w("GkInstaller", "Failed to make copy of file: "
                        + srcPackageFile);
                tmpPackageFile = null;
            }
            return tmpPackageFile;
        }
    }

    private static final String TMP_FILE_NAME = "tmpCopy.apk";

    /**
     * One observer belongs to one session: it holds the row URI and record for that install. It is
     * an inner class so it can call the receiver's handleInstallResult and share its notifier.
     */
    class PackageInstallObserver extends PackageInstaller.SessionCallback {

        private final Context mContext;
        private final Uri mData;
        private final MarketPackageInfo mInfo;
        /**
         * The id stays -1 until installPackage sets it, just before the observer is registered.
         */
        int mSessionId = -1;
        public PackageInstallObserver(Context context,Uri data,MarketPackageInfo mInfo){
            mContext = context;
            mData = data;
            this.mInfo = mInfo;
        }
        public void packageInstalled(String packageName, int returnCode) {
                handleInstallResult(mContext, returnCode, mData, mInfo);
        }

        @Override
        public void onFinished(int sessionId, boolean success) {
            // The callback sees events from every session on the installer, so only the matching
            // id is handled. Unregistering right away makes the result count only once.
            if (sessionId == mSessionId) {
                mContext.getPackageManager().getPackageInstaller().unregisterSessionCallback(this);
                // Only the success flag is available here, so every failed session is reported as
                // INSTALL_FAILED_INVALID_APK.
                packageInstalled(mInfo.mPackageName,
                        success ? INSTALL_SUCCEEDED : INSTALL_FAILED_INVALID_APK);
            }
        }

        /**
         * Creation, badging, activity and progress events are not needed, so these overrides do
         * nothing.
         */
        @Override
        public void onCreated(int sessionId) {
        }

        @Override
        public void onBadgingChanged(int sessionId) {
        }

        @Override
        public void onActiveChanged(int sessionId, boolean active) {
        }

        @Override
        public void onProgressChanged(int sessionId, float progress) {
        }

    }


}
