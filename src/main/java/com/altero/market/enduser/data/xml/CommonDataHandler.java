/*
 * Parses generic XML by handing element types to factories that are registered by tag name in a
 * static table shared by all handlers. Each registered start tag creates an item, adds it to the
 * data at once and pushes it on mList. The matching end tag pops that item and gives it the
 * element's text.
 */
package com.altero.market.enduser.data.xml;

import com.altero.market.enduser.data.AbsDataFactory;
import com.altero.market.enduser.data.IDataItem;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CommonDataHandler extends XMLHandler<XMLDataFactory.CommonData>
{
	private static final HashMap<String, AbsDataFactory> sSupportedLabels
		= new HashMap<String, AbsDataFactory>();
	private final ArrayList<IDataItem> mList = new ArrayList<IDataItem>();
	
	public CommonDataHandler()
	{
		super();
	}
	
	/**
	 * Labels are stored lowercased. Registration must happen before parsing, and a later
	 * registration for the same label replaces the earlier one.
	 */
	public static void registor(String label, AbsDataFactory factory) 
	{
		sSupportedLabels.put(label.toLowerCase(), factory);
	}
	
	@Override
	protected XMLDataFactory.CommonData createData(String expires, String background)
	{
		return (XMLDataFactory.CommonData)XMLDataFactory.createNew(XMLType.COMMON, expires, background);
	}

	protected void initialize()
	{
		super.initialize();
		mList.clear();
	}
	
	protected void startElement(String localName, Attributes atts) throws SAXException
	{
		if (isInRoot() && mData != null) {
			AbsDataFactory absDf = sSupportedLabels.get(localName.toLowerCase());
			if (absDf != null) {
				IDataItem item = absDf.create(atts);
				mList.add(item);
				mData.addItem(item);
			}
			super.startElement(localName, atts);
		}
	}

	protected void endElement(String localName) throws SAXException
	{
		if (isInRoot() && mData != null) {
			AbsDataFactory absDf = sSupportedLabels.get(localName.toLowerCase());
			if (absDf != null) {
				// mList works as a stack, so nested registered elements pair correctly. For
				// example, in a-containing-b, b is pushed after a and popped first.
				IDataItem item = mList.remove(mList.size() - 1);
				item.setContent(getContent());
			}
			super.endElement(localName);
		}
	}
	
}
