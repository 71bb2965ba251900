/*
 * Keeps two process-wide action sets, filled once by a static initializer when the class loads.
 * Callers test an action against them to decide how an item travels in its intent.
 */
package com.altero.market.enduser;

import android.app.Application;
import android.content.Intent;

import java.util.HashSet;

/**
 * The market's Application. It holds the actions a ClickableItem may fire as an intent:
 * sMarketActions carry the item itself as an extra, sMarketDataActions carry its URL as data.
 */
public class MarketApplication extends Application implements MarketConstants {

    public static final HashSet<String> sMarketActions = new HashSet<String>();

    public static final HashSet<String> sMarketDataActions = new HashSet<String>();

    static {
        sMarketActions.add(ACTION_APP_INFO);
        sMarketActions.add(ACTION_DOWNLOAD);

        sMarketDataActions.add(Intent.ACTION_VIEW);
    }
}
