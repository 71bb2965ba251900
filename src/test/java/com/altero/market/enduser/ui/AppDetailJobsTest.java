/*
 * Robolectric tests of the app detail screen and the rows it shows. The tests cover opening a
 * detail from the home list, the header and list texts, the size text format, the download
 * progress row, and the flags stored in the PackageInfos provider. They also cover the
 * retry/cancel error dialog, the launch and update buttons that follow the installed version, the
 * uninstall flow, and the offer to update the market itself. The tests act as the host in two
 * ways: they register packages with the shadow package manager and they deliver package
 * broadcasts. They then read the outcome back through HostTestCase helpers and the PackageInfos
 * rows.
 */
package com.altero.market.enduser.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.altero.market.enduser.HostTestCase;
import com.altero.market.enduser.R;
import com.altero.market.enduser.data.AppDetailItem;
import com.altero.market.enduser.data.ProcessedItem;
import com.altero.market.enduser.provider.MarketPackageInfo.PackageState;
import com.altero.market.enduser.provider.PackageInfos;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.xml.sax.helpers.AttributesImpl;

public class AppDetailJobsTest extends HostTestCase {

    /**
     * Package present in the MarketServer catalog, used by the install, launch and uninstall
     * tests.
     */
    private static final String WORD_LADDER = "com.quill.wordladder";

    /** The host's part: the package is on the device, with a launcher activity. */
    private void installed(String pkg, int versionCode) {
        // A versionCode below the catalog's version makes the detail screen offer an update;
        // calling this again with another version stands for an upgrade on the device.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(info);
        // The MAIN/LAUNCHER filter on pkg.Main gives the package a launch activity, which the
        // launch button's intent must resolve to.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    @Test
    public void listRowOpensDetailWithHeaderDetailsAndEntries() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) main.findViewById(android.R.id.list);
        // The home list loads asynchronously, so the test waits for more than one row before
        // clicking row 0.
        waitFor("home list", () -> list.getAdapter().getCount() > 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AppInfoActivity detail = openDetail(next(main));

        // The header shows the app name, the publisher and the price label.
        assertTrue(texts(detail.findViewById(R.id.title_appinfo)).containsAll(List.of("Block Drop", "Lumen Games", "Free")));
        // Screenshots load after the rows, so each poll builds the first row's view anew until
        // both images are visible.
        waitFor("screenshots", () -> {
            View info = detail.getListAdapter().getView(0, null, detail.getListView());
            return info.findViewById(R.id.info_screenshot1).getVisibility() == View.VISIBLE
                    && info.findViewById(R.id.info_screenshot2).getVisibility() == View.VISIBLE;
        });
        List<String> items = new ArrayList<>();
        // Every row view is built fresh and all of its texts are gathered, so the check does not
        // depend on which row holds which text.
        for (int i = 0; i < detail.getListAdapter().getCount(); i++) {
            items.addAll(texts(detail.getListAdapter().getView(i, null, detail.getListView())));
        }
        assertTrue(items.containsAll(List.of("Version 2.3 | Size 2.450MB", "98000", "2",
                "Drop blocks, clear lines, beat your best score.", "More from Lumen Games", "Lumen Games",
                "5 apps", "Comments", "mia", "Addictive.", "leo", "Share on Weibo")));
        assertTrue(shown(detail, R.id.installbutton));
    }

    @Test
    public void detailSizeTextShowsGigaAndMegabytesWithThreeDecimalsAndKilobytesWhole() {
        // Sizes use powers of 1000: 3000000 gives 3.000MB, 1045000 gives 1.045MB, 1000500 stays
        // 1.000MB, 512000 gives the whole 512KB, and 1050000000 gives 1.050GB.
        String[][] cases = {{"3000000", "3.000MB"}, {"1045000", "1.045MB"}, {"1000500", "1.000MB"},
                {"2450000", "2.450MB"}, {"512000", "512KB"}, {"1050000000", "1.050GB"}};
        for (String[] c : cases) {
            // The item is built from SAX attributes, with only a version name and a size, as the
            // parser would supply them.
            AttributesImpl atts = new AttributesImpl();
            atts.addAttribute("", "versionName", "versionName", "CDATA", "1.0");
            atts.addAttribute("", "size", "size", "CDATA", c[0]);
            AppDetailItem item = AppDetailItem.create(atts);
            item.setDescription("");
            View view = item.creatItemView(LayoutInflater.from(app), null);
            item.fillItemView(view, null);
            assertEquals("Version 1.0 | Size " + c[1],
                    ((TextView) view.findViewById(R.id.info_version_size)).getText().toString());
        }
    }

    @Test
    public void downloadProgressRowIsMadeForTheDetailList() {
        ListView list = new ListView(app);
        // A row in the DOWNLOADING state must contain a ProgressBar under progress_bar.
        ProcessedItem item = new ProcessedItem(WORD_LADDER, PackageState.DOWNLOADING);
        View row = item.creatItemView(LayoutInflater.from(app), list);
        item.fillItemView(row, null);
        assertTrue(row.findViewById(R.id.progress_bar) instanceof ProgressBar);
    }

    @Test
    public void storedRowKeepsItsRatingAndCommentSentFlags() {
        ContentValues values = new ContentValues();
        // The row is written straight to the provider with both sent flags at 1, and row() must
        // read them back as true.
        values.put(PackageInfos.USER_ID, "0");
        values.put(PackageInfos.PACKAGE_NAME, WORD_LADDER);
        values.put(PackageInfos.APP_NAME, "Word Ladder");
        values.put(PackageInfos.STATE, PackageState.INSTALLED.toString());
        values.put(PackageInfos.RATING_SENT, 1);
        values.put(PackageInfos.COMMENT_SENT, 1);
        app.getContentResolver().insert(PackageInfos.CONTENT_URI, values);
        assertTrue(row(WORD_LADDER).mSentRating);
        assertTrue(row(WORD_LADDER).mSentComment);
    }

    @Test
    public void unknownPackageShowsErrorDialogWithRetryAndCancel() {
        AppInfoActivity detail = open(AppInfoActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://package/no.such.app")));
        waitFor("error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Retry sends the soft query a second time; because it fails again, the same dialog ends
        // up showing once more.
        waitFor("retry", () -> requests("GET /mk/sdk/oem/soft?packageid=no.such.app") == 2 && dialog.isShowing());
        // Cancel gives up and closes the detail screen.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(detail.isFinishing());
    }

    @Test
    public void launchesInstalledAppAndOffersNewerVersion() {
        // Version 13 is below the catalog's version, so the screen offers the update and hides
        // launch.
        installed(WORD_LADDER, 13);
        AppInfoActivity detail = openDetail(WORD_LADDER);
        assertTrue(shown(detail, R.id.updatebutton));
        assertFalse(shown(detail, R.id.launchbutton));

        installed(WORD_LADDER, 14); // as in the catalog
        // Resuming makes the screen read the installed version again; at 14 the update button goes
        // away and launch can be used.
        resume(detail);
        assertFalse(shown(detail, R.id.updatebutton));
        click(detail, R.id.launchbutton);
        // The launch intent targets the installed package's own activity.
        assertEquals(WORD_LADDER, next(detail).getComponent().getPackageName());
    }

    @Test
    public void uninstallConfirmsThenSystemRemovesAndMarksUninstalled() {
        installed(WORD_LADDER, 14);
        ContentValues values = new ContentValues();
        values.put(PackageInfos.USER_ID, "0");
        values.put(PackageInfos.PACKAGE_NAME, WORD_LADDER);
        values.put(PackageInfos.APP_NAME, "Word Ladder");
        values.put(PackageInfos.STATE, PackageState.INSTALLED.toString());
        // The stored INSTALLED row supplies the app name used in the confirm message and is the
        // row the removal broadcast later changes.
        app.getContentResolver().insert(PackageInfos.CONTENT_URI, values);
        AppInfoActivity detail = openDetail(WORD_LADDER);

        click(detail, R.id.uninstallbutton);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.msg_confirm_uninstall, "Word Ladder"),
                shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming starts UninstallActivity, which asks the system to remove the package with
        // ACTION_DELETE for a result.
        UninstallActivity uninstall = open(UninstallActivity.class, next(detail));
        Intent delete = shadowOf(uninstall).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:" + WORD_LADDER, delete.getDataString());

        // The test plays the system's part: it removes the package and then sends PACKAGE_REMOVED,
        // which must mark the stored row UNINSTALLED.
        shadowOf(app.getPackageManager()).removePackage(WORD_LADDER);
        deliver(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + WORD_LADDER)));
        assertEquals(PackageState.UNINSTALLED, row(WORD_LADDER).mState);
        // A RESULT_OK from the delete request finishes UninstallActivity.
        shadowOf(uninstall).receiveResult(delete, Activity.RESULT_OK, null);
        assertTrue(uninstall.isFinishing());
        // Back on the detail screen, resume finds the package gone and shows install again.
        resume(detail);
        assertTrue(shown(detail, R.id.installbutton));
    }

    private static AlertDialog updatePrompt() {
        // Scans every shown dialog for an AlertDialog whose message mentions update;
        // String.valueOf turns a missing message into text that does not match, and null is
        // returned until such a dialog appears.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains("update")) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    @Test
    public void newerMarketVersionInListOffersMarketUpdate() {
        // The home list contains a newer version of the market itself, which triggers the update
        // prompt.
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("update prompt", () -> updatePrompt() != null);
        updatePrompt().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent update = shadowOf(app).getNextStartedActivity();
        // Accepting the prompt starts an activity with the sysupdate extra set to "1".
        assertEquals("1", update.getStringExtra("com.altero.market.enduser.sysupdate"));

        AppInfoActivity detail = openDetail(update);
        // The detail opened from that intent is for PACKAGE_NAME, shown with update available and
        // no launch button.
        assertEquals(PACKAGE_NAME, detail.getApplicationItem().mPackage);
        assertTrue(shown(detail, R.id.updatebutton));
        assertFalse(shown(detail, R.id.launchbutton));
    }
}
