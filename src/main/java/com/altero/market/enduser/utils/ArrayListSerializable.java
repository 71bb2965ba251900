/*
 * Serializable wrapper for a list of string-keyed maps, set through SetData and read through
 * GetData; it serializes only if the list, its maps and every value in them are serializable.
 */
package com.altero.market.enduser.utils;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class ArrayListSerializable implements Serializable {
	private static final long serialVersionUID = -1156056076161282280L;

	private List<Map<String, Object>> mData;

	public void SetData(List<Map<String, Object>> data) {
		this.mData = data;
	}

	public List<Map<String, Object>> GetData() {
		return mData;
	}
}
