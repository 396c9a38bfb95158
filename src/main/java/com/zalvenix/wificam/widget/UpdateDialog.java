/*
 * A dialog reporting three transfers, an apk download, an fw download and an fw upload, each with
 * a progress bar, a percent label, current and total sizes, and version labels. Callers push every
 * value through the public setters, which format through shared helpers: sizes become megabytes
 * and missing versions become a not-got text. The update and cancel buttons share one 600 ms click
 * debounce and forward to an optional UpdateListener. A forwarded update press also disables its
 * button until enableUpdateButton is called.
 */
package com.zalvenix.wificam.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvenix.tf023.R;

import java.text.DecimalFormat;

public class UpdateDialog extends Dialog implements View.OnClickListener {
    private TextView btn_update, btn_cancel;
    private UpdateListener listener;
    private TextView apk_down_precent, fw_down_precent, fw_upload_precent;
    private ProgressBar apk_download_progress, fw_download_progress, fw_upload_progress;
    private TextView apk_version_now, apk_version_new,
            fw_version_now, fw_version_new, fw_version_phone, fw_version_dvr;
    private TextView apk_download_size, apk_total_size,
            fw_download_size, fw_total_size, fw_upload_size, fw_upload_total_size;

    /**
     * Time of the last accepted click, null until the first one; both buttons share it.
     */
    private Long lastClickTime = null;
    private Context context;

    public UpdateDialog(Context context) {
        super(context, R.style.MyDialog);
        this.context = context;
        // The layout is inflated without a parent and set as the content; bindViews then looks up
        // every widget in it, so all setters work right after construction.
        View contentView = LayoutInflater.from(context).inflate(
                R.layout.dialog_all_download, null);
        setContentView(contentView);

        this.bindViews(contentView);
        this.bindListeners();
    }

    private void bindViews(View view) {
        apk_download_progress = view.findViewById(R.id.apk_download_progress);
        apk_down_precent = view.findViewById(R.id.apk_down_precent);
        apk_version_now = view.findViewById(R.id.apk_version_now);
        apk_version_new = view.findViewById(R.id.apk_version_new);
        apk_download_size = view.findViewById(R.id.apk_download_size);
        apk_total_size = view.findViewById(R.id.apk_total_size);

        fw_download_progress = view.findViewById(R.id.fw_download_progress);
        fw_down_precent = view.findViewById(R.id.fw_down_precent);
        fw_version_now = view.findViewById(R.id.fw_version_now);
        fw_version_new = view.findViewById(R.id.fw_version_new);
        fw_download_size = view.findViewById(R.id.fw_download_size);
        fw_total_size = view.findViewById(R.id.fw_total_size);

        fw_upload_progress = view.findViewById(R.id.fw_upload_progress);
        fw_upload_precent = view.findViewById(R.id.fw_upload_precent);
        fw_version_phone = view.findViewById(R.id.fw_version_phone);
        fw_version_dvr = view.findViewById(R.id.fw_version_dvr);
        fw_upload_size = view.findViewById(R.id.fw_upload_size);
        fw_upload_total_size = view.findViewById(R.id.fw_upload_total_size);

        btn_update = view.findViewById(R.id.btn_update);
        btn_cancel = view.findViewById(R.id.btn_cancel);
    }

    private void bindListeners() {
        btn_update.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
    }

    /**
     * The first click is always accepted and starts the timer. A later click passes only if more
     * than 600 ms have gone by since the last accepted click, and rejected clicks do not move the
     * timer. Clicks at 0, 400 and 700 ms give accept, reject, accept.
     */
    private boolean isClickAllowed() {
        Long diff = 0L;
        boolean allowed = false;
        Long currentTime = System.currentTimeMillis();
        if (lastClickTime == null) {
            lastClickTime = currentTime;
            allowed = true;
        }
        diff = currentTime - lastClickTime;
        // Right after the first-click branch diff is 0, so that click does not pass through here a
        // second time.
        if (lastClickTime > 0 && diff > 600) {
            lastClickTime = currentTime;
            allowed = true;
        }
        return allowed;
    }

    private String formatPercent(int percent) {
        return percent + "%";
    }

    private String formatSize(long size) {
        // Converts bytes to megabytes with two decimals: 1572864 / 1024 / 1024 = 1.5, shown as
        // "1.50MB".
        DecimalFormat df = new DecimalFormat("0.00");
        String sizeStr = df.format((float) (size / 1024.00 / 1024.00)) + "MB";
        return sizeStr;
    }

    private void setApkPercentText(String text) {
        apk_down_precent.setText(text);
    }

    private void setFwPercentText(String text) {
        fw_down_precent.setText(text);
    }

    private void setFwUploadPercentText(String text) {
        fw_upload_precent.setText(text);
    }

    private String formatLatest(String version) {
        // Null or empty shows the not-got string after the latest label instead of a blank
        // version.
        if (version == null || version.equals("") ) {
            return context.getString(R.string.latest) + "：" + context.getString(R.string.not_get);
        }
        return context.getString(R.string.latest) + "：" + version;
    }

    private String formatNow(String version) {
        // Same rule as formatLatest, but the result is wrapped in full-width parentheses after the
        // now label.
        if (version == null || version.equals("") ) {
            return "（" + context.getString(R.string.now) + "：" + context.getString(R.string.not_get) + "）";
        }
        return "（" + context.getString(R.string.now) + "：" + version + "）";
    }

    /**
     * Turns the update button back on; onClick turns it off when it passes a press to the
     * listener.
     */
    public void enableUpdateButton() {
        btn_update.setEnabled(true);
    }

    public void setApkProgress(int progress) {
        apk_download_progress.setProgress(progress);
        setApkPercentText(formatPercent(progress));
    }

    public void setApkDownloadSize(long size) {
        // Zero clears the label rather than showing "0.00MB"; every size setter here follows this
        // rule.
        if (size == 0) {
            apk_download_size.setText("");
        } else {
            apk_download_size.setText(formatSize(size));
        }

    }

    public void setListener(UpdateListener listener) {
        this.listener = listener;
    }

    public void setApkVersionNow(String version) {
        apk_version_now.setText(formatNow(version));
    }

    public void setFwProgress(int progress) {
        fw_download_progress.setProgress(progress);
        setFwPercentText(formatPercent(progress));
    }

    public void setApkTotalSize(long size) {
        if (size == 0) {
            apk_total_size.setText("");
        } else {
            apk_total_size.setText(formatSize(size));
        }
    }

    public void setApkVersionNew(String version) {
        apk_version_new.setText(formatLatest(version));
    }

    public void setFwUploadProgress(int progress) {
        fw_upload_progress.setProgress(progress);
        setFwUploadPercentText(formatPercent(progress));
    }

    public void setFwDownloadSize(long size) {
        if (size == 0) {
            fw_download_size.setText("");
        } else {
            fw_download_size.setText(formatSize(size));
        }
    }

    public void setFwVersionNow(String version) {
        fw_version_now.setText(formatNow(version));
    }

    public void setFwVersionNew(String version) {
        fw_version_new.setText(formatLatest(version));
    }

    public void setFwTotalSize(long size) {
        if (size == 0) {
            fw_total_size.setText("");
        } else {
            fw_total_size.setText(formatSize(size));
        }
    }

    /**
     * The phone-side fw version uses the latest-label format, while the dvr version below uses the
     * now-label format.
     */
    public void setFwVersionPhone(String version) {
        fw_version_phone.setText(formatLatest(version));
    }

    public void setFwUploadSize(long size) {
        if (size == 0) {
            fw_upload_size.setText("");
        } else {
            fw_upload_size.setText(formatSize(size));
        }
    }

    public void setFwVersionDvr(String version) {
        fw_version_dvr.setText(formatNow(version));
    }

    public void setFwUploadTotalSize(long size) {
        if (size == 0) {
            fw_upload_total_size.setText("");
        } else {
            fw_upload_total_size.setText(formatSize(size));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_update:
                // A rejected click returns without touching the listener or the button.
                if (!isClickAllowed()) {
                    return;
                }
                if (listener != null) {
                    // The button is disabled before the callback so a second press cannot start
                    // another update, and it stays off until enableUpdateButton is called. With no
                    // listener the button stays enabled, though the debounce timer has still
                    // moved.
                    btn_update.setEnabled(false);
                    listener.onUpdate();
                }
                break;
            case R.id.btn_cancel:
                if (!isClickAllowed()) {
                    return;
                }
                if (listener != null) {
                    // Cancel only notifies; closing the dialog is left to the listener.
                    listener.onCancel();
                }
                break;
        }
    }

    public interface UpdateListener {
        public void onUpdate();

        public void onCancel();
    }
}
