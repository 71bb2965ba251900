/*
 * Holds a navigation target parsed from server XML (an action string, a URL and an auth level) and
 * turns a click on it into the matching side effect. Static tables map actions to the XMLType of
 * the page they open, and map a short key to a base URL and query-parameter name used by
 * generateUrl. getIntent builds an Intent only for actions listed in MarketApplication's action
 * sets. onClick dispatches on the action to request, download, author-list or share handling.
 * Instances are Serializable so they can travel inside an Intent under KEY_ACTIONITEM.
 */
package com.altero.market.enduser.data;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.altero.market.enduser.MarketApplication;
import com.altero.market.enduser.MarketConstants;
import com.altero.market.enduser.data.xml.XMLType;
import com.altero.market.enduser.provider.Accounts;
import com.altero.market.enduser.ui.AbsAppHeaderActivity;
import com.altero.market.enduser.ui.IEnhancedActivity;
import com.altero.market.enduser.ui.UIConstants;
import com.altero.market.enduser.ui.UIDataStore;
import com.altero.market.enduser.utils.AnUtility;
import com.altero.market.enduser.utils.UIUtility;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Base data item which can be clicked and navigated to the other Activity.
 *
 */
public class ClickableItem implements Serializable, MarketConstants {

    /**
     * Version of the class for serialization
     */
    private static final long serialVersionUID = 2433133851069724247L;

    /**
     * Key for save its instance in a Bundle
     */
    public static final String KEY_ACTIONITEM = PACKAGE_NAME + ".ClickableItem";

    /**
     * Attribute names shared with subclasses in this package, such as GuidepostItem.create, when
     * reading item attributes from XML.
     */
    static final String ATTR_ACTION = "action";
    static final String ATTR_URI = "uri";
    static final String ATTR_AUTHLEVEL = "authLevel";
    /**
     * Map for {@link com.altero.market.enduser.data.xml.XMLType} and Activity Action String.
     */
    private static final HashMap<String, XMLType> sTypeMap = new HashMap<String, XMLType>();

    /**
     * The Action string
     */
    public final String mAction;

    /**
     * The URL 
     */
    public final String mUrl;

    /**
     * The AuthLevel 
     */
    public final int mAuthLevel;

    /**
     * Both maps are keyed by the same short name: one holds the base URL and the other the
     * query-parameter name that generateUrl combines. Only "package" is registered.
     */
    private static final HashMap<String, String> sOuturlBase;
    private static final HashMap<String, String> sOuturlParameter;

    static {
        // The search and my-market actions share APP_LIST with the plain app list, so getXMLType
        // gives the same parser type for all three.
        sTypeMap.put(ACTION_CONTENT_GROUP, XMLType.HEADER);
        sTypeMap.put(ACTION_CATEGORY_LIST, XMLType.CATEGORY_LIST);
        sTypeMap.put(ACTION_APP_LIST, XMLType.APP_LIST);
        sTypeMap.put(ACTION_APP_INFO, XMLType.APP_INFO);
        sTypeMap.put(Intent.ACTION_SEARCH, XMLType.APP_LIST);
        sTypeMap.put(ACTION_MYMARKET, XMLType.APP_LIST);

        sOuturlBase = new HashMap<String, String>();
        sOuturlBase.put("package", "http://anmarket.altero.com/mk/sdk/oem/soft");

        sOuturlParameter = new HashMap<String, String>();
        sOuturlParameter.put("package",  "packageid");
    }

    /**
     * Constructor of {@code ClickableItem}
     * 
     * @param Action
     *            {@see #mAction}
     * @param Url
     *            {@see #mUrl}
     */
    public ClickableItem(String Action, String Url, int AuthLevel) {
        mAction = Action;
        mUrl = Url;
        mAuthLevel = AuthLevel;
    }

    /**
     * Looks up the base URL and parameter name for urlBase, appends urlParameter under that name,
     * then appends the fixed oem parameter. For example, urlBase "package" with urlParameter "x"
     * gives the package base URL followed by ?packageid=x&oem=… . An unknown urlBase returns null.
     */
    public static String generateUrl(String urlBase, String urlParameter)
    {
        String Outurl = sOuturlBase.get(urlBase);
        String OuturlParameter = sOuturlParameter.get(urlBase);

        // All three must be present; otherwise the looked-up base is returned unchanged, so a
        // known key with a null urlParameter gives the bare base URL.
        if(Outurl != null && OuturlParameter != null && urlParameter != null)
        {
            Uri uri = Uri.parse(Outurl);
            Uri.Builder b = uri.buildUpon();
            b.appendQueryParameter(OuturlParameter, urlParameter);
            Uri outuri = b.build();
            
            // A second builder pass appends oem after packageid, so oem is always the last query
            // parameter.
            b = outuri.buildUpon();
            b.appendQueryParameter("oem", "11111");
            outuri = b.build();
            Outurl = outuri.toString();
        }

        return Outurl;
    }

    /**
     * Equality needs action, URL and auth level all to match; an object of another class is caught
     * as a ClassCastException and yields false. A subclass instance compares equal to a plain
     * ClickableItem with the same three values.
     */
    @Override
    public boolean equals(Object o) {
        boolean isEqual = false;

        if (o == null) {
            return false;
        }

        try {
            ClickableItem item = (ClickableItem) o;
            if (mAction.equals(item.mAction) && mUrl.equals(item.mUrl)
                    && mAuthLevel == item.mAuthLevel) {
                isEqual = true;
            }
        } catch (ClassCastException e) {
            // Not a ClickableItem, so not equal
        }

        return isEqual;
    }

    /**
     * Get the intent to be fired.
     * 
     * @return The intent to be fired.
     */
    public Intent getIntent() {
        // The action decides the shape of the Intent: an action in sMarketActions carries this
        // item as an extra under KEY_ACTIONITEM, and one in sMarketDataActions carries mUrl as
        // data. An action in both sets gets both. An action in neither set yields null, which
        // onClick checks before starting anything.
        Intent intent = null;

        if (MarketApplication.sMarketActions.contains(mAction)) {
            intent = new Intent(mAction);
            intent.putExtra(KEY_ACTIONITEM, this);
        }

        if (MarketApplication.sMarketDataActions.contains(mAction)) {
            if (intent == null) {
                intent = new Intent(mAction);
            }
            intent.setData(Uri.parse(mUrl));
        }

        return intent;
    }

    /**
     * Get the {@code XMLType}.
     * 
     * @return
     *         The {@code XMLType} mapped from the action.
     */
    public XMLType getXMLType() {
        // Returns null for any action not registered in sTypeMap.
        return sTypeMap.get(mAction);
    }

    /**
     * {@code OnClick} operation.
     * 
     * @param activity
     *            The activity the item was clicked in
     */
    public void onClick(IEnhancedActivity activity) {
        // Dispatches on mAction; an action matching no branch does nothing. The check action
        // appends the account token and a pcid taken from AnUtility.getIMEI to mUrl before the
        // request is made at mAuthLevel.
        if (ACTION_CHECK.equals(mAction) && !TextUtils.isEmpty(mUrl)) {
            // pcid
            UIUtility.doRequest(activity, Uri.parse(mUrl).buildUpon()
                    .appendQueryParameter("token", Accounts.getInstance(activity.getApplicationContext()).getToken())
                    .appendQueryParameter("pcid", AnUtility.getIMEI(activity.getApplicationContext())).toString(), mAuthLevel);
        } else if (ACTION_DOWNLOAD.equals(mAction) && !TextUtils.isEmpty(mUrl)) {
            // Download needs an AbsAppHeaderActivity because its UIDataStore is saved into the
            // Intent before the start, and the result returns under REQUEST_CODE_DOWNLOAD. Clicks
            // from any other activity are ignored.
            if (activity instanceof AbsAppHeaderActivity) {
                Intent intent = this.getIntent();

                // getIntent returns null when the action is in neither MarketApplication set, and
                // then nothing is started.
                if (intent != null) {
                    UIDataStore dataStore = ((AbsAppHeaderActivity) activity).getUIDataStore();
                    dataStore.saveToIntent(intent);
                    activity.startActivityForResult(intent, UIConstants.REQUEST_CODE_DOWNLOAD);
                }
            }
        }  else if ("com.altero.market.enduser.SendVersion".equalsIgnoreCase(mAction)
                && !TextUtils.isEmpty(mUrl)) {
            // SendVersion sends mUrl unchanged at mAuthLevel; this action and the ones after it
            // are matched case-insensitively, unlike the check and download actions.
            UIUtility.doRequest(activity, mUrl, mAuthLevel);
        }  else if ("com.altero.market.enduser.CHECKIN".equalsIgnoreCase(mAction)) {
            // Checkin makes no request here; it only calls PlusVersionSend on the account
            // singleton and ignores mUrl.
            Accounts.getInstance(activity.getApplicationContext()).PlusVersionSend();
        }   else if ("com.altero.market.enduser.AUTHOR".equalsIgnoreCase(mAction)) {
            // mUrl is passed under the AUTHOR_URL extra to whichever activity handles
            // ACTION_APP_LIST_AUTHOR.
            Intent intent = new Intent(ACTION_APP_LIST_AUTHOR);
            Bundle bundle = new Bundle();
            bundle.putString("AUTHOR_URL", mUrl);
            intent.putExtras(bundle);
            activity.startActivity(intent);
        } else if (ACTION_SHARE_IT.equalsIgnoreCase(mAction)){
           // share
           UIUtility.doWeiboSendMessage(activity,mUrl,mAuthLevel);
        } 
    }
}
