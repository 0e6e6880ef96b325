/*
 * Answers connectivity questions from the active network reported by ConnectivityManager; both
 * checks return false when there is no active network.
 */
package com.melvetro.huangqiu.dawm.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络连接判断
 * 
 */
public final class NetworkUtil {
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // isAvailable says whether connectivity is possible, which is a weaker test than
        // isConnected.
        return info != null ? info.isAvailable() : false;
    }

    public static boolean isWifi(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivity.getActiveNetworkInfo();
    }
}
