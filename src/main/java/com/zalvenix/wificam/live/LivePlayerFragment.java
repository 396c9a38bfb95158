/*
 * Runs the live camera preview screen: it plays the camera's RTSP stream in a VideoViewer,
 * overlays status icons for recording, microphone and event recording, and offers a draggable
 * two-column grid of four actions (event record, photo, mic toggle, DVR photos). The lifecycle
 * callbacks set the resumed flag and stop playback. Playback only ever starts through
 * startLiveDelay, whose timer posts a message to the handler, which then calls startLive. Event
 * bus subscriptions refresh icons and show toasts as the app object reports state changes. Several
 * Timer fields double as busy flags: while loadControlTimer, photoWaitTimer or waitMostTimer is
 * non-null, the matching actions are refused with a toast.
 */
package com.zalvenix.wificam.live;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvenix.tf023.R;
import com.zalvenix.wificam.DeviceSettingActivity;
import com.zalvenix.wificam.DvrPhotosActivity;
import com.zalvenix.wificam.config.AppConfig;
import com.zalvenix.wificam.entity.FunctionEntity;
import com.zalvenix.wificam.bus.EventBus;
import com.zalvenix.wificam.listener.ItemClickListener;
import com.zalvenix.wificam.utils.DisplayHelper;
import com.zalvenix.wificam.utils.ToastUtils;
import com.zalvenix.wificam.widget.TipsDialog;
import com.zalvenix.wificam.widget.VideoViewer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

public class LivePlayerFragment extends BaseFragment implements View.OnClickListener, ItemClickListener {

    /**
     * initFunctions overwrites these four labels with resource strings before it builds the
     * function entries; onItemClick then identifies an action by comparing an entry's title with
     * these fields.
     */
    private static String labelEvent = "紧急录像";
    private static String labelPhoto = "拍照";
    private static String labelMic = "录音";
    private static String labelDvr = "录像仪相册";

    /**
     * Bound to the looper of the thread that constructs the fragment, so work that timer threads
     * send here runs on that thread. Each message is checked against both what and arg1. The empty
     * messages sent by the timers carry arg1 0, so they only match the first switch. The arg1
     * codes are the ones the logs name as VideoViewer messages.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // 43777 comes from startLiveDelay and 43778 from scheduleRefresh.
            switch (msg.what) {
                case 43777:
                    Log.i("LivePlayerFragment","handleMessage: HANDLER_MSG_DELAY_LIVE");
                    startLive();
                    break;
                case 43778:
                    refreshIcons();
                    break;
                default:
                    break;
            }

            switch (msg.arg1) {
                case 1007:
                    Log.i("LivePlayerFragment","handleMessage: MSG_VIDEOVIEWER_BUFFERING");
                    // Only the two end values change the spinner: arg2 0 shows it and arg2 100
                    // hides it; any value in between leaves it as it is.
                    if(msg.arg2 == 0) {
                        progressLive.setVisibility(View.VISIBLE);
                    }
                    if(msg.arg2 == 100) {
                        progressLive.setVisibility(View.GONE);
                    }
                    break;
                case 1003:
                    Log.i("LivePlayerFragment","handleMessage: MSG_VIDEOVIEWER_START");
                    break;

                // When the stream stops while the screen is still active, the player is released
                // and a new start is queued 3000 ms later, so a dropped stream keeps retrying.
                // When the screen is not active, onPause or onHiddenChanged has already stopped
                // playback.
                case 1001:
                    Log.i("LivePlayerFragment","handleMessage: MSG_VIDEOVIEWER_STOP");
                    if (resumed) {
                        stopLive();
                        startLiveDelay(3000);
                    }
                    break;
            }
        }
    };

    private LinearLayout btnGoBack;
    private LinearLayout btnDevSetting;
    /**
     * Every timer here is one-shot. The cancel helpers null the field after cancelling, so a null
     * field means nothing is pending.
     */
    private Timer loadControlTimer, refreshTimer;
    private Timer liveDelayTimer;
    private Timer waitMostTimer;

    /**
     * The list order is the grid order, and dragging changes it. refreshIcons reads indices 0 to
     * 3, so the list must hold at least four entries.
     */
    private List<FunctionEntity> functions = new ArrayList<>();

    /**
     * Set true in onResume and when the fragment is shown, false in onPause and when it is hidden.
     * startLive and the stop-retry path do nothing while it is false.
     */
    private boolean resumed;
    /**
     * Built once when the fragment is constructed, so a later change to AppConfig.cameraIp does
     * not reach this URL.
     */
    private String liveUrl = "rtsp://" + AppConfig.cameraIp + "/live";

    private RecyclerView recyclerView;
    private FunctionAdapter adapter;
    private DisplayHelper displayHelper;
    private boolean portrait;

    private AnimationDrawable waitAnim;
    private LinearLayout waitPhotoLayout;
    private TextView waitPhotoText;
    private VideoViewer videoViewer;
    private RelativeLayout titleLayout;
    private Timer photoWaitTimer;
    private TipsDialog dialog;
    /**
     * Set by showDvrPhotosDialog. Only mode 1 opens the DVR photos screen on confirm; modes 2 to 4
     * only show a message and close.
     */
    private int dialogMode = 0;
    private ImageView ivRecord, ivMic, imgSignal, ivEvent;
    private Animation flickerAnim;
    private ProgressBar progressLive;

    /**
     * Cancels any earlier wait first, so only one photo wait timer is ever pending.
     */
    private void startPhotoWaitTimer() {
        cancelPhotoWait();
        photoWaitTimer = new Timer();
        photoWaitTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer only ends itself and clears the field. A non-null photoWaitTimer acts
                // as a busy flag that blocks a second photo for 1000 ms.
                cancelPhotoWait();
            }
        }, 1000);
    }

    /**
     * The checks run in priority order: auto recording first, then the card-error status -2, then
     * the no-card status -1. For example, with auto recording on and status -1 the message is the
     * eventing one, not the no-card one.
     */
    private void showDvrPhotosDialog() {
        if (app.isAutoRecording()) {
            dialogMode = 2;
            dialog.setMessage(getString(R.string.eventing));
        } else if (app.getSdStatus() == -2) {
            dialogMode = 3;
            dialog.setMessage(getString(R.string.card_error_no_event));
        } else if (app.getSdStatus() == -1) {
            dialogMode = 4;
            dialog.setMessage(getString(R.string.no_card_no_event));
        } else {
            dialogMode = 1;
            dialog.setMessage(getString(R.string.see_event_stop_rec));
        }
        dialog.show();
    }

    private void showWaitPhoto() {
        waitPhotoLayout.setVisibility(View.VISIBLE);
        waitAnim.start();
    }

    private void hideWaitPhoto() {
        waitAnim.stop();
        waitPhotoLayout.setVisibility(View.GONE);
    }

    /**
     * Must run after findViews, since it reads the view fields. Giving the handler to the viewer
     * lets the viewer's buffering, start and stop messages reach handleMessage.
     */
    private void bindListeners() {
        btnGoBack.setOnClickListener(this);
        btnDevSetting.setOnClickListener(this);
        videoViewer.setHandler(handler);
    }

    /**
     * The dialog's show and dismiss listeners use displayHelper, so it is created before
     * initDialog.
     */
    private void initHelpers() {
        displayHelper = DisplayHelper.getInstance(context);
        setPortrait(true);
        initDialog(context);
    }

    /**
     * Each subscription goes through addDisposable and switches to the main thread, so its
     * callback can touch views. Only events 37 and 38 read their payload; the others use the event
     * only as a trigger.
     */
    private void subscribeEvents() {

        addDisposable(EventBus.getInstance().observe(25, Boolean.class)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean value) {
                // Restarts playback after 1000 ms; any start still pending is replaced.
                startLiveDelay(1000);
            }
        }));

        addDisposable(EventBus.getInstance().observe(20, Boolean.class)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean value) {
                refreshRecordIcon();
                // Besides updating the record indicator, this blocks the action buttons for 1000
                // ms.
                startLoadControl(1000);
            }
        }));

        addDisposable(EventBus.getInstance().observe(24, Boolean.class)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean value) {
                refreshRecordIcon();
            }
        }));

        addDisposable(EventBus.getInstance().observe(22, Boolean.class)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean value) {
                refreshEventIcon();
            }
        }));

        addDisposable(EventBus.getInstance().observe(23, Boolean.class)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean value) {
                refreshEventIcon();
            }
        }));

        addDisposable(EventBus.getInstance().observe(7, Boolean.class)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean value) {
                refreshMicIcon();
            }
        }));

        addDisposable(EventBus.getInstance().observe(37, Object.class)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object value) {
                // value is cast to int, so this event must carry an Integer. A negative value
                // means the photo failed; zero or more means it succeeded.
                if ((int) value < 0) {
                    ToastUtils.showToast(context, getString(R.string.taking_photo_fail), 1000);
                } else {
                    ToastUtils.showToast(context, getString(R.string.taking_photo_sucess), 1000);
                }
                // The wait overlay is hidden on both success and failure.
                hideWaitPhoto();
            }
        }));

        addDisposable(EventBus.getInstance().observe(38, Boolean.class)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean value) {
                // true shows the mic-on toast and false the mic-off toast. The icons are then
                // redrawn from app.isMicEnabled(), not from this value.
                if (value) {
                    ToastUtils.showToast(context, getString(R.string.open_mic_phone), 1000);
                } else {
                    ToastUtils.showToast(context, getString(R.string.close_mic_phone), 1000);
                }
                refreshMicIcon();
            }
        }));
    }

    /**
     * The blink repeats by restarting itself in onAnimationEnd for as long as app.isRecording() is
     * true. Once recording stops, the next end hides the icon, so the blink ends within one cycle.
     */
    private void initFlicker() {
        flickerAnim = AnimationUtils.loadAnimation(context, R.anim.flicker);
        flickerAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (app.isRecording()) {
                    System.gc();
                    ivRecord.startAnimation(animation);
                } else {
                    ivRecord.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * The icon refreshes need flickerAnim, so initFlicker must run first. At this point
     * refreshMicIcon's updateMicFunction finds an empty list and a null adapter and changes
     * nothing. The labels are set before the entries are built so that entry titles and label
     * fields hold the same strings.
     */
    private void initFunctions() {
        refreshRecordIcon();
        refreshMicIcon();
        refreshEventIcon();
        labelEvent = getString(R.string.event_record);
        labelPhoto = getString(R.string.photo_graph);
        labelMic = getString(R.string.microphone);
        labelDvr = getString(R.string.dvr_photos);

        FunctionEntity function1 = new FunctionEntity(R.drawable.btn_function_1, R.mipmap.jingjiluxiang_, labelEvent);
        functions.add(function1);
        FunctionEntity function2 = new FunctionEntity(R.drawable.btn_function_2, R.mipmap.paizhao_, labelPhoto);
        functions.add(function2);
        FunctionEntity function3;
        // The mic entry's icon is chosen from the current mic state. updateMicFunction later keeps
        // it in step.
        if (app.isMicEnabled()) {
            function3 = new FunctionEntity(R.drawable.btn_function_3, R.mipmap.luying_, labelMic);
        } else {
            function3 = new FunctionEntity(R.drawable.btn_function_3, R.mipmap.luying2_, labelMic);
        }
        functions.add(function3);
        FunctionEntity function4 = new FunctionEntity(R.drawable.btn_function_4, R.mipmap.luxiangyixiangce_, labelDvr);
        functions.add(function4);
    }

    /**
     * Items are arranged two per row, so the four actions form a 2x2 grid. A long press starts a
     * drag, and no swipe is handled.
     */
    private void initRecycler() {
        recyclerView.setLayoutManager(new GridLayoutManager(context, 2));
        adapter = new FunctionAdapter();
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(this);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        ItemTouchHelper itemDrag = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // drag in all four directions, no swipe
                return makeMovementFlags(15, 0);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                             RecyclerView.ViewHolder target) {
                // Swaps the two entries in the data list as the dragged item passes another. For
                // example, dragging the event entry at 0 over the photo entry at 1 leaves [photo,
                // event, mic, dvr].
                Collections.swap(functions, viewHolder.getAdapterPosition(), target.getAdapterPosition());
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

            }

            @Override
            public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
                super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
                // Each step of a drag asks for a refresh, but scheduleRefresh keeps only the last
                // request, so refreshIcons runs once, 150 ms after the drag settles.
                adapter.notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                scheduleRefresh();
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return true;
            }
        });
        itemDrag.attachToRecyclerView(recyclerView);
    }

    /**
     * Backgrounds are reassigned by position, so they stay with the grid slots while the icon and
     * title move with their entry. After the swap of 0 and 1, the event entry at position 1 gets
     * the btn_function_2 background.
     */
    private void refreshIcons() {
        functions.get(0).setImgBackground(R.drawable.btn_function_1);
        functions.get(1).setImgBackground(R.drawable.btn_function_2);
        functions.get(2).setImgBackground(R.drawable.btn_function_3);
        functions.get(3).setImgBackground(R.drawable.btn_function_4);

        adapter.notifyDataSetChanged();
    }

    /**
     * Finds the mic entry by its title rather than its index, because dragging can move it. The
     * adapter check is needed because initFunctions calls this before initRecycler creates the
     * adapter.
     */
    private void updateMicFunction() {
        for (FunctionEntity function : functions) {
            if (!function.getTvStr().equals(labelMic)) {
                continue;
            }

            if (app.isMicEnabled()) {
                function.setImgIcon(R.mipmap.luying_);
            } else {
                function.setImgIcon(R.mipmap.luying2_);
            }
            break;
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The view is made visible at once and play is called 100 ms later. The stream is requested
     * with a value of 200 and the "udp" transport.
     */
    private void startLive() {
        if (!resumed) {
            return;
        }
        Log.i("LivePlayerFragment","startLive: "+liveUrl);
        videoViewer.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A pause or hide within these 100 ms stops the start here as well.
                if (resumed) {
                    videoViewer.play(liveUrl, 200, "udp");
                }
            }
        }, 100);
    }

    /**
     * The null check covers calls made before findViews has run.
     */
    private void stopLive() {
        if (videoViewer != null) {
            videoViewer.release();
            videoViewer.setVisibility(View.GONE);
        }
    }

    /**
     * The guards run in order: no card (-1), card error (-2), control lockout, a photo taken less
     * than 1000 ms ago, and a capture still in progress. The taking-photo flag is set before the
     * capture starts, so a second tap made during the capture is refused. Event 37 later reports
     * the result and hides the overlay.
     */
    private void onPhotoClick() {
        int cardState = app.getSdStatus();
        if (cardState == -1) {
            ToastUtils.showToast(context, getString(R.string.check_sdcard), 2000);
            return;
        }
        if (cardState == -2) {
            ToastUtils.showToast(context, getString(R.string.sd_error), 2000);
            return;
        }
        if (loadControlTimer != null) {
            ToastUtils.showToast(context, getString(R.string.load_control), 1000);
            return;
        }
        if (photoWaitTimer != null) {
            ToastUtils.showToast(context, getString(R.string.taking_wait), 1000);
            return;
        }
        if (app.isTakingPhoto()) {
            ToastUtils.showToast(context, getString(R.string.taking_wait), 1000);
            return;
        }
        showWaitPhoto();
        app.setTakingPhoto(true);
        app.prepareTakePhoto();
        startPhotoWaitTimer();
        app.startCapture();
    }

    /**
     * Mic toggles are limited to one per 3000 ms by waitMostTimer. The new state arrives through
     * event 38, which shows the toast and redraws the icons.
     */
    private void onMicClick() {
        if (loadControlTimer != null) {
            ToastUtils.showToast(context, getString(R.string.load_control), 1000);
            return;
        }
        if (waitMostTimer != null) {
            ToastUtils.showToast(context, getString(R.string.wait_most), 1000);
            return;
        }
        startWaitMostTimer();
        app.toggleMic();
    }

    private void onDvrPhotosClick() {
        if (loadControlTimer != null) {
            ToastUtils.showToast(context, getString(R.string.load_control), 1000);
            return;
        }
        showDvrPhotosDialog();
    }

    /**
     * The card checks match onPhotoClick. When auto recording is already on, the tap does nothing
     * and shows no message.
     */
    private void onEventRecordClick() {
        int cardState = app.getSdStatus();
        if (cardState == -1) {
            ToastUtils.showToast(context, getString(R.string.check_sdcard), 2000);
            return;
        }
        if (cardState == -2) {
            ToastUtils.showToast(context, getString(R.string.sd_error), 2000);
            return;
        }
        if (loadControlTimer != null) {
            ToastUtils.showToast(context, getString(R.string.load_control), 1000);
            return;
        }
        if (!app.isAutoRecording()) {
            app.startEventRecord();
        }
    }

    /**
     * Nulling the field after cancelling matters because other code treats a non-null timer as
     * pending.
     */
    private void cancelLiveDelay() {
        if (liveDelayTimer != null) {
            liveDelayTimer.cancel();
            liveDelayTimer = null;
        }
    }

    private void cancelWaitMost() {
        if (waitMostTimer != null) {
            waitMostTimer.cancel();
            waitMostTimer = null;
        }
    }

    /**
     * Clears itself after 3000 ms, which ends the mic lockout.
     */
    private void startWaitMostTimer() {
        cancelWaitMost();
        waitMostTimer = new Timer();
        waitMostTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                cancelWaitMost();
            }
        }, 3000);
    }

    private void cancelLoadControl() {
        if (loadControlTimer != null) {
            loadControlTimer.cancel();
            loadControlTimer = null;
        }
    }

    private void cancelRefresh() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    /**
     * Debounces: each call cancels the previous timer, so only the last call within 150 ms sends
     * 43778. The handler then runs refreshIcons.
     */
    private void scheduleRefresh() {
        cancelRefresh();
        refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(43778);
            }
        }, 150);
    }

    private void cancelPhotoWait() {
        if (photoWaitTimer != null) {
            photoWaitTimer.cancel();
            photoWaitTimer = null;
        }
    }

    /**
     * The dialog is shared by every DVR photos prompt and its message is set before each show.
     * displayHelper is disabled while the dialog is visible and enabled again on dismiss, whether
     * the dialog closed by confirm or by cancel.
     */
    private void initDialog(Context context) {
        dialog = new TipsDialog(context, "");
        dialog.setListener(new TipsDialog.TipsListener() {
            @Override
            public void onConfirm() {
                switch (dialogMode) {
                    case 1:
                        Intent toDvrPhotos = new Intent(context, DvrPhotosActivity.class);
                        // onActivityResult checks request code 10 when this screen returns.
                        startActivityForResult(toDvrPhotos, 10);
                        break;
                    default:
                        break;
                }
                dialog.dismiss();
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                displayHelper.setEnabled(true);
            }
        });

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                displayHelper.setEnabled(false);
            }
        });
    }

    /**
     * The layout must give tv_wait_photo_graph an AnimationDrawable background; otherwise the cast
     * to waitAnim fails.
     */
    private void findViews(View rootView) {
        btnGoBack = (LinearLayout) rootView.findViewById(R.id.btn_live_goback);
        btnDevSetting = (LinearLayout) rootView.findViewById(R.id.btn_dev_setting);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recy_view_live);
        imgSignal = (ImageView) rootView.findViewById(R.id.img_xixian);
        ivRecord = (ImageView) rootView.findViewById(R.id.iv_lu);
        ivMic = (ImageView) rootView.findViewById(R.id.iv_luyin);
        ivEvent = (ImageView) rootView.findViewById(R.id.iv_jinjiluxiang);
        titleLayout = (RelativeLayout) rootView.findViewById(R.id.my_live_title);
        waitPhotoLayout = (LinearLayout) rootView.findViewById(R.id.wait_photo_graph);
        waitPhotoText = (TextView) rootView.findViewById(R.id.tv_wait_photo_graph);
        waitAnim = (AnimationDrawable) waitPhotoText.getBackground();
        videoViewer = (VideoViewer) rootView.findViewById(R.id.vLive);
        progressLive = (ProgressBar) rootView.findViewById(R.id.wait_live_play_anim);
    }

    /**
     * Shows the spinner at once and replaces any pending start. For example, a 1000 ms call from
     * onResume followed 500 ms later by event 25's 1000 ms call gives a single start at about 1500
     * ms.
     */
    private void startLiveDelay(int time) {
        progressLive.setVisibility(View.VISIBLE);
        cancelLiveDelay();
        liveDelayTimer = new Timer();
        liveDelayTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(43777);
            }
        }, time);
    }

    /**
     * While loadControlTimer is non-null, the photo, mic, event and record actions refuse to run
     * and show the load_control toast. The timer ends itself and clears the field after the given
     * time.
     */
    private void startLoadControl(int time) {
        cancelLoadControl();
        loadControlTimer = new Timer();
        loadControlTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                cancelLoadControl();
            }
        }, time);
    }

    /**
     * Posts event 43528 with false on every change. Portrait clears the fullscreen flag and shows
     * the grid, signal icon and title. Landscape sets the flag and hides all three, which leaves
     * only the video.
     */
    private void applyOrientation(boolean isPortrait) {
        Log.e("LivePlayerFragment", "portrait = " + isPortrait);
        setPortrait(isPortrait);
        EventBus.getInstance().post(43528, false);
        if (isPortrait) {
            WindowManager.LayoutParams attr = getActivity().getWindow().getAttributes();
            attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN); //显示状态栏
            getActivity().getWindow().setAttributes(attr);
            recyclerView.setVisibility(View.VISIBLE);
            imgSignal.setVisibility(View.VISIBLE);
            titleLayout.setVisibility(View.VISIBLE);
        } else {
            WindowManager.LayoutParams attr = getActivity().getWindow().getAttributes(); //横屏
            attr.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN; //隐藏状态栏
            getActivity().getWindow().setAttributes(attr);
            recyclerView.setVisibility(View.GONE);
            imgSignal.setVisibility(View.GONE);
            titleLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The init order matters: views first, then listeners, helpers, subscriptions, the blink
     * animation, the function list, and finally the grid that displays that list.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        Log.i("LivePlayerFragment","onCreateView: ");
        View rootView = inflater.inflate(R.layout.fragment_live_player, container, false);
        findViews(rootView);
        bindListeners();
        initHelpers();
        subscribeEvents();
        initFlicker();
        initFunctions();
        initRecycler();
        // On the app's first load the actions are locked for 4000 ms. Clearing the flag keeps
        // later view creations from locking again.
        if (app.isFirstLoad()) {
            startLoadControl(4000);
            app.setFirstLoad(false);
        }
        return rootView;
    }

    /**
     * When the DVR photos screen returns and no recording is running, the actions are locked for
     * 5000 ms.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10) {
            if (!app.isRecording()) {
                Log.i("LivePlayerFragment","onActivityResult: ");
                startLoadControl(5000);
            }
        }
    }

    /**
     * The action is chosen by title, not position, because dragging reorders the list. A title
     * that matches no label does nothing.
     */
    @Override
    public void onItemClick(View view, int position) {
        Log.i("LivePlayerFragment","onItemClick: "+position);
        String tvStr = functions.get(position).getTvStr();
        if (labelEvent.equals(tvStr)) {
            onEventRecordClick();
        } else if (labelPhoto.equals(tvStr)) {
            onPhotoClick();
        } else if (labelMic.equals(tvStr)) {
            onMicClick();
        } else if (labelDvr.equals(tvStr)) {
            onDvrPhotosClick();
        }
    }

    /**
     * Hiding stops playback like onPause does, but displayHelper stays attached while the top
     * activity is the local video player or photo browser. Showing reattaches it and restarts
     * playback after 1000 ms.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.i("LivePlayerFragment", "onHiddenChanged aaa: "+hidden);
        if (hidden) {
            resumed = false;
            if (!app.getTopActivityName().equals("local_video_player_activity") && !app.getTopActivityName().equals("local_photo_browser_activity")) {
                displayHelper.detach();
            }
            cancelLiveDelay();
            stopLive();
        } else {
            resumed = true;
            displayHelper.attach(getActivity());
            startLiveDelay(1000);
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {

    }

    /**
     * Attaches only while visible; onHiddenChanged attaches it when a hidden fragment is shown.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.i("LivePlayerFragment","onStart: ");
        if (!isHidden()) {
            displayHelper.attach(getActivity());
        }
    }

    /**
     * Starting the blink here also restarts its self-repeating loop in initFlicker.
     */
    public void refreshRecordIcon() {
        if (app.isRecording()) {
            ivRecord.setVisibility(View.VISIBLE);
            ivRecord.startAnimation(flickerAnim);
        } else {
            ivRecord.setVisibility(View.GONE);
        }
    }

    public void refreshMicIcon() {
        if (app.isMicEnabled()) {
            ivMic.setBackgroundResource(R.mipmap.xiaoluying_d);
        } else {
            ivMic.setBackgroundResource(R.mipmap.xiaoluying_u);
        }
        updateMicFunction();
    }

    public void refreshEventIcon() {
        if (app.isAutoRecording()) {
            ivEvent.setVisibility(View.VISIBLE);
        } else {
            ivEvent.setVisibility(View.GONE);
        }
    }

    /**
     * Only acts while in landscape, and asks for sensor portrait. onConfigurationChanged calls it
     * when the dialog is open.
     */
    public void restoreScreen() {
        if (displayHelper != null && !isPortrait()) {
            displayHelper.requestOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    public boolean isPortrait() {
        return portrait;
    }

    public void setPortrait(boolean portrait) {
        this.portrait = portrait;
    }

    /**
     * When live video is ready, playback starts after 1000 ms. Otherwise, if nothing is recording
     * and the card status is 0, recording is prepared and started and the spinner is shown. In any
     * other case nothing starts here.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.i("LivePlayerFragment","onResume: "+app.isLiveReady());
        resumed = true;
        if (app.isLiveReady()) {
            Log.i("LivePlayerFragment","onResume: startDelayLiveTimer(1000)");
            startLiveDelay(1000);
        } else if (!app.isRecording() && app.getSdStatus() == 0) {
            progressLive.setVisibility(View.VISIBLE);
            Log.i("LivePlayerFragment","onResume: startRecord");
            app.prepareRecord();
            app.startRecord();
        }
    }

    /**
     * Cancelling the pending start before releasing the player stops a queued timer from
     * restarting playback after the pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.i("LivePlayerFragment","onPause: ");
        resumed = false;
        cancelLiveDelay();
        stopLive();
    }

    /**
     * Back finishes the host activity; settings opens the device settings screen on top of it.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_live_goback: {
                getActivity().finish();
            }
            break;
            case R.id.btn_dev_setting: {
                Intent intent = new Intent(context, DeviceSettingActivity.class);
                startActivity(intent);
            }
            break;
        }
    }

    /**
     * Only portrait and landscape are applied; any other orientation value changes nothing. With
     * the dialog open, turning to landscape is followed by a request back to portrait.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        System.gc();
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            applyOrientation(true);
        }

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            applyOrientation(false);
        }

        if (dialog.isShowing()) {
            restoreScreen();
        }
    }

    /**
     * Uses the same rule as onHiddenChanged: the helper stays attached while the local video
     * player or photo browser is on top.
     */
    @Override
    public void onStop() {
        super.onStop();
        Log.i("LivePlayerFragment","onStop: ");
        if (!app.getTopActivityName().equals("local_video_player_activity") && !app.getTopActivityName().equals("local_photo_browser_activity")) {
            displayHelper.detach();
        }
    }

    /**
     * Reads the outer functions list directly, so any change to that list must be followed by a
     * notify call.
     */
    private class FunctionAdapter extends RecyclerView.Adapter<FunctionAdapter.FunctionViewHolder> {

        private ItemClickListener itemListener;

        class FunctionViewHolder extends RecyclerView.ViewHolder {

            ImageView bgImage;
            ImageView iconImage;
            TextView titleText;

            public FunctionViewHolder(View itemView) {
                super(itemView);
                bgImage = (ImageView) itemView.findViewById(R.id.recy_img_background);
                iconImage = (ImageView) itemView.findViewById(R.id.recy_img_icon);
                titleText = (TextView) itemView.findViewById(R.id.recy_tv_title);
            }
        }

        @Override
        public int getItemCount() {
            return functions.size();
        }

        @Override
        public FunctionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return newViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(final FunctionViewHolder holder, int position) {
            bindItem(holder, position);
        }

        /**
         * A new click listener is set on each bind. It reads getLayoutPosition when the tap
         * happens, so a tap after a drag reaches the entry now shown in that slot. With no item
         * listener set, items are not clickable.
         */
        public void bindItem(final FunctionViewHolder holder, int position) {
            holder.bgImage.setBackgroundResource(functions.get(position).getImgBackground());
            holder.iconImage.setBackgroundResource(functions.get(position).getImgIcon());
            holder.titleText.setText(functions.get(position).getTvStr());
            if (itemListener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = holder.getLayoutPosition();
                        itemListener.onItemClick(holder.itemView, pos);
                    }
                });
            }
        }

        public void setOnItemClickListener(ItemClickListener itemClickListener) {
            itemListener = itemClickListener;
        }

        /**
         * Inflates recy_item_live with attachToRoot false, so the RecyclerView adds the item view
         * itself.
         */
        public FunctionViewHolder newViewHolder(ViewGroup parent, int viewType) {
            return new FunctionViewHolder(LayoutInflater.from(context).inflate(R.layout.recy_item_live, parent, false));
        }
    }
}
