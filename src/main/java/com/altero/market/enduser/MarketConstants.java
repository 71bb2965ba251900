/*
 * Defines the strings that components use to address one another. Each action and extra key is
 * PACKAGE_NAME plus a dot and a suffix, so all of them stay unique to this package and all change
 * if PACKAGE_NAME changes.
 */
package com.altero.market.enduser;

/**
 * Names shared by the market's screens, receivers and services: the package name, the extra keys
 * and the intent actions. Every market action is the package name followed by its own name.
 */
public interface MarketConstants {
    public static final String PACKAGE_NAME = "com.altero.market.enduser";

    public static final String KEY_OUTPUT_PATH = PACKAGE_NAME + ".OUTPUT_PATH";

    public static final String ACTION_MARKET_MAIN = PACKAGE_NAME + ".MARKET_MAIN";

    public static final String ACTION_MYMARKET = PACKAGE_NAME + ".MYMARKET";

    public static final String ACTION_CONTENT_GROUP = PACKAGE_NAME + ".CONTENT_GROUP";

    public static final String ACTION_CATEGORY_LIST = PACKAGE_NAME + ".CATEGORY_LIST";

    public static final String ACTION_APP_LIST = PACKAGE_NAME + ".APP_LIST";

    public static final String ACTION_APP_LIST_AUTHOR = PACKAGE_NAME + ".APP_LIST_AUTHOR";

    public static final String ACTION_MY_APP_LIST = PACKAGE_NAME + ".MY_APP_LIST";

    /**
     * One of the two actions MarketApplication puts in sMarketActions, together with DOWNLOAD
     * below.
     */
    public static final String ACTION_APP_INFO = PACKAGE_NAME + ".APP_INFO";

    public static final String ACTION_SHARE_IT = PACKAGE_NAME + ".SHARE_IT";

    public static final String ACTION_CHECK = PACKAGE_NAME + ".CHECK";

    public static final String ACTION_DOWNLOAD = PACKAGE_NAME + ".DOWNLOAD";

    /**
     * The tests show DownloadActivity broadcasting this action, and its receiver starting
     * DownloadService.
     */
    public static final String ACTION_DOWNLOAD_APK = PACKAGE_NAME + ".DOWNLOAD_APK";

    /**
     * In the tests, this broadcast restarts DownloadService, just as BOOT_COMPLETED does.
     */
    public static final String ACTION_DOWNLOAD_RETRY = PACKAGE_NAME + ".DOWNLOAD_RETRY";

    /**
     * In the tests, this is broadcast once an archive is downloaded. Without INSTALL_PACKAGES, its
     * receiver leaves the package waiting for the system installer.
     */
    public static final String ACTION_INSTALL_APK = PACKAGE_NAME + ".INSTALL_APK";

    /**
     * In the tests, a waiting package's notification fires this action, which ends in an
     * ACTION_VIEW of the archive.
     */
    public static final String ACTION_SYSINSTALL_APK = PACKAGE_NAME + ".SYSINSTALL_APK";

    /**
     * In the tests, a failed download's notification fires this action.
     */
    public static final String ACTION_NOTIFY_APPINFO = PACKAGE_NAME + ".NOTIFY_APPINFO";
}
