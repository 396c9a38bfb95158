/*
 * Lets the user pick a clip length of 1, 3 or 5 minutes, sends it to the device as a clip_duration
 * command, and saves it locally only once bus event 41 reports success. currentDuration holds the
 * confirmed code and pendingDuration the one in flight. Button images follow the pending code at
 * once and fall back to currentDuration on a negative reply. Each request arms a three-second
 * Timer in waitTimer, during which further taps are rejected, while the wait overlay is hidden
 * only by the reply handler. Bus events 43521 and 35 finish the screen.
 */
package com.zalvenix.wificam;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvenix.tf023.R;
import com.zalvenix.wificam.bus.EventBus;
import com.zalvenix.wificam.utils.ToastUtils;
import com.zalvenix.wificam.utils.StatusBarUtil;

import java.util.Timer;
import java.util.TimerTask;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

public class VideoTimeSettingActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout backButton;
    private ImageView button1Min;
    private ImageView button3Min;
    private ImageView button5Min;
    /**
     * Code 0 means the saved string matched none of the three lengths, so no button is
     * highlighted.
     */
    private int currentDuration; // 1 is 1min; 2 is 3min; 3 is 5min
    /**
     * Holds the code just sent; it becomes currentDuration only when event 41 carries a
     * non-negative reply.
     */
    private int pendingDuration;
    private LinearLayout waitLayout;
    private TextView waitText;
    private AnimationDrawable waitAnimation;
    /**
     * volatile because the TimerTask clears it on the timer's thread while click handling reads it
     * on the main thread.
     */
    private volatile Timer waitTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_time_setting);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.wifi_activity_color));
        pageName="video_time_setting_activity";
        initBase();
        // Views are found first, then listeners bound, then the saved state painted; reversing
        // this would touch null fields.
        bindListeners();
        initState();
    }

    private void initBase() {
        backButton = (LinearLayout) findViewById(R.id.btn_video_time_setting_back);
        button1Min = (ImageView) findViewById(R.id.btn_video_time_setting_1);
        button3Min = (ImageView) findViewById(R.id.btn_video_time_setting_3);
        button5Min = (ImageView) findViewById(R.id.btn_video_time_setting_5);
        waitLayout = (LinearLayout) findViewById(R.id.wait_set_video_time);
        waitText = (TextView) findViewById(R.id.tx_wait_setting);
        // The cast requires the wait text's background to be an AnimationDrawable, or a
        // ClassCastException is thrown here.
        waitAnimation = (AnimationDrawable) waitText.getBackground();
    }

    private void bindListeners() {
        backButton.setOnClickListener(this);
        button1Min.setOnClickListener(this);
        button3Min.setOnClickListener(this);
        button5Min.setOnClickListener(this);
    }

    private void initState() {
        loadSavedDuration();
        waitText.setText(R.string.wait_setting);
    }

    /**
     * The strings "1min", "3min" and "5min" must match those passed to setClipDuration. Otherwise
     * the saved choice would show as no selection.
     */
    private void loadSavedDuration() {
        // Example: a saved "3min" yields code 2; null yields 0, because equals is called on each
        // literal rather than on duration.
        String duration = app.getClipDuration();
        if ("1min".equals(duration)) {
            currentDuration =1;
        } else if ("3min".equals(duration)) {
            currentDuration =2;
        }else if ("5min".equals(duration)) {
            currentDuration =3;
        }else {
            currentDuration =0;
        }
        updateButtons(currentDuration);
    }

    /**
     * Guards run in order: re-picking the confirmed code does nothing, an SD status of -1 shows a
     * check-card toast, and a pending waitTimer shows a wait toast. Example: with currentDuration
     * 1, tapping the five-minute button marks 3 pending, highlights button5Min and sends "5min".
     */
    private void selectDuration(int duration) {
        if (currentDuration == duration) {
            return;
        }
        if ((app.getSdStatus() == -1)) {
            ToastUtils.showToastById(context,R.string.check_sdcard,2000);
            return;
        }
        if (waitTimer!=null) {
            ToastUtils.showToastById(context,R.string.wait_most,2000);
            return;
        }
        showWaiting();
        // Arming the timer before sending means any tap in the next three seconds stops at the
        // waitTimer check.
        startWaitTimer();
        pendingDuration = duration;
        updateButtons(duration);
        switch (duration) {
            case 1: app.sendCommand("clip_duration", "1min");
                break;
            case 2: app.sendCommand("clip_duration", "3min");
                break;
            case 3: app.sendCommand("clip_duration", "5min");
                break;
            default:
                break;
        }
    }

    /**
     * For codes 1 to 3 exactly one button gets the _d image and the other two _u; any other code
     * sets all three to _u.
     */
    private void updateButtons(int duration) {
        switch (duration) {
            case 1:  button1Min.setBackgroundResource(R.mipmap.xuanzhang_d);
                button3Min.setBackgroundResource(R.mipmap.xuanzhang_u);
                button5Min.setBackgroundResource(R.mipmap.xuanzhang_u);
                break;
            case 2:  button1Min.setBackgroundResource(R.mipmap.xuanzhang_u);
                button3Min.setBackgroundResource(R.mipmap.xuanzhang_d);
                button5Min.setBackgroundResource(R.mipmap.xuanzhang_u);
                break;
            case 3: button1Min.setBackgroundResource(R.mipmap.xuanzhang_u);
                button3Min.setBackgroundResource(R.mipmap.xuanzhang_u);
                button5Min.setBackgroundResource(R.mipmap.xuanzhang_d);
                break;
            default:  button1Min.setBackgroundResource(R.mipmap.xuanzhang_u);
                button3Min.setBackgroundResource(R.mipmap.xuanzhang_u);
                button5Min.setBackgroundResource(R.mipmap.xuanzhang_u);
                break;
        }
    }

    private void showWaiting() {
        waitLayout.setVisibility(View.VISIBLE);
        waitAnimation.start();
    }

    private void hideWaiting() {
        waitAnimation.stop();
        waitLayout.setVisibility(View.GONE);
    }

    private void cancelWaitTimer() {
        // The null check makes this a no-op when no timer is pending.
        if (waitTimer!=null) {
            waitTimer.cancel();
            waitTimer=null;
        }
    }

    // While the timer is pending, further requests are rejected
    private void startWaitTimer() {
        cancelWaitTimer();
        // Held in a final local so the task can tell whether the field still points at it before
        // clearing it.
        final Timer timer = new Timer();
        waitTimer = timer;
        waitTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Ends the timer's thread; a newer timer in the field is left alone
                timer.cancel();
                if (waitTimer == timer) {
                    waitTimer=null;
                }
            }
        }, 3000);
    }
    @Override
    protected void onInit() {
        // Event 41 carries the device's reply as an Integer, handled on the main thread since it
        // updates views and toasts.
        addDisposable(EventBus.getInstance().observe(41, Object.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) {
                        // A negative reply repaints from the unchanged currentDuration, undoing
                        // the highlight set in selectDuration.
                        if (((Integer) o) < 0) {
                            ToastUtils.showToastById(context,R.string.set_fail,2000);
                            updateButtons(currentDuration);
                        } else {
                            ToastUtils.showToastById(context,R.string.set_sucess,2000);
                            // Example: pending 3 with reply 0 makes 3 current and saves "5min",
                            // which loadSavedDuration maps back to 3.
                            currentDuration = pendingDuration;
                            switch (currentDuration) {
                                case 1: app.setClipDuration("1min");
                                    break;
                                case 2: app.setClipDuration("3min");
                                    break;
                                case 3: app.setClipDuration("5min");
                                default:
                                    break;
                            }
                        }
                    // The overlay is hidden whatever the reply; waitTimer is not cancelled, so
                    // taps stay blocked until its three seconds end.
                    hideWaiting();
                    }
                }));
        // Events 43521 and 35 both finish this screen without any check.
        addDisposable(EventBus.getInstance().observe(43521, Object.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) {
                        finish();
                    }
                }));
        addDisposable(EventBus.getInstance().observe(35, Object.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) {
                            finish();
                    }
                }));
    }

    @Override
    public void onClick(View v) {
        // Buttons map to codes, not minutes: the one-minute button sends 1, the three-minute
        // button 2 and the five-minute button 3.
        switch (v.getId()) {
            case R.id.btn_video_time_setting_back:
                finish(); // 返回按钮
                break;
            case R.id.btn_video_time_setting_1:
                selectDuration(1);
                break;

            case R.id.btn_video_time_setting_3:
                selectDuration(2);
                break;
            case R.id.btn_video_time_setting_5:
                selectDuration(3);
                break;
            default:
                break;
        }
    }
}
