/*
 * Base for list items that show an icon from a URL, implementing IIconItem on top of IconCache and
 * ItemIconLoadingTask. loadDrawable tries the subclass's getDefault drawable first, then the
 * cached drawable for mIconUrl. Only if both are missing does it hide the icon view and start a
 * background load that reports to the given listener. Subclass rows should tag their root view
 * with a holder extending ViewHolder so that getIconView can find the thumbnail.
 */
package com.altero.market.enduser.data;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.altero.market.enduser.R;
import com.altero.market.enduser.utils.IconCache;
import com.altero.market.enduser.utils.ItemIconLoadingTask;

/**
 * This abstract class is for the Entity which can load Drawable for icon in
 * asynchronous method.
 *
 */
public abstract class IconItem implements IIconItem {
    
    /**
     * Version of the class for serialization
     */
    private static final long serialVersionUID = -7952769548967769663L;
    
    /**
     * XML attributes reference which appear in the xml response.
     */
    public static final String ATTR_ICON = "icon";
    
    /**
     * URL of icon
     */
    public final String        mIconUrl;
    
    /**
     * Constructor of {@code IconItem}
     */
    public IconItem( String iconUrl ) {
        mIconUrl = iconUrl;
    }

    @Override
    public Drawable getCachedDrawable() {
        // The cache lookup is keyed only by the icon URL.
        return IconCache.get( mIconUrl );
    }
    
    @Override
    public String getIconUrl() {
        return mIconUrl;
    }
    
    /**
     * Get the ImageView for drawable.
     * 
     * @param rootView
     *            The root view of item
     * @return The ImageView for drawable.
     */
    public ImageView getIconView( View rootView ) {
        // When the row has no tag, a fresh holder is filled from R.id.thumbnail but not stored
        // back, so the lookup repeats on every call. A tag of an unrelated type makes this cast
        // throw.
        ViewHolder viewHolder = ( ViewHolder ) rootView.getTag();
        if ( viewHolder == null ) {
            viewHolder = new ViewHolder();
            
            ImageView iconView = ( ImageView ) rootView.findViewById( R.id.thumbnail );
            viewHolder.iconView = iconView;
        }
        
        return viewHolder.iconView;
    }
    
    @Override
    public boolean loadDrawable( View rootView, ItemIconLoadingTask.OnLoadedListener listener ) {
        boolean ret = false;
        ImageView iconView = getIconView( rootView );
        
        if ( iconView != null ) {
            Context context = rootView.getContext();
            
            // A null or empty URL leaves the view untouched and returns false.
            if ( mIconUrl != null && mIconUrl.length() > 0 ) {
                Drawable draw = getDefault( context );
                if ( draw != null ) {
                    iconView.setImageDrawable( draw );
                    iconView.setVisibility( View.VISIBLE );
                    
                    ret = true;
                } else {
                    draw = getCachedDrawable();
                    
                    if ( draw != null ) {
                        iconView.setImageDrawable( draw );
                        iconView.setVisibility( View.VISIBLE );
                        
                        ret = true;
                    } else {
                        // The view stays hidden while the background task runs, and false tells
                        // the caller the icon was not ready yet.
                        iconView.setVisibility( View.GONE );
                        
                        IIconItem[] items = { this };
                        ItemIconLoadingTask.getIconInBackground( context, items, listener );
                    }
                }
            }
        }
        
        return ret;
    }
    
    /**
     * A non-null result is shown in place of any cached or downloaded icon, but only when mIconUrl
     * is non-empty.
     */
    public abstract Drawable getDefault( Context context );
    
    class ViewHolder {
        ImageView iconView;
    }
}
