/*
 * Uninstalls one app through the system uninstaller. initData finishes at once unless mDataStore
 * holds an APP_ITEM; otherwise it sets mUninstalled. When setApplicationItem receives an item, it
 * shows a status text and starts ACTION_DELETE for that package with
 * REQUEST_CODE_SYSTEM_UNINSTALL. When that request returns, the screen closes if mUninstalled is
 * set. A package-removed receiver stays registered from onCreate until onDestroy.
 */
package com.altero.market.enduser.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.altero.market.enduser.R;
import com.altero.market.enduser.data.ApplicationItem;

public class UninstallActivity extends AbsAppHeaderActivity {

    private static final IntentFilter sFilter;
    static {
        sFilter = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
        // Package-removed broadcasts carry a "package:" data URI, and a filter with no scheme does
        // not match intents that have data, so this scheme is needed.
        sFilter.addDataScheme("package");
    }
    private BroadcastReceiver mReceiver;

    /**
     * arg1 values carried by MSG_UNINSTALL_COMPLETE.
     */
    private static final int SUCCEEDED = 1;

    private static final int FAILED = 0;

    private View mButtonSpacerLeft = null;

    private View mButtonSpacerRight = null;

    private View mCancelButton = null;

    private View mOkButton = null;

    private View mButtonPanel;

    private View mProgressBar;

    private TextView mStatusTextView;

    /**
     * Set to true in initData as soon as an app item exists, before any uninstall runs; it is kept
     * across recreation under STOREKEY_UNINSTALLED.
     */
    private boolean mUninstalled;

    /**
     * Created with the activity, so it is bound to the looper of the constructing thread.
     */
    private Handler mHandler = new UnInstallHandler();

    public class UninstallReciver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class UnInstallHandler extends Handler {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case UninstallActivity.MSG_UNINSTALL_COMPLETE:
                    if (msg.arg1 == SUCCEEDED) {

                    }
                    break;
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uninstall);
        mReceiver = new UninstallReciver();
        // Registered before initData, which may call finish at once; onDestroy still unregisters
        // it, so the register and unregister calls stay paired.
        registerReceiver(mReceiver, sFilter);
        initView();
        initData();

    }

    /**
     * Builds a URI of the form "package:<name>" for ACTION_DELETE; the outcome returns to
     * onActivityResult under REQUEST_CODE_SYSTEM_UNINSTALL.
     */
    private void uninstallPackageBySystem(final String packageName) {
        final Uri uri = Uri.fromParts("package", packageName, null);
        final Intent intent = new Intent(Intent.ACTION_DELETE, uri);
        startActivityForResult(intent, UIConstants.REQUEST_CODE_SYSTEM_UNINSTALL);
    }

    @Override
    public void doExecutory(final int index) {

    }

    @Override
    protected void initButtonPanel() {
        // The bar is hidden, the OK button (which only closes the screen) is enabled, the cancel
        // button is disabled and gone, and both spacers are shown.
        mButtonPanel = findViewById(R.id.info_button_bar);
        if (mButtonPanel != null) {
            mButtonPanel.setVisibility(View.GONE);
        }

        mOkButton = findViewById(R.id.okbutton);
        if (mOkButton != null) {
            mOkButton.setOnClickListener(this);
            mOkButton.setEnabled(true);
            mOkButton.setVisibility(View.VISIBLE);
        }

        mCancelButton = findViewById(R.id.cancelbutton);
        if (mCancelButton != null) {
            mCancelButton.setOnClickListener(this);
            mCancelButton.setEnabled(false);
            mCancelButton.setVisibility(View.GONE);
        }

        mButtonSpacerLeft = findViewById(R.id.buttons_spacer_left);
        mButtonSpacerRight = findViewById(R.id.buttons_spacer_right);

        setVisibility(mButtonSpacerLeft, true);
        setVisibility(mButtonSpacerRight, true);
    }

    @Override
    protected void initData() {
        super.initData();
        // With no app item there is nothing to uninstall, so the screen closes.
        if (mDataStore.getData(UIDataStore.DataKey.APP_ITEM) == null) {
            finish();
        } else {
            mUninstalled = true;
        }
    }

    @Override
    protected void initView() {
        super.initView();
        mStatusTextView = (TextView) findViewById(R.id.status_text);
        mProgressBar = findViewById(R.id.progress_bar_indeterminate);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_SYSTEM_UNINSTALL:
                // resultCode is not checked, so the screen closes whether the system dialog
                // uninstalled the app or was canceled, as long as mUninstalled is set.
                if (mUninstalled) {
                    finish();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.okbutton:
                finish();
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing the field after unregistering keeps a later call from unregistering the same
        // receiver twice.
        if (mReceiver != null) {
            // Unregister for package removal intent broadcasts.
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        // A true value already set by initData wins; the saved flag can only turn false into true.
        if (mUninstalled == false) {
            mUninstalled = savedInstanceState.getBoolean(STOREKEY_UNINSTALLED, mUninstalled);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        outState.putBoolean(STOREKEY_UNINSTALLED, mUninstalled);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void setApplicationItem(final ApplicationItem item) {
        super.setApplicationItem(item);
        // A null item leaves the status unchanged and starts no uninstall; the text view check
        // covers layouts without status_text.
        if (item != null) {
            if (mStatusTextView != null) {
                mStatusTextView.setText(R.string.uninstall_doing);
            }
            uninstallPackageBySystem(item.mPackage);
        }
    }

}
