package com.zalvenix.wificam.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The phone's network state, and plain HTTP reads from the update server.
 */
public class NetWorkUtils {

    /**
     * 0 with no connected network, 1 on Wi-Fi, 2 on any other network.
     */
    public static int getNetworkType(Context context) {
        // A missing ConnectivityManager counts as no network, the same as no active network.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }

    /**
     * Sends the app's traffic over the network of the given type, numbered as getNetworkType
     * numbers them: the camera's Wi-Fi has no internet, and Android would route around it.
     */
    public static void selectNetwork(Context context, int type) {
        // bindProcessToNetwork needs API 23; on older phones the app's traffic keeps the system's
        // default route.
        if (Build.VERSION.SDK_INT < 23) {
            return;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network network : manager.getAllNetworks()) {
            NetworkInfo info = manager.getNetworkInfo(network);
            // Any type other than 1, including 0, matches the first network that isn't Wi-Fi. If
            // nothing matches, the binding is left as it was.
            if (info != null && (info.getType() == ConnectivityManager.TYPE_WIFI) == (type == 1)) {
                manager.bindProcessToNetwork(network);
                return;
            }
        }
    }

    /**
     * The body of url as UTF-8 text, or "" when it can't be read.
     */
    public static String fetchUrlContent(String url) {
        HttpURLConnection connection = null;
        try {
            connection = open(url);
            // Any status but 200 gives "", the same as a failed read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read gives -1 at the end of the body; the loop also stops on 0.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The length the server gives for url, or 0 when it gives none or can't be reached.
     */
    public static long getContentLength(String url) {
        HttpURLConnection connection = null;
        try {
            connection = open(url);
            // getContentLength is -1 when the length is unknown or beyond int range, and that
            // becomes 0.
            return Math.max(0, connection.getContentLength());
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Each timeout is 5 s, so a server that can't be reached fails within seconds instead of
        // blocking the caller.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        return connection;
    }
}
