/*
 * Looks up this app among the installed packages. It packs the package name, icon, label and the
 * byte counts the system has recorded for the app's uid into an AppTrafficInfo.
 */
package com.melvetro.huangqiu.dawm.traffic;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;

import java.util.List;

public final class AppInfoReader {
	private PackageManager packageManager;

	public AppInfoReader(Context context) {
		packageManager = context.getPackageManager();
	}

	public final AppTrafficInfo getAppInfo() {
		List<PackageInfo> packageInfoList = packageManager
				.getInstalledPackages(PackageManager.GET_PERMISSIONS);

		AppTrafficInfo info = null;
		for (PackageInfo packageInfo : packageInfoList) {
			// Every package other than this app's own is skipped, so at most one result is built.
			if(!"com.melvetro.huangqiu.dawm".equals(packageInfo.packageName))
				continue;
			
			info = new AppTrafficInfo();

			info.setPackageName(packageInfo.packageName);
			info.setIcon(packageInfo.applicationInfo.loadIcon(packageManager));
			info.setLabel(packageInfo.applicationInfo.loadLabel(packageManager)
					.toString());

			int uid = packageInfo.applicationInfo.uid;
			info.setDownloadBytes(TrafficStats.getUidRxBytes(uid));
			info.setUploadBytes(TrafficStats.getUidTxBytes(uid));
			
			return info;
		}

		// Reached when the app's own package is not in the list, so callers must handle null.
		return null;
	}
}
