/*
 * Holds the concrete parse results and creates them by type. createNew picks XMLError, CommonData,
 * AppInfoData or RequestData for an XMLType, or a plain XMLData when the type is null. A string
 * overload first parses the root's expires and background values. The setters are package-private,
 * so only code in this package fills the objects, while other code reads them through the getters.
 */
package com.altero.market.enduser.data.xml;

import com.altero.market.enduser.data.ApplicationItem;
import com.altero.market.enduser.data.GuidepostItem;
import com.altero.market.enduser.data.IDataItem;
import com.altero.market.enduser.data.IImportantData;
import com.altero.market.enduser.data.IListItem;
import com.altero.market.enduser.data.PermissionItem;
import com.altero.market.enduser.ui.UIDataStore;

import java.util.ArrayList;
import java.util.HashMap;

public class XMLDataFactory
{

	/**
	 * Shared error with expiry 0, background false and code -1, since none of its setters is
	 * called here.
	 */
	public static final XMLError DEFAULT_ERROR = new XMLError(0, false);   

	public static class XMLError extends XMLData
	{
		private static final long serialVersionUID = 7764556983625025955L;

		public static final String LABEL = "msg";
		public static final String ATTR_CODE = "code";

		/**
		 * -1 stays in place for an error whose code was never set.
		 */
		private int mCode = -1;
		private String mMessage = "";
		
		XMLError(long expires, boolean background)
		{
			super(expires, background);
		}

		public int getCode()
        {
        	return mCode;
        }
		
		public String getMessage() 
		{
			return mMessage;
		}
		
        void setCode(int code) 
        {
        	mCode = code;
        }
        
        void setMessage(String sMessage) 
        {
        	mMessage = sMessage;
        }
	}

	public static class AppInfoData extends RequestData implements IImportantData
	{
		private static final long serialVersionUID = 8923047579806416327L;
		private ApplicationItem mTitle = null;
		private final ArrayList<PermissionItem> mPermissions = new ArrayList<PermissionItem>();
		private final ArrayList<IListItem> mList = new ArrayList<IListItem>();
		
		AppInfoData(long expires, boolean background)
		{
			super(expires, background);
		}
		
		void addItem(IListItem item)
		{
			mList.add(item);
		}
		
		public ArrayList<IListItem> getItems()
		{
		    // Returns the live list, so any change the caller makes shows up in this data.
		    return mList;
		}
		
		void addPermission(PermissionItem permission)
		{
			mPermissions.add(permission);
		}
		
		public PermissionItem[] getPermissions()
		{
			// Copies into a fresh array, so callers cannot change the stored permissions through
			// the result.
			PermissionItem[] permissionFeed = new PermissionItem[mPermissions.size()];
			mPermissions.toArray(permissionFeed);
			return permissionFeed;
		}
		
		public ApplicationItem getTitle()
		{
			return mTitle;
		}
		
		public String getVersionName()
		{
			return "";
		}
		
		void setTitle(ApplicationItem title)
		{
			mTitle = title;
		}

	    public void putImportantData(UIDataStore dataStore)
	    {
	        if (dataStore != null) {
	            // mTitle is passed even when no application element has set it.
	            dataStore.putImportantData(mTitle);
	            dataStore.putImportantData(this);
	        }
	    }
	}
	
	public static class RequestData extends XMLData
	{
		private static final long serialVersionUID = 390202109482749603L;
		private GuidepostItem mGuidepost;
		
		RequestData(long expires, boolean background)
		{
			super(expires, background);
		}
		
		public GuidepostItem getGuidepost()
		{
			return mGuidepost;
		}
		
		void setGuidepost(GuidepostItem guidepost)
		{
			mGuidepost = guidepost;
		}
		
	}
	
	public static class CommonData extends XMLData
	{
		private static final long serialVersionUID = -3133236299892983514L;
		
		private final HashMap<String, ArrayList<IDataItem>> mMap = 
				new HashMap<String, ArrayList<IDataItem>>();
		
		CommonData(long expires, boolean background)
		{
			super(expires, background);
		}
		
		void addItem(IDataItem item)
		{
			// A null item is dropped without error.
			if (item == null) {
				return;
			}
			
			String key = null;
			// If getIndicator returns null, the finally block still files the item under the null
			// key, and the NullPointerException then reaches the caller.
			try {
				key = item.getIndicator();
				if (key == null) {
					throw new NullPointerException();
				}
			} finally {
				ArrayList<IDataItem> data = mMap.get(key);
				if (data == null) {
					data = new ArrayList<IDataItem>();
					mMap.put(key, data);
				}
				data.add(item);
			}
		}
		
		public IDataItem[] getDataItems(String indicator) 
		{
			// A null indicator, or one with no items, gives null rather than an empty array. Items
			// that are found are copied into a new array in insertion order.
			if (indicator == null) {
				return null;
			}
			
			ArrayList<IDataItem> items = mMap.get(indicator);
			if (items == null) {
				return null;
			} else {
				IDataItem[] result = new IDataItem[items.size()];
				items.toArray(result);
				return result;
			}
		}
	}
	
	public static final XMLData createNew(XMLType type, long expires, boolean background)
	{
		XMLData data = null;
		
		if (type == null) {
			data = new XMLData(expires, background);
		} else {
			// An XMLType with no case here leaves the result null.
			switch (type) {
			case ERROR:
				data = new XMLError(expires, background);
				break;
			case COMMON:
				data = new CommonData(expires, background);
				break;
			case APP_INFO:
				data = new AppInfoData(expires, background);
				break;
			case REQUEST:
				data = new RequestData(expires, background);
				break;
			}
		}
		
		return data;
	}
	
	public static final XMLData createNew(XMLType type, String sExpires, String sBackground)
	{
		// Throws NumberFormatException when sExpires is null or not a decimal long. For example,
		// "3600" parses to 3600, while "1h" fails.
		long expires = Long.parseLong(sExpires);
		
		boolean background = true;
		// Only "false" in any letter case gives false. null, "no" or "0" keep the default of true.
		if ("false".equalsIgnoreCase(sBackground)) {
			background = false;
		}
		
		return createNew(type, expires, background);
	}
	
	
}
