/*
 * Tells whether an app with a given package name is installed by asking PackageManager for its
 * ApplicationInfo; the NameNotFoundException thrown for an unknown package leaves the result
 * false.
 */
package com.belrobex.dixim.android.dms;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

public class PackageChecker {

	/**
	 * 指定されたパッケージ名のアプリケーションがインストール済みかを調べる
	 *
	 * @param packageName 調べるパッケージ名
	 * @return インストール済みの場合は true
	 */
	public static boolean isPackageInstalled(Context context, String packageName) {
		boolean isInstalled = false;
		PackageManager pm = context.getPackageManager();

		try {
			ApplicationInfo ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);

			if (ai != null) {
				isInstalled = true;
			}
		} catch (NameNotFoundException e) { }

		return isInstalled;
	}

}
