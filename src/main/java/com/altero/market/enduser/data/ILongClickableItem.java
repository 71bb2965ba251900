package com.altero.market.enduser.data;

import android.content.Context;

/**
 * LongClickable Item
 */
public interface ILongClickableItem
{
    /**
     * Get the title
     * 
     * @return The title string
     */
    CharSequence getTitle( Context context );
}
