/*
 * Serializable base for every parsed XML response, holding the expiry as a long and the background
 * flag, both fixed at construction. LABEL and the ATTR_ constants give the root tag and its
 * attribute names, and KEY_XMLDATA is prefixed with the package name.
 */
package com.altero.market.enduser.data.xml;

import com.altero.market.enduser.MarketConstants;

import java.io.Serializable;

public class XMLData implements Serializable
{
	private static final long serialVersionUID = -153873441893274253L;
	
	static final String LABEL = "result";

	static final String ATTR_EXPIRES = "expires";
	static final String ATTR_BACKGROUND = "background";
	static final String ATTR_STATUS = "status";
		
	public static final String KEY_XMLDATA = MarketConstants.PACKAGE_NAME + ".XMLData";

    public final long mExpires;
    public final boolean mBackground;
    
	XMLData(long expires, boolean background)
	{
		mExpires = expires;
		mBackground = background;
	}
}
