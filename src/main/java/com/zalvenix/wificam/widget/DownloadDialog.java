/*
 * A progress dialog for downloads that shows a title, a count text, a percent label and a progress
 * bar. The constructor finds every view once, and the setters update them later. The cancel button
 * only forwards to an optional OnCancelListener and does not close the dialog. Touches outside do
 * not close it, and the back key shows a toast and is consumed.
 */
package com.zalvenix.wificam.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvenix.tf023.R;
import com.zalvenix.wificam.utils.ToastUtils;

public class DownloadDialog extends Dialog {
    private TextView titleView;
    private TextView progressNumView;
    private TextView downloadNumView;
    private ProgressBar progressBar;
    private LinearLayout cancelButton;
    private OnCancelListener cancelListener;
    private Context context;
    private String title;
    private String downloadNum;

    public DownloadDialog(Context context, String title, String downloadNum) {
        super(context, R.style.MyProgressDialog);
        this.context = context;
        this.title = title;
        // downloadNum is the starting count text; setDownloadNum replaces it later.
        this.downloadNum = downloadNum;
        this.initView();
    }

    private void initView() {
        View contentView = LayoutInflater.from(context).inflate(R.layout.download_dialog_tips, null);
        this.setContentView(contentView);
        this.setCanceledOnTouchOutside(false);

        titleView = findViewById(R.id.download_title);
        titleView.setText(title);

        progressNumView = findViewById(R.id.progress_num);
        downloadNumView = findViewById(R.id.download_num);
        downloadNumView.setText(downloadNum);

        cancelButton = findViewById(R.id.cancel_download);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelListener != null) {
                    cancelListener.onCancel();
                }
            }
        });

        progressBar = findViewById(R.id.download_progress);
    }

    /**
     * The views come from the constructor, so this and the other setters work as soon as the
     * dialog exists.
     */
    public void setProgress(int progress) {
        if (progressNumView == null) {
            Log.i("DownloadDialog", "setProgressBar: ");
        }
        if (progressBar == null) {
            Log.i("DownloadDialog", "download_ProgressBar: ");
        }
        Log.i("DownloadDialog", "setProgressBar: " + String.valueOf(progress) + "%");
        progressNumView.setText(String.valueOf(progress) + "%");
        progressBar.setProgress(progress);
    }

    public void setDownloadNum(int index, int total) {
        // The shown number is total - index + 1: with total 5, index 5 gives "1/5" and index 1
        // gives "5/5".
        int now = (total - index) + 1;
        Log.i("DownloadDialog", "index: " + now);
        downloadNum = (now) + "/" + total;
        downloadNumView.setText(downloadNum);
    }

    public void setCancelListener(OnCancelListener listener) {
        this.cancelListener = listener;
    }

    public void setTitleText(String title) {
        this.title = title;
        titleView.setText(title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed by returning true without calling the superclass, so the dialog
            // stays open; only other keys reach the default handling.
            ToastUtils.showToast(context, context.getString(R.string.download_not_control), 2000);
        } else {
            return super.onKeyUp(keyCode, event);
        }
        return true;
    }

    public interface OnCancelListener {
        public void onCancel();
    }
}
