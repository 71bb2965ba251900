/*
 * Endless-scroll adapter. When the row one past the last loaded item is requested while more data
 * may exist, it shows a pending view and starts an AppendTask once. cacheInBackground fetches off
 * the main thread, and its return value decides whether appendCachedData merges the data and
 * refreshes the list or the pending row is rebound in place. Subclasses supply paging, row views
 * and the pending view.
 */
package com.altero.market.enduser.ui;

import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AdapterWraper extends BaseAdapter {

    protected abstract void rebindPendingView(int index, View view);

    private View pendingView = null;
    private int pendingPosition = -1;

    /**
     * Set from cacheInBackground's result; getView keeps showing the pending row while it is above
     * 0, but only exactly 1 makes onPostExecute append data.
     */
    private AtomicInteger keepOnAppending = new AtomicInteger(1);
    public List<Map<String, Object>> mAppList = new ArrayList<Map<String, Object>>();

    abstract protected int cacheInBackground();

    abstract protected void appendCachedData();

    protected abstract int CheckPage();

    protected abstract View getPendingView(ViewGroup parent);

    protected abstract View myGetView(int position, View v, ViewGroup parent);

    public void clear() {
        if (mAppList != null)
            mAppList.clear();
    }

    public int getCount() {
        // A CheckPage result of 1 adds one extra row at the end, which getView turns into the
        // pending view.
        if (CheckPage() == 1) {
            return mAppList.size() + 1;
        }
        return mAppList.size();
    }

    public Object getItem(int position) {
        return mAppList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public void remove(int position) {
        mAppList.remove(position);
        notifyDataSetChanged();
    }

    class AppendTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            keepOnAppending.set(cacheInBackground());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (keepOnAppending.get() == 1) {
                appendCachedData();
                pendingView = null;
                notifyDataSetChanged();
                pendingPosition = -1;
            } else {
                // pendingView stays non-null, so later getView calls reuse it without starting
                // another task.
                rebindPendingView(pendingPosition, pendingView);
            }
        }
    }

    public View getView(int position, View v, ViewGroup parent) {
        if (position == mAppList.size() && keepOnAppending.get() > 0) {
            // A non-null pendingView means a task is already running or has ended without
            // appending, so no second task starts.
            if (pendingView == null) {
                pendingView = getPendingView(parent);
                pendingPosition = position;
                new AppendTask().execute();
            }
            return pendingView;
        } else {
            // The pending view is never handed back as a recycled view, so a data row cannot be
            // drawn into the loading row.
            if (v == pendingView)
                return myGetView(position, null, parent);
            else
                return myGetView(position, v, parent);
        }
    }
}
