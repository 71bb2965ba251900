/*
 * Pages a remote application list into the adapter inherited from AdapterWraper, one server page
 * per request. cacheInBackground picks a request URL from mUrl and the flags, then loadData
 * downloads the XML and ParseXml reads it. The parsed rows are staged in AppList and the m_Parsed*
 * fields. appendCachedData later copies them into the inherited mAppList and adopts the server's
 * page counters, which CheckPage then compares. myGetView builds rows through view holders chosen
 * by the layout id given at construction.
 */
package com.altero.market.enduser.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.altero.market.enduser.MarketConstants;
import com.altero.market.enduser.R;
import com.altero.market.enduser.data.ClickableItem;
import com.altero.market.enduser.utils.AnUtility;
import com.altero.market.enduser.utils.DrawableManager;
import com.altero.market.enduser.utils.IOUtilities;
import com.altero.market.enduser.xmlParse.AppListFeed;
import com.altero.market.enduser.xmlParse.ListXmlHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class ListItemAdapter extends AdapterWraper implements
MarketConstants {
    private static final String LOG_TAG = "ListItemAdapter";
    private static final String OEM = "oem";
    private static final String PAGE = "page";
    private static final String CATEGORY = "root";

    private LayoutInflater mInflater;

    private DrawableManager dm;
    /**
     * Number of the last page whose rows were appended. The next request asks for this plus one,
     * so the first request is for page 1.
     */
    private int m_PageNo = 0;
    private int m_PageCount = 1;
    /**
     * Page number and count reported by the latest parsed feed. They take effect only once
     * appendCachedData copies them into m_PageNo and m_PageCount.
     */
    private int m_ParsedPageNo = 0;
    private int m_ParsedPageCount = 1;
    private int m_LayoutItem = 0;

    /**
     * Staging list filled by ParseXml and emptied by appendCachedData after its rows are moved
     * into mAppList.
     */
    private List<Map<String, Object>> AppList;
    
    private String mUrl = null;
    public String mKeyword = null;
    public boolean isAuthor = false;

    /**
     * Sent as the form field "packageid" in every POST that loadData makes.
     */
    public String mMyapp = null;

    public Context mContext;

    ListItemAdapter(Context context, int layoutItem, String url) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        m_LayoutItem = layoutItem;
        dm = new DrawableManager();
        AppList = new ArrayList<Map<String, Object>>();
        mUrl = url;
    }

    /**
     * Footer row shown while the next page loads: the more_item layout with its spinner visible.
     */
    protected View getPendingView(ViewGroup parent) {
        View row = mInflater.inflate(R.layout.more_item, null);
        View child = row.findViewById(R.id.loading_more);
        child.setVisibility(View.VISIBLE);
        return row;
    }

    /**
     * Turns the loading footer into an error footer whose retry button shows the spinner again,
     * hides the error view and starts a new AppendTask. The lookups in the click handler search
     * from the window's root view, so they reach the first matching ids in the whole hierarchy,
     * not only this row.
     */
    protected void rebindPendingView(int position, View row) {
        View child = row.findViewById(R.id.loading_more);
        child.setVisibility(View.GONE);

        child = row.findViewById(R.id.error_footer);
        child.setVisibility(View.VISIBLE);
        Button btnRetry = (Button) row.findViewById(R.id.retrybutton);
        btnRetry.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                View child = v.getRootView().findViewById(R.id.loading_more);
                if (child != null) {
                    child.setVisibility(View.VISIBLE);
                }
                child = v.getRootView().findViewById(R.id.error_footer);
                if (child != null) {
                    child.setVisibility(View.GONE);
                }
                new AppendTask().execute();
            }
        });
    }

    /**
     * Picks the request URL by comparing mUrl, ignoring case, against fixed endpoints and the keys
     * "app", "game" and "daren". Those three keys select category values 2, 1 and 3. Every branch
     * sends page = m_PageNo + 1; for example, after page 2 has been appended the request asks for
     * page 3. isAuthor is tested only after the fixed endpoints, so it applies just to other URLs,
     * and it adds only the page parameter.
     */
    @Override
    protected int cacheInBackground() {
        String sUrl = "";

        if (mUrl.equalsIgnoreCase("http://market.vendor.example/mk/sdk/oem/index")) {
            sUrl = Uri.parse(mUrl).buildUpon()
                .appendQueryParameter(OEM, "11111")
                .appendQueryParameter(PAGE, String.valueOf(m_PageNo + 1))
                .toString();
        } else if (mUrl.equalsIgnoreCase("app")) {
            sUrl = Uri.parse("http://appstore.example/mk/sdk/oem/categorys/").buildUpon()
                .appendQueryParameter(OEM, "11111")
                .appendQueryParameter(CATEGORY, "2")
                .appendQueryParameter(PAGE, String.valueOf(m_PageNo + 1))
                .toString();
        } else if (mUrl.equalsIgnoreCase("game")) {
            sUrl = Uri.parse("http://appstore.example/mk/sdk/oem/categorys/").buildUpon()
                .appendQueryParameter(OEM, "11111")
                .appendQueryParameter(CATEGORY, "1")
                .appendQueryParameter(PAGE, String.valueOf(m_PageNo + 1))
                .toString();
        } else if (mUrl.equalsIgnoreCase("daren")) {
            sUrl = Uri.parse("http://appstore.example/mk/sdk/oem/categorys/").buildUpon()
                .appendQueryParameter(OEM, "11111")
                .appendQueryParameter(CATEGORY, "3")
                .appendQueryParameter(PAGE, String.valueOf(m_PageNo + 1))
                .toString();
        } else if (mUrl.startsWith("http://store.example/mk/sdk/oem/Categorylist")) {
            sUrl = Uri.parse(mUrl).buildUpon()
                .appendQueryParameter(OEM, "11111")
                .appendQueryParameter(PAGE, String.valueOf(m_PageNo + 1))
                .toString();
        } else if (mUrl.equalsIgnoreCase("http://store.example/mk/sdk/oem/action/q/search")) {
            // Without a keyword the search request carries only the page and oem parameters.
            if (mKeyword == null) {
                sUrl = Uri.parse("http://appstore.example/mk/sdk/oem/action/q/search").buildUpon()
                    .appendQueryParameter(PAGE, String.valueOf(m_PageNo + 1))
                    .appendQueryParameter(OEM, "11111")
                    .toString();
            } else {
                sUrl = Uri.parse("http://appstore.example/mk/sdk/oem/action/q/search").buildUpon()
                    .appendQueryParameter("keyword", mKeyword)
                    .appendQueryParameter(PAGE, String.valueOf(m_PageNo + 1))
                    .appendQueryParameter(OEM, "11111")
                    .toString();
            }
        } else if (isAuthor) {
            sUrl = Uri.parse(mUrl).buildUpon()
                .appendQueryParameter(PAGE, String.valueOf(m_PageNo + 1))
                .toString();
        } else if (mUrl.equalsIgnoreCase("http://store.example/mk/sdk/oem/action/q/history")) {
            sUrl = Uri.parse("http://appstore.example/mk/sdk/oem/action/q/history").buildUpon()
                .appendQueryParameter(OEM, "11111")
                .appendQueryParameter(PAGE, String.valueOf(m_PageNo + 1))
                .toString();
        }
        return loadData(sUrl);
    }


    /**
     * Moves the staged rows into mAppList and adopts the parsed page counters. Clearing AppList
     * afterwards keeps a later call from appending the same rows twice.
     */
    @Override
    protected void appendCachedData() {
        int size = AppList.size();
        for (int i = 0; i < size; i++) {
            mAppList.add(AppList.get(i));
        }
        m_PageNo = m_ParsedPageNo;
        m_PageCount = m_ParsedPageCount;

        AppList.clear();
    }
    
    /**
     * Inflates m_LayoutItem and tags the new row with the matching holder. Application rows get
     * AppListViewHolder and category rows get CategoryListViewHolder.
     */
    private View SetupHolder(){
        View convertView = null;
        ViewHolder holder = null;
        if (m_LayoutItem == R.layout.application_item) {
            holder = new AppListViewHolder();
        } else if (m_LayoutItem == R.layout.catagory_item) {
            holder = new CategoryListViewHolder();
        }
        convertView = mInflater.inflate(m_LayoutItem, null);
        holder.SetupHolder(convertView);
        convertView.setTag(holder);
        return convertView;
    }

    @Override
    protected View myGetView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
       
        // Recycled rows are reused when their tag holds a holder. A recycled row with a null tag
        // is thrown away, and a fresh row is built further down.
        if (convertView == null) {
            convertView = SetupHolder();
        }
        
        if (m_LayoutItem == R.layout.application_item) {
            holder = (AppListViewHolder) convertView.getTag();
        } else if (m_LayoutItem == R.layout.catagory_item) {
            holder = (CategoryListViewHolder) convertView.getTag();
        }
        
        if(holder == null) {
            convertView = SetupHolder();
            if (m_LayoutItem == R.layout.application_item) {
                holder = (AppListViewHolder) convertView.getTag();
            } else if (m_LayoutItem == R.layout.catagory_item) {
                holder = (CategoryListViewHolder) convertView.getTag();
            }
        }
        Map<String, Object> AppList_Item =  mAppList.get(position);
        holder.FillHolder(AppList_Item, dm);
        return convertView;
    }

    /**
     * Returns 1 after a full parse and 2 on I/O, configuration or SAX errors. On failure AppList
     * and the parsed counters keep their earlier values.
     */
    private int ParseXml(InputStream in){
        int result = 2;
        SAXParserFactory factory = SAXParserFactory
            .newInstance();
        factory.setNamespaceAware(true);
        ListXmlHandler lsxmlHandler = new ListXmlHandler();
        try {
            SAXParser parser = factory.newSAXParser();
            XMLReader xmlreader = parser.getXMLReader();
            // Do not resolve external entities in downloaded XML
            try {
                xmlreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
                // feature not supported by this parser
            }
            xmlreader.setContentHandler(lsxmlHandler);
            InputSource is = new InputSource(in);
            xmlreader.parse(is);
            AppListFeed currentFeed = lsxmlHandler.getFeed();
            m_ParsedPageNo = currentFeed.getPageNo();
            m_ParsedPageCount = currentFeed.getPageCount();
            // When the feed's version code is higher than the installed release code, the app
            // broadcasts a SYSUPDATE intent carrying the feed's guidepost as the action item.
            if(currentFeed.getVersionCode() > AnUtility.getReleaseVersionCode(mContext)) {
                Intent intent = new Intent("com.altero.market.enduser.SYSUPDATE");
                intent.putExtra(ClickableItem.KEY_ACTIONITEM, currentFeed.getGuidepost());
                mContext.sendBroadcast(intent);
            }

            AppList = currentFeed.getAllItemsForListView();
            result = 1;
        } catch (IOException e) {
            System.err.println("I/O exception reading XML document");
        } catch (ParserConfigurationException e) {
            System.err.println("XML ParserConfigurationException reading document.");
        } catch (SAXException e) {
            System.err.println("XML exception reading document.");
        }
        return result;
    }

    /**
     * Fetches the URL and hands the body to ParseXml, returning its 1 or 2. A null URL or an
     * IOException gives 2. A POST carrying packageid is sent whenever mAppList is non-null;
     * otherwise a plain GET is used. Any status other than 200 leaves the stream null before
     * parsing.
     */
    private int loadData(String url) {
        int result = 2;
        InputStream in = null;
        AndroidHttpClient httpClient = null;
        try {
            if (url != null) {
                
                httpClient = AndroidHttpClient.newInstance("android");
                
                if(mAppList != null) {
                    HttpPost httpPost = new HttpPost(url);
                    List<NameValuePair> values = new ArrayList<NameValuePair>();
                    values.add(new BasicNameValuePair("packageid", mMyapp));
                    UrlEncodedFormEntity p_entity = new UrlEncodedFormEntity(values);
                    httpPost.setEntity(p_entity);
                    HttpResponse response = httpClient.execute(httpPost);
                    if (response.getStatusLine().getStatusCode() == 200) {
                        in = response.getEntity().getContent();
                    }

                } else {
                    HttpGet get = new HttpGet(url);
                    HttpResponse response = httpClient.execute(get);
                    if (response.getStatusLine().getStatusCode() == 200) {
                        in = response.getEntity().getContent();
                    }
                }
                result = ParseXml(in);

            }

        } catch (IOException e) {
            Log.e(LOG_TAG, "Could not get xml from " + url, e);
        } finally {
            // The client and the response stream are released on every path, including failures.
            if (httpClient != null) {
                httpClient.close();
            }
            if (in != null) {
                IOUtilities.closeStream(in);
            }
        }

        return result;
    }

    public Map<String, Object> GetListItem(int position){
        return mAppList.get(position);
    }
    
    /**
     * Returns 0 when no pages remain and 1 otherwise. Initially 0 + 1 > 1 is false, giving 1.
     * After page 3 of 3 is appended, 3 + 1 > 3 gives 0.
     */
    @Override
    protected int CheckPage(){
        return (m_PageNo + 1 > m_PageCount) ? 0 : 1;
    }

}
