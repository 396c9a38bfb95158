/*
 * Drives the album tab of the phone's own files. Each test writes videos and photos to disk and
 * adds them to the app's local lists through the base helpers, opens the tab in a bare activity,
 * then presses its select, select-all, delete and confirm buttons. Checks cover the files on disk,
 * the app's lists and the rows shown. Row counts are polled, because the lists redraw after a
 * delete. Row 0 is the first row here, because these lists carry no header row.
 */
package com.zalvenix.wificam;

import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvenix.tf023.R;
import com.zalvenix.wificam.config.AppConfig;
import com.zalvenix.wificam.live.LocalMediaFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The phone album tab: videos and photos kept in the phone's camera folders.
 */
public class PhoneAlbumTest extends MediaTestBase {

    @Test
    public void theAlbumShowsThePhoneFilesAndDeletesTheSelectedOnesAfterConfirming() throws Exception {
        // One plain video and one in the event folder; phoneVideo flags the second as an event
        // because its folder equals AppConfig.evtDir.
        File video = phoneVideo(AppConfig.drfDir, "20261201_100000");
        File event = phoneVideo(AppConfig.evtDir, "20261202_080000");
        File photo = phonePhoto("20261203_090000");
        View album = openAlbum();
        RecyclerView videos = album.findViewById(R.id.recy_local_video);
        RecyclerView photos = album.findViewById(R.id.recy_local_photo);
        // Both videos share one list, the event included; the photo has a list of its own.
        assertEquals(2, rows(videos));
        assertEquals(1, rows(photos));
        // The event badge is visible on the first row.
        assertEquals(View.VISIBLE, row(videos, 0).findViewById(R.id.iv_event).getVisibility());

        // The video list is the one showing at this point, so select-all reaches only the videos
        // and the photo survives the delete.
        album.findViewById(R.id.btn_local_select).performClick();
        album.findViewById(R.id.btn_local_photos_all_select).performClick();
        album.findViewById(R.id.btn_local_photos_delete).performClick();
        // Nothing is deleted until the dialog's confirm button is pressed.
        confirm();
        assertFalse(video.exists());
        assertFalse(event.exists());
        assertTrue(photo.exists());
        assertEquals(0, app.getLocalVideoList().size());
        // The list redraws after the delete, so its row count is polled rather than read at once.
        waitFor(rowsAre(videos, 0));
        // With the selected files gone, the selection controls are hidden again.
        assertEquals(View.GONE, album.findViewById(R.id.layout_local_photos_control).getVisibility());

        // On the photo list, a long press starts selection with that row already chosen, without
        // the select button.
        album.findViewById(R.id.btn_local_photo).performClick();
        row(photos, 0).performLongClick();
        album.findViewById(R.id.btn_local_photos_delete).performClick();
        confirm();
        assertFalse(photo.exists());
        waitFor(rowsAre(photos, 0));
    }

    @Test
    public void aFileAlreadyGoneFromThePhoneDoesNotStopTheOthersBeingDeleted() throws Exception {
        File gone = phoneVideo(AppConfig.drfDir, "20261201_110000");
        File kept = phoneVideo(AppConfig.drfDir, "20261201_100000");
        View album = openAlbum();
        // Removed from disk after the tab has listed it, so the list still holds it when delete
        // runs.
        assertTrue(gone.delete());
        album.findViewById(R.id.btn_local_select).performClick();
        album.findViewById(R.id.btn_local_photos_all_select).performClick();
        album.findViewById(R.id.btn_local_photos_delete).performClick();
        confirm();
        // The missing file yields the no_file toast, yet the delete goes on: kept is removed and
        // both entries leave the list.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.no_file)));
        assertFalse(kept.exists());
        assertEquals(0, app.getLocalVideoList().size());
    }

    @Test
    public void aLongPressOnARowWhoseFileHasJustLeftTheListDoesNothing() throws Exception {
        phoneVideo(AppConfig.drfDir, "20261201_100000");
        phoneVideo(AppConfig.drfDir, "20261201_110000");
        phonePhoto("20261203_090000");
        phonePhoto("20261203_100000");
        View album = openAlbum();
        // Each view is bound to position 1 while its list still holds two entries.
        View video = row((RecyclerView) album.findViewById(R.id.recy_local_video), 1);
        View photo = row((RecyclerView) album.findViewById(R.id.recy_local_photo), 1);
        // a file deleted elsewhere leaves the list before the rows are drawn again
        app.removeLocalVideo(app.getLocalVideoList().get(0));
        app.removeLocalPhoto(app.getLocalPhotoList().get(0));
        // Each list now holds one entry, so position 1 is past its end; the long press must select
        // nothing, which the hidden controls show.
        video.performLongClick();
        photo.performLongClick();
        assertEquals(View.GONE, album.findViewById(R.id.layout_local_photos_control).getVisibility());
    }
}
