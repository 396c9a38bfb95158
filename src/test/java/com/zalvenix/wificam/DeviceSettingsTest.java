/*
 * Drives each device-settings screen through Robolectric against the camera from CameraTestBase.
 * The tests preload the camera through camera.settings and camera.info before connect() and read
 * them back afterwards to see what the app sent. Each test opens a screen with open(), clicks its
 * views and waits with waitFor until a toast, a setting or a finishing screen shows the outcome.
 * Tests that must prove nothing was sent watch a reply id with observe() and then call fence().
 * choose() holds the pick-then-repick steps shared by the four selection screens.
 */
package com.zalvenix.wificam;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvenix.tf023.R;
import com.zalvenix.wificam.utils.PrefsUtils;
import com.zalvenix.wificam.utils.TimeUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device settings menu and its nine screens, driven as the user does, against the camera.
 */
public class DeviceSettingsTest extends CameraTestBase {

    @Test
    public void theMenuOpensEachScreenAndClosesWhenTheCameraGoesOff() throws Exception {
        // rows and screens are paired by index, so clicking rows[i] must start screens[i]; both
        // arrays must keep the same order and length.
        int[] rows = {R.id.btn_set_wifi_password, R.id.btn_device_info, R.id.btn_device_sd_space,
                R.id.btn_format_sdcard, R.id.btn_restore_factory, R.id.btn_impact_setting,
                R.id.btn_parking_monitor, R.id.btn_video_quality, R.id.btn_video_time_setting};
        Class<?>[] screens = {SetWifiPasswordActivity.class, DeviceInfoAcitivty.class,
                DeviceSDSpaceActivity.class, FormatSDCardActivity.class, RestoreFactoryActivity.class,
                ImpactSettingActivity.class, ParkingMonitorActivity.class, VideoQualityActivity.class,
                VideoTimeSettingActivity.class};
        connect();
        DeviceSettingActivity menu = open(DeviceSettingActivity.class);
        for (int i = 0; i < rows.length; i++) {
            menu.findViewById(rows[i]).performClick();
            // getNextStartedActivity takes the started intent off the queue, so each pass sees
            // only the activity its own click started.
            assertEquals(screens[i].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        }
        // The test expects notice 35 with argument 0 to finish the menu, the same notice the
        // hotspot test relies on when the camera goes off.
        camera.notifyPhones(35, 0);
        waitFor(menu::isFinishing);
    }

    @Test
    public void aNewHotspotPasswordIsKeptByTheCameraWhichRestarts() throws Exception {
        // Preloaded so the screen has a current password to fill both fields with before anything
        // is typed.
        camera.settings.put("AP_PASSWD", "oldsecret1");
        connect();
        SetWifiPasswordActivity screen = open(SetWifiPasswordActivity.class);
        EditText first = screen.findViewById(R.id.tx_wifi_password1);
        EditText second = screen.findViewById(R.id.tx_wifi_password2);
        // The fields fill from the camera's answer, which arrives later than setup, so the test
        // waits before typing over them.
        waitFor(() -> "oldsecret1".equals(first.getText().toString()) && "oldsecret1".equals(second.getText().toString()));

        first.setText("newsecret2");
        second.setText("newsecret2");
        screen.findViewById(R.id.btn_save_wifi_password).performClick();
        // the camera restarts a second later and says it is going off, which closes the screen
        waitFor(screen::isFinishing);
        // A saved password must reach three places: the camera's setting, the app's own copy and
        // the saved preference.
        assertEquals("newsecret2", camera.settings.get("AP_PASSWD"));
        assertEquals("newsecret2", app.getDvrPassword());
        assertEquals("newsecret2", PrefsUtils.getSavedString(app, "wifi_password"));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.changing_password_success)));
    }

    @Test
    public void mismatchedEmptyOrShortPasswordsAreRefusedWithTheirMessage() throws Exception {
        connect();
        SetWifiPasswordActivity screen = open(SetWifiPasswordActivity.class);
        EditText first = screen.findViewById(R.id.tx_wifi_password1);
        EditText second = screen.findViewById(R.id.tx_wifi_password2);
        // Waiting for the camera's unchanged password shows the screen has finished loading before
        // the refused clicks start.
        waitFor(() -> "12345678".equals(first.getText().toString()));
        // Collection under id 18 starts here; the list must still be empty after the fence,
        // proving no refused try reached the camera.
        List<Object> replies = observe(18, Object.class);
        // tries[i] goes with messages[i]: two different entries, two empty ones, and matching
        // seven-character entries refused with password_8_num.
        String[][] tries = {{"newsecret2", "newsecret3"}, {"", ""}, {"short12", "short12"}};
        int[] messages = {R.string.two_password_defferent, R.string.password_not_null, R.string.password_8_num};
        for (int i = 0; i < tries.length; i++) {
            first.setText(tries[i][0]);
            second.setText(tries[i][1]);
            screen.findViewById(R.id.btn_save_wifi_password).performClick();
            // The toast is read right after the click without waiting, so each refusal happens on
            // the click itself.
            assertEquals(app.getString(messages[i]), ShadowToast.getTextOfLatestToast());
        }
        fence();
        assertTrue(replies.isEmpty());
        assertEquals("12345678", camera.settings.get("AP_PASSWD"));
    }

    @Test
    public void deviceInfoShowsWhatTheCameraReported() throws Exception {
        // Only the three version strings are preset; the name, model and MAC expected below are
        // not set by this test.
        camera.info.put("fw_ver", "V3.2.1");
        camera.info.put("hw_ver", "H2");
        camera.info.put("updater_ver", "U5");
        connect();
        DeviceInfoAcitivty screen = open(DeviceInfoAcitivty.class);
        int[] views = {R.id.tv_dev_name, R.id.tv_dev_model, R.id.tv_dev_fw_ver, R.id.tv_dev_hw_ver,
                R.id.tv_dev_updater_ver, R.id.tv_dev_wifi_mac};
        String[] shown = {"ZALVENIX", "TF023", "V3.2.1", "H2", "U5", "02:00:00:00:00:01"};
        for (int i = 0; i < views.length; i++) {
            assertEquals(shown[i], text(screen, views[i]));
        }
    }

    @Test
    public void sdSpaceShowsTotalUsedAndFreeFromTheCamera() throws Exception {
        // 4 × 1024 × 1024 KB is 4 GB; with the one 1 << 30 byte video counting as 1 GB used, 3 GB
        // is left free, each shown with two decimals.
        camera.capacityKb = 4L * 1024 * 1024;
        // setLength extends the file to 1 GB without writing any content into it.
        try (RandomAccessFile video = new RandomAccessFile(new File(camera.root, "DRF/M_video/NORM_20261201_100000A.MP4"), "rw")) {
            video.setLength(1L << 30);
        }
        connect();
        DeviceSDSpaceActivity screen = open(DeviceSDSpaceActivity.class);
        // Waiting on the free-space field ensures the camera's answer has arrived before all three
        // fields are read.
        waitFor(() -> text(screen, R.id.tv_dev_free_space).length() > 0);
        assertEquals("4.00GB", text(screen, R.id.tv_dev_total_space));
        assertEquals("1.00GB", text(screen, R.id.tv_dev_used_space));
        assertEquals("3.00GB", text(screen, R.id.tv_dev_free_space));
    }

    @Test
    public void formattingAfterConfirmingEmptiesTheCard() throws Exception {
        // A video with its thumbnail and a photo in a second folder give formatting files to
        // remove in more than one place.
        File video = cameraFile("DRF/M_video", "NORM_20261201_100000A.MP4");
        File thumbnail = cameraFile("DRF/M_video", "NORM_20261201_100000AT.JPG");
        File photo = cameraFile("PHO/M_Photo", "PHOTO_20261203_090000A.JPG");
        connect();
        // Loading the normal-video list first lets the test check that formatting also empties the
        // app's copy of it.
        app.sendCommand("normal", 0);
        // The folder holds a video and its thumbnail, yet the list has a single entry.
        waitFor(sizeIs(app.getVideoList(), 1));
        FormatSDCardActivity screen = open(FormatSDCardActivity.class);
        screen.findViewById(R.id.btn_start_format_sdcard).performClick();
        // Formatting starts only once the confirm button of the dialog raised by the first click
        // is pressed.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_confirm).performClick();
        waitFor(() -> app.getString(R.string.format_dvr_sdcard_success).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(video.exists() || thumbnail.exists() || photo.exists());
        assertTrue(app.getVideoList().isEmpty());
        // The waiting view is hidden again after the format succeeds.
        assertEquals(View.GONE, screen.findViewById(R.id.wait_format_sd_card).getVisibility());
        // ConnectActivity reads this back as a number of days
        assertEquals(TimeUtil.getCurrentDate(), PrefsUtils.getSavedString(app, "dvr_use_time"));

        // another format within three seconds is refused
        screen.findViewById(R.id.btn_start_format_sdcard).performClick();
        assertEquals(app.getString(R.string.control_sdcard_most), ShadowToast.getTextOfLatestToast());
        // The latest dialog is still the first, already confirmed one; had the refused click
        // raised a new dialog, it would be the latest and showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void factoryResetRestoresTheDefaultsAndDisconnects() throws Exception {
        // Two non-default values, so the reset visibly turns them back to 3min and low.
        camera.settings.put("clip_duration", "5min");
        camera.settings.put("event_sensitivity", "high");
        connect();
        RestoreFactoryActivity screen = open(RestoreFactoryActivity.class);
        screen.findViewById(R.id.btn_start_restore_factory).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_confirm).performClick();
        // dvr_reset is the toast waited for as the latest; the success toast is checked with
        // showedToast, which covers every toast shown so far.
        waitFor(() -> app.getString(R.string.dvr_reset).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.reset_system_sucess)));
        assertEquals("3min", camera.settings.get("clip_duration"));
        assertEquals("low", camera.settings.get("event_sensitivity"));
        assertEquals(View.GONE, screen.findViewById(R.id.wait_restore_factory).getVisibility());
        // Once reset, the app has dropped its link to the camera.
        assertFalse(app.isDvrConnected());
        // the link was closed: the next command connects again, and the camera greets the app anew
        app.queryFreeSpace();
        waitFor(app::isDvrConnected);
    }

    @Test
    public void collisionSensitivityIsSentKeptAndMarked() throws Exception {
        // Impact sensitivity goes from the low mark to the high one; 48 is the reply id counted to
        // prove the repeat click sends nothing.
        choose(ImpactSettingActivity.class, R.id.btn_impact_lower, R.id.btn_impact_height, 48, "event_sensitivity", "high");
        assertEquals("high", app.getEventSensitivity());
    }

    @Test
    public void parkingMonitorIsSentKeptAndMarked() throws Exception {
        choose(ParkingMonitorActivity.class, R.id.btn_parking_monitor_close, R.id.btn_parking_monitor_open, 82, "parking_monitor", "on");
        assertTrue(app.isParkingMode());
    }

    @Test
    public void videoResolutionIsSentKeptAndMarked() throws Exception {
        choose(VideoQualityActivity.class, R.id.btn_video_quality_heigh, R.id.btn_video_quality_lower, 40, "video_resolution", "1280x720 30P 16:9");
        assertEquals("1280x720 30P 16:9", app.getVideoResolution());
    }

    @Test
    public void clipLengthIsSentKeptAndMarked() throws Exception {
        // choose returns the screen still open, so a second change can be tried right after the
        // first.
        Activity screen = choose(VideoTimeSettingActivity.class, R.id.btn_video_time_setting_3, R.id.btn_video_time_setting_5, 41, "clip_duration", "5min");
        assertEquals("5min", app.getClipDuration());

        // another length within three seconds of the last is refused
        List<Object> replies = observe(41, Object.class);
        // Tapping a different length at once must be refused on the click, with no command sent.
        screen.findViewById(R.id.btn_video_time_setting_1).performClick();
        assertEquals(app.getString(R.string.wait_most), ShadowToast.getTextOfLatestToast());
        fence();
        assertTrue(replies.isEmpty());
        assertEquals("5min", camera.settings.get("clip_duration"));
        // The mark stays on the length the camera kept.
        assertTrue(marked(screen.findViewById(R.id.btn_video_time_setting_5)));
    }

    @Test
    public void withNoSdCardTheScreensThatCheckItSendNothing() throws Exception {
        // SD set to -1 makes the camera report that no card is present.
        camera.info.put("SD", -1);
        connect();
        // Space replies under id 14 are counted separately: only fence's own query may be
        // answered, so a count of one shows the SD-space screen sent no query.
        List<Object> spaces = observe(14, Object.class);
        // One watch per reply id; after the fence each of these lists must be empty.
        int[] replyIds = {17, 18, 40, 41, 82};
        List<List<Object>> replies = new java.util.ArrayList<>();
        for (int id : replyIds) {
            replies.add(observe(id, Object.class));
        }
        String noCard = app.getString(R.string.check_sdcard);

        SetWifiPasswordActivity password = open(SetWifiPasswordActivity.class);
        ((EditText) password.findViewById(R.id.tx_wifi_password1)).setText("newsecret2");
        ((EditText) password.findViewById(R.id.tx_wifi_password2)).setText("newsecret2");
        // Resetting toasts before the click makes the check below see only the message this click
        // caused.
        ShadowToast.reset();
        password.findViewById(R.id.btn_save_wifi_password).performClick();
        assertEquals(noCard, ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        open(DeviceSDSpaceActivity.class);
        assertEquals(noCard, ShadowToast.getTextOfLatestToast());

        int[][] taps = {{0, R.id.btn_start_format_sdcard}, {1, R.id.btn_parking_monitor_open},
                {2, R.id.btn_video_quality_lower}, {3, R.id.btn_video_time_setting_1}};
        Class<?>[] screens = {FormatSDCardActivity.class, ParkingMonitorActivity.class,
                VideoQualityActivity.class, VideoTimeSettingActivity.class};
        for (int[] tap : taps) {
            ShadowToast.reset();
            // tap[0] picks the screen class and tap[1] the view to click; the cast is needed
            // because the array holds Class<?>.
            open((Class<? extends Activity>) screens[tap[0]]).findViewById(tap[1]).performClick();
            assertEquals(noCard, ShadowToast.getTextOfLatestToast());
        }
        // No screen raised a dialog, so formatting never reached its confirm step.
        assertNull(ShadowDialog.getLatestDialog());
        fence();
        assertEquals(1, spaces.size());
        for (List<Object> each : replies) {
            assertTrue(each.isEmpty());
        }
        // The password typed on the first screen never reached the camera.
        assertEquals("12345678", camera.settings.get("AP_PASSWD"));
    }

    // Picks a value on a settings screen, then picks it again
    private Activity choose(Class<? extends Activity> type, int was, int chosen, int reply, String key, String value) throws Exception {
        connect();
        Activity screen = open(type);
        ImageView before = screen.findViewById(was);
        ImageView after = screen.findViewById(chosen);
        // The preset value must be marked and the new one not, showing the screen read the
        // camera's setting on opening.
        assertTrue(marked(before));
        assertFalse(marked(after));
        // Watching starts before the first click so its reply is counted; after the repeat click
        // the count must still be one.
        List<Object> replies = observe(reply, Object.class);
        after.performClick();
        waitFor(() -> app.getString(R.string.set_sucess).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(value, camera.settings.get(key));
        assertTrue(marked(after));
        assertFalse(marked(before));

        // Clicking the value that is already chosen must send no second command.
        after.performClick();
        fence();
        assertEquals(1, replies.size());
        return screen;
    }

    private <T extends Activity> T open(Class<T> type) {
        // setup() takes the activity through create, start and resume, so its views exist and its
        // startup requests have been made.
        return Robolectric.buildActivity(type).setup().get();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Drawables loaded from the same resource share a ConstantState, so equality tells whether the
     * background is the xuanzhang_d mark.
     */
    private static boolean marked(ImageView view) {
        return view.getBackground().getConstantState()
                .equals(view.getContext().getDrawable(R.mipmap.xuanzhang_d).getConstantState());
    }

    // Every command sent before this one has been answered once the camera answers it
    private void fence() throws Exception {
        // The watch is registered before the query is sent, so its answer cannot be missed.
        List<Object> space = observe(14, Object.class);
        app.queryTotalSpace();
        waitFor(sizeIs(space, 1));
        // Idling the main looper runs the UI work that the answered replies posted, so toasts and
        // marks are current for the asserts that follow.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
