/*
 * Signs the user in over OAuth 1.0 inside a WebView. onCreate fetches a request token, saves it in
 * private preferences and loads the provider's authorize page. When a finished page's URL starts
 * with mVerifierPage and carries a non-empty verifier, the WebViewClient posts DO_OATUH_SUCCEED to
 * oauthHanler, and its handler calls doAccess. doAccess rebuilds the consumer from the saved
 * request token and exchanges it with the verifier for an access token. It then stores that token,
 * clears the request token, records the account and finishes with RESULT_CODE_LOGIN_SUCCESS. The
 * endpoint, key and verifier fields are read at each step, so whatever values they hold when
 * doOauth and doAccess run decide the service used.
 */
package com.altero.market.enduser.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.altero.market.enduser.MarketConstants;
import com.altero.market.enduser.R;
import com.altero.market.enduser.provider.Accounts;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

public class TencentLoginActivity extends Activity implements MarketConstants {
	private static final String TAG = "TencentLoginOAuth";

	/**
	 * Message code that oauthHanler maps to doAccess; it is posted only after a non-empty verifier
	 * has been read from a page URL.
	 */
	public static final int DO_OATUH_SUCCEED = 0;

	public static final String TENCENT_REQUEST_TOKEN_URL = "https://open.t.qq.com/cgi-bin/request_token";

	public static final String TENCENT_ACCESS_TOKEN_URL = "https://open.t.qq.com/cgi-bin/access_token";

	public static final String TENCENT_AUTHORIZE_URL = "https://open.t.qq.com/cgi-bin/authorize";

	/**
	 * One private preferences file holds both token pairs: the pending request pair under
	 * REQUEST_TOKEN/REQUEST_SECRET and the final pair under USER_TOKEN/USER_SECRET.
	 */
	public static final String PREFS = "qqLogin_Prefs";

	/**
	 * Written by doOauth right after the request token arrives and removed by doAccess once the
	 * exchange succeeds, so it only lives between the two steps.
	 */
	public static final String REQUEST_TOKEN = "request_token";

	public static final String REQUEST_SECRET = "request_secret";

	public static final String USER_TOKEN = "user_token";

	public static final String USER_SECRET = "user_secret";

	/**
	 * Replaced in doAccess rather than reused, which is why the request token must be saved to
	 * preferences and read back.
	 */
	private OAuthConsumer mConsumer = null;

	private OAuthProvider mProvider = null;

	public WebView wv;

	SharedPreferences mSettings;

	/**
	 * Set in onPageFinished and read by doAccess; it is null until the verifier page has been
	 * seen.
	 */
	private String mPin;

	public static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";

	public static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";

	// The service this screen signs in to; SinaLoginActivity sets its own.
	protected String mConsumerKey = CONSUMER_KEY;
	protected String mConsumerSecret = CONSUMER_SECRET;
	protected String mRequestTokenUrl = TENCENT_REQUEST_TOKEN_URL;
	protected String mAccessTokenUrl = TENCENT_ACCESS_TOKEN_URL;
	protected String mAuthorizeUrl = TENCENT_AUTHORIZE_URL;
	/**
	 * Matched with startsWith, so any URL that begins with this text, whatever follows "type=",
	 * counts as the verifier page.
	 */
	protected String mVerifierPage = "http://open.t.qq.com/oauth_html/mobile.php?type=";
	protected String mVerifierName = "v";
	/**
	 * Prepended to the fixed id "user" to form the stored account name, e.g. "qq_" gives
	 * "qq_user".
	 */
	protected String mUserPrefix = "qq_";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_oauth);
		// initView must run first because doOauth loads the authorize URL into wv, which only
		// initView assigns; with the order reversed, wv would still be null.
		initView();
		doOauth();
	}

	/**
	 * 开始进行认证
	 */
	private void doOauth() {
		mConsumer = new CommonsHttpOAuthConsumer(mConsumerKey, mConsumerSecret);
		mProvider = new CommonsHttpOAuthProvider(mRequestTokenUrl,
				mAccessTokenUrl, mAuthorizeUrl);
		// The provider is switched to plain OAuth 1.0 handling; doAccess sets the same flag on its
		// new provider so both halves of the flow agree.
		mProvider.setOAuth10a(false);
		mSettings = getSharedPreferences(PREFS, MODE_PRIVATE);
		Intent intent = getIntent();

		// The request-token step runs only when the launching intent has no data URI; otherwise
		// nothing is fetched and the WebView is left empty.
		if (intent.getData() == null) {
			try {
				// retrieveRequestToken stores the request token and secret in mConsumer and
				// returns the authorize URL; the pair is saved before loading the page so doAccess
				// can restore it later.
				String authUrl = mProvider.retrieveRequestToken(mConsumer,
						"null");
				saveRequestInformation(mSettings, mConsumer.getToken(),
						mConsumer.getTokenSecret());
				wv.loadUrl(authUrl);
			} catch (OAuthMessageSignerException e) {
				// Every OAuth failure here and in doAccess prints the stack trace and closes the
				// screen without calling setResult, so the caller receives the default canceled
				// result.
				e.printStackTrace();
				finish();
			} catch (OAuthNotAuthorizedException e) {
				e.printStackTrace();
				finish();
			} catch (OAuthExpectationFailedException e) {
				e.printStackTrace();
				finish();
			} catch (OAuthCommunicationException e) {
				e.printStackTrace();
				finish();
			}
		}
	}

	/**********************************************************************************
	 * 方法说明：获取access token
	 */
	private void doAccess() {
		try {
			// Reads back the pair saved by doOauth; either value is null if nothing was saved or
			// it was already cleared.
			String token = mSettings.getString(REQUEST_TOKEN, null);
			String secret = mSettings.getString(REQUEST_SECRET, null);
			try {
				// The token is reattached only when both halves were found; if either is missing,
				// the exchange is attempted with a consumer that has no token.
				mConsumer = new CommonsHttpOAuthConsumer(mConsumerKey,
						mConsumerSecret);
				mProvider = new CommonsHttpOAuthProvider(
						mRequestTokenUrl, mAccessTokenUrl,
						mAuthorizeUrl);
				mProvider.setOAuth10a(false);
				if ((token != null) && (secret != null)) {
					mConsumer.setTokenWithSecret(token, secret);
				}
				String verifier = mPin;
				// mPin is the mVerifierName parameter taken from the page URL in onPageFinished.
				mProvider.retrieveAccessToken(mConsumer, verifier);

				// The account is always stored as mUserPrefix + "user", so each login overwrites the
				// same entry.
				String userId = "user";
				// After retrieveAccessToken returns, mConsumer holds the access token pair, not
				// the request pair, so these reads give the final credentials.
				token = mConsumer.getToken();
				secret = mConsumer.getTokenSecret();
				Log.d(TAG, "got user token");
				Log.d(TAG, "got user secret");

				// The access pair is stored first, then passing null for both halves removes the
				// request keys, then the account is written; only after all three does the result
				// get set.
				saveAuthInformation(mSettings, token, secret);
				saveRequestInformation(mSettings, null, null);
				Accounts.getInstance(this).saveSinaUserInfo(mUserPrefix + userId, token,
						secret);
				setResult(UIConstants.RESULT_CODE_LOGIN_SUCCESS);
				finish();

			} catch (OAuthMessageSignerException e) {
				e.printStackTrace();
				finish();
			} catch (OAuthNotAuthorizedException e) {
				e.printStackTrace();
				finish();
			} catch (OAuthExpectationFailedException e) {
				e.printStackTrace();
				finish();
			} catch (OAuthCommunicationException e) {
				e.printStackTrace();
				finish();
			}
		} catch (Throwable e) {
			throw e;
		}
	}

	/**
	 * 初始化view
	 */
	private void initView() {
		View titleView = findViewById(android.R.id.text1);
		if (titleView != null) {
			titleView.setSelected(true);
		}
		wv = (WebView) findViewById(R.id.web);
		// JavaScript and zoom are enabled for the provider's own pages shown during sign-in.
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setSupportZoom(true);
		wv.getSettings().setBuiltInZoomControls(true);
		WebViewClient wvc = new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				Log.e(TAG, url);
				// This check runs for every finished page; only the verifier page is parsed, and
				// all other pages just pass through to the default handling.
				if(url.startsWith(mVerifierPage)){
					mPin = Uri.parse(url).getQueryParameter(mVerifierName);
					// A missing or empty verifier parameter does not start the token exchange.
					if (mPin != null && mPin.length() > 0){
						// The exchange is deferred through the handler, so it runs after this
						// callback has returned rather than inside it.
						oauthHanler.sendEmptyMessage(DO_OATUH_SUCCEED);
						Log.e("pin", mPin);
					}
				}
				super.onPageFinished(view, url);
			}
		};

		wv.setWebViewClient(wvc);
	}

	/**
	 * oauth认证处理
	 */
	public Handler oauthHanler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The handler is created with the activity, so it is bound to the looper of the thread
			// that constructed it, and doAccess runs there.
			switch (msg.what) {
			case DO_OATUH_SUCCEED:
				doAccess();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Save the request information
	 * 
	 * @param settings
	 *            the shared preference to save the information in
	 * @param token
	 *            the request token
	 * @param secret
	 *            the request secret key
	 */
	public static void saveRequestInformation(SharedPreferences settings,
			String token, String secret) {
		// null means to clear the old values
		SharedPreferences.Editor editor = settings.edit();
		// Each half is handled on its own: null removes its key and a value overwrites it; commit
		// then writes all changes synchronously before returning.
		if (token == null) {
			editor.remove(REQUEST_TOKEN);
			Log.d(TAG, "Clearing Request Token");
		} else {
			editor.putString(REQUEST_TOKEN, token);
			Log.d(TAG, "Saving Request Token");
		}
		if (secret == null) {
			editor.remove(REQUEST_SECRET);
			Log.d(TAG, "Clearing Request Secret");
		} else {
			editor.putString(REQUEST_SECRET, secret);
			Log.d(TAG, "Saving Request Secret");
		}
		editor.commit();
	}

	/**
	 * Save the authentication information
	 * 
	 * @param settings
	 *            the shared preference to save the information in
	 * @param token
	 *            the authenticated token
	 * @param secret
	 *            the corresponding secret
	 */
	public static void saveAuthInformation(SharedPreferences settings,
			String token, String secret) {
		// null means to clear the old values
		SharedPreferences.Editor editor = settings.edit();
		// Same null-clears rule as saveRequestInformation but for the USER keys; doAccess calls it
		// with the non-null pair from the exchange.
		if (token == null) {
			editor.remove(USER_TOKEN);
			Log.d(TAG, "Clearing OAuth Token");
		} else {
			editor.putString(USER_TOKEN, token);
			Log.d(TAG, "Saving OAuth Token");
		}
		if (secret == null) {
			editor.remove(USER_SECRET);
			Log.d(TAG, "Clearing OAuth Secret");
		} else {
			editor.putString(USER_SECRET, secret);
			Log.d(TAG, "Saving OAuth Secret");
		}
		editor.commit();
	}
}
