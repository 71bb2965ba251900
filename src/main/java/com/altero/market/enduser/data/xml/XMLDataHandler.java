/*
 * Builds a plain XMLData, with a null type, from a successful result root.
 */
package com.altero.market.enduser.data.xml;

public class XMLDataHandler extends XMLHandler<XMLData> {

	@Override
	protected XMLData createData(String expires, String background) {
		return XMLDataFactory.createNew(null, expires, background);
	}

}
