/*
 * Asks for confirmation, then sends a default_setting command to the camera and shows a wait
 * animation until the bus reports back. Event 49 carries an int result: a negative value shows a
 * failure toast and stops the animation, and any other value shows success but leaves the
 * animation running. Event 26 shows a reset toast, stops the animation and disconnects from the
 * camera. Events 43521 and 35 close the screen.
 */
package com.zalvenix.wificam;

import io.reactivex.functions.Consumer;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvenix.tf023.R;
import com.zalvenix.wificam.bus.EventBus;
import com.zalvenix.wificam.utils.StatusBarUtil;
import com.zalvenix.wificam.utils.ToastUtils;
import com.zalvenix.wificam.widget.HintDialog;

import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * 恢复出厂设置
 */
public class RestoreFactoryActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout backLayout, waitLayout;
    private TextView startButton, waitText;
    private AnimationDrawable waitAnimation;
    private HintDialog resetDialog;

    @Override
    protected void onInit() {
        addDisposable(EventBus.getInstance().observe(49, Object.class).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object result) {
                // The payload is unboxed as an Integer, so any other payload type throws
                // ClassCastException. Zero counts as success.
                int resetResult = (int) result;
                if (resetResult < 0) {
                    ToastUtils.showToastById(context, R.string.reset_system_fail, 2000);
                    hideWaitAnimation();
                } else {
                    ToastUtils.showToastById(context, R.string.reset_system_sucess, 2000);
                }
            }
        }));
        addDisposable(EventBus.getInstance().observe(26, Object.class).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object t) {
                ToastUtils.showToastById(context, R.string.dvr_reset, 2000);
                hideWaitAnimation();
                app.disconnect();
            }
        }));
        addDisposable(EventBus.getInstance().observe(43521, Object.class).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object t) {
                finish();
            }
        }));
        addDisposable(EventBus.getInstance().observe(35, Object.class).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object t) {
                finish();
            }
        }));
        addDisposable(EventBus.getInstance().observe(35, Object.class).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object t) {
                finish();
            }
        }));
    }

    private void initResetDialog(Context context) {
        // Created once in initViews and reused. Confirming dismisses the dialog before the reset
        // starts.
        resetDialog = new HintDialog(context);
        resetDialog.setConfirmText(getString(R.string.reset_is_not));
        resetDialog.setListener(new HintDialog.ButtonListener() {
            @Override
            public void onConfirm() {
                resetDialog.dismiss();
                restoreDefaults();
            }

            @Override
            public void onCancel() {
                resetDialog.dismiss();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restore_factory);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.wifi_activity_color));
        // Set before the views are wired so the base class has this page name from creation on.
        pageName = "restore_factory_activity";
        initBase();
        bindClickListeners();
        initViews();
    }

    private void initBase() {
        backLayout = (LinearLayout) findViewById(R.id.btn_restore_factory_back);
        startButton = (TextView) findViewById(R.id.btn_start_restore_factory);
        waitLayout = (LinearLayout) findViewById(R.id.wait_restore_factory);
        waitText = (TextView) findViewById(R.id.tx_wait_setting);
        // Requires that the background of waitText is an AnimationDrawable, or this cast throws.
        // initBase must run before initViews, which uses waitText.
        waitAnimation = (AnimationDrawable) waitText.getBackground();
    }

    private void bindClickListeners() {
        backLayout.setOnClickListener(this);
        startButton.setOnClickListener(this);
    }

    private void initViews() {
        waitText.setText(R.string.wait_reset_system);
        initResetDialog(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_restore_factory_back:
                finish();
                break;
            case R.id.btn_start_restore_factory:
                if (resetDialog != null) {
                    resetDialog.show();
                }
                break;
        }
    }

    //恢复系统默认
    private void restoreDefaults() {
        // The wait layout is shown before the command is sent, so the user sees progress at once.
        // The result arrives later through events 49 and 26.
        showWaitAnimation();
        app.sendCommand("default_setting", "on");
    }

    private void showWaitAnimation() {
        waitLayout.setVisibility(View.VISIBLE);
        waitAnimation.start();
    }

    private void hideWaitAnimation() {
        // Stops the frame animation before hiding its layout. Calling this when the animation is
        // not running only hides the layout.
        waitAnimation.stop();
        waitLayout.setVisibility(View.GONE);
    }
}
