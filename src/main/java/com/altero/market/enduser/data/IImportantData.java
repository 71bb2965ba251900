/*
 * Lets an item put its own values into a UIDataStore when asked.
 */
package com.altero.market.enduser.data;

import com.altero.market.enduser.ui.UIDataStore;

import java.io.Serializable;

public interface IImportantData extends Serializable {
    
    void putImportantData( UIDataStore dataStore );
}
