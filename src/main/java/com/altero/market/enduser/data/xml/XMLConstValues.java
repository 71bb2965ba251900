/*
 * Element and attribute names used in the market's XML responses, shared by the parse handlers and
 * the data classes.
 */
package com.altero.market.enduser.data.xml;

public interface XMLConstValues
{
	
	// define labels
	public static final String LABEL_RESULT = "result";
	/**
	 * This is also the tag that AppInfoDataHandler uses to set an AppInfoData title.
	 */
	public static final String LABEL_APPLICATION = "application";
	public static final String LABEL_KEY = "key";
	
	public static final String LABEL_TAB = "tab";
	/**
	 * AppInfoDataHandler reads item elements as action entries.
	 */
	public static final String LABEL_ITEM = "item";

	public static final String LABEL_ACCOUNT = "account";
	
	public static final String LABEL_CATEGORY = "category";
	public static final String LABEL_CATEGORYNOMINATE = 
											"categoryNominate";
	public static final String LABEL_APPLICATIONNOMINATE
											= "nominate";

	/**
	 * The handlers lowercase mixed-case tag names before table lookup.
	 * AppInfoDataHandler.endElement, however, compares applicationDetail, description and comment
	 * by exact spelling.
	 */
	public static final String LABEL_APPDETAIL = "applicationDetail";
	public static final String LABEL_PREVIEW = "preview";
	public static final String LABEL_COMMENT = "comment";
	public static final String LABEL_DESCRIPTION = "description";
	
	public static final String LABEL_SUBJECT = "subject";
	public static final String LABEL_MORE = "more";
	
	public static final String LABEL_PERMISSION = "permission";
	
	public static final String LABEL_GUIDEPOST = "guidepost";
	public static final String LABEL_TITLE = "title";
	
	/**
	 * Same value as XMLError.LABEL.
	 */
	public static final String LABEL_MSG = "msg";
	
	// define attribute names
	public static final String ATTR_ = "";
	
	public static final String ATTR_STATUS = "status";
	public static final String ATTR_CODE = "code";

	public static final String ATTR_TOKEN = "token";
	public static final String ATTR_SESSIONID = "sessionId";
	
	/**
	 * Equal to the literal that SubjectItem.create reads its heading from.
	 */
	public static final String ATTR_LABEL = "label";
	public static final String ATTR_NEXT = "next";
	public static final String ATTR_PREVIOUS = "previous";
	/**
	 * Same values as XMLData.ATTR_EXPIRES and ATTR_BACKGROUND. XMLDataFactory parses expires as a
	 * long, and it treats background as true unless the value is "false" in any letter case.
	 */
	public static final String ATTR_EXPIRES = "expires";
	public static final String ATTR_COUNT = "count";
	public static final String ATTR_BACKGROUND = "background";
	
	public static final String ATTR_NAME = "name";
	public static final String ATTR_URI = "uri";
	public static final String ATTR_ID = "id";
	public static final String ATTR_ICON = "icon";
	public static final String ATTR_PRICE = "price";
	public static final String ATTR_SIZE = "size";
	public static final String ATTR_CATEGORY = "category";
	public static final String ATTR_AUTHOR = "author";
	public static final String ATTR_PACKAGE = "package";
	public static final String ATTR_VERSIONNAME = "versionName";
	public static final String ATTR_VERSIONCODE = "versionCode";
	public static final String ATTR_DESCRIPTION = "description";
	public static final String ATTR_RATING = "rating";
	public static final String ATTR_RATINGNUM = "ratingNum";
	public static final String ATTR_DOWNLOADNUM = "downloadNum";
	
	public static final String ATTR_ACTION = "action";
	public static final String ATTR_LABEL2 = "label2";
	public static final String ATTR_AUTHLEVEL = "authLevel";
	
	public static final String ATTR_DATE = "date";

	public static final String ATTR_CODEFMT = "codeFmt";
	public static final String ATTR_ADDITIONAL = "additional";
}
