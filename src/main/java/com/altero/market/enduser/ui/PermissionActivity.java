/*
 * Shows the permissions an app item requests and lets the user accept or cancel before an install
 * goes on. onCreate sets the layout, runs initView, which wires OK and Cancel buttons that start
 * hidden and disabled, then posts MSG_INIT_DATA after 200 ms. initData reads the install type from
 * the intent and either finishes when no app item is stored or reveals the buttons. setAppInfoData
 * turns each requested permission name into a row through the package manager. Accepting with an
 * install type, or a login-success or retry result, hands control to the stored app info's
 * guidepost.
 */
package com.altero.market.enduser.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AppSecurityPermissions;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altero.market.enduser.R;
import com.altero.market.enduser.data.PermissionItem;
import com.altero.market.enduser.data.xml.XMLDataFactory;
import com.altero.market.enduser.provider.Accounts;

import java.util.ArrayList;

public class PermissionActivity extends AbsAppHeaderActivity{
	private View mButtonSpacerLeft = null;
	private View mButtonSpacerRight = null;
	private View mCancelButton = null;
	private View mOkButton = null;
	private TextView mPermissionDesc = null;
	private LinearLayout mPermissionList = null;
	private UIConstants.INSTALL_TYPE mType = null;
	
	/**
	 * Runs only from initData once an app item exists; shows both buttons and hides the spacers
	 * that held their place in the layout.
	 */
	private void updateButtons() {
		mOkButton.setEnabled(true);
		mOkButton.setVisibility(View.VISIBLE);
		mCancelButton.setEnabled(true);
		mCancelButton.setVisibility(View.VISIBLE);
		mButtonSpacerLeft.setVisibility(View.GONE);
		mButtonSpacerRight.setVisibility(View.GONE);
	}
	
	@Override
	public void doExecutory(int result) {
		// Only login success and network retry resume the install; other results are ignored, and
		// with no install type nothing is resumed either.
		switch (result) {
		case RESULT_CODE_LOGIN_SUCCESS:
		case RESULT_CODE_NETWORK_RETRY:
			if (mType != null) {
				XMLDataFactory.AppInfoData data = (XMLDataFactory.AppInfoData)mDataStore.getData(UIDataStore.DataKey.APP_INFO);
				data.getGuidepost().onClick(this);
			}
			break;
		}
	}
	
	@Override
	protected void initButtonPanel() {
		mOkButton = findViewById(R.id.okbutton);
		if (mOkButton != null) {
			mOkButton.setOnClickListener(this);
			mOkButton.setEnabled(false);			
			mOkButton.setVisibility(View.GONE);			
		}
		mCancelButton = findViewById(R.id.cancelbutton);
		if (mCancelButton != null) {
			mCancelButton.setOnClickListener(this);
			mCancelButton.setEnabled(false);
			mCancelButton.setVisibility(View.GONE);
		}
		mButtonSpacerLeft = findViewById(R.id.buttons_spacer_left);
		mButtonSpacerRight = findViewById(R.id.buttons_spacer_right);
		mButtonSpacerLeft.setVisibility(View.VISIBLE);
		mButtonSpacerRight.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void initData() {
		super.initData();
		Intent intent = getIntent();
		// A null type here makes the OK button act like Cancel later.
		mType = (UIConstants.INSTALL_TYPE)intent.getSerializableExtra(KEY_INSTALL_TYPE);
		// Without an app item the screen closes at once and the buttons are never shown.
		if (mDataStore.getData(UIDataStore.DataKey.APP_ITEM) == null)	finish();
		else	updateButtons();
	}

	@Override
	protected void initView() {
		mPermissionDesc = (TextView)findViewById(R.id.permission_desc);
		mPermissionList = (LinearLayout) findViewById(R.id.permission_list);
		initButtonPanel();
		super.initView();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.okbutton:
			// With an install type, OK continues the install through the guidepost; without one it
			// returns RESULT_CANCELED like Cancel.
			if (mType != null) {
				// The trial count rises once per press, and only for a trial user whose trial is
				// still valid.
				if(Accounts.getInstance(this).isTrailUser() && Accounts.getInstance(this).isTrailUserValid()){
					Accounts.getInstance(this).PlusTrailCount();				
				}
				XMLDataFactory.AppInfoData data = (XMLDataFactory.AppInfoData)mDataStore.getData(UIDataStore.DataKey.APP_INFO);
				data.getGuidepost().onClick(this);
			} else {
				setResult(RESULT_CANCELED);
				finish();
			}
			break;
		case R.id.cancelbutton:
			setResult(RESULT_CANCELED);
			finish();
			break;
		default:
			// Ids other than OK and Cancel go to the base handler.
			super.onClick(v);			
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_permission);
		findViewById(R.id.btn_search).setVisibility(View.INVISIBLE);
		initView();
		// Data loading is deferred by posting a message to mHandler instead of running inside
		// onCreate.
		mHandler.sendEmptyMessageDelayed(MSG_INIT_DATA, 200L);		
	}

	@Override
	protected void setAppInfoData(XMLDataFactory.AppInfoData data, boolean fancy) {
		// The base class handles the data first; null data leaves the permission views untouched.
		super.setAppInfoData(data, fancy);		
		if (data != null) {
			PermissionItem[] items = data.getPermissions();
			PermissionInfo pi = null;
			PackageManager pm = this.getPackageManager();
			ArrayList<PermissionInfo> permissions = new ArrayList<PermissionInfo>();
			
			// A name the package manager does not know is skipped, and later names are still
			// looked up.
			for (int i = 0; i < items.length; i++) {
				try {
					pi = pm.getPermissionInfo(items[i].mName, PackageManager.GET_META_DATA);	
					permissions.add(pi);
				} catch (PackageManager.NameNotFoundException e) {			}
			}
			
			// For example, three names with one unknown give two rows; with none resolved the list
			// stays hidden and the no-permission title is shown.
			if (permissions.size() > 0) {
				mPermissionDesc.setText(R.string.title_app_permission);
				for (PermissionInfo perm : permissions) {
					// The dangerous flag uses an exact equality test, so a protection level
					// carrying extra flag bits is not marked dangerous.
					mPermissionList.addView(AppSecurityPermissions.getPermissionItemView(this,
							perm.loadLabel(pm), perm.loadDescription(pm),
							perm.protectionLevel == PermissionInfo.PROTECTION_DANGEROUS));
				}
				mPermissionList.setVisibility(View.VISIBLE);
			} else {
				mPermissionDesc.setText(R.string.title_app_no_permission);
			}
		}
	}
}
