/*
 * Starts an app download from an app-info item and then closes. initData takes the ClickableItem
 * from the intent and the ApplicationItem from the base class, and cancels if either is missing.
 * It asks for login when nobody is logged in and the item's auth level is not 1; otherwise it
 * calls startDownload. startDownload inserts or updates the user's package row in the PackageInfos
 * provider, broadcasts ACTION_DOWNLOAD_APK with that row's URI, and finishes with
 * RESULT_CODE_DOWNLOAD_START.
 */
package com.altero.market.enduser.ui;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.altero.market.enduser.R;
import com.altero.market.enduser.data.ApplicationItem;
import com.altero.market.enduser.data.ClickableItem;
import com.altero.market.enduser.provider.Accounts;
import com.altero.market.enduser.provider.MarketPackageInfo;
import com.altero.market.enduser.provider.PackageInfos;
import com.altero.market.enduser.utils.AnUtility;

public class DownloadActivity extends AbsAppHeaderActivity {
    private View mButtonPanel;
    private TextView mStatusTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uninstall);

        initView();
        initData();
    }

    @Override
    protected void initButtonPanel() {
        // Hides the inherited button bar when the layout contains one.
        mButtonPanel = findViewById(R.id.info_button_bar);
        if (mButtonPanel != null) {
            mButtonPanel.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initData() {
        super.initData();
        Intent intent = getIntent();
        ClickableItem clickItem = (ClickableItem) intent.getSerializableExtra(ClickableItem.KEY_ACTIONITEM);
        ApplicationItem appItem = getApplicationItem();

        if (clickItem == null || appItem == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // Auth level 1 downloads without an account. Any other level needs a login first, and
        // initData returns so no download starts yet.
        if (!Accounts.getInstance(getApplicationContext()).isLogin() && clickItem.mAuthLevel != 1) {
            startLoginActivity();
            return;
        }

        startDownload(clickItem, appItem);
    }

    @Override
    protected void initView() {
        super.initView();
        mStatusTextView = (TextView) findViewById(R.id.status_text);
    }

    @Override
    public void onClick(View v) {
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
    public void doExecutory(int id) {
        // Ids 3 and 40 rerun the whole initData flow.
        if (id == 3 || id == 40) {
            initData();
        }
    }

    @Override
    protected void setApplicationItem(ApplicationItem item) {
        super.setApplicationItem(item);

        // The status text is set only once an item arrives and the text view has been bound by
        // initView.
        if (item != null && mStatusTextView != null) {
            mStatusTextView.setText(R.string.uninstall_doing);
        }
    }

    private void startDownload(ClickableItem item, ApplicationItem appItem) {
        String userId;
        // Auth level 1 downloads under user id "0".
        if (item.mAuthLevel == 1) {
            userId = "0";
        } else {
            userId = Accounts.getInstance(getApplicationContext()).getLatestUserID();
        }

        String packName = appItem.mPackage;
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(packName)) {
            throw new IllegalArgumentException();
        }

        ContentResolver cr = getContentResolver();
        // Looks up an existing row for this user and package, so that a repeat download updates it
        // instead of inserting another row.
        MarketPackageInfo packInfo = MarketPackageInfo.getPackageInfo(cr, userId, packName);
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("package_name", packName);
        values.put("app_name", appItem.mName);

        // The stored download URL is the item's URL passed through AnUtility.decodeUrl with its
        // auth level.
        String downUrl = AnUtility.decodeUrl(this, item.mUrl, item.mAuthLevel);
        values.put("download_url", downUrl);

        Uri uri;
        if (packInfo == null) {
            // New rows start in NOT_INSTALL state; the update branch leaves the state column
            // unchanged because values has no state then.
            values.put("state", MarketPackageInfo.PackageState.NOT_INSTALL.toString());

            uri = cr.insert(PackageInfos.CONTENT_URI, values);
        } else {
            uri = ContentUris.withAppendedId(PackageInfos.CONTENT_URI, packInfo.mId);
            cr.update(uri, values, null, null);
        }

        // The broadcast carries only the package row's URI as its data.
        Intent intent = new Intent(ACTION_DOWNLOAD_APK);
        intent.setData(uri);
        sendBroadcast(intent);
        setResult(RESULT_CODE_DOWNLOAD_START);
        finish();
    }
}
