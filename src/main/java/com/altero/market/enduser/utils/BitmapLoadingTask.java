package com.altero.market.enduser.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.altero.market.enduser.data.DataRequestHandler;

// The target view is held through a WeakReference so that it can be
// garbage collected if needed, for example if the activity is killed during the
// execution of the AsyncTask.
public class BitmapLoadingTask extends
        AsyncTask<BitmapLoadingTaskInfo, Void, BitmapLoadingTaskInfo[]> {
	private final Context mContext;

	public BitmapLoadingTask(Context context) {
		mContext = context;
	}

	@Override
	protected BitmapLoadingTaskInfo[] doInBackground(
	        BitmapLoadingTaskInfo... params) {
		// Gets the image URL from each incoming task info.
		int count = params.length;

		if (count > 0) {
			for (int i = 0; i < count; i++) {
				BitmapLoadingTaskInfo infor = params[i];

				// Entries with no info, item or view are skipped here and again in onPostExecute,
				// so they come back unchanged.
				if (infor == null || infor.mItem == null
				        || infor.mView == null) {
					continue;
				}

				String iconurl = infor.mItem.getIconUrl();

				if (!TextUtils.isEmpty(iconurl)) {
					infor.mDrawable = DataRequestHandler.getInstance(mContext)
					        .getDrawable(iconurl);
				}
			}
		}

		// The same array is returned, with mDrawable set only for entries whose icon URL was
		// non-empty.
		return params;
	}

	@Override
	protected void onPostExecute(BitmapLoadingTaskInfo[] params) {
		super.onPostExecute(params);

		int count = params.length;
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				BitmapLoadingTaskInfo infor = params[i];

				if (infor == null || infor.mItem == null
				        || infor.mView == null) {
					continue;
				}

				Drawable draw = infor.mDrawable;

				// The view may have been collected while the task ran; then nothing is shown.
				View v = infor.mView.get();

				if (draw != null && v != null) {
					if (v instanceof TextView) {
						((TextView) v).setCompoundDrawables(draw, null, null,
						        null);
					}

					if (v instanceof ImageView) {
						((ImageView) v).setImageDrawable(draw);

					}
					// The view is made visible only after a drawable has been applied to it.
					v.setVisibility(View.VISIBLE);
				}
			}

		}

	}

}
