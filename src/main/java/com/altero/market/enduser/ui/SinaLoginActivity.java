/*
 * Reuses the OAuth flow of TencentLoginActivity. The constructor sets the parent's protected
 * fields to this service's key, secret and three endpoints, before any lifecycle method runs. The
 * verifier is read as oauth_verifier from the authorize page, and stored user ids take the "sina_"
 * prefix.
 */
package com.altero.market.enduser.ui;

/**
 * Runs the OAuth 1.0 login against Sina weibo the way TencentLoginActivity does for Tencent, and
 * stores the user under an id that begins with "sina", which UIUtility.doWeiboSendMessage reads.
 * The verifier arrives as oauth_verifier on the authorize page once the user has allowed access.
 */
public class SinaLoginActivity extends TencentLoginActivity {

	public static final String SINA_CONSUMER_KEY = "YOUR_SINA_CONSUMER_KEY";

	public static final String SINA_CONSUMER_SECRET = "YOUR_SINA_CONSUMER_SECRET";

	public static final String REQUEST_TOKEN_URL = "http://api.t.sina.com.cn/oauth/request_token";

	public static final String ACCESS_TOKEN_URL = "http://api.t.sina.com.cn/oauth/access_token";

	public static final String AUTHORIZE_URL = "http://api.t.sina.com.cn/oauth/authorize";

	public SinaLoginActivity() {
		mConsumerKey = SINA_CONSUMER_KEY;
		mConsumerSecret = SINA_CONSUMER_SECRET;
		mRequestTokenUrl = REQUEST_TOKEN_URL;
		mAccessTokenUrl = ACCESS_TOKEN_URL;
		mAuthorizeUrl = AUTHORIZE_URL;
		// The verifier comes back on the same page the user authorizes on, so both fields share
		// one URL.
		mVerifierPage = AUTHORIZE_URL;
		mVerifierName = "oauth_verifier";
		mUserPrefix = "sina_";
	}
}
