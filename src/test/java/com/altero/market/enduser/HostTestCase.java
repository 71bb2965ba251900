/*
 * Gives tests helpers to drive the app under Robolectric: opening and resuming activities,
 * clicking views, following started activities and services, and handing broadcasts to manifest
 * receivers directly. The main looper advances only when a helper calls idle, idleFor or waitFor,
 * so every action is followed by one of these before its effects are checked. Free storage is
 * registered before each test. State is read back from MarketPackageInfo rows, posted
 * notifications and MarketServer's request log.
 */
package com.altero.market.enduser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altero.market.enduser.downloader.DownloadService;
import com.altero.market.enduser.provider.MarketPackageInfo;
import com.altero.market.enduser.provider.MarketPackageInfo.PackageState;
import com.altero.market.enduser.ui.AppInfoActivity;
import com.altero.market.enduser.ui.DownloadActivity;
import com.altero.market.enduser.ui.PermissionActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;

import stub.MarketServer;

/** MarketTestCase plus the host's part of the detail and install jobs. */
public abstract class HostTestCase extends MarketTestCase implements MarketConstants {

    protected Application app;

    @Before
    public void setUpHost() {
        app = RuntimeEnvironment.getApplication();
        // Registers 100000 blocks each for total, free and available space on the files directory,
        // so any free-space check there passes.
        ShadowStatFs.registerStats(app.getFilesDir(), 100000, 100000, 100000); // free storage
    }

    /** Broadcasts with data reach manifest receivers through here (Robolectric skips them). */
    protected void deliver(Intent intent) {
        // Each matching receiver class is built fresh through its no-arg constructor and called
        // with the application. The looper then runs so that work the receiver posted also runs. A
        // class that cannot be built fails the test.
        for (ResolveInfo ri : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            try {
                ((BroadcastReceiver) Class.forName(ri.activityInfo.name).getDeclaredConstructor().newInstance())
                        .onReceive(app, intent);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    protected Intent lastBroadcast(String action) {
        // Reduces to the last match, so when one action was broadcast several times the newest
        // intent wins. Returns null if the action was never sent.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction()))
                .reduce((first, later) -> later).orElse(null);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // 300 ms of looper time lets delayed posts from the activity's start-up run before the
        // test inspects it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return activity;
    }

    protected static void resume(Activity activity) {
        ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().callActivityOnResume(activity);
        idle();
    }

    protected static AppInfoActivity openDetail(Intent intent) {
        AppInfoActivity detail = open(AppInfoActivity.class, intent);
        // Waits until the item has loaded and the list has rows, since the detail fills them only
        // after its request is answered.
        waitFor("detail", () -> detail.getApplicationItem() != null && detail.getListAdapter().getCount() > 0);
        return detail;
    }

    protected static AppInfoActivity openDetail(String pkg) {
        return openDetail(new Intent(Intent.ACTION_VIEW, Uri.parse("market://package/" + pkg)));
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected static Intent next(Activity activity) {
        // getNextStartedActivity consumes the intent it returns, so a second call yields the
        // following one, or null.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Install, OK on the permissions, the download screen, the service. */
    protected ServiceController<DownloadService> startDownload(AppInfoActivity detail) {
        click(detail, R.id.installbutton);
        PermissionActivity permissions = open(PermissionActivity.class, next(detail));
        click(permissions, R.id.okbutton);
        // Each step consumes the activity intent started by the previous one, so these steps must
        // run in this order.
        return startDownloadService(next(permissions));
    }

    protected ServiceController<DownloadService> startDownloadService(Intent downloadIntent) {
        Robolectric.buildActivity(DownloadActivity.class, downloadIntent).setup();
        // The receiver that turns DOWNLOAD_APK into a service start runs only through deliver. The
        // service intent it started is then used to create the service and start it with start id
        // 1.
        deliver(lastBroadcast(ACTION_DOWNLOAD_APK));
        return Robolectric.buildService(DownloadService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
    }

    protected MarketPackageInfo row(String pkg) {
        return MarketPackageInfo.getPackageInfo(app.getContentResolver(), null, pkg);
    }

    protected void waitState(String pkg, PackageState state) {
        // Reads the row twice so the check sees its current state. waitFor fails the test at its
        // deadline.
        waitFor(pkg + " " + state, () -> row(pkg) != null && row(pkg).mState == state);
    }

    protected Notification notification(String pkg) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(pkg.hashCode());
    }

    protected Intent tap(String pkg) {
        // The PendingIntent's saved intent is what a tap would fire. This throws
        // NullPointerException when the package has no notification.
        return shadowOf(notification(pkg).contentIntent).getSavedIntent();
    }

    protected static int requests(String prefix) {
        // Matches logged requests of the form "METHOD /path?query", so a prefix can pin the
        // method, the path and part of the query.
        return (int) MarketServer.requests().stream().filter(r -> r.startsWith(prefix)).count();
    }

    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        // Walks depth-first with a parent before its children, so texts come out in layout order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }
}
