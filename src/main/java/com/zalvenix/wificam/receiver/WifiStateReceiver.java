/*
 * Turns network and screen broadcasts into numbered EventBus posts, and checks two server lists
 * for a newer app and newer camera firmware whenever the network comes up. onReceive compares the
 * current network type with the last one seen. A change to a nonzero type queues checkUpdate on
 * one background thread, and a change to zero posts a disconnect event at once. checkUpdate parses
 * both lists into the application object (app info, the new-version flag, the per-model firmware
 * map and its connected flag), then posts its result events. isInsideDir keeps each path built
 * from server data inside the update directory before that path is stored.
 */
package com.zalvenix.wificam.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.util.Log;

import com.zalvenix.wificam.application.WificamApplication;
import com.zalvenix.wificam.bus.EventBus;
import com.zalvenix.wificam.config.AppConfig;
import com.zalvenix.wificam.entity.AppInfo;
import com.zalvenix.wificam.entity.FileUrlInfo;
import com.zalvenix.wificam.entity.FwInfo;
import com.zalvenix.wificam.utils.DvrUtil;
import com.zalvenix.wificam.utils.NetWorkUtils;
import com.zalvenix.wificam.utils.VersionUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class WifiStateReceiver extends BroadcastReceiver {
    /**
     * Network type from the previous broadcast. Starting at 0 means the first broadcast with a
     * nonzero type counts as a change and starts an update check.
     */
    private int lastNetState = 0;
    private static WifiStateReceiver instance;
    /**
     * Set from the context on every onReceive and read later by checkUpdate on the background
     * thread.
     */
    private WificamApplication app;
    /**
     * One worker thread, so update checks queued by quick network changes run one after another,
     * never at once.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Creates the instance on the first call under the class lock, checking again inside so two
     * racing first calls still build one object; later calls return it without locking.
     */
    public static WifiStateReceiver getInstance() {
        if (instance == null) {
            synchronized(WifiStateReceiver.class) {
                if (instance == null) {
                    instance = new WifiStateReceiver();
                }
            }
        }
        return instance;
    }

    /**
     * Tells whether path, once canonical, lies strictly under the directory of base. A base that
     * doesn't end in a separator is a name prefix, so its parent directory is used instead. For
     * base /data/upd/ and path /data/upd/../x, the canonical /data/x fails the prefix test, while
     * /data/upd/1.2 passes.
     */
    private static boolean isInsideDir(String base, String path) {
        try {
            File dir = base.isEmpty() ? new File(".") : new File(base);
            if (!base.isEmpty() && !base.endsWith("/") && !base.endsWith(File.separator)) {
                File parent = dir.getAbsoluteFile().getParentFile();
                // Falls back to the absolute base itself when it has no parent.
                dir = parent != null ? parent : dir.getAbsoluteFile();
            }
            String dirPath = dir.getCanonicalPath();
            // The trailing separator stops a sibling such as /data/upd2 from matching /data/upd,
            // and it rejects a path equal to the directory itself.
            if (!dirPath.endsWith(File.separator)) {
                dirPath += File.separator;
            }
            return new File(path).getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            // A path that can't be resolved counts as outside, so its entry is skipped.
            return false;
        }
    }

    /**
     * Runs on the background thread, where both fetches block. When both give an empty string,
     * nothing is parsed and no event is posted.
     */
    private void checkUpdate(Context context) {
        String strAppInfo = NetWorkUtils.fetchUrlContent(AppConfig.appUpdateUrl);
        String strFwInfo = NetWorkUtils.fetchUrlContent(AppConfig.tf023ConfigUrl);
        Log.i("WifiStatusReceiver", "strAppInfo: " + strAppInfo);
        Log.i("WifiStatusReceiver", "strFwInfo: " + strFwInfo);
        if (!"".equals(strAppInfo) || !"".equals(strFwInfo)) {
            try {
                // A server file that can't be read counts as an empty list, so the other is still
                // checked.
                JSONArray jAppArray = new JSONArray("".equals(strAppInfo) ? "[]" : strAppInfo);
                JSONObject tmpJObj;
                if (jAppArray.length() > 0) {
                    // Only the last element of the app list is read, taken as the newest.
                    tmpJObj = jAppArray.getJSONObject(jAppArray.length() - 1);

                    String appVerName = tmpJObj.getString("verName");
                    int appVerCode = tmpJObj.getInt("verCode");
                    String appUrl = tmpJObj.getString("url");
                    String appFilePath = AppConfig.updateApkDir + appVerName;

                    // verName is joined straight onto the directory, so a name holding separators
                    // or .. could point elsewhere; such a name leaves the app info and flag
                    // unchanged.
                    if (isInsideDir(AppConfig.updateApkDir, appFilePath)) {
//                    得到最新的App更新信息
                        AppInfo appInfo = new AppInfo(1, appVerName, appVerCode, appUrl, appFilePath);
                        app.setAppInfo(appInfo);
                        // The new app version flag is set only when the installed version code is lower.
                        if (VersionUtils.getAppVersionCode(context) < appVerCode) {
                            app.setHasNewAppVersion(true);
                        } else {
                            app.setHasNewAppVersion(false);
                        }
                    }
                }
                // The server firmware list is parsed only when app.getFwInfo() is non-null.
                if (app.getFwInfo() != null) {
                    JSONArray jFwArrays;
                    String fwVerName;
                    String fwModel;
                    JSONArray jFileArrays;
                    List<FileUrlInfo> fileUrlInfoList;
                    String fileUrl;
                    String md5;
                    String fileName;
                    String fileFilePath;
                    FileUrlInfo fileUrlInfo;
                    FwInfo fwInfo;
//                    更新FwInfoMap
                    jFwArrays = new JSONArray("".equals(strFwInfo) ? "[]" : strFwInfo);
                    for (int i = 0; i < jFwArrays.length(); i++) {
                        fwModel = jFwArrays.getJSONObject(i).getString("model");
                        String fwFilePath = AppConfig.updateApkDir + fwModel;
                        if (!isInsideDir(AppConfig.updateApkDir, fwFilePath)) {
                            continue;
                        }
                        fwVerName = jFwArrays.getJSONObject(i).getString("verName");

                                    /* Save multiple file path
                                     */
                        jFileArrays     = jFwArrays.getJSONObject(i).getJSONArray("path");
                        fileUrlInfoList = new ArrayList<FileUrlInfo>();
                        for (int j = 0; j < jFileArrays.length(); j++) {
                            fileUrl = jFileArrays.getJSONObject(j).getString("url");
                            md5 = jFileArrays.getJSONObject(j).getString("md5").toLowerCase();
                            // The file name is the part of the URL after the last slash: a URL
                            // ending in /fw/a.bin gives a.bin and the path <dir><model>/a.bin. A
                            // URL with no slash gives the whole URL, since -1 + 1 is 0.
                            fileName = fileUrl.substring(fileUrl.lastIndexOf('/') + 1);
                            fileFilePath = fwFilePath + "/" + fileName;
                            // Here the base ends in a slash, so the model directory is the bound;
                            // a file that escapes it is dropped while the model's other files are
                            // kept.
                            if (!isInsideDir(fwFilePath + "/", fileFilePath)) {
                                continue;
                            }
                            fileUrlInfo = new FileUrlInfo(fileName, fwModel, fileUrl, md5, fileFilePath);
                            fileUrlInfoList.add(fileUrlInfo);
                        }
                        // The file list may be empty when every file was dropped; the entry is
                        // stored anyway.
                        fwInfo = new FwInfo(fwModel, fwVerName, fileUrlInfoList);
                        app.putFwInfo(fwInfo);
                    }

                    String model = app.getFwInfo().getModel();
                    Log.i("WifiStatusReceiver", "getUpdateInfo: fwModel = " + model);
                    // A null map or a missing model leaves the connected flag as it was.
                    FwInfo mapInfo = app.getFwInfoMap() == null ? null : app.getFwInfoMap().get(model);
                    // Taken when compareVersion ranks the server version above the one app holds;
                    // otherwise setConnected is not called and the flag keeps its earlier value.
                    if (mapInfo != null && VersionUtils.compareVersion(mapInfo.getVerName(), app.getFwInfo().getVerName()) > 0) {
//                                不一致时

                        FwInfo localFwInfo = null;
                        if (app.getLocalFwInfos() != null) {
                            localFwInfo = app.getLocalFwInfos().get(model);
                        }
                        Log.i("WifiStatusReceiver", "getUpdateInfo: " + localFwInfo);
                        // With no local entry, the comparison below repeats the one above and so is
                        // true.
                        if (localFwInfo == null) {
                            String verName = app.getFwInfo().getVerName();
                            if (VersionUtils.compareVersion(mapInfo.getVerName(), verName) > 0) {
                                app.setConnected(true);
                            }
                        } else {
                            String verName = localFwInfo.getVerName();

                            if (VersionUtils.compareVersion(mapInfo.getVerName(), verName) > 0) {
                                app.setConnected(true);
                            } else {
                                // If the listed version is not newer than the local one, the flag
                                // depends on whether the local one lists any files.
                                if (DvrUtil.isEmpty(localFwInfo.getFileUrlInfos())) {
                                    app.setConnected(false);
                                } else {
                                    app.setConnected(true);
                                }
                            }
                        }
                    }
                }

                // Posted once parsing finishes, whatever it found; a JSON error thrown above skips
                // this post and 43522.
                EventBus.getInstance().post(43527, Boolean.TRUE);
                if (app.hasNewAppVersion() || app.isConnected()) {
                    EventBus.getInstance().post(43522, Boolean.TRUE);
                }

            } catch (Exception e) {
                // Missing keys or malformed JSON land here, and the flags set before the error
                // stay set.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // 0 is treated as disconnected; any other type counts as connected.
        int netState = NetWorkUtils.getNetworkType(context);

        app = (WificamApplication) context.getApplicationContext();
        // Repeated broadcasts with the same type skip this block, so one connection starts one
        // check.
        if (lastNetState != netState) {
            lastNetState = netState;

            if (netState != 0) {
                Log.i("WifiStatusReceiver", "onReceive: NET_CONNECT");

                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Checked when the task runs, not when it is queued; with the overlay
                        // shown, 43532 is posted and no update check is made.
                        if(app.isOverlayShown()) {
                            EventBus.getInstance().post(43532,Boolean.TRUE);
                            return;
                        }
                        checkUpdate(context);
                    }
                });

            } else {
                Log.i("WifiStatusReceiver", "onReceive: NET_DISCONNECT");
                // The disconnect event carries the context rather than a boolean.
                EventBus.getInstance().post(43521,context);
            }
        }

        // The action switch runs on every broadcast, whether or not the network type changed.
        String intentAction = intent.getAction();
        if (intentAction != null) {
            switch (intentAction) {
                case ConnectivityManager.CONNECTIVITY_ACTION:

                    break;
                case Intent.ACTION_USER_PRESENT:
                    Log.i("WifiStatusReceiver", "ACTION_USER_PRESENT.");
                    // 屏幕解锁
                    EventBus.getInstance().post(43531,Boolean.TRUE);

                    break;
                case Intent.ACTION_SCREEN_ON:
                    Log.i("WifiStatusReceiver", "ACTION_SCREEN_ON.");
                    // 屏幕点亮
                    EventBus.getInstance().post(43529,Boolean.TRUE);

                    break;
                case Intent.ACTION_SCREEN_OFF:
                    Log.i("WifiStatusReceiver", "ACTION_SCREEN_OFF.");
                    // 屏幕灭屏

                    EventBus.getInstance().post(43530,Boolean.TRUE);
                    break;
                case Intent.ACTION_CLOSE_SYSTEM_DIALOGS:
                    // Only the reason extra homekey posts 43526; other dialog closes are ignored.
                    if(TextUtils.equals(intent.getStringExtra("reason"), "homekey")){
                        EventBus.getInstance().post(43526,Boolean.TRUE);
                    }
                    break;
            }
        }
    }
}
