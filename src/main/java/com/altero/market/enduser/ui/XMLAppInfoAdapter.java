/*
 * A list adapter whose rows are built by the items themselves: getView asks each IListItem to
 * create and fill its own view. Items that also implement IIconItem then start loading their icon
 * into that view.
 */
package com.altero.market.enduser.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.altero.market.enduser.data.IIconItem;
import com.altero.market.enduser.data.IListItem;
import com.altero.market.enduser.utils.ItemIconLoadingTask;

public class XMLAppInfoAdapter extends AbsXMLListAdapter {

    private final LayoutInflater mLayoutInflater;

    Context mContext;

    public XMLAppInfoAdapter(final Context context, final ItemIconLoadingTask.OnLoadedListener listener) {
        super(context, listener);
        mLayoutInflater = LayoutInflater.from(context);
        mContext = context;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final IListItem item = getItem(position);
        // convertView is ignored, so a new row view is inflated on every call, even when one is
        // available for reuse.
        final View view = item.creatItemView(mLayoutInflater, parent);
        item.fillItemView(view, mListener);
        // The icon load uses the same listener as fillItemView, so both report through the
        // listener given to the constructor.
        if (item instanceof IIconItem) {
            ((IIconItem) item).loadDrawable(view, mListener);
        }
        return view;
    }

}
