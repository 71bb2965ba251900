/*
 * Reuses QQWeiboAPI's signed posting with the keys from SinaLoginActivity, the update URL, and
 * "status" as the form field for the text.
 */
package com.altero.market.enduser.utils;

import com.altero.market.enduser.ui.SinaLoginActivity;

/**
 * Posts a text status to Sina weibo for the signed-in user, signed with OAuth 1.0.
 */
public class SinaWeiboAPI extends QQWeiboAPI {

    public static final String UPDATE_STATUS_URL = "http://api.t.sina.com.cn/statuses/update.json";

    public SinaWeiboAPI() {
        super(SinaLoginActivity.SINA_CONSUMER_KEY, SinaLoginActivity.SINA_CONSUMER_SECRET,
                UPDATE_STATUS_URL, "status");
    }
}
