/*
 * Exercises the app's list screens against the market server: the home list, category lists and
 * tabs, search and author lists, the installed-apps list, and the adapter's background paging.
 * Each test builds an activity through Robolectric and reads rows from the ListItemAdapter behind
 * android.R.id.list, waiting on its mAppList until an answer has been parsed. Robolectric records
 * started activities instead of launching them. A screen the app opens is therefore reached by
 * taking its intent with nextStarted and building the target activity from that intent with start.
 * Expected row counts follow the server's paging, which sends pageSize rows per page.
 */
package com.altero.market.enduser.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import com.altero.market.enduser.MarketConstants;
import com.altero.market.enduser.MarketTestCase;
import com.altero.market.enduser.R;
import com.altero.market.enduser.provider.Accounts;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import stub.MarketServer;

public class ListJobsTest extends MarketTestCase {

    /**
     * Both casts assume a list screen; on another layout findViewById gives null and getAdapter
     * throws NullPointerException, or the cast throws ClassCastException.
     */
    private static ListItemAdapter adapterOf(Activity activity) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        return (ListItemAdapter) list.getAdapter();
    }

    /** Waits for the first page of the activity's list and gives the rows' "_appname" values. */
    private static List<String> firstPageNames(Activity activity) {
        final ListItemAdapter adapter = adapterOf(activity);
        // This only waits for a non-empty list, so a screen whose answer has no rows never gets
        // past it; the empty search below waits on CheckPage instead.
        waitFor("first page", () -> adapter.mAppList.size() > 0);
        List<String> names = new ArrayList<String>();
        for (Map<String, Object> row : adapter.mAppList) {
            // toString throws NullPointerException for a row without an _appname value.
            names.add(row.get("_appname").toString());
        }
        return names;
    }

    private static Activity start(Class<? extends Activity> type, Intent intent) {
        // setup moves the activity through create, start, postCreate, resume and visible in one
        // call, as if it were shown on screen.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static Intent nextStarted(Activity activity) {
        // Each call removes the intent it returns from Robolectric's record, so a second call
        // gives the next started activity, or null.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void homeListShowsFirstPageThenFetchesTheNext() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        final ListItemAdapter adapter = adapterOf(activity);
        // Ten rows are one full page of the server's pageSize rows; twenty below means the second
        // page was appended after the first.
        waitFor("first page", () -> adapter.mAppList.size() == 10);
        assertEquals("Block Drop", ((Map<?, ?>) adapter.getItem(0)).get("_appname"));

        // the list reaches its end: the pending row asks for the next page
        adapter.getView(adapter.mAppList.size(), null, list);
        waitFor("second page", () -> adapter.mAppList.size() == 20);
    }

    @Test
    public void topCategoryButtonShowsItsCategoriesAndAllGoesHome() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.button1).performClick();
        Intent intent = nextStarted(main);
        assertEquals(MarketConstants.ACTION_CATEGORY_LIST, intent.getAction());

        Activity browse = start(BrowseListActivity.class, intent);
        assertFalse(browse.findViewById(R.id.button1).isEnabled());
        assertTrue(browse.findViewById(R.id.button2).isEnabled());
        List<String> names = firstPageNames(browse);
        assertEquals("Puzzle", names.get(0));
        // The server lists only categories whose root equals the requested root, 0 when none is
        // sent, so four is the number of top categories in the catalog.
        assertEquals(4, names.size());

        browse.findViewById(R.id.button4).performClick();
        Intent home = nextStarted(browse);
        // The home intent is checked by resolving it through the package manager, which names the
        // target activity whether the intent is explicit or matched only by its action and
        // categories.
        assertEquals(MainActivity.class.getName(), browse.getPackageManager()
                .resolveActivity(home, 0).activityInfo.name);
    }

    @Test
    public void categoryRowOpensThreeTabsThatDifferByFlag() {
        Intent categories = new Intent(MarketConstants.ACTION_CATEGORY_LIST)
                .putExtra("URL", "game").putExtra("TITLE", "Game").putExtra("TOPCAT", "1");
        Activity browse = start(BrowseListActivity.class, categories);
        firstPageNames(browse);
        ListView list = (ListView) browse.findViewById(android.R.id.list);
        // Clicking the first category row is what starts TabHeaderActivity.
        shadowOf(list).performItemClick(0);
        Intent tabs = nextStarted(browse);
        assertEquals(TabHeaderActivity.class.getName(), tabs.getComponent().getClassName());

        Activity tabActivity = start(TabHeaderActivity.class, tabs);
        TabHost host = (TabHost) tabActivity.findViewById(android.R.id.tabhost);
        // A null spec for tab3 shows the host holds no fourth tab, so tab0 to tab2 are all of
        // them.
        assertEquals(null, shadowOf(host).getSpecByTag("tab3"));
        List<String> firstRows = new ArrayList<String>();
        for (int i = 0; i < 3; i++) {
            // the tab host starts each tab's list from the tab's intent
            Intent content = shadowOf(shadowOf(host).getSpecByTag("tab" + i)).getContentAsIntent();
            firstRows.add(firstPageNames(start(BrowseListActivity.class, content)).get(0));
        }
        assertEquals("Block Drop", firstRows.get(0));
        // The server orders a category's apps by the request's flag: by rank when it is 0 or
        // absent, by downloads from most when 1, by newest published when 2, with ties broken by
        // id. Differing first rows therefore show that each tab asked for its own order.
        assertNotEquals(firstRows.get(0), firstRows.get(1));
        assertNotEquals(firstRows.get(1), firstRows.get(2));
    }

    @Test
    public void searchListsOnlyMatchingApps() {
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra("query", "Some Dev");
        assertEquals(4, firstPageNames(start(BrowseListActivity.class, search)).size());
        // The link's q value Some+Dev decodes to the same keyword; the server matches it, ignoring
        // case, against each app's name, author and package.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=Some+Dev"));
        assertEquals(4, firstPageNames(start(BrowseListActivity.class, link)).size());

        Intent none = new Intent(Intent.ACTION_SEARCH).putExtra("query", "zzqx");
        final ListItemAdapter adapter = adapterOf(start(BrowseListActivity.class, none));
        // Waiting on CheckPage is needed here because firstPageNames would never return for a
        // search that has no rows.
        waitFor("empty result", () -> adapter.CheckPage() == 0);
        waitFor("the last rows", () -> MarketServer.requests().size() > 0);
        // With the empty answer in, not even a pending row remains, unlike the count of 1 a fresh
        // adapter shows.
        assertEquals(0, adapter.getCount());
    }

    @Test
    public void recycledRowOfAnUnratedAppShowsNoStars() {
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra("query", "Some Dev");
        Activity activity = start(BrowseListActivity.class, search);
        List<String> names = firstPageNames(activity);
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        View row = adapterOf(activity).getView(names.indexOf("Alarm Clock Pro"), null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.rating).getVisibility());
        // Passing the previous row as the convert view makes the adapter reuse it, so the stars it
        // had made visible must be hidden again. The server sends such an app's rating as 0.0, the
        // catalog's stars doubled into half stars.
        row = adapterOf(activity).getView(names.indexOf("Trip Planner"), row, list); // rated 0
        assertEquals(View.INVISIBLE, row.findViewById(R.id.rating).getVisibility());
    }

    @Test
    public void myAppsListsTheInstalledCatalogApps() {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.nitro.roadrush";
        // Installing the package in Robolectric's package manager is what makes the app see Road
        // Rush as installed on the device.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .installPackage(installed);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Storing an account signs the user in, and that is what makes the my apps item visible,
        // unlike the anonymous menu in MainActivityTest.
        Accounts.getInstance(main).saveUserInfo("demo@example.com", "7", "token", "demo");
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_my).isVisible());
        // Feature id 0 is Window.FEATURE_OPTIONS_PANEL, the options menu.
        main.onMenuItemSelected(0, menu.findItem(R.id.menu_my));

        List<String> names = firstPageNames(start(BrowseListActivity.class, nextStarted(main)));
        // this market's own package is installed and in the catalog too
        assertEquals(2, names.size());
        assertTrue(names.contains("Road Rush"));
    }

    @Test
    public void authorUrlListsThatAuthorsApps() {
        Intent author = new Intent(MarketConstants.ACTION_APP_LIST_AUTHOR).putExtra("AUTHOR_URL",
                "http://market.vendor.example/mk/sdk/oem/author/Some+Dev");
        assertEquals(4, firstPageNames(start(BrowseListActivity.class, author)).size());
    }

    @Test
    public void listAnsweredWithAnErrorShowsTheRetryRow() {
        Intent missing = new Intent(MarketConstants.ACTION_APP_LIST_AUTHOR).putExtra("AUTHOR_URL",
                "http://market.vendor.example/mk/sdk/oem/nothing/here");
        Activity activity = start(BrowseListActivity.class, missing);
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        final View row = adapterOf(activity).getView(0, null, list);
        waitFor("retry row", () -> row.findViewById(R.id.error_footer).getVisibility() == View.VISIBLE);
        // The loading indicator must be hidden once the retry row shows.
        assertEquals(View.GONE, row.findViewById(R.id.loading_more).getVisibility());
    }

    @Test
    public void pageParsedInTheBackgroundChangesTheRowCountOnlyWhenAppended() {
        ListItemAdapter adapter = new ListItemAdapter(RuntimeEnvironment.getApplication(),
                R.layout.catagory_item, "app");
        assertEquals(1, adapter.getCount()); // the pending row
        assertEquals(1, adapter.cacheInBackground()); // the worker's step: one page of 4 categories
        // Parsing alone leaves the visible count unchanged; only appendCachedData moves the parsed
        // rows into the adapter.
        assertEquals(1, adapter.getCount());
        adapter.appendCachedData();
        // With four categories the server reports a single page, so once that page is in, no
        // pending row is added after the four rows.
        assertEquals(4, adapter.getCount());
    }
}
