/*
 * Holds one OAuth consumer built from a key and secret, takes the user's token through
 * setTokenWithSecret, and posts the text as a form to a status URL, signing each request with that
 * consumer. Call setTokenWithSecret before SendTextMessage, because the worker thread signs with
 * whatever token the consumer holds when it runs. The protected constructor lets a subclass swap
 * the keys, the URL and the form field that carries the text.
 */
package com.altero.market.enduser.utils;

import android.net.http.AndroidHttpClient;
import android.util.Log;

import com.altero.market.enduser.ui.TencentLoginActivity;

import java.util.ArrayList;
import java.util.List;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * Posts a text status to Tencent weibo for the signed-in user, signed with OAuth 1.0.
 */
public class QQWeiboAPI {
    private static final String LOG_TAG = "WeiboAPI";

    public static final String ADD_STATUS_URL = "http://open.t.qq.com/api/t/add";

    private final OAuthConsumer mConsumer;
    private final String mStatusUrl;
    /**
     * Names the form field that carries the text: "content" for this class, "status" for
     * SinaWeiboAPI.
     */
    private final String mTextField;

    public QQWeiboAPI() {
        this(TencentLoginActivity.CONSUMER_KEY, TencentLoginActivity.CONSUMER_SECRET,
                ADD_STATUS_URL, "content");
    }

    protected QQWeiboAPI(String consumerKey, String consumerSecret, String statusUrl,
            String textField) {
        mConsumer = new CommonsHttpOAuthConsumer(consumerKey, consumerSecret);
        mStatusUrl = statusUrl;
        mTextField = textField;
    }

    public void setTokenWithSecret(String token, String secret) {
        mConsumer.setTokenWithSecret(token, secret);
    }

    /**
     * Sends the text on a worker thread; a failure is only logged.
     */
    public void SendTextMessage(final String text) {
        new Thread("WeiboSend") {
            @Override
            public void run() {
                // A new client is made for each send and closed in finally, whether the post
                // succeeds, fails or throws.
                AndroidHttpClient client = AndroidHttpClient.newInstance("android");
                try {
                    HttpPost post = new HttpPost(mStatusUrl);
                    List<NameValuePair> values = new ArrayList<NameValuePair>();
                    values.add(new BasicNameValuePair("format", "json"));
                    values.add(new BasicNameValuePair(mTextField, text));
                    // The entity must be set before sign. The signpost consumer includes
                    // url-encoded form parameters in the OAuth signature base string, so signing
                    // first would leave them out.
                    post.setEntity(new UrlEncodedFormEntity(values, "UTF-8"));
                    mConsumer.sign(post);
                    HttpResponse response = client.execute(post);
                    // Any status code, including an error status, is only logged. Only an
                    // exception counts as a failure.
                    Log.i(LOG_TAG, "status sent: " + response.getStatusLine().getStatusCode());
                } catch (Exception e) {
                    Log.e(LOG_TAG, "status not sent", e);
                } finally {
                    client.close();
                }
            }
        }.start();
    }
}
