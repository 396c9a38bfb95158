/*
 * Runs two firmware phases and can also fetch an installable app package. startFirmwareDownload
 * fetches each of a model's firmware files from the network in turn. updateFirmware later sends
 * the locally saved files to the device through the application's upload call. Both phases walk
 * urlInfos by currentIndex and add each finished file's length to downloadedSize, so one progress
 * bar covers the whole set against totalSize. The downloading flag blocks starts that would
 * overlap and is cleared before the next file begins. Progress and results are shown in an
 * UpdateDialog and an optional ConfirmDialog tip.
 */
package com.zalvenix.wificam.utils;

import android.content.Context;
import android.util.Log;

import com.zalvenix.tf023.R;
import com.zalvenix.wificam.application.WificamApplication;
import com.zalvenix.wificam.listener.PlaybackListener;
import com.zalvenix.wificam.entity.FileUrlInfo;
import com.zalvenix.wificam.entity.FwInfo;
import com.zalvenix.wificam.widget.ConfirmDialog;
import com.zalvenix.wificam.widget.UpdateDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.ex.DbException;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class FirmwareDownloader {
    private static final String TAG = "AllDownloadUtils";
    /**
     * Mode codes passed to downloadFile. They choose which progress bars are updated and what
     * happens on finish, and are only compared for equality.
     */
    public static final int DOWNLOAD_APK = 43523;
    public static final int DOWNLOAD_FW = 43524;

    private Context context;
    protected WificamApplication app;
    private UpdateDialog progressDialog;

    /**
     * Sum of the lengths of files in the current set that have already finished. It is added to
     * per-file progress to give overall progress.
     */
    private long downloadedSize;
    /**
     * Combined length of all files in the set, summed on a background thread. In firmware download
     * mode, if it is still 0 when progress arrives, the current file's reported length is used.
     */
    private long totalSize;
    /**
     * Index into urlInfos of the file now being downloaded or uploaded.
     */
    private int currentIndex;
    /**
     * Set by onError so that the onFinished that follows skips success handling.
     */
    private boolean errorOccurred;
    /**
     * Every start method returns early while this is set.
     */
    private boolean downloading;

    private Callback.Cancelable downloadTask;
    private FwInfo firmwareInfo;
    private ConfirmDialog tipDialog;
    /**
     * Files of the chosen firmware. Both phases and all callbacks share this list, and each start
     * call replaces it.
     */
    List<FileUrlInfo> urlInfos;

    public FirmwareDownloader(Context context, UpdateDialog progressDialog) {
        this.context = context;
        app = (WificamApplication) context.getApplicationContext();
        this.progressDialog = progressDialog;
        downloading = false;
        errorOccurred = false;
    }

    /**
     * Returns this so the call can be chained after the constructor.
     */
    public FirmwareDownloader setTipDialog(ConfirmDialog tipDialog) {
        this.tipDialog = tipDialog;

        return this;
    }

    /**
     * Picks the firmware entry from the remote info map, keyed by the connected device's model.
     * Returns silently if there is none or it lists no files.
     */
    public void startFirmwareDownload() {
        if (downloading) return;

        firmwareInfo = app.getFwInfoMap().get(app.getFwInfo().getModel());
        if (firmwareInfo == null) return;

        urlInfos = firmwareInfo.getFileUrlInfos();

        if (urlInfos == null || urlInfos.size() == 0) return;

        totalSize = 0;
        downloadedSize = 0;
        currentIndex = 0;

        // Content lengths are queried on a worker thread, and the first download starts without
        // waiting for it. Each length is also stored on its entry, and onFinished later adds it to
        // downloadedSize.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (FileUrlInfo urlInfo : urlInfos) {
                        long contentLength = NetWorkUtils.getContentLength(urlInfo.getUrl());
                        totalSize += contentLength;
                        urlInfo.setLength(contentLength);
                    }
                    Log.i(TAG, "run: fwTotalSize = " + totalSize);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();

        // Only the first file starts here; the rest are chained from onFinished.
        downloadFile(urlInfos.get(currentIndex).getUrl(), urlInfos.get(currentIndex).getSavePath(), DOWNLOAD_FW);
    }

    /**
     * Registers a PlaybackListener on the application, then asks it to upload filePath. The
     * listener starts the next file from onComplete, so one call covers all of urlInfos from
     * currentIndex onward.
     */
    public void startFileUpload(String filePath) {
        if (downloading) return;

        // Keeps the screen on during the transfer and saves that choice under keep_screen_on.
        if (!app.isKeepScreenOn()) {
            app.setKeepScreenOn(true);
            PrefsUtils.saveString(context, "keep_screen_on", "on");
        }

        app.setUploadCallback(new PlaybackListener() {
            @Override
            public void onStart() {
                Log.i(TAG, "onStart: ");
                downloading = true;
            }

            @Override
            public void onProgress(long total, long current) {
                Log.i(TAG, "onLoading: " + total + " " + current);
                // Overall byte count, e.g. 2000 bytes of earlier files plus 500 now gives 2500.
                // Against a totalSize of 10000 the bar shows 25.
                current += downloadedSize;
                int progress = (int) (current * 100 / totalSize);

                progressDialog.setFwUploadTotalSize(totalSize);
                progressDialog.setFwUploadSize(current);
                progressDialog.setFwUploadProgress(progress);
            }

            @Override
            public void onCancel() {
                Log.i(TAG, "onCancel: ");
                downloading = false;
                if (progressDialog != null) {
                    progressDialog.enableUpdateButton();
                    progressDialog.dismiss();
                }
                if (tipDialog != null) {
                    tipDialog.setMessage(context.getString(R.string.fw_update_cancel));
                    tipDialog.show();
                }
            }

            @Override
            public void onError() {
                Log.i(TAG, "onError: ");
                downloading = false;
                if (progressDialog != null) {
                    progressDialog.enableUpdateButton();
                    progressDialog.dismiss();
                }
                if (tipDialog != null) {
                    tipDialog.setMessage(context.getString(R.string.fw_update_fail));
                    tipDialog.show();
                }
            }

            @Override
            public void onStop() {
                Log.i(TAG, "onFinished: ");
            }

            @Override
            public void onComplete() {
                Log.i(TAG, "onComplete: ");
                // Cleared first, as after each firmware download, or the next file's start
                // returns at once.
                downloading = false;
                // Adds the finished file's stored length, so the next file's progress continues
                // from that point.
                downloadedSize += urlInfos.get(currentIndex).getLength();
                currentIndex++;
                if (urlInfos.size() > currentIndex) {
                    startFileUpload(urlInfos.get(currentIndex).getSavePath());
                } else {
                    // Reached after the last file: the application's save path is set and the
                    // dialog is closed.
                    app.setSavePath();
                    if (progressDialog != null) {
                        progressDialog.enableUpdateButton();
                        progressDialog.dismiss();
                    }
                    downloading = false;
                }
            }

            @Override
            public void onFinish() {
                // Records the model and version name of the firmware that was sent, under fw_model
                // and fw_version.
                PrefsUtils.saveString(context, "fw_model", firmwareInfo.getModel());
                PrefsUtils.saveString(context, "fw_version", firmwareInfo.getVerName());
                if (tipDialog != null) {
                    tipDialog.setMessage(context.getString(R.string.fw_updating_cant_acc));
                    tipDialog.show();
                }
            }
        });

        app.uploadFile(filePath);
    }

    /**
     * Saves url to path with an xUtils GET, and mode selects app or firmware handling in the
     * callbacks. Nothing starts while a transfer is flagged as running.
     */
    public void downloadFile(String url, String path, final int mode) {
        if (downloading) return;

        RequestParams requestParams = new RequestParams(url);
        requestParams.setSaveFilePath(path);
        if (!app.isKeepScreenOn()) {
            app.setKeepScreenOn(true);
            PrefsUtils.saveString(context, "keep_screen_on", "on");
        }

        downloadTask = x.http().get(requestParams, new Callback.ProgressCallback<File>() {
            @Override
            public void onStarted() {
                // errorOccurred is reset so that a failure on an earlier file does not suppress
                // this file's finish.
                downloading = true;
                errorOccurred = false;
            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                Log.i(TAG, "onLoading: " + total + " " + current);
                if (progressDialog != null) {
                    int progress;
                    switch (mode) {
                        case DOWNLOAD_APK: {
                            // Percent of this file, e.g. 3 MB of 12 MB gives 25.
                            progress = (int) (current * 100 / total);
                            progressDialog.setApkTotalSize(total);
                            progressDialog.setApkDownloadSize(current);
                            progressDialog.setApkProgress(progress);
                            break;
                        }
                        case DOWNLOAD_FW: {
                            // Firmware progress spans all files: bytes of earlier files are added
                            // before dividing by the combined size.
                            current += downloadedSize;
                            // Uses this file's size if the background sizing has not yet added
                            // anything.
                            if (totalSize == 0) totalSize = total;
                            progress = (int) (current * 100 / totalSize);
                            progressDialog.setFwTotalSize(totalSize);
                            progressDialog.setFwDownloadSize(current);
                            progressDialog.setFwProgress(progress);
                            break;
                        }
                    }
                }
            }

            @Override
            public void onSuccess(File result) {
            }

            // Closes the dialog without a tip. The onFinished that follows then sees downloading
            // as false and does nothing.
            @Override
            public void onCancelled(Callback.CancelledException cex) {
                Log.i(TAG, "onCancelled: ");
                if (progressDialog != null) {
                    progressDialog.enableUpdateButton();
                    progressDialog.dismiss();
                }
                downloading = false;
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.i(TAG, "onError: " + ex);
                downloading = false;
                // Makes the onFinished that follows return without success handling; onFinished
                // clears the flag itself.
                errorOccurred = true;
                if (tipDialog != null) {
                    tipDialog.setMessage(context.getString(R.string.download_error));
                    tipDialog.show();
                }
                if (progressDialog != null) {
                    progressDialog.enableUpdateButton();
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onWaiting() {
            }

            // Success handling happens here, after onSuccess, onError or onCancelled. The two
            // flags let it run only when neither an error nor a cancel came first.
            @Override
            public void onFinished() {
                Log.i(TAG, "onFinished: ");
                if (errorOccurred) {
                    errorOccurred = false;
                    return;
                }

                if (!downloading) return;

                switch (mode) {
                    case DOWNLOAD_APK: {
                        try {
                            // The app info is written before installing. A database failure is
                            // only printed, and the install still goes ahead.
                            DbUtils.update(app.getAppInfo());
                        } catch (DbException ex) {
                            ex.printStackTrace();
                        }

                        DvrUtil.installApk(context);
                        if (progressDialog != null) {
                            progressDialog.enableUpdateButton();
                            progressDialog.dismiss();
                        }
                        downloading = false;
                        break;
                    }
                    case DOWNLOAD_FW: {
                        // Cleared before chaining, because downloadFile returns at once while the
                        // flag is set.
                        downloading = false;
                        downloadedSize += urlInfos.get(currentIndex).getLength();
                        currentIndex++;
                        if (urlInfos.size() > currentIndex) {
                            downloadFile(urlInfos.get(currentIndex).getUrl(), urlInfos.get(currentIndex).getSavePath(), DOWNLOAD_FW);
                        } else {
                            Log.i(TAG, "onFinished: 下载完成!");
                            //保存固件更新信息
                            try {
                                // After the last file, the firmware entry goes into the
                                // application's local map and the database. Each file entry is
                                // tagged with the model and stored too, and updateFirmware later
                                // reads that local map.
                                app.putLocalFwInfo(firmwareInfo);
                                DbUtils.replace(firmwareInfo);
                                for (FileUrlInfo urlInfo : urlInfos) {
                                    urlInfo.setModel(firmwareInfo.getModel());
                                    DbUtils.replace(urlInfo);
                                }
                            } catch (DbException ex) {
                                ex.printStackTrace();
                            }
                            if (progressDialog != null) {
                                progressDialog.enableUpdateButton();
                                progressDialog.dismiss();
                            }
                            if (tipDialog != null) {
                                tipDialog.setMessage(context.getString(R.string.download_finish));
                                tipDialog.show();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Second phase: takes the locally saved firmware for the current model name and uploads its
     * files to the device in order.
     */
    public void updateFirmware() {
        if (downloading) return;

        firmwareInfo = app.getLocalFwInfos().get(app.getModelName());
        if (firmwareInfo == null) return;

        urlInfos = firmwareInfo.getFileUrlInfos();

        if (urlInfos == null || urlInfos.size() == 0) return;

        totalSize = 0;
        downloadedSize = 0;
        currentIndex = 0;
        DvrUtil.logDebug(Arrays.toString(urlInfos.toArray()));

        // Sums the lengths stored during the download, then starts the first upload from this
        // worker thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (FileUrlInfo urlInfo : urlInfos) {
                        long contentLength = urlInfo.getLength();
                        totalSize += contentLength;
                    }
                    Log.i(TAG, "run: fwTotalSize = " + totalSize);
                    startFileUpload(urlInfos.get(currentIndex).getSavePath());

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Acts only on the last xUtils request and does not call into the upload path.
     */
    public void cancelDownload() {
        if (downloadTask != null) {
            if (!downloadTask.isCancelled()) {
                downloadTask.cancel();
            }
        }
    }
}
