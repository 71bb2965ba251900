/*
 * Base for screens that show one application's header (title and thumbnail icon) above their own
 * content. onCreate creates a UIDataStore and listens to it; when an ApplicationItem arrives, the
 * header is filled, an icon download starts and a content observer is registered on that app's
 * package-info row. Observer changes and network-error dialog buttons come back as messages on
 * mHandler, which refreshes the header, retries through doExecutory, finishes, or reruns initData.
 * Subclasses supply the button panel and may override setAppInfoData, and the data store is saved
 * and restored along with the activity.
 */
package com.altero.market.enduser.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.altero.market.enduser.MarketConstants;
import com.altero.market.enduser.R;
import com.altero.market.enduser.data.ApplicationItem;
import com.altero.market.enduser.data.xml.XMLDataFactory;
import com.altero.market.enduser.provider.Accounts;
import com.altero.market.enduser.provider.MarketPackageInfo;
import com.altero.market.enduser.provider.PackageInfos;
import com.altero.market.enduser.utils.BitmapLoadingTask;
import com.altero.market.enduser.utils.BitmapLoadingTaskInfo;
import com.altero.market.enduser.utils.UIUtility;

public abstract class AbsAppHeaderActivity extends Activity
		implements IEnhancedActivity, MarketConstants, View.OnClickListener, UIConstants, UIDataStore.OnDataChangeListener {

	
	protected ContentResolver mContentResolver;
	/**
	 * One observer, re-registered for each new app, so it watches at most one package-info URI at
	 * a time.
	 */
	private ContentObserver mObserver;

	protected PackageManager mPackageManager;
	protected UIDataStore mDataStore;

	private XMLDataFactory.XMLError mError;
	protected View mListArea = null;
	protected View mLoadingIndicator = null;
	private Toast mToast;

	/**
	 * Most recent icon download, kept so a running one can be cancelled when a new header is set
	 * or the activity is destroyed.
	 */
	private BitmapLoadingTask mTitleIconTask = null;

	protected final Handler mHandler = new HandleMsg();

	/**
	 * Looks the package up under the latest user id; if no row exists the previous registration is
	 * left as it is. Unregistering first keeps the observer on a single URI, and descendants of
	 * that row also notify it.
	 */
	private void resetObserver(ApplicationItem app) {
		if (app != null) {
			String latestUserId = Accounts.getInstance(getApplicationContext()).getLatestUserID();
			MarketPackageInfo pkginfo = MarketPackageInfo.getPackageInfo(mContentResolver, latestUserId,
					app.mPackage);
			if (pkginfo != null) {
				Uri observerUri = ContentUris.withAppendedId(PackageInfos.CONTENT_URI, pkginfo.mId);
				mContentResolver.unregisterContentObserver(mObserver);
				mContentResolver.registerContentObserver(observerUri, true, mObserver);
			}
		}
	}

	private void setTitle(ApplicationItem app) {
		View appTitle = findViewById(R.id.title_appinfo);
		app.fillTitleView(appTitle);

		// The icon is fetched only for a non-empty URL, and price_or_state is hidden in that case;
		// otherwise the view keeps whatever fillTitleView set.
		if (app.mIconUrl != null && app.mIconUrl.length() > 0) {
			appTitle.findViewById(R.id.price_or_state).setVisibility(View.INVISIBLE);
			// Only a RUNNING task is cancelled; a task still pending is just dropped from the
			// field and replaced.
			if (mTitleIconTask != null && mTitleIconTask.getStatus() == AsyncTask.Status.RUNNING) {
				mTitleIconTask.cancel(true);
				mTitleIconTask = null;
			}

			BitmapLoadingTask task = new BitmapLoadingTask(getApplicationContext());
			mTitleIconTask = task;
			task.execute(new BitmapLoadingTaskInfo(app, appTitle.findViewById(R.id.thumbnail)));
		}

	}

	/**
	 * Returns null when no store exists, for example after onDestroy has cleared it.
	 */
	public ApplicationItem getApplicationItem() {
		ApplicationItem ret = null;
		if (mDataStore != null) {
			ret = (ApplicationItem) mDataStore.getData(UIDataStore.DataKey.APP_ITEM);
		}
		return ret;
	}

	public XMLDataFactory.XMLError getError() {
		return mError;
	}

	public UIDataStore getUIDataStore() {
		return mDataStore;
	}

	protected abstract void initButtonPanel();

	protected void initData() {
		mDataStore.loadFromIntent(getIntent());
	}

	protected void initView() {
		initButtonPanel();
	}

	/**
	 * UIUtility gets the first chance at the result; the superclass sees it only when UIUtility
	 * returns false.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!UIUtility.onActivityResult(this, requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btn_search: {
				onSearchRequested();
				break;
			}
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContentResolver = getContentResolver();
		mPackageManager = getPackageManager();
		mObserver = new AbsAppHeadContentObServer(mHandler);

		mDataStore = new UIDataStore();
		mDataStore.setListener(this);
	}

	/**
	 * The two type checks are independent rather than else-if, so a value matching both reaches
	 * both setters; setAppInfoData always gets refresh set to false here.
	 */
	public void onDataChanged(UIDataStore.DataKey key, Object data) {
		if (data != null) {
			if (data instanceof ApplicationItem) {
				setApplicationItem((ApplicationItem) data);
			}
			if ((data instanceof XMLDataFactory.AppInfoData)) {
				setAppInfoData((XMLDataFactory.AppInfoData) data, false);
			}
		}
	}

	/**
	 * Stops the icon download, unregisters the observer and detaches the store listener;
	 * afterwards mDataStore is null, so store-backed calls must not run after this.
	 */
	protected void onDestroy() {
		if (mTitleIconTask != null && mTitleIconTask.getStatus() == AsyncTask.Status.RUNNING) {
			mTitleIconTask.cancel(true);
			mTitleIconTask = null;
		}

		mContentResolver.unregisterContentObserver(this.mObserver);
		mDataStore.setListener(null);
		mDataStore = null;

		super.onDestroy();
	}

	protected void onObserverChanged(ApplicationItem info) {
		if (info != null) {
			setTitle(info);
		}
	}

	/**
	 * Unknown ids yield null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DLG_WAITING_REQUEST: {
				dialog = UIUtility.createRequestDialog(this);
				break;
			}
			case DLG_WAITING: {
				dialog = UIUtility.createWaitingDialog(this);
				break;
			}
			case DLG_NETWORK_ERROR: {
				dialog = UIUtility.createNetworkErrorDialog(this);
				break;
			}
		}

		return dialog;
	}

	/**
	 * Fresh retry and cancel messages are built each time the dialog is shown; retry leads to
	 * doExecutory with RESULT_CODE_NETWORK_RETRY and cancel finishes the activity.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
			case DLG_NETWORK_ERROR: {
				XMLDataFactory.XMLError error = getError();
				Message msgRetry = mHandler.obtainMessage(MSG_NETWORK_ERROR_RETRY);
				Message msgReturn = this.mHandler.obtainMessage(MSG_NETWORK_ERROR_CANCEL);
				UIUtility.setupNetworkErrorDialog(dialog, error, msgRetry, msgReturn);
				break;
			}
		}
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		mDataStore.onRestoreInstanceState(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}

	protected void onSaveInstanceState(Bundle outState) {
		mDataStore.onSaveInstanceState(outState);
		super.onSaveInstanceState(outState);
	}

	protected void setAppInfoData(XMLDataFactory.AppInfoData data, boolean refresh) {
	}

	protected void setApplicationItem(ApplicationItem app) {
		if (app != null) {
			setTitle(app);
			resetObserver(app);
		}

	}

	protected void setEnable(View view, boolean enable) {
		if (view != null) {
			view.setEnabled(enable);
		}
	}

	public void setError(XMLDataFactory.XMLError error) {
		mError = error;
	}

	/**
	 * False hides with GONE, so the view takes no space; the return value is always 0.
	 */
	protected int setVisibility(View view, boolean visibility) {
		if (view != null) {
			if (!visibility) {
				view.setVisibility(View.GONE);
			} else {
				view.setVisibility(View.VISIBLE);
			}
		}

		return 0;
	}

	/**
	 * Cancelling the previous toast keeps rapid messages from queueing behind each other.
	 */
	protected void showToast(CharSequence text, int duration) {
		if (mToast != null) {
			mToast.cancel();
		}
		mToast = Toast.makeText(this, text, duration);
		mToast.show();
	}

	/**
	 * The store contents travel with the login intent; the result comes back through
	 * onActivityResult and UIUtility.
	 */
	public void startLoginActivity() {
		Intent intent = new Intent(this, LoginActivity.class);
		mDataStore.saveToIntent(intent);
		startActivityForResult(intent, REQUEST_CODE_LOGIN);
	}

	public class HandleMsg extends Handler {

		/**
		 * Unknown message codes fall through to the default Handler behaviour.
		 */
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_NETWORK_ERROR_RETRY: {
					doExecutory(RESULT_CODE_NETWORK_RETRY);
					break;
				}
				case MSG_NETWORK_ERROR_CANCEL: {
					finish();
					break;
				}
				case MSG_OBSERVER_CHANGED: {
					onObserverChanged(getApplicationItem());
					break;
				}
				case MSG_INIT_DATA: {
					initData();
					break;
				}
				default: {
					super.handleMessage(msg);
					break;
				}
			}
		}
	}

	class AbsAppHeadContentObServer extends ContentObserver {

		public AbsAppHeadContentObServer(Handler handler) {
			super(handler);
		}

		/**
		 * Does not refresh the header directly; it posts MSG_OBSERVER_CHANGED so the refresh runs
		 * in handleMessage with the store's current item.
		 */
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			AbsAppHeaderActivity.this.mHandler.sendEmptyMessage(MSG_OBSERVER_CHANGED);
		}
	}
}
