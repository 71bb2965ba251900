package com.altero.market.enduser.ui;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.altero.market.enduser.MarketTestCase;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ListJobsTest extends MarketTestCase {

    private static ListItemAdapter adapterOf(ListView list) {
        return (ListItemAdapter) list.getAdapter();
    }

    @Test
    public void homeListShowsFirstPageThenFetchesTheNext() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        final ListItemAdapter adapter = adapterOf(list);
        waitFor("first page", () -> adapter.mAppList.size() == 10);
        assertEquals("Block Drop", ((Map<?, ?>) adapter.getItem(0)).get("_appname"));

        adapter.getView(adapter.mAppList.size(), null, list);
        waitFor("second page", () -> adapter.mAppList.size() == 20);
    }
}
