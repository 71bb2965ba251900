/*
 * Turns an application-list document into an AppListFeed. startDocument creates a fresh feed for
 * each parse, and startElement fills it by element name: page info, one AppListItem per
 * application element, the list version code and a guidepost. End tags and text content are
 * ignored, so all data must arrive as attributes; getFeed returns null until a parse has started.
 */
package com.altero.market.enduser.xmlParse;

import com.altero.market.enduser.data.GuidepostItem;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ListXmlHandler extends DefaultHandler
{
	final int APP_ID=1;
	final int APP_NAME=2;
	final int APP_MANUFACTURER=3;
	final int APP_ICON=4;
	final int APP_RATING=5;
	final int APP_COST=6;
	final int APP_VERSION=7;
	final int APP_PAGE=8;
	final int APP_PAGECOUNT=9;
	final int APP_PACKAGE=10;
	int currentstate = 0;
	AppListFeed appFeed;
	private final StringBuffer mBuffer = new StringBuffer();

	public ListXmlHandler(){

		super();
	}


	public AppListFeed getFeed()
	{
		return appFeed;
	}
	protected String getContent() {
		String text = mBuffer.toString().trim();
		return text;
	}
	@Override
	public void startDocument() throws SAXException {
		// Replacing the feed here keeps a reused handler from mixing entries from two parses.
		appFeed = new AppListFeed();
	}

	@Override
	public void endDocument() throws SAXException {

	}
	@Override
	public void startElement(String namespaceURI,
			String localName,
			String qName,
			Attributes atts) throws SAXException {
		//pageinfo is for getting the page count and current page details
		if(localName.equals("pageinfo"))
		{
			String pageCount  = atts.getValue("pageCount");
			String pageSize= atts.getValue("pageSize");
			appFeed.setPageCount(Integer.parseInt(pageSize.trim()));
			appFeed.setPageNo(Integer.parseInt(pageCount.trim()));
		}
		// Each application element adds one item, in document order.
		if(localName.equals("application"))
		{
			AppListItem appItem = AppListItem.create(atts);	
			appFeed.addItem(appItem);
		}
		//get the version code of the list
		if(localName.equals("versioninfo"))
		{
			// Integer.parseInt throws NumberFormatException if the attribute is missing or not a
			// whole number, and that exception propagates out of the parse.
			String versionCode = atts.getValue("versioncode");
			appFeed.setVersionCode(Integer.parseInt(versionCode));
		}
		// A later guidepost element replaces an earlier one, since the feed keeps only one.
		if (localName.equals("guidepost")) {
		    GuidepostItem item = GuidepostItem.create(atts);
		    appFeed.setGuidepost(item);
		}
	}

	@Override
	public void endElement(String namespaceURI,
			String localName,
			String qName)
	throws SAXException {

	}


	@Override
	public void characters(char[] ch, int start, int length) {

	}
}
