/*
 * Joins a Wi-Fi network by SSID and password on a background thread and reports the outcome as a
 * numeric code to up to two listeners. connect starts a worker that reuses or rebuilds the saved
 * configuration. connectToConfiguration then asks the system to join, starts a poller that checks
 * every half second whether the active network matches the id being joined, and blocks on a shared
 * lock for up to 15 seconds until the poller or cancelConnect wakes it. The worker posts the code
 * to resultHandler, which clears the network for codes 2 and 3 before calling the listeners. The
 * flags and networkId are shared by the caller, the worker and the poller threads.
 */
package com.zalvenix.wificam.widget;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zalvenix.wificam.utils.ToastUtils;

import java.lang.reflect.Method;
import java.util.List;

/*
 * 连接wifi
 */
public class WifiConnector {
    /**
     * Monitor that awaitResult waits on and notifyWaiter signals; it links the worker thread to
     * the poller and to cancelConnect.
     */
    private final Object lock = new Object();
    private WifiManager wifiManager;
    private ConnectListener primaryListener;
    private ConnectListener secondaryListener;
    /**
     * Keeps the poller loop running; it is cleared on success, after the wait ends, and on cancel.
     */
    private boolean waiting = false;
    /**
     * Stops connect from starting a second attempt; it is reset at the end of the worker.
     */
    private boolean connectInProgress = false;
    /**
     * Set by cancelConnect so that the worker reports code 3 instead of a failure code.
     */
    private boolean cancelled = false;
    /**
     * Id of the network being joined, or -1 when none is held; clearNetwork uses it to choose what
     * to remove.
     */
    private int networkId = -1;
    private boolean connected = false;
    private Context context;

    public WifiConnector(Context context) {
        this.context = context;
        // The application context is used for WifiManager; the stored context is also used for the
        // connectivity service and toasts.
        wifiManager = (WifiManager) this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    //查询wifi名称已存在
    private WifiConfiguration findConfiguredNetwork(String ssid) {
        // The platform stores SSIDs wrapped in double quotes, so the name is compared in that
        // form; it returns null when nothing matches.
        WifiConfiguration network = null;
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        // null while Wi-Fi is off
        if (configuredNetworks == null) {
            return network;
        }

        for (WifiConfiguration c : configuredNetworks) {
            // Later matches overwrite earlier ones, so if there are duplicates, the last one in
            // the list wins.
            if (c.SSID != null && c.SSID.equals("\"" + ssid + "\"")) {
                network = c;
            }
        }

        return network;
    }

    //反射连接
    private Method reflectConnect(int netId) {
        // Calls a hidden connect method on WifiManager, found by reflection, with the network id.
        // It returns the method only when one was found and invoked without throwing, and null
        // otherwise, and the caller then falls back to enableNetwork.
        Method connectMethod = null;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            return connectMethod;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) { // 4.2 至 android p
            Log.i("WifiConnector", "connectWifiByReflectMethod road 1");
            Method[] methods = wifiManager.getClass().getDeclaredMethods();
            for (Method method : methods) {
                // The name match ignores case; if several overloads take an int first, the last
                // one found is used.
                if ("connect".equalsIgnoreCase(method.getName())) {
                    Class<?>[] paramTypes = method.getParameterTypes();
                    // 至少一个参数 且 第一个参数为 int
                    if (null != paramTypes && paramTypes.length > 0 && "int".equalsIgnoreCase(paramTypes[0].getName())) {
                        connectMethod = method;
                    }
                }
            }
            if (connectMethod == null) {
                return connectMethod;
            }

            try {
                // Invoked with the id and null as a second argument; if the chosen overload takes
                // a different number of parameters, invoke throws and null is returned.
                connectMethod.invoke(wifiManager, netId, null);
                Log.i("WifiConnector", "invoke: 0");
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("WifiConnector", "connectWifiByReflectMethod Android "
                        + Build.VERSION.SDK_INT + " error!");
                return null;
            }
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) { // 4.1
            Log.i("WifiConnector", "connectWifiByReflectMethod road 2");
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) { // 4.0
            Log.i("WifiConnector", "connectWifiByReflectMethod road 3");
            Method[] methods = wifiManager.getClass().getDeclaredMethods();
            for (Method method : methods) {
                if ("connectNetwork".equalsIgnoreCase(method.getName())) {
                    Class<?>[] paramTypes = method.getParameterTypes();
                    // 至少一个参数 且 第一个参数为 int
                    if (null != paramTypes && paramTypes.length > 0 && "int".equalsIgnoreCase(paramTypes[0].getName())) {
                        connectMethod = method;
                    }
                }
            }
            if (connectMethod == null) {
                return connectMethod;
            }
            try {
                // This older method is called with the id alone.
                connectMethod.invoke(wifiManager, netId);
                Log.i("WifiConnector", "invoke: 1");
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("WifiConnector", "connectWifiByReflectMethod Android "
                        + Build.VERSION.SDK_INT + " error!");
                return null;
            }
        }
        return connectMethod;
    }


    /**
     * Wraps both values in double quotes, e.g. ssid cam and password 1234 become "cam" and "1234",
     * and marks the network as enabled.
     */
    private WifiConfiguration createConfiguration(String ssid, String pswd) {
        WifiConfiguration config;
        config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        config.preSharedKey = "\"" + pswd + "\"";
        config.status = WifiConfiguration.Status.ENABLED;
        return config;
    }

    //等待响应消息
    private void awaitResult() {
        // Blocks the calling worker for at most 15 seconds (15 * 1000 ms). It returns on notify,
        // on timeout or on interrupt, and the caller then reads connected to tell which happened.
        synchronized (lock) {
            try {
                lock.wait(15 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    //发送消息
    private void notifyWaiter() {
        // Wakes one thread waiting on the lock, which is the worker in awaitResult.
        synchronized (lock) {
            lock.notify();
        }
    }

    /**
     * Aborts an attempt from any thread. It removes the network being joined and disconnects,
     * stops the poller through waiting, and wakes the worker so that connectToConfiguration
     * returns false and the worker posts code 3.
     */
    public void cancelConnect() {
        Log.i("WifiConnector", "cancelConnect: ");
        wifiManager.disableNetwork(networkId);
        wifiManager.removeNetwork(networkId);
        wifiManager.disconnect();
        networkId = -1;
        waiting = false;
        connected = false;
        connectInProgress = false;
        cancelled = true;
        notifyWaiter();
    }

    public void setPrimaryListener(ConnectListener listener) {
        primaryListener = listener;
    }

    /**
     * Returns at once while another attempt is running. Otherwise it resets the shared state and
     * runs the attempt on a new thread, so the result arrives later through resultHandler rather
     * than as a return value.
     */
    public void connect(final String ssid, final String password) {

        if (connectInProgress) {
            return;
        } else {
            Log.i("WifiConnector", "connect: " + ssid);
            connectInProgress = true;
            networkId = -1;
            cancelled = false;
            waiting = true;
            connected = false;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    WifiConfiguration wifiConfiguration = findConfiguredNetwork(ssid);
                    if (wifiConfiguration != null) {
                        // A saved entry is removed first and replaced with a new one built from
                        // the password. If removal is refused, the saved entry is used as it is
                        // (mode 1), and a failure is then reported as code 4 instead of 2.
                        if (wifiManager.removeNetwork(wifiConfiguration.networkId)) {
                            Log.i("WifiConnector", "run: removeNetwork = true");
                            WifiConfiguration config = createConfiguration(ssid, password);
                            if (connectToConfiguration(config, 0)) {
                                resultHandler.sendEmptyMessage(1);
                            } else {
                                if (cancelled) {
                                    resultHandler.sendEmptyMessage(3);
                                } else {
                                    resultHandler.sendEmptyMessage(2);
                                }
                            }
                        } else {
                            Log.i("WifiConnector", "run: removeNetwork = false");
                            if (connectToConfiguration(wifiConfiguration, 1)) {
                                resultHandler.sendEmptyMessage(1);
                            } else {
                                if (cancelled) {
                                    resultHandler.sendEmptyMessage(3);
                                } else {
                                    resultHandler.sendEmptyMessage(4);
                                }
                            }
                        }
                    } else {
                        WifiConfiguration config = createConfiguration(ssid, password);
                        if (connectToConfiguration(config, 0)) {
                            resultHandler.sendEmptyMessage(1);
                        } else {
                            if (cancelled) {
                                resultHandler.sendEmptyMessage(3);
                            } else {
                                resultHandler.sendEmptyMessage(2);
                            }
                        }
                    }
                    // Cleared only after the result is posted, so any connect call made before
                    // then is ignored.
                    connectInProgress = false;
                }
            }).start();
        }
    }

    /**
     * Mode 0 adds the config and uses the new id, mode 1 reuses the id already in config, and any
     * other mode keeps the previous networkId. Returns whether the poller saw the device on that
     * network before the timeout or cancel.
     */
    protected boolean connectToConfiguration(WifiConfiguration config, int mode) {
        if (mode == 0) {
            networkId = wifiManager.addNetwork(config);
        } else if (mode == 1) {
            networkId = config.networkId;
        }
        Log.i("WifiConnector", "onConnect: mNetworkID = " + networkId);

        Method connectMethod = reflectConnect(networkId);//这一步已经连接了
        if (null == connectMethod) { // 反射获取不到，就使用老方式进行连接
            Log.i("WifiConnector", "connect wifi by enableNetwork method, Add by wang.lei");
            // If enableNetwork fails, this returns connected, which connect reset to false,
            // without starting the poller.
            if (!wifiManager.enableNetwork(networkId, true))
                return connected;
        }

        //启动线程等待链接
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Polls every 500 ms while waiting. Success needs the active network id to equal
                // networkId and the Wi-Fi network to report connected; e.g. if addNetwork returned
                // 7, the loop ends only once getNetworkId also returns 7. Both values are read
                // before the sleep.
                while (waiting) {
                    WifiInfo info = wifiManager.getConnectionInfo();
                    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    int newId = info.getNetworkId();
                    boolean isConnected = networkInfo.isConnected();
                    Log.i("WifiConnector", "onConnect: networkId = " + newId + " isConnected = " + isConnected);
                    if ((newId == networkId) && isConnected) {
                        connected = true;
                        waiting = false;
                        notifyWaiter();
                        break;
                    }
                }
            }
        }).start();

        // Returns after the poller's notify, a cancel, or the 15-second timeout; clearing waiting
        // afterwards stops the poller in the timeout case.
        awaitResult();
        waiting = false;
        return connected;

    }

    /**
     * With an id held, it removes that network; otherwise it removes the active network if its
     * SSID contains either of the two prefixes. resultHandler calls it for codes 2 and 3.
     */
    public void clearNetwork() {
        if (networkId != -1) {
            wifiManager.disconnect();
            wifiManager.disableNetwork(networkId);
            wifiManager.removeNetwork(networkId);
            networkId = -1;
        } else {
            WifiInfo connectedWifiInfo = wifiManager.getConnectionInfo();//获取正在连接的wifi
            if (connectedWifiInfo != null && connectedWifiInfo.getSSID() != null) {
                String ssid = connectedWifiInfo.getSSID();
                if (ssid.contains("DVR18Y-") || ssid.contains("MyDVR-")) {
                    int id = connectedWifiInfo.getNetworkId();
                    wifiManager.disableNetwork(id);
                    wifiManager.removeNetwork(id);
                    wifiManager.disconnect();
                }
            }
        }
    }

    public void setSecondaryListener(ConnectListener listener) {
        secondaryListener = listener;
    }

    // 1: 连接成功, 2: 新配置连接失败, 3: 已取消, 4: 已保存配置连接失败
    Handler resultHandler = new Handler() {
        // Runs on the looper of the thread that created this object. Codes 2 and 3 clear the
        // network before notifying, code 4 leaves the saved entry in place, and the primary
        // listener is always called before the secondary.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    if (primaryListener != null)
                        primaryListener.onResult(1);
                    if (secondaryListener != null)
                        secondaryListener.onResult(1);
                    break;
                case 2:
                    clearNetwork();
                    if (primaryListener != null)
                        primaryListener.onResult(2);
                    if (secondaryListener != null)
                        secondaryListener.onResult(2);
                    break;
                case 3:
                    clearNetwork();
                    if (primaryListener != null)
                        primaryListener.onResult(3);
                    if (secondaryListener != null)
                        secondaryListener.onResult(3);
                    break;
                case 4:
                    if (primaryListener != null)
                        primaryListener.onResult(4);
                    if (secondaryListener != null)
                        secondaryListener.onResult(4);
                    break;
                default:
                    break;
            }
        }
    };

    public String getIpAddressString() {
        WifiInfo info = wifiManager.getConnectionInfo();
        int ipAddress = info.getIpAddress();
        if (ipAddress == 0) {
            ToastUtils.showToast(context, "IP地址错误", 2000);
        }
        return String.format("%d.%d.%d.%d", (ipAddress & 0xff), (ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));
    }


    /**
     * Receives the result codes 1 to 4 that resultHandler passes on.
     */
    public interface ConnectListener {
        void onResult(int connectResult);
    }
}
