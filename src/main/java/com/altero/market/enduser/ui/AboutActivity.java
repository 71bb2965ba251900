/*
 * Shows a web page inside a platform alert-dialog frame. onCreate wraps the window in an
 * AlertController, sets a WebView as its custom view with a loading title and an OK neutral
 * button, then loads the page with the app version appended as a query parameter. When the page
 * finishes loading, WebViewEvents replaces the title according to which of the two intent extras
 * is present. The back key walks back through web history before it closes the activity.
 */
package com.altero.market.enduser.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.internal.app.AlertController;
import com.altero.market.enduser.MarketConstants;
import com.altero.market.enduser.R;
import com.altero.market.enduser.data.xml.XMLDataFactory;

public class AboutActivity extends Activity
		implements DialogInterface, MarketConstants, UIConstants, IEnhancedActivity {

	public static String EXTRA_ABOUT = PACKAGE_NAME + ".EXTRA_ABOUT";
	public static String EXTRA_HELP = PACKAGE_NAME + ".EXTRA_HELP";

	private AlertController mAlert;
	private AlertController.AlertParams mAlertParams;
	private WebView mWebView;

	public void cancel() {
		finish();
	}

	/**
	 * Guards against calling finish a second time while the activity is already finishing.
	 */
	public void dismiss() {
		if (!isFinishing()) {
			finish();
		}
	}

	/**
	 * The request code is ignored, so any retry simply reloads the same page.
	 */
	public void doExecutory(int what) {
		initData();
	}

	/**
	 * Stub for the interface; this screen keeps no error, so it always reports null.
	 */
	public XMLDataFactory.XMLError getError() {
		return null;
	}

	public void setError(XMLDataFactory.XMLError error) {
	}

	public void startLoginActivity() {
	}

	/**
	 * Must run after mAlertParams is filled in: apply copies the params into the controller and
	 * installContent then builds the dialog layout into the window.
	 */
	protected void setupAlert() {
		mAlertParams.apply(mAlert);
		mAlert.installContent();
	}

	private void initData() {
		mWebView.loadUrl("http://appstore.example/m-about.php?version=" + getApplicationContext().getString(R.string.app_version));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Back first steps through the WebView's history; only when there is none left does
		// default handling close the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
			mWebView.goBack();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mAlert = AlertController.create(this, this, getWindow());
		mAlertParams = new AlertController.AlertParams(this);

		mWebView = new WebView(this);
		mWebView.setWebViewClient(new WebViewEvents());

		mAlertParams.mTitle = getString(R.string.loading);
		mAlertParams.mView = mWebView;
		mAlertParams.mForceInverseBackground = true;
		mAlertParams.mNeutralButtonText = getText(android.R.string.ok);

		setupAlert();
		initData();
	}

	public class WebViewEvents extends WebViewClient {

		public void onPageFinished(WebView view, String url) {
			Intent intent = AboutActivity.this.getIntent();
			// ABOUT is checked first, so it wins if both extras are set; with neither, the loading
			// title stays.
			if (intent.hasExtra(AboutActivity.EXTRA_ABOUT)) {
				AboutActivity.this.mAlert.setTitle(AboutActivity.this.getString(R.string.title_about));
			} else if (intent.hasExtra(AboutActivity.EXTRA_HELP)) {
				AboutActivity.this.mAlert.setTitle(AboutActivity.this.getString(R.string.menu_help));
			}
		}
	}

}
