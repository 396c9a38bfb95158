/*
 * Startup screen that loads saved state into the app object and then opens ConnectActivity.
 * onCreate starts a LoadTask. Its background work lists the local video and photo folders,
 * restores firmware info from preferences and the database, reads the saved Wi-Fi name, password
 * and keep-screen-on setting, then pauses 300 ms. On the main thread it starts ConnectActivity and
 * finishes, so this screen is not kept in the back stack.
 */
package com.zalvenix.wificam;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.zalvenix.tf023.R;
import com.zalvenix.wificam.config.AppConfig;
import com.zalvenix.wificam.entity.FwInfo;
import com.zalvenix.wificam.utils.DbUtils;
import com.zalvenix.wificam.utils.DeviceModelUtil;
import com.zalvenix.wificam.utils.DvrUtil;
import com.zalvenix.wificam.utils.PrefsUtils;
import com.zalvenix.wificam.utils.StatusBarUtil;

import java.util.List;
import java.util.Map;

public class StartActivity extends BaseActivity {

    @Override
    protected void onInit() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.connect_activity_color));
        pageName = "start_activity";

        new LoadTask().execute();
    }

    private class LoadTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            loadLocalFiles();
            loadFwInfo();
            loadPrefs();
            try {
                // Adds a fixed 300 ms wait after loading; an interruption is only printed and
                // loading still proceeds.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The result is not used; onPostExecute ignores it.
            return null;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            Intent intent = new Intent(StartActivity.this, ConnectActivity.class);
            startActivity(intent);
            finish();
        }
    }

    private void loadLocalFiles() {
        // Clears the app's lists first, so reloading does not add the same paths twice.
        app.clearClipLists();
        List<String> listDrf, listEvt, listPho;
        listDrf = DvrUtil.listFilePaths(AppConfig.drfDir);
        listEvt = DvrUtil.listFilePaths(AppConfig.evtDir);
        listPho = DvrUtil.listFilePaths(AppConfig.phoDir);
        // Files in the event folder are passed as event videos, those in the drf folder not.
        applyFiles(listDrf, false);
        applyFiles(listEvt, true);
        addPhotoFiles(listPho);
    }

    private void loadFwInfo() {
        String fw_model = PrefsUtils.getSavedString(getApplicationContext(), "fw_model");
        String fw_version = PrefsUtils.getSavedString(getApplicationContext(), "fw_version");
        // Firmware info is set only when neither saved value equals the empty string. Any model
        // other than exactly "TF023" marks the device unsupported; without saved values the info
        // is cleared and the device counts as supported.
        if (!"".equals(fw_model) && !"".equals(fw_version)) {
            FwInfo fwInfo = new FwInfo(fw_model, fw_version, null);
            app.setFwInfo(fwInfo);
            if (!"TF023".equals(fw_model)) {
                app.setUnsupportedModel(true);
            } else {
                app.setUnsupportedModel(false);
            }
        } else {
            app.setFwInfo(null);
            app.setUnsupportedModel(false);
        }

        try {
            // Each stored entry is logged before the map is handed to the app; a DbException is
            // printed and leaves the app's local firmware infos unset by this call.
            Map<String, FwInfo> fwInfoMap = DbUtils.loadAllFwInfo();
            if (fwInfoMap != null) {
                for (Map.Entry<String, FwInfo> entry : fwInfoMap.entrySet()) {
                    Log.i("StartActivity", "initData: " + entry.getKey() + " " + entry.getValue());
                }
                app.setLocalFwInfos(fwInfoMap);
            } else
                app.setLocalFwInfos(null);
        } catch (org.xutils.ex.DbException e) {
            e.printStackTrace();
        }

        // The flag comes from the phone's model string, checked by isVtrDevice.
        if (isVtrDevice())
            app.setVtrDevice(true);
        else
            app.setVtrDevice(false);
    }

    /*
    *   用户上次使用的Wifi名和密码
    *   息屏是否保持
    * */
    private void loadPrefs() {
        String wifi_ssid = PrefsUtils.getSavedString(this, "wifi_ssid");
        String wifi_password = PrefsUtils.getSavedString(this, "wifi_password");
        String keep_screen_on = PrefsUtils.getSavedString(this, "keep_screen_on");
        Log.i("StartActivity", "initApkSaveData: " + wifi_ssid);
        app.setDvrSsid(wifi_ssid);
        app.setDvrPassword(wifi_password);
        // Only the exact stored value "on" enables keep-screen-on; anything else, including an
        // unset value, disables it.
        if ("on".equals(keep_screen_on)) {
            app.setKeepScreenOn(true);
        } else {
            app.setKeepScreenOn(false);
        }
    }

    private void addPhotoFiles(List<String> list) {
        for (String path : list) {
            app.addLocalPhoto(path);
        }
    }

    private void applyFiles(List<String> list, boolean isEventVideo) {
        for (String path : list) {
            app.addLocalFile(path, isEventVideo);
        }
    }

    /*
        判断是否为 VTR-AL00 机型
    * */
    private boolean isVtrDevice() {
        String model = DeviceModelUtil.getModel();
        return "VTR-AL00".equals(model);
    }
}
