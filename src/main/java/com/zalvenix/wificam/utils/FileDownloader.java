/*
 * Downloads a queue of camera files one at a time with xUtils HTTP. It shows progress in an
 * optional dialog and reports start, completion, cancel and error to a DvrActionListener.
 * downloadPaths calls itself again from each success callback with the shortened list. That list
 * is the shared progress state: its head is the file being fetched, and totalNum fixes the count
 * shown. Files already in the application's local photo or video lists are dropped before anything
 * is fetched. cancel stops the running request and sets a flag, which the next call receives back
 * as its argument.
 */
package com.zalvenix.wificam.utils;

import android.content.Context;
import android.util.Log;

import com.zalvenix.tf023.R;
import com.zalvenix.wificam.application.WificamApplication;
import com.zalvenix.wificam.listener.DvrActionListener;
import com.zalvenix.wificam.entity.PathEntity;
import com.zalvenix.wificam.widget.DownloadDialog;

import java.io.File;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 文件下载工具类
 *
 */
public class FileDownloader {
     private static final String TAG = "DownloadUtils";

     /**
      * Application object that holds the local photo and video lists used for the duplicate check,
      * and that registers each saved file.
      */
     protected WificamApplication app;

    private Context context;
    private DownloadDialog downloadDialog;
    /**
     * Handle of the request in flight. Each downloadFile call replaces it, so cancel reaches only
     * the latest request.
     */
    private Callback.Cancelable downloadTask;
    private boolean cancelled;

    public FileDownloader(Context context, DownloadDialog downloadDialog) {
        this.downloadDialog = downloadDialog;
        this.context = context;
        this.app = (WificamApplication)context.getApplicationContext();
    }

    /**
     * The flag is set even when no request exists yet, so a later downloadPaths call that is
     * passed this flag stops at once with onCancel.
     */
    public void cancel() {
        if (downloadTask != null) {
            downloadTask.cancel();
        }
        this.cancelled = true;
    }

    /**
     * Starts an asynchronous GET that saves the response body to path. Results arrive only through
     * the callback.
     */
    public void downloadFile(String url, String path, Callback.ProgressCallback<File> callback) {
        RequestParams params = new RequestParams(url);
        params.setSaveFilePath(path);
        downloadTask = x.http().get(params, callback);
    }
    // 下载文件
    public void downloadPaths(final List<PathEntity> paths, final int totalNum, final boolean cancelled, final DvrActionListener listener) {
        // Each call overwrites the flag with its argument, so a cancel survives only because the
        // success callback passes the field back in.
        this.cancelled = cancelled;

        if (this.cancelled) {
            if (listener != null) listener.onCancel();
            return;
        }

        if (paths == null) {
            if (listener != null) listener.onError();
            return;
        }

        // onStart fires only on the first call, while nothing has been removed yet, e.g. 5 paths
        // with totalNum 5.
        if (paths.size() == totalNum) {
            if (listener != null) listener.onStart();
        }

        // Removes leading entries that already exist locally and stops at the first one that must
        // be fetched. The caller's list is changed in place.
        while (paths.size() > 0) {
            final PathEntity entry = paths.get(0);
            // 获取文件名称
            String fileName = entry.getFileFullName();
            if (downloadDialog != null){
                downloadDialog.setTitleText(fileName);
                downloadDialog.setDownloadNum(paths.size(), totalNum);
            }

            // 先检查是否已存在相同文件，若存在，则将该文件从下载列表中移除
            if (fileName.contains("JPG")) {
                // Names containing JPG are checked against local photos and all other names
                // against local videos. The check relies on PathEntity equality.
                if (app.getLocalPhotoList().contains(entry)) {
                    // 该文件已存在，不用重复下载
                    paths.remove(entry);
                    ToastUtils.showToast(context, fileName + "\n" + context.getString(R.string.photo_is_exist), 2000);
                } else {
                    break;
                }
            } else {
                if (app.getLocalVideoList().contains(entry)) {
                    paths.remove(entry);
                    ToastUtils.showToast(context, fileName + "\n" + context.getString(R.string.video_is_exist), 2000);
                } else {
                    break;
                }
            }
        }

        // Reached when every remaining file already existed, or after the last download has
        // succeeded.
        if (paths.size() == 0) {
            if (downloadDialog != null)
                downloadDialog.dismiss();
            if (listener != null) listener.onComplete();
            return;
        }

        final PathEntity first = paths.get(0);
        String fileURL = first.getFilepath_M();
        String dstPath = first.getSavePath();
        Log.i(TAG, "downloadFiles: url = " + fileURL + " dstPath = " + dstPath);

        downloadFile(fileURL, dstPath, new Callback.ProgressCallback<File>() {
            @Override
            public void onFinished() {

            }

            @Override
            public void onStarted() {
                //下载开始
                if (downloadDialog != null) {
                    downloadDialog.setTitleText(first.getFileFullName());
                    // Shows the remaining count against the total, e.g. 5 and 5 for the first of
                    // five files, because this file is still in the list.
                    downloadDialog.setDownloadNum(paths.size(), totalNum);
                    downloadDialog.show();
                }
            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                //下载中
                if (downloadDialog != null) {
                    Log.i(TAG, "onLoading total: " + total + " ,current:" + current);
                    // Percent of the current file only, e.g. 300 of 1200 bytes gives 25.
                    int progress = (int) ((current * 100) / total);
                    downloadDialog.setProgress(progress);
                }
            }

            @Override
            public void onSuccess(File result) {
                //下载完成
                paths.remove(first);
                String path = first.getSavePath();
                // The tag in the save path decides how the file is registered. DRF paths go to
                // addLocalFile with false, EVT paths with true, and PHO paths to addLocalPhoto.
                // Any other path is not recorded.
                if (path.contains("DRF")) {
                    app.addLocalFile(path, false);
                } else if (path.contains("EVT")) {
                    app.addLocalFile(path, true);
                } else if (path.contains("PHO")) {
                    app.addLocalPhoto(path);
                }
                // The finished entry was removed just above, so this call sees the next file at
                // the head. Chaining through the callback keeps downloads sequential, with one
                // request at a time.
                downloadPaths(paths, totalNum, FileDownloader.this.cancelled, listener);
            }

            @Override
            public void onWaiting() {

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.i(TAG, "onError: " + ex.toString());
                // The chain stops here. Unfetched entries stay in paths, and no retry is made.
                if (listener != null) listener.onError();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                if (listener != null) listener.onCancel();
            }
        });
    }
}
