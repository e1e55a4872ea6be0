package com.syvinix.http.okgoclient.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lzy.okgo.OkGo;

/**
 * Asks the system about the active network of the application OkGo was initialised with.
 */
public class NetworkChecker {
    public boolean isWifi() {
        ConnectivityManager manager = (ConnectivityManager) OkGo.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
