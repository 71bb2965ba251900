/*
 * Shows one server-backed list screen whose mode comes from the launching intent's action: search
 * results, a category list, an app list, an author's apps or the user's own apps. onCreate binds
 * the shared views first. handleQuery then sets ActionType, picks a title block and builds a
 * ListItemAdapter from a fixed endpoint or an intent extra. Only after that are the title views
 * and listeners wired, because both read ActionType and the title views the mode handler bound. A
 * row tap in category mode opens TabHeaderActivity with three sort links for that category, and in
 * other modes it opens the app-info screen for the row's package.
 */
package com.altero.market.enduser.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.altero.market.enduser.MarketConstants;
import com.altero.market.enduser.R;
import com.altero.market.enduser.data.ClickableItem;
import com.altero.market.enduser.data.xml.XMLDataFactory;
import com.altero.market.enduser.utils.ArrayListSerializable;
import com.altero.market.enduser.utils.ButtonArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BrowseListActivity extends Activity implements IEnhancedActivity,
        MarketConstants {

    /**
     * Top-level section picked by the three category buttons; OnButtonClick maps each one to the
     * URL, TITLE and TOPCAT extras of a new category-list intent.
     */
    private enum AppCatogrory {
        APP, GAME, DAREN
    };

    /**
     * Screen mode chosen in handleQuery from the intent action; the row click listener, initViews
     * and setListener branch on it, and ACTION_VIEW also maps to SEARCH.
     */
    private enum enumActionType {
        SEARCH, APPLICATION, CATOGORY, AUTHOR, MYAPP
    };

    /**
     * The logo, title texts and title area are looked up inside whichever title block the mode
     * handler picks, so they stay null until SetupCatagoryViews or SetupAppListViews runs.
     */
    private ImageView m_ivCatagoryLogo = null;

    private TextView m_tvPrimary = null;

    private TextView m_tvSecondary = null;

    private ListView m_ListView = null;

    private ImageButton btn_Search = null;

    /**
     * Loading, list and empty views are bound in SetupViews and switched by
     * BrowserActivityInitialize so that the list shows.
     */
    private View m_Fullsreenloading = null;

    private View m_ListArea = null;

    private TextView m_NoData = null;

    private View m_TitleArea = null;

    private View m_TitleIndicator = null;

    /**
     * Bundle key under which OnCatogoryListItemClick stores the serializable button list for
     * TabHeaderActivity.
     */
    public static final String SER_KEY = "com.altero.market.enduser.key";

    /**
     * Stays null when the action matches none of handleQuery's branches.
     */
    enumActionType ActionType;

    /**
     * Built per mode with its endpoint URL; the positions the click listener receives index into
     * this adapter.
     */
    private ListItemAdapter m_listAdapter = null;

    private Button btn_Game = null;

    private Button btn_App = null;

    private Button btn_Daren = null;

    private Button btn_all = null;

    private View.OnClickListener gameListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            OnButtonClick(AppCatogrory.GAME);
        }
    };

    private View.OnClickListener appListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            OnButtonClick(AppCatogrory.APP);
        }
    };

    private View.OnClickListener darenListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            OnButtonClick(AppCatogrory.DAREN);
        }
    };

    /**
     * Opens the market's main screen by action instead of switching section here.
     */
    private View.OnClickListener allListener = new View.OnClickListener() {
        @Override
       public void onClick(View v) {
        Intent intent = new Intent(ACTION_MARKET_MAIN);
        startActivity(intent);
        }
    };

    private View.OnClickListener searchListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onSearchRequested();
        }
    };

    private  AdapterView.OnItemClickListener listListener = new AdapterView.OnItemClickListener() {


        @Override
        public void onItemClick(AdapterView<?> arg0, View v, int position,
                long arg3) {
            Object holder = v.getTag() ;
            // A tap does nothing when the row view carries no tag.
            if(holder != null ){
                 if(ActionType== enumActionType.CATOGORY){
                     OnCatogoryListItemClick(position) ;
                 }else{
            // The row's _spackage value becomes the packageid query parameter, and
            // appendQueryParameter encodes it.
            String theappid=((Map) m_listAdapter.getItem(position)).get("_spackage").toString();
            String sUrl = Uri
                    .parse("http://store.example/mk/sdk/oem/soft")
                    .buildUpon()
                    .appendQueryParameter("oem",
                             "11111")
                    .appendQueryParameter("packageid",
                            theappid).toString();
            ClickableItem MYMARKET_ITEM = new ClickableItem(ACTION_APP_INFO,
                    sUrl, 1);
            Intent intent = new Intent(ACTION_APP_INFO);
            // The item travels under KEY_ACTIONITEM, the same key DownloadActivity reads back with
            // getSerializableExtra.
            intent.putExtra(ClickableItem.KEY_ACTIONITEM, MYMARKET_ITEM);
            startActivity(intent);
                 }
            }
        }

    };
    /**
     * The order matters: handleQuery needs m_ListView from SetupViews and picks the title block,
     * and initViews and setListener then read ActionType and those title views;
     * BrowserActivityInitialize finally reveals the list area.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        SetupViews();

        handleQuery(getIntent());

        initViews();
        setListener();
        BrowserActivityInitialize();

    }

    /**
     * The search action is matched exactly, the category and app-list actions with equals, and the
     * rest ignoring case. ACTION_VIEW is routed to onSearch, so a link carrying a q or query
     * parameter shows results. An unmatched action sets no adapter and leaves ActionType null.
     */
    private void handleQuery(Intent queryIntent) {
        String queryAction = queryIntent.getAction();
        if (Intent.ACTION_SEARCH.equals(queryAction)) {
            ActionType = enumActionType.SEARCH;
            onSearch(queryIntent);
        } else if (queryAction.equals(ACTION_CATEGORY_LIST)) {
            ActionType = enumActionType.CATOGORY;

            onCatagoryList(queryIntent);

        } else if (queryAction.equals(ACTION_APP_LIST)) {
            ActionType = enumActionType.APPLICATION;

            onAppList(queryIntent);
        }
        else if (queryAction.equalsIgnoreCase(ACTION_APP_LIST_AUTHOR)) {
            ActionType = enumActionType.AUTHOR;

            onAuthor(queryIntent);
        }
        else if (queryAction.equalsIgnoreCase(ACTION_MY_APP_LIST)) {
            ActionType = enumActionType.MYAPP;

            onMyapp(queryIntent);
        }else if (queryAction.equalsIgnoreCase(Intent.ACTION_VIEW)) {
            ActionType = enumActionType.SEARCH;

            onSearch(queryIntent);
        }
    }
    /**
     * The MY_APP_LIST extra goes to the adapter as mMyapp together with the history endpoint, and
     * the title shows the "my" label with the subtitle hidden.
     */
    private void onMyapp(Intent intent){
    	String applist=intent.getStringExtra("MY_APP_LIST");
        SetupAppListViews();
         m_tvPrimary.setText(R.string.menu_my);
         m_tvSecondary.setVisibility(View.GONE);
         m_listAdapter = new ListItemAdapter(this,
         R.layout.application_item,
         "http://store.example/mk/sdk/oem/action/q/history"
								 );
        m_listAdapter.mMyapp = applist;
         m_ListView.setAdapter(m_listAdapter);
    }
    /**
     * AUTHOR_URL serves both as the adapter's endpoint and as the source of the title.
     */
    private void onAuthor(Intent intent){
        String queryUrl = intent.getStringExtra("AUTHOR_URL");
        SetupAppListViews();
        String filename = null;
        String decodedUrl = Uri.decode(queryUrl);
        // the title is the last path segment of the author URL
        if (decodedUrl != null && !decodedUrl.endsWith("/")
                && decodedUrl.indexOf('?') < 0) {
            int index = decodedUrl.lastIndexOf('/') + 1;
            // With no '/' at all, lastIndexOf gives -1, so index is 0 and no title is taken.
            if (index > 0) {
                filename = decodedUrl.substring(index);
                filename = filename.replace("+", " ");
            }
        }
        m_tvPrimary.setText(filename);
        m_tvPrimary.setVisibility(View.VISIBLE);

        m_tvSecondary.setVisibility(View.GONE);
        m_listAdapter = new ListItemAdapter(this,
                R.layout.application_item,
                queryUrl
        );
        m_listAdapter.isAuthor = true;
        m_ListView.setAdapter(m_listAdapter);
    }
    /**
     * A plain search intent carries its text in the query extra. For ACTION_VIEW with data, the q
     * parameter wins, then query, then an empty string. Example: a view URI ending "?query=chess"
     * gives "chess" because q is absent. The text becomes the subtitle and the adapter's mKeyword
     * for the search endpoint.
     */
    private void onSearch(Intent intent){
        String queryString = intent.getStringExtra("query");
        String queryAction=intent.getAction();

        Uri uridata = intent.getData();
        if (queryAction.equalsIgnoreCase(Intent.ACTION_VIEW) && uridata != null) {
            queryString = uridata.getQueryParameter("q");
            if (TextUtils.isEmpty(queryString)) {
                queryString = uridata.getQueryParameter("query");
            }
            if (TextUtils.isEmpty(queryString))
                queryString = "";
          }
        SetupAppListViews();
         m_tvPrimary.setText(R.string.label_appsearch);
         m_tvSecondary.setText(queryString);
         m_listAdapter = new ListItemAdapter(this,
         R.layout.application_item,
         "http://store.example/mk/sdk/oem/action/q/search"
								 );
        m_listAdapter.mKeyword = queryString;
         m_ListView.setAdapter(m_listAdapter);
    }
    /**
     * TOPCAT "1", "2" or "3" marks the game, app or DAREN button as the current section. That
     * button is disabled and given its checked background: the large drawable when its tag is
     * "large", otherwise the text drawable. The extras must contain TOPCAT and URL, and they are
     * read from getIntent(), the same intent onCreate passed in.
     */
    private void onCatagoryList(Intent intent){
         SetupCatagoryViews();

         if (getIntent().getExtras().getString("TOPCAT")
                 .equalsIgnoreCase("1")) {
             btn_Game.setEnabled(false);

             if (btn_Game.getTag() != null
                     && btn_Game.getTag().toString()
                             .equalsIgnoreCase("large")) {
                 btn_Game
                         .setBackgroundDrawable(getResources()
                                 .getDrawable(
                                         R.drawable.game_checked));
             } else {
                 btn_Game
                         .setBackgroundDrawable(getResources()
                                 .getDrawable(
                                         R.drawable.game_text_checked));
             }

         } else if (getIntent().getExtras().getString("TOPCAT")
                 .equalsIgnoreCase("2")) {
             btn_App.setEnabled(false);

             if (btn_App.getTag() != null
                     && btn_App.getTag().toString()
                             .equalsIgnoreCase("large")) {
                 btn_App
                         .setBackgroundDrawable(getResources()
                                 .getDrawable(
                                         R.drawable.soft_checked));
             } else {
                 btn_App
                         .setBackgroundDrawable(getResources()
                                 .getDrawable(
                                         R.drawable.soft_text_checked));
             }

         } else if (getIntent().getExtras().getString("TOPCAT")
                 .equalsIgnoreCase("3")) {
             btn_Daren.setEnabled(false);

             if (btn_Daren.getTag() != null
                     && btn_Daren
                             .getTag().toString()
                             .equalsIgnoreCase("large")) {
                 btn_Daren
                         .setBackgroundDrawable(getResources()
                                 .getDrawable(
                                         R.drawable.daren_checked));
             } else {
                 btn_Daren
                         .setBackgroundDrawable(getResources()
                                 .getDrawable(
                                         R.drawable.daren_text_checked));
             }

         }

         // The URL extra is the adapter's endpoint; when the intent comes from OnButtonClick it is
         // "app", "game" or "daren".
         String sUrl = getIntent().getExtras().getString("URL");

         m_listAdapter = new ListItemAdapter(this,
                 R.layout.catagory_item, sUrl);
         m_ListView.setAdapter(m_listAdapter);

    }
    private void onAppList(Intent intent){
         String strAPP_LIST = getIntent().getExtras()
                 .getString("TITLE");

         if (ActionType == enumActionType.SEARCH) {
             SetupAppListViews();

             m_tvPrimary.setText(R.string.label_appsearch);
             m_tvSecondary.setText(strAPP_LIST);
         }

         String sUrl = getIntent().getExtras().getString("URL");

         // The URL extra from the intent is used directly as this list's endpoint.
         m_listAdapter = new ListItemAdapter(this,
                 R.layout.application_item, sUrl
                 );
         m_ListView.setAdapter(m_listAdapter);
    }
    /**
     * Hides the full-screen loader and shows the list; the empty-text view is made INVISIBLE, so
     * it still takes layout space.
     */
    private void BrowserActivityInitialize() {
        m_Fullsreenloading.setVisibility(View.GONE);
        m_ListArea.setVisibility(View.VISIBLE);
        m_NoData.setVisibility(View.INVISIBLE);
    }

    /**
     * Binds the views shared by every mode; the list and empty views use the platform list ids.
     */
    private void SetupViews() {
        m_Fullsreenloading = findViewById(R.id.full_screen_loading_indicator);
        m_ListArea = findViewById(R.id.list_area);
        m_NoData = (TextView) findViewById(android.R.id.empty);

        m_ListView = ((ListView) findViewById(android.R.id.list));

        m_ListView.setBackgroundColor(getResources()
                .getColor(R.color.background_blue));
        m_ListView.setDivider(getResources().getDrawable(R.drawable.ic_list_divider));

        m_TitleIndicator = findViewById(R.id.title3);

        btn_all = ((Button) findViewById(R.id.button4));
        btn_Game = (Button) findViewById(R.id.button1);
        btn_App = (Button) findViewById(R.id.button2);
        btn_Daren = (Button) findViewById(R.id.button3);
        btn_Search = (ImageButton) findViewById(R.id.btn_search);
    }

    /**
     * Category mode uses the title1 block, which binds no second text view here, so m_tvSecondary
     * stays null in this mode.
     */
    private void SetupCatagoryViews() {

        m_TitleArea = findViewById(R.id.title1);
        m_ivCatagoryLogo = (ImageView) m_TitleArea
                .findViewById(android.R.id.icon);
        btn_Search = (ImageButton) m_TitleArea
                .findViewById(R.id.btn_search);
        m_tvPrimary = (TextView) m_TitleArea
                .findViewById(android.R.id.text1);

    }

    /**
     * The search, author and my-app modes use the title2 block, which has a primary and a
     * secondary text view.
     */
    private void SetupAppListViews() {

        m_TitleArea = findViewById(R.id.title2);
        m_ivCatagoryLogo = (ImageView) m_TitleArea
                .findViewById(android.R.id.icon);
        btn_Search = (ImageButton) m_TitleArea
                .findViewById(R.id.btn_search);
        m_tvPrimary = (TextView) m_TitleArea
                .findViewById(android.R.id.text1);
        m_tvSecondary = (TextView) m_TitleArea
                .findViewById(android.R.id.text2);
    }

    private void initViews() {
        // Every mode but APPLICATION shows its title block with the app icon and the title
        // indicator.
        if (ActionType != enumActionType.APPLICATION) {
            m_TitleArea.setVisibility(View.VISIBLE);
            m_ivCatagoryLogo.setImageResource(R.drawable.icon);
            if (m_TitleArea != null)
                m_TitleIndicator.setVisibility(View.VISIBLE);
        }

    }

    private void setListener() {
        // The search button is taken from the mode's title block, so only modes other than
        // APPLICATION attach the search listener.
        if (ActionType != enumActionType.APPLICATION)
            btn_Search.setOnClickListener(searchListener);

        m_ListView.setOnItemClickListener(listListener);

        btn_App.setOnClickListener(appListener);
        btn_Game.setOnClickListener(gameListener);
        btn_Daren.setOnClickListener(darenListener);
        btn_all.setOnClickListener(allListener);
    }

    /**
     * Example: GAME gives URL "game", TOPCAT "1" and the game label as TITLE, and the new screen's
     * onCatagoryList then disables its game button. The default branch leaves all three extras
     * null.
     */
    private void OnButtonClick(AppCatogrory Appcatogory) {
        Intent intent = new Intent(ACTION_CATEGORY_LIST);
        Bundle bundle = new Bundle();

        String url = null;
        String title = null;
        String topcat = null;
        switch (Appcatogory) {
            case APP: {
                url = "app";
                title = getString(R.string.btn_app);
                topcat = "2";
            }
                break;
            case GAME: {
                url = "game";
                title = getString(R.string.btn_game);
                topcat = "1";
            }
                break;

            case DAREN: {
                url = "daren";
                title = getString(R.string.btn_daren);
                topcat = "3";
            }
                break;

            default:
                break;
        }
        bundle.putString("URL", url);

        bundle.putString("TITLE", title);
        bundle.putString("TOPCAT", topcat);
        intent.putExtras(bundle);
        startActivity(intent);

    }
    /**
     * Builds three ButtonArray entries: feature, download and newest. Each points at the
     * Categorylist endpoint, with root set to this screen's TOPCAT, id set to the row's _title,
     * and flag 0, 1 or 2. Each entry sits in a one-entry map under "item". The list goes to
     * TabHeaderActivity under SER_KEY, with TitleMode 2 and the row's _appname as the title text.
     */
    private void OnCatogoryListItemClick(int position) {
        ArrayListSerializable ArrayData= new ArrayListSerializable ();
        List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

        Map<String, Object> appInfo = (Map<String, Object>) m_listAdapter.getItem(position);
        // In category rows, _title holds the category id, which CategoryListViewHolder also parses
        // as an integer.
        String categoryId=appInfo.get("_title").toString();
        // 特性
        ButtonArray BtnSys = new ButtonArray();
        HashMap<String, Object> itemBtnSys = new HashMap<String, Object>();

        BtnSys.mCaption = getString(R.string.label_feature);
        BtnSys.mBtn_Drawable = R.drawable.btn_strip_sys;
        String tmpUrl = Uri
                .parse("http://store.example/mk/sdk/oem/Categorylist")
                .buildUpon()
                .appendQueryParameter("root",
                        getIntent().getExtras().getString("TOPCAT"))
                .appendQueryParameter("id", categoryId)
                .appendQueryParameter("flag", "0").toString();
        BtnSys.mUrl = tmpUrl;
        itemBtnSys.put("item", BtnSys);
        data.add(itemBtnSys);

        // 下载
        ButtonArray BtnDown = new ButtonArray();
        HashMap<String, Object> itemBtnDown = new HashMap<String, Object>();

        BtnDown.mCaption = getString(R.string.label_download);
        BtnDown.mBtn_Drawable = R.drawable.btn_strip_down;
        tmpUrl = Uri
                .parse("http://store.example/mk/sdk/oem/Categorylist")
                .buildUpon()
                .appendQueryParameter("root",
                        getIntent().getExtras().getString("TOPCAT"))
                .appendQueryParameter("id", categoryId)
                .appendQueryParameter("flag", "1").toString();
        BtnDown.mUrl = tmpUrl;
        itemBtnDown.put("item", BtnDown);
        data.add(itemBtnDown);

        // 最新
        ButtonArray BtnNew = new ButtonArray();
        HashMap<String, Object> itemBtnNew = new HashMap<String, Object>();

        BtnNew.mCaption = getString(R.string.label_publish);
        BtnNew.mBtn_Drawable = R.drawable.btn_strip_publish;
        tmpUrl = Uri
                .parse("http://store.example/mk/sdk/oem/Categorylist")
                .buildUpon()
                .appendQueryParameter("root",
                        getIntent().getExtras().getString("TOPCAT"))
                .appendQueryParameter("id", categoryId)
                .appendQueryParameter("flag", "2").toString();
        BtnNew.mUrl = tmpUrl;
        itemBtnNew.put("item", BtnNew);
        data.add(itemBtnNew);

        ArrayData.SetData(data);
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable(SER_KEY, ArrayData);
        bundle.putInt("TitleMode", 2);
        // GetListItem and getItem are both indexed by the same tapped position.
        bundle.putString("TitleText", m_listAdapter.GetListItem(position).get(
                "_appname").toString());
        intent.putExtras(bundle);
        intent.setClass(this, TabHeaderActivity.class);
        startActivity(intent);
    }

    /**
     * The IEnhancedActivity callbacks do nothing here, and getError always returns null.
     */
    @Override
    public void doExecutory(int id) {

    }

    @Override
    public void startLoginActivity() {

    }

    @Override
    public XMLDataFactory.XMLError getError() {
        return null;
    }

    @Override
    public void setError(XMLDataFactory.XMLError error) {

    }

}
