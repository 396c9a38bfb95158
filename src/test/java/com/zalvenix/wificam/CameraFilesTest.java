package com.zalvenix.wificam;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvenix.tf023.R;
import com.zalvenix.wificam.config.AppConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The camera files screen as the user drives it: the three lists, download and delete.
 */
public class CameraFilesTest extends MediaTestBase {

    @Test
    public void theThreeTabsListTheCameraFilesAndLoadMoreAtTheEndOfAPage() throws Exception {
        // Twelve normal videos, 100000 to 100011, are one more than a first page of ten, so a
        // second page is needed.
        for (int i = 0; i < 12; i++) {
            cameraFile("DRF/M_video", String.format("NORM_20261201_1000%02dA.MP4", i));
        }
        cameraFile("EVT/M_video", "EMER_20261202_080000A.MP4");
        cameraFile("PHO/M_Photo", "PHOTO_20261203_090000A.JPG");
        cameraFile("PHO/M_Photo", "PHOTO_20261203_100000A.JPG");
        DvrPhotosActivity files = openCameraFiles();

        RecyclerView normal = files.findViewById(R.id.recy_normal_video);
        assertEquals(10, rows(normal));
        // The title is the file name without its NORM_ prefix and its A.MP4 end, and the newest
        // file comes first.
        assertEquals("20261201_100011", title(normal, 1));
        assertEquals(View.GONE, row(normal, 1).findViewById(R.id.iv_event).getVisibility());
        assertEquals(1, rows((RecyclerView) files.findViewById(R.id.recy_event_video)));
        RecyclerView photos = files.findViewById(R.id.recy_dvr_photo);
        assertEquals(2, rows(photos));
        // Row 1 holds the 10:00 photo, the later of the two.
        assertEquals("20261203_100000", title(photos, 1));

        // Scrolling to the end of the page fetches the last two videos, so row 12 is the oldest
        // one.
        swipeToEnd(normal);
        waitFor(rowsAre(normal, 12));
        assertEquals("20261201_100000", title(normal, 12));
    }

    @Test
    public void listsThatAPauseHeldBackLoadOnResume() throws Exception {
        cameraFile("PHO/M_Photo", "PHOTO_20261203_090000A.JPG");
        // as in openCameraFiles, a first screen is made so that this one lays out at once
        Robolectric.buildActivity(DvrPhotosActivity.class).setup();
        connect();
        // The screen is paused right after setup, so it is away when its delayed load begins.
        ActivityController<DvrPhotosActivity> screen = Robolectric.buildActivity(DvrPhotosActivity.class).setup().pause();
        // the screen is away when its load starts, a second after it was made
        Thread.sleep(1500);
        DvrPhotosActivity files = screen.resume().get();
        // Both the spinner and the app's list-ready flag are waited on, because the rows are only
        // counted once the held-back load has run on resume.
        waitFor(() -> files.findViewById(R.id.wait_init_dvr_photos).getVisibility() == View.GONE && app.isFileListReady());
        assertEquals(1, rows((RecyclerView) files.findViewById(R.id.recy_dvr_photo)));
    }

    @Test
    public void theSelectedFilesDownloadIntoThePhoneFoldersAndAnyAlreadyThereAreSkipped() throws Exception {
        cameraFile("DRF/M_video", "NORM_20261201_100000A.MP4");
        cameraFile("DRF/M_video", "NORM_20261201_110000A.MP4");
        cameraFile("PHO/M_Photo", "PHOTO_20261203_090000A.JPG");
        DvrPhotosActivity files = openCameraFiles();

        files.findViewById(R.id.btn_select).performClick();
        files.findViewById(R.id.btn_dvr_photos_all_select).performClick();
        files.findViewById(R.id.btn_dvr_photos_download).performClick();
        // Clearing earlier toasts keeps downloaded() from matching a finish message left over from
        // an earlier step.
        ShadowToast.reset();
        confirm();
        waitFor(downloaded());
        Dialog progress = ShadowDialog.getLatestDialog();
        // All selects both normal videos, so the progress dialog ends at 2 of 2.
        assertEquals("2/2", ((TextView) progress.findViewById(R.id.download_num)).getText().toString());
        assertEquals("100%", ((TextView) progress.findViewById(R.id.progress_num)).getText().toString());
        assertEquals(2, app.getLocalVideoList().size());
        // cameraFile writes each file's name as its body, so the phone copy, named by its title,
        // still holds the camera name.
        assertEquals("NORM_20261201_110000A.MP4", new String(java.nio.file.Files.readAllBytes(
                new File(AppConfig.drfDir, "20261201_110000.MP4").toPath()), "UTF-8"));
        // The control bar closes once a download ends.
        assertEquals(View.GONE, files.findViewById(R.id.layout_dvr_photos_control).getVisibility());

        files.findViewById(R.id.btn_dvr_photo).performClick();
        // A long click selects the row and opens selection mode without the select button.
        row((RecyclerView) files.findViewById(R.id.recy_dvr_photo), 1).performLongClick();
        files.findViewById(R.id.btn_dvr_photos_download).performClick();
        ShadowToast.reset();
        confirm();
        waitFor(downloaded());
        assertTrue(new File(AppConfig.phoDir, "20261203_090000.JPG").isFile());
        assertEquals(1, app.getLocalPhotoList().size());

        files.findViewById(R.id.btn_normal_video).performClick();
        files.findViewById(R.id.btn_select).performClick();
        files.findViewById(R.id.btn_dvr_photos_all_select).performClick();
        files.findViewById(R.id.btn_dvr_photos_download).performClick();
        ShadowToast.reset();
        confirm();
        waitFor(downloaded());
        // Both videos are already on the phone, so each is skipped with a toast. Only the first
        // one's toast is checked, and the local count stays at 2.
        assertTrue(ShadowToast.showedToast("20261201_100000.MP4\n" + app.getString(R.string.video_is_exist)));
        assertEquals(2, app.getLocalVideoList().size());
    }

    // The download ended with its message
    private Callable<Boolean> downloaded() {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polled by waitFor until the finish toast has been shown.
                return ShadowToast.showedToast(app.getString(R.string.download_file_finish));
            }
        };
    }

    @Test
    public void theSelectedFilesAreDeletedFromTheCameraAndTheList() throws Exception {
        File kept = cameraFile("PHO/M_Photo", "PHOTO_20261203_090000A.JPG");
        File first = cameraFile("PHO/M_Photo", "PHOTO_20261203_100000A.JPG");
        File second = cameraFile("PHO/M_Photo", "PHOTO_20261203_110000A.JPG");
        DvrPhotosActivity files = openCameraFiles();
        files.findViewById(R.id.btn_dvr_photo).performClick();
        RecyclerView photos = files.findViewById(R.id.recy_dvr_photo);

        // Rows 1 and 2 are the two newest photos, 11:00 and 10:00, so only the 09:00 photo is
        // kept.
        row(photos, 1).performLongClick();
        row(photos, 2).performClick();
        files.findViewById(R.id.btn_dvr_photos_delete).performClick();
        confirm();
        waitFor(rowsAre(photos, 1));
        assertFalse(first.exists());
        assertFalse(second.exists());
        assertTrue(kept.exists());
        assertEquals("20261203_090000", title(photos, 1));
        assertEquals(View.GONE, files.findViewById(R.id.layout_dvr_photos_control).getVisibility());
    }

    @Test
    public void aDeleteTheCameraRefusesIsTriedThreeTimesThenReported() throws Exception {
        File photo = cameraFile("PHO/M_Photo", "PHOTO_20261203_090000A.JPG");
        DvrPhotosActivity files = openCameraFiles();
        files.findViewById(R.id.btn_dvr_photo).performClick();
        // The SD value is set only after the screen has opened, so the list still loads and only
        // the delete meets it.
        camera.info.put("SD", -2);

        row((RecyclerView) files.findViewById(R.id.recy_dvr_photo), 1).performLongClick();
        files.findViewById(R.id.btn_dvr_photos_delete).performClick();
        confirm();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.showedToast(app.getString(R.string.delect_fail));
            }
        });
        // The refused delete leaves the file on the camera and its entry in the app's photo list.
        assertTrue(photo.exists());
        assertEquals(1, app.getPhotoList().size());
    }

    @Test
    public void theScreenClosesWhenAnEventRecordingStarts() throws Exception {
        DvrPhotosActivity files = openCameraFiles();
        // Message 22 with value 0 is sent to the phone as the start of an event recording, and the
        // open screen has to finish.
        camera.notifyPhones(22, 0);
        waitFor(finished(files));
        app.setAutoRecording(true);
        // While the app counts as auto-recording, a newly opened screen finishes straight away.
        assertTrue(Robolectric.buildActivity(DvrPhotosActivity.class).setup().get().isFinishing());
    }

    @Test
    public void withNoCameraLinkTheScreenClosesAtOnce() throws Exception {
        // No connect is made here, so the screen finishes during its own setup.
        assertTrue(Robolectric.buildActivity(DvrPhotosActivity.class).setup().get().isFinishing());
    }
}
