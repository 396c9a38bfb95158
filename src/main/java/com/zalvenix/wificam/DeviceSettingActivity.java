/*
 * Device settings menu: each row id in ROWS opens the activity at the same index in SCREENS. The
 * page also closes itself on bus events 43521 and 35, both handled on the main thread.
 */
package com.zalvenix.wificam;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zalvenix.tf023.R;
import com.zalvenix.wificam.bus.EventBus;
import com.zalvenix.wificam.utils.StatusBarUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

/**
 * 设备设置: the menu of the device screens, opened from the live view. One row a screen.
 */
public class DeviceSettingActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Paired by index with SCREENS, so both arrays must keep the same length and order; a row past
     * the end of SCREENS would throw on tap.
     */
    private static final int[] ROWS = {R.id.btn_set_wifi_password, R.id.btn_device_info,
            R.id.btn_device_sd_space, R.id.btn_format_sdcard, R.id.btn_restore_factory,
            R.id.btn_impact_setting, R.id.btn_parking_monitor, R.id.btn_video_quality,
            R.id.btn_video_time_setting};
    private static final Class<?>[] SCREENS = {SetWifiPasswordActivity.class, DeviceInfoAcitivty.class,
            DeviceSDSpaceActivity.class, FormatSDCardActivity.class, RestoreFactoryActivity.class,
            ImpactSettingActivity.class, ParkingMonitorActivity.class, VideoQualityActivity.class,
            VideoTimeSettingActivity.class};

    /**
     * Both subscriptions go through addDisposable and switch to the main thread before finish().
     */
    @Override
    protected void onInit() {
        // 收到以下事件时关闭本页面
        addDisposable(EventBus.getInstance().observe(43521, Object.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object ev) {
                        finish();
                    }
                }));
        // Same handling as above for event 35: any payload closes the page.
        addDisposable(EventBus.getInstance().observe(35, Object.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object ev) {
                        finish();
                    }
                }));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_setting);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.wifi_activity_color));
        pageName = "device_setting_activity";
        findViewById(R.id.btn_device_setting_back).setOnClickListener(this);
        // Every id must exist in activity_device_setting, or findViewById returns null and setting
        // the listener throws.
        for (int row : ROWS) {
            findViewById(row).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Back doesn't return here; the loop below then finds no match, since the back id isn't in
        // ROWS.
        if (v.getId() == R.id.btn_device_setting_back) {
            finish();
        }
        // Linear search by index, e.g. tapping btn_format_sdcard matches i = 3 and starts
        // FormatSDCardActivity.
        for (int i = 0; i < ROWS.length; i++) {
            if (v.getId() == ROWS[i]) {
                startActivity(new Intent(this, SCREENS[i]));
            }
        }
    }
}
