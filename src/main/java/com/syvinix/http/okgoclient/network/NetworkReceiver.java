/*
 * Keeps one eagerly created NetworkChecker behind a process-wide singleton, so every caller shares
 * the same checker instance.
 */
package com.syvinix.http.okgoclient.network;

/**
 * Gives the process-wide NetworkChecker.
 */
public class NetworkReceiver {
    private static final NetworkReceiver INSTANCE = new NetworkReceiver();
    private final NetworkChecker networkChecker = new NetworkChecker();

    public static NetworkReceiver getInstance() {
        return INSTANCE;
    }

    public NetworkChecker getNetworkChecker() {
        return networkChecker;
    }
}
