/*
 * Builds a ClickableItem from a guidepost element's action, uri and authLevel attributes, adding
 * no behaviour of its own.
 */
package com.altero.market.enduser.data;

import org.xml.sax.Attributes;

public class GuidepostItem extends ClickableItem {

    /**
     * Version of the class for serialization
     */
	private static final long serialVersionUID = -1613926859766411068L;
	
   /**
     * Label expected to appear in the xml
     */
    public static final String LABEL = "guidepost";
    
    GuidepostItem( String Action, String Url, int AuthLevel) {
        super( Action, Url, AuthLevel);
    }
    
    public static GuidepostItem create( Attributes atts ) {
        String action = atts.getValue( ATTR_ACTION );
        String uri = atts.getValue( ATTR_URI );
        // authLevel must be present and an integer, or Integer.parseInt throws
        // NumberFormatException; action and uri may be null.
        int authLevel = Integer.parseInt(atts.getValue( ATTR_AUTHLEVEL ));
        GuidepostItem item = new GuidepostItem( action, uri, authLevel );
        
        return item;
    }
}
