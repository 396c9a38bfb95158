/*
 * Hosts three main pages in one container: the live DVR view, local photos and general settings,
 * switched from a bottom bar. The page name kept by the app (getCurrentPage and setCurrentPage)
 * decides which page shows. A click writes the new name, and resolveCurrentFragment turns that
 * name into a fragment and sets which bottom buttons are enabled. Fragments are added once and
 * after that only hidden and shown, so the same instances are reused across switches. Bus events
 * keep the DVR button in step with the connection, hide the bottom bar in landscape live view and
 * toggle the update badge. Back key presses are first offered to the visible page.
 */
package com.zalvenix.wificam;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.zalvenix.tf023.R;
import com.zalvenix.wificam.bus.EventBus;
import com.zalvenix.wificam.live.BaseFragment;
import com.zalvenix.wificam.live.GeneralSettingFragment;
import com.zalvenix.wificam.live.LivePlayerFragment;
import com.zalvenix.wificam.live.LocalMediaFragment;
import com.zalvenix.wificam.utils.StatusBarUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

public class MainActivity extends BaseActivity implements View.OnClickListener {
    private RelativeLayout dvrButton; // 行车记录仪
    private RelativeLayout localPhotosButton; // 本地相册
    private RelativeLayout generalSettingButton; // 通用设置
    private ImageView dvrIcon;
    private TextView dvrText;
    private ImageView updateBadge;
    private LinearLayout bottomBar;
    /**
     * Each of the three page fields is created in initFragments. resolveCurrentFragment creates it
     * on demand if it is still null.
     */
    private LivePlayerFragment livePlayerFragment;
    /**
     * The fragment currently shown in content_frame, or null until the first page is resolved. It
     * is compared by identity so that switching to the page already shown does nothing.
     */
    private Fragment currentFragment;
    private LocalMediaFragment localPhotosFragment;
    private GeneralSettingFragment generalSettingFragment;

    /**
     * 初始化基本控件
     */
    private void initBase() {
        dvrButton = (RelativeLayout) findViewById(R.id.btn_main_dvr);
        localPhotosButton = (RelativeLayout) findViewById(R.id.btn_main_local_photos);
        generalSettingButton = (RelativeLayout) findViewById(R.id.btn_main_general_setting);
        bottomBar = (LinearLayout) findViewById(R.id.my_main_bottom);
        dvrIcon = (ImageView) findViewById(R.id.iv_main_dvr);
        dvrText = (TextView) findViewById(R.id.tv_main_dvr);
        updateBadge = (ImageView) findViewById(R.id.iv_app_update_mian);
    }

    private void bindListeners() {
        dvrButton.setOnClickListener(this);
        localPhotosButton.setOnClickListener(this);
        generalSettingButton.setOnClickListener(this);
    }

    /**
     * Builds fresh instances of all three pages, then shows the saved page without animation. If
     * the app has no page name, nothing is shown.
     */
    private void initFragments() {
        livePlayerFragment = new LivePlayerFragment();
        localPhotosFragment = new LocalMediaFragment();
        generalSettingFragment = new GeneralSettingFragment();
        // Resolving the page also sets that page's bottom button states. This overrides the DVR
        // state that updateBottomStatus set just before in onCreate.
        Fragment fragment = resolveCurrentFragment();
        if (fragment != currentFragment && fragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // The isAdded check keeps a fragment from being added a second time when it is shown
            // again.
            if (!fragment.isAdded()) {
                transaction.add(R.id.content_frame, fragment);
            }
            if (currentFragment != null) {
                transaction.hide(currentFragment);
            }
            transaction.show(fragment);
            transaction.commit();

            currentFragment = fragment;
        }
    }

    /**
     * Enables or disables the DVR button, icon and text together, from the app's connection flag.
     * The other two buttons are set only in resolveCurrentFragment.
     */
    private void updateBottomStatus() {
        if (app.isDvrConnected()) {
            Log.i("MainActivity", "initBottomStatus:1");
            dvrButton.setEnabled(true);
            dvrIcon.setEnabled(true);
            dvrText.setEnabled(true);
        } else {
            Log.i("MainActivity", "initBottomStatus:2");
            dvrButton.setEnabled(false);
            dvrIcon.setEnabled(false);
            dvrText.setEnabled(false);
        }
    }

    private void updateBadgeVisibility() {
        if (app.hasNewAppVersion()) {
            updateBadge.setVisibility(View.VISIBLE);
        } else {
            updateBadge.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Log.i("MainActivity", "onCreate: ");
        StatusBarUtil.setColor(this, getResources().getColor(R.color.wifi_activity_color));
        pageName = "main_page";
        // Order matters here. Views must be found before listeners and status are set, and
        // initFragments runs after updateBottomStatus so the current page's button states win.
        initBase();
        bindListeners();
        updateBottomStatus();
        initFragments();
        updateBadgeVisibility();
    }

    @Override
    protected void onInit() {
        addDisposable(EventBus.getInstance().observe(43521, Object.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object obj) {
                        // Event 43521 closes the whole screen only when the live page is showing.
                        // On other pages it marks the DVR disconnected and refreshes the bottom
                        // bar.
                        if (currentFragment instanceof LivePlayerFragment) {
                            finish();
                        }
						Log.i("MainActivity", "initBottomStatus NET_DISCONNECT: " + app.isDvrConnected());
                        if (app.isDvrConnected()) {
                            app.setDvrConnected(false);
                        }
                        updateBottomStatus();
                    }
                }));
        addDisposable(EventBus.getInstance().observe(35, Object.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object obj) {
                        if (currentFragment instanceof LivePlayerFragment) {
                            finish();
                        }
                        // Unlike event 43521, this refreshes the bottom bar only when the app
                        // still thought the DVR was connected.
                        if (app.isDvrConnected()) {
                            app.setDvrConnected(false);
                            updateBottomStatus();
                        }
                    }
                }));
        addDisposable(EventBus.getInstance().observe(43528, Object.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object obj) {
                        // The bottom bar follows the live player's orientation: it is shown in
                        // portrait and hidden otherwise.
                        if (livePlayerFragment != null) {
                            if (livePlayerFragment.isPortrait()) {
                                bottomBar.setVisibility(View.VISIBLE);
                            } else {
                                bottomBar.setVisibility(View.GONE);
                            }
                        }
                    }
                }));
        addDisposable(EventBus.getInstance().observe(43522, Boolean.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean obj) {
                        // The Boolean payload is ignored; the badge is recomputed from
                        // app.hasNewAppVersion().
                        updateBadgeVisibility();
                    }
                }));
        addDisposable(EventBus.getInstance().observe(15, Boolean.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean obj) {
                        // The payload is ignored; the connection state is read again from the app.
                        updateBottomStatus();
                    }
                }));
    }

    /**
     * Takes the same steps as initFragments, but adds slide animations and reuses the existing
     * instances. It does nothing when the name maps to the page already shown.
     */
    private void switchFragment() {
        Fragment fragment = resolveCurrentFragment();
        if (fragment != currentFragment && fragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.fragment_cut_in, R.anim.fragment_cut_out);
            if (!fragment.isAdded()) {
                transaction.add(R.id.content_frame, fragment);
            }
            if (currentFragment != null) {
                transaction.hide(currentFragment);
            }
            transaction.show(fragment);
            transaction.commit();
            currentFragment = fragment;
        }
    }

    /**
     * Returns null for a null or unknown page name. The button of the page being shown is
     * disabled, and on the other pages the DVR button is enabled only while connected. For
     * example, "local_photos" with no DVR gives DVR off, photos off and settings on.
     */
    private Fragment resolveCurrentFragment() {
        BaseFragment fragment = null;
        String current = app.getCurrentPage();
        if (current == null) {
            return null;
        }
        switch (current) {
            case "live_player_page":
                if (livePlayerFragment == null) {
                    livePlayerFragment = new LivePlayerFragment();
                }
                dvrButton.setEnabled(false);
                localPhotosButton.setEnabled(true);
                generalSettingButton.setEnabled(true);
                fragment =  livePlayerFragment;
                break;
            case "local_photos":
                if (localPhotosFragment == null) {
                    localPhotosFragment = new LocalMediaFragment();
                }
                if (app.isDvrConnected()) {
                    dvrButton.setEnabled(true);
                } else {
                    dvrButton.setEnabled(false);
                }
                localPhotosButton.setEnabled(false);
                generalSettingButton.setEnabled(true);
                fragment = localPhotosFragment;
                break;
            case "general_page":
                if (generalSettingFragment == null) {
                    generalSettingFragment = new GeneralSettingFragment();
                }
                if (app.isDvrConnected()) {
                    dvrButton.setEnabled(true);
                } else {
                    dvrButton.setEnabled(false);
                }
                localPhotosButton.setEnabled(true);
                generalSettingButton.setEnabled(false);
                // Only the settings page clears the selected state of the DVR icon and text.
                dvrIcon.setSelected(false);
                dvrText.setSelected(false);
                fragment = generalSettingFragment;
                break;
        }

        return fragment;
    }

    @Override
    public void onClick(View v) {
        // Each button writes its page name first, because switchFragment reads the page only
        // through app.getCurrentPage(). Clicking the button of the page already shown changes
        // nothing.
        switch (v.getId()) {
            case R.id.btn_main_local_photos:
                if (!app.getCurrentPage().equals("local_photos")) {
                    app.setCurrentPage("local_photos");
                    switchFragment();
                }
                break;
            case R.id.btn_main_dvr:
                if (!app.getCurrentPage().equals("live_player_page")) {
                    app.setCurrentPage("live_player_page");
                    switchFragment();
                }
                break;
            case R.id.btn_main_general_setting:
                if (!app.getCurrentPage().equals("general_page")) {
                    app.setCurrentPage("general_page");
                    switchFragment();
                }
                break;
        }
    }

    /**
     * Back is consumed (returns true) in three cases, checked in order. On the live page in
     * landscape, the player goes back to portrait. On the photos page, an open dialog is closed;
     * otherwise select mode is left and the list is redrawn. Any other case falls through to
     * super.onKeyUp.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (livePlayerFragment != null
                    && app.getCurrentPage().equals("live_player_page")) {
                if (!livePlayerFragment.isPortrait()) {
                    livePlayerFragment.restoreScreen();
                    return result;
                }
            } else if (localPhotosFragment != null
                    && app.getCurrentPage().equals("local_photos")) {
                if (localPhotosFragment.isDialogShowing()) {
                    localPhotosFragment.dismissDialog();
                    return result;
                }
                if (localPhotosFragment.isSelectMode()) {
                    localPhotosFragment.setSelectMode(false);
                    localPhotosFragment.updateUi();
                    return result;
                }
            }
        }

        return super.onKeyUp(keyCode, event);
    }
}
