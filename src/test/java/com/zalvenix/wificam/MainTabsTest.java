/*
 * Opens MainActivity on a chosen tab by setting the app's current page before building it. It then
 * drives the tabs, the live view's function grid and the general settings against the camera, and
 * starts an update server in one test. Choreographer frames are paused, and settle() advances the
 * main looper 50 ms at a time while real time passes, so camera replies from other threads and UI
 * work posted with delays both get to run. fence() waits until a space query is answered so
 * earlier commands have had their replies. Every activity built goes into opened and is torn down
 * after the test, with recording turned off first.
 */
package com.zalvenix.wificam;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalvenix.standin.UpdateServerStandIn;
import com.zalvenix.tf023.R;
import com.zalvenix.wificam.config.AppConfig;
import com.zalvenix.wificam.live.GeneralSettingFragment;
import com.zalvenix.wificam.live.LivePlayerFragment;
import com.zalvenix.wificam.live.LocalMediaFragment;
import com.zalvenix.wificam.receiver.WifiStateReceiver;
import com.zalvenix.wificam.widget.VideoViewer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's tabs, the live view and general settings, driven as the user does, against
 * the camera, player and update-server stand-ins.
 */
public class MainTabsTest extends CameraTestBase {
    /**
     * Every controller built by open(); closeScreens destroys each one, so a test that destroys
     * one itself must first remove it from this list.
     */
    private final List<ActivityController<MainActivity>> opened = new ArrayList<>();
    /**
     * The most recently built controller, whose configuration turn() changes.
     */
    private ActivityController<MainActivity> controller;

    // Frames come as the clock goes (settle): the record dot blinks as long as the camera records
    @Before
    public void pauseFrames() {
        ShadowChoreographer.setPaused(true);
    }

    // Nothing of a screen outlives its test: the dot stops once the camera no longer records
    @After
    public void closeScreens() {
        app.setRecording(false);
        for (ActivityController<MainActivity> each : opened) {
            each.pause().stop().destroy();
        }
    }

    @Test
    public void eachTabShowsWhenChosenAndTheLiveTabWaitsForTheCamera() throws Exception {
        // Opened on general settings before any connection, so the live-view button and icon start
        // disabled.
        MainActivity main = open("general_page");
        assertEquals(GeneralSettingFragment.class, showing(main));
        assertFalse(main.findViewById(R.id.btn_main_dvr).isEnabled());
        assertFalse(main.findViewById(R.id.iv_main_dvr).isEnabled());

        main.findViewById(R.id.btn_main_local_photos).performClick();
        settle(() -> showing(main) == LocalMediaFragment.class);

        // Connecting enables the live button; only then can the live tab be chosen.
        connect();
        settle(() -> main.findViewById(R.id.btn_main_dvr).isEnabled());
        main.findViewById(R.id.btn_main_dvr).performClick();
        settle(() -> showing(main) == LivePlayerFragment.class);
        main.findViewById(R.id.btn_main_general_setting).performClick();
        settle(() -> showing(main) == GeneralSettingFragment.class);

        // the camera going off closes the screen while the live view shows
        main.findViewById(R.id.btn_main_dvr).performClick();
        settle(() -> showing(main) == LivePlayerFragment.class);
        camera.notifyPhones(35, 0);
        settle(main::isFinishing);
        assertFalse(app.isDvrConnected());
    }

    @Test
    public void theCameraStartsRecordingAndTheStreamPlays() throws Exception {
        // The camera starts out not recording, so the recording seen later was started by the app.
        camera.recording = false;
        connected();
        MainActivity main = open("live_player_page");
        // the camera records, then says its stream is ready, which the player opens
        settle(() -> main.findViewById(R.id.iv_lu).getVisibility() == View.VISIBLE
                && main.findViewById(R.id.wait_live_play_anim).getVisibility() == View.GONE);
        assertTrue(camera.recording);
        assertEquals(View.VISIBLE, main.findViewById(R.id.vLive).getVisibility());

        // the camera stops recording
        camera.recording = false;
        // The flag is cleared before notice 24 is sent, and the test expects that notice to hide
        // the record dot.
        camera.notifyPhones(24, 0);
        settle(() -> main.findViewById(R.id.iv_lu).getVisibility() == View.GONE);
    }

    @Test
    public void aSecondLiveViewKeepsItsStreamWhenTheFirstCloses() throws Exception {
        camera.recording = false;
        connected();
        MainActivity first = open("live_player_page");
        settle(() -> streams(first));
        MainActivity second = open("live_player_page");
        settle(() -> streams(second));
        // Removing the first controller from opened keeps closeScreens from destroying it a second
        // time.
        opened.remove(0).pause().stop().destroy();
        // the second still holds its stream: a live one, whose length is unknown (-1; 0 is no stream)
        assertEquals(-1, ((VideoViewer) second.findViewById(R.id.vLive)).getDuration());
    }

    @Test
    public void photoEventRecordingAndMicrophoneReachTheCameraAndTheIconsFollow() throws Exception {
        camera.eventMillis = 300;
        connected();
        // Clearing the first-load flag lets the live controls act at once; left set, they answer
        // with load_control, as theLiveControlsWaitOnTheFirstOpening shows.
        app.setFirstLoad(false);
        MainActivity main = open("live_player_page");

        tap(main, R.string.photo_graph);
        // The wait view shows as soon as the photo is asked for and is hidden again on success.
        assertEquals(View.VISIBLE, main.findViewById(R.id.wait_photo_graph).getVisibility());
        settle(() -> app.getString(R.string.taking_photo_sucess).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, main.findViewById(R.id.wait_photo_graph).getVisibility());
        assertEquals(2, files("PHO/M_Photo"));

        tap(main, R.string.event_record);
        settle(() -> main.findViewById(R.id.iv_jinjiluxiang).getVisibility() == View.VISIBLE);
        // Both waits are needed: checking only for GONE would pass before the event icon ever
        // appeared.
        settle(() -> main.findViewById(R.id.iv_jinjiluxiang).getVisibility() == View.GONE);
        // One event file and its thumbnail.
        assertEquals(2, files("EVT/M_video"));

        // The microphone starts on, shown by xiaoluying_d; one tap turns it off and changes both
        // this icon and the grid item's icon.
        assertTrue(marked(main.findViewById(R.id.iv_luyin), R.mipmap.xiaoluying_d));
        tap(main, R.string.microphone);
        settle(() -> app.getString(R.string.close_mic_phone).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("off", camera.settings.get("micphone"));
        assertTrue(marked(main.findViewById(R.id.iv_luyin), R.mipmap.xiaoluying_u));
        assertTrue(marked(item(main, R.string.microphone).findViewById(R.id.recy_img_icon), R.mipmap.luying2_));
    }

    @Test
    public void withNoSdCardTheLiveActionsShowTheirMessageAndSendNothing() throws Exception {
        camera.info.put("SD", -1);
        camera.recording = false;
        connected();
        app.setFirstLoad(false);
        MainActivity main = open("live_player_page");
        // Replies under id 37 are watched; the list must be empty after the fence, so neither tap
        // got such a reply.
        List<Object> photos = observe(37, Object.class);

        tap(main, R.string.event_record);
        assertEquals(app.getString(R.string.check_sdcard), ShadowToast.getTextOfLatestToast());
        tap(main, R.string.photo_graph);
        assertEquals(app.getString(R.string.check_sdcard), ShadowToast.getTextOfLatestToast());
        tap(main, R.string.dvr_photos);
        // The camera-files item raises a tips dialog, whose text is read and confirmed, yet no
        // activity starts.
        assertEquals(app.getString(R.string.no_card_no_event), confirmTips());
        assertNull(shadowOf(main).getNextStartedActivity());

        fence();
        assertTrue(photos.isEmpty());
        // Neither ordinary nor event recording started on the camera or in the app.
        assertFalse(camera.recording || camera.eventRecording || app.isRecording());
    }

    @Test
    public void theLiveControlsWaitOnTheFirstOpening() throws Exception {
        connected();
        MainActivity main = open("live_player_page");
        tap(main, R.string.photo_graph);
        // Without setFirstLoad(false), the first opening still counts as loading, so both controls
        // answer with load_control.
        assertEquals(app.getString(R.string.load_control), ShadowToast.getTextOfLatestToast());
        tap(main, R.string.microphone);
        assertEquals(app.getString(R.string.load_control), ShadowToast.getTextOfLatestToast());
        fence();
        // No photo reached the card and the microphone stayed on.
        assertEquals(0, files("PHO/M_Photo"));
        assertEquals("on", camera.settings.get("micphone"));
    }

    @Test
    public void theCameraFilesAndTheDeviceSettingsOpenFromTheLiveView() throws Exception {
        connected();
        app.setFirstLoad(false);
        MainActivity main = open("live_player_page");
        tap(main, R.string.dvr_photos);
        // With a card present, the tips dialog shows see_event_stop_rec, and confirming it starts
        // DvrPhotosActivity.
        assertEquals(app.getString(R.string.see_event_stop_rec), confirmTips());
        assertEquals(DvrPhotosActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.btn_dev_setting).performClick();
        assertEquals(DeviceSettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void landscapeHidesTheBarsAndBackReturnsToPortrait() throws Exception {
        connected();
        MainActivity main = open("live_player_page");
        // In landscape all four bars hide and the window gets the full-screen flag.
        turn(Configuration.ORIENTATION_LANDSCAPE);
        int[] bars = {R.id.my_live_title, R.id.recy_view_live, R.id.img_xixian, R.id.my_main_bottom};
        for (int id : bars) {
            assertEquals(View.GONE, main.findViewById(id).getVisibility());
        }
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        // In landscape, back does not finish the screen; it requests sensor portrait instead.
        main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(main.isFinishing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, main.getRequestedOrientation());
        // The test delivers the portrait change itself; after it the bars return and the
        // full-screen flag is cleared.
        turn(Configuration.ORIENTATION_PORTRAIT);
        for (int id : bars) {
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        }
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    @Config(qualifiers = "zh")
    public void generalSettingsOpenTheirPagesAndTheBadgeFollowsTheUpdateFlag() throws Exception {
        MainActivity main = open("general_page");
        int[] rows = {R.id.btn_general_help, R.id.btn_user_agreement, R.id.btn_disclaimer, R.id.btn_app_info};
        Class<?>[] pages = {HelpActivity.class, UserAgreementActivity.class, DisclaimerActivity.class, AppInfoActivity.class};
        for (int i = 0; i < rows.length; i++) {
            main.findViewById(rows[i]).performClick();
            assertEquals(pages[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        // No update has been offered yet, so both badges are hidden.
        assertEquals(View.GONE, main.findViewById(R.id.iv_app_update_1).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.iv_app_update_mian).getVisibility());

        // the update server offers a newer app
        UpdateServerStandIn server = new UpdateServerStandIn(folder.newFolder("updates"), AppConfig.cameraIp);
        server.start();
        try {
            // The static update URLs are pointed at the server before the network change triggers
            // the check.
            AppConfig.appUpdateUrl = server.url("DVR_APP.txt");
            AppConfig.tf023ConfigUrl = server.url("TF023.txt");
            // Publishes version 1.1.0 with a 100-byte package.
            server.publishApp("1.1.0", 2, new byte[100]);
            networkChanges();
            settle(() -> main.findViewById(R.id.iv_app_update_1).getVisibility() == View.VISIBLE);
        } finally {
            server.stop();
        }
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_app_update_mian).getVisibility());

        // joining the camera afterwards keeps the offer
        connect();
        // A second MainActivity built after connecting also shows the badge, so the offer is kept
        // outside the first screen.
        assertEquals(View.VISIBLE, open("general_page").findViewById(R.id.iv_app_update_1).getVisibility());

        // The general settings back button finishes the main screen.
        main.findViewById(R.id.btn_general_setting_back).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    @Config(qualifiers = "en")
    public void anEnglishPhoneHasNoAgreementOrDisclaimerRows() {
        // Under en the agreement and disclaimer rows and their divider lines are hidden, while
        // help stays visible.
        MainActivity main = open("general_page");
        int[] hidden = {R.id.btn_user_agreement, R.id.btn_disclaimer, R.id.iv_user_agreement_xian, R.id.iv_disclaimer_xian};
        for (int id : hidden) {
            assertEquals(View.GONE, main.findViewById(id).getVisibility());
        }
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_general_help).getVisibility());
    }

    private MainActivity open(String page) {
        // Setting the current page before building decides which tab the activity shows first.
        app.setCurrentPage(page);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Recorded both for closeScreens and as controller for turn().
        opened.add(controller);
        return controller.get();
    }

    // Connected, with the camera's first answers taken in
    private void connected() throws Exception {
        connect();
        // The fence makes the camera's first answers to the new connection arrive before any
        // screen opens.
        fence();
    }

    // The class of the one tab that shows
    private static Class<?> showing(MainActivity main) {
        // The assertNull inside the loop fails as soon as a second visible fragment is found; with
        // none visible the result is null.
        Class<?> shown = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment.isAdded() && !fragment.isHidden()) {
                assertNull(shown);
                shown = fragment.getClass();
            }
        }
        return shown;
    }

    private void turn(int orientation) throws Exception {
        // A copy of the current configuration, changed only in orientation, goes to
        // configurationChange, which delivers it to the activity; settle(() -> true) then runs one
        // 50 ms looper step.
        Configuration config = new Configuration(controller.get().getResources().getConfiguration());
        config.orientation = orientation;
        controller.configurationChange(config);
        settle(() -> true);
    }

    // The live picture shows and no longer waits
    private static boolean streams(MainActivity main) {
        return main.findViewById(R.id.vLive).getVisibility() == View.VISIBLE
                && main.findViewById(R.id.wait_live_play_anim).getVisibility() == View.GONE;
    }

    // Taps the function in the live view's grid that has this label
    private static void tap(MainActivity main, int label) {
        item(main, label).performClick();
    }

    private static View item(MainActivity main, int label) {
        // The grid is measured 480 wide and at most 800 tall, then laid out, so its items are
        // present as children to search.
        ViewGroup grid = main.findViewById(R.id.recy_view_live);
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        grid.layout(0, 0, 480, grid.getMeasuredHeight());
        for (int i = 0; i < grid.getChildCount(); i++) {
            View item = grid.getChildAt(i);
            if (main.getString(label).equals(((TextView) item.findViewById(R.id.recy_tv_title)).getText().toString())) {
                return item;
            }
        }
        // A label that no laid-out item shows fails the test here.
        throw new AssertionError("no function " + main.getString(label));
    }

    // Confirms the live view's tips dialog and tells what it said
    private static String confirmTips() {
        // The latest dialog must be the open tips dialog; reading its title before confirming
        // keeps the text after the dialog closes.
        Dialog dialog = ShadowDialog.getLatestDialog();
        String said = ((TextView) dialog.findViewById(R.id.tips_dialog_title)).getText().toString();
        dialog.findViewById(R.id.btn_tips_confirm).performClick();
        return said;
    }

    // A file and its thumbnail count two
    private int files(String folder) {
        // list() gives null for a missing folder, so the folder must exist on the card.
        return new File(camera.root, folder).list().length;
    }

    private static boolean marked(View view, int icon) {
        return view.getBackground().getConstantState()
                .equals(view.getContext().getDrawable(icon).getConstantState());
    }

    // Runs the main looper with its clock going, until the condition holds (ten seconds at most)
    private static void settle(Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time, while each idleFor moves the looper's clock 50 ms and
        // runs what falls due, and the 20 ms sleep lets replies on other threads arrive. A
        // condition still false after ten seconds gets one last check that fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        assertTrue("timed out", condition.call());
    }

    // Every command sent before this one has been answered once the camera answers it
    private void fence() throws Exception {
        // settle keeps the main looper running while it waits, so the UI work from answered
        // replies has run by the time it returns.
        List<Object> space = observe(14, Object.class);
        app.queryTotalSpace();
        settle(sizeIs(space, 1));
    }

    // The phone loses its network and gets one back, which starts the update check
    private void networkChanges() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The single WifiStateReceiver instance is registered for CONNECTIVITY_ACTION so the
        // broadcasts below reach it.
        app.registerReceiver(WifiStateReceiver.getInstance(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // First no active network, then a connected Wi-Fi one; each broadcast is followed by a
        // settle step, so it is handled before the next state is set.
        shadowOf(manager).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle(() -> true);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle(() -> true);
    }
}
