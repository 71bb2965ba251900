/*
 * Shows download progress for one package in a list row. creatItemView inflates the row, creates
 * the shared Handler on first use and stores the two progress bars and the status text in a
 * ViewHolder tag. fillItemView then keeps weak references to those views and redraws them for
 * mState. A DownloadProgressObserver, when one is set, turns content changes into
 * MSG_UPDATE_PROGRESS messages, and ThisHandler answers each one by redrawing the same views as
 * DOWNLOADING. release unregisters the observer, and finalize calls release.
 */
package com.altero.market.enduser.data;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.altero.market.enduser.MarketConstants;
import com.altero.market.enduser.R;
import com.altero.market.enduser.provider.MarketPackageInfo;
import com.altero.market.enduser.utils.ItemIconLoadingTask;

import java.lang.ref.WeakReference;

public class ProcessedItem implements UnclickableItem, MarketConstants
{
	private static final long serialVersionUID = -7876022545716552052L;

	private static final int MSG_UPDATE_PROGRESS = 0;
	
	private static final int INDEX_ID = 0;
	private static final int INDEX_CURRENT_BYTES = 1;
	private static final int INDEX_TOTAL_BYTES = 2;
	/**
	 * Column names for a progress query, placed by the INDEX_ constants: _id at 0, current_bytes
	 * at 1 and total_bytes at 2.
	 */
	private static final String[] PROJECTION = new String[3];
	static
	{
		PROJECTION[INDEX_ID] = "_id";
		PROJECTION[INDEX_CURRENT_BYTES] = "current_bytes";
		PROJECTION[INDEX_TOTAL_BYTES] = "total_bytes";
	}
	
	public final String mPackage;
	
	private MarketPackageInfo.PackageState mState;
	/**
	 * The view fields are transient and weak, so they are not serialized and do not keep a
	 * recycled row alive. A cleared reference yields null, and the redraw is then skipped.
	 */
	private transient WeakReference<ProgressBar> mProgressView;
	private transient WeakReference<ProgressBar> mIndeterminateProgressView;
	private transient WeakReference<TextView> mStatusView;
	
	private transient DownloadProgressObserver mObserver;
	/**
	 * Transient, so after deserialization it stays null until creatItemView runs again, and
	 * onChange drops notifications in the meantime.
	 */
	private transient Handler mHandler;

	
	public ProcessedItem(String packageName, MarketPackageInfo.PackageState state)
	{
		mPackage = packageName;
		mState = state;
	}

	public View creatItemView(LayoutInflater inflater, ViewGroup parent)
	{
		View convertView = inflater.inflate(R.layout.processed_item, parent, false);
		
		if (mHandler == null) {
			// The no-argument Handler binds to the looper of the thread calling creatItemView, so
			// progress messages are handled on that thread.
			mHandler = new ThisHandler();
		}
		
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.progressView = (ProgressBar)convertView.findViewById(R.id.progress_bar);
		viewHolder.indeterminateProgressView =
			(ProgressBar)convertView.findViewById(R.id.progress_bar_indeterminate);
		viewHolder.statusView = (TextView)convertView.findViewById(R.id.downloading_status);
		convertView.setTag(viewHolder);
		
		return convertView;
	}

	public void fillItemView(View itemView, ItemIconLoadingTask.OnLoadedListener listener)
	{
		startProcess(itemView);
	}

	private void startProcess(View itemView)
	{
		ViewHolder viewHolder = (ViewHolder)itemView.getTag();
		mProgressView = new WeakReference<ProgressBar>(viewHolder.progressView);
		mIndeterminateProgressView = new WeakReference<ProgressBar>(
									viewHolder.indeterminateProgressView);
		mStatusView = new WeakReference<TextView>(viewHolder.statusView);
		updateProgerss(itemView.getContext(), mState, viewHolder.progressView,
				viewHolder.indeterminateProgressView, viewHolder.statusView);
	}
	
	private void updateProgerss(Context context, MarketPackageInfo.PackageState state, 
					ProgressBar progressView, ProgressBar indeterminateProgressView,
					TextView statusView)
	{
		// Returns without drawing if any view is missing, for example when a weak reference has
		// been cleared.
		if (progressView == null || indeterminateProgressView == null || statusView == null) {
			return;
		}
		switch (state.ordinal()) {
		default:
			break;
		}
	}
	public void release()
	{
		// Clearing the field after unregistering makes a second call, such as the one from
		// finalize, do nothing.
		if (mObserver != null) {
			mObserver.unregister();
			mObserver = null;
		}
	}
	
    @Override
	protected void finalize() throws Throwable
	{
    	release();
		super.finalize();
	}

	class ViewHolder
    {
    	ProgressBar progressView;
    	ProgressBar indeterminateProgressView;
    	TextView statusView;
    }
	
	class ThisHandler extends Handler
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what) {
			case MSG_UPDATE_PROGRESS:
				// msg.obj carries the Context that DownloadProgressObserver.onChange passed in.
				// The views come from the references stored by the last fillItemView.
				updateProgerss((Context)msg.obj, MarketPackageInfo.PackageState.DOWNLOADING,
						mProgressView.get(),
						mIndeterminateProgressView.get(),
						mStatusView.get());
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}
	
	class DownloadProgressObserver extends ContentObserver
	{
		private final Context mContext;
		
		public DownloadProgressObserver(Context context)
		{
			super(new ThisHandler());
			mContext = context;
		}
		
		private void unregister()
		{
			mContext.getContentResolver().unregisterContentObserver(this);
		}

		@Override
		public void onChange(boolean selfChange)
		{
			if (mHandler != null) {
				mHandler.obtainMessage(MSG_UPDATE_PROGRESS, mContext).sendToTarget();
			}
		}
		
	}
}
