/*
 * Shows the app's version and an update row that is visible only while the application reports a
 * newer version and also holds its AppInfo. The row's state is set once in onCreate and again on
 * the main thread whenever bus event 43522 arrives. Tapping the row resets the reused UpdateDialog
 * and shows it. That dialog's update button starts the FirmwareDownloader on the AppInfo url and
 * save path as an APK download, and its cancel stops the download before closing. initDialogs must
 * run before any tap, since the downloader and both dialogs only exist after it.
 */
package com.zalvenix.wificam;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvenix.tf023.R;
import com.zalvenix.wificam.bus.EventBus;
import com.zalvenix.wificam.utils.FirmwareDownloader;
import com.zalvenix.wificam.utils.StatusBarUtil;
import com.zalvenix.wificam.utils.VersionUtils;
import com.zalvenix.wificam.widget.ConfirmDialog;
import com.zalvenix.wificam.widget.UpdateDialog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

/**
 * Shows the app's version and, while the update server offers a newer app (the flag that lights
 * the badge in general settings), the row that downloads and installs it through the update
 * dialog, as the connect screen does.
 */
public class AppInfoActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout backButton, updateButton;
    private UpdateDialog updateDialog;
    private ConfirmDialog tipDialog;
    /**
     * Assigned last in initDialogs, but the dialog listeners read this field only when tapped, so
     * they see it set.
     */
    private FirmwareDownloader downloader;

    @Override
    protected void onInit() {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_info);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.wifi_activity_color));
        pageName = "app_info_activity";

        backButton = (LinearLayout) findViewById(R.id.btn_app_info_back);
        updateButton = (LinearLayout) findViewById(R.id.btn_app_update);
        TextView versionText = (TextView) findViewById(R.id.tv_app_version);
        versionText.setText(getString(R.string.app_version) + " " + VersionUtils.getAppVersionName(this));
        backButton.setOnClickListener(this);
        updateButton.setOnClickListener(this);
        // Runs before any click can reach showUpdateDialog, which uses updateDialog.
        initDialogs();

        // A check that ends while the page is open shows its result at once
        addDisposable(EventBus.getInstance().observe(43522, Boolean.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) {
                        updateRowVisibility();
                    }
                }));
        // Sets the row right away, so it is correct even if no bus event ever arrives.
        updateRowVisibility();
    }

    private void updateRowVisibility() {
        // Both checks are needed because showUpdateDialog and the download read getAppInfo();
        // without it the row stays hidden.
        if (app.hasNewAppVersion() && app.getAppInfo() != null) {
            updateButton.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so the hidden row takes no space.
            updateButton.setVisibility(View.GONE);
        }
    }

    private void initDialogs() {
        // Starts with an empty message; confirming only dismisses it.
        tipDialog = new ConfirmDialog(this, "");
        tipDialog.setListener(new ConfirmDialog.OnConfirmListener() {
            @Override
            public void onConfirm() {
                tipDialog.dismiss();
            }
        });
        updateDialog = new UpdateDialog(this);
        // Touching outside can't close it, so the dialog only goes away through onCancel, which
        // also stops the download.
        updateDialog.setCanceledOnTouchOutside(false);
        updateDialog.setListener(new UpdateDialog.UpdateListener() {
            @Override
            public void onUpdate() {
                // Reads url and save path at tap time, so it follows the latest AppInfo the
                // application holds.
                downloader.downloadFile(app.getAppInfo().getUrl(), app.getAppInfo().getSavePath(), FirmwareDownloader.DOWNLOAD_APK);
            }

            @Override
            public void onCancel() {
                // Stops the transfer before the dialog goes, so no progress is left running behind
                // a closed dialog.
                downloader.cancelDownload();
                updateDialog.dismiss();
            }
        });
        // Built after updateDialog because its constructor takes that dialog; setTipDialog returns
        // the downloader, which is what gets stored.
        downloader = new FirmwareDownloader(this, updateDialog).setTipDialog(tipDialog);
    }

    private void showUpdateDialog() {
        updateDialog.setApkVersionNow(VersionUtils.getAppVersionName(this));
        // The new version's text is AppInfo's name, the verName column.
        updateDialog.setApkVersionNew(app.getAppInfo().getName());
        // Sizes and progress are zeroed because the same dialog object is reused, so reopening it
        // doesn't show an earlier download's numbers.
        updateDialog.setApkDownloadSize(0L);
        updateDialog.setApkTotalSize(0L);
        updateDialog.setApkProgress(0);
        updateDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_app_info_back:
                finish();
                break;
            case R.id.btn_app_update:
                showUpdateDialog();
                break;
        }
    }
}
