/*
 * Runs the app from StartActivity through ConnectActivity against the test camera and the phone
 * Wi-Fi of PhoneWifiTestBase. Each test sets up saved preferences, files on disk, installed
 * packages, nearby networks or camera replies, then launches StartActivity, waits for it to finish
 * and builds ConnectActivity from the intent it started. Taps on the connect screen are followed
 * through the intents it starts, the dialogs and toasts it shows, the button texts and the app's
 * connection state. Every screen built through open is kept so the after-test method can close it,
 * and files made through phoneFile are deleted there too.
 */
package com.zalvenix.wificam;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.zalvenix.tf023.R;
import com.zalvenix.wificam.config.AppConfig;
import com.zalvenix.wificam.entity.FwInfo;
import com.zalvenix.wificam.entity.PathEntity;
import com.zalvenix.wificam.utils.DbUtils;
import com.zalvenix.wificam.utils.PrefsUtils;
import com.zalvenix.wificam.utils.TimeUtil;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app from its launcher: the splash, the connect screen joining the camera's Wi-Fi and the
 * camera, and what the camera may answer instead.
 */
public class StartAndConnectTest extends PhoneWifiTestBase {
    /**
     * Files written by phoneFile, deleted after each test.
     */
    private final List<File> phoneFiles = new ArrayList<File>();
    /**
     * Every screen opened through open, in the order opened, so each can be closed after the test.
     */
    private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();
    /**
     * Kept to pause and resume the connect screen around the Wi-Fi list screen.
     */
    private ActivityController<ConnectActivity> controller;
    /**
     * The connect screen of the latest launch; the helpers below read it.
     */
    private ConnectActivity connect;

    // The screens close, as they do when the app ends, and take their answers to the bus with them
    @After
    public void closeScreensAndRemovePhoneFiles() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        // Cleared so a test that calls this midway and launches again closes only the new screens
        // the second time.
        screens.clear();
        for (File file : phoneFiles) {
            // A file already gone only fails to delete; the result is ignored.
            file.delete();
        }
    }

    @Test
    public void theSplashLoadsThePhoneFilesAndSettingsThenOpensTheConnectScreen() throws Exception {
        // Files in the three phone folders and saved settings, all read by the splash before it
        // hands over.
        phoneFile(AppConfig.drfDir, "20261201_100000.MP4");
        phoneFile(AppConfig.evtDir, "20261202_080000.MP4");
        phoneFile(AppConfig.phoDir, "20261203_090000.JPG");
        save("wifi_ssid", "MyDVR-0001");
        save("wifi_password", "12345678");
        save("fw_model", "TF023");
        save("fw_version", "V1.0.0");
        // The database holds V1.2.0 for TF023 while the saved fw_version is V1.0.0; each is read
        // into its own place.
        DbUtils.replace(new FwInfo("TF023", "V1.2.0", null));
        launch();
        // titles gives names without the extension, so 20261201_100000.MP4 is checked as
        // 20261201_100000.
        assertTrue(titles(app.getLocalVideoList()).containsAll(Arrays.asList("20261201_100000", "20261202_080000")));
        assertTrue(titles(app.getLocalPhotoList()).contains("20261203_090000"));
        assertEquals("MyDVR-0001", app.getDvrSsid());
        assertEquals("12345678", app.getDvrPassword());
        assertEquals("V1.0.0", app.getFwInfo().getVerName());
        assertEquals("V1.2.0", app.getLocalFwInfos().get("TF023").getVerName());
        // Not connected yet: the button offers to connect and the live view button is off.
        assertEquals(connect.getString(R.string.connect_dvr), text(R.id.btn_connect));
        assertFalse(connect.findViewById(R.id.btn_dvr).isEnabled());
    }

    @Test
    public void theSavedCameraIsJoinedAndItsLiveTabOpens() throws Exception {
        // The saved network is in range, so the join the connect button asks for goes through.
        saved("MyDVR-0001", "12345678");
        inRange("MyDVR-0001", -60);
        launch();
        connect.findViewById(R.id.btn_connect).performClick();
        // Right after the tap the button reads connecting; the rest runs later and is waited for
        // through started.
        assertEquals(connect.getString(R.string.connecting_dvr), text(R.id.btn_connect));
        Intent main = started();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The main screen learns which page to show from the app's current page.
        assertEquals("live_player_page", app.getCurrentPage());
        assertTrue(app.isDvrConnected());
        assertEquals(connect.getString(R.string.connect_succeed), text(R.id.btn_connect));
        assertTrue(connect.findViewById(R.id.btn_dvr).isEnabled());
    }

    @Test
    public void closingTheScreenEndsTheTimersOfItsConnect() throws Exception {
        saved("MyDVR-0001", "12345678");
        inRange("MyDVR-0001", -60);
        launch();
        // java.util.Timer names its threads Timer-N; those alive before the tap are set aside so
        // only the connect's own are watched.
        Set<Thread> before = timerThreads();
        connect.findViewById(R.id.btn_connect).performClick();
        started();
        Set<Thread> timers = timerThreads();
        timers.removeAll(before);
        // The connect must have started at least one timer, or the check below would prove
        // nothing.
        assertFalse(timers.isEmpty());
        closeScreensAndRemovePhoneFiles();
        // Polled until none of the new timer threads is alive.
        waitFor(() -> timers.stream().noneMatch(Thread::isAlive));
    }

    private static Set<Thread> timerThreads() {
        Set<Thread> timers = new HashSet<Thread>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-")) {
                timers.add(thread);
            }
        }
        return timers;
    }

    @Test
    public void anotherCameraModelIsRefusedAndItsAppOffered() throws Exception {
        // The camera reports model TF099.
        camera.info.put("model", "TF099");
        saved("MyDVR-0001", "12345678");
        inRange("MyDVR-0001", -60);
        launch();
        connect.findViewById(R.id.btn_connect).performClick();
        waitFor(dialogSays(R.string.go_to_download_app));
        // No screen opens while the download offer is shown.
        assertNull(shadowOf(connect).getNextStartedActivity());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_tips_confirm).performClick();
        Intent browser = shadowOf(connect).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Confirm opens AppConfig.htmlConfigUrl in a viewer, and the camera session is then
        // dropped, which is polled.
        assertEquals(AppConfig.htmlConfigUrl, browser.getDataString());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !app.isDvrConnected();
            }
        });
    }

    @Test
    public void aCameraOutOfRangeIsReportedAndTheListOpens() throws Exception {
        saved("MyDVR-0001", "12345678");
        // Only a different network is in range, so the saved camera is not found.
        inRange("MyDVR-0002", -60);
        launch();
        connect.findViewById(R.id.btn_connect).performClick();
        Intent list = started();
        assertEquals(WifiListActivity.class.getName(), list.getComponent().getClassName());
        // The list screen opens with the not-nearby toast, and the button goes back to connect.
        assertEquals(connect.getString(R.string.connect_dvr_not_nearly), ShadowToast.getTextOfLatestToast());
        assertEquals(connect.getString(R.string.connect_dvr), text(R.id.btn_connect));
    }

    @Test
    public void aCameraPickedFromTheListIsConnectedOnReturn() throws Exception {
        // No saved network: the tap asks to pick one first and starts the list.
        inRange("MyDVR-0001", -60);
        launch();
        connect.findViewById(R.id.btn_connect).performClick();
        assertEquals(connect.getString(R.string.connect_dvr_first), ShadowToast.getTextOfLatestToast());
        Intent request = shadowOf(connect).getNextStartedActivity();
        // The connect screen is paused while the list is on top and resumed after, as on a real
        // return.
        controller.pause();
        final WifiListActivity list = open(Robolectric.buildActivity(WifiListActivity.class, request)).get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polled, since the network title shows only after the list screen has opened.
                return "MyDVR-0001".equals(((TextView) list.findViewById(R.id.wifi_title)).getText().toString());
            }
        });
        ((TextView) list.findViewById(R.id.wifi_password)).setText("12345678");
        // Adding the network with its password ends the list screen.
        list.findViewById(R.id.btn_add_wifi).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.isFinishing();
            }
        });
        // On resume the connect screen joins the picked camera, which becomes the app's saved
        // SSID.
        controller.resume();
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        assertEquals("MyDVR-0001", app.getDvrSsid());
    }

    @Test
    public void theTabButtonsOpenTheAlbumAndSettingsAndTheLiveViewOnlyWhenConnected() throws Exception {
        launch();
        // These two buttons work without a camera and pick the main screen's page through the
        // app's current page.
        connect.findViewById(R.id.btn_local_photos).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(connect).getNextStartedActivity().getComponent().getClassName());
        assertEquals("local_photos", app.getCurrentPage());
        connect.findViewById(R.id.btn_general_setting).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(connect).getNextStartedActivity().getComponent().getClassName());
        assertEquals("general_page", app.getCurrentPage());
        assertFalse(connect.findViewById(R.id.btn_dvr).isEnabled());
        // The live view button and its label stay off until connected.
        assertFalse(connect.findViewById(R.id.dvr_text).isEnabled());

        // connected, the live tab opens by itself; back on this screen its button opens it again
        connect();
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        assertEquals("live_player_page", app.getCurrentPage());
        assertTrue(connect.findViewById(R.id.btn_dvr).isEnabled());
        assertTrue(connect.findViewById(R.id.dvr_text).isEnabled());
        // Another page is set first, so the check below shows the button set the live page again.
        app.setCurrentPage("general_page");
        connect.findViewById(R.id.btn_dvr).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(connect).getNextStartedActivity().getComponent().getClassName());
        assertEquals("live_player_page", app.getCurrentPage());
    }

    @Test
    public void aBusyCameraIsShownAndLetGo() throws Exception {
        // The camera answers busy: a dialog says so and the app stays unconnected.
        camera.busy = true;
        saved("MyDVR-0001", "12345678");
        inRange("MyDVR-0001", -60);
        launch();
        connect.findViewById(R.id.btn_connect).performClick();
        waitFor(dialogSays(R.string.system_busy));
        assertEquals(connect.getString(R.string.connect_dvr), text(R.id.btn_connect));
        assertFalse(app.isDvrConnected());
    }

    @Test
    public void aCameraKeepingAnEventAsksAndConnectsAllTheSameOrNot() throws Exception {
        // The camera reports an event being recorded; cancel in its dialog drops the connect, and
        // confirm goes ahead with it.
        camera.eventRecording = true;
        saved("MyDVR-0001", "12345678");
        inRange("MyDVR-0001", -60);
        launch();
        connect.findViewById(R.id.btn_connect).performClick();
        waitFor(dialogSays(R.string.event_or_connect));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_tips_cancel).performClick();
        assertEquals(connect.getString(R.string.connect_dvr), text(R.id.btn_connect));
        assertFalse(app.isDvrConnected());

        connect.findViewById(R.id.btn_connect).performClick();
        waitFor(dialogSays(R.string.event_or_connect));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_tips_confirm).performClick();
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(app.isDvrConnected());
    }

    @Test
    public void aLostCameraIsReportedAndItsSessionCleared() throws Exception {
        saved("MyDVR-0001", "12345678");
        inRange("MyDVR-0001", -60);
        launch();
        connect.findViewById(R.id.btn_connect).performClick();
        started();
        // This notice from the camera ends the session: the app shows disconnect_dvr and returns
        // to the unconnected state.
        camera.notifyPhones(35, 0);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return connect.getString(R.string.disconnect_dvr).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertFalse(app.isDvrConnected());
        assertEquals(connect.getString(R.string.connect_dvr), text(R.id.btn_connect));
        assertFalse(connect.findViewById(R.id.btn_dvr).isEnabled());
    }

    @Test
    public void theSdFormatReminderComesAfterAHundredDays() throws Exception {
        launch();
        // A first launch stores today as dvr_use_time and shows no reminder.
        assertEquals(TimeUtil.getCurrentDate(), PrefsUtils.getSavedString(app, "dvr_use_time"));
        assertNull(ShadowDialog.getLatestDialog());
        // The first launch's screens are closed before launching again.
        closeScreensAndRemovePhoneFiles();

        // A use time long past makes the next launch show the format reminder, its message ending
        // with that date.
        save("dvr_use_time", "2020-01-01");
        launch();
        // Called once, not polled: the dialog must already be showing when launch returns.
        assertTrue(dialogSays(R.string.format_sd_tips).call());
        assertTrue(message(ShadowDialog.getLatestDialog()).endsWith("2020-01-01"));
    }

    @Test
    public void anOldAppOfTheCameraIsOfferedForRemoval() throws Exception {
        PackageInfo old = new PackageInfo();
        old.packageName = "com.zalvenix.wificam";
        old.applicationInfo = new ApplicationInfo();
        old.applicationInfo.packageName = old.packageName;
        // An installed package with this name makes the connect screen offer its removal; confirm
        // starts ACTION_DELETE for its package URI.
        shadowOf(app.getPackageManager()).installPackage(old);
        launch();
        assertTrue(dialogSays(R.string.find_old_app).call());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_tips_confirm).performClick();
        Intent remove = shadowOf(connect).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, remove.getAction());
        assertEquals("package:com.zalvenix.wificam", remove.getDataString());
    }

    // From the launcher: the splash hands over to the connect screen
    private void launch() throws Exception {
        // setup runs the splash to resume; it finishes itself after loading, so finishing is
        // polled.
        final StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return start.isFinishing();
            }
        });
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(ConnectActivity.class.getName(), next.getComponent().getClassName());
        // Built from the splash's own intent, with whatever extras it carries; open keeps the
        // controller for closing.
        controller = open(Robolectric.buildActivity(ConnectActivity.class, next));
        connect = controller.get();
    }

    private <T extends android.app.Activity> ActivityController<T> open(ActivityController<T> screen) {
        screens.add(screen);
        return screen.setup();
    }

    private Intent started() throws Exception {
        // An array lets the anonymous Callable hand the intent out.
        final Intent[] next = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity removes the intent it returns, so each call to started
                // takes one start off the queue.
                next[0] = shadowOf(connect).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    private Callable<Boolean> dialogSays(final int id) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // startsWith, since some messages add text after the string, as the format
                // reminder adds its date.
                return dialog != null && dialog.isShowing() && message(dialog).startsWith(connect.getString(id));
            }
        };
    }

    private static String message(Dialog dialog) {
        // The dialogs put their text in one of two views; whichever this dialog has is read.
        TextView text = dialog.findViewById(R.id.tips_dialog_title);
        if (text == null) {
            text = dialog.findViewById(R.id.dialog_tips_info);
        }
        return text.getText().toString();
    }

    private static List<String> titles(List<PathEntity> files) {
        List<String> titles = new ArrayList<String>();
        for (PathEntity file : files) {
            titles.add(file.getTitle());
        }
        return titles;
    }

    private String text(int id) {
        return ((TextView) connect.findViewById(id)).getText().toString();
    }

    private void saved(String ssid, String password) {
        save("wifi_ssid", ssid);
        save("wifi_password", password);
    }

    private void save(String key, String value) {
        PrefsUtils.saveString(app, key, value);
    }

    private void phoneFile(String dir, String name) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        // The file holds its own name's bytes, so it is not empty.
        Files.write(file.toPath(), name.getBytes("UTF-8"));
        phoneFiles.add(file);
    }
}
