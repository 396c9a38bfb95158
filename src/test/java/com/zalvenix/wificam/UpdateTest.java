/*
 * Drives the app's update check and its app and firmware downloads from end to end. startServer
 * serves published files from a local update server and points both of the app's update URLs at
 * it. Each test publishes versions, calls networkChanges to send two connectivity broadcasts to
 * WifiStateReceiver, and then waits on observed values, app flags or dialogs before it asserts.
 * The firmware tests go through downloadFirmware, which sets the dialog and tip fields that
 * tipSays and later assertions read, so it must run before either of them. Downloads are compared
 * byte for byte against the published contents, which bytes makes.
 */
package com.zalvenix.wificam;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zalvenix.standin.UpdateServerStandIn;
import com.zalvenix.tf023.R;
import com.zalvenix.wificam.config.AppConfig;
import com.zalvenix.wificam.entity.FwInfo;
import com.zalvenix.wificam.receiver.WifiStateReceiver;
import com.zalvenix.wificam.utils.DbUtils;
import com.zalvenix.wificam.utils.DvrUtil;
import com.zalvenix.wificam.utils.FirmwareDownloader;
import com.zalvenix.wificam.utils.PrefsUtils;
import com.zalvenix.wificam.widget.ConfirmDialog;
import com.zalvenix.wificam.widget.UpdateDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * App and firmware updates against the update-server stand-in and the camera stand-in.
 */
public class UpdateTest extends CameraTestBase {
    /**
     * Serves the app list, the firmware list and their files. A new one is made in a new folder
     * before each test and stopped after it.
     */
    private UpdateServerStandIn server;
    /**
     * Holds the firmware files to publish, keyed by file name. The LinkedHashMap keeps the order
     * in which they are put, so publishing and the byte-for-byte checks walk the two files in the
     * same order.
     */
    private final Map<String, byte[]> firmware = new LinkedHashMap<>();
    /**
     * Set by downloadFirmware and read afterwards for the upload percentage. It stays null in
     * tests that don't call downloadFirmware.
     */
    private UpdateDialog dialog;
    /**
     * The tip dialog the downloader reports to. tipSays reads it, so downloadFirmware has to have
     * run before tipSays is polled.
     */
    private ConfirmDialog tip;

    @Before
    public void startServer() throws Exception {
        server = new UpdateServerStandIn(folder.newFolder("updates"), AppConfig.cameraIp);
        server.start();
        // Both URLs point at the server before any check runs, so the app's check reads only what
        // the test has published.
        AppConfig.appUpdateUrl = server.url("DVR_APP.txt");
        AppConfig.tf023ConfigUrl = server.url("TF023.txt");
        // the phone's storage outlives a test: start with no downloads, in the storage where the
        // app's folders were first set (the installer's file link is made from it)
        ShadowEnvironment.setExternalStorageDirectory(new File(AppConfig.rootDir).getParentFile().toPath());
        // Removes downloads left by an earlier test, so a saved file or a firmware folder can only
        // come from this test.
        delete(new File(AppConfig.updateApkDir));
        // The two files differ in length and seed, so their contents differ, and a file saved
        // under the other file's name fails the comparison.
        firmware.put("TF023_FW.bin", bytes(5000, 7));
        firmware.put("TF023_UPDATER.bin", bytes(2300, 11));
    }

    @After
    public void stopServer() {
        // Stops the server so that the next test's server starts fresh.
        server.stop();
    }

    @Test
    public void aNetworkChangeFindsANewerAppAndFirmware() throws Exception {
        connect();
        // Two app versions are published. The one with the higher code, 1.1.0 with 2, is the one
        // expected below.
        server.publishApp("1.0.0", 1, bytes(100, 1));
        server.publishApp("1.1.0", 2, bytes(100, 2));
        server.publishFirmware("TF023", "TF023-1.1.0", firmware);
        // Collects the Boolean values observed under 43522. The test waits for one value in this
        // list before it reads the app's state.
        List<Boolean> badge = observe(43522, Boolean.class);
        networkChanges();
        waitFor(sizeIs(badge, 1));
        assertTrue(app.hasNewAppVersion());
        assertTrue(app.isConnected());
        // The save path is updateApkDir followed by the version name, which is 1.1.0 here.
        assertEquals("1.1.0", app.getAppInfo().getName());
        assertEquals(AppConfig.updateApkDir + "1.1.0", app.getAppInfo().getSavePath());
        // There is one file entry for each of the two entries in the firmware map.
        assertEquals(2, app.getFwInfoMap().get("TF023").getFileUrlInfos().size());
    }

    @Test
    public void aServerWithNothingNewerSetsNoFlag() throws Exception {
        connect();
        server.publishApp("1.0.0", 1, bytes(100, 1));
        server.publishFirmware("TF023", "TF023-1.0.0", firmware);
        List<Boolean> checked = observe(43527, Boolean.class);
        List<Boolean> badge = observe(43522, Boolean.class);
        networkChanges();
        // With nothing newer, no badge value is expected. The test therefore waits on the other
        // list and then sleeps 200 ms, giving a late badge value time to arrive before it checks
        // that the badge list stayed empty.
        waitFor(sizeIs(checked, 1));
        Thread.sleep(200);
        assertFalse(app.hasNewAppVersion());
        assertFalse(app.isConnected());
        assertEquals(0, badge.size());
    }

    @Test
    public void aCameraFirmwareVersionOfTwoPartsLeavesTheNewerAppOffered() throws Exception {
        // This is set before connect(), so the camera reports the two-part version when the app
        // reads it.
        camera.info.put("fw_ver", "TF023-1.0");
        connect();
        server.publishApp("1.1.0", 2, bytes(100, 2));
        server.publishFirmware("TF023", "TF023-1.1.0", firmware);
        List<Boolean> badge = observe(43522, Boolean.class);
        networkChanges();
        waitFor(sizeIs(badge, 1));
        assertTrue(app.hasNewAppVersion());
        // The firmware is not flagged, yet the app result above is still set: a version that
        // doesn't compare leaves the app result standing.
        assertFalse(app.isConnected());
    }

    @Test
    public void firmwareIsCheckedWithNoAppListOnTheServer() throws Exception {
        connect();
        // No app is published, so the app list request finds nothing. The firmware result must
        // still come through, and the app info stays null.
        server.publishFirmware("TF023", "TF023-1.1.0", firmware);
        List<Boolean> badge = observe(43522, Boolean.class);
        networkChanges();
        waitFor(sizeIs(badge, 1));
        assertTrue(app.isConnected());
        assertNull(app.getAppInfo());
    }

    @Test
    public void theAppUpdateIsDownloadedAndHandedToTheInstaller() throws Exception {
        // There is no connect() here: the app check runs with the phone on the network alone, with
        // no camera joined.
        byte[] apk = bytes(300000, 3);
        server.publishApp("1.1.0", 2, apk);
        networkChanges();
        // hasNewAppVersion is polled because this test collects no observed values.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.hasNewAppVersion();
            }
        });
        // The button on the info page opens the update dialog, and the dialog's update button
        // starts the download.
        AppInfoActivity page = Robolectric.buildActivity(AppInfoActivity.class).setup().get();
        page.findViewById(R.id.btn_app_update).performClick();
        final UpdateDialog dialog = (UpdateDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_update).performClick();
        // The dialog closing is what the test waits for. The file and the percentage label are
        // read only after it has closed.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !dialog.isShowing();
            }
        });
        File saved = new File(AppConfig.updateApkDir + "1.1.0");
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
        assertEquals("100%", text(dialog, R.id.apk_down_precent));
        // The finished download is handed on as an ACTION_VIEW intent with the package MIME type.
        // Its data ends in the saved file's path, under the storage set in startServer.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().toString().endsWith("/updateApk/1.1.0"));
    }

    @Test
    public void theFirmwareIsDownloadedAndKnownAfterARestart() throws Exception {
        connect();
        server.publishFirmware("TF023", "TF023-1.1.0", firmware);
        downloadFirmware();
        // Each firmware file is saved under updateApkDir, in a folder named TF023 after the key it
        // was published under.
        for (Map.Entry<String, byte[]> file : firmware.entrySet()) {
            assertArrayEquals(file.getValue(), Files.readAllBytes(new File(AppConfig.updateApkDir + "TF023/" + file.getKey()).toPath()));
        }
        // a restart reads what was downloaded from the database, as StartActivity does
        FwInfo stored = DbUtils.loadAllFwInfo().get("TF023");
        assertEquals("TF023-1.1.0", stored.getVerName());
        assertEquals(2, stored.getFileUrlInfos().size());
        assertTrue(DvrUtil.hasFwFiles(stored.getFileUrlInfos()));
    }

    @Test
    public void theFirmwareIsUploadedAndTheCameraUpgrades() throws Exception {
        connect();
        server.publishFirmware("TF023", "TF023-1.1.0", firmware);
        FirmwareDownloader downloader = downloadFirmware();
        // The upload starts only after downloadFirmware has returned with every file on disk.
        downloader.updateFirmware();
        // The tip changing to fw_updating_cant_acc is what the test waits for before it checks the
        // camera's copies of the files and the saved version.
        waitFor(tipSays(R.string.fw_updating_cant_acc));
        for (Map.Entry<String, byte[]> file : firmware.entrySet()) {
            // The camera's copies sit under tmp/SD0 in its root folder and keep the names they
            // have on the server.
            assertArrayEquals(file.getValue(), Files.readAllBytes(new File(camera.root, "tmp/SD0/" + file.getKey()).toPath()));
        }
        assertEquals("100%", text(dialog, R.id.fw_upload_precent));
        // The version saved in prefs becomes the published one.
        assertEquals("TF023-1.1.0", PrefsUtils.getSavedString(app, "fw_version"));
    }

    @Test
    public void aFailedUploadShowsItsMessage() throws Exception {
        connect();
        server.publishFirmware("TF023", "TF023-1.1.0", firmware);
        FirmwareDownloader downloader = downloadFirmware();
        // One downloaded file is removed after the download and before the upload, which makes the
        // upload fail.
        new File(AppConfig.updateApkDir + "TF023/TF023_FW.bin").delete();
        downloader.updateFirmware();
        waitFor(tipSays(R.string.fw_update_fail));
        // The saved version is left as it was before the upload.
        assertEquals("TF023-1.0.0", PrefsUtils.getSavedString(app, "fw_version"));
    }

    @Test
    public void theAppInfoPageShowsTheVersionAndTheOfferedUpdate() throws Exception {
        AppInfoActivity page = Robolectric.buildActivity(AppInfoActivity.class).setup().get();
        // Before any check has run, the update button is hidden.
        assertEquals("Version 1.0.0", text(page.findViewById(R.id.tv_app_version)));
        assertEquals(View.GONE, page.findViewById(R.id.btn_app_update).getVisibility());
        server.publishApp("1.1.0", 2, bytes(100, 2));
        // The app is published after the page is already up, so the page has to react to the
        // result of a later check.
        networkChanges();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page.findViewById(R.id.btn_app_update).getVisibility() == View.VISIBLE;
            }
        });
        page.findViewById(R.id.btn_app_update).performClick();
        UpdateDialog dialog = (UpdateDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The labels put the new version after the Latest prefix, and put the current version,
        // 1.0.0, in brackets.
        assertEquals("Latest：1.1.0", text(dialog, R.id.apk_version_new));
        assertEquals("（Now：1.0.0）", text(dialog, R.id.apk_version_now));
    }

    // What the connect screen does on the update dialog's button for a firmware download
    private FirmwareDownloader downloadFirmware() throws Exception {
        // The firmware check must have ended, with isConnected true, before the download can
        // start.
        networkChanges();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.isConnected();
            }
        });
        // The info page is built only as the Context for the two dialogs. The dialog and the tip
        // are kept in fields so that tests can read them after this method returns.
        AppInfoActivity page = Robolectric.buildActivity(AppInfoActivity.class).setup().get();
        dialog = new UpdateDialog(page);
        tip = new ConfirmDialog(page, "");
        FirmwareDownloader downloader = new FirmwareDownloader(page, dialog).setTipDialog(tip);
        dialog.show();
        downloader.startFirmwareDownload();
        // Waiting for the download_finish message means every file is on disk when this method
        // returns.
        waitFor(tipSays(R.string.download_finish));
        return downloader;
    }

    private Callable<Boolean> tipSays(final int message) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both the showing state and the text are checked, because the same tip shows one
                // message after another during the download and the upload.
                return tip.isShowing() && app.getString(message).equals(text(tip, R.id.dialog_tips_info));
            }
        };
    }

    // The phone loses its network and joins one that reaches the update server
    private void networkChanges() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The receiver is registered on the app so that the broadcasts below reach it.
        app.registerReceiver(WifiStateReceiver.getInstance(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // The first broadcast goes out with no active network, and the second with a connected
        // Wi-Fi network. Idling the main looper after each one lets the receiver handle one state
        // before the next is set.
        shadowOf(manager).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Throws ClassCastException if the view with this id is not a TextView.
     */
    private static String text(Dialog dialog, int id) {
        return text(dialog.findViewById(id));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static void delete(File file) {
        // listFiles gives null for a plain file or a missing path, and that is treated as having
        // no children. delete on a missing path just returns false.
        File[] children = file.listFiles();
        for (File child : children == null ? new File[0] : children) {
            delete(child);
        }
        file.delete();
    }

    private static byte[] bytes(int size, int seed) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            // Byte i is i*seed plus one for every whole 251 bytes, cut to 8 bits. For seed 7 and i
            // 300 that is 2100 + 1 = 2101, which gives 53. The i/251 term keeps the pattern from
            // repeating every 256 bytes, which i*seed alone would do.
            bytes[i] = (byte) (i * seed + i / 251);
        }
        return bytes;
    }
}
