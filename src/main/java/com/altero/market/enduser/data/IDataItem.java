package com.altero.market.enduser.data;

import java.io.Serializable;

/**
 * Base interface for DataItem.
 * 
 * For normal Data only.
 *
 */
public interface IDataItem extends Serializable {

    /**
     * The indicator to identify the data item. {@code null} should be set for
     * some Item which cannot be identified by group and label.
     * 
     * @return The indicator to identify the data item.
     */
    String getIndicator();

    /**
     * Set the content string of data item.
     * 
     * @param content
     *            The content string of data item
     */
    void setContent( String content );
}
