/*
 * Holds one permission name taken from the name attribute of an XML element. create is the only
 * way to build one because the constructor is private, and the name may be null.
 */
package com.altero.market.enduser.data;

import java.io.Serializable;

import org.xml.sax.Attributes;

public class PermissionItem implements Serializable {

    /**
     * Version of the class for serialization
     */
    private static final long serialVersionUID = 240074223558968178L;

    public final String mName; 
    
    private PermissionItem( String name ) {
        mName = name;
    }
    
    public static PermissionItem create( Attributes atts ) {
        String name = atts.getValue( "name" );
        
        return new PermissionItem( name );
    }
}
