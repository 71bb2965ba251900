/*
 * Holds the result of parsing one application-list document: the ordered application entries plus
 * page, version-code and guidepost values that the SAX handler sets as it meets each element.
 * Items are appended one at a time through addItem. They can be read back singly, as the live
 * list, or flattened into key/value maps for a list view.
 */
package com.altero.market.enduser.xmlParse;

import com.altero.market.enduser.data.GuidepostItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class AppListFeed {
	private List<AppListItem> itemlist= null;
	private String title = null;
	private String pubdate = null;
	private int itemcount = 0;
	private int PageNo=0;
	private int PageCount=0;
	private int VersionCode=0;
	private GuidepostItem mGuidepost;

	public AppListFeed()
	{
		// Starts empty with capacity zero; the Vector grows on the first add.
		itemlist= new Vector<AppListItem>(0);
	}

	/**
	 * Returns the running count after the add, so the first item added yields 1 and the third
	 * yields 3.
	 */
	public int addItem(AppListItem item)
	{
		itemlist.add(item);
		itemcount++;
		return itemcount;
	}

	public AppListItem getItem(int location)
	{
		return itemlist.get(location);
	}

	/**
	 * Hands back the backing list itself, so callers see later additions and share it with this
	 * feed.
	 */
	public List<AppListItem> getAllItems()
	{
		return itemlist;
	}
	
	/**
	 * Builds one HashMap per item, in list order, keyed by the AppListItem constants, so three
	 * parsed items give three maps; the version-code entry is "0" for items whose attribute was
	 * absent.
	 */
	public List<Map<String,Object>> getAllItemsForListView()
	{
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		int size = itemlist.size();
		for(int i=0;i<size;i++)
		{
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put(AppListItem.ID, itemlist.get(i).getId());
			item.put(AppListItem.APPNAME, itemlist.get(i).getName());
			item.put(AppListItem.MANUFACTURER, itemlist.get(i).getManufacturer());
			item.put(AppListItem.ICON, itemlist.get(i).getIcon());
			item.put(AppListItem.RATING, itemlist.get(i).getRating());
			item.put(AppListItem.COST, itemlist.get(i).getCost());
			item.put(AppListItem.VERSION, itemlist.get(i).getVersion());
			item.put(AppListItem.PACKAGENAME, itemlist.get(i).getPackage());
			item.put(AppListItem.VERSIONCODE, itemlist.get(i).getVersionCode());
			data.add(item);
		}
		return data;
	}

	public GuidepostItem getGuidepost() {
	    return mGuidepost;
	}

	void setGuidepost(GuidepostItem item) {
	    mGuidepost = item;
	}
	
	public void setVersionCode(int versionCode)
	{
		this.VersionCode=versionCode;
	}
	
	public int getVersionCode()
	{
		return this.VersionCode;
	}
	
	public void setPageNo(int pageNo)
	{
		this.PageNo=pageNo;
	}
	
	public void setPageCount(int pageCount)
	{
		this.PageCount=pageCount;
	}
	
	public int getPageNo()
	{
		return this.PageNo;
	}
	
	public int getPageCount()
	{
		return this.PageCount;
	}
	
	int getItemCount()
	{
		return itemcount;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public void setPubDate(String pubdate)
	{
		this.pubdate=pubdate;
	}
	
	public String getTitle()
	{
		return this.title;
	}

	public String getPubDate()
	{
		return this.pubdate;
	}
	
	
}
