/*
 * Receives broadcasts and turns the ones it knows into calls that start DownloadService. A
 * download request is forwarded with its data URI and output path. Boot, connectivity changes and
 * retry requests all start the service with a bare intent. Actions missing from the lookup map are
 * ignored.
 */
package com.altero.market.enduser.downloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.altero.market.enduser.MarketConstants;

import java.util.HashMap;

public class DownloadReceiver extends BroadcastReceiver implements MarketConstants {

    public static final String KEY_APK_PATH = "com.altero.market.enduser.APK_PATH";

    private static final int INDEX_DOWNLOAD_APK = 0;
    private static final int INDEX_BOOT_COMPLETED = 1;
    private static final int INDEX_CONNECTIVITY_CHANGE = 2;
    private static final int INDEX_PACKAGE_ADDED = 3;
    private static final int INDEX_PACKAGE_REMOVED = 4;
    private static final int INDEX_DOWNLOAD_RETRY = 5;

    /**
     * Maps each handled action string to a switch index; filled once in the static block.
     */
    final static private HashMap<String, Integer> sSupportAction = new HashMap<String, Integer>();
    static {
        sSupportAction.put(ACTION_DOWNLOAD_APK, INDEX_DOWNLOAD_APK);
        sSupportAction.put(Intent.ACTION_BOOT_COMPLETED, INDEX_BOOT_COMPLETED);
        sSupportAction.put(ConnectivityManager.CONNECTIVITY_ACTION, INDEX_CONNECTIVITY_CHANGE);
        sSupportAction.put(Intent.ACTION_PACKAGE_ADDED, INDEX_PACKAGE_ADDED);
        sSupportAction.put(Intent.ACTION_PACKAGE_REMOVED, INDEX_PACKAGE_REMOVED);
        sSupportAction.put(ACTION_DOWNLOAD_RETRY, INDEX_DOWNLOAD_RETRY);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        final Integer id = sSupportAction.get(action);
        // Both unregistered actions and a null action give null here, since the map has no null
        // key.
        if (id == null) {
            return;
        }

        // The package added and removed actions are in the map but have no case, so they fall
        // through the switch and do nothing.
        switch (id) {
            case INDEX_DOWNLOAD_APK: {
                Intent serviceIntent = new Intent();
                serviceIntent.setClass(context, DownloadService.class);
                
                Uri uri = intent.getData();
                serviceIntent.setData(uri);
                // KEY_OUTPUT_PATH comes from MarketConstants. The value is copied as-is, so it is
                // null when the sender left it out.
                final String sOutputPath = intent.getStringExtra(KEY_OUTPUT_PATH);
                serviceIntent.putExtra(KEY_OUTPUT_PATH, sOutputPath);

                context.startService(serviceIntent);

                break;
            }
            // These three share one branch: the service is started with no data or extras, so it
            // cannot tell which event triggered it.
            case INDEX_BOOT_COMPLETED:
            case INDEX_CONNECTIVITY_CHANGE: 
            case INDEX_DOWNLOAD_RETRY: {
                Intent serviceIntent = new Intent(context, DownloadService.class);
                context.startService(serviceIntent);
                break;
            }
        }
    }
}
