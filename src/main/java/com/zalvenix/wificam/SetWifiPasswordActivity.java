/*
 * Changes the camera's Wi-Fi password through the app object and the event bus. onInit subscribes
 * to four bus events, each handled on the main thread. Event 19 fills both password fields with
 * the received string. Event 18 reports the outcome of a sent change: success stores the password
 * in the app and in preferences, notifies the app and schedules a reboot one second later. Events
 * 43521 and 35 close the screen. savePassword validates the input, shows a waiting overlay whose
 * visibility also marks a change in progress, and sends the config; the overlay stays up until
 * event 18 arrives.
 */
package com.zalvenix.wificam;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import androidx.appcompat.widget.SwitchCompat;
import android.text.Editable;
import android.text.Selection;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvenix.tf023.R;
import com.zalvenix.wificam.bus.EventBus;
import com.zalvenix.wificam.utils.PrefsUtils;
import com.zalvenix.wificam.utils.StatusBarUtil;
import com.zalvenix.wificam.utils.ToastUtils;

import java.util.Timer;
import java.util.TimerTask;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

public class SetWifiPasswordActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout goBackButton;
    private LinearLayout saveButton;
    private EditText password1Edit;
    private EditText password2Edit;
    private SwitchCompat lookPasswordSwitch;

    private LinearLayout waitLayout;
    private TextView waitText;
    private AnimationDrawable waitAnimation;
    /**
     * Holds the pending reboot timer, if any, so cancelTimer can stop it before a new one is
     * scheduled.
     */
    private Timer timer;

    @Override
    protected void onInit() {
        // 收到密码后填入两个输入框
        addDisposable(EventBus.getInstance()
                .observe(19, String.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String data) {
                        // Both fields get the same value, so the match check in savePassword
                        // passes unless the user edits one; the cursor is then moved to the end of
                        // each field.
                        password1Edit.setText(data);
                        password2Edit.setText(data);
                        Editable ea1 = password1Edit.getText();
                        Selection.setSelection(ea1, ea1.length());
                        Editable ea2 = password2Edit.getText();
                        Selection.setSelection(ea2, ea2.length());
                    }
                })
        );

        // 设置密码回调
        addDisposable(EventBus.getInstance()
                .observe(18, Object.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object data) {
                        // The payload is cast to Integer; a negative value is failure, zero or
                        // more is success.
                        int res = (Integer) data;
                        if (res < 0) {
                            // set password failed
                            ToastUtils.showToastById(context, R.string.changing_password_fail, 2000);
                        } else {
                            ToastUtils.showToastById(context, R.string.changing_password_success, 2000);
                            // Stored in memory and under the "wifi_password" preference key, the
                            // same key StartActivity's loadPrefs reads on the next launch.
                            app.setDvrPassword(password1Edit.getText().toString());
                            PrefsUtils.saveString(app, "wifi_password", password1Edit.getText().toString());
                            app.onWifiPasswordChanged();

                            scheduleReboot();
                        }
                        // Hidden on both outcomes, which also releases the in-progress guard in
                        // savePassword.
                        hideWaiting();
                    }
                })
        );

        addDisposable(EventBus.getInstance()
                .observe(43521, Object.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object data) {
                        // Closes the screen on this event; any open overlay goes with it.
                        finish();
                    }
                })
        );

        addDisposable(EventBus.getInstance()
                .observe(35, Object.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object data) {
                        finish();
                    }
                })
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_wifi_password);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.wifi_activity_color));
        pageName = "change_wifi_password_activity";
        initBase();
        bindListeners();
        setupViews();
    }

    private void initBase() {
        goBackButton = (LinearLayout) findViewById(R.id.btn_set_wifi_goback);
        saveButton = (LinearLayout) findViewById(R.id.btn_save_wifi_password);
        password1Edit = (EditText) findViewById(R.id.tx_wifi_password1);
        password2Edit = (EditText) findViewById(R.id.tx_wifi_password2);
        lookPasswordSwitch = (SwitchCompat) findViewById(R.id.btn_look_password_switchCompat);
        waitLayout = (LinearLayout) findViewById(R.id.wait_set_password);
        waitText = (TextView) findViewById(R.id.tx_wait_setting);
        // The background of the waiting text must be an AnimationDrawable, or this cast throws
        // ClassCastException.
        waitAnimation = (AnimationDrawable) waitText.getBackground();
    }

    private void bindListeners() {
        goBackButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
    }

    private void setupViews() {
        waitText.setText(R.string.changing_wifi_password);

        // Set before the listener is attached, so setPasswordVisible is not called here.
        lookPasswordSwitch.setChecked(false);
        lookPasswordSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setPasswordVisible(isChecked);
            }
        });
        // Asks the app for the current Wi-Fi info each time the screen is set up.
        reloadWifi();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_set_wifi_goback:
                finish();
                break;
            case R.id.btn_save_wifi_password:
                savePassword();
                break;
        }
    }

    private void reloadWifi() {
        app.requestWifiInfo();
    }

    private void savePassword() {
        // -1 表示SD卡不可用
        if (app.getSdStatus() == -1) {
            ToastUtils.showToastById(context, R.string.check_sdcard, 2000);
            return;
        }
        if (!password1Edit.getText().toString().equals(password2Edit.getText().toString())) {
            ToastUtils.showToastById(context, R.string.two_password_defferent, 1000);
            return;
        }
        if (password1Edit.getText().toString().equals("")) {
            ToastUtils.showToastById(context, R.string.password_not_null, 1000);
            return;
        }
        // Counts characters, so "abc123" is refused and "12345678" is accepted.
        if (password1Edit.getText().toString().length() < 8) {
            ToastUtils.showToastById(context, R.string.password_8_num, 1000);
            return;
        }

        // A visible overlay means a change is still pending, so a second tap shows a toast instead
        // of sending again.
        if (waitLayout.getVisibility() == View.VISIBLE) {
            ToastUtils.showToastById(context, R.string.changing_password, 2000);
            return;
        }

        // The overlay is shown before the config is sent; only the event 18 handler hides it.
        showWaiting();
        // One field a line, as the device's own reply (event 19) lists them.
        app.sendWifiConfig("AP_PASSWD=" + password1Edit.getText().toString() + "\nAP_PUBLIC=no");
    }

    /**
     * HideReturnsTransformationMethod shows the text plainly and PasswordTransformationMethod
     * masks it; both branches then put each cursor back at the end of its field.
     */
    private void setPasswordVisible(boolean visible) {
        if (visible) {
            password1Edit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            password2Edit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

            Editable ea1 = password1Edit.getText();
            Selection.setSelection(ea1, ea1.length());
            Editable ea2 = password2Edit.getText();
            Selection.setSelection(ea2, ea2.length());
        } else {
            password1Edit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            password2Edit.setTransformationMethod(PasswordTransformationMethod.getInstance());

            Editable ea1 = password1Edit.getText();
            Selection.setSelection(ea1, ea1.length());
            Editable ea2 = password2Edit.getText();
            Selection.setSelection(ea2, ea2.length());
        }
    }

    private void showWaiting() {
        // 关闭软键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Any view's window token in this window would do; password1Edit is used.
        imm.hideSoftInputFromWindow(password1Edit.getWindowToken(), 0);
        // 弹出等待动画
        waitLayout.setVisibility(View.VISIBLE);
        waitAnimation.start();
    }

    private void hideWaiting() {
        waitAnimation.stop();
        waitLayout.setVisibility(View.GONE);
    }

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void scheduleReboot() {
        // Ensures only one reboot is pending if success arrives more than once.
        cancelTimer();
        // Kept in a final local so the task cancels its own Timer even if the field is later
        // replaced or cleared.
        final Timer rebootTimer = new Timer();
        timer = rebootTimer;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread, not the UI thread, one second after success; then
                // ends that thread.
                app.reboot();
                rebootTimer.cancel();
            }
        }, 1000);
    }
}
