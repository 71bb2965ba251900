/*
 * Pairs a data request with the XML data it produced; the fields and constructor are
 * package-private, so results are built and read only within this package.
 */
package com.altero.market.enduser.utils;

import com.altero.market.enduser.data.xml.XMLData;

public class DataLoadingTaskResult {
	final DataLoadingTaskInfo mInfo;
	final XMLData mData;

	DataLoadingTaskResult(DataLoadingTaskInfo info, XMLData data) {
		this.mInfo = info;
		this.mData = data;
	}
}
