package com.altero.market.enduser.data;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.altero.market.enduser.utils.ItemIconLoadingTask;

import java.io.Serializable;

/**
 * This interface is for the Entity which can load Drawable for icon in
 * asynchronous method.
 *
 */
public interface IIconItem extends Serializable {

    /**
     * Get drawable which is cached, {@code null} if the drawable is not cached.
     * 
     * @return The drawable, {@code null} if the drawable is not cached.
     */
    Drawable getCachedDrawable();

    /**
     * Get the URL of icon.
     * 
     * @return The URL of icon.
     */
    String getIconUrl();

    /**
     * Load the drawable and set to ImageView
     * 
     * @param itemView
     *            The root view of item
     * @return <CODE>true</CODE> if the drawable already cached, otherwise
     *         <CODE>false</CODE>
     */
    boolean loadDrawable( View itemView, ItemIconLoadingTask.OnLoadedListener listener );
}
