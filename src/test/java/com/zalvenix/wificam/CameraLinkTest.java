package com.zalvenix.wificam;

import com.zalvenix.wificam.config.AppConfig;
import com.zalvenix.wificam.entity.FwInfo;
import com.zalvenix.wificam.entity.PathEntity;
import com.zalvenix.wificam.listener.LoadCallback;
import com.zalvenix.wificam.utils.DbUtils;
import com.zalvenix.wificam.utils.PrefsUtils;

import org.junit.Test;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The app's core joined to the camera: start, connect, lists, settings and deletes.
 */
public class CameraLinkTest extends CameraTestBase {
    /**
     * Load and no-more counts per list: index 0 is normal video, 1 is event video and 2 is photos.
     */
    private final int[] loaded = new int[3];
    private final int[] noMore = new int[3];

    @Test
    public void theAppStartsWithItsDatabaseOpen() throws Exception {
        // The write and the read work with no setup in the test itself, so the app has already
        // opened its database at start.
        DbUtils.replace(new FwInfo("TF023", "V1.2.0", null));
        assertEquals("V1.2.0", DbUtils.loadAllFwInfo().get("TF023").getVerName());
    }

    @Test
    public void connectingReadsTheCameraAndPostsItsInfo() throws Exception {
        camera.info.put("fw_ver", "V2.1.0");
        camera.info.put("SD", -1);
        camera.settings.put("clip_duration", "5min");
        // Subscribing before connect ensures the single value posted under id 15 is not missed.
        List<Boolean> posted = observe(15, Boolean.class);
        connect();
        waitFor(sizeIs(posted, 1));
        assertEquals("TF023", app.getModelName());
        assertEquals("V2.1.0", app.getFirmwareVersion());
        assertEquals(-1, app.getSdStatus());
        // The model and firmware are also saved to preferences under fw_model and fw_version.
        assertEquals("TF023", PrefsUtils.getSavedString(app, "fw_model"));
        assertEquals("V2.1.0", PrefsUtils.getSavedString(app, "fw_version"));
        assertEquals("5min", app.getClipDuration());
        assertTrue(app.isRecording());
    }

    @Test
    public void theCameraFilesAreListedInPagesOfTen() throws Exception {
        for (int i = 0; i < 12; i++) {
            cameraFile("DRF/M_video", String.format("NORM_20261201_1000%02dA.MP4", i));
        }
        // The thumbnail is tied to the 100011 video and is not listed as a row of its own.
        cameraFile("DRF/M_video", "NORM_20261201_100011AT.JPG");
        cameraFile("EVT/M_video", "EMER_20261202_080000A.MP4");
        cameraFile("PHO/M_Photo", "PHOTO_20261203_090000A.JPG");
        connect();
        app.setVideoCallback(counter(0));
        app.setEventCallback(counter(1));
        app.setPhotoCallback(counter(2));

        app.sendCommand("normal", 0);
        // Offset 0 gives the first ten, newest first, and the page is full, so no-more is not
        // reported.
        waitFor(loads(0, 1));
        assertEquals(10, app.getVideoList().size());
        assertEquals(0, noMore[0]);
        PathEntity newest = app.getVideoList().get(0);
        assertEquals("20261201_100011", newest.getTitle());
        assertEquals("http://" + AppConfig.cameraIp + ":9090/DRF/M_video/NORM_20261201_100011A.MP4", newest.getFilepath_M());
        assertEquals("http://" + AppConfig.cameraIp + ":9090/DRF/M_video/NORM_20261201_100011AT.JPG", newest.getThunbPath());
        // Offset 10 returns the last two, which are appended to reach 12, and no-more is reported
        // once.
        app.sendCommand("normal", 10);
        waitFor(loads(0, 2));
        assertEquals(12, app.getVideoList().size());
        assertEquals(1, noMore[0]);

        app.sendCommand("event", 0);
        app.sendCommand("photo", 0);
        waitFor(loads(1, 1));
        waitFor(loads(2, 1));
        assertEquals("http://" + AppConfig.cameraIp + ":9090/EVT/M_video/EMER_20261202_080000A.MP4", app.getEventVideoList().get(0).getFilepath_M());
        assertEquals("http://" + AppConfig.cameraIp + ":9090/PHO/M_Photo/PHOTO_20261203_090000A.JPG", app.getPhotoList().get(0).getFilepath_M());
        // The single event video and the single photo each fill less than a page, so each list
        // reports no-more after one load.
        assertEquals(1, noMore[1]);
        assertEquals(1, noMore[2]);
    }

    @Test
    public void aSettingIsKeptByTheCameraAndARefusedOneComesBackNegative() throws Exception {
        connect();
        // Id 40 carries the result of a setting: 0 when the camera keeps it, negative when it
        // refuses.
        List<Integer> results = observe(40, Integer.class);
        app.sendCommand("video_resolution", "1280x720 30P 16:9");
        waitFor(sizeIs(results, 1));
        assertEquals(0, (int) results.get(0));
        assertEquals("1280x720 30P 16:9", camera.settings.get("video_resolution"));

        app.sendCommand("video_resolution", "3840x2160 30P 16:9");
        waitFor(sizeIs(results, 2));
        assertTrue(results.get(1) < 0);
        // The refused value leaves the camera's earlier setting in place.
        assertEquals("1280x720 30P 16:9", camera.settings.get("video_resolution"));
    }

    @Test
    public void aDeletedFileLeavesTheCameraAndTheList() throws Exception {
        File kept = cameraFile("DRF/M_video", "NORM_20261201_100000A.MP4");
        File gone = cameraFile("DRF/M_video", "NORM_20261201_110000A.MP4");
        File thumbnail = cameraFile("DRF/M_video", "NORM_20261201_110000AT.JPG");
        connect();
        app.setVideoCallback(counter(0));
        app.sendCommand("normal", 0);
        waitFor(loads(0, 1));
        assertEquals(2, app.getVideoList().size());

        List<Integer> results = observe(39, Integer.class);
        // The path is relative to the camera root, with a leading slash.
        app.deleteRemoteFile("/DRF/M_video/" + gone.getName());
        waitFor(sizeIs(results, 1));
        assertEquals(0, (int) results.get(0));
        assertFalse(gone.exists());
        // Deleting the video also removes its thumbnail, and the app drops the entry from its
        // list, leaving one row.
        assertFalse(thumbnail.exists());
        assertTrue(kept.exists());
        assertEquals(1, app.getVideoList().size());
        assertEquals("20261201_100000", app.getVideoList().get(0).getTitle());
    }

    @Test
    public void resettingAnUploadThatHasEndedHoldsNoLaterCommandBack() throws Exception {
        File firmware = folder.newFile("TF023_FW.bin");
        java.nio.file.Files.write(firmware.toPath(), new byte[3000]);
        connect();
        app.uploadFile(firmware.getPath());
        File stored = new File(camera.root, AppConfig.sdCardPath + "/TF023_FW.bin");
        waitFor(() -> stored.length() == 3000);
        // The extra wait lets the upload finish before the reset.
        Thread.sleep(200);
        // the send has ended: the reset reports it and the next command is answered
        List<String> passwords = observe(19, String.class);
        app.resetUpload();
        app.requestWifiInfo();
        // A reply under id 19 proves the reset held no later command back.
        waitFor(sizeIs(passwords, 1));
    }

    @Test
    public void theHotspotPasswordIsReadWhenItIsTheReplysLastLine() throws Exception {
        connect();
        List<String> passwords = observe(19, String.class);
        // The password line is last and has no trailing newline.
        camera.notifyPhones(19, "AP_PUBLIC=no\nAP_PASSWD=secret123");
        waitFor(sizeIs(passwords, 1));
        assertEquals("secret123", passwords.get(0));
    }

    /**
     * Each callback bumps the counters at its list's index, so the three lists can be checked
     * apart.
     */
    private LoadCallback counter(final int list) {
        return new LoadCallback() {
            @Override
            public void onLoadComplete() {
                loaded[list]++;
            }

            @Override
            public void onNoMoreData() {
                noMore[list]++;
            }
        };
    }

    private Callable<Boolean> loads(final int list, final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The check uses at least rather than equality, so loads that finish before the
                // wait starts still count.
                return loaded[list] >= count;
            }
        };
    }
}
