/*
 * Handles notification taps without showing a screen: it acts on the launching intent's action and
 * then always finishes.
 */
package com.altero.market.enduser.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.altero.market.enduser.MarketConstants;

public class NotifyProxyActivity extends Activity implements MarketConstants {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		Intent intent = getIntent();
		String action = intent.getAction();
		// Forwards the data and MIME type unchanged to an ACTION_VIEW launch.
		if(ACTION_SYSINSTALL_APK.equals(action)) {
			Intent sendIntent = new Intent(Intent.ACTION_VIEW);
			Uri data = intent.getData();
			String type = intent.getType();
			sendIntent.setDataAndType(data, type);
			startActivity(sendIntent);
		}
		if(ACTION_NOTIFY_APPINFO.equals(action)) {
			// 包名
			Uri uri = intent.getData();
			String packageName = uri.getLastPathSegment();
			// 取消通知
			new Notificator(this).remove(packageName);
			Intent packIntent = null;
			try {
				packIntent = getPackageManager()
						.getLaunchIntentForPackage(packageName);
			} catch (Exception e) {
			}
			// Falls back to AppInfoActivity with the same URI when the package has no launch
			// intent or the lookup threw.
			if (packIntent == null) {
				packIntent = new Intent(Intent.ACTION_VIEW, uri);
				packIntent.setClass(this, AppInfoActivity.class);
			}
			startActivity(packIntent);
		}		
		finish();
	}
}
