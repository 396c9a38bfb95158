/*
 * Turns the camera's parking monitor on or off through two radio-style icons, using state 1 for on
 * and 2 for off. selectState refuses a choice that changes nothing or a missing SD card (status
 * -1). Otherwise it marks the new icon, shows the wait overlay and sends the parking_monitor
 * command. The reply comes as an event with id 82. On success, pendingState becomes currentState
 * and the app's parking flag is updated; on failure the icons go back to currentState; either way
 * the overlay hides.
 */
package com.zalvenix.wificam;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvenix.tf023.R;
import com.zalvenix.wificam.bus.EventBus;
import com.zalvenix.wificam.utils.StatusBarUtil;
import com.zalvenix.wificam.utils.ToastUtils;

/**
 * 停车监控配置
 */

public class ParkingMonitorActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout backLayout;
    private ImageView openIcon;
    private ImageView closeIcon;
    private LinearLayout waitLayout;
    private TextView waitText;
    private AnimationDrawable waitAnimation;
    /**
     * The confirmed state, 1 for on and 2 for off. It is loaded from app.isParkingMode(), so after
     * onCreate it is always 1 or 2.
     */
    private int currentState;
    /**
     * The state that was sent but not yet confirmed. Only the reply handler reads it.
     */
    private int pendingState;

    /**
     * An SD card is required. For example, with status -1 a tap on open shows the check_sdcard
     * toast and sends nothing.
     */
    private void selectState(int state) {
        if (currentState == state) {
            return;
        }
        if (app.getSdStatus() == -1) {
            ToastUtils.showToastById(context, R.string.check_sdcard, 2000);
            return;
        }
        showWaitState();
        pendingState = state;
        // The icons switch before the camera answers; a failed reply repaints them from
        // currentState.
        updateStateIcons(state);

        switch (state) {
            case 1:
                app.sendCommand("parking_monitor", "on");
                break;
            case 2:
                app.sendCommand("parking_monitor", "off");
                break;
            default:
                break;
        }
    }

    /**
     * Any value other than 1 or 2 leaves both icons as they are.
     */
    private void updateStateIcons(int state) {
        switch (state) {
            case 1:
                openIcon.setBackgroundResource(R.mipmap.xuanzhang_d);
                closeIcon.setBackgroundResource(R.mipmap.xuanzhang_u);
                break;
            case 2:
                openIcon.setBackgroundResource(R.mipmap.xuanzhang_u);
                closeIcon.setBackgroundResource(R.mipmap.xuanzhang_d);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parking_monitor);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.wifi_activity_color));
        pageName = "parking_monitor_activity";
        initBase();
        bindListeners();
        initUi();
    }


    private void initBase() {
        backLayout = (LinearLayout) findViewById(R.id.btn_parking_monitor_back);
        openIcon = (ImageView) findViewById(R.id.btn_parking_monitor_open);
        closeIcon = (ImageView) findViewById(R.id.btn_parking_monitor_close);
        waitLayout = (LinearLayout) findViewById(R.id.wait_set_parking_monitor);
        waitText = (TextView) findViewById(R.id.tx_wait_setting);
        waitAnimation = (AnimationDrawable) waitText.getBackground();
    }

    private void bindListeners() {
        backLayout.setOnClickListener(this);
        openIcon.setOnClickListener(this);
        closeIcon.setOnClickListener(this);
    }

    private void initUi() {
        loadState();
        waitText.setText(R.string.wait_setting);
    }

    /**
     * The app's boolean maps directly onto the two states, so no unknown state can arise here.
     */
    private void loadState() {
        if (app.isParkingMode()) {
            currentState = 1;
        } else {
            currentState = 2;
        }

        updateStateIcons(currentState);
    }

    private void showWaitState() {
        waitLayout.setVisibility(View.VISIBLE);
        waitAnimation.start();
    }

    private void hideWaitState() {
        waitAnimation.stop();
        waitLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onInit() {
        addDisposable(EventBus.getInstance().observe(82, Object.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object obj) {
                        // The payload must be an Integer. A negative value means the setting
                        // failed.
                        int response = (int) obj;
                        if (response < 0) {
                            ToastUtils.showToastById(context, R.string.set_fail, 2000);
                            updateStateIcons(currentState);
                        } else {
                            ToastUtils.showToastById(context, R.string.set_sucess, 2000);
                            currentState = pendingState;
                            // Stores the confirmed state in the app so that loadState shows it
                            // next time.
                            switch (currentState) {
                                case 1:
                                    app.setParkingMode(true);
                                    break;
                                case 2:
                                    app.setParkingMode(false);
                                    break;
                                default:
                                    break;
                            }

                        }
                        hideWaitState();
                    }
                }));
        // Events 43521 and 35 both finish the screen.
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
        // Open maps to state 1 and close maps to state 2.
        switch (v.getId()) {
            case R.id.btn_parking_monitor_back:
                finish();
                break;
            case R.id.btn_parking_monitor_open:
                selectState(1);
                break;
            case R.id.btn_parking_monitor_close:
                selectState(2);
                break;
        }
    }
}
