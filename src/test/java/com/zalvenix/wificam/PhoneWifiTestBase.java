/*
 * Plays Android's Wi-Fi and connectivity services for a phone near the camera. startWifi marks the
 * app's process as foreground, publishes the networks added through inRange as scan results,
 * reports no network joined, and starts a watcher thread that looks for the app enabling a saved
 * network. When the app enables one, join checks that its SSID is among the scan results and that
 * its key matches the camera's AP_PASSWD setting, and only then reports it joined through both
 * WifiManager and ConnectivityManager. stopWifi ends the watcher after each test.
 */
package com.zalvenix.wificam;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Pair;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone near the camera, as Android runs it: the app in front, the networks in range, and a
 * join of the camera's network that holds when the password is the one the camera keeps.
 */
public abstract class PhoneWifiTestBase extends CameraTestBase {
    /**
     * The networks the phone sees; inRange adds to it and hands it to the shadow WifiManager
     * again, and the watcher thread reads it in join.
     */
    private final List<ScanResult> inRange = new ArrayList<ScanResult>();
    /**
     * volatile because the test thread clears it in stopWifi while the watcher thread polls it.
     */
    private volatile boolean on;
    protected ShadowWifiManager wifi;

    @Before
    public void startWifi() {
        // the app is in front
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), android.os.Process.myPid(), null);
        // The process list given to the shadow ActivityManager holds only this app, marked
        // foreground.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        wifi = shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE));
        wifi.setScanResults(inRange);
        // Each test starts with no network joined: network id -1 and a disconnected Wi-Fi.
        joined(-1, null);
        on = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The last enabled pair acted on; a join is tried only when the pair changes, so
                // enabling the same network again with the same flag is not acted on a second
                // time.
                Pair<Integer, Boolean> handled = null;
                while (on) {
                    Pair<Integer, Boolean> enabled = wifi.getLastEnabledNetwork();
                    if (enabled != null && !enabled.equals(handled)) {
                        handled = enabled;
                        join(wifi.getWifiConfiguration(enabled.first));
                    }
                    try {
                        // Polls every 50 ms; an interrupt ends the thread.
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }).start();
    }

    @After
    public void stopWifi() {
        // The watcher sees this at its next poll, within about 50 ms, and returns.
        on = false;
    }

    /** A network the phone sees, with its signal in dBm. */
    protected void inRange(String ssid, int level) {
        // Each network gets its own BSSID, built from its index in the list, with a WPA2 label and
        // a fixed frequency.
        inRange.add(ShadowScanResult.newInstance(ssid, "02:00:00:00:00:0" + inRange.size(), "[WPA2-PSK]", level, 2437));
        // Handed to the shadow again after each add so scans report the new list.
        wifi.setScanResults(inRange);
    }

    private void join(WifiConfiguration config) {
        // A null config, as when the shadow has no configuration for the enabled id, is ignored.
        if (config == null) {
            return;
        }
        // WifiConfiguration keeps the SSID in quotes while scan results keep it bare, so the
        // quotes are stripped before comparing.
        String ssid = config.SSID.replace("\"", "");
        boolean seen = false;
        for (ScanResult result : inRange) {
            seen |= result.SSID.equals(ssid);
        }
        // preSharedKey is quoted too, so AP_PASSWD is wrapped in quotes first: a camera password
        // 12345678 matches only the key "12345678". A wrong key or a network out of range leaves
        // the phone unjoined.
        if (seen && ("\"" + camera.settings.get("AP_PASSWD") + "\"").equals(config.preSharedKey)) {
            joined(config.networkId, ssid);
        }
    }

    private void joined(int networkId, String ssid) {
        // Both WifiManager's connection info and ConnectivityManager's Wi-Fi info are set, so the
        // app sees the same state whichever it asks.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(networkId);
        // A null ssid means disconnected: no SSID is set and both network states are DISCONNECTED.
        if (ssid != null) {
            shadowOf(info).setSSID("\"" + ssid + "\"");
        }
        wifi.setConnectionInfo(info);
        NetworkInfo network = ShadowNetworkInfo.newInstance(ssid != null ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, ssid != null ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
    }
}
