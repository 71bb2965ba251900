/*
 * Exercises the download and install path end to end: from the detail screen through permissions,
 * DownloadActivity and DownloadService to the install broadcast. It covers the system-installer
 * and install-permission routes, login-gated downloads, failures, retry limits, redirects,
 * cancellation, reconnect, reboot and service restart. Most tests follow taps and the broadcasts
 * the app sends. Lower-level tests insert rows into the downloads table and run an ApkDownloadTask
 * directly. Outcomes are read from that table, the package row's state, notifications and the
 * server's request log.
 */
package com.altero.market.enduser.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.altero.market.enduser.HostTestCase;
import com.altero.market.enduser.R;
import com.altero.market.enduser.provider.Accounts;
import com.altero.market.enduser.provider.MarketPackageInfo.PackageState;
import com.altero.market.enduser.ui.AppInfoActivity;
import com.altero.market.enduser.ui.DownloadActivity;
import com.altero.market.enduser.ui.LoginActivity;
import com.altero.market.enduser.ui.NotifyProxyActivity;
import com.altero.market.enduser.ui.PermissionActivity;
import com.altero.market.enduser.ui.SigningActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import stub.MarketServer;

public class DownloadJobsTest extends HostTestCase {

    private static final String BLOCK_DROP = "com.lumen.blockdrop";

    private void network(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // up installs a connected Wi-Fi network as the active one. down sets none, which
        // NetworkHelpers reports as unavailable.
        shadowOf(cm).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private Cursor downloadRow(String pkg) {
        // Queries through the collection URI by package name. Returns the cursor moved to the
        // first match, or null when there is no row.
        Cursor c = app.getContentResolver().query(ApkDownloads.CONTENT_URI, null,
                ApkDownloads.PACKAGE_NAME + "=?", new String[] {pkg}, null);
        return c.moveToFirst() ? c : null;
    }

    private static String status(Cursor c) {
        // Returns the STATUS text, such as WAITING, RUNNING_PAUSED or COMPLETED, or null when
        // there is no row.
        return c == null ? null : c.getString(ApkDownloads.INDEX_STATUS);
    }

    @Test
    public void installListsPermissionsDownloadsThenSystemInstallerInstalls() {
        // Registering the permission with a label lets the permission screen show that label,
        // which the assertion then finds among the list's texts.
        PermissionInfo vibrate = new PermissionInfo(); // the platform's
        vibrate.name = "android.permission.VIBRATE";
        vibrate.nonLocalizedLabel = "control vibration";
        shadowOf(app.getPackageManager()).addPermissionInfo(vibrate);
        AppInfoActivity detail = openDetail(BLOCK_DROP);
        click(detail, R.id.installbutton);
        PermissionActivity permissions = open(PermissionActivity.class, next(detail));
        assertTrue(texts(permissions.findViewById(R.id.permission_list)).contains("control vibration"));
        click(permissions, R.id.okbutton);
        startDownloadService(next(permissions));
        waitFor("downloaded", () -> lastBroadcast(ACTION_INSTALL_APK) != null);

        deliver(lastBroadcast(ACTION_INSTALL_APK)); // no INSTALL_PACKAGES: wait for the system installer
        assertEquals(PackageState.WAIT_INSTALL, row(BLOCK_DROP).mState);
        assertEquals(ACTION_SYSINSTALL_APK, tap(BLOCK_DROP).getAction());

        // Resuming refreshes the detail so the install button now sends ACTION_SYSINSTALL_APK.
        // Delivering that broadcast starts NotifyProxyActivity, which passes the archive on as a
        // view intent.
        resume(detail);
        click(detail, R.id.installbutton);
        deliver(lastBroadcast(ACTION_SYSINSTALL_APK));
        Intent view = next(Robolectric.buildActivity(NotifyProxyActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get());
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The view intent carries the archive's path and the APK MIME type, which is what the
        // system installer answers.
        assertEquals("application/vnd.android.package-archive", view.getType());
        // the system installer's part
        shadowOf(app.getPackageManager()).installPackage(
                app.getPackageManager().getPackageArchiveInfo(view.getData().getPath(), 0));
        // PACKAGE_ADDED marks the row INSTALLED, and the app deletes the downloaded archive, as
        // the two checks below confirm.
        deliver(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + BLOCK_DROP)));
        assertEquals(PackageState.INSTALLED, row(BLOCK_DROP).mState);
        assertFalse(new File(view.getData().getPath()).exists());

        // "install complete" leads to the app's detail
        Intent shown = next(Robolectric.buildActivity(NotifyProxyActivity.class, tap(BLOCK_DROP)).setup().get());
        assertEquals(AppInfoActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals("market://package/" + BLOCK_DROP, shown.getDataString());
    }

    @Test
    public void withInstallPermissionASessionInstalls() {
        String pkg = "com.pebble.colorflow";
        startDownload(openDetail(pkg));
        waitFor("downloaded", () -> lastBroadcast(ACTION_INSTALL_APK) != null);
        // Granting INSTALL_PACKAGES before the install broadcast makes the app install through a
        // session instead of handing off to the system installer.
        shadowOf(app).grantPermissions(Manifest.permission.INSTALL_PACKAGES);
        // the host installs what the session commits (Robolectric's commit succeeds at once)
        String apk = row(pkg).mDownloadPath;
        shadowOf(app.getPackageManager()).installPackage(app.getPackageManager().getPackageArchiveInfo(apk, 0));
        deliver(lastBroadcast(ACTION_INSTALL_APK));
        waitState(pkg, PackageState.INSTALLED);
        assertEquals("Color Flow", row(pkg).mAppName); // its label, not its application class
        assertNotNull(notification(pkg));
        // No activity is started on this route, so no installer screen appears.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void systemInstallOfADamagedArchiveFailsWithoutTheInstaller() throws IOException {
        String pkg = "com.quill.wordladder";
        startDownload(openDetail(pkg));
        waitFor("downloaded", () -> lastBroadcast(ACTION_INSTALL_APK) != null);
        deliver(lastBroadcast(ACTION_INSTALL_APK)); // waits for the system installer
        Files.write(new File(row(pkg).mDownloadPath).toPath(), new byte[] {'P', 'K'}); // damaged since
        // Tapping the waiting notification starts the system install. With a damaged archive, the
        // row is marked INSTALL_FAILED at once and no installer is launched.
        deliver(tap(pkg));
        assertEquals(PackageState.INSTALL_FAILED, row(pkg).mState);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void checkGuidepostAsksForLoginThenDownloads() {
        String pkg = "com.nitro.roadrush";
        AppInfoActivity detail = openDetail(pkg);
        click(detail, R.id.installbutton);
        PermissionActivity permissions = open(PermissionActivity.class, next(detail));
        click(permissions, R.id.okbutton);
        // The first OK goes to LoginActivity instead of the download screen, because the check
        // step needs a signed-in account.
        assertEquals(LoginActivity.class.getName(), next(permissions).getComponent().getClassName());
        // SigningActivity with TYPE_LOGIN signs in from these extras on its own. The wait then
        // holds until Accounts reports a session.
        Robolectric.buildActivity(SigningActivity.class, new Intent(app, SigningActivity.class)
                .putExtra(SigningActivity.KEY_SIGNING_TYPE, SigningActivity.TYPE_LOGIN)
                .putExtra(SigningActivity.KEY_SIGNING_USER, "demo@example.com")
                .putExtra(SigningActivity.KEY_SIGNING_PASSWD, "secret1")).setup();
        waitFor("login", () -> Accounts.getInstance(app).isLogin());

        // A second OK, now signed in, goes on to the download screen, possibly after a delay,
        // which is why the test waits.
        click(permissions, R.id.okbutton);
        waitFor("download screen", () -> shadowOf(permissions).peekNextStartedActivity() != null);
        startDownloadService(next(permissions));
        waitState(pkg, PackageState.DOWNLOADED);
        String token = Accounts.getInstance(app).getToken();
        // Exactly one check request carrying the account's token shows that the check ran once,
        // and only after login.
        assertEquals(1, requests("GET /mk/sdk/oem/check?packageid=" + pkg + "&token=" + token));
    }

    @Test
    public void serverFailureEndsFailedWithItsNotification() {
        String pkg = "com.nitro.skyfighter";
        startDownload(openDetail(pkg));
        // This archive always answers with an error, so the task keeps pausing and retrying until
        // the row fails. More than one request shows at least one retry happened.
        waitState(pkg, PackageState.DOWNLOAD_FAILED);
        // A failed download's notification leads to the app's info through ACTION_NOTIFY_APPINFO.
        assertEquals(ACTION_NOTIFY_APPINFO, tap(pkg).getAction());
        assertTrue(requests("GET /mk/sdk/oem/apk/15.apk") > 1);
        assertNull(lastBroadcast(ACTION_INSTALL_APK));
    }

    /** A row as DownloadService.onStart writes it. */
    private Uri insertRow(String pkg, String url, int retry) {
        ContentValues values = new ContentValues();
        values.put(ApkDownloads.PACKAGE_NAME, pkg);
        values.put(ApkDownloads.URL, url);
        values.put(ApkDownloads.ORIGINAL_URI, "content://com.altero.market.enduser.contents/package/1");
        values.put(ApkDownloads.STATUS, "WAITING");
        // RETRY seeds the attempt count that the task raises on each failure and checks against
        // its limit.
        values.put(ApkDownloads.RETRY, retry);
        return app.getContentResolver().insert(ApkDownloads.CONTENT_URI, values);
    }

    /** One attempt by an ApkDownloadTask, on this thread. */
    private Cursor runTask(int appId, int retry) {
        // The name joins the app id and the retry count, for example "app15_3", so each call gets
        // its own row.
        String name = "app" + appId + "_" + retry;
        insertRow(name, MarketServer.BASE + "/mk/sdk/oem/apk/" + appId + ".apk", retry);
        // Calls run() instead of start(), so the row's final state is written before this method
        // returns. The empty map means no other tasks are known to this one.
        new ApkDownloadTask(app, new HashMap<String, ApkDownloadTask>(), ApkDownloads.readDownload(downloadRow(name))).run();
        return downloadRow(name);
    }

    @Test
    public void failedAttemptPausesUntilRetryCountPassesMaximum() throws IOException {
        Cursor paused = runTask(15, 3); // HTTP 500
        assertEquals("RUNNING_PAUSED", status(paused));
        // A failed attempt starting at RETRY 3 raises the count to 4 and pauses instead of
        // failing.
        assertEquals(4, paused.getInt(ApkDownloads.INDEX_RETRY));
        // Starting at 4, the same failure ends the row FAILED, so retries stop at this count.
        assertEquals("FAILED", status(runTask(15, 4)));
        Cursor cut = runTask(23, 0); // fewer bytes than its Content-Length
        assertEquals("RUNNING_PAUSED", status(cut));
        // A short body leaves the stored byte count below TOTAL_BYTES and the row paused for
        // another attempt.
        assertTrue(cut.getLong(ApkDownloads.INDEX_DOWNLOAD_BYTES) < cut.getLong(ApkDownloads.INDEX_TOTAL_BYTES));
        File apk = new File(app.getFilesDir(), "1.apk");
        Files.write(apk.toPath(), new byte[] {'P', 'K'}); // left by an attempt cut short
        Cursor done = runTask(1, 0);
        assertEquals("COMPLETED", status(done));
        // The complete download replaces the two leftover bytes, so the file's length equals
        // TOTAL_BYTES exactly instead of TOTAL_BYTES plus 2.
        assertEquals(done.getLong(ApkDownloads.INDEX_TOTAL_BYTES), apk.length());
    }

    @Test
    public void redirectsThatLeadNowhereEndTheAttempt() throws InterruptedException {
        for (String to : new String[] {"loop", "bad"}) { // to itself; to an address with a space
            insertRow(to, MarketServer.BASE + "/mk/sdk/oem/moved/" + to, 0);
            ApkDownloadTask task = new ApkDownloadTask(app, new HashMap<String, ApkDownloadTask>(),
                    ApkDownloads.readDownload(downloadRow(to)));
            // Runs on its own thread with a 20 s limit, so an endless redirect chain fails the
            // assertion instead of hanging the test. interrupt stops a task that is still running.
            task.start();
            task.join(20000);
            boolean ended = !task.isAlive();
            task.interrupt();
            assertTrue(to, ended);
            // Both redirect cases end paused, not failed, so a later attempt may try again.
            assertEquals("RUNNING_PAUSED", status(downloadRow(to)));
        }
        // The redirect whose target has a space is requested only once, so that attempt made no
        // further request.
        assertEquals(1, requests("GET /mk/sdk/oem/moved/bad"));
    }

    @Test
    public void cancelRunningDownloadRemovesItsFile() throws InterruptedException {
        String pkg = "com.soundgarden.radiowave";
        AppInfoActivity detail = openDetail(pkg);
        startDownload(detail);
        // without running the main looper the service sees no change until the network is gone
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                && notification(pkg) == null;) {
            Thread.sleep(20);
        }
        assertEquals(AppInfoActivity.class.getName(), tap(pkg).getComponent().getClassName()); // progress
        network(false); // the attempt under way ends and pauses
        waitFor("paused", () -> "RUNNING_PAUSED".equals(status(downloadRow(pkg))));
        // The path is taken from the row, so the later check follows the same file that cancelling
        // must remove.
        File partial = new File(downloadRow(pkg).getString(ApkDownloads.INDEX_DOWNLOAD_PATH));
        assertTrue(partial.exists());
        resume(detail);
        // Cancelling resets the package, deletes the row and the partial file, and clears the
        // notification, in whatever order the service handles them. The wait covers all four.
        click(detail, R.id.canceldownloadbutton);
        waitState(pkg, PackageState.NOT_INSTALL);
        waitFor("file removed", () -> !partial.exists() && downloadRow(pkg) == null && notification(pkg) == null);
        resume(detail);
        // After another resume, the detail offers install again.
        assertTrue(shown(detail, R.id.installbutton));
    }

    @Test
    public void reconnectTakesUpWaitingDownloadBootRepostsWaitInstall() {
        network(false);
        AppInfoActivity detail = openDetail(BLOCK_DROP);
        ServiceController<DownloadService> service = startDownload(detail);
        // Waits for the row to exist and for the service's "Download Service" thread to end. The
        // offline pass is then complete, and the assertion below confirms no archive request was
        // made.
        waitFor("offline pass", () -> downloadRow(BLOCK_DROP) != null && Thread.getAllStackTraces().keySet()
                .stream().noneMatch(t -> t.getName().equals("Download Service")));
        assertEquals(0, requests("GET /mk/sdk/oem/apk/1.apk"));

        network(true);
        // The connectivity broadcast makes the app start DownloadService again. That intent is fed
        // to the same controller as start id 2.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        waitFor("downloaded", () -> lastBroadcast(ACTION_INSTALL_APK) != null);
        deliver(lastBroadcast(ACTION_INSTALL_APK));

        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll(); // restart
        // A boot broadcast and a retry broadcast each start DownloadService. Afterwards, the
        // waiting package's notification is posted again with the system install action.
        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, ACTION_DOWNLOAD_RETRY}) {
            app.sendBroadcast(new Intent(action));
            idle();
            assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        }
        assertEquals(ACTION_SYSINSTALL_APK, tap(BLOCK_DROP).getAction());

        // J9: a download waiting to install is cancelled too
        File apk = new File(row(BLOCK_DROP).mDownloadPath);
        resume(detail);
        // Cancelling a waiting install changes the state before any looper run, and also removes
        // the archive and the notification.
        click(detail, R.id.cancelinstallbutton);
        assertEquals(PackageState.NOT_INSTALL, row(BLOCK_DROP).mState);
        assertFalse(apk.exists());
        assertNull(notification(BLOCK_DROP));
    }

    @Test
    public void requestedAgainStaysDownloadingAndARestartWithoutIntentTakesItUp() {
        network(false);
        String pkg = "com.lumen.sudokudaily";
        AppInfoActivity detail = openDetail(pkg);
        click(detail, R.id.installbutton);
        PermissionActivity permissions = open(PermissionActivity.class, next(detail));
        click(permissions, R.id.okbutton);
        Intent download = next(permissions);
        ServiceController<DownloadService> service = startDownloadService(download);
        Robolectric.buildActivity(DownloadActivity.class, download).setup(); // the same request again
        deliver(lastBroadcast(ACTION_DOWNLOAD_APK));
        // The repeated request reaches the running service as start id 2.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        waitFor("offline passes", () -> downloadRow(pkg) != null && Thread.getAllStackTraces().keySet()
                .stream().noneMatch(t -> t.getName().equals("Download Service")));
        // With no network, both passes leave the package DOWNLOADING and the row waiting.
        assertEquals(PackageState.DOWNLOADING, row(pkg).mState);

        service.destroy(); // the process is killed; the system restarts the sticky service
        network(true);
        DownloadService restarted = Robolectric.buildService(DownloadService.class).create().get();
        // A null intent with START_FLAG_RETRY is how the restarted service is called. It must find
        // the pending row in the table and finish the download once the network is back.
        restarted.onStartCommand(null, Service.START_FLAG_RETRY, 1);
        waitState(pkg, PackageState.DOWNLOADED);
    }

    @Test
    public void providerRowsByIdAndBySelection() {
        ContentResolver cr = app.getContentResolver();
        Uri a = insertRow("a", "u", 0);
        Uri b = insertRow("b", "u", 0);

        ContentValues bytes = new ContentValues(); // by row, as ApkDownloadTask, and narrowed further
        bytes.put(ApkDownloads.COLUMN_CURRENT_BYTES, 7);
        assertEquals(1, cr.update(a, bytes, null, null));
        // A row URI plus a selection that excludes its row updates nothing, because where joins
        // the two with AND.
        assertEquals(0, cr.update(a, bytes, ApkDownloads.PACKAGE_NAME + "=?", new String[] {"b"}));
        DownloadService.cancel(cr, "b"); // by selection
        assertEquals(7, downloadRow("a").getLong(ApkDownloads.INDEX_DOWNLOAD_BYTES));
        // Only b was cancelled: a keeps its 7 bytes and its WAITING status.
        assertEquals("WAITING", status(downloadRow("a")));
        assertEquals("CANCELED", status(downloadRow("b")));
        // The update by row URI notified that exact URI.
        assertTrue(shadowOf(cr).getNotifiedUris().stream().anyMatch(n -> n.uri.equals(a)));
        // Deleting by row URI removes only that row.
        assertEquals(1, cr.delete(b, null, null));
        assertNull(downloadRow("b"));
    }
}
