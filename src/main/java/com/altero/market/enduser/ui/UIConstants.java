/*
 * Shared integer codes and string keys for the UI classes: activity request and result codes,
 * Handler message codes, dialog ids and keys for Bundle and Intent extras. Classes that implement
 * it, such as UIDataStore and UninstallActivity, use the names unqualified. Several numbers repeat
 * across groups, so a value only has meaning within its own group.
 */
package com.altero.market.enduser.ui;

import com.altero.market.enduser.MarketConstants;

public interface UIConstants {
    public enum INSTALL_TYPE {
        install, update, buy, buyAndUpdate
    }

    public static final int REQUEST_CODE_PERMISSION = 1;

    public static final int REQUEST_CODE_SYSTEM_UNINSTALL = 2;

    /**
     * REQUEST_CODE_LOGIN and RESULT_CODE_LOGIN_SUCCESS are both 3 but travel in separate channels:
     * one is passed to startActivityForResult, the other is what TencentLoginActivity passes to
     * setResult.
     */
    public static final int REQUEST_CODE_LOGIN = 3;

    public static final int RESULT_CODE_LOGIN_SUCCESS = 3;

    public static final int REQUEST_CODE_DOWNLOAD = 4;

    public static final int RESULT_CODE_DOWNLOAD_START = 4;

    public static final int REQUEST_CODE_SIGNING = 5;

    public static final int REQUEST_CODE_REGISTER = 6;

    /**
     * The value 40 is shared with MSG_NETWORK_ERROR_RETRY and DLG_NETWORK_ERROR.
     */
    public static final int RESULT_CODE_NETWORK_RETRY = 40;

    public static final int MENU_GROUP_LONGCLICKABLE = 100;

    public static final int MSG_INIT_DATA = 1;

    public static final int MSG_NOTIFY_ICON_READY = 2;

    public static final int MSG_GOT_SECURITYKEY = 101;

    public static final int MSG_GOT_TOKEN = 102;

    /**
     * The confirm codes start at 11, so MSG_CONFIRM_UNINSTALL is 12.
     */
    public static final int MSG_CONFIRM_UPDATE = 11;

    public static final int MSG_CONFIRM_UNINSTALL = MSG_CONFIRM_UPDATE + 1;

    /**
     * MSG_INSTALL is 20, and the codes after it run from 21 to 31, with 26 unused
     * (MSG_CANCEL_DOWNLOAD is 25 and MSG_COMMIT_RATING is 27).
     */
    public static final int MSG_INSTALL = MSG_CONFIRM_UPDATE + 9;

    public static final int MSG_UPDATE = MSG_INSTALL + 1;

    public static final int MSG_UNINSTALL = MSG_INSTALL + 2;

    public static final int MSG_LAUNCH = MSG_INSTALL + 3;

    public static final int MSG_CANCEL_INSTALL = MSG_INSTALL + 4;

    public static final int MSG_CANCEL_DOWNLOAD = MSG_INSTALL + 5;

    public static final int MSG_COMMIT_RATING = MSG_INSTALL + 7;

    public static final int MSG_COMMIT_COMMENT = MSG_INSTALL + 8;

    public static final int MSG_COMMIT_FEEDBACK = MSG_INSTALL + 9;

    public static final int MSG_OBSERVER_CHANGED = MSG_INSTALL + 10;

    /**
     * Equals 31; UninstallActivity's handler switches on this value.
     */
    public static final int MSG_UNINSTALL_COMPLETE = MSG_INSTALL + 11;

    public static final int MSG_NETWORK_ERROR_RETRY = 40;

    public static final int MSG_NETWORK_ERROR_CANCEL = 41;

    public static final int MSG_MEET_ERROR = 400;

    public static final int MSG_NO_NETWORK = 401;

    public static final int DLG_WAITING = 1;

    public static final int DLG_WAITING_REQUEST = 2;

    /**
     * Dialog ids come out as 21, 22, 30, 31 and 32, which coincide with message codes such as
     * MSG_UPDATE (21) and MSG_UNINSTALL_COMPLETE (31), so they must only be compared with other
     * dialog ids.
     */
    public static final int DLG_UPDATE_CONFIRM = MSG_CONFIRM_UPDATE + 10;

    public static final int DLG_UNINSTALL_CONFIRM = MSG_CONFIRM_UPDATE + 11;

    public static final int DLG_RATING = MSG_CONFIRM_UPDATE + 19;

    public static final int DLG_COMMENT = MSG_CONFIRM_UPDATE + 20;

    public static final int DLG_FEEDBACK = MSG_CONFIRM_UPDATE + 21;

    public static final int DLG_NETWORK_ERROR = 40;

    /**
     * Each key is PACKAGE_NAME plus a suffix, which keeps the extra names scoped to this package.
     */
    public static final String KEY_INSTALL_TYPE = MarketConstants.PACKAGE_NAME
            + ".KEY_INSTALL_TYPE";

    /**
     * UIDataStore writes its nested Bundle under this key, both in Intent extras and in saved
     * instance state.
     */
    public static final String STOREKEY_DATA_STORE = MarketConstants.PACKAGE_NAME
            + ".DATA_STORE";

    public static final String STOREKEY_APP_INFO = MarketConstants.PACKAGE_NAME
            + ".APP_INFO";

    public static final String STOREKEY_APP_ITEM = MarketConstants.PACKAGE_NAME
            + ".APP_ITEM";

    public static final String STOREKEY_EXECUTORY = MarketConstants.PACKAGE_NAME
            + ".EXECUTORY";

    /**
     * UninstallActivity saves and restores its mUninstalled flag under this key.
     */
    public static final String STOREKEY_UNINSTALLED = MarketConstants.PACKAGE_NAME
            + ".UNINSTALLED";
}
