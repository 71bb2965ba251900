/*
 * Base for clickable items that carry an icon URL. The trimmed URL takes part in equality and is
 * the key for the icon cache. loadDrawable chooses how an item's image view gets its picture: the
 * subclass default first, then the cached icon, then a background load through
 * ItemIconLoadingTask.
 */
package com.altero.market.enduser.data;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.altero.market.enduser.R;
import com.altero.market.enduser.utils.IconCache;
import com.altero.market.enduser.utils.ItemIconLoadingTask;

public abstract class ClickableIconItem extends ClickableItem implements
        IIconItem {
    private static final long serialVersionUID = 8890909209546942782L;
    static final String ATTR_ICON = "icon";

    public final String mIconUrl;

    class ViewHolder {
        ImageView iconView;
    }

    public ClickableIconItem(String Action, String Url, int AuthLevel,
            String IconUrl) {
        super(Action, Url, AuthLevel);
        // A null icon URL throws NullPointerException here, so every subclass needs an icon value.
        mIconUrl = IconUrl.trim();
    }

    @Override
    public boolean equals(Object o) {
        try {
            // An object of any other type fails the cast and ends in false through the catch.
            ClickableIconItem item = (ClickableIconItem) o;
            return super.equals(o) && mIconUrl.equals(item.mIconUrl);
        } catch (ClassCastException e) {
        }
        return false;
    }

    @Override
    public Drawable getCachedDrawable() {
        return IconCache.get(mIconUrl);
    }

    public abstract Drawable getDefault(Context context);

    @Override
    public String getIconUrl() {
        return mIconUrl;
    }

    public ImageView getIconView(View view) {
        // A tag that is not this holder type throws ClassCastException. With no tag, a new holder
        // looks up the thumbnail, but it is not stored, so the lookup repeats on every call.
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            ImageView iconView = (ImageView) view.findViewById(R.id.thumbnail);
            holder.iconView = iconView;
        }
        return holder.iconView;
    }

    public boolean loadDrawable(View view, ItemIconLoadingTask.OnLoadedListener listener) {
        boolean found = false;

        ImageView iv = getIconView(view);

        if (iv != null) {
            Context context = view.getContext();
            String url = mIconUrl;
            // A null or empty URL leaves the view untouched and returns false.
            if (url != null && url.length() > 0) {
                Drawable defaultDrawable = getDefault(context);
                if (defaultDrawable != null) {
                    iv.setImageDrawable(defaultDrawable);
                    iv.setVisibility(View.VISIBLE);
                    found = true;
                } else {
                    Drawable icon = getCachedDrawable();
                    if (icon != null) {
                        found = true;
                        iv.setImageDrawable(icon);
                        iv.setVisibility(View.VISIBLE);
                    } else {
                        // The view is hidden until the load finishes. This item is passed as a
                        // one-element array, and the listener is handed on to that task.
                        iv.setVisibility(View.GONE);
                        IIconItem[] items = { this };
                        ItemIconLoadingTask.getIconInBackground(context, items,
                                listener);
                    }
                }
            }
        }
        // The result is true only when a picture was set right away, either the default or the
        // cached icon.
        return found;
    }

}
