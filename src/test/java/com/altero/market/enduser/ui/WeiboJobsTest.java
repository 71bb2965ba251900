/*
 * Tests weibo sign-in through Tencent and Sina, and sharing an app to the signed-in weibo. signIn
 * plays the user and the browser. It takes the request token from the URL the OAuth screen loaded
 * into its WebView, approves that token on the server, and reports the finishing URL to the
 * WebViewClient, after which the screen finishes with a success result. share opens Block Drop's
 * detail and clicks the row whose ActionItem has the share action. Without a stored account this
 * starts LoginActivity; after a sign-in the text reaches the server's post log.
 */
package com.altero.market.enduser.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.altero.market.enduser.MarketConstants;
import com.altero.market.enduser.MarketTestCase;
import com.altero.market.enduser.R;
import com.altero.market.enduser.data.ActionItem;
import com.altero.market.enduser.provider.Accounts;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stub.MarketServer;

public class WeiboJobsTest extends MarketTestCase {

    /** Clicks the login screen's qq or sina button and signs in through the screen it starts. */
    private static TencentLoginActivity signIn(int button, Class<? extends TencentLoginActivity> type) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(button).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        TencentLoginActivity oauth = Robolectric.buildActivity(type, intent).setup().get();

        // The browser's part: the page is approved and finishes at the verifier URL.
        String token = Uri.parse(shadowOf(oauth.wv).getLastLoadedUrl()).getQueryParameter("oauth_token");
        // authorize gives null for a token that is unknown or already exchanged, and that would
        // fail the sign-in below.
        String verifier = MarketServer.authorize(token);
        // These are the same finishing URLs the server's authorize page links to when no callback
        // was given.
        String done = type == SinaLoginActivity.class
                ? SinaLoginActivity.AUTHORIZE_URL + "?oauth_token=" + token + "&oauth_verifier=" + verifier
                : "http://open.t.qq.com/oauth_html/mobile.php?type=1&v=" + verifier;
        shadowOf(oauth.wv).getWebViewClient().onPageFinished(oauth.wv, done);
        waitFor("access token", oauth::isFinishing);
        assertEquals(UIConstants.RESULT_CODE_LOGIN_SUCCESS, shadowOf(oauth).getResultCode());
        return oauth;
    }

    private static Accounts accounts() {
        return Accounts.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Opens Block Drop's detail and clicks its share entry. */
    private static AppInfoActivity share() {
        AppInfoActivity detail = Robolectric.buildActivity(AppInfoActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://package/com.lumen.blockdrop"))).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // its first load is due at uptime 200 ms
        ListView list = detail.getListView();
        waitFor("share entry", () -> shareRow(list) >= 0);
        int row = shareRow(list);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        return detail;
    }

    private static int shareRow(ListView list) {
        // The adapter can still be null before the detail's first load, so it is checked on every
        // step.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ActionItem && MarketConstants.ACTION_SHARE_IT.equals(((ActionItem) item).mAction)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void tencentSignInStoresWeiboUser() {
        signIn(R.id.qqbutton, TencentLoginActivity.class);
        assertEquals("qq_user", accounts().getLatestUserID());
        // The server's access tokens start with at and its request tokens with rt, so this shows
        // the token exchange happened.
        assertTrue(accounts().getWeiboToken().startsWith("at"));
    }

    @Test
    public void sinaSignInStoresWeiboUser() {
        signIn(R.id.sinabutton, SinaLoginActivity.class);
        assertEquals("sina_user", accounts().getLatestUserID());
        assertTrue(accounts().isLogin());
        // The request log puts the method and path first, so this finds Sina's token exchange sent
        // as a POST.
        assertTrue(MarketServer.requests().stream().anyMatch(r -> r.startsWith("POST /oauth/access_token")));
    }

    @Test
    public void shareWithoutAccountOpensLogin() {
        AppInfoActivity detail = share();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void shareReachesTheSignedInWeibo() {
        // The expected post is the app's weibo_text string filled with the app name twice.
        String text = RuntimeEnvironment.getApplication().getString(R.string.weibo_text, "Block Drop", "Block Drop");
        signIn(R.id.qqbutton, TencentLoginActivity.class);
        share();
        // The server keeps a post only when it carries a live access token of that provider and
        // non-blank text.
        waitFor("qq post", () -> MarketServer.qqPosts().contains(text));

        signIn(R.id.sinabutton, SinaLoginActivity.class);
        share();
        waitFor("sina post", () -> MarketServer.sinaPosts().contains(text));
    }
}
