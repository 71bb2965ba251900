/*
 * Base handler for request responses. Inside the root element it turns a guidepost tag, in any
 * letter case, into a GuidepostItem on the data. Other tags are ignored here, and
 * super.startElement is not called.
 */
package com.altero.market.enduser.data.xml;

import com.altero.market.enduser.data.GuidepostItem;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class RequestDataHandler <T extends XMLDataFactory.RequestData>
				extends XMLHandler<T>
{
	private static final int LABEL_GUIDEPOST = 0;
	
	private static final HashMap<String, Integer> sSupportedLabels = 
										new HashMap<String, Integer>();
	static {
		String label = XMLConstValues.LABEL_GUIDEPOST.toLowerCase();
		sSupportedLabels.put(label, LABEL_GUIDEPOST);
	}
	
	public RequestDataHandler()
	{
		super();
	}
	
	@Override
	protected T createData(String expires, String background)
	{
		// Unchecked cast. Subclasses bound to another RequestData type override this method, as
		// AppInfoDataHandler does.
		return (T)XMLDataFactory.createNew(XMLType.REQUEST, expires, background);
	}
	
	protected void startElement(String localName, Attributes atts) throws SAXException
	{
		if (isInRoot() && mData != null) {
			String labname = localName.toLowerCase();
			Integer labid = sSupportedLabels.get(labname);
			if (labid != null) {
				switch (labid.intValue()) {
				case LABEL_GUIDEPOST:
					GuidepostItem item = GuidepostItem.create(atts);
					// A later guidepost replaces an earlier one.
					mData.setGuidepost(item);
					break;
				}
			}
		}
	}
}
