/*
 * Process-wide map from icon URL to drawable, guarded by locking on the map itself so that loader
 * threads and the UI thread can share it.
 */
package com.altero.market.enduser.utils;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.HashMap;

public class IconCache {
	private static final HashMap<String, Drawable> sIconMap = new HashMap<String, Drawable>();

	private static final int NORMAL_SIZE = 75;
	private static final int MAX_SIZE = 90;
	private static final ArrayList<String> sIcons = new ArrayList<String>(
	        MAX_SIZE);

	public static void clean() {
		synchronized (sIconMap) {
			sIconMap.clear();
			sIcons.clear();
		}
	}

	public static Drawable get(String iconUrl) {
		synchronized (sIconMap) {
			return sIconMap.get(iconUrl);
		}
	}

	public static void put(String iconUrl, Drawable icon) {
		synchronized (sIconMap) {
			// Null keys, null icons and URLs already cached are ignored, so the first drawable
			// stored for a URL stays until clean() runs.
			if (iconUrl == null || icon == null || sIconMap.containsKey(iconUrl))
				return;

			sIconMap.put(iconUrl, icon);
		}
	}
}
