/*
 * Shows the file lists kept by the app as three swipeable pages (normal videos, event videos,
 * photos) and lets the user select items on the current page to download or delete. On start it
 * loads the three lists one after another behind a loading overlay: a 1-second delay first, then
 * each fragment's load starts the next, all under a 7-second timeout. After the last list, the
 * back action is blocked for 3 seconds. Downloads go to FileDownloader with a progress dialog.
 * Deletes are sent one file at a time, and each result event removes the head of selectedEntities
 * and sends the next. operationState, chosen when a download or delete is requested, tells the
 * confirm dialog, the progress dialog and the download listener which action is under way.
 */
package com.zalvenix.wificam;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvenix.tf023.R;
import com.zalvenix.wificam.adapter.FragmentListAdapter;
import com.zalvenix.wificam.listener.DvrActionListener;
import com.zalvenix.wificam.listener.DvrListListener;
import com.zalvenix.wificam.listener.SelectModeListener;
import com.zalvenix.wificam.bus.EventBus;
import com.zalvenix.wificam.live.BaseDvrListFragment;
import com.zalvenix.wificam.live.DvrPhotoFragment;
import com.zalvenix.wificam.live.EventVideoFragment;
import com.zalvenix.wificam.live.NormalVideoFragment;
import com.zalvenix.wificam.entity.PathEntity;
import com.zalvenix.wificam.utils.CustomViewPager;
import com.zalvenix.wificam.utils.FileDownloader;
import com.zalvenix.wificam.utils.StatusBarUtil;
import com.zalvenix.wificam.utils.ToastUtils;
import com.zalvenix.wificam.widget.DownloadDialog;
import com.zalvenix.wificam.widget.HintDialog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Handles every button click itself and, as SelectModeListener, lets each of the three fragments
 * switch the activity into select mode through enterSelectMode.
 */
public class DvrPhotosActivity extends BaseActivity implements View.OnClickListener, SelectModeListener {
    private LinearLayout backLayout;
    private TextView normalVideoTab;
    private TextView eventVideoTab;
    private TextView photoTab;
    private LinearLayout selectLayout;
    private LinearLayout controlLayout;
    private LinearLayout downloadLayout;
    private LinearLayout selectAllLayout;
    private LinearLayout deleteLayout;
    private ImageView tabIndicator;
    private TextView selectText;

    private CustomViewPager viewPager;
    private LinearLayout waitLayout;
    private TextView waitText;
    /**
     * The three fragments hold page indexes 0, 1 and 2, the order they are added to fragments in
     * initPagers. Each switch on currentPage relies on that order.
     */
    private NormalVideoFragment normalVideoFragment;
    private EventVideoFragment eventVideoFragment;
    private DvrPhotoFragment photoFragment;

    private DownloadDialog progressDialog;
    private FileDownloader downloader;
    private HintDialog confirmDialog;

    private AnimationDrawable waitAnimation;
    private FragmentListAdapter pagerAdapter;
    private List<Fragment> fragments = new ArrayList<>();

    /**
     * Action codes, one per page for download and one per page for delete. downloadSelected and
     * deleteSelected store one in operationState, and the confirm dialog, the progress dialog's
     * cancel and DownloadStateListener branch on it.
     */
    private final int DOWNLOAD_FILE = 1;
    private final int DELETE_FILE = 2;
    private final int DOWNLOAD_EVENT = 3;
    private final int DELETE_EVENT = 4;
    private final int DOWNLOAD_PHOTO = 5;
    private final int DELETE_PHOTO = 6;

    /**
     * 0 matches none of the codes, so until a download or delete is first requested, every switch
     * on it does nothing.
     */
    private int operationState = 0;

    /**
     * True while the bottom control bar is shown and the current page's fragment lets items be
     * picked. It always changes together with a call to updateSelectMode.
     */
    private boolean selectMode;

    /**
     * Filled by loadSelectedEntities with the items flagged as selected. During a delete it also
     * serves as a queue: index 0 is the file whose delete command is pending, and it is removed
     * when that command's result arrives.
     */
    private List<PathEntity> selectedEntities = new ArrayList<PathEntity>();

    /**
     * Changed only in onPageSelected, so tab clicks update it after the pager moves, not when
     * selectPage is called.
     */
    private int currentPage = 0;

    private boolean isResumed;

    private static final int TIME_OUT_FLAG = 1;

    /**
     * One third of the screen width, set by initTabWidth. The indicator for page n sits at n *
     * tabWidth.
     */
    private int tabWidth = 0;

    /**
     * Retries left for the file at the head of the delete queue. It starts at 2 and is reset to 2
     * after each file is settled, so one file gets up to three delete attempts.
     */
    private int deleteRetries;
    /**
     * deleteSelectedFile sends a command only while this is false; onConfirm clears it before a
     * delete run starts.
     */
    private boolean isDeleting;
    private int deleteCount;

    /**
     * Delays the start of the list load by 1 second and runs it on the timer's own thread.
     */
    private Timer loadTimer;
    /**
     * Fires 7 seconds after startTimeout and only posts TIME_OUT_FLAG to handler, so the toast and
     * the overlay are handled on the main thread.
     */
    private Timer timeoutTimer;
    /**
     * Non-null only during the 3 seconds after all lists finish loading. onClick and onKeyUp read
     * it to block leaving.
     */
    private Timer backGuardTimer;
    // The list whose load a pause held back; onResume loads it and the rest
    private BaseDvrListFragment pausedList;

    /**
     * Created as a field while the activity is built on the main thread, so the no-argument
     * Handler is bound to the main looper. The timer threads use it to reach the UI.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case TIME_OUT_FLAG:
                    // The timeout toast and hideLoading run only while the activity is in the
                    // foreground. A timeout that fires while paused leaves the loading overlay
                    // showing, until the load that onResume goes on with ends or times out.
                    if (isResumed) {
                        ToastUtils.showToastById(context, R.string.loading_list_error, 2000);
                        hideLoading();
                    }
                    break;
            }
        }
    };

    /**
     * Cancels any earlier guard before arming a new one. The task only calls cancelBackGuard,
     * which sets the field back to null after 3000 ms and so ends the block on back.
     */
    private void startBackGuard() {
        cancelBackGuard();
        backGuardTimer = new Timer();
        backGuardTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                cancelBackGuard();
            }
        }, 3000);
    }

    // 全选/取消全选 Start //
    private void selectAllCurrent() {
        // Selects every item on the fragment of the current page only; a page index outside 0 to 2
        // does nothing.
        switch (currentPage) {
            case 0:
                normalVideoFragment.selectAll();
                break;
            case 1:
                eventVideoFragment.selectAll();
                break;
            case 2:
                photoFragment.selectAll();
                break;
        }
    }
    // 全选/取消全选 End //

    private void downloadSelected() {
        // confirmDialog exists only after initDialogs has run in onCreate.
        if (confirmDialog == null) {
            return;
        }
        // The current page decides the action code and the prompt text. The code then decides
        // which app list loadSelectedEntities reads. With nothing selected, a toast is shown
        // instead of the dialog, and the download itself starts only in onConfirm.
        if (currentPage == 0) {
            operationState = DOWNLOAD_FILE;
            confirmDialog.setConfirmText(context.getString(R.string.download_selected_video));
        } else if (currentPage == 1) {
            operationState = DOWNLOAD_EVENT;
            confirmDialog.setConfirmText(context.getString(R.string.download_selected_video));
        } else {
            operationState = DOWNLOAD_PHOTO;
            confirmDialog.setConfirmText(context.getString(R.string.download_selected_photo));
        }
        loadSelectedEntities(operationState);
        if (selectedEntities.size() == 0) {
            ToastUtils.showToastById(context, R.string.net_select_file, 2000);
        } else {
            confirmDialog.show();
        }
    }

    /**
     * Same pattern as downloadSelected, but with delete codes. The files are deleted only after
     * the user confirms, through onConfirm and deleteSelectedFile.
     */
    private void deleteSelected() {
        if (confirmDialog == null) {
            return;
        }
        if (currentPage == 0) {
            operationState = DELETE_FILE;
            confirmDialog.setConfirmText(getString(R.string.delect_selected_video));
        } else if (currentPage == 1) {
            operationState = DELETE_EVENT;
            confirmDialog.setConfirmText(getString(R.string.delect_selected_video));
        } else {
            operationState = DELETE_PHOTO;
            confirmDialog.setConfirmText(getString(R.string.delect_selected_photo));
        }
        loadSelectedEntities(operationState);
        if (selectedEntities.size() == 0) {
            ToastUtils.showToastById(context, R.string.net_select_file, 2000);
        } else {
            confirmDialog.show();
        }
    }

    /**
     * Sends the delete command for the first queued file only. The rest of the queue is driven by
     * the result handler for event 39 in onInit, which calls this again for the next file or for a
     * retry.
     */
    private void deleteSelectedFile() {
        // 删除选中的文件 event_video_M---"/EVT/M_video/filename",
        // photo_video_M "/PHO/M_Photo/filename"
        if (selectedEntities != null) {
            Log.i("DvrPhotosActivity", "deleteSeleteFile: size = " + selectedEntities.size());
            if (selectedEntities.size() == 0) {
                return;
            }

            if (!isDeleting) {
                String file = selectedEntities.get(0).getFilepath_M();
                // Keeps the part after the last '/'. For example, "/a/PHO/b/c.jpg" gives "c.jpg",
                // which with the first branch below becomes "/PHO/M_Photo/c.jpg".
                String fileName = file.substring(file.lastIndexOf('/') + 1);
                String command = null;

                // The folder is picked by the first of PHO, EVT and DRF that appears anywhere in
                // the path, checked in that order.
                if (file.contains("PHO")) {
                    command = "/PHO/M_Photo/" + fileName;
                } else if (file.contains("EVT")) {
                    command = "/EVT/M_video/" + fileName;
                } else if (file.contains("DRF")) {
                    command = "/DRF/M_video/" + fileName;
                }
                // Returns at once; nothing is removed from the queue until the result event for
                // this command arrives.
                app.deleteRemoteFile(command);
                return;
            }
        }
    }

    /**
     * 移动指示器到指定的Tab
     *
     * @param page   tab的索引
     * @param offset 偏移量
     */
    private void moveTabIndicator(int page, float offset) {
        // Animates from where the indicator is now to page * tabWidth + offset over 200 ms. With
        // tabWidth 360, page 2 and offset 0, it moves to x = 720.
        float currentX = tabIndicator.getTranslationX();
        float targetX = page * tabWidth + offset;
        ObjectAnimator animator = ObjectAnimator.ofFloat(tabIndicator, "translationX", new float[]{currentX,
                targetX});
        animator.setDuration(200);
        animator.start();
    }

    /**
     * Both buttons dismiss the dialog first. Confirm then acts on whatever operationState and
     * selectedEntities were set just before the dialog was shown.
     */
    private void initConfirmDialog(Context context) {
        confirmDialog = new HintDialog(context);
        confirmDialog.setListener(new HintDialog.ButtonListener() {

            @Override
            public void onConfirm() {
                confirmDialog.dismiss();
                switch (operationState) {
                    case DOWNLOAD_FILE:
                    case DOWNLOAD_EVENT:
                    case DOWNLOAD_PHOTO:
                        // The whole queued list and its size go to the downloader, with a new
                        // listener each time. Progress is shown through progressDialog, which the
                        // downloader got in initDialogs.
                        downloader.downloadPaths(selectedEntities, selectedEntities.size(), false,
                                new DownloadStateListener());
                        break;
                    case DELETE_FILE:
                    case DELETE_EVENT:
                    case DELETE_PHOTO:
                        // Readies deleteSelectedFile to send and starts the one-by-one chain with
                        // the head of selectedEntities.
                        isDeleting = false;
                        deleteCount = selectedEntities.size();
                        deleteSelectedFile();
                        break;
                }
            }

            @Override
            public void onCancel() {
                confirmDialog.dismiss();
            }
        });
    }

    /**
     * Receives download progress events. On error it leaves select mode, which also clears the
     * current page's selection. On cancel it keeps select mode and the selection.
     */
    private class DownloadStateListener implements DvrActionListener {

        @Override
        public void onStart() {
            Log.i("DvrPhotosActivity", "onStart: ");
            // The screen is kept on for the length of the transfer and released on cancel, error and
            // completion alike.
            viewPager.setKeepScreenOn(true);
        }

        @Override
        public void onCancel() {
            Log.i("DvrPhotosActivity", "onCancel: ");
            viewPager.setKeepScreenOn(false);
            ToastUtils.showToastById(context, R.string.download_cancel, 2000);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }

        @Override
        public void onError() {
            Log.i("DvrPhotosActivity", "onError: ");
            viewPager.setKeepScreenOn(false);
            ToastUtils.showToastById(context, R.string.network_error, 2000);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            selectMode = false;
            updateSelectMode();
        }

        @Override
        public void onComplete() {
            Log.i("DvrPhotosActivity", "onCompeleted: ");
            viewPager.setKeepScreenOn(false);
            // Only download codes reach this listener, so the delete cases do nothing. A finished
            // download ends select mode.
            switch (operationState) {
                case DOWNLOAD_FILE:
                case DOWNLOAD_EVENT:
                case DOWNLOAD_PHOTO:
                    Log.i("DvrPhotosActivity", "nDialogState: " + operationState);
                    ToastUtils.showToastById(context, R.string.download_file_finish, 2000);
                    selectMode = false;
                    updateSelectMode();
                    break;
                case DELETE_FILE:
                case DELETE_EVENT:
                case DELETE_PHOTO:
                    break;
            }
        }
    }

    private void initProgressDialog(Context context) {
        // The dialog starts with the text "0/0" and is handed to FileDownloader in initDialogs.
        progressDialog = new DownloadDialog(context, getString(R.string.file_downloading), "0/0");
        progressDialog.setCancelListener(new DownloadDialog.OnCancelListener() {

            @Override
            public void onCancel() {
                progressDialog.dismiss();
                // Cancelling from the progress dialog stops the downloader for any download code.
                // For a delete code or 0, it only closes the dialog.
                switch (operationState) {
                    case DOWNLOAD_FILE:
                        downloader.cancel();
                        break;
                    case DOWNLOAD_EVENT:
                        downloader.cancel();
                        break;
                    case DOWNLOAD_PHOTO:
                        downloader.cancel();
                        break;
                }
            }
        });
    }

    /**
     * Each fragment is null-checked, so this is safe to call before initPagers has created them.
     */
    private void setFragmentsActive(boolean autoload) {
        if (normalVideoFragment != null) {
            normalVideoFragment.setAutoLoad(autoload);
        }
        if (eventVideoFragment != null) {
            eventVideoFragment.setAutoLoad(autoload);
        }
        if (photoFragment != null) {
            photoFragment.setAutoLoad(autoload);
        }
    }

    private void selectPage(int page) {
        // Does nothing for the page already shown or while the loading overlay is up, when paging
        // is also disabled.
        if (currentPage == page) {
            return;
        }
        if (waitLayout.getVisibility() == View.VISIBLE) {
            return;
        }
        // Runs while currentPage still names the old page, so updateSelectMode clears that page's
        // selection before the pager moves.
        selectMode = false;
        updateSelectMode();
        viewPager.setCurrentItem(page);
    }

    /**
     * Rebuilds the list from scratch on each call. A download code and the matching delete code
     * read the same app list, and an unknown code, such as 0, leaves it empty.
     */
    private void loadSelectedEntities(int operationState) {
        selectedEntities.clear();
        switch (operationState) {
            case DOWNLOAD_FILE:
            case DELETE_FILE:
                for (PathEntity item : app.getVideoList()) {
                    if (item.isSelected()) {
                        selectedEntities.add(item);
                    }
                }
                break;
            case DOWNLOAD_EVENT:
            case DELETE_EVENT:
                for (PathEntity item : app.getEventVideoList()) {
                    if (item.isSelected()) {
                        selectedEntities.add(item);
                    }
                }
                break;
            case DOWNLOAD_PHOTO:
            case DELETE_PHOTO:
                for (PathEntity item : app.getPhotoList()) {
                    if (item.isSelected()) {
                        selectedEntities.add(item);
                    }
                }
                break;
        }
    }

    private void moveIndicatorTo(int page) {
        moveTabIndicator(page, 0);
    }

    private void findViews() {
        backLayout = (LinearLayout) findViewById(R.id.btn_dvr_photos_goback);
        normalVideoTab = (TextView) findViewById(R.id.btn_normal_video);
        eventVideoTab = (TextView) findViewById(R.id.btn_event_video);
        photoTab = (TextView) findViewById(R.id.btn_dvr_photo);
        selectLayout = (LinearLayout) findViewById(R.id.btn_select);
        downloadLayout = (LinearLayout) findViewById(R.id.btn_dvr_photos_download);
        selectAllLayout = (LinearLayout) findViewById(R.id.btn_dvr_photos_all_select);
        deleteLayout = (LinearLayout) findViewById(R.id.btn_dvr_photos_delete);
        tabIndicator = (ImageView) findViewById(R.id.img_line_tab);
        selectText = (TextView) findViewById(R.id.tv_select);
        controlLayout = (LinearLayout) findViewById(R.id.layout_dvr_photos_control);
        waitLayout = (LinearLayout) findViewById(R.id.wait_init_dvr_photos);
        waitText = (TextView) findViewById(R.id.tv_wait_load_dvr_photos);
        // The background of waitText is cast to AnimationDrawable, so the layout must give it an
        // animation-list drawable, or this cast throws.
        waitAnimation = (AnimationDrawable) waitText.getBackground();
        viewPager = (CustomViewPager) findViewById(R.id.dvr_photos_page);
    }

    private void bindClicks() {
        backLayout.setOnClickListener(this);
        normalVideoTab.setOnClickListener(this);
        eventVideoTab.setOnClickListener(this);
        photoTab.setOnClickListener(this);
        selectLayout.setOnClickListener(this);
        downloadLayout.setOnClickListener(this);
        selectAllLayout.setOnClickListener(this);
        deleteLayout.setOnClickListener(this);
    }

    private void initTabWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        ViewGroup.LayoutParams lp = tabIndicator.getLayoutParams();
        // The screen is split into three equal tabs. On a screen 1080 pixels wide, the indicator
        // and tabWidth become 360.
        lp.width = dm.widthPixels / 3;
        tabIndicator.setLayoutParams(lp);

        tabWidth = lp.width;
    }

    /**
     * Creates the three fragments, registers this activity as their selection listener and puts
     * them in the pager in page order.
     */
    private void initPagers() {
        selectMode = false;
        normalVideoFragment = new NormalVideoFragment();
        eventVideoFragment = new EventVideoFragment();
        photoFragment = new DvrPhotoFragment();

        normalVideoFragment.setSelectionListener(this);
        eventVideoFragment.setSelectionListener(this);
        photoFragment.setSelectionListener(this);

        fragments.add(normalVideoFragment);
        fragments.add(eventVideoFragment);
        fragments.add(photoFragment);

        pagerAdapter = new FragmentListAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        // A limit of 3 keeps every page of the three alive, so fragments that are not shown can
        // still be loaded and refreshed.
        viewPager.setOffscreenPageLimit(3);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                moveIndicatorTo(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // When a swipe starts settling on a page while select mode is on, select mode is
                // turned off for whatever page currentPage names at that moment.
                if (selectMode && state == ViewPager.SCROLL_STATE_SETTLING) {
                    selectMode = false;
                    updateSelectMode();
                }
            }
        });
    }

    /**
     * The progress dialog must exist before the FileDownloader that is given it is created.
     */
    private void initDialogs() {
        initConfirmDialog(this);
        initProgressDialog(this);
        downloader = new FileDownloader(this, progressDialog);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_dvr_photos_goback:
                // backGuardTimer is non-null only during the 3-second window after the lists
                // finish loading, so leaving is blocked and a wait hint is shown during that
                // window.
                if (backGuardTimer == null) {
                    finish();
                } else {
                    ToastUtils.showToastById(context, R.string.loading_list_wait, 2000);
                }
                break;

            case R.id.btn_select:
                // The same button enters and leaves select mode; updateSelectMode switches its
                // label between select and cancel.
                selectMode = !selectMode;
                updateSelectMode();
                break;
            case R.id.btn_dvr_photos_download:
                downloadSelected();
                break;
            case R.id.btn_dvr_photos_all_select:
                selectAllCurrent();
                break;
            case R.id.btn_dvr_photos_delete:
                deleteSelected();
                break;
            case R.id.btn_normal_video:
                selectPage(0);
                break;
            case R.id.btn_event_video:
                selectPage(1);
                break;
            case R.id.btn_dvr_photo:
                selectPage(2);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dvr_photos);
        StatusBarUtil.setColor(this,
                getResources().getColor(R.color.wifi_activity_color));
        pageName = "dvr_photos_activity";
        findViews();
        bindClicks();
        initTabWidth();
        initPagers();
        initDialogs();

        // When the app reports the file list as disabled, the activity closes without loading.
        // Otherwise loading starts with the overlay shown.
        if (app.isFileListDisabled()) {
            finish();
        } else {
            startLoad();
        }

        // Sets the retry budget that the delete result handler counts down.
        deleteRetries = 2;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Leaves the file-list state entered in startLoad and stops all three timers, so none
        // fires after the activity is gone.
        app.exitFileList();
        cancelLoad();
        cancelTimeout();
        cancelBackGuard();
    }

    @Override
    protected void onInit() {
        // Each subscription is handed to addDisposable. Every list event is delivered through the
        // main-thread scheduler before a fragment is touched.
        addDisposable(EventBus.getInstance().observe(768, Boolean.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) {
                        // Each handler null-checks its fragment before using it.
                        if (normalVideoFragment != null) {
                            Log.i("DvrPhotosActivity", "accept: NORMAL_VIDEO_UI_UPDATA");
                            normalVideoFragment.refreshAdapter();
                        }
                    }
                }));
        addDisposable(EventBus.getInstance().observe(773, Boolean.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) {
                        if (normalVideoFragment != null) {
                            Log.i("DvrPhotosActivity", "accept: NORMAL_VIDEO_REMOVE");
                            normalVideoFragment.decrementStartIndex();
                        }
                    }
                }));
        addDisposable(EventBus.getInstance().observe(769, Boolean.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) {
                        if (eventVideoFragment != null) {
                            eventVideoFragment.updateAdapter();
                        }
                    }
                }));
        addDisposable(EventBus.getInstance().observe(774, Boolean.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) {
                        if (eventVideoFragment != null) {
                            eventVideoFragment.rollbackStartIndex();
                        }
                    }
                }));
        addDisposable(EventBus.getInstance().observe(770, Boolean.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) {
                        if (photoFragment != null) {
                            photoFragment.updateAdapter();
                        }
                    }
                }));
        addDisposable(EventBus.getInstance().observe(775, Boolean.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) {
                        if (photoFragment != null) {
                            photoFragment.rollbackStartIndex();
                        }
                    }
                }));
        // Result of a delete command: a failed delete is retried until deleteRetries runs out
        addDisposable(EventBus.getInstance().observe(39, Object.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object obj) {
                        // Results are applied only while the app reports this screen as the top
                        // activity.
                        if ("dvr_photos_activity".equals(app.getTopActivityName())) {
                            // The payload of this event is cast to Integer. A negative value is
                            // treated as a failed delete.
                            int resultInt = (Integer) obj;
                            // Trace with a failing file: -1 with 2 retries left gives 1, and the
                            // same head is sent again. The next -1 gives 0, and it is sent again.
                            // A third -1 takes the else branch: the head is removed, the failure
                            // toast is shown and the budget returns to 2.
                            if ((resultInt < 0) && (deleteRetries > 0)) {
                                deleteRetries--;
                            } else {
                                if (selectedEntities.size() != 0) {
                                    selectedEntities.remove(0);
                                }
                                if (deleteRetries == 0 && resultInt < 0) {
                                    ToastUtils.showToastById(context, R.string.delect_fail, 2000);
                                }
                                deleteRetries = 2;
                            }
                            // An empty queue ends select mode. Otherwise the next file, or the
                            // same one on a retry, is sent.
                            if (selectedEntities.size() == 0) {
                                selectMode = false;
                                updateSelectMode();
                            } else {
                                deleteSelectedFile();
                            }
                        }
                    }
                }));
        // These three events each close the activity, whatever state it is in.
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
        addDisposable(EventBus.getInstance().observe(22, Boolean.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) {
                        finish();
                    }
                }));
        // Refreshes all three pages at once, the same refreshes that loadListsFrom runs when the
        // photo list finishes.
        addDisposable(EventBus.getInstance().observe(33, Object.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object obj) {
                        if (normalVideoFragment != null) {
                            normalVideoFragment.refreshAdapter();
                        }
                        if (eventVideoFragment != null) {
                            eventVideoFragment.updateAdapter();
                        }
                        if (photoFragment != null) {
                            photoFragment.updateAdapter();
                        }
                    }
                }));
    }

    @Override
    public void enterSelectMode() {
        // Called from the fragments. A repeat call while already in select mode does nothing, so
        // the current selection is not cleared.
        if (!selectMode) {
            selectMode = true;
            updateSelectMode();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // On the back key, the steps go in order: an open confirm dialog is closed, then select
        // mode is left, then the 3-second guard holds the activity. The last two consume the key.
        // A dismissed dialog still falls through to the superclass.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (confirmDialog.isShowing()) {
                confirmDialog.dismiss();
            } else {
                if (selectMode) {
                    selectMode = false;
                    updateSelectMode();
                    return true;
                }

                if (backGuardTimer != null) {
                    ToastUtils.showToastById(context, R.string.loading_list_wait, 2000);
                    return true;
                }
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * While the overlay is up, paging is disabled and the normal-video list stops loading more.
     * hideLoading undoes both, and selectPage ignores tab clicks in this state.
     */
    private void showLoading() {
        waitLayout.setVisibility(View.VISIBLE);
        waitAnimation.start();
        viewPager.setPagingEnabled(false);
        normalVideoFragment.enableLoadMore(false);
    }

    private void hideLoading() {
        waitAnimation.stop();
        waitLayout.setVisibility(View.GONE);
        viewPager.setPagingEnabled(true);
        normalVideoFragment.enableLoadMore(true);
    }

    /**
     * Only the current page's fragment has its selection cleared and its mode set. The other pages
     * keep whatever state they had.
     */
    private void updateSelectMode() {
        if (selectMode) {
            selectText.setText(R.string.cancel);
            controlLayout.setVisibility(View.VISIBLE);
        } else {
            selectText.setText(R.string.select);
            controlLayout.setVisibility(View.GONE);
        }

        switch (currentPage) {
            case 0:
                normalVideoFragment.deselectAll();
                normalVideoFragment.setSelectMode(selectMode);
                break;
            case 1:
                eventVideoFragment.clearSelection();
                eventVideoFragment.setEditMode(selectMode);
                break;
            case 2:
                photoFragment.clearSelection();
                photoFragment.setEditMode(selectMode);
                break;
        }
    }

    private void cancelLoad() {
        if (loadTimer != null) {
            loadTimer.cancel();
            loadTimer = null;
        }
    }

    /**
     * The list is marked not ready and the overlay is shown before anything loads. The 7-second
     * timeout counts from here, so it includes the 1-second delay.
     */
    private void startLoad() {
        app.setFileListReady(false);
        app.enterFileList();
        showLoading();

        cancelLoad();
        startTimeout();

        loadTimer = new Timer();
        loadTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread, so the whole load chain starts off the main thread.
                app.prepareFileList();
                loadListsFrom(normalVideoFragment);
            }
        }, 1000);
    }

    // Loads the lists one after another: normal videos, event videos, then photos
    private void loadListsFrom(final BaseDvrListFragment fragment) {
        // If the activity is paused, the chain stops here, and onResume goes on from this list.
        if (!isResumed) {
            pausedList = fragment;
            return;
        }
        // The chain is running again, so onResume has nothing to pick up.
        pausedList = null;
        // Both flags are reset before each of the three fragment loads.
        app.setListLoadFinished(false);
        app.setListLoadFailed(false);
        fragment.loadList(new DvrListListener() {
            @Override
            public void onListReady() {
                Log.e("DvrPhotosActivity", "onLoadSucceed: ");
                // Each completed list starts the next by its fragment type, normal to event to
                // photo. Only the photo list ends the load.
                if (fragment instanceof NormalVideoFragment) {
                    loadListsFrom(eventVideoFragment);
                }
                if (fragment instanceof EventVideoFragment) {
                    loadListsFrom(photoFragment);
                }
                if (fragment instanceof DvrPhotoFragment) {
                    Log.e("DvrPhotosActivity", "初始列表加载完成");
                    // After the last list: the overlay is removed, the timeout is stopped, back is
                    // blocked for 3 seconds, the list is marked ready and all three pages are
                    // refreshed.
                    hideLoading();
                    cancelTimeout();
                    startBackGuard();
                    app.setFileListReady(true);
                    if (normalVideoFragment != null) {
                        normalVideoFragment.refreshAdapter();
                    }
                    if (eventVideoFragment != null) {
                        eventVideoFragment.updateAdapter();
                    }
                    if (photoFragment != null) {
                        photoFragment.updateAdapter();
                    }
                }
            }
        });
    }

    private void cancelTimeout() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    private void startTimeout() {
        // Restarting replaces any pending timeout, so only the newest 7-second window can fire.
        cancelTimeout();
        timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread, so it only posts a message and leaves the UI to
                // handler.
                handler.sendEmptyMessage(TIME_OUT_FLAG);
            }
        }, 7000);
    }

    private void cancelBackGuard() {
        if (backGuardTimer != null) {
            backGuardTimer.cancel();
            backGuardTimer = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Clearing isResumed makes the next step of a running load chain stop and record itself in
        // pausedList.
        isResumed = false;
        setFragmentsActive(false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        isResumed = true;
        // Each fragment's automatic loading follows the foreground state: on here, off in onPause.
        setFragmentsActive(true);
        // A load that a pause stopped goes on, with its timeout started anew
        if (pausedList != null) {
            startTimeout();
            loadListsFrom(pausedList);
        }
    }

}
