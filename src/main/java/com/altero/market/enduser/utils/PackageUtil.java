/*
 * Queries the package manager about installed apps: whether a package is present, whether a newer
 * version code exists, and the list of installed package names.
 */
package com.altero.market.enduser.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.List;

public class PackageUtil {
	public static boolean isPackageInstalled(Context context, String packageName) {
		boolean isInstall = false;

		try {
			// A missing package throws NameNotFoundException, which is caught so the result stays
			// false.
			context.getPackageManager().getPackageInfo(packageName, 0);
			isInstall = true;
		} catch (PackageManager.NameNotFoundException e) {
		}

		return isInstall;
	}

	public static boolean isPackageHasUpdate(Context context,
	        String packageName, int iNewCode) {
		boolean hasUpdate = false;

		try {
			int verCode = context.getPackageManager().getPackageInfo(
			        packageName, 0).versionCode;

			// Only a strictly greater code counts. With 5 installed, 6 gives true and 5 gives
			// false; an uninstalled package also gives false.
			if (iNewCode > verCode)
				hasUpdate = true;
		} catch (PackageManager.NameNotFoundException e) {
		}

		return hasUpdate;
	}
	
	public static StringBuilder getMyAppList(Context libConext) {
		StringBuilder sb = new StringBuilder();
		
		List<ApplicationInfo> appList = libConext.getPackageManager().getInstalledApplications(0);
		// Each package name is followed by a comma, so packages a and b give a,b, with a trailing
		// comma, and an empty list gives an empty builder.
		for (int i = 0; i < appList.size(); i++)
		{
			String spackName = appList.get(i).packageName;
			sb.append(spackName);
			sb.append(",");
		}
				
		return sb;
		
	}
}
