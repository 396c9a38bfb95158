/*
 * Lets the user pick one of two camera video resolutions, sends the choice to the device through
 * app.sendCommand, and saves it locally only after bus event 40 reports success. currentQuality
 * holds the confirmed code and pendingQuality the one awaiting a reply. The buttons show the
 * pending choice at once and revert to currentQuality on a negative reply. A three-second Timer
 * kept in waitTimer makes selectQuality reject new requests while it runs, and the wait overlay is
 * hidden only by the reply handler. Bus events 43521 and 35 close the screen.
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

public class VideoQualityActivity extends BaseActivity implements View.OnClickListener{
    private ImageView lowerButton;
    private LinearLayout backButton;
    private ImageView higherButton;
    /**
     * Only codes 1 and 2 are ever sent or saved; 0 means the saved resolution string matched
     * neither, which leaves both buttons unselected.
     */
    private int currentQuality; //0 is no selected, 1 is 1280x720 30P, 2 is 1920x1080 30P
    /**
     * Set just before the command goes out, and copied into currentQuality only when event 40
     * carries a non-negative result.
     */
    private int pendingQuality;
    private LinearLayout waitLayout;
    private TextView waitText;
    private AnimationDrawable waitAnimation;
    /**
     * volatile because the TimerTask clears it on the timer's own thread while click handling
     * reads it on the main thread.
     */
    private volatile Timer waitTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_quality);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.wifi_activity_color));
        pageName="video_quality_activity";
        // Views must be looked up before listeners are bound and before initState paints the
        // buttons; any other order would use null fields.
        initBase();
        bindListeners();
        initState();
    }

    private void initBase() {
        backButton = (LinearLayout) findViewById(R.id.btn_video_quality_back);
        lowerButton = (ImageView) findViewById(R.id.btn_video_quality_lower);
        higherButton = (ImageView) findViewById(R.id.btn_video_quality_heigh);
        waitLayout = (LinearLayout) findViewById(R.id.wait_set_video_quality);
        waitText = (TextView) findViewById(R.id.tx_wait_setting);
        // The cast requires the wait text's background to be an AnimationDrawable; any other
        // background throws ClassCastException here.
        waitAnimation = (AnimationDrawable) waitText.getBackground();
    }

    private void bindListeners() {
        backButton.setOnClickListener(this);
        lowerButton.setOnClickListener(this);
        higherButton.setOnClickListener(this);
    }

    private void initState() {
        loadSavedQuality();
        waitText.setText(R.string.wait_setting);
    }

    /**
     * Maps the saved string back to a code by exact match, e.g. "1920x1080 30P 16:9" gives 2,
     * while null or any other text gives 0, since equals is called on the literal.
     */
    private void loadSavedQuality() {
        String quality = app.getVideoResolution();
        if ("1280x720 30P 16:9".equals(quality)) {
            currentQuality=1;
        } else if ("1920x1080 30P 16:9".equals(quality)) {
            currentQuality=2;
        }else {
            currentQuality=0;
        }
        updateButtons(currentQuality);
    }

    /**
     * Guards run in order: re-picking the confirmed code does nothing, an SD status of -1 shows a
     * check-card toast, and a live waitTimer shows a wait toast. Example: with currentQuality 1,
     * tapping the higher button arms the timer, marks 2 pending, highlights the higher button and
     * sends the 1080p string.
     */
    private void selectQuality(int quality) {
        if (currentQuality == quality) {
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
        // The timer is armed before the command is sent, so any tap in the next three seconds
        // stops at the waitTimer check.
        startWaitTimer();
        pendingQuality = quality;
        updateButtons(quality);
        switch (quality) {
            case 1:  app.sendCommand("video_resolution", "1280x720 30P 16:9");
                break;
            case 2:  app.sendCommand("video_resolution", "1920x1080 30P 16:9");
            default:
                break;
        }
    }

    /**
     * The _d image marks the selected button and _u an unselected one; any code other than 1 or 2
     * clears both.
     */
    private void updateButtons(int quality){
        switch (quality) {
            case 1:  lowerButton.setBackgroundResource(R.mipmap.xuanzhang_d);
                     higherButton.setBackgroundResource(R.mipmap.xuanzhang_u);
                     break;
            case 2:  higherButton.setBackgroundResource(R.mipmap.xuanzhang_d);
                     lowerButton.setBackgroundResource(R.mipmap.xuanzhang_u);
                break;
            default: lowerButton.setBackgroundResource(R.mipmap.xuanzhang_u);
                     higherButton.setBackgroundResource(R.mipmap.xuanzhang_u);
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
        // Kept in a final local so the task can compare it with the field later, even after the
        // field has moved on to a newer timer.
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
        // Event 40 carries the device's reply as an Integer, and the handler runs on the main
        // thread because it touches views.
        addDisposable(EventBus.getInstance().observe(40, Object.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) {
                        // A negative reply repaints the buttons from the unchanged currentQuality,
                        // undoing the pending highlight.
                        if (((Integer) o) < 0) {
                            ToastUtils.showToastById(context,R.string.set_fail,2000);
                            updateButtons(currentQuality);
                        } else {
                            ToastUtils.showToastById(context,R.string.set_sucess,2000);
                            // Example: pending 2 with reply 0 makes 2 current and saves "1920x1080
                            // 30P 16:9", so loadSavedQuality shows it next time.
                            currentQuality = pendingQuality;
                            switch (currentQuality) {
                                case 1: app.setVideoResolution("1280x720 30P 16:9");
                                    break;
                                case 2:app.setVideoResolution("1920x1080 30P 16:9");
                                default:
                                    break;
                            }
                        }
                    // The overlay is hidden on both outcomes; waitTimer is left alone and keeps
                    // blocking taps until its three seconds end.
                    hideWaiting();}
                }));
        // Events 43521 and 35 both finish this screen with no further checks.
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
        // The lower button asks for code 1 and the higher button for code 2.
        switch (v.getId()) {
            case R.id.btn_video_quality_back:    finish(); // 返回按钮
                break;
            case R.id.btn_video_quality_lower:   selectQuality(1);
                break;
            case R.id.btn_video_quality_heigh:   selectQuality(2);
                break;
            default:
                break;
        }
    }
}
