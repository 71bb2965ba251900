/*
 * Robolectric tests of the help and about menu items and of the statistics ping sent on first
 * start. The help test finds views by walking the decor view and drives the about page's WebView
 * through its shadow: page load, title change and back navigation. The ping test checks the fields
 * MarketServer received and that a second start sends no second ping.
 */
package com.altero.market.enduser.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.altero.market.enduser.MarketTestCase;
import com.altero.market.enduser.R;
import com.altero.market.enduser.provider.Accounts;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

import stub.MarketServer;

public class HelpAndStatsTest extends MarketTestCase {

    /**
     * Builds and prepares a new menu, selects the item, and returns the intent it started, taking
     * it off the shadow's queue.
     */
    private static Intent selectMenu(Activity activity, int id) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        activity.onMenuItemSelected(0, menu.findItem(id));
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Depth-first search that returns the first view of the given type whose text equals the given
     * text, or of that type with any text when text is null. When text is given, type must be a
     * TextView subtype because of the cast. A WebView's children are not searched.
     */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void helpShowsTheAboutPageAndAboutOpensTheForum() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent help = selectMenu(main, R.id.menu_help);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, help).setup().get();
        View decor = about.getWindow().getDecorView();
        WebView web = find(decor, WebView.class, null);
        // The about page is loaded with the app version as a query parameter.
        assertEquals("http://appstore.example/m-about.php?version=1.0", shadowOf(web).getLastLoadedUrl());

        // The title reads loading until the WebView client's onPageFinished runs, and then changes
        // to the help title.
        assertTrue(find(decor, TextView.class, about.getString(R.string.loading)) != null);
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertTrue(find(decor, TextView.class, about.getString(R.string.menu_help)) != null);

        // With two history entries the WebView can go back, so the back key goes back once,
        // returns true, and the activity stays open.
        shadowOf(web).pushEntryToHistory("http://appstore.example/m-about.php?page=2");
        shadowOf(web).pushEntryToHistory("http://appstore.example/m-about.php?page=3");
        assertTrue(about.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(about.isFinishing());

        // The about item opens the forum page in another app through ACTION_VIEW.
        Intent forum = selectMenu(main, R.id.menu_about);
        assertEquals(Intent.ACTION_VIEW, forum.getAction());
        assertEquals("http://bbs.vendor.example/", forum.getDataString());
    }

    @Test
    public void firstStartSendsTheStatisticsPingOnce() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Accounts records the sent version once the ping is done, which is the signal the test
        // waits for.
        waitFor("CHECKIN", () -> Accounts.getInstance(null).getVersionSend() != null);
        assertEquals(1, MarketServer.pings().size());
        Map<String, String> ping = MarketServer.pings().get(0);
        assertEquals("11111", ping.get("oemid"));
        assertEquals("100", ping.get("softid"));
        assertEquals("1", ping.get("version"));
        assertEquals("ins", ping.get("action"));

        // On a second start the test waits for all 10 home rows before counting requests, so this
        // start's requests are in the log, and still only one seSoft3 ping is found.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListItemAdapter adapter = (ListItemAdapter) ((ListView) next.findViewById(android.R.id.list)).getAdapter();
        waitFor("home list", () -> adapter.mAppList.size() == 10);
        assertEquals(1, MarketServer.requests().stream().filter(r -> r.contains("action=seSoft3")).count());
    }
}
