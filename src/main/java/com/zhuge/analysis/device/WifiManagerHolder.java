/*
 * Fetches the system WifiManager from a context once, at construction, and holds it publicly.
 */
package com.zhuge.analysis.device;

import android.content.Context;
import android.net.wifi.WifiManager;

public class WifiManagerHolder {

    public WifiManager wifiManager;

    public WifiManagerHolder(Context context) {
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }
}
