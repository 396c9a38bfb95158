/*
 * Runs the formatting of the camera's SD card from one screen. Before the format button opens the
 * confirmation dialog, onClick checks three things in turn: the SD status is not -1, the wait
 * overlay is not visible, and no cooldown timer is live. Confirming shows the wait overlay and
 * calls app.formatSdCard(). The result comes later as an EventBus event with id 17; its handler
 * shows a toast, starts a 3-second cooldown and hides the overlay. The overlay's visibility and
 * the cooldownTimer field are the shared state that refuse a second format while one is running or
 * has just ended.
 */
package com.zalvenix.wificam;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvenix.tf023.R;
import com.zalvenix.wificam.bus.EventBus;
import com.zalvenix.wificam.utils.PrefsUtils;
import com.zalvenix.wificam.utils.StatusBarUtil;
import com.zalvenix.wificam.utils.TimeUtil;
import com.zalvenix.wificam.utils.ToastUtils;
import com.zalvenix.wificam.widget.HintDialog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 格式化SD卡
 */

public class FormatSDCardActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout backLayout;
    private HintDialog formatDialog;
    private LinearLayout waitLayout;
    private TextView waitText;
    private AnimationDrawable waitAnimation;
    private TextView formatButton;

    /**
     * Non-null only during the 3 seconds after a format result. It is volatile because the
     * TimerTask clears it on the timer's own thread while onClick reads it on the main thread.
     */
    private volatile Timer cooldownTimer;

    /**
     * Called once from initFormatView. Both buttons dismiss the dialog, and only confirm goes on
     * to the format request.
     */
    private void initFormatDialog(Context context) {
        formatDialog = new HintDialog(context);
        formatDialog.setConfirmText(getString(R.string.format_dvr_sdcard));
        formatDialog.setListener(new HintDialog.ButtonListener() {
            @Override
            public void onConfirm() {
                formatDialog.dismiss();
                onFormatConfirmed();
            }

            @Override
            public void onCancel() {
                formatDialog.dismiss();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_format_sdcard);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.wifi_activity_color));
        pageName = "format_sd_card_activity";
        initBase();
        bindListeners();
        initFormatView();
    }

    private void initBase() {
        backLayout = (LinearLayout) findViewById(R.id.btn_format_tfcard_back);
        formatButton = (TextView) findViewById(R.id.btn_start_format_sdcard);
        waitLayout = (LinearLayout) findViewById(R.id.wait_format_sd_card);
        waitText = (TextView) findViewById(R.id.tx_wait_setting);
        // The wait text's background must be an AnimationDrawable, or this cast fails.
        // showWaitState and hideWaitState start and stop this animation together with the overlay.
        waitAnimation = (AnimationDrawable) waitText.getBackground();
    }

    private void bindListeners() {
        backLayout.setOnClickListener(this);
        formatButton.setOnClickListener(this);
    }

    private void initFormatView() {
        waitText.setText(R.string.formating_sdcard);
        initFormatDialog(this);
    }

    /**
     * The overlay is shown before the request is sent, so the visibility check in onClick already
     * refuses a second format while the reply is pending.
     */
    private void onFormatConfirmed() {
        showWaitState();
        app.formatSdCard();
    }

    private void showWaitState() {
        waitLayout.setVisibility(View.VISIBLE);
        waitAnimation.start();
    }

    private void hideWaitState() {
        waitAnimation.stop();
        waitLayout.setVisibility(View.GONE);
    }

    /**
     * Does nothing when no timer is running. Otherwise it cancels the pending task and clears the
     * field, which ends the cooldown at once.
     */
    private void cancelCooldown() {
        if (cooldownTimer != null) {
            cooldownTimer.cancel();
            cooldownTimer = null;
        }
    }

    /**
     * Replaces any cooldown that is still running. For example, results at t=0s and t=1s leave a
     * single timer that expires at t=4s, not t=3s.
     */
    private void startCooldown() {
        cancelCooldown();

        final Timer timer = new Timer();
        cooldownTimer = timer;
        cooldownTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Ends the timer's thread; a newer timer in the field is left alone
                timer.cancel();
                if (cooldownTimer == timer) {
                    cooldownTimer = null;
                }
            }
        }, 3 * 1000);
    }

    @Override
    protected void onInit() {
        addDisposable(EventBus.getInstance().observe(17, Object.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object obj) {
                        // The payload is unboxed as an int, so it must be an Integer. Any negative
                        // value counts as failure, and zero or above as success.
                        int response = (int) obj;
                        Log.i("FormatSDCardActivity", "accept: CMD_CHANNEL_EVENT_FORMAT_SD" + response);
                        if (response < 0) {
                            ToastUtils.showToastById(context, R.string.format_dvr_sdcard_fail, 2 * 1000);
                        } else {
                            ToastUtils.showToastById(context, R.string.format_dvr_sdcard_success, 2 * 1000);
                            // Only on success does this notify the app and store today's date
                            // under "dvr_use_time". A failed format leaves both unchanged.
                            app.onSdCardFormatted();
                            PrefsUtils.saveString(context, "dvr_use_time",
                                    TimeUtil.getCurrentDate());
                        }
                        // The cooldown starts after either outcome, so the format button is
                        // refused for 3 seconds after every result.
                        startCooldown();
                        hideWaitState();
                    }
                }));
        // Events 43521 and 35 both close this screen. Each subscription is passed to
        // addDisposable.
        addDisposable(EventBus.getInstance().observe(43521, Object.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object obj) {
                        finish();
                    }
                }));
        addDisposable(EventBus.getInstance().observe(35, Object.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object obj) {
                        finish();
                    }
                }));

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_format_tfcard_back:
                finish();
                break;
            case R.id.btn_start_format_sdcard:
                // Checks run in this order: no card (status -1), a format in progress (overlay
                // visible), then the post-result cooldown. Each shows its own toast and leaves
                // without opening the dialog.
                if (app.getSdStatus() == -1) {
                    ToastUtils.showToastById(context, R.string.check_sdcard, 2000);
                    break;

                }
                /**
                 * 正在设置中
                 */
                if (waitLayout.getVisibility() == View.VISIBLE) {
                    ToastUtils.showToastById(context, R.string.formating_sdcard_not_control, 2000);
                    break;
                }
                if (cooldownTimer != null) {
                    ToastUtils.showToastById(context, R.string.control_sdcard_most, 2 * 1000);
                    break;
                }
                // formatDialog is null only until initFormatView has run in onCreate.
                if (formatDialog != null) {
                    formatDialog.show();
                }
                break;
        }
    }
}
