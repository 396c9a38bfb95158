/*
 * Keeps the app-wide state of a connected dash camera and routes traffic between the screens and a
 * CameraManager link. onCreate builds the wake lock, the sound pool, the CameraManager (with this
 * object as its listener) and the Wi-Fi connector. Screens call the command methods, which forward
 * to CameraManager only when it exists. Replies come back through onEvent: state fields are
 * updated, results go out on EventBus, and work that touches file lists or screen callbacks is
 * moved onto mainHandler. Sounds are queued on one background thread and spaced out by a timer and
 * a wait on a shared lock.
 */
package com.zalvenix.wificam.application;

import android.app.Application;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.zalvenix.tf023.R;
import com.zalvenix.wificam.bus.EventBus;
import com.zalvenix.wificam.config.AppConfig;
import com.zalvenix.wificam.entity.AppInfo;
import com.zalvenix.wificam.entity.FwInfo;
import com.zalvenix.wificam.entity.PathEntity;
import com.zalvenix.wificam.listener.LoadCallback;
import com.zalvenix.wificam.listener.PlaybackListener;
import com.zalvenix.wificam.socket.CameraManager;
import com.zalvenix.wificam.socket.EventListener;
import com.zalvenix.wificam.utils.BitmapSaveUtil;
import com.zalvenix.wificam.utils.PrefsUtils;
import com.zalvenix.wificam.utils.StartupUtils;
import com.zalvenix.wificam.utils.TimeUtil;
import com.zalvenix.wificam.utils.ToastUtils;
import com.zalvenix.wificam.widget.WifiConnector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.xutils.x;
import org.json.JSONArray;
import org.json.JSONObject;

public class WificamApplication extends Application implements EventListener {
    /**
     * Static and single-threaded, so queued sounds run one after another. Each task holds this
     * thread inside playSoundThenWait until its delay passes, which keeps a later sound from
     * cutting into an earlier one.
     */
    private static final ExecutorService soundExecutor = Executors.newSingleThreadExecutor();
    /**
     * The camera-side lists are filled on the main thread by the listing runnables. Their getters
     * return these same objects, so screens see every later add, remove and clear.
     */
    private List<PathEntity> videoList = new ArrayList();
    private List<PathEntity> eventVideoList = new ArrayList();
    /**
     * Firmware entries keyed by model, filled through putFwInfo. The field stays null until the
     * first non-null put.
     */
    private Map<String, FwInfo> fwInfoMap;
    /**
     * A second model-keyed firmware map. putLocalFwInfo adds to it and setLocalFwInfos replaces it
     * whole; it is also null until one of them runs.
     */
    private Map<String, FwInfo> localFwInfos;
    private List<PathEntity> photoList = new ArrayList();
    /**
     * Phone-side lists, re-sorted by PathEntity's natural order on every add.
     */
    private List<PathEntity> localPhotoList = new ArrayList();
    private List<PathEntity> localVideoList = new ArrayList();
    private AppInfo appInfo;
    private String dvrPassword;
    private String deviceInfo;
    private String dvrSsid;
    private String modelName;
    private String firmwareVersion;
    /**
     * SD state from the fw info JSON and events 33 and 34. -1 and -2 pick the insert-card and
     * card-error sounds in handleFwInfoJson, event 34 stores 0, and event 33 turns 0 into -1.
     */
    private int sdStatus;
    private boolean recording;
    private boolean micEnabled;
    private boolean autoRecording;
    private boolean shooting;
    private boolean takingPhoto;
    private boolean parkingMode;
    private boolean keepScreenOn;
    private boolean hasNewAppVersion;
    private boolean mirrored;
    private boolean connected;
    private String videoResolution;
    private String clipDuration;
    private String eventSensitivity;
    private int fileCount;
    private boolean soundReady;
    private FwInfo fwInfo;
    private boolean overlayShown;
    private SoundPool soundPool;
    private boolean soundEnabled;
    /**
     * Sample IDs returned by soundPool.load in initSounds, which the play methods hand to
     * playSoundThenWait.
     */
    private int startRecordSound;
    private int stopRecordSound;
    private int openMicSound;
    private int closeMicSound;
    private int insertSdSound;
    private int cardSpeedSlowSound;
    private int sdCardErrorSound;
    private int formatSdSound;
    private int saveEventSound;
    private int upgradingSound;
    private int photoSound;
    /**
     * Created in initWakeLock and acquired or released only through setKeepScreenOn.
     */
    private PowerManager.WakeLock wakeLock;
    private CameraManager cameraManager;
    private String topActivityName;
    private String currentPage;
    private WifiConnector wifiConnector;
    private PlaybackListener uploadCallback;
    private LoadCallback videoCallback;
    private LoadCallback eventCallback;
    private LoadCallback photoCallback;
    /**
     * Set true on event 2 after resetStatus has run, and cleared by resetStatus and disconnect.
     * isFileListDisabled reads it.
     */
    private boolean dvrConnected = false;
    private boolean liveReady = false;
    private boolean fileListReady;
    /**
     * Repeating status poll. startPolling replaces any running poll timer, so at most one exists
     * at a time.
     */
    private Timer pollTimer;
    /**
     * Monitor that the sound thread waits on in awaitSignal and that the delay timer notifies
     * through signalWaiter.
     */
    private final Object soundLock = new Object();
    /**
     * One-shot timer that wakes the sound thread. scheduleTimeout cancels any earlier one before
     * creating the next.
     */
    private Timer delayTimer;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("WificamApplication", "onCreate: ");
        // setKeepScreenOn uses wakeLock without a null check, so the lock is created first, before
        // any screen can call that method.
        initWakeLock();
        initSounds();
        // The manager gets this object as its listener, so every camera reply enters through
        // onEvent.
        initCameraManager();
        wifiConnector = new WifiConnector(this);
        // Initialises the xUtils library with this application and turns its debug output off.
        x.Ext.init(this);
        x.Ext.setDebug(false);
        // Initialises the ZXing display settings with this application context.
        com.uuzuche.lib_zxing.activity.ZXingLibrary.initDisplayOpinion(this);
        StartupUtils.init();
    }

    /**
     * Created while the Application is being constructed, so it is bound to the main thread's
     * looper and every branch below runs on the main thread. A message whose listener is null is
     * dropped without effect.
     */
    Handler mainHandler = new Handler() {
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                // Codes 8, 9 and 10 are sent by the listing runnables once a page of entries has
                // been added to its list.
                case 8: {
                    if (videoCallback != null) {
                        videoCallback.onLoadComplete();
                    }
                    break;
                }
                case 9: {
                    if (eventCallback != null) {
                        eventCallback.onLoadComplete();
                    }
                    break;
                }
                case 10: {
                    if (photoCallback != null) {
                        photoCallback.onLoadComplete();
                    }
                    break;
                }
                // Codes 36, 51 and 768 to 772 all drive the one upload listener, and each does
                // nothing when no listener is set.
                case 36: {
                    if (uploadCallback != null) {
                        uploadCallback.onStop();
                    }
                    break;
                }
                // onEvent routes the delete result here instead of posting it directly, so
                // EventBus subscribers receive event 39 on the main thread.
                case 39: {
                    postEvent(39, message.obj);
                    break;
                }
                case 51: {
                    if (uploadCallback != null) {
                        uploadCallback.onFinish();
                    }
                    break;
                }
                // Codes 69 to 71 are queued ahead of the matching 8 to 10 when a listing page has
                // fewer than 10 entries, so onNoMoreData runs before onLoadComplete.
                case 69: {
                    if (videoCallback != null) {
                        videoCallback.onNoMoreData();
                    }
                    break;
                }
                case 70: {
                    if (eventCallback != null) {
                        eventCallback.onNoMoreData();
                    }
                    break;
                }
                case 71: {
                    if (photoCallback != null) {
                        photoCallback.onNoMoreData();
                    }
                    break;
                }
                case 768: {
                    if (uploadCallback != null) {
                        uploadCallback.onStart();
                    }
                    break;
                }
                // arg1 and arg2 are the values onEvent case 769 copied from the camera's progress
                // message.
                case 769: {
                    if (uploadCallback != null) {
                        uploadCallback.onProgress(message.arg1, message.arg2);
                    }
                    break;
                }
                case 770: {
                    if (uploadCallback != null) {
                        uploadCallback.onComplete();
                    }
                    break;
                }
                case 771: {
                    if (uploadCallback != null) {
                        uploadCallback.onError();
                    }
                    break;
                }
                case 772: {
                    if (uploadCallback != null) {
                        uploadCallback.onCancel();
                    }
                    break;
                }
                // arg1 holds the integer from onEvent case 13. A negative value shows the upload
                // error toast, with 2000 passed as its duration; zero or more calls
                // onUploadFinished.
                case 13: {
                    if (message.arg1 < 0) {
                        ToastUtils.showToast(getApplicationContext(), getString(R.string.upload_fw_error), 2000);
                    } else {
                        onUploadFinished();
                    }
                    break;
                }
            }
        }
    };

    /**
     * Reached on the main thread through message 13 after a non-negative result, and asks the
     * camera manager for an update.
     */
    public void onUploadFinished() {
        if (cameraManager != null) {
            cameraManager.requestUpdate();
        }
    }

    /**
     * Total and free space use the same querySpace call and differ only in the string passed.
     */
    public void queryTotalSpace() {
        if (cameraManager != null) {
            cameraManager.querySpace("total");
        }
    }

    public void queryFreeSpace() {
        if (cameraManager != null) {
            cameraManager.querySpace("free");
        }
    }

    private void initWakeLock() {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // SCREEN_BRIGHT_WAKE_LOCK keeps the screen on at full brightness while it is held.
        this.wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "MyTag");
    }

    private void initCameraManager() {
        // The null guard means a second call keeps the existing manager and its listener.
        if (this.cameraManager == null) {
            this.cameraManager = new CameraManager();
            this.cameraManager.setListener(this);
        }
    }

    public void startCapture() {
        if (this.cameraManager != null) {
            this.cameraManager.takePhoto();
        }
    }

    public void setSavePath() {
        if (this.cameraManager != null) {
            // Only this method adds the trailing slash; uploadFile builds its own remote path from
            // AppConfig.sdCardPath.
            this.cameraManager.setSavePath(AppConfig.sdCardPath + "/");
        }
    }

    /**
     * Called on the poll timer's thread every 5 seconds, as well as directly by screens.
     */
    public void pollCameraState() {
        if (this.cameraManager != null) {
            this.cameraManager.getStatus();
        }
    }

    public void resetUpload() {
        if (this.cameraManager != null) {
            this.cameraManager.finishPut();
        }
    }

    public void cancelPolling() {
        if (this.pollTimer != null) {
            // Timer.cancel stops future runs. A poll already running on the timer thread still
            // finishes.
            this.pollTimer.cancel();
            this.pollTimer = null;
        }
    }

    public void startPolling() {
        // Cancelling first keeps a second startPolling call from leaving two timers polling at
        // once. The first poll runs at once (delay 0) and then every 5000 ms on the timer's own
        // thread.
        this.cancelPolling();
        this.pollTimer = new Timer();
        this.pollTimer.schedule(new TimerTask() {
            public void run() {
                WificamApplication.this.pollCameraState();
            }
        }, 0L, 5000L);
    }

    private void initSounds() {
        // Allows up to 10 streams at once on STREAM_MUSIC.
        this.soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        // Each load returns the sample ID kept in the matching field, and priority 1 is passed for
        // every sample.
        this.startRecordSound = this.soundPool.load(this.getApplicationContext(), R.raw.start_record, 1);
        this.stopRecordSound = this.soundPool.load(this.getApplicationContext(), R.raw.stop_record, 1);
        this.openMicSound = this.soundPool.load(this.getApplicationContext(), R.raw.open_microphone, 1);
        this.closeMicSound = this.soundPool.load(this.getApplicationContext(), R.raw.close_microphone, 1);
        this.insertSdSound = this.soundPool.load(this.getApplicationContext(), R.raw.inser_sd_card, 1);
        this.cardSpeedSlowSound = this.soundPool.load(this.getApplicationContext(), R.raw.card_speed_slow, 1);
        this.sdCardErrorSound = this.soundPool.load(this.getApplicationContext(), R.raw.sd_card_error, 1);
        this.formatSdSound = this.soundPool.load(this.getApplicationContext(), R.raw.format_sd_card, 1);
        this.saveEventSound = this.soundPool.load(this.getApplicationContext(), R.raw.save_event_record, 1);
        this.upgradingSound = this.soundPool.load(this.getApplicationContext(), R.raw.is_upgrading, 1);
        this.photoSound = this.soundPool.load(this.getApplicationContext(), R.raw.photo, 1);
        // Sounds start disabled, so every play method except playPhotoSound does nothing until
        // setSoundEnabled(true) is called.
        this.setSoundEnabled(false);
    }

    private void cancelTimer() {
        if (this.delayTimer != null) {
            this.delayTimer.cancel();
            this.delayTimer = null;
        }
    }

    /**
     * Waits at most 5000 ms on soundLock; the delay timer ends the wait early through
     * signalWaiter. An interrupt is printed and the method returns, which frees the sound thread
     * for the next task.
     */
    private void awaitSignal() {
        try {
            synchronized (this.soundLock) {
                this.soundLock.wait(5000L);
            }
        } catch (InterruptedException interruptedException) {
            interruptedException.printStackTrace();
        }
    }

    // Blocks the sound thread until the timer signals or five seconds pass, so queued sounds don't overlap.
    private void playSoundThenWait(int soundId, int delayMs) {
        // The timer is armed before play, so its countdown starts with the sound. With delayMs
        // 2000 the thread is released about 2 s later, and the 5000 ms limit in awaitSignal
        // applies only if no signal arrives.
        this.scheduleTimeout(delayMs);
        this.soundPool.play(soundId, 1.0f, 1.0f, 0, 0, 1.0f);
        this.awaitSignal();
    }

    private void signalWaiter() {
        // notify wakes one waiting thread, and only the single sound executor thread waits on this
        // lock.
        synchronized (this.soundLock) {
            this.soundLock.notify();
        }
    }

    private void postEvent(int eventId, Object data) {
        // State changes reach the screens through this singleton bus as an integer event id plus a
        // payload.
        EventBus.getInstance().post(eventId, data);
    }

    private void scheduleTimeout(int delayMs) {
        // Cancelling the old timer first keeps an earlier delay from waking a later wait too soon.
        this.cancelTimer();
        this.delayTimer = new Timer();
        this.delayTimer.schedule(new TimerTask(){

            public void run() {
                // The field is cleared before notifying, so the next cancelTimer finds no finished
                // timer to cancel.
                WificamApplication.this.delayTimer = null;
                WificamApplication.this.signalWaiter();
            }
        }, delayMs);
    }

    /**
     * The raw JSON is stored as the device info before parsing, so it is kept even when parsing
     * fails. The model and firmware version are saved to prefs before the SD field is read, so a
     * missing SD field leaves the prefs updated but the in-memory fields unchanged.
     */
    private void handleFwInfoJson(String json) {
        this.setDeviceInfo(json);
        try {
            JSONObject json2 = new JSONObject(json);
            String model = json2.getString("model");
            PrefsUtils.saveString(this.getApplicationContext(), "fw_model", model);
            String fwVersion = json2.getString("fw_ver");
            PrefsUtils.saveString(this.getApplicationContext(), "fw_version", fwVersion);
            // The firmware the update check compares with, as StartActivity reads it from the prefs
            this.setFwInfo(new FwInfo(model, fwVersion, null));
            int sdState = json2.getInt("SD");
            this.setModelName(model);
            this.setFirmwareVersion(fwVersion);
            this.setSdStatus(sdState);
            // Only -1 and -2 play a sound. Any other SD value, including 0, is just stored.
            switch (sdState) {
                case -1: {
                    this.playInsertSdSound();
                    break;
                }
                case -2: {
                    this.playSdErrorSound();
                    break;
                }
            }

            // The key is looked for in the raw text first, so a reply without parking leaves
            // parkingMode as it was. Any nonzero value counts as on.
            if (json.contains("parking")) {
                if (json2.getInt("parking") == 0) {
                    this.setParkingMode(false);
                } else {
                    this.setParkingMode(true);
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Walks the param array, where each element carries one setting. An element is matched by
     * whether its JSON text contains a key, tested in the order mic, resolution, clip duration,
     * sensitivity, and only the first match is applied.
     */
    private void handleParamJson(String json) {
        JSONArray params = null;
        try {
            JSONObject json2 = new JSONObject(json);
            params = json2.getJSONArray("param");
            for (int i = 0; i < params.length(); ++i) {
                JSONObject jsonObj = params.getJSONObject(i);
                if (jsonObj.toString().contains("micphone")) {
                    String strMic = jsonObj.getString("micphone");
                    // Only the exact strings On and Off change the flag. Any other value leaves it
                    // unchanged, but event 7 is still posted with the current flag.
                    if ("On".equals(strMic)) {
                        this.setMicEnabled(true);
                    } else if ("Off".equals(strMic)) {
                        this.setMicEnabled(false);
                    }
                    this.postEvent(7, this.isMicEnabled()
                    );
                    continue;
                }
                if (jsonObj.toString().contains("video_resolution")) {
                    this.setVideoResolution(jsonObj.getString("video_resolution"));
                    continue;
                }
                if (jsonObj.toString().contains("clip_duration")) {
                    this.setClipDuration(jsonObj.getString("clip_duration"));
                    continue;
                }
                if (!jsonObj.toString().contains("event_sensitivity")) continue;
                this.setEventSensitivity(jsonObj.getString("event_sensitivity"));
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    private void handleVideoListing(final String json) {
        // Parsing and adding run on the main thread, where the lists' screens read them, and the
        // load message goes out only after every entry has been added.
        WificamApplication.this.mainHandler.post(new Runnable() {

            public void run() {
                try {
                    JSONObject json2 = new JSONObject(json);
                    JSONArray listing = json2.getJSONArray("listing");
                    // A page of fewer than 10 entries marks the end. For example, 7 entries queue
                    // 69 and then 8, while exactly 10 entries queue only 8, so the screen may ask
                    // for more. Both messages run after this runnable returns, in the order they
                    // were sent.
                    if (listing.length() < 10) {
                        WificamApplication.this.mainHandler.sendEmptyMessage(69);
                    }
                    for (int i = 0; i < listing.length(); ++i) {
                        JSONObject videoObj = listing.getJSONObject(i);
                        String filename = videoObj.getString("filename");
                        WificamApplication.this.addVideoFromListing(filename);
                    }
                    WificamApplication.this.mainHandler.sendEmptyMessage(8);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
        });
    }

    private void handleEventListing(final String json) {
        // Same flow as handleVideoListing for the event list: 70 for a short page and 9 after
        // adding.
        WificamApplication.this.mainHandler.post(new Runnable() {

            public void run() {
                try {
                    JSONObject json2 = new JSONObject(json);
                    JSONArray listing = json2.getJSONArray("listing");
                    if (listing.length() < 10) {
                        WificamApplication.this.mainHandler.sendEmptyMessage(70);
                    }
                    for (int i = 0; i < listing.length(); ++i) {
                        JSONObject eventObj = listing.getJSONObject(i);
                        String filename = eventObj.getString("filename");
                        WificamApplication.this.addEventFromListing(filename);
                    }
                    WificamApplication.this.mainHandler.sendEmptyMessage(9);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
        });
    }

    private void handlePhotoListing(final String json) {
        // Same flow for photos, with 71 for a short page and 10 after adding.
        WificamApplication.this.mainHandler.post(new Runnable() {

            public void run() {
                try {
                    JSONObject json2 = new JSONObject(json);
                    JSONArray listing = json2.getJSONArray("listing");
                    if (listing.length() < 10) {
                        WificamApplication.this.mainHandler.sendEmptyMessage(71);
                    }
                    for (int i = 0; i < listing.length(); ++i) {
                        JSONObject photoObj = listing.getJSONObject(i);
                        String filename = photoObj.getString("filename");
                        WificamApplication.this.addPhotoFromListing(filename);
                    }
                    WificamApplication.this.mainHandler.sendEmptyMessage(10);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
        });
    }

    /**
     * Takes the text after AP_PASSWD= up to the next newline, or to the end when it is the last
     * line. If the key is missing or the input is empty, an empty password is posted.
     */
    private void parseApPassword(String raw) {
        int idx = raw.indexOf("AP_PASSWD=");
        String passwd = "";
        if (!raw.isEmpty() && idx > -1) {
            // 10 is the length of AP_PASSWD=. For example, SSID=cam, then AP_PASSWD=abc123, then
            // CH=6 on separate lines gives abc123.
            String substr = raw.substring(idx + 10);
            passwd = substr.indexOf('\n') < 0 ? substr : substr.substring(0, substr.indexOf('\n'));
        }
        // Event 19 is posted whether or not a password was found.
        this.postEvent(19, passwd);
    }

    /**
     * Runs on the camera callback thread. Anything that touches a UI callback is passed through
     * mainHandler, and every other result is sent on through EventBus.
     */
    @Override
    public void onEvent(int event, Object value) {
        switch (event) {
            // On connect, the stored state is reset first, and then dvrConnected and soundReady are set.
            // The order matters, because resetStatus clears both flags. The clock is synced before
            // the state queries are sent.
            case 2: {
                this.resetStatus();
                this.setDvrConnected(true);
                this.setSoundReady(true);
                this.syncCameraClock();
                this.queryVideoMode();
                this.queryCameraMode();
                this.queryCameraState();
                break;
            }
            case 15: {
                // value must be non-null here and in every case that calls toString on it or casts
                // it; a null throws out of onEvent. The fields are set before event 15 is posted,
                // so subscribers can read them from the getters.
                this.handleFwInfoJson(value.toString());
                this.postEvent(15, true);
                break;
            }
            case 8: {
                this.handleVideoListing(value.toString());
                break;
            }
            case 9: {
                this.handleEventListing(value.toString());
                break;
            }
            case 10: {
                this.handlePhotoListing(value.toString());
                break;
            }
            case 20: {
                // Repeated start reports are ignored while recording is set, so the sound and
                // event 20 fire once per recording.
                if (!this.isRecording()) {
                    this.playStartRecordSound();
                    this.setRecording(true);
                    this.postEvent(20, true);
                }
                break;
            }
            case 24: {
                // A stop always plays the sound and also clears liveReady, so the live view waits
                // for a new 25.
                this.playStopRecordSound();
                this.setRecording(false);
                this.setLiveReady(false);
                this.postEvent(24, false);
                break;
            }
            case 22: {
                // The save-event sound plays only on the first 22 during a recording; event 22
                // itself is posted every time.
                if (this.isRecording() && !this.isAutoRecording()) {
                    this.playSaveEventSound();
                    this.setAutoRecording(true);
                }
                this.postEvent(22, true);
                break;
            }
            case 23: {
                this.setAutoRecording(false);
                this.postEvent(23, false);
                break;
            }
            case 37: {
                this.setTakingPhoto(false);
                this.postEvent(37, value);
                break;
            }
            case 80: {
                this.setShooting(false);
                this.postEvent(80, false);
                break;
            }
            case 81: {
                // Sets shooting and reports it on EventBus as 68, not 81.
                this.setShooting(true);
                this.postEvent(68, false);
                break;
            }
            case 72: {
                // value must be a numeric String; anything else throws ClassCastException or
                // NumberFormatException out of onEvent.
                this.setFileCount(Integer.valueOf((String)value).intValue());
                break;
            }
            case 73: {
                this.forgetCameraNetwork();
                break;
            }
            case 25: {
                // liveReady is set before event 25 goes out, so subscribers see it true.
                this.setLiveReady(true);
                this.postEvent(25, true);
                break;
            }
            case 26: {
                this.postEvent(26, value);
                break;
            }
            case 17: {
                this.postEvent(17, value);
                // The result is posted before the sound is queued. The camera lists are not
                // cleared here; onSdCardFormatted does that.
                this.playFormatSdSound();
                break;
            }
            case 41: {
                this.postEvent(41, value);
                break;
            }
            case 39: {
                // Sent through mainHandler so that EventBus delivers 39 on the main thread.
                Message msg = new Message();
                msg.what = 39;
                msg.obj = value;
                this.mainHandler.sendMessage(msg);
                break;
            }
            case 38: {
                // The reply's value is not read: the local flag is flipped, so it matches only if
                // toggleMic sent the opposite of the stored flag. The event and the sound then use
                // the new flag.
                this.setMicEnabled(!this.isMicEnabled());
                this.postEvent(38, this.isMicEnabled());
                if (this.isMicEnabled()) {
                    this.playMicOpenSound();
                    break;
                }
                this.playMicCloseSound();
                break;
            }
            case 27: {
                // Removal runs on the main thread, where the lists are filled and read. The value
                // is the path text that removeVideo matches against.
                final String removed = value.toString();
                this.mainHandler.post(new Runnable() {
                    public void run() {
                        WificamApplication.this.removeVideo(removed);
                    }
                });
                break;
            }
            case 28: {
                final String removed = value.toString();
                this.mainHandler.post(new Runnable() {
                    public void run() {
                        WificamApplication.this.removeEventVideo(removed);
                    }
                });
                break;
            }
            case 29: {
                final String removed = value.toString();
                this.mainHandler.post(new Runnable() {
                    public void run() {
                        WificamApplication.this.removePhoto(removed);
                    }
                });
                break;
            }
            case 14: {
                this.postEvent(14, value);
                break;
            }
            // The upgrading sound and forgetCameraNetwork come first. A negative value is then sent
            // to the UI as a transfer failure, and zero or more as upgrade started.
            case 51: {
                this.playUpgradingSound();
                this.forgetCameraNetwork();
                if ((Integer)value < 0) {
                    this.mainHandler.sendEmptyMessage(771);
                    break;
                }
                this.mainHandler.sendEmptyMessage(51);
                break;
            }
            case 7: {
                // The settings reply is parsed by handleParamJson; only the mic entry produces an
                // event.
                this.handleParamJson(value.toString());
                break;
            }
            case 48: {
                this.postEvent(48, value);
                break;
            }
            case 18: {
                this.postEvent(18, value);
                break;
            }
            case 3: {
                this.postEvent(3, value);
                break;
            }
            case 4: {
                this.postEvent(4, value);
                break;
            }
            case 19: {
                // The Wi-Fi info text goes to parseApPassword, which posts 19 itself with only the
                // password.
                this.parseApPassword(value.toString());
                break;
            }
            case 82: {
                this.postEvent(82, value);
                break;
            }
            // The insert-card sound always plays. Only a status of 0 is changed to -1, with a
            // forgetCameraNetwork first; any other status is left as it is.
            case 33: {
                this.playInsertSdSound();
                if (this.getSdStatus() != 0) break;
                this.forgetCameraNetwork();
                this.setSdStatus(-1);
                break;
            }
            case 34: {
                // Storing 0 lets the next event 33 mark the card as -1 again.
                this.setSdStatus(0);
                break;
            }
            case 35: {
                this.postEvent(35, value);
                this.forgetCameraNetwork();
                break;
            }
            case 768: {
                this.mainHandler.sendEmptyMessage(768);
                break;
            }
            case 36: {
                this.mainHandler.sendEmptyMessage(36);
                break;
            }
            case 40: {
                this.postEvent(40, value);
                break;
            }
            case 49: {
                this.postEvent(49, value);
                break;
            }
            case 50: {
                try {
                    // Sleeps 500 ms on the calling thread before the link is stopped and started
                    // again. An interrupt is printed and the reconnect still happens.
                    Thread.sleep(500);
                }
                catch (Exception e2) {
                    e2.printStackTrace();
                }
                this.reconnectCamera();
                break;
            }
            case 13: {
                Message msg = new Message();
                msg.what = 13;
                // The Integer value is unboxed into arg1, so a null value throws here.
                msg.arg1 = (Integer)value;
                this.mainHandler.sendMessage(msg);
                break;
            }
            case 83: {
                this.playCardSpeedSlowSound();
                break;
            }
            case 769: {
                // value must be a Message. Its arg1 and arg2 are copied into a new Message rather
                // than sending the received one again.
                Message msgs = (Message)value;
                Message msg = new Message();
                msg.what = 769;
                msg.arg1 = msgs.arg1;
                msg.arg2 = msgs.arg2;
                this.mainHandler.sendMessage(msg);
                break;
            }
            case 770: {
                this.mainHandler.sendEmptyMessage(770);
                break;
            }
            case 771: {
                this.mainHandler.sendEmptyMessage(771);
                break;
            }
            // forgetCameraNetwork runs before the UI is told the transfer is complete.
            case 772: {
                this.forgetCameraNetwork();
                this.mainHandler.sendEmptyMessage(772);
            }
        }
    }

    /**
     * Each overload picks the CameraManager call by parameter type; with no manager the command is
     * dropped.
     */
    public void sendCommand(String cmd, int param) {
        if (this.cameraManager != null) {
            this.cameraManager.sendCommandWithInt(cmd, param);
        }
    }

    public void sendCommand(String cmd, String param) {
        if (this.cameraManager != null) {
            this.cameraManager.sendCommandWithString(cmd, param);
        }
    }

    public void sendCommand(String cmd) {
        if (this.cameraManager != null) {
            this.cameraManager.sendCommand(cmd);
        }
    }

    public void sendRawCommand(String url) {
        if (this.cameraManager != null) {
            this.cameraManager.sendRawCommand(url);
        }
    }

    // The camera deletes the file at this path (e.g. /DRF/M_video/<name>) and answers with 39
    public void deleteRemoteFile(String path) {
        if (this.cameraManager != null) {
            this.cameraManager.deleteFile(path);
        }
    }

    private boolean listLoadFinished;
    private boolean listLoadFailed;

    // The camera files screen: the camera plays back while the phone lists its files
    public void enterFileList() {
        if (this.cameraManager != null) {
            this.cameraManager.setMode("playback");
        }
    }

    public void exitFileList() {
        if (this.cameraManager != null) {
            this.cameraManager.setMode("record");
        }
    }

    // A new listing starts from the first page; the lists change on the main thread, where the
    // screens read them, before the first page's answer arrives
    public void prepareFileList() {
        this.mainHandler.post(new Runnable() {
            public void run() {
                WificamApplication.this.clearVideoLists();
            }
        });
    }

    // No camera link, or an event recording that the screen would stop
    public boolean isFileListDisabled() {
        return !this.isDvrConnected() || this.isAutoRecording();
    }

    public void setListLoadFinished(boolean listLoadFinished) {
        this.listLoadFinished = listLoadFinished;
    }

    public void setListLoadFailed(boolean listLoadFailed) {
        this.listLoadFailed = listLoadFailed;
    }

    public void reconnectCamera() {
        if (this.cameraManager != null) {
            // The old link is stopped before a new one starts. onEvent case 50 calls this after
            // its 500 ms pause.
            this.cameraManager.stop();
            this.cameraManager.start();
        }
    }

    private boolean lockConnect;
    private boolean lockSession;
    private boolean unsupportedModel;
    private boolean vtrDevice;
    private boolean fwUpdateSkipped;

    // The camera keeps an event clip and asks first (3): the phone connects all the same on the
    // link it holds, and the camera greets it with 2
    public void startDvrLockConnect() {
        if (this.cameraManager != null) {
            this.cameraManager.sendCommandWithString("connect", "lock");
        }
    }

    // Stops a connect under way: the phone's join of the camera Wi-Fi and the camera link
    public void cancelDvrConnect() {
        this.cancelWifiConnect();
        this.disconnect();
    }

    // What the lost camera left: its file lists and the lock of its session
    public void clearDvrSession() {
        this.clearVideoLists();
        this.setLockConnectFlag(false);
        this.setLockSessionFlag(false);
    }

    public void setLockConnectFlag(boolean lockConnect) {
        this.lockConnect = lockConnect;
    }

    public void setLockSessionFlag(boolean lockSession) {
        this.lockSession = lockSession;
    }

    // A camera model other than TF023, which this app doesn't serve
    public void setUnsupportedModel(boolean unsupportedModel) {
        this.unsupportedModel = unsupportedModel;
    }

    public void setVtrDevice(boolean vtrDevice) {
        this.vtrDevice = vtrDevice;
    }

    // The user declined the upload of the firmware on the phone to the camera
    public void skipFwUpdate() {
        this.fwUpdateSkipped = true;
    }

    public void pauseCamera() {
        if (this.cameraManager != null) {
            this.cameraManager.pauseStream();
        }
    }

    public void resumeCamera() {
        if (this.cameraManager != null) {
            this.cameraManager.resumeStream();
        }
    }

    public void syncCameraClock() {
        if (this.cameraManager != null) {
            // The phone's current time, formatted by TimeUtil, is sent as the camera_clock value.
            // Event 2 calls this on every connect, before the state queries.
            String time = TimeUtil.currentTime();
            this.cameraManager.sendCommandWithString("camera_clock", time);
        }
    }

    /**
     * queryCameraState, queryVideoMode, queryParameters, queryTimeSettings and pollCameraState all
     * issue the same getStatus call, while queryCameraMode and queryDeviceStatus use requestInfo.
     */
    public void queryCameraState() {
        if (this.cameraManager != null) {
            this.cameraManager.getStatus();
        }
    }

    public void queryCameraMode() {
        if (this.cameraManager != null) {
            this.cameraManager.requestInfo();
        }
    }

    public void queryVideoMode() {
        if (this.cameraManager != null) {
            this.cameraManager.getStatus();
        }
    }

    public void queryParameters() {
        if (this.cameraManager != null) {
            this.cameraManager.getStatus();
        }
    }

    public void toggleMic() {
        if (this.cameraManager != null) {
            // Sends the opposite of the stored flag. The flag itself changes only when the
            // camera's reply 38 arrives in onEvent.
            if (this.isMicEnabled()) {
                this.cameraManager.sendCommandWithString("micphone", "off");
            } else {
                this.cameraManager.sendCommandWithString("micphone", "on");
            }
        }
    }

    private boolean firstLoad = true;

    // The live view locks its controls for a while the first time it opens in a run
    public boolean isFirstLoad() {
        return this.firstLoad;
    }

    public void setFirstLoad(boolean firstLoad) {
        this.firstLoad = firstLoad;
    }

    // The shutter sound as the photo is asked for
    public void prepareTakePhoto() {
        this.playPhotoSound();
    }

    // The camera records in its record mode (the camera files screen leaves it in playback)
    public void prepareRecord() {
        if (this.cameraManager != null) {
            this.cameraManager.setMode("record");
        }
    }

    // The camera answers 20, then 25 once its live stream is ready; 24 when it can't record
    public void startRecord() {
        if (this.cameraManager != null) {
            this.cameraManager.startRecording();
        }
    }

    // The camera keeps the clip it records as an event: 22, then 23 once the clip is saved
    public void startEventRecord() {
        if (this.cameraManager != null) {
            this.cameraManager.sendCommand("event_record");
        }
    }

    public void queryDeviceStatus() {
        if (this.cameraManager != null) {
            this.cameraManager.requestInfo();
        }
    }

    public void queryTimeSettings() {
        if (this.cameraManager != null) {
            this.cameraManager.getStatus();
        }
    }

    public void queryDiskSpace() {
        if (this.cameraManager != null) {
            // Queries drive C:, the same drive that formatSdCard formats.
            this.cameraManager.queryDisk("C:");
        }
    }

    // Formats the SD card of drive C:; the camera answers with 17
    public void formatSdCard() {
        if (this.cameraManager != null) {
            this.cameraManager.setFormat("C:");
        }
    }

    // The camera's files are gone with the format
    public void onSdCardFormatted() {
        this.clearVideoLists();
    }

    // The camera answers with 19, its Wi-Fi settings one KEY=value a line
    public void requestWifiInfo() {
        if (this.cameraManager != null) {
            this.cameraManager.sendCommand("get_wifi");
        }
    }

    // New Wi-Fi settings, one KEY=value a line; the camera answers with 18
    public void sendWifiConfig(String config) {
        if (this.cameraManager != null) {
            this.cameraManager.sendCommandWithString("set_wifi", config);
        }
    }

    // Reads back what the camera now keeps; its reply 19 fills the password screen
    public void onWifiPasswordChanged() {
        this.requestWifiInfo();
    }

    // The camera restarts, which ends its links
    public void reboot() {
        if (this.cameraManager != null) {
            this.cameraManager.sendCommand("reboot");
        }
    }

    // Closes the camera link; the next command connects again
    public void disconnect() {
        if (this.cameraManager != null) {
            // stop is skipped when there is no manager, but dvrConnected is cleared either way.
            this.cameraManager.stop();
        }
        this.setDvrConnected(false);
    }

    public void addVideoFromListing(String filename) {
        // The thumbnail name is the filename without its extension plus T.JPG. The display name
        // drops everything up to the first underscore and the character just before the dot. For
        // example, REC_123456A.MP4 gives REC_123456AT.JPG and 123456. A name without a dot throws,
        // and the listing runnable's catch ends the page.
        String thumb = filename.substring(0, filename.lastIndexOf('.')) + "T.JPG";
        String name = filename.substring(filename.indexOf('_') + 1, filename.lastIndexOf('.') - 1);
        // Both URLs point at port 9090 on AppConfig.cameraIp, and the video URL is passed for both
        // of the last two PathEntity fields.
        String thumbPath = "http://" + AppConfig.cameraIp + ":9090/DRF/M_video/" + thumb;
        String videoPath = "http://" + AppConfig.cameraIp + ":9090/DRF/M_video/" + filename;
        this.addVideo(new PathEntity(name, false, true, false, null, thumbPath, videoPath, videoPath));
    }

    public void addEventFromListing(String filename) {
        // Same derivation as addVideoFromListing, under the EVT/M_video folder.
        String thumb = filename.substring(0, filename.lastIndexOf('.')) + "T.JPG";
        String name = filename.substring(filename.indexOf('_') + 1, filename.lastIndexOf('.') - 1);
        String thumbPath = "http://" + AppConfig.cameraIp + ":9090/EVT/M_video/" + thumb;
        String videoPath = "http://" + AppConfig.cameraIp + ":9090/EVT/M_video/" + filename;
        this.addEventVideo(new PathEntity(name, false, true, false, null, thumbPath, videoPath, videoPath));
    }

    public void addPhotoFromListing(String filename) {
        // Same derivation under PHO/M_Photo; the third constructor argument is false here, where
        // the video builders pass true.
        String thumb = filename.substring(0, filename.lastIndexOf('.')) + "T.JPG";
        String name = filename.substring(filename.indexOf('_') + 1, filename.lastIndexOf('.') - 1);
        String thumbPath = "http://" + AppConfig.cameraIp + ":9090/PHO/M_Photo/" + thumb;
        String videoPath = "http://" + AppConfig.cameraIp + ":9090/PHO/M_Photo/" + filename;
        this.addPhoto(new PathEntity(name, false, false, false, null, thumbPath, videoPath, videoPath));
    }

    public void addLocalFile(String filepath, boolean isEventVideo) {
        // The name is the file name without its folder or extension; for example,
        // /sdcard/clips/trip01.mp4 gives trip01. The thumbnail is built synchronously on the
        // calling thread and stored in the entity.
        String name = filepath.substring(filepath.lastIndexOf('/') + 1, filepath.lastIndexOf('.'));
        Bitmap thumb = BitmapSaveUtil.createVideoThumbnail(filepath);
        PathEntity entity = new PathEntity(name, false, true, isEventVideo, thumb, filepath, filepath, filepath);
        this.addLocalVideo(entity);
    }

    /**
     * Clears only the three camera lists; local clips stay until clearClipLists runs.
     */
    public void clearVideoLists() {
        this.videoList.clear();
        this.eventVideoList.clear();
        this.photoList.clear();
    }

    public void clearClipLists() {
        this.localVideoList.clear();
        this.localPhotoList.clear();
    }

    public void addVideo(PathEntity entity) {
        // Duplicates are found with List.contains, so through PathEntity.equals. Event 768 is
        // posted only when an entry was actually added.
        if (!this.videoList.contains(entity)) {
            this.videoList.add(entity);
            this.postEvent(768, true);
        }
    }

    public void addEventVideo(PathEntity entity) {
        if (!this.eventVideoList.contains(entity)) {
            this.eventVideoList.add(entity);
            this.postEvent(769, true);
        }
    }

    public void addPhoto(PathEntity entity) {
        if (!this.photoList.contains(entity)) {
            this.photoList.add(entity);
            this.postEvent(770, true);
        }
    }

    /**
     * Local videos skip the duplicate check. The list is re-sorted on every add, using
     * PathEntity's natural order.
     */
    public void addLocalVideo(PathEntity entity) {
        this.localVideoList.add(entity);
        Collections.sort(this.localVideoList);
        this.postEvent(771, true);
    }

    public void addLocalPhoto(PathEntity entity) {
        this.localPhotoList.add(entity);
        Collections.sort(this.localPhotoList);
        this.postEvent(772, true);
    }

    public void removeVideo(String filepath) {
        for (PathEntity entity : this.videoList) {
            // Matches the first entry whose filepath_M contains the given text. Breaking right
            // after remove stops the for-each before it steps over the changed list, which would
            // throw ConcurrentModificationException.
            if (!entity.getFilepath_M().contains(filepath)) continue;
            this.videoList.remove(entity);
            break;
        }
        // Both events are posted even when no entry matched.
        this.postEvent(768, true);
        this.postEvent(773, true);
    }

    public void removeEventVideo(String filepath) {
        for (PathEntity entity : this.eventVideoList) {
            if (!entity.getFilepath_M().contains(filepath)) continue;
            this.eventVideoList.remove(entity);
            break;
        }
        this.postEvent(769, true);
        this.postEvent(774, true);
    }

    public void removePhoto(String filepath) {
        for (PathEntity entity : this.photoList) {
            if (!entity.getFilepath_M().contains(filepath)) continue;
            this.photoList.remove(entity);
            break;
        }
        this.postEvent(770, true);
        this.postEvent(775, true);
    }

    public void removeLocalVideo(PathEntity entity) {
        // Removes by equals on the given entity, and event 771 is posted whether or not anything
        // was removed.
        this.localVideoList.remove(entity);
        this.postEvent(771, true);
    }

    public void removeLocalPhoto(PathEntity entity) {
        this.localPhotoList.remove(entity);
        this.postEvent(772, true);
    }

    /**
     * The camera network is forgotten before the network-lost event, so listeners see it gone
     * already.
     */
    public void forgetCameraNetwork() {
        if (this.wifiConnector != null) {
            this.wifiConnector.clearNetwork();
        }
        // Event 43521 is posted with true every time, even when there is no connector.
        this.postEvent(43521, true);
    }

    /**
     * The camera file takes the last path segment of the local path and goes under the SD card
     * path. Nothing happens for a null path or when there is no camera manager.
     */
    public void uploadFile(String localPath) {
        if (localPath != null) {
            // For example, /storage/fw/update.bin becomes update.bin and is sent to
            // AppConfig.sdCardPath followed by /update.bin.
            String filename = localPath.substring(localPath.lastIndexOf('/') + 1);
            String remotePath = AppConfig.sdCardPath + "/" + filename;
            if (this.cameraManager != null) {
                this.cameraManager.upload(localPath, remotePath);
            }
        }
    }

    public void setAppInfo(AppInfo info) {
        this.appInfo = info;
    }

    public void setFwInfo(FwInfo info) {
        this.fwInfo = info;
    }

    /**
     * Replaces the local map, not fwInfoMap.
     */
    public void setLocalFwInfos(Map<String, FwInfo> map) {
        this.localFwInfos = map;
    }

    public void putFwInfo(FwInfo info) {
        // Null is ignored. The map is created on first use, and a later entry with the same model
        // replaces the earlier one.
        if (info != null) {
            if (this.fwInfoMap == null) {
                this.fwInfoMap = new HashMap<String, FwInfo>();
            }
            this.fwInfoMap.put(info.getModel(), info);
        }
    }

    public void putLocalFwInfo(FwInfo info) {
        if (info != null) {
            if (this.localFwInfos == null) {
                this.localFwInfos = new HashMap<String, FwInfo>();
            }
            this.localFwInfos.put(info.getModel(), info);
        }
    }

    /**
     * Each setter keeps one listener: a later screen setting it replaces the earlier one, and null
     * stops delivery in mainHandler.
     */
    public void setVideoCallback(LoadCallback callback) {
        this.videoCallback = callback;
    }

    public void setEventCallback(LoadCallback callback) {
        this.eventCallback = callback;
    }

    public void setPhotoCallback(LoadCallback callback) {
        this.photoCallback = callback;
    }

    public void setUploadCallback(PlaybackListener callback) {
        this.uploadCallback = callback;
    }

    public String getTopActivityName() {
        return this.topActivityName;
    }

    public void setTopActivityName(String topActivityName) {
        this.topActivityName = topActivityName;
    }

    public String getCurrentPage() {
        return this.currentPage;
    }

    public void setCurrentPage(String currentPage) {
        this.currentPage = currentPage;
    }

    public WifiConnector getWifiConnector() {
        return this.wifiConnector;
    }

    public boolean isDvrConnected() {
        return this.dvrConnected;
    }

    public void setDvrConnected(boolean dvrConnected) {
        this.dvrConnected = dvrConnected;
    }

    public boolean isLiveReady() {
        return this.liveReady;
    }

    public void setLiveReady(boolean liveReady) {
        this.liveReady = liveReady;
    }

    public String getDvrSsid() {
        return this.dvrSsid;
    }

    public void setDvrSsid(String dvrSsid) {
        this.dvrSsid = dvrSsid;
    }

    public String getDvrPassword() {
        return this.dvrPassword;
    }

    public void setDvrPassword(String dvrPassword) {
        this.dvrPassword = dvrPassword;
    }

    public String getDeviceInfo() {
        return this.deviceInfo;
    }

    public void setDeviceInfo(String deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public String getModelName() {
        return this.modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getFirmwareVersion() {
        return this.firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public int getSdStatus() {
        return this.sdStatus;
    }

    public void setSdStatus(int sdStatus) {
        this.sdStatus = sdStatus;
    }

    public boolean isRecording() {
        return this.recording;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public boolean isMicEnabled() {
        return this.micEnabled;
    }

    public void setMicEnabled(boolean micEnabled) {
        this.micEnabled = micEnabled;
    }

    public boolean isAutoRecording() {
        return this.autoRecording;
    }

    public void setAutoRecording(boolean autoRecording) {
        this.autoRecording = autoRecording;
    }

    public boolean isTakingPhoto() {
        return this.takingPhoto;
    }

    public void setTakingPhoto(boolean takingPhoto) {
        this.takingPhoto = takingPhoto;
    }

    public boolean isParkingMode() {
        return this.parkingMode;
    }

    public void setParkingMode(boolean parkingMode) {
        this.parkingMode = parkingMode;
    }

    public boolean isKeepScreenOn() {
        return this.keepScreenOn;
    }

    /**
     * Turning it on acquires the wake lock each time; turning it off releases it only if held.
     */
    public void setKeepScreenOn(boolean keepScreenOn) {
        this.keepScreenOn = keepScreenOn;
        if (keepScreenOn) {
            this.wakeLock.acquire();
        } else if (this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }
    }

    public boolean hasNewAppVersion() {
        return this.hasNewAppVersion;
    }

    public void setHasNewAppVersion(boolean hasNewAppVersion) {
        this.hasNewAppVersion = hasNewAppVersion;
    }

    public boolean isConnected() {
        return this.connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean isFileListReady() {
        return this.fileListReady;
    }

    public void setFileListReady(boolean fileListReady) {
        this.fileListReady = fileListReady;
    }

    /**
     * Every queued play method reads this flag at call time, not when its task later runs on the
     * sound thread.
     */
    public void setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
    }

    public void setShooting(boolean shooting) {
        this.shooting = shooting;
    }

    public String getVideoResolution() {
        return this.videoResolution;
    }

    public void setVideoResolution(String videoResolution) {
        this.videoResolution = videoResolution;
    }

    public String getClipDuration() {
        return this.clipDuration;
    }

    public void setClipDuration(String clipDuration) {
        this.clipDuration = clipDuration;
    }

    public void setFileCount(int fileCount) {
        this.fileCount = fileCount;
    }

    /**
     * The event sensitivity is stored in the eventSensitivity field.
     */
    public String getEventSensitivity() {
        return this.eventSensitivity;
    }

    public void setEventSensitivity(String eventSensitivity) {
        this.eventSensitivity = eventSensitivity;
    }

    public AppInfo getAppInfo() {
        return this.appInfo;
    }

    public FwInfo getFwInfo() {
        return this.fwInfo;
    }

    public Map<String, FwInfo> getFwInfoMap() {
        return this.fwInfoMap;
    }

    public Map<String, FwInfo> getLocalFwInfos() {
        return this.localFwInfos;
    }

    public List<PathEntity> getVideoList() {
        return this.videoList;
    }

    public List<PathEntity> getEventVideoList() {
        return this.eventVideoList;
    }

    public List<PathEntity> getPhotoList() {
        return this.photoList;
    }

    public List<PathEntity> getLocalVideoList() {
        return this.localVideoList;
    }

    public List<PathEntity> getLocalPhotoList() {
        return this.localPhotoList;
    }

    public boolean isSoundReady() {
        return this.soundReady;
    }

    public void setSoundReady(boolean soundReady) {
        this.soundReady = soundReady;
    }

    public boolean isOverlayShown() {
        return this.overlayShown;
    }

    public void setOverlayShown(boolean overlayShown) {
        this.overlayShown = overlayShown;
    }

    public void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
    }

    /**
     * Clears the live-state flags but sets shooting to true. sdStatus, the firmware fields and the
     * settings strings keep their values.
     */
    public void resetStatus() {
        this.setDvrConnected(false);
        this.setLiveReady(false);
        this.setRecording(false);
        this.setMicEnabled(false);
        this.setAutoRecording(false);
        this.setShooting(true);
        this.setTakingPhoto(false);
        this.setConnected(false);
        this.setParkingMode(false);
        this.setSoundReady(false);
    }

    public void cancelWifiConnect() {
        if (this.wifiConnector != null) {
            this.wifiConnector.cancelConnect();
        }
    }

    public void playStartRecordSound() {
        // The flag is checked now, and the task runs later on soundExecutor, holding it for 2000
        // ms. A stop sound queued right after waits for this one to finish.
        if (this.soundEnabled) {
            soundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    WificamApplication.this.playSoundThenWait(WificamApplication.this.startRecordSound, 2000);
                }
            });
        }
    }

    public void playStopRecordSound() {
        if (this.soundEnabled) {
            soundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    WificamApplication.this.playSoundThenWait(WificamApplication.this.stopRecordSound, 2000);
                }
            });
        }
    }

    public void playMicOpenSound() {
        if (this.soundEnabled) {
            soundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    WificamApplication.this.playSoundThenWait(WificamApplication.this.openMicSound, 2000);
                }
            });
        }
    }

    public void playMicCloseSound() {
        if (this.soundEnabled) {
            soundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    WificamApplication.this.playSoundThenWait(WificamApplication.this.closeMicSound, 2000);
                }
            });
        }
    }

    public void playInsertSdSound() {
        if (this.soundEnabled) {
            soundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // Card sounds hold the sound thread for 3000 ms instead of 2000.
                    WificamApplication.this.playSoundThenWait(WificamApplication.this.insertSdSound, 3000);
                }
            });
        }
    }

    public void playCardSpeedSlowSound() {
        if (this.soundEnabled) {
            soundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    WificamApplication.this.playSoundThenWait(WificamApplication.this.cardSpeedSlowSound, 3000);
                }
            });
        }
    }

    public void playSdErrorSound() {
        if (this.soundEnabled) {
            soundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    WificamApplication.this.playSoundThenWait(WificamApplication.this.sdCardErrorSound, 2000);
                }
            });
        }
    }

    public void playFormatSdSound() {
        if (this.soundEnabled) {
            soundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    WificamApplication.this.playSoundThenWait(WificamApplication.this.formatSdSound, 2000);
                }
            });
        }
    }

    public void playSaveEventSound() {
        if (this.soundEnabled) {
            soundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // The save-event sound also holds the thread for 3000 ms.
                    WificamApplication.this.playSoundThenWait(WificamApplication.this.saveEventSound, 3000);
                }
            });
        }
    }

    public void playUpgradingSound() {
        if (this.soundEnabled) {
            soundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    WificamApplication.this.playSoundThenWait(WificamApplication.this.upgradingSound, 2000);
                }
            });
        }
    }

    public void playPhotoSound() {
        // Plays at once on the caller's thread, without the soundEnabled check and without waiting
        // behind queued sounds.
        this.soundPool.play(this.photoSound, 1.0f, 1.0f, 0, 0, 1.0f);
    }

    /**
     * The name comes from the last path segment without its extension, the path fills all three
     * path fields, and no bitmap is set. The entity overload then sorts the list and posts 772.
     */
    public void addLocalPhoto(String filepath) {
        String name = filepath.substring(filepath.lastIndexOf('/') + 1, filepath.lastIndexOf('.'));
        this.addLocalPhoto(new PathEntity(name, false, false, false, null, filepath, filepath, filepath));
    }
}
