/*
 * Record of one application entry, built only through create from the attributes of a single XML
 * element and read through getters, with no setters. Every value stays a string as read from the
 * element.
 */
package com.altero.market.enduser.xmlParse;

import org.xml.sax.Attributes;

public class AppListItem
{
	/**
	 * Keys under which AppListFeed.getAllItemsForListView stores each field; they are map keys
	 * only, not the attribute names read by create.
	 */
	public static final String ID = "_title";
	public static final String APPNAME = "_appname";
	public static final String MANUFACTURER = "_manufacturer";
	public static final String ICON = "_icon";
	public static final String RATING = "_rating";
	public static final String COST = "_cost";
	public static final String VERSION="_version";
	public static final String PACKAGENAME="_spackage";
	public static final String VERSIONCODE="_versioncode";
	
	private String appid = null;
	private String appname = null;
	private String manufacturer = null;
	private String icon = null;
	private String rating = null;
	private String cost = null;
	private String version=null;
	private String spackage=null;
	private String versioncode=null;

	/**
	 * Private so that instances come only from create.
	 */
	private AppListItem(String sappid,String sappname,String smanufacturer,String sicon,
			String srating,String scost,String sversion,String sspackage,String sversioncode)
	{
		appid = sappid;
		appname = sappname;
		manufacturer = smanufacturer;
		icon = sicon;
		rating = srating;
		cost = scost;
		version=sversion;
		spackage=sspackage;
		versioncode=sversioncode;
	}

	/**
	 * Returns an instance of AppListItem with the given set of attributes
	 * @param atts attributes id, appname, manufacturer, icon, rating, cost, version, package and versioncode
	 * @return AppListItem
	 */
	public static AppListItem create(Attributes atts)
	{
		// SAX getValue returns null for a missing attribute, so any of these fields may end up
		// null.
		String sappid = atts.getValue("id");
		String sappname = atts.getValue("appname");
		String smanufacturer = atts.getValue("manufacturer");
		String sicon = atts.getValue("icon");
		String srating=  atts.getValue("rating");
		String scost = atts.getValue("cost");
		String sversion=atts.getValue("version");
		String sspackage=atts.getValue("package");
		String versioncode=atts.getValue("versioncode");
		return new AppListItem(sappid,sappname,smanufacturer,sicon,srating,scost,sversion,sspackage,versioncode);
	}


	public String getId()
	{
		return (appid);
	}
	
	public String getName()
	{
		return (appname);
	}
	
	public String getManufacturer()
	{
		return (manufacturer);
	}
	
	public String getIcon()
	{
		return (icon);
	}
	
	public String getRating()
	{
		return (rating);
	}
	
	public String getCost()
	{
		return (cost);
	}
	
	public String getVersion()
	{
		return (version);
	}
	
	public String getPackage()
	{
		return (spackage);
	}
	
	public String getVersionCode()
	{
		// Falls back to "0" when the element carried no versioncode attribute.
		return (this.versioncode!=null?this.versioncode:"0");
	}
	
	@Override
	public String toString()
	{
		// Names longer than 42 characters are cut to their first 42 plus "...", so a 50-character
		// name prints as 45 characters; shorter names print whole.
		return (this.appname.length()>42?(this.appname.substring(0,42)+"..."):this.appname);
	}
}
