/*
 * Shows one application's details as a list, loading them in the background from a request built
 * either from a clickable item passed in the launching intent or from the first path segment of a
 * supported URI. initData picks the request. initListData skips loading when mDataStore already
 * holds app info, requires login for auth levels above 1, and runs an XMLDataLoadingTask whose
 * adapter toggles the loading indicator and puts results into mDataStore. When the application
 * item is set or changes, updateButtons chooses the visible action buttons from the device install
 * state and the stored package record.
 */
package com.altero.market.enduser.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.altero.market.enduser.R;
import com.altero.market.enduser.data.ActionItem;
import com.altero.market.enduser.data.ApplicationItem;
import com.altero.market.enduser.data.ClickableItem;
import com.altero.market.enduser.data.IImportantData;
import com.altero.market.enduser.data.IListItem;
import com.altero.market.enduser.data.SubjectItem;
import com.altero.market.enduser.data.UIDataFactory;
import com.altero.market.enduser.data.xml.XMLData;
import com.altero.market.enduser.data.xml.XMLDataFactory;
import com.altero.market.enduser.data.xml.XMLType;
import com.altero.market.enduser.provider.Accounts;
import com.altero.market.enduser.provider.MarketPackageInfo;
import com.altero.market.enduser.provider.MarketPackageInfo.PackageState;
import com.altero.market.enduser.utils.DataLoadingTaskInfo;
import com.altero.market.enduser.utils.PackageUtil;
import com.altero.market.enduser.utils.UIUtility;
import com.altero.market.enduser.utils.XMLDataAdapter;
import com.altero.market.enduser.utils.XMLDataLoadingTask;

import java.util.ArrayList;
import java.util.List;

public class AppInfoActivity extends AbsAppInfoListActivity {
	private SharedPreferences mPreferences;
	private UIDataFactory mFactory;

	private View mButtonSpacerLeft = null;
	private View mButtonSpacerRight = null;
	private View mBuyButton = null;
	private View mCancelInstallButton = null;
	private View mCanceldownloadButton = null;
	private View mInstallButton = null;
	private View mLaunchButton = null;

	private XMLDataLoadingTask mListTask = null;
	private View mRefundButton = null;
	private View mUninstallButton = null;

	private View mUninstallandrefundButton = null;

	private View mUpdateButton = null;

	/**
	 * Receives the list task's callbacks: onStart hides the list behind the loading indicator,
	 * onGotData stores data implementing IImportantData into mDataStore and reports anything else
	 * as an error, and onFinished reverses the visibility and reports any task infos passed back.
	 */
	public class AppInfoDataAdapter implements XMLDataAdapter {
		@Override
		public void onCancelled() {
		}

		@Override
		public void onFinished(DataLoadingTaskInfo[] taskinfos) {
			if (mLoadingIndicator != null) {
				mLoadingIndicator.setVisibility(View.GONE);
			}
			if (mListArea != null) {
				mListArea.setVisibility(View.VISIBLE);
			}
			// A non-empty array holds task infos to report as errors; an empty one finishes
			// silently.
			if (taskinfos.length > 0) {
				UIUtility.handleError(AppInfoActivity.this, null, taskinfos);
			}
		}

		@Override
		public boolean onGotData(XMLData data, DataLoadingTaskInfo taskinfo) {
			if (data instanceof IImportantData) {
				((IImportantData) data).putImportantData(mDataStore);
			} else {
				DataLoadingTaskInfo[] taskinfos = { taskinfo };
				UIUtility.handleError(AppInfoActivity.this, null, taskinfos);
			}
			// Returns true in both branches, including after an error was reported.
			return true;
		}

		@Override
		public void onStart() {
			if (mLoadingIndicator != null) {
				mLoadingIndicator.setVisibility(View.VISIBLE);
			}
			if (mListArea != null) {
				mListArea.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * 更新Button的状态
	 */
	private void updateButtons(ApplicationItem item) {
		// The stored package record is looked up for the most recent user ID, so an account with
		// no record gets the plain install button below.
		String latestuserid = Accounts.getInstance(this).getLatestUserID();

		MarketPackageInfo mpInfo = MarketPackageInfo.getPackageInfo(
				mContentResolver, latestuserid, item.mPackage);

		// Everything is hidden first so that only the buttons chosen below remain visible; launch
		// is also disabled until the installed-and-current branch enables it again.
		setVisibility(mCanceldownloadButton, false);
		setVisibility(mRefundButton, false);
		setVisibility(mUpdateButton, false);
		setVisibility(mBuyButton, false);
		setVisibility(mUninstallandrefundButton, false);
		setVisibility(mUninstallButton, false);
		setVisibility(mInstallButton, false);
		setVisibility(mBuyButton, false);
		setVisibility(mCancelInstallButton, false);
		setVisibility(mLaunchButton, false);

		setVisibility(mButtonSpacerLeft, false);
		setVisibility(mButtonSpacerRight, false);

		setEnable(mLaunchButton, false);

		boolean isInstalled = PackageUtil.isPackageInstalled(AppInfoActivity.this, item.mPackage);
		// Installed: a sysupdate value of "1" forces the update button even without a newer
		// version; otherwise update shows only when the item's version code is newer than the
		// installed one, else launch shows. Uninstall shows in all three cases.
		if (isInstalled) {
			if (mSysUpdate != null && mSysUpdate.equals("1")) {
				setVisibility(mUpdateButton, true);
				setEnable(mUpdateButton, true);
			} else if (PackageUtil.isPackageHasUpdate(this, item.mPackage,
					item.mVersionCode)) {
				setVisibility(mUpdateButton, true);
				setEnable(mUpdateButton, true);
			} else {
				setVisibility(mLaunchButton, true);
				setEnable(mLaunchButton, true);
			}
			setVisibility(mUninstallButton, true);
		} else {
			// Not installed and no stored record: only install shows, centred by both spacers.
			if (mpInfo == null) {
				setVisibility(mInstallButton, true);
				setVisibility(mButtonSpacerLeft, true);
				setVisibility(mButtonSpacerRight, true);
			}
			
			if (mpInfo != null) {
				// Example: a DOWNLOADED record shows install and cancel-install side by side, both
				// enabled, with no spacers; WAIT_INSTALL shows both too but leaves install's
				// enabled state as earlier calls set it. Any other state falls back to a centred
				// install button.
				if (PackageState.DOWNLOADING == mpInfo.mState) {
					setVisibility(mCanceldownloadButton, true);
					setVisibility(mButtonSpacerLeft, true);
					setVisibility(mButtonSpacerRight, true);
				} else if (PackageState.DOWNLOADED == mpInfo.mState) {
					setEnable(mInstallButton, true);
					setEnable(mCancelInstallButton, true);
					setVisibility(mInstallButton, true);
					setVisibility(mCancelInstallButton, true);
				} else if (PackageState.WAIT_INSTALL == mpInfo.mState) {
					setVisibility(mInstallButton, true);
					setEnable(mCancelInstallButton, true);
					setVisibility(mCancelInstallButton, true);
				} else {
					setVisibility(mInstallButton, true);
					setVisibility(mButtonSpacerLeft, true);
					setVisibility(mButtonSpacerRight, true);
				}
			}
		}

	}

	private void updateUserPanel(String packageName, PackageState state,
			int grade, String comment, boolean bLiked) {
		if (bLiked || state != null) {
			if (state == PackageState.DOWNLOADING) {

			}

			if (state == PackageState.DOWNLOADED) {

			}

			if (state == PackageState.WAIT_INSTALL) {

			}
		}
	}

	/**
	 * Hands the click to the item itself; anything that is not a ClickableItem, including null,
	 * only logs a warning.
	 */
	protected final void clickItem(Object itemdata) {
		ClickableItem data = null;
		if (itemdata != null && (itemdata instanceof ClickableItem)) {
			data = (ClickableItem) itemdata;
		}
		if (data == null) {
			Log.w("AppInfoActivity", "Not get the Click data.");
		}

		if (data != null) {
			data.onClick(this);
		}
		return;
	}

	@Override
	public void doExecutory(int operate) {
		// Reloads the screen's data for operation codes 3 and 40; other codes are ignored.
		if (operate == 3
				|| operate == 40) {
			initData();
		}
	}

	@Override
	protected void initButtonPanel() {
		mLaunchButton = findViewById(R.id.launchbutton);
		if (mLaunchButton != null) {
			mLaunchButton.setOnClickListener(this);
			mLaunchButton.setEnabled(false);
		}

		mUpdateButton = findViewById(R.id.updatebutton);
		if (mUpdateButton != null) {
			mUpdateButton.setOnClickListener(this);
			mUpdateButton.setEnabled(false);
		}

		mBuyButton = findViewById(R.id.buybutton);
		if (mBuyButton != null) {
			mBuyButton.setOnClickListener(this);
			mBuyButton.setEnabled(false);
		}

		mInstallButton = findViewById(R.id.installbutton);
		if (mInstallButton != null) {
			mInstallButton.setOnClickListener(this);
			mInstallButton.setEnabled(false);
		}

		mCancelInstallButton = findViewById(R.id.cancelinstallbutton);
		if (mCancelInstallButton != null) {
			mCancelInstallButton.setOnClickListener(this);
			mCancelInstallButton.setEnabled(false);
		}

		mRefundButton = findViewById(R.id.refundbutton);
		if (mRefundButton != null) {
			mRefundButton.setOnClickListener(this);
			mRefundButton.setEnabled(false);
		}

		mUninstallButton = findViewById(R.id.uninstallbutton);
		if (mUninstallButton != null) {
			mUninstallButton.setOnClickListener(this);
			mUninstallButton.setEnabled(false);
		}

		mUninstallandrefundButton = findViewById(R.id.uninstallandrefundbutton);
		if (mUninstallandrefundButton != null) {
			mUninstallandrefundButton.setOnClickListener(this);
			mUninstallandrefundButton.setEnabled(false);
		}

		mCanceldownloadButton = findViewById(R.id.canceldownloadbutton);
		if (mCanceldownloadButton != null) {
			mCanceldownloadButton.setOnClickListener(this);
			mCanceldownloadButton.setEnabled(false);
		}

		mButtonSpacerLeft = findViewById(R.id.buttons_spacer_left);
		mButtonSpacerRight = findViewById(R.id.buttons_spacer_right);

		return;
	}

	@Override
	protected void initData() {
		super.initData();
		Intent itemintent = getIntent();
		ClickableItem clickitem = (ClickableItem) itemintent
				.getSerializableExtra(ClickableItem.KEY_ACTIONITEM);
		// The sysupdate extra feeds the forced-update branch in updateButtons.
		mSysUpdate = (String) itemintent
				.getSerializableExtra("com.altero.market.enduser.sysupdate");
		// Without a clickable item the intent needs a URI whose scheme and host are both in the
		// supported sets, or nothing loads. For path segments [pkg, x] only pkg is used, giving a
		// package URL at auth level 1; a URI with no segments closes the activity.
		if (clickitem == null) {
			Uri uri = itemintent.getData();
			if (uri == null) {
				return;
			}
			if (!sSupportedSchemes.contains(uri.getScheme())) {
				return;
			}
			if (!sSupportedHosts.contains(uri.getHost())) {
				return;
			}
			List<String> segments = uri.getPathSegments();
			if (segments != null && segments.size() > 0) {
				String packagename = segments.get(0);
				DataLoadingTaskInfo taskinfo = new DataLoadingTaskInfo(
						ClickableItem.generateUrl(
								"package", packagename),
						1, XMLType.APP_INFO,
						null);
				initListData(taskinfo);
			} else {
				finish();
			}
		} else {
			// A passed application item goes into mDataStore before the request is built from the
			// item's URL, auth level and XML type.
			if (clickitem instanceof ApplicationItem) {
				((ApplicationItem) clickitem).putImportantData(mDataStore);
			}

			DataLoadingTaskInfo taskinfo = new DataLoadingTaskInfo(
					clickitem.mUrl, clickitem.mAuthLevel,
					clickitem.getXMLType(), null);

			initListData(taskinfo);
		}
		return;
	}

	protected void initListData(DataLoadingTaskInfo taskinfo) {

		// A stored APP_INFO object ends the call here, so a fetch only happens while the store
		// lacks it.
		Object object = mDataStore.getData(UIDataStore.DataKey.APP_INFO);
		if (object != null) {
			return;
		}

		// Auth levels above 1 need a signed-in account; without one the login screen opens and no
		// task starts.
		if (taskinfo.mAuthLevel > 1) {
			Accounts accounts = Accounts.getInstance(this);
			if (!accounts.isLogin()) {
				startLoginActivity();
				return;
			}
		}

		// At most one list task runs at a time: a running one is cancelled before its replacement
		// starts, each with a fresh adapter.
		if (mListTask != null
				&& mListTask.getStatus() == AsyncTask.Status.RUNNING) {
			mListTask.cancel(true);
		}
		mListTask = new XMLDataLoadingTask(getApplicationContext(),
				new AppInfoDataAdapter());
		mListTask.execute(taskinfo);
		return;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Returns false so no context item is handled here; the menu itself is cleared in
		// onCreateContextMenu.
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		setContentView(R.layout.activity_appinfo);
		mFactory = UIDataFactory.createInstance(this);

		initView();
		// Data loading is deferred by 200 ms through the handler's INITIALIZE_DATA message instead
		// of running inside onCreate.
		mHandler.sendEmptyMessageDelayed(HandleMsg.INITIALIZE_DATA, 200L);
		getListView().setOnCreateContextMenuListener(this);

		View searchbtn = findViewById(R.id.btn_search);
		// INVISIBLE hides the search button but keeps its layout space.
		searchbtn.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.clear();
	}

	@Override
	protected void onDestroy() {
		// Cancelling a running load stops AsyncTask from delivering its result to this destroyed
		// activity.
		if (mListTask != null
				&& mListTask.getStatus() == AsyncTask.Status.RUNNING) {
			mListTask.cancel(true);
			mListTask = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		Object itemdata = l.getItemAtPosition(position);
		// Rows that are not ClickableItem fall back to the base class handling.
		if (itemdata == null || !(itemdata instanceof ClickableItem)) {
			super.onListItemClick(l, v, position, id);
			return;
		}
		clickItem(itemdata);
	}

	@Override
	protected void onObserverChanged(ApplicationItem info) {
		// Null is ignored; buttons are refreshed before the base class handles the change.
		if (info != null) {
			updateButtons(info);
			super.onObserverChanged(info);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Buttons are recomputed on resume because install state is read from the device each time
		// and may differ after leaving the screen.
		ApplicationItem item = getApplicationItem();
		if (item != null) {
			updateButtons(item);
		}
	}

	@Override
	protected void setAppInfoData(XMLDataFactory.AppInfoData appinfo, boolean bLocal) {
		super.setAppInfoData(appinfo, bLocal);

		// Once details arrive, install, update and buy become enabled; which of them is visible
		// stays with updateButtons.
		if (appinfo != null) {
			setEnable(mInstallButton, true);
			setEnable(mUpdateButton, true);
			setEnable(mBuyButton, true);

			mAdapter.setItems(appinfo.getItems());

			ApplicationItem ai = getApplicationItem();
			if (ai != null) {
				// User items are a subject header and a share action carrying the app name plus
				// the share title and description strings.
				ArrayList<IListItem> appinfoItems = new ArrayList<IListItem>();
				appinfoItems
						.add(SubjectItem.create(getApplicationContext()
								.getResources().getString(
										R.string.label_wb_subject)));
				
				appinfoItems.add(ActionItem.create(ACTION_SHARE_IT, ai.mName, "",
						getApplicationContext().getResources().getString(R.string.label_wb_title)
						, getApplicationContext().getResources().getString(R.string.label_wb_desc)));

				mAdapter.setUserItems(appinfoItems);
			}
		}
	}

	@Override
	protected void setApplicationItem(ApplicationItem item) {
		super.setApplicationItem(item);
		// Uninstall and both cancel buttons are enabled here, then updateButtons decides which of
		// them are visible.
		if (item != null) {
			setEnable(mUninstallButton, true);
			setEnable(mCanceldownloadButton, true);
			setEnable(mCancelInstallButton, true);
			updateButtons(item);
		}
	}

}
