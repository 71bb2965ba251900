/*
 * Carries one icon request for BitmapLoadingTask: the item that supplies the icon URL, a weak
 * reference to the target view, and the drawable that the task fills in the background and later
 * applies to the view.
 */
package com.altero.market.enduser.utils;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.altero.market.enduser.data.IIconItem;

import java.lang.ref.WeakReference;

public class BitmapLoadingTaskInfo {
	public final WeakReference<View> mView;
	public final IIconItem mItem;

	Drawable mDrawable;

	public BitmapLoadingTaskInfo(IIconItem item, View v) {
		mItem = item;
		mView = new WeakReference<View>(v);
		mDrawable = null;
	}
}
