/*
 * Feeds a ListView from two item lists, the main list followed by the user list, joined into one
 * position range. Replacing either list starts background icon loading for the new items with the
 * listener given at construction, and every change calls notifyDataSetChanged. Rows whose item is
 * an UnclickableItem are reported as disabled.
 */
package com.altero.market.enduser.ui;

import android.content.Context;
import android.widget.BaseAdapter;

import com.altero.market.enduser.data.IListItem;
import com.altero.market.enduser.data.UnclickableItem;
import com.altero.market.enduser.utils.ItemIconLoadingTask;

import java.util.ArrayList;
import java.util.Collection;

public abstract class AbsXMLListAdapter extends BaseAdapter {

    protected final Context mContext;

    private final ArrayList<IListItem> mList;

    /* user list */
    private final ArrayList<IListItem> mUserList;

    protected final ItemIconLoadingTask.OnLoadedListener mListener;

    public AbsXMLListAdapter(Context context, ItemIconLoadingTask.OnLoadedListener listener) {
        mContext = context;
        mList = new ArrayList<IListItem>();
        mUserList = new ArrayList<IListItem>();
        mListener = listener;
    }

    /**
     * Inserts into the main list only and starts no icon loading; position must be within 0..size
     * of that list.
     */
    public void addItem(int position, IListItem item) {
        mList.add(position, item);
        notifyDataSetChanged();
    }

    public void addItems(int postion, Collection<IListItem> items) {
        mList.addAll(postion, items);
        notifyDataSetChanged();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public boolean isEnabled(int position) {
        // Since areAllItemsEnabled returns false, the ListView asks this for each row, so
        // separators or headers implemented as UnclickableItem cannot be clicked.
        return !(getItem(position) instanceof UnclickableItem);
    }

    @Override
    public int getCount() {
        return mList.size() + mUserList.size();
    }

    @Override
    public IListItem getItem(int position) {
        final int listSize = mList.size();
        // With 3 main items, position 4 maps to the user list's index 1.
        return (position < listSize) ? mList.get(position) : mUserList.get(position - listSize);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setItems(Collection<IListItem> items) {
        mList.clear();
        // A null collection just empties the list.
        if (items != null) {
            mList.addAll(items);
            ItemIconLoadingTask.getIconInBackground(mContext, items, mListener);
        }
        notifyDataSetChanged();
    }

    public void setUserItems(Collection<IListItem> items) {
        mUserList.clear();
        if (items != null) {
            mUserList.addAll(items);
            ItemIconLoadingTask.getIconInBackground(mContext, items, mListener);
        }
        notifyDataSetChanged();
    }
}
