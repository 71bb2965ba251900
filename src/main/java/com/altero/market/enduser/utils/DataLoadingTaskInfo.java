/*
 * Immutable description of one data request: URI, authorization level, expected XML type and POST
 * parameters. The parameter list is stored by reference, so later changes the caller makes to it
 * show through.
 */
package com.altero.market.enduser.utils;

import com.altero.market.enduser.data.xml.XMLType;

import java.util.List;

import org.apache.http.NameValuePair;

public class DataLoadingTaskInfo {
	public final String mUri;
	public final int mAuthLevel;
	public final XMLType mType;
	public final List<NameValuePair> mPostValues;

	public DataLoadingTaskInfo(String uri, int AuthLevel, XMLType type,
	        List<NameValuePair> PostValues) {
		mUri = uri;
		mAuthLevel = AuthLevel;
		mType = type;
		mPostValues = PostValues;
	}

}
