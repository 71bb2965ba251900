/*
 * Runs the market's home screen: it shows the featured list, opens category, search, detail and
 * account screens, and reacts to an update broadcast. onCreate first sends a one-time encrypted
 * install report through a ClickableItem. It then looks up views, binds a ListItemAdapter that
 * loads the index feed, and attaches listeners. Every launch goes out as an action intent carrying
 * Bundle extras or a ClickableItem. findViewsById must run before initView, setListener and
 * MainActivityInitialize, because those use the fields it fills. The update receiver registered in
 * onCreate stays active until onDestroy unregisters it. A waiting dialog built by onCreateDialog
 * is closed one second later through splashHandler.
 */
package com.altero.market.enduser.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.altero.market.enduser.MarketConstants;
import com.altero.market.enduser.R;
import com.altero.market.enduser.data.ClickableItem;
import com.altero.market.enduser.data.xml.XMLDataFactory;
import com.altero.market.enduser.provider.Accounts;
import com.altero.market.enduser.utils.AnUtility;
import com.altero.market.enduser.utils.PackageUtil;
import com.altero.market.enduser.utils.UIUtility;

import java.util.Map;

public class MainActivity extends Activity implements IEnhancedActivity,
        MarketConstants {

    /**
     * Picks which category list OnButtonClick opens; each value maps to a URL key, a title string
     * and a TOPCAT code.
     */
    private enum AppCatogrory {
        APP, GAME, DAREN
    }

    /**
     * Looked up in findViewsById; btn_all only receives its checked background and never gets a
     * click listener.
     */
    private Button btn_Game = null;
    private Button btn_App = null;
    private Button btn_Daren = null;
    private Button btn_all = null;
    private ImageButton btn_Search = null;

    private ListView m_ListView = null;
    private ListItemAdapter m_adapter;

    /**
     * MainActivityInitialize sets the visibility of these three views; they come from the
     * activity_main layout.
     */
    private View m_Fullsreenloading = null;
    private View m_ListArea = null;
    private TextView m_NoData = null;

    // 关闭等待对话框的消息
    private static final int DISMISSDLG = 1;

    /**
     * Last toast shown by showToast, kept so the next call can cancel it instead of queueing
     * behind it.
     */
    private Toast mToast;

    /**
     * On the update broadcast, shows a dialog that cannot be dismissed by back; only OK acts, and
     * Cancel just closes it.
     */
    private BroadcastReceiver SysUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new AlertDialog.Builder(MainActivity.this)
                    .setCancelable(false)
                    .setMessage("anMarket has update ")
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dlg, int id) {
                                    // The detail address carries the fixed oem parameter and the
                                    // market's own PACKAGE_NAME as packageid, so the info screen
                                    // opens on this app itself.
                                    String sUrl = Uri
                                            .parse("http://market.vendor.example/mk/sdk/oem/soft")
                                            .buildUpon()
                                            .appendQueryParameter("oem", "11111")
                                            .appendQueryParameter("packageid",
                                                    MarketConstants.PACKAGE_NAME)
                                            .toString();
                                    ClickableItem marketUpdate = new ClickableItem(
                                            ACTION_APP_INFO, sUrl,
                                            1);

                                    // The sysupdate extra set to "1" marks the launch as coming
                                    // from the update prompt; the ClickableItem carries the detail
                                    // address.
                                    Intent Appintent = new Intent(
                                            ACTION_APP_INFO);
                                    Appintent.putExtra("com.altero.market.enduser.sysupdate", "1");
                                    Appintent.putExtra(ClickableItem.KEY_ACTIONITEM,
                                            marketUpdate);
                                    startActivity(Appintent);
                                }
                            }).create().show();
        }
    };

    /**
     * Tapping a row opens the detail screen for that row's package, using the same address pattern
     * as the update prompt.
     */
    private AdapterView.OnItemClickListener listListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // Rows without a view tag are ignored.
            ViewHolder holder = (AppListViewHolder) view.getTag();
            if (holder != null) {
                // Adapter items are maps whose "_spackage" entry must be present; its string form
                // becomes the packageid query parameter.
                Map<String, Object> objmap = (Map<String, Object>) m_adapter
                        .getItem(position);
                String theappid = objmap.get("_spackage").toString();

                String sUrl = Uri.parse("http://market.vendor.example/mk/sdk/oem/soft").buildUpon()
                        .appendQueryParameter("oem", "11111")
                        .appendQueryParameter("packageid", theappid)
                        .toString();
                ClickableItem MYMARKET_ITEM = new ClickableItem(
                        ACTION_APP_INFO, sUrl, 1);

                Intent intent = new Intent(ACTION_APP_INFO);
                intent.putExtra(ClickableItem.KEY_ACTIONITEM, MYMARKET_ITEM);
                startActivity(intent);
            }
        }
    };

    /**
     * The three category listeners differ only in the AppCatogrory value they pass to
     * OnButtonClick.
     */
    private View.OnClickListener gameListener = new View.OnClickListener() {
        public void onClick(View v) {
            OnButtonClick(AppCatogrory.GAME);
        }
    };

    private View.OnClickListener appListener = new View.OnClickListener() {
        public void onClick(View v) {
            OnButtonClick(AppCatogrory.APP);
        }
    };

    private View.OnClickListener darenListener = new View.OnClickListener() {
        public void onClick(View v) {
            OnButtonClick(AppCatogrory.DAREN);
        }
    };

    /**
     * The search button and the search menu item both go through onSearchRequested.
     */
    private View.OnClickListener searchListener = new View.OnClickListener() {
        public void onClick(View v) {
            onSearchRequested();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Send_Version touches no views, so it can run before findViewsById.
        Send_Version();
        findViewsById();
        initView();
        setListener();
        // Called last, once the views are found and the adapter is bound.
        MainActivityInitialize();

        // 接收更新提示
        registerReceiver(SysUpdateReceiver, new IntentFilter("com.altero.market.enduser.SYSUPDATE"));
    }

    // 发送版本信息
    private void Send_Version() {
        // Builds a query string from the IMEI, SDK level, release version code and fixed oem and
        // soft ids. It encrypts that string with an AES key derived from a fresh random string.
        String Imei = AnUtility.getIMEI(getApplicationContext());
        String SdkVer = String.valueOf(Build.VERSION.SDK_INT);
        String RadomStr = AnUtility.radomString();
        String AESKey = AnUtility.makeAESKey(RadomStr);

        String params = "oemid=" + "11111" + "&pcid=" + Imei + "&version="
                + String.valueOf(AnUtility.getReleaseVersionCode(getApplicationContext()))
                + "&softid=100" + "&os=" + SdkVer + "&action=ins";

        // The cipher text is lowercased before it is joined into the payload.
        String encodeData = AnUtility.encodeAES(params, AESKey).toLowerCase();

        // Payload layout: "0", then the plain random string the key was made from, then the cipher
        // text, with no separators.
        String paramsData = "0" + RadomStr + encodeData;

        // Sends only while Accounts returns null for getVersionSend. The request itself is handed
        // to ClickableItem.onClick under the SendVersion action.
        if (Accounts.getInstance(getApplicationContext()).getVersionSend() == null) {
            String sUrl = Uri.parse("http://stats.vendor.example/").buildUpon()
                    .appendQueryParameter("data", paramsData)
                    .appendQueryParameter("version", "2.0a")
                    .appendQueryParameter("action", "seSoft3").toString();
            ClickableItem sendVersion = new ClickableItem("com.altero.market.enduser.SendVersion", sUrl,
                    1);
            sendVersion.onClick(MainActivity.this);
        }
    }

    /**
     * Pairs with the registerReceiver call in onCreate; unregistering a receiver that is not
     * registered throws IllegalArgumentException.
     */
    protected void onDestroy() {
        // 注销升级提示的接收器
        unregisterReceiver(SysUpdateReceiver);
        super.onDestroy();
    }

    /**
     * 主界面初期显示
     */
    private void MainActivityInitialize() {
        m_Fullsreenloading.setVisibility(View.GONE);
        m_ListArea.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE, so the empty-text view keeps its layout space.
        m_NoData.setVisibility(View.INVISIBLE);
    }

    private void findViewsById() {
        // The layout uses the platform ids list and empty for the list and its empty-state text.
        m_ListView = (ListView) findViewById(android.R.id.list);

        // Marks the "all" tab as the current one, since this screen is the all-items view.
        btn_all = (Button) findViewById(R.id.button4);
        btn_all.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.all_checked));

        btn_Game = (Button) findViewById(R.id.button1);
        btn_App = (Button) findViewById(R.id.button2);
        btn_Daren = (Button) findViewById(R.id.button3);

        btn_Search = (ImageButton) findViewById(R.id.btn_search);

        m_Fullsreenloading = findViewById(R.id.full_screen_loading_indicator);
        m_ListArea = findViewById(R.id.list_area);

        m_NoData = (TextView) findViewById(android.R.id.empty);

    }

    /**
     * initialize view
     */
    private void initView() {
        // The adapter gets the row layout and the index feed address and loads its own data.
        m_adapter = new ListItemAdapter(this, R.layout.application_item,
                "http://market.vendor.example/mk/sdk/oem/index");
        m_ListView.setBackgroundColor(getResources().getColor(
                R.color.background_blue));
        m_ListView.setDivider(getResources().getDrawable(
                R.drawable.ic_list_divider));
        m_ListView.setAdapter(m_adapter);
    }

    /**
     * Add Listener For View Components
     */
    private void setListener() {
        m_ListView.setOnItemClickListener(listListener);
        btn_App.setOnClickListener(appListener);
        btn_Game.setOnClickListener(gameListener);
        btn_Daren.setOnClickListener(darenListener);
        btn_Search.setOnClickListener(searchListener);
    }

    /**
     * 打开所选分类的列表
     */
    private void OnButtonClick(AppCatogrory Appcatogory) {

        // Builds the ACTION_CATEGORY_LIST intent with URL, TITLE and TOPCAT extras. Example: GAME
        // gives URL "game", TITLE from R.string.btn_game and TOPCAT "1". URL holds a short key,
        // not a full address.
        Intent intent = new Intent(ACTION_CATEGORY_LIST);
        Bundle bundle = new Bundle();

        String url = null;
        String title = null;
        String topcat = null;

        switch (Appcatogory) {

            case APP:
                url = "app";
                title = getString(R.string.btn_app);
                topcat = "2";
                break;

            case GAME:
                url = "game";
                title = getString(R.string.btn_game);
                topcat = "1";
                break;

            case DAREN:
                url = "daren";
                title = getString(R.string.btn_daren);
                topcat = "3";
                break;
        }
        // The switch covers every enum value, so all three extras are set to non-null values.
        bundle.putString("URL", url);
        bundle.putString("TITLE", title);
        bundle.putString("TOPCAT", topcat);
        intent.putExtras(bundle);
        startActivity(intent);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        // Re-run before each menu display. When logged in, logout and "my" are shown and login is
        // hidden; otherwise the reverse.
        if (Accounts.getInstance(this.getApplicationContext()).isLogin()) {
            item = menu.findItem(R.id.menu_logout);
            item.setVisible(true);

            item = menu.findItem(R.id.menu_login);
            item.setVisible(false);

            item = menu.findItem(R.id.menu_my);
            item.setVisible(true);
        } else {
            item = menu.findItem(R.id.menu_login);
            item.setVisible(true);

            item = menu.findItem(R.id.menu_logout);
            item.setVisible(false);

            item = menu.findItem(R.id.menu_my);
            item.setVisible(false);
        }
        // 隐藏
        menu.findItem(R.id.menu_system_update).setVisible(false);
        // System update, home and feedback are hidden in both login states.
        menu.findItem(R.id.menu_home).setVisible(false);
        menu.findItem(R.id.menu_feedback).setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    // 显示toast
    protected void showToast(CharSequence text, int duration) {
        // Cancelling the previous toast means fast repeated calls replace the message rather than
        // stacking.
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(this, text, duration);
        mToast.show();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Each handled item returns true; any other id falls through to the superclass.
        switch (item.getItemId()) {
            case R.id.menu_search:
                onSearchRequested();
                return true;
            case R.id.menu_my:
                startMyappActivity();
                return true;
            case R.id.menu_login: {
                Intent intent = new Intent();
                intent.setClass(getBaseContext(), LoginActivity.class);
                startActivity(intent);
                return true;
            }
            // After logout the next onPrepareOptionsMenu swaps login and logout visibility.
            case R.id.menu_logout:
                // 退出登录
                Accounts.getInstance(this).logout();
                // 提示
                CharSequence msg_logout_success = getText(R.string.msg_logout_success);
                showToast(msg_logout_success, Toast.LENGTH_SHORT);
                return true;
            // The help page is AboutActivity with EXTRA_HELP set to 1.
            case R.id.menu_help: {
                Intent intentHelp = new Intent(this, AboutActivity.class);
                intentHelp.putExtra(AboutActivity.EXTRA_HELP, 1);
                startActivity(intentHelp);
                return true;
            }
            // The about item opens the forum page in whatever app handles ACTION_VIEW for that
            // address.
            case R.id.menu_about: {
                Uri uri = Uri.parse("http://bbs.vendor.example/");
                Intent intentBBS = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intentBBS);
                return true;
            }
            default:
                return super.onMenuItemSelected(featureId, item);
        }
    }

    private void startMyappActivity() {
        Intent intent = new Intent(ACTION_MY_APP_LIST);

        Bundle bundle = new Bundle();
        // Passes the string form of PackageUtil.getMyAppList's result in the MY_APP_LIST extra.
        bundle.putString("MY_APP_LIST", PackageUtil.getMyAppList(this)
                .toString());

        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void doExecutory(int id) {
        
    }

    @Override
    public XMLDataFactory.XMLError getError() {
        
        return null;
    }

    @Override
    public void startLoginActivity() {
        
        
    }

    @Override
    public void setError(XMLDataFactory.XMLError xmlError) {
        
        
    }
    
    /**
     * Managed dialogs are built once and then reused, so the one-second dismiss timer is set when
     * the waiting dialog is first created, not on later shows.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        switch (id) {            
            case UIConstants.DLG_WAITING_REQUEST: {
                dlg = UIUtility.createWaitingDialog(this);
                // 一秒后关闭等待对话框
                Message msg = new Message();
                msg.what = DISMISSDLG;
                // Posts DISMISSDLG to splashHandler with a 1000 ms delay.
                splashHandler.sendMessageDelayed(msg, 1000);                
                break;
            }
            default:
                break;
        }
        return dlg;
    }
    // 关闭启动界面对话框
    private Handler splashHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The handler is created during field initialisation on the main thread, so
            // dismissDialog runs on the UI thread.
            switch (msg.what) {
                case DISMISSDLG:
                    MainActivity.this.dismissDialog(UIConstants.DLG_WAITING_REQUEST);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }

    };
}
