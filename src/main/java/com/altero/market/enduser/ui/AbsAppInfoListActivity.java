/*
 * Base screen for one application's detail list, handling the title, install actions and
 * package-state tracking, with subclasses supplying the button panel. Button clicks, dialog
 * buttons, content-observer callbacks and icon-load notices all become messages on mHandler, and
 * HandleMsg carries out the work later on the handler's thread. The shared UIDataStore holds the
 * current ApplicationItem; its change callback sets the title and points the ContentObserver at
 * that package's row in PackageInfos. Install, update and uninstall hand the store's contents to
 * other activities through intent extras, and cancelling an install rewrites the package row
 * directly. Subclasses are expected to call initView, which ends in initButtonPanel, and to
 * trigger initData through the INITIALIZE_DATA message.
 */
package com.altero.market.enduser.ui;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Toast;

import com.altero.market.enduser.MarketConstants;
import com.altero.market.enduser.R;
import com.altero.market.enduser.data.ApplicationItem;
import com.altero.market.enduser.data.IIconItem;
import com.altero.market.enduser.data.xml.XMLDataFactory;
import com.altero.market.enduser.downloader.DownloadService;
import com.altero.market.enduser.provider.Accounts;
import com.altero.market.enduser.provider.MarketPackageInfo;
import com.altero.market.enduser.provider.PackageInfos;
import com.altero.market.enduser.utils.BitmapLoadingTask;
import com.altero.market.enduser.utils.BitmapLoadingTaskInfo;
import com.altero.market.enduser.utils.ItemIconLoadingTask;
import com.altero.market.enduser.utils.UIUtility;
import com.altero.market.enduser.utils.XMLDataLoadingTask;

import java.io.File;
import java.util.HashSet;

public abstract class AbsAppInfoListActivity extends ListActivity implements IEnhancedActivity, MarketConstants,
        View.OnClickListener, UIConstants, UIDataStore.OnDataChangeListener {
    protected static final HashSet<String> sSupportedHosts;
    protected static final HashSet<String> sSupportedSchemes;

    static {
        // Filled once in the static initializer and shared by every instance; plain HashSets, so
        // any writes after class loading are not synchronized.
        sSupportedSchemes = new HashSet<String>();
        sSupportedSchemes.add("market");
        sSupportedSchemes.add("anmarket");
        sSupportedHosts = new HashSet<String>();
        sSupportedHosts.add("package");
    }

    protected AbsXMLListAdapter mAdapter = null;
    private XMLDataLoadingTask mCommitTask = null;
    private EditText mCommentView;
    protected ContentResolver mContentResolver;
    protected UIDataStore mDataStore;
    private XMLDataFactory.XMLError mError;
    /**
     * Written by ListViewOnScroll and read by the NOTIFY_ADD_XMLLIST handler, both on the main
     * thread, so no synchronization is needed.
     */
    private boolean mInScroll = false;
    protected View mListArea = null;
    protected View mLoadingIndicator = null;
    private ContentObserver mObserver;
    /**
     * Given to the adapter in initView; each finished batch of row icons restarts a one-second
     * delayed list refresh.
     */
    private final ItemIconLoadingTask.OnLoadedListener mIconNotfyListener = new IconOnLoad();
    private RatingBar mRatingView;
    protected PackageManager mPackageManager;
    private Toast mToast;
    /**
     * Holds the title icon load that is still running so that a new title or onDestroy can cancel
     * it before starting or finishing.
     */
    private BitmapLoadingTask mTitleIconTask = null;
    /**
     * Only the exact string "1" adds the sysupdate extra to the permission intent; null or any
     * other value leaves it out.
     */
    protected String mSysUpdate = null;

    /**
     * Created with the no-argument Handler constructor while the activity is constructed, so
     * messages run on the main looper and may touch views.
     */
    protected final Handler mHandler = new HandleMsg();

    /**
     * Returns null when the store is gone (after onDestroy) or holds no APP_ITEM; callers such as
     * safeStartActivity and the CANCEL_* handlers dereference it, so they rely on an item being
     * present.
     */
    public ApplicationItem getApplicationItem() {
        ApplicationItem appItem = null;
        if (mDataStore != null) {
            appItem = (ApplicationItem) mDataStore.getData(UIDataStore.DataKey.APP_ITEM);
        }
        return appItem;
    }

    public XMLDataFactory.XMLError getError() {
        return mError;
    }

    public UIDataStore getUIDataStore() {
        return mDataStore;
    }

    @Override
    public void onClick(View v) {
        // Every click only posts a message, so the actual work runs after the click callback
        // returns and shares one path with dialog and observer triggers.
        switch (v.getId()) {
            case R.id.updatebutton:
                mHandler.sendEmptyMessage(HandleMsg.UPDATE_PACKAGE);
                break;

            case R.id.buybutton:
            // Buy and install lead to the same install flow; any price handling happens in
            // PermissionActivity or later.
            case R.id.installbutton:
                mHandler.sendEmptyMessage(HandleMsg.INSTALL_PACKAGE);
                break;

            case R.id.uninstallbutton:
                mHandler.sendEmptyMessage(HandleMsg.NOTIFY_UNINSTALL_PACKAGE);
                break;

            case R.id.canceldownloadbutton:
                mHandler.sendEmptyMessage(HandleMsg.CANCEL_DOWNLOAD);
                break;

            case R.id.cancelinstallbutton:
                mHandler.sendEmptyMessage(HandleMsg.CANCEL_INSTALL);
                break;

            case R.id.launchbutton:
                mHandler.sendEmptyMessage(HandleMsg.LAUNCH_APP);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // UIUtility gets the first chance at every result, including REQUEST_CODE_LOGIN from
        // startLoginActivity; only results it reports as unhandled reach the framework.
        if (!UIUtility.onActivityResult(this, requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContentResolver = getContentResolver();
        mPackageManager = this.getPackageManager();

        // The observer is only created here; it is registered later in resetObserver, once the
        // package row is known.
        mObserver = new AbsAppinfoContentObServer(mHandler);

        mDataStore = new UIDataStore();
        // From here on, every value put into the store comes back through onDataChanged.
        mDataStore.setListener(this);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        // These ids are local to this method and must stay in step with onPrepareDialog and the
        // showDialog calls; for example 22 equals HandleMsg.DELETE_APPLICATION, which is how
        // NOTIFY_UNINSTALL_PACKAGE opens this uninstall confirmation.
        final int WAITING_DLG = 1;
        final int REQUIST_DLG = 2;
        final int CONFIRM_NOTIFY_APPLIST_DLG = 21;
        final int CONFIRM_NOTIFY_UNINSTALL_DLG = 22;
        final int RATING_DLG = 30;
        final int FEEDBACK_DLG = 31;
        final int PERMISSION_DLG = 40;
        switch (id) {
            case WAITING_DLG:
                dlg = UIUtility.createWaitingDialog(this);
                break;
            case REQUIST_DLG:
                dlg = UIUtility.createRequestDialog(this);
                break;
            // Rating, feedback and app-list confirmation leave dlg as null.
            case RATING_DLG:
                break;
            case FEEDBACK_DLG:
                break;
            case CONFIRM_NOTIFY_APPLIST_DLG:
                break;
            case CONFIRM_NOTIFY_UNINSTALL_DLG:
                // Assumes the store already holds the ApplicationItem whose name goes into the
                // confirmation text.
                final String appName = getApplicationItem().mName;
                final String msg = getString(R.string.msg_confirm_uninstall, appName);
                dlg = UIUtility.createConfirmDialog(this, R.string.title_confirm_uninstall, msg);
                break;
            case PERMISSION_DLG:
                dlg = UIUtility.createNetworkErrorDialog(this);
                break;
            default:
                dlg = super.onCreateDialog(id);
                break;
        }
        return dlg;
    }

    public void onDataChanged(UIDataStore.DataKey key, Object data) {
        // Dispatch goes by the runtime type of the value, not by the key, so any key carrying an
        // ApplicationItem updates the title and observer.
        if (data != null) {
            if (data instanceof ApplicationItem) {
                setApplicationItem((ApplicationItem) data);
            }
            if (data instanceof XMLDataFactory.AppInfoData) {
                // Passes false for isListInvalidated; the base setAppInfoData ignores it, but
                // overrides may use it.
                setAppInfoData(((XMLDataFactory.AppInfoData) data), false);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Only a task still in RUNNING is cancelled; a task already finished or still pending is
        // just left alone.
        if (mTitleIconTask != null && mTitleIconTask.getStatus() == AsyncTask.Status.RUNNING) {
            mTitleIconTask.cancel(true);
            mTitleIconTask = null;
        }
        if (mCommitTask != null && mCommitTask.getStatus() == AsyncTask.Status.RUNNING) {
            mCommitTask.cancel(true);
            mCommitTask = null;
        }
        // The observer must be unregistered before the store is dropped, because a late onChange
        // would post ON_OBSERVER_CHAGNED and read the item through the store.
        mContentResolver.unregisterContentObserver(mObserver);
        mDataStore.setListener(null);
        // After this, getApplicationItem returns null and the store's listener no longer points
        // back at this activity.
        mDataStore = null;

        super.onDestroy();
    }

    protected void onObserverChanged(ApplicationItem obj) {
        if (obj != null) {
            setTitle(obj);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        final int CONFIRM_NOTIFY_APPLIST_DLG = 21;
        final int CONFIRM_NOTIFY_UNINSTALL_DLG = 22;
        final int PERMISSION_DLG = 40;
        switch (id) {
            case CONFIRM_NOTIFY_APPLIST_DLG:
                break;
            case CONFIRM_NOTIFY_UNINSTALL_DLG:
                // A Message is obtained on every prepare because each one can be sent only once;
                // OK sends DELETE_APPLICATION, which starts UninstallActivity.
                Message msg = mHandler.obtainMessage(HandleMsg.DELETE_APPLICATION);
                UIUtility.setupConfirmDialog(dialog, msg);
                break;
            case PERMISSION_DLG:
                // Retry and Cancel come back through HandleMsg as DO_EXECUTORY and FINISH_ACTIVITY.
                UIUtility.setupNetworkErrorDialog(dialog, getError(),
                        mHandler.obtainMessage(HandleMsg.DO_EXECUTORY),
                        mHandler.obtainMessage(HandleMsg.FINISH_ACTIVITY));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The store is restored before the framework restores view state, so its data is in place
        // first.
        mDataStore.onRestoreInstanceState(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        mDataStore.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * The base version only swaps the full-screen loading indicator for the list area; it ignores
     * both arguments, and subclasses extend it to fill the list.
     */
    protected void setAppInfoData(XMLDataFactory.AppInfoData app, boolean isListInvalidated) {
        if (mLoadingIndicator != null) {
            mLoadingIndicator.setVisibility(View.INVISIBLE);
        }
        if (mListArea != null) {
            mListArea.setVisibility(View.VISIBLE);
        }
    }

    protected void setApplicationItem(ApplicationItem app) {
        if (app != null) {
            setTitle(app);
            // Re-points the observer at the new item's package row, so later state changes refresh
            // this title.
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
     * Hides with GONE, so the view gives up its layout space; the return value is always 0.
     */
    protected int setVisibility(View view, boolean visible) {
        if (view != null) {
            if (!visible) {
                view.setVisibility(View.GONE);
            } else {
                view.setVisibility(View.VISIBLE);
            }
        }
        return 0;
    }

    public void startLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        mDataStore.saveToIntent(intent);
        // The login result comes back through onActivityResult, where UIUtility handles it.
        startActivityForResult(intent, REQUEST_CODE_LOGIN);
    }

    /**
     * Looks up the package row for the latest user's account. If a row exists, the old
     * registration is dropped before the new one, so only one row is watched; notifyForDescendants
     * is true. With no row, the previous registration stays in place.
     */
    private void resetObserver(ApplicationItem app) {
        if (app != null) {
            final String userID = Accounts.getInstance(this).getLatestUserID();
            MarketPackageInfo packageInfo = MarketPackageInfo.getPackageInfo(mContentResolver, userID, app.mPackage);
            if (packageInfo != null) {
                final Uri uri = ContentUris.withAppendedId(PackageInfos.CONTENT_URI, packageInfo.mId);
                mContentResolver.unregisterContentObserver(mObserver);
                mContentResolver.registerContentObserver(uri, true, mObserver);
            }
        }
    }

    /**
     * A null launch intent, such as for a package with no launcher activity, does nothing; any
     * exception from the lookup or the start, including a missing item, is swallowed.
     */
    private void safeStartActivity() {
        ApplicationItem app = getApplicationItem();
        try {
            Intent it = mPackageManager.getLaunchIntentForPackage(app.mPackage);
            if (it != null) {
                startActivity(it);
            }
        } catch (Exception e) {
        }
    }

    private void sendCommit(String data) {
    }

    private void setTitle(ApplicationItem app) {
        View title = findViewById(R.id.title_appinfo);
        // fillTitleView fills the title's text views; the icon is then loaded separately below.
        app.fillTitleView(title);
        if (app.mIconUrl != null && app.mIconUrl.length() > 0) {
            // With an icon URL, the price/state slot is hidden and the thumbnail loads in the
            // background; with a null or empty URL, the title stays as fillTitleView left it.
            title.findViewById(R.id.price_or_state).setVisibility(View.INVISIBLE);
            if (mTitleIconTask != null && mTitleIconTask.getStatus() == AsyncTask.Status.RUNNING) {
                mTitleIconTask.cancel(true);
                mTitleIconTask = null;
            }
            // The loader gets the application context rather than this activity.
            final BitmapLoadingTask bmTask = new BitmapLoadingTask(getApplicationContext());
            bmTask.execute(new BitmapLoadingTaskInfo(app, title.findViewById(R.id.thumbnail)));
            mTitleIconTask = bmTask;
        }
    }

    protected void showToast(CharSequence text, int duration) {
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(this, text, duration);
        mToast.show();
    }

    /**
     * If the package is already downloaded and in WAIT_INSTALL, the flow skips the permission
     * screen and broadcasts ACTION_SYSINSTALL_APK with the row's URI. Otherwise it opens
     * PermissionActivity with the store's data and the install type. Both callers pass a non-null
     * type, so the result is requested with code 4. A SecurityException from the lookup or the
     * start is swallowed.
     */
    private void startPermissionActivity(INSTALL_TYPE type) {
        try {
            ApplicationItem app = getApplicationItem();
            String userID = Accounts.getInstance(this).getLatestUserID();
            MarketPackageInfo packageInfo = MarketPackageInfo.getPackageInfo(mContentResolver, userID, app.mPackage);

            if (packageInfo != null && MarketPackageInfo.PackageState.WAIT_INSTALL == packageInfo.mState) {
                Uri uri = ContentUris.withAppendedId(PackageInfos.CONTENT_URI, packageInfo.mId);
                Intent intent = new Intent(ACTION_SYSINSTALL_APK, uri);
                sendBroadcast(intent);

            } else {
                Intent intent = new Intent();
                intent.setClass(getBaseContext(), PermissionActivity.class);
                mDataStore.saveToIntent(intent);
                intent.putExtra(KEY_INSTALL_TYPE, type);

                if (mSysUpdate != null && mSysUpdate.equals("1")) {
                    intent.putExtra("com.altero.market.enduser.sysupdate", 1);
                }

                // A null type would start the screen without asking for a result.
                if (type == null) {
                    startActivity(intent);
                } else {
                    startActivityForResult(intent, 4);
                }
            }
        } catch (SecurityException e) {
        }
    }

    private void startUninstallActivity() {
        final Intent intent = new Intent(this, UninstallActivity.class);
        mDataStore.saveToIntent(intent);
        startActivity(intent);
    }

    protected void initData() {
        // Runs through the INITIALIZE_DATA message and copies the launching intent's extras into
        // the store, which then reports each value through onDataChanged.
        mDataStore.loadFromIntent(getIntent());
    }

    protected void initView() {
        ListView lv = this.getListView();
        if (lv != null) {
            // The scroll listener maintains mInScroll, which defers list refreshes while the list
            // moves.
            lv.setOnScrollListener(new ListViewOnScroll());
            lv.setBackgroundColor(getResources().getColor(R.color.background_blue));
            lv.setDivider(getResources().getDrawable(R.drawable.ic_list_divider));
        }
        // The adapter gets mIconNotfyListener, so icon loads for any rows it is given lead to
        // debounced refreshes.
        mAdapter = new XMLAppInfoAdapter(getBaseContext(), mIconNotfyListener);
        mLoadingIndicator = findViewById(R.id.full_screen_loading_indicator);
        mListArea = findViewById(R.id.list_area);
        setListAdapter(mAdapter);
        // Called last so the subclass can find the views already in place and use mAdapter.
        initButtonPanel();
    }

    protected abstract void initButtonPanel();

    class AbsAppinfoContentObServer extends ContentObserver {
        public AbsAppinfoContentObServer(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            mHandler.sendEmptyMessage(HandleMsg.ON_OBSERVER_CHAGNED);
        }
    }

    class HandleMsg extends Handler {
        /**
         * Message codes; some values also serve as dialog ids, since 22 (DELETE_APPLICATION) is
         * the uninstall confirmation dialog and 40 (DO_EXECUTORY) matches the network-error dialog
         * id.
         */
        static final int CANCEL_DOWNLOAD = 25;
        static final int CANCEL_INSTALL = 24;
        static final int DELETE_APPLICATION = 22;
        static final int DO_EXECUTORY = 40;
        static final int FINISH_ACTIVITY = 41;
        static final int INITIALIZE_DATA = 1;
        static final int INSTALL_PACKAGE = 20;
        static final int LAUNCH_APP = 23;
        static final int NOTIFY_ADD_XMLLIST = 2;
        static final int NOTIFY_UNINSTALL_PACKAGE = 12;
        static final int ON_OBSERVER_CHAGNED = 30;
        static final int SHOW_FEEDBACK_DLG = 28;
        static final int SHOW_RATING_DLG = 27;
        static final int SHOW_UNINSTALL_DLG_ONCONTEXT = 11;
        static final int UPDATE_PACKAGE = 21;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case INITIALIZE_DATA:
                    initData();
                    break;

                case NOTIFY_ADD_XMLLIST:
                    // postpone the refresh while the list is scrolling
                    if (mInScroll) {
                        // Removing first keeps at most one pending refresh; the check repeats
                        // every 1000 ms until scrolling stops.
                        this.removeMessages(NOTIFY_ADD_XMLLIST);
                        this.sendEmptyMessageDelayed(NOTIFY_ADD_XMLLIST, 1000);
                    } else {
                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case SHOW_UNINSTALL_DLG_ONCONTEXT:
                    // 21 is the CONFIRM_NOTIFY_APPLIST_DLG id in onCreateDialog.
                    showDialog(21);
                    break;

                case UPDATE_PACKAGE:
                    startPermissionActivity(INSTALL_TYPE.update);
                    break;

                case INSTALL_PACKAGE:
                    startPermissionActivity(INSTALL_TYPE.install);
                    break;

                case NOTIFY_UNINSTALL_PACKAGE:
                    // The code 22 is used here as a dialog id, which shows the uninstall
                    // confirmation; its OK button later sends 22 as a message, which lands in the
                    // case below.
                    showDialog(DELETE_APPLICATION);
                    break;

                case DELETE_APPLICATION:
                    startUninstallActivity();
                    break;

                case SHOW_RATING_DLG:
                    if (mRatingView != null) {
                    }
                    break;

                case SHOW_FEEDBACK_DLG:
                    if (mCommentView != null) {
                    }
                    break;

                case CANCEL_DOWNLOAD:
                    // Cancels by package name; a missing item throws here.
                    DownloadService.cancel(mContentResolver, getApplicationItem().mPackage);
                    break;

                case CANCEL_INSTALL: {
                    ApplicationItem app = getApplicationItem();
                    final String userID = Accounts.getInstance(AbsAppInfoListActivity.this).getLatestUserID();
                    MarketPackageInfo packageInfo = MarketPackageInfo.getPackageInfo(mContentResolver, userID,
                            app.mPackage);
                    // Acts only while the download is complete but not yet installed. It deletes
                    // the file and ignores whether the delete worked, then resets the row to
                    // NOT_INSTALL with an empty path and removes the package's notification. That
                    // row update also fires this activity's observer.
                    if (packageInfo != null && MarketPackageInfo.PackageState.WAIT_INSTALL == packageInfo.mState) {
                        File cancelFile = new File(packageInfo.mDownloadPath);
                        cancelFile.delete();
                        Uri dburi = ContentUris.withAppendedId(PackageInfos.CONTENT_URI, packageInfo.mId);
                        ContentValues values = new ContentValues();
                        values.put("download_path", "");
                        values.put("state", MarketPackageInfo.PackageState.NOT_INSTALL.toString());
                        mContentResolver.update(dburi, values, null, null);
                        Notificator notify = new Notificator(AbsAppInfoListActivity.this);
                        notify.remove(packageInfo.mPackageName);
                    }
                }
                    break;

                case ON_OBSERVER_CHAGNED:
                    onObserverChanged(getApplicationItem());
                    break;

                case LAUNCH_APP:
                    safeStartActivity();
                    break;

                case DO_EXECUTORY:
                    // Reached from the network-error dialog's Retry button, set up in
                    // onPrepareDialog; its Cancel button sends FINISH_ACTIVITY.
                    doExecutory(DO_EXECUTORY);
                    break;

                case FINISH_ACTIVITY:
                    finish();
                    break;

                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    class IconOnLoad implements ItemIconLoadingTask.OnLoadedListener {
        public void OnLoaded(IIconItem[] items) {
            // Each batch restarts the 1000 ms timer, so a burst of icon loads yields one refresh
            // one second after the last batch.
            mHandler.removeMessages(HandleMsg.NOTIFY_ADD_XMLLIST);
            mHandler.sendEmptyMessageDelayed(HandleMsg.NOTIFY_ADD_XMLLIST, 1000);
        }
    }

    class ListViewOnScroll implements AbsListView.OnScrollListener {
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }

        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Both touch scrolling and flinging count as scrolling; only SCROLL_STATE_IDLE clears
            // the flag.
            if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                mInScroll = true;
            } else {
                mInScroll = false;
            }
        }
    }
}
