/*
 * Runs the start screen that joins the phone to the camera's Wi-Fi and then to the DVR, and routes
 * the user onward once connected. A tap on the connect button scans for the saved SSID on a worker
 * thread and hands it to the shared WifiConnector. WifiConnectCallback then starts the DVR
 * session, and event-bus subscriptions set up in onInit react to success, disconnects and firmware
 * or app updates. Worker threads and Timer tasks never touch views directly; they post numbered
 * messages to messageHandler, which does the UI work. The connect button's label doubles as the
 * connection state that several methods compare against.
 */
package com.zalvenix.wificam;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvenix.tf023.R;
import com.zalvenix.wificam.bus.EventBus;
import com.zalvenix.wificam.config.AppConfig;
import com.zalvenix.wificam.entity.FileUrlInfo;
import com.zalvenix.wificam.entity.FwInfo;
import com.zalvenix.wificam.receiver.WifiStateReceiver;
import com.zalvenix.wificam.utils.DvrUtil;
import com.zalvenix.wificam.utils.FirmwareDownloader;
import com.zalvenix.wificam.utils.NetWorkUtils;
import com.zalvenix.wificam.utils.PrefsUtils;
import com.zalvenix.wificam.utils.StatusBarUtil;
import com.zalvenix.wificam.utils.TimeUtil;
import com.zalvenix.wificam.utils.ToastUtils;
import com.zalvenix.wificam.utils.VersionUtils;
import com.zalvenix.wificam.widget.ConfirmDialog;
import com.zalvenix.wificam.widget.TipsDialog;
import com.zalvenix.wificam.widget.UpdateDialog;
import com.zalvenix.wificam.widget.WifiConnector;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

/**
 * Keeps one pending choice for the shared tips dialog (dialogAction), one pending choice for the
 * upgrade dialog (pendingAction), and four Timers. Each Timer is cancelled and nulled before it is
 * rescheduled, so at most one of each runs at a time.
 */
public class ConnectActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Shared receiver instance. It is registered in onCreate and unregistered in onDestroy, so
     * each create must be paired with a destroy.
     */
    private WifiStateReceiver wifiReceiver = WifiStateReceiver.getInstance();
    private TextView connectButton;
    private ImageView wifiSettingButton;
    private RelativeLayout dvrButton;
    private RelativeLayout localPhotosButton;
    private RelativeLayout generalSettingButton;
    private ImageView dvrImage;
    private TextView dvrText;
    private ImageView appUpdateIcon;

    private WifiManager wifiManager;
    private WifiConnector wifiConnector;
    private ConfirmDialog messageDialog;
    private UpdateDialog upgradeDialog;
    private TipsDialog confirmDialog;
    private FirmwareDownloader downloader;

    private LinearLayout waitInitLayout ;
    private TextView waitInitText ;
    private AnimationDrawable waitAnimation ;

    /**
     * Chosen when the tips dialog is shown and read by its confirm and cancel callbacks, which
     * both reset it to 0 after acting.
     */
    private int dialogAction = 0; //0-未显示，1-事件或连接正在连接接，是否直接连接？，2-跳转下载，3-旧应用
    /**
     * Records which connect path ran last (connectDvrLock sets true, connectDvr false), so the
     * success handler knows whether to set the app's lock flags.
     */
    private boolean lockMode;

    /**
     * True only between onResume and onPause; navigation triggered from timers and events is
     * skipped while the screen is not in front.
     */
    private boolean resumed;
    private Timer connectTimer;
    private Timer pollTimer;
    private Timer initTimer;
    private Timer networkTimer;
    /**
     * Created during field initialisation, so this Handler is bound to the thread that builds the
     * activity, which is the main thread. Codes 1-4 come from worker threads and the connect
     * timeout, code 5 from initTimer, and code 6 from networkTimer.
     */
    Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                //打开wifi
                case 1: {
                    ToastUtils.showToast(context,getString(R.string.opening_wlan), 2000);
                    break;
                }
                //权限不够打开wifi
                case 2: {
                    ToastUtils.showToast(context,getString(R.string.not_wlan_permission), 2000);
                    break;
                }
                //未扫描到DVR，跳转到wifi页面
                case 3: {
                    connectButton.setText(R.string.connect_dvr);
                    ToastUtils.showToast(context,getString(R.string.connect_dvr_not_nearly), 2000);
                    // The label is reset even when the screen is not in front, but the Wi-Fi list
                    // is opened only while resumed.
                    if (resumed) {
                        Intent intent = new Intent(context, WifiListActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                    break;
                }
                //连接超时提示
                case 4: {
                    // The timeout acts only if the label still reads "connecting". A success or
                    // failure that changed the label first makes this late message a no-op.
                    if (connectButton.getText().toString().equals(getResources().getString(R.string.connecting_dvr))) {
                        ToastUtils.showToast(context,getString(R.string.connect_dvr_fail), 2000);
                        connectButton.setText(R.string.connect_dvr);
                        app.cancelDvrConnect();
                    }
                    break;
                }
                case 5:
                    hideWaitLayout();
                    // Tells the upgrade dialog's onUpdate to install the firmware already on the
                    // phone, and tells its onCancel to skip the update.
                    pendingAction = 43525;
                    upgradeDialog.show();
                    break;
                case 6:
                    hideWaitLayout();
                    // Shown again once the 3-second network wait ends, so each confirm without a
                    // network starts another wait and another prompt.
                    showDownloadApkDialog();
                    break;
            }
        }
    };
    private int pendingAction;

    private void showWaitLayout() {
        waitInitLayout.setVisibility(View.VISIBLE);
        waitAnimation.start();
    }

    private void hideWaitLayout() {
        waitAnimation.stop();
        waitInitLayout.setVisibility(View.GONE);
    }

    /**
     * Fills the upgrade dialog with app and firmware versions. The app target is the server app
     * name, or the installed version if none is known. The firmware target is the server version
     * for the connected model, else the phone's copy, else the current one. Example: if the
     * current version is set and server and local are both null, the current version is shown as
     * both now and new.
     */
    private void refreshFirmwareInfo(){

        String appVersion = VersionUtils.getAppVersionName(context);
        if (app.hasNewAppVersion()) {
            upgradeDialog.setApkProgress(0);
        } else {
            upgradeDialog.setApkProgress(100);
        }
        String appNewVer = app.getAppInfo() == null ? appVersion : app.getAppInfo().getName();
        upgradeDialog.setApkVersionNow(appVersion);
        upgradeDialog.setApkVersionNew(appNewVer);
        upgradeDialog.setApkDownloadSize(0L);
        upgradeDialog.setApkTotalSize(0L);

        FwInfo fwNowInfo = app.getFwInfo();
        String fwNowVer;
        FwInfo fwNewInfo;
        FwInfo fwLocalInfo;
        if (fwNowInfo != null) {
            fwNowVer = fwNowInfo.getVerName();
            fwNewInfo = null;
            if (app.getFwInfoMap() != null) {
                fwNewInfo = app.getFwInfoMap().get(fwNowInfo.getModel());
            }
            fwLocalInfo = null;
            if (app.getLocalFwInfos() != null) {
                fwLocalInfo = app.getLocalFwInfos().get(fwNowInfo.getModel());
            }
        } else {
            fwNowVer = null;
            fwNewInfo = null;
            fwLocalInfo = null;
        }
        String fwNewVer;
        if (fwNewInfo != null) {
            fwNewVer = fwNewInfo.getVerName();
        } else {
            fwNewVer = null;
        }
        String fwLocalVer;
        if (fwLocalInfo != null) {
            fwLocalVer = fwLocalInfo.getVerName();
        } else {
            fwLocalVer = null;
        }
        // Local files are consulted only when the server has no entry for this model.
        if (fwNewVer == null) {
            if (fwLocalVer == null) {
                fwNewVer = fwNowVer;
            } else {
                fwNewVer = fwLocalVer;
            }
        }

        // Needs all three versions. When compareVersion(now, new) > 0 or compareVersion(local,
        // new) > 0, the phone's firmware files for this model are deleted. In the first case the
        // current version is also shown as the target, so a device ahead of the server is not
        // offered an older build.
        if (fwNewInfo != null && fwNowVer != null && fwLocalInfo != null) {
            Log.i("ConnectActivity", "fwNewVer: "+fwNewVer + " fwPhoVer: "+fwLocalVer + " fwNowVer: "+ fwNowVer);
            if (VersionUtils.compareVersion(fwNowVer,fwNewVer)>0 || VersionUtils.compareVersion(fwLocalVer, fwNewVer)>0) {
                DvrUtil.deleteFwFiles(fwLocalInfo.getFileUrlInfos());
            }
            if (VersionUtils.compareVersion(fwNowVer,fwNewVer)>0) {
                fwNewVer = fwNowVer;
            }
        }
        int fwProgress = 0;
        // Download progress reads full only when firmware info exists and the app is not
        // connected. Otherwise it starts at zero.
        if (fwNowInfo != null && !app.isConnected()) {
            fwProgress = 100;
        }
        upgradeDialog.setFwVersionNow(fwNowVer);
        upgradeDialog.setFwVersionNew(fwNewVer);
        upgradeDialog.setFwDownloadSize(0L);
        upgradeDialog.setFwTotalSize(0L);
        upgradeDialog.setFwProgress(fwProgress);

        // The DVR and phone version rows reuse the current and target values worked out above. The
        // upload counters always start at zero here.
        upgradeDialog.setFwVersionDvr(fwNowVer);
        upgradeDialog.setFwVersionPhone(fwNewVer);
        upgradeDialog.setFwUploadSize(0L);
        upgradeDialog.setFwUploadTotalSize(0L);

        upgradeDialog.setFwUploadProgress(0);
    }

    /**
     * Returns true only when all of these hold: local firmware info exists for the connected
     * model, its file list is non-null, the files are present on the phone, and
     * compareVersion(local, device) > 0. Any earlier failure returns false before the app's fw
     * info or the dialog is touched.
     */
    private boolean prepareFirmwareUpdate() {
        if (app.getLocalFwInfos() == null) {
            return false;
        }
        FwInfo fwInfo = app.getLocalFwInfos().get(app.getModelName());
        if (fwInfo == null) {
            return false;
        }
        List<FileUrlInfo> fileUrlInfos = fwInfo.getFileUrlInfos();
        if (fileUrlInfos == null) {
            return false;
        }
        boolean hasLocalFile = DvrUtil.hasFwFiles(fileUrlInfos);
        if (!hasLocalFile) {
            return false;
        }
        int compareResult = VersionUtils.compareVersion(fwInfo.getVerName(), app.getFirmwareVersion());
        if (compareResult <= 0) {
            return false;
        }
        // Replaces the app's fw info with one describing the device's model and current version,
        // with no file list.
        FwInfo newInfo = new FwInfo(app.getModelName(), app.getFirmwareVersion() ,null);
        app.setFwInfo(newInfo);

        String appVersion = VersionUtils.getAppVersionName(context);
        if (app.hasNewAppVersion()) {
            upgradeDialog.setApkProgress(0);
        } else {
            upgradeDialog.setApkProgress(100);
        }
        String appNewVer = app.getAppInfo() == null ? appVersion : app.getAppInfo().getName();
        upgradeDialog.setApkVersionNow(appVersion);
        upgradeDialog.setApkVersionNew(appNewVer);
        upgradeDialog.setApkDownloadSize(0L);
        upgradeDialog.setApkTotalSize(0L);

        String fwNowVer = app.getFirmwareVersion();
        String fwNewVer = fwInfo.getVerName();

        upgradeDialog.setFwVersionNow(fwNowVer);
        upgradeDialog.setFwVersionNew(fwNewVer);
        upgradeDialog.setFwDownloadSize(0L);
        upgradeDialog.setFwTotalSize(0L);
        // Download shows as complete because the firmware files are already on the phone. Only the
        // upload to the DVR remains, so it starts at zero.
        upgradeDialog.setFwProgress(100);
        upgradeDialog.setFwVersionDvr(fwNowVer);
        upgradeDialog.setFwVersionPhone(fwNewVer);
        upgradeDialog.setFwUploadSize(0L);
        upgradeDialog.setFwUploadTotalSize(0L);

        upgradeDialog.setFwUploadProgress(0);

        return true;
    }

    private void cancelConnectTimeout(){
        if (connectTimer != null){
            connectTimer.cancel();
            connectTimer = null;
        }
    }

    /**
     * Posts code 4 after 8 seconds. The success, lock-prompt and busy handlers cancel it first,
     * and so does onDestroy.
     */
    private void startConnectTimeout(){
        cancelConnectTimeout();
        connectTimer = new Timer();
        connectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                messageHandler.sendEmptyMessage(4);
            }
        }, 8000);
    }

    private void cancelPollTimer(){
        if (pollTimer != null){
            pollTimer.cancel();
            pollTimer = null;
        }
    }

    /**
     * First check after 1 second, then every 3 seconds. It runs on the Timer's thread, not the
     * main thread, and drops the DVR link whenever the DVR is connected and another app's process
     * is in front. Connect success starts it; the disconnect and power-off handlers stop it.
     */
    private void startPolling(){
        cancelPollTimer();
        pollTimer = new Timer();
        pollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (app.isDvrConnected() && !isAppInForeground()) {
                    app.disconnect();
                }
            }
        }, 1000, 3000);
    }

    private void cancelInitTimer(){
        if (initTimer != null){
            initTimer.cancel();
            initTimer = null;
        }
    }

    /**
     * Shows the waiting overlay, then posts code 5 after 3 seconds, which hides it and opens the
     * upgrade dialog in install mode.
     */
    private void startWaitInitDvr(){
        waitInitText.setText(R.string.wait_upload_init_dvr);
        showWaitLayout();
        cancelInitTimer();
        initTimer = new Timer();
        initTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                messageHandler.sendEmptyMessage(5);
            }
        }, 3000);
    }

    private void cancelNetworkTimer(){
        if (networkTimer != null){
            networkTimer.cancel();
            networkTimer = null;
        }
    }
    /**
     * Shows the network-wait overlay, then posts code 6 after 3 seconds to ask about the download
     * again.
     */
    private void waitForNetwork(){
        waitInitText.setText(R.string.wait_network);
        showWaitLayout();
        cancelNetworkTimer();
        networkTimer = new Timer();
        networkTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                messageHandler.sendEmptyMessage(6);
            }
        }, 3000);
    }
    /**
     * A null top process name counts as foreground, so the poll timer does not disconnect when the
     * top process cannot be determined.
     */
    private boolean isAppInForeground() {
        String packageName = VersionUtils.getTopAppProcessName(this);
        return packageName == null || getPackageName().equals(packageName);
    }

    /**
     * Does nothing if the tips dialog is already showing, so a prompt that is already open is not
     * overwritten with the download choice.
     */
    private void showDownloadApkDialog() {
        Log.i("ConnectActivity", "showDownloadApkDialog: ");
        if (confirmDialog != null && !confirmDialog.isShowing()) {
            dialogAction = 2;
            confirmDialog.setMessage(getString(R.string.go_to_download_app));
            confirmDialog.show();
        }
    }

    /**
     * With any connected network, opens the configured page in a viewer activity; otherwise waits
     * 3 seconds and re-prompts through code 6.
     */
    private void downloadApp() {
        if (hasConnectedNetwork()) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(AppConfig.htmlConfigUrl));
            startActivity(intent);
        }else {
            waitForNetwork();
        }
    }
    /**
     * True as soon as any network reported by the system is CONNECTED; false for a missing service
     * or a null or empty list.
     */
    private boolean hasConnectedNetwork(){
        ConnectivityManager conMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(conMgr == null){
            return false;
        }else{
            NetworkInfo[] info = conMgr.getAllNetworkInfo();
            if(info != null && info.length >0){
                for(NetworkInfo nwinfo : info) {
                    if(nwinfo.getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void initMessageDialog(Context context) {
        messageDialog = new ConfirmDialog(context, "");
        messageDialog.setListener(new ConfirmDialog.OnConfirmListener() {
            @Override
            public void onConfirm() {
                messageDialog.dismiss();
            }
        });
    }

    /**
     * Confirm runs the action for dialogAction: 2 opens the download page, 1 starts the lock
     * connect, and 3 removes the old app. Cancel only acts for 1, where it drops the link and
     * resets the label. Any other value just dismisses.
     */
    private void initConfirmDialog(Context context) {
        confirmDialog = new TipsDialog(context, "");
        confirmDialog.setListener(new TipsDialog.TipsListener() {
            @Override
            public void onConfirm() {
                switch (dialogAction){
                    case 2:
                        downloadApp();
                        break;
                    case 1:
                        connectDvrLock();
                        break;
                    case 3:
                        DvrUtil.uninstallOldApp(ConnectActivity.this);
                }
                confirmDialog.dismiss();
                dialogAction = 0;
            }

            @Override
            public void onCancel() {
                switch (dialogAction) {
                    case 1:
                        app.disconnect();
                        connectButton.setText(R.string.connect_dvr);
                }
                confirmDialog.dismiss();
                dialogAction = 0;
            }
        });
    }

    /**
     * Must run after setContentView. The wait animation is the background drawable of the wait
     * text view, so that background must be an AnimationDrawable or the cast fails.
     */
    private void initBase() {
        connectButton = (TextView) findViewById(R.id.btn_connect);
        wifiSettingButton = (ImageView) findViewById(R.id.btn_wifi_setting);
        dvrButton = (RelativeLayout) findViewById(R.id.btn_dvr);
        localPhotosButton = (RelativeLayout) findViewById(R.id.btn_local_photos);
        generalSettingButton = (RelativeLayout) findViewById(R.id.btn_general_setting);
        dvrImage = (ImageView) findViewById(R.id.dvr_image);
        dvrText = (TextView) findViewById(R.id.dvr_text);
        appUpdateIcon = (ImageView) findViewById(R.id.iv_app_update_connect);
        waitInitLayout = (LinearLayout)findViewById(R.id.wait_init_dvr);
        waitInitText = (TextView)findViewById(R.id.tv_wait_upload_init_dvr);
        waitAnimation = (AnimationDrawable)waitInitText.getBackground();
    }

    private void setClickListeners() {
        connectButton.setOnClickListener(this);
        wifiSettingButton.setOnClickListener(this);
        dvrButton.setOnClickListener(this);
        localPhotosButton.setOnClickListener(this);
        generalSettingButton.setOnClickListener(this);
    }

    /**
     * Order matters: messageDialog and upgradeDialog must exist before the downloader is built
     * from them and before checkDvrUseTime may show messageDialog. The confirm dialog must exist
     * before the old-app prompt below uses it.
     */
    private void initData() {
        wifiManager = (WifiManager) getApplicationContext().
                getSystemService(Context.WIFI_SERVICE);
        wifiConnector = app.getWifiConnector();
        wifiConnector.setPrimaryListener(new WifiConnectCallback());
        initMessageDialog(this);
        initUpgradeDialog(this);
        initConfirmDialog(this);
        downloader = new FirmwareDownloader(this, upgradeDialog).setTipDialog(messageDialog);
        enableWifi();
        checkDvrUseTime();
        // If the package named here is installed, asks to remove it; confirming calls
        // DvrUtil.uninstallOldApp through dialogAction 3.
        if (VersionUtils.isAppInstalled(this, "com.zalvenix.wificam")) {
            confirmDialog.setMessage(getString(R.string.find_old_app));
            dialogAction = 3;
            confirmDialog.show();
        }
    }

    private void checkDvrUseTime() {
        String dvr_use_time = PrefsUtils.getSavedString(this, "dvr_use_time");
        String currentDate = TimeUtil.getCurrentDate();
        // On the first run the stored date is empty, so today's date is recorded and no tip is
        // shown. Only a format of the SD card stores a new date, so once the threshold is reached
        // the tip appears on every create until then.
        if ("".equals(dvr_use_time)) {
            PrefsUtils.saveString(this, "dvr_use_time", currentDate);
        } else if ((Integer.parseInt(currentDate.replace("-","")) - Integer.parseInt(dvr_use_time.replace("-","")))>=100 && messageDialog != null) {
            messageDialog.setMessage(getString(R.string.format_sd_tips)+dvr_use_time);
            messageDialog.show();
        }
    }

    private void registerWifiReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(wifiReceiver, filter);
    }

    /**
     * Sets the label that onConnectClick, cancelConnecting and the timeout message compare
     * against, and enables the DVR entry only while connected.
     */
    private void updateConnectState() {
        if (app.isDvrConnected()) {
            connectButton.setText(R.string.connect_succeed);
            dvrButton.setEnabled(true);
            dvrImage.setEnabled(true);
            dvrText.setEnabled(true);
        } else {
            connectButton.setText(R.string.connect_dvr);
            dvrButton.setEnabled(false);
            dvrImage.setEnabled(false);
            dvrText.setEnabled(false);
        }
    }

    private void updateAppUpdateIcon() {
        if (app.hasNewAppVersion()) {
            appUpdateIcon.setVisibility(View.VISIBLE);
        } else {
            appUpdateIcon.setVisibility(View.GONE);
        }
    }

    private void resetConnection() {
        Log.i("ConnectActivity", "reset: ");
        app.resetStatus();
    }

    /**
     * Three label states decide the action. While "connecting", a tap is ignored. When
     * "succeeded", it opens the live page. Otherwise it drops any link and rescans for the saved
     * SSID.
     */
    private void onConnectClick(){
        if (!connectButton.getText().toString().equals(getResources().getString(R.string.connecting_dvr))) {
            if(connectButton.getText().toString().equals(getResources().getString(R.string.connect_succeed))) {
                app.setCurrentPage("live_player_page");
                startActivity(new Intent(context, MainActivity.class));
            } else {
                app.disconnect();
                final String ssid = app.getDvrSsid();
                final String password = app.getDvrPassword();
                Log.i("ConnectActivity", "ssid:" + app.getDvrSsid());
                // Both values must be non-empty to try. A null SSID passes this check, but the
                // loop's null test then fails on every result and code 3 is posted.
                if (!"".equals(ssid) && !"".equals(password)) {
                    connectButton.setText(R.string.connecting_dvr);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Reads the scan results the system currently holds after requesting a
                            // new scan. The first entry matching the saved SSID starts the Wi-Fi
                            // connect, whose outcome arrives in WifiConnectCallback. With no
                            // match, code 3 sends the user to the Wi-Fi list.
                            wifiManager.startScan();
                            for (int i = 0; i < wifiManager.getScanResults().size(); i++) {
                                if (app.getDvrSsid() != null && app.getDvrSsid().equals(wifiManager.getScanResults().get(i).SSID)) {
                                    wifiConnector.connect(ssid, password);
                                    return;
                                }
                            }
                            messageHandler.sendEmptyMessage(3);
                        }
                    }).start();
                } else {
                    ToastUtils.showToast(context,getString(R.string.connect_dvr_first), 2000);
                    Intent intent = new Intent(context, WifiListActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Normal path after Wi-Fi joins. It binds traffic through NetWorkUtils, resets DvrUtil, clears
     * the connected and both lock flags, then asks the app to reconnect. The 8-second timeout is
     * armed before the request so a stalled attempt is reported.
     */
    private void connectDvr() {
        Log.i("ConnectActivity", "connectDvr: ");
        NetWorkUtils.selectNetwork(this, 1);
        DvrUtil.reset();
        connectButton.setText(R.string.connecting_dvr);
        app.setDvrConnected(false);
        app.setLockConnectFlag(false);
        app.setLockSessionFlag(false);
        startConnectTimeout();
        app.reconnectCamera();
        lockMode = false;
    }

    /**
     * Path taken when the user confirms the lock prompt. Unlike connectDvr it leaves DvrUtil and
     * the lock flags alone; the success handler sets the flags later because lockMode is true.
     */
    private void connectDvrLock(){
        Log.i("ConnectActivity", "connectDvrLock: ");
        NetWorkUtils.selectNetwork(this, 1);
        connectButton.setText(R.string.connecting_dvr);
        app.setDvrConnected(false);
        startConnectTimeout();
        app.startDvrLockConnect();
        lockMode = true;
    }

    /**
     * Runs off the main thread and does nothing if Wi-Fi is already on. Otherwise it reports
     * through code 1 when the enable call is accepted, or code 2 when it is refused.
     */
    private void enableWifi() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (wifiManager.isWifiEnabled() == false) {
                    if (wifiManager.setWifiEnabled(true)) {
                        messageHandler.sendEmptyMessage(1);
                    } else {
                        messageHandler.sendEmptyMessage(2);
                    }
                }
            }
        }).start();
    }

    /**
     * Acts only mid-connect, so calling it when idle or connected leaves the label and the link
     * unchanged.
     */
    private void cancelConnecting() {
        if (connectButton.getText().toString().equals(getResources().getString(R.string.connecting_dvr))) {
            app.cancelDvrConnect();
            connectButton.setText(R.string.connect_dvr);
        }
    }

    /**
     * The three shortcut entries open MainActivity after setting which page it should show. The
     * Wi-Fi settings entry is ignored while a connect is in progress.
     */
    @Override
    public void onClick(View view) {
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.btn_local_photos: {
                app.setCurrentPage("local_photos");
                intent.setClass(context, MainActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.btn_dvr: {
                app.setCurrentPage("live_player_page");
                intent.setClass(context, MainActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.btn_general_setting: {
                app.setCurrentPage("general_page");
                intent.setClass(context, MainActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.btn_connect:
                onConnectClick();
                break;
            case R.id.btn_wifi_setting:
                if (!connectButton.getText().toString().equals(getResources().getString(R.string.connecting_dvr))) {
                    intent.setClass(context, WifiListActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                break;
        }
    }
    private class WifiConnectCallback implements WifiConnector.ConnectListener {

        @Override
        public void onResult(int code) {
            switch (code) {
                case 1: {
                    Log.i("ConnectActivity", "OnWifiConnectCompleted: CONNECT_WIFI_SUCCEED");
                    connectDvr();
                    break;
                }
                case 2: {
                    Log.i("ConnectActivity", "OnWifiConnectCompleted: CONNECT_WIFI_FAILED");
                    //当前在wifi列表页面时不弹窗
                    if (!app.getTopActivityName().equals("wifi_list_activity")) {
                        if (messageDialog != null) {
                            messageDialog.setMessage(getString(R.string.connect_fail_check_other_connect));
                            messageDialog.show();
                        }
                        connectButton.setText(R.string.connect_dvr);
                    }
                    break;
                }
                case 3: {
                    Log.i("ConnectActivity", "OnWifiConnectCompleted: CONNECT_WIFI_CANCEL");
                    ToastUtils.showToastById(context,R.string.connect_wifi_cancel, 2000);
                    break;
                }
                case 4: {
                    Log.i("ConnectActivity", "OnWifiConnectCompleted: CONNECT_FAILED_INFO_1");
                    if (messageDialog != null) {
                        messageDialog.setMessage(getString(R.string.connect_wifi_error));
                        messageDialog.show();
                    }
                    connectButton.setText(R.string.connect_dvr);
                    break;
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);
        Log.i("ConnectActivity", "onCreate: ");
        StatusBarUtil.setColor(this, getResources().getColor(R.color.connect_activity_color));
        pageName="connect_activity";
        initBase();
        setClickListeners();
        registerWifiReceiver();
        initData();
        // Resets the app's connection status before updateConnectState reads it, so the screen
        // always opens in the state the reset leaves behind.
        resetConnection();
        updateConnectState();
        updateAppUpdateIcon();
    }

    @Override
    protected void onInit() {
        // Every subscription is observed on the main thread, so the handlers may change views.
        // Each is passed to addDisposable on the base activity.
        addDisposable(EventBus.getInstance().observe(15, Boolean.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) {
                        // Connection success. It stops the timeout and starts the foreground poll.
                        // A model name other than the one checked is marked unsupported,
                        // disconnected, and offered the app download instead.
                        cancelConnectTimeout();
                        startPolling();
                        updateConnectState();
                        ToastUtils.showToast(context,getString(R.string.connect_dvr_success), 2000);
                        if (!"TF023".equals(app.getModelName())) {
                            app.setUnsupportedModel(true);
                            app.disconnect();
                            showDownloadApkDialog();
                        }else {
                            if (lockMode) {
                                app.setLockConnectFlag(true);
                                app.setLockSessionFlag(true);
                            }
                            // Newer local firmware takes priority over opening the live page. The
                            // user sees the wait overlay and then the install dialog.
                            if (upgradeDialog != null && prepareFirmwareUpdate()) {
                                startWaitInitDvr();
                            } else {
                                if (resumed) {
                                    app.setCurrentPage("live_player_page");
                                    Intent intent = new Intent(context, MainActivity.class);
                                    startActivity(intent);
                                }
                            }
                        }
                    }
                }));
        addDisposable(EventBus.getInstance().observe(43521, Object.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) {
                        cancelPollTimer();
                        if (app.isDvrConnected()) {
                            Log.i("ConnectActivity", "accept: NET_DISCONNECT");
                            ToastUtils.showToast(context,getString(R.string.disconnect_dvr), 2000);
                            app.setDvrConnected(false);
                            app.disconnect();
                            app.clearDvrSession();
                            updateConnectState();
                        }
                    }
                }));
        addDisposable(EventBus.getInstance().observe(35, Object.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) {
                        cancelPollTimer();
                        if (app.isDvrConnected()) {
                            Log.i("ConnectActivity", "accept: CMD_CHANNEL_EVENT_POWER_OFF");
                            ToastUtils.showToast(context,getString(R.string.disconnect_dvr), 2000);
                            app.setDvrConnected(false);
                            app.disconnect();
                            app.clearDvrSession();
                            updateConnectState();
                        }
                    }
                }));
        addDisposable(EventBus.getInstance().observe(43527, Boolean.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) {
                        refreshFirmwareInfo();
                    }
                }));
        addDisposable(EventBus.getInstance().observe(43522, Boolean.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) {
                        // When a newer app exists, the dialog's update button downloads the app;
                        // otherwise it starts the firmware download. The tips dialog is dismissed
                        // first so the two never stack.
                        updateAppUpdateIcon();
                        if (upgradeDialog != null) {
                            if (app.hasNewAppVersion()) {
                                pendingAction = FirmwareDownloader.DOWNLOAD_APK;
                            } else {
                                pendingAction = FirmwareDownloader.DOWNLOAD_FW;
                            }
                            confirmDialog.dismiss();
                            upgradeDialog.show();
                        }
                    }
                }));

        addDisposable(EventBus.getInstance().observe(43526, Boolean.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) {
                        Log.i("ConnectActivity", "KEY_CODE_HOME: ");
                        if (app.isDvrConnected()) {
                            app.disconnect();
                        }
                        cancelConnecting();
                    }
                }));
        addDisposable(EventBus.getInstance().observe(43530, Boolean.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) {
                        Log.i("ConnectActivity", "SCREEN_OFF_MSG: ");
                        if (app.isDvrConnected()) {
                            app.disconnect();
                        }
                        cancelConnecting();
                    }
                }));
        addDisposable(EventBus.getInstance().observe(3, Object.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) {
                        cancelConnectTimeout();
                        if (confirmDialog != null) {
                            dialogAction = 1;
                            confirmDialog.setMessage(getString(R.string.event_or_connect));
                            confirmDialog.show();
                        }
                    }
                }));
        addDisposable(EventBus.getInstance().observe(4, Object.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) {
                        // All the reset steps sit inside the null check, so without messageDialog
                        // nothing is disconnected or reset.
                        if (messageDialog != null) {
                            messageDialog.setMessage(getString(R.string.system_busy));
                            messageDialog.show();
                            app.disconnect();
                            cancelConnectTimeout();
                            connectButton.setText(R.string.connect_dvr);
                        }
                    }
                }));
        addDisposable(EventBus.getInstance().observe(43532, Boolean.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) {
                    }
                }));
    }

    /**
     * Drops the link and any attempt in progress, unregisters the receiver paired with onCreate,
     * and cancels all four timers so none posts to the handler afterwards.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        app.disconnect();
        cancelConnecting();
        unregisterReceiver(wifiReceiver);
        cancelInitTimer();
        cancelConnectTimeout();
        cancelPollTimer();
        cancelNetworkTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    /**
     * Update runs the action chosen in pendingAction and leaves the dialog open to show progress.
     * Cancel stops a running download, or skips the firmware update in install mode, and then
     * always dismisses.
     */
    public void initUpgradeDialog(Context context) {
        upgradeDialog = new UpdateDialog(context);
        upgradeDialog.setCanceledOnTouchOutside(false);
        upgradeDialog.setListener(new UpdateDialog.UpdateListener() {

            @Override
            public void onUpdate() {
                switch (pendingAction) {
                    case FirmwareDownloader.DOWNLOAD_APK:
                        if (downloader != null) {
                            // Relies on app info being set. That holds when this mode comes from
                            // the update event, which picks it only when a newer app version
                            // exists.
                            downloader.downloadFile(app.getAppInfo().getUrl(), app.getAppInfo().getSavePath(), FirmwareDownloader.DOWNLOAD_APK);
                        }
                        break;
                    case FirmwareDownloader.DOWNLOAD_FW:
                        if (downloader != null) {
                            downloader.startFirmwareDownload();
                        }
                        break;
                    case 43525:
                        if (downloader != null) {
                            downloader.updateFirmware();
                        }
                        break;
                }
            }

            @Override
            public void onCancel() {
                switch (pendingAction) {
                    case FirmwareDownloader.DOWNLOAD_APK:
                    case FirmwareDownloader.DOWNLOAD_FW:
                        downloader.cancelDownload();
                        break;
                    case 43525:
                        app.skipFwUpdate();
                        break;
                }
                upgradeDialog.dismiss();
            }
        });
    }
}
