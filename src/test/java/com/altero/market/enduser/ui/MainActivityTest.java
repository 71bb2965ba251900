/*
 * Builds the home screen and checks its list and search button. It then runs onCreateOptionsMenu
 * and onPrepareOptionsMenu on a RoboMenu with no account stored: both must return true for the
 * menu to show, login must be visible, and logout and my apps must be hidden.
 */
package com.altero.market.enduser.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.widget.ListView;

import com.altero.market.enduser.MarketTestCase;
import com.altero.market.enduser.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

public class MainActivityTest extends MarketTestCase {

    @Test
    public void startsWithItsLayoutAndAnonymousMenu() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        assertNotNull(list);
        assertNotNull(activity.findViewById(R.id.btn_search));

        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertTrue(activity.onPrepareOptionsMenu(menu));
        assertTrue(menu.findItem(R.id.menu_login).isVisible());
        assertFalse(menu.findItem(R.id.menu_logout).isVisible());
        assertFalse(menu.findItem(R.id.menu_my).isVisible());
    }
}
