/*
 * Loads item icons in the background into IconCache, then tells a listener which items were
 * handled. The static sTasks map records the task for each item, so a repeated request for an item
 * whose task is still running is skipped. Each call gathers the remaining items into one set and
 * starts a single task for them. AsyncTask expects execute on the main thread, where onPostExecute
 * also runs, so sTasks is used from that thread without locks.
 */
package com.altero.market.enduser.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.altero.market.enduser.data.DataRequestHandler;
import com.altero.market.enduser.data.IIconItem;
import com.altero.market.enduser.data.IListItem;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class ItemIconLoadingTask extends
        AsyncTask<IIconItem, Void, IIconItem[]> {
	private static final HashMap<IIconItem, ItemIconLoadingTask> sTasks = new HashMap<IIconItem, ItemIconLoadingTask>();
	private static final String LOG_TAG = ItemIconLoadingTask.class
	        .getSimpleName();

	public interface OnLoadedListener {
		public void OnLoaded(IIconItem[] params);
	}

	private final Context mContext;
	private final OnLoadedListener mListener;

	private ItemIconLoadingTask(Context context, OnLoadedListener listener) {
		mContext = context;
		mListener = listener;
	}

	public static void getIconInBackground(Context context,
	        Collection<IListItem> items, OnLoadedListener listener) {
		HashSet<IIconItem> iconItems = new HashSet<IIconItem>();

		Iterator<IListItem> it = items.iterator();

		while (it.hasNext()) {
			IListItem item = it.next();
			if (item instanceof IIconItem) {
				// An entry that is not RUNNING, whether pending or finished, is dropped and the
				// item is loaded again. Example: if A's task is running and B's is finished, only
				// B goes into the new task, and this listener never hears about A.
				ItemIconLoadingTask task = sTasks.get(item);
				if (task != null) {
					if (Status.RUNNING == task.getStatus()) {
						continue;
					}

					sTasks.remove(item);
				}

				iconItems.add((IIconItem) item);
			}
		}

		startTasks(context, iconItems, listener);
	}

	public static void getIconInBackground(Context context,
	        IIconItem[] items, OnLoadedListener listener) {
		// The set removes duplicates by equals and hashCode, so an item listed twice is fetched
		// once.
		HashSet<IIconItem> iconItems = new HashSet<IIconItem>();

		ItemIconLoadingTask task;
		for (int i = 0; i < items.length; i++) {
			task = sTasks.get(items[i]);
			if (task != null) {
				if (Status.RUNNING == task.getStatus()) {
					continue;
				}

				sTasks.remove(items[i]);
			}

			// This also drops null entries, since instanceof is false for null.
			if (items[i] instanceof IIconItem) {
				iconItems.add(items[i]);
			}
		}

		startTasks(context, iconItems, listener);
	}

	private static void startTasks(Context context,
	        HashSet<IIconItem> iconItems, OnLoadedListener listener) {
		int count = iconItems.size();
		if (count > 0) {
			IIconItem[] array = new IIconItem[count];

			iconItems.toArray(array);

			// One task serves all collected items; each item is mapped to it after execute so that
			// later calls see it as running.
			ItemIconLoadingTask task = new ItemIconLoadingTask(context, listener);
			task.execute(array);

			for (int i = 0; i < count; i++) {
				sTasks.put(array[i], task);
			}
		}
	}

	@Override
	protected IIconItem[] doInBackground(IIconItem... params) {
		// Gets the image URL from each incoming item.

		for (int i = 0; i < params.length; i++) {
			IIconItem item = params[i];

			String iconurl = item.getIconUrl();
			if (!TextUtils.isEmpty(iconurl)) {
				Drawable drawable = DataRequestHandler.getInstance(mContext)
				        .getDrawable(iconurl);

				// put ignores a null drawable, so a failed download leaves nothing cached for that
				// URL.
				IconCache.put(iconurl, drawable);
			}
		}

		return params;
	}

	@Override
	protected void onPostExecute(IIconItem[] params) {
		super.onPostExecute(params);

		if (mListener != null) {
			mListener.OnLoaded(params);
		}

		// Entries are cleared only after loading ends, so the same items can then be requested
		// again.
		for (int i = 0; i < params.length; i++) {
			sTasks.remove(params[i]);
		}
	}
}
