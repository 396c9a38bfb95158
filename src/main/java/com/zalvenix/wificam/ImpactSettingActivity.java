/*
 * Sets the camera's impact (event) sensitivity to off, low or high, shown as three radio-style
 * icons. Levels are ints: 1 is off, 2 low, 3 high, and 0 stands for an unrecognised stored value.
 * selectLevel marks the new choice at once, shows the wait overlay, starts a 3-second cooldown and
 * sends the matching command. The reply, an event with id 48, either commits pendingLevel into
 * currentLevel and the app's cached setting, or repaints the old level. currentLevel, pendingLevel
 * and cooldownTimer are the state shared between the click path and the reply path.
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

import java.util.Timer;
import java.util.TimerTask;

/**
 * 碰撞灵敏度设置
 */

public class ImpactSettingActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout backLayout;
    private ImageView lowerIcon;
    private ImageView higherIcon;
    private ImageView closeIcon;
    private LinearLayout waitLayout;
    private TextView waitText;
    private AnimationDrawable waitAnimation;
    /**
     * The level the camera last confirmed, or the level loaded from the app at start. selectLevel
     * compares against it to skip clicks that change nothing.
     */
    private int currentLevel;
    /**
     * The level that was sent but not yet confirmed. It is copied into currentLevel only on a
     * successful reply.
     */
    private int pendingLevel;

    /**
     * Non-null for 3 seconds after each sent command. It is volatile because the timer thread
     * clears it while clicks read it on the main thread.
     */
    private volatile Timer cooldownTimer;

    /**
     * Clicking the level already in force does nothing. A click within 3 seconds of the previous
     * command is refused with a toast before any state changes.
     */
    private void selectLevel(int level) {
        if (currentLevel == level) {
            return;
        }
        if (cooldownTimer != null) {
            ToastUtils.showToastById(context, R.string.wait_most, 2 * 1000);
            return;
        }
        showWaitState();
        startCooldown();
        pendingLevel = level;
        // The icons switch before the reply arrives; a failed reply restores them from
        // currentLevel.
        updateLevelIcons(level);

        switch (level) {
            case 1:
                app.sendCommand("event_sensitivity", "off");
                break;
            case 2:
                app.sendCommand("event_sensitivity", "low");
                break;
            case 3:
                app.sendCommand("event_sensitivity", "high");
                break;
            // onClick passes only 1, 2 or 3, so the buttons never reach this branch.
            default:
                break;
        }
    }

    /**
     * For levels 1 to 3, exactly one icon gets xuanzhang_d and the other two get xuanzhang_u.
     * Level 0, or any other value, sets all three to xuanzhang_u.
     */
    private void updateLevelIcons(int level) {
        switch (level) {
            case 1:
                lowerIcon.setBackgroundResource(R.mipmap.xuanzhang_u);
                higherIcon.setBackgroundResource(R.mipmap.xuanzhang_u);
                closeIcon.setBackgroundResource(R.mipmap.xuanzhang_d);
                break;
            case 2:
                lowerIcon.setBackgroundResource(R.mipmap.xuanzhang_d);
                higherIcon.setBackgroundResource(R.mipmap.xuanzhang_u);
                closeIcon.setBackgroundResource(R.mipmap.xuanzhang_u);
                break;
            case 3:
                lowerIcon.setBackgroundResource(R.mipmap.xuanzhang_u);
                higherIcon.setBackgroundResource(R.mipmap.xuanzhang_d);
                closeIcon.setBackgroundResource(R.mipmap.xuanzhang_u);
                break;
            default:
                lowerIcon.setBackgroundResource(R.mipmap.xuanzhang_u);
                higherIcon.setBackgroundResource(R.mipmap.xuanzhang_u);
                closeIcon.setBackgroundResource(R.mipmap.xuanzhang_u);
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_impact_setting);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.wifi_activity_color));
        pageName = "impact_setting_activity";
        initBase();
        bindListeners();

        initUi();
    }


    private void initBase() {

        backLayout = (LinearLayout) findViewById(R.id.btn_impact_back);
        lowerIcon = (ImageView) findViewById(R.id.btn_impact_lower);
        higherIcon = (ImageView) findViewById(R.id.btn_impact_height);
        closeIcon = (ImageView) findViewById(R.id.btn_impact_close);
        waitLayout = (LinearLayout) findViewById(R.id.wait_set_impact);
        waitText = (TextView) findViewById(R.id.tx_wait_setting);
        waitAnimation = (AnimationDrawable) waitText.getBackground();
    }

    private void bindListeners() {
        backLayout.setOnClickListener(this);
        lowerIcon.setOnClickListener(this);
        higherIcon.setOnClickListener(this);
        closeIcon.setOnClickListener(this);
    }

    private void initUi() {
        loadLevel();
        waitText.setText(R.string.wait_setting);
    }

    /**
     * Maps the app's stored string to a level: "off" gives 1, "low" 2 and "high" 3. Null or any
     * other string gives 0, which shows no icon chosen and lets every button send a command.
     */
    private void loadLevel() {
        String impactSensitivity = app.getEventSensitivity();
        if ("low".equals(impactSensitivity)) {
            currentLevel = 2;
        } else if ("high".equals(impactSensitivity)) {
            currentLevel = 3;
        } else if ("off".equals(impactSensitivity)) {
            currentLevel = 1;
        } else {
            currentLevel = 0;
        }

        updateLevelIcons(currentLevel);
    }

    private void showWaitState() {
        waitLayout.setVisibility(View.VISIBLE);
        waitAnimation.start();
    }

    private void hideWaitState() {
        waitAnimation.stop();
        waitLayout.setVisibility(View.GONE);
    }

    private void cancelCooldown() {
        if (cooldownTimer != null) {
            cooldownTimer.cancel();
            cooldownTimer = null;
        }
    }

    /**
     * The cooldown starts when the command is sent, not when the reply comes. For example, a
     * command at t=0s blocks further choices until t=3s, even if the reply arrived at t=1s.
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
        addDisposable(EventBus.getInstance().observe(48, Object.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object obj) {
                        // The payload must be an Integer. A negative value means the setting
                        // failed.
                        int response = (int) obj;
                        if (response < 0) {
                            ToastUtils.showToastById(context, R.string.set_fail, 2000);
                            updateLevelIcons(currentLevel);
                        } else {
                            ToastUtils.showToastById(context, R.string.set_sucess, 2000);
                            currentLevel = pendingLevel;
                            // Writes the confirmed level back to the app as the same string
                            // loadLevel reads, so the screen shows it when reopened.
                            switch (currentLevel) {
                                case 1:
                                    app.setEventSensitivity("off");
                                    break;
                                case 2:
                                    app.setEventSensitivity("low");
                                    break;
                                case 3:
                                    app.setEventSensitivity("high");
                                    break;
                                default:
                                    break;
                            }

                        }
                        // The overlay hides after either outcome. The cooldown is not touched here
                        // and runs out on its own.
                        hideWaitState();
                    }
                }));
        // Events 43521 and 35 both close the screen.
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
        // Button ids map to levels as follows: lower gives 2, height gives 3 and close gives 1.
        switch (v.getId()) {
            case R.id.btn_impact_back:
                finish();
                break;
            case R.id.btn_impact_lower:
                selectLevel(2);
                break;
            case R.id.btn_impact_height:
                selectLevel(3);
                break;
            case R.id.btn_impact_close:
                selectLevel(1);
                break;
        }
    }
}
