/*
 * Tests what the app shows when requests fail: an install check that cannot reach the server, one
 * that the server refuses, and a list page that fails and is then retried. network(false) works
 * through JVM-wide proxy properties, which AndroidHttpClient picks up because it builds its client
 * with useSystemProperties. The network is switched back on before each retry and after every
 * test. permissionScreen builds the install permission screen from Road Rush's parsed detail saved
 * into an intent.
 */
package com.altero.market.enduser.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.altero.market.enduser.MarketTestCase;
import com.altero.market.enduser.R;
import com.altero.market.enduser.data.DataRequestHandler;
import com.altero.market.enduser.data.IImportantData;
import com.altero.market.enduser.data.xml.XMLType;
import com.altero.market.enduser.provider.Accounts;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.MarketServer;

/** The network is cut by sending http through a proxy address nothing listens on. */
public class NetworkErrorTest extends MarketTestCase {

    private static void network(boolean up) {
        if (up) {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        } else {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", "9");
        }
    }

    @After
    public void networkUp() {
        network(true);
    }

    /** The showing network error dialog (dialog 40), or null; the request dialog 2 is a ProgressDialog. */
    private static AlertDialog errorDialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog extends AlertDialog, so the latest dialog can be the request's progress
        // dialog, and that one is skipped here.
        return d != null && d.isShowing() && !(d instanceof ProgressDialog) ? d : null;
    }

    private static long checks() {
        // The request log holds "METHOD /path?query" strings, so this counts only the CHECK
        // requests that reached the server; a request cut off by the proxy is never logged.
        return MarketServer.requests().stream().filter(r -> r.startsWith("GET /mk/sdk/oem/check?")).count();
    }

    /** Road Rush's permission screen, as the detail's Install button starts it. */
    private static PermissionActivity permissionScreen(Context app) {
        UIDataStore store = new UIDataStore();
        ((IImportantData) DataRequestHandler.getInstance(app).getXmlData(
                "http://market.vendor.example/mk/sdk/oem/soft?packageid=com.nitro.roadrush&oem=11111",
                1, XMLType.APP_INFO, null)).putImportantData(store);
        Intent intent = new Intent(app, PermissionActivity.class);
        store.saveToIntent(intent);
        intent.putExtra(UIConstants.KEY_INSTALL_TYPE, UIConstants.INSTALL_TYPE.install);
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();
        // Running the main-looper tasks that fall due within one second lets the screen's posted
        // start-up work finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    @Test
    public void installCheckFailureShowsErrorDialogWithRetryAndCancel() {
        Context app = RuntimeEnvironment.getApplication();
        // signed in with a token the server never issued: the CHECK request is refused
        Accounts.getInstance(app).saveUserInfo("demo@example.com", "1001", "stale", "demo");
        PermissionActivity offline = permissionScreen(app);
        // The screen is built while the network is up, so its data is complete before the check
        // request is cut off.
        network(false);
        offline.findViewById(R.id.okbutton).performClick();
        waitFor("no connection dialog", () -> errorDialog() != null);
        AlertDialog dialog = errorDialog();
        assertEquals(offline.getString(R.string.title_attention), shadowOf(dialog).getTitle().toString());
        assertEquals(offline.getString(R.string.error_msg_network), shadowOf(dialog).getMessage().toString());

        network(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Exactly one CHECK is logged because the first try never got past the proxy. The server
        // then refuses the stale token, and the same dialog object comes back.
        waitFor("check sent again", () -> checks() == 1 && errorDialog() == dialog);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button finishes the screen once the main looper has run the posted work.
        assertTrue(offline.isFinishing());

        // Robolectric prepares a managed dialog only when it first creates it, so the server's
        // answer is read on a fresh screen.
        PermissionActivity refused = permissionScreen(app);
        refused.findViewById(R.id.okbutton).performClick();
        // A dialog that differs from the first one marks the answer from the server.
        waitFor("server message", () -> errorDialog() != null && errorDialog() != dialog);
        assertEquals(refused.getString(R.string.title_error), shadowOf(errorDialog()).getTitle().toString());
        // The server's 401 msg text comes first; the sentence after it is added by the app.
        assertEquals("Please log in with a market account first Please try again later.",
                shadowOf(errorDialog()).getMessage().toString());
    }

    @Test
    public void failedPageShowsRetryRowThatLoadsAgain() {
        network(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        ListItemAdapter adapter = (ListItemAdapter) list.getAdapter();
        View row = adapter.getView(0, null, list);
        // With the proxy set the first page fails, and the row at position 0 becomes the retry
        // row.
        waitFor("error footer", () -> row.findViewById(R.id.error_footer).getVisibility() == View.VISIBLE);

        network(true);
        row.findViewById(R.id.retrybutton).performClick();
        // Ten rows are one full page from the server.
        waitFor("first page", () -> adapter.mAppList.size() == 10);
    }
}
