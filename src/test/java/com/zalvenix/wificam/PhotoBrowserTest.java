/*
 * Follows the photo browser from both ways in: a camera photo tapped in the camera files screen,
 * and a phone photo tapped in the album tab. Each test takes the intent the tapped row started and
 * builds PhotoActivity from it, then presses the browser's share, delete and edit buttons. Results
 * are checked on disk, in the app's photo lists and in the intents the browser starts. Deletes
 * need a confirm in the dialog, and camera-side results are polled, as they follow the camera's
 * answer.
 */
package com.zalvenix.wificam;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zalvenix.tf023.R;
import com.zalvenix.wificam.config.AppConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The photo browser opened from the camera's photos and from the album.
 */
public class PhotoBrowserTest extends MediaTestBase {

    @Test
    public void theCameraPhotosSwipeAndOneIsDeletedFromTheCameraAfterConfirming() throws Exception {
        // Three photos on the camera; the browser title drops the PHOTO_ prefix and the trailing
        // A, so PHOTO_20261203_110000A.JPG shows as 20261203_110000.JPG.
        cameraFile("PHO/M_Photo", "PHOTO_20261203_090000A.JPG");
        File second = cameraFile("PHO/M_Photo", "PHOTO_20261203_100000A.JPG");
        cameraFile("PHO/M_Photo", "PHOTO_20261203_110000A.JPG");
        DvrPhotosActivity files = openCameraFiles();
        files.findViewById(R.id.btn_dvr_photo).performClick();
        // Row 1 is the first row of the camera list, which counts from 1; it opens on 110000, the
        // latest of the three.
        row((RecyclerView) files.findViewById(R.id.recy_dvr_photo), 1).performClick();
        PhotoActivity browser = Robolectric.buildActivity(PhotoActivity.class, shadowOf(files).getNextStartedActivity()).setup().get();
        TextView title = browser.findViewById(R.id.tv_photo_title);
        assertEquals("20261203_110000.JPG", title.getText().toString());
        // Camera photos show no share button.
        assertEquals(View.GONE, browser.findViewById(R.id.btn_file_share).getVisibility());

        // Moving one page on shows 100000, the second photo.
        swipe(browser);
        assertEquals("20261203_100000.JPG", title.getText().toString());
        browser.findViewById(R.id.btn_file_delete).performClick();
        confirm();
        // The delete goes to the camera; the app's camera photo list is polled until it drops to
        // two.
        waitFor(cameraPhotosAre(2));
        assertFalse(second.exists());
        // Only the shown photo left the camera folder; the other two remain.
        assertEquals(2, camera.root.toPath().resolve("PHO/M_Photo").toFile().list().length);
    }

    @Test
    public void aPhonePhotoIsSharedToAnInstalledAppAndDeletedAfterConfirming() throws Exception {
        File first = phonePhoto("20261203_090000");
        File second = phonePhoto("20261203_100000");
        // This package is installed for the weixin button to find; nothing is installed for the qq
        // button.
        PackageInfo weixin = new PackageInfo();
        weixin.packageName = "com.tencent.mm";
        shadowOf(app.getPackageManager()).installPackage(weixin);
        View album = openAlbum();
        album.findViewById(R.id.btn_local_photo).performClick();
        // Row 1, the second row, opens 090000, so the later photo sits at row 0.
        row((RecyclerView) album.findViewById(R.id.recy_local_photo), 1).performClick();
        // Taken from the application's record of started activities, since the album lives in a
        // bare activity.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        PhotoActivity browser = Robolectric.buildActivity(PhotoActivity.class, open).setup().get();
        assertEquals("20261203_090000.JPG", ((TextView) browser.findViewById(R.id.tv_photo_title)).getText().toString());

        browser.findViewById(R.id.btn_file_share).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_share_qq).performClick();
        // With no app for the qq button, it shows not_install_qq and starts nothing.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.not_install_qq)));
        browser.findViewById(R.id.btn_file_share).performClick();
        // Share is pressed again and the second choice is made in the newest dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_share_weixin).performClick();
        Intent share = shadowOf(browser).getNextStartedActivity();
        // The share intent names the installed package directly and carries the photo as a content
        // URI under the app's FileProvider authority, ending in the photo's file name.
        assertEquals("com.tencent.mm", share.getComponent().getPackageName());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.zalvenix.tf023.fileprovider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("/20261203_090000.JPG"));

        // Deleting the shown photo removes only its file and its entry, leaving one photo in the
        // list.
        browser.findViewById(R.id.btn_file_delete).performClick();
        confirm();
        assertFalse(first.exists());
        assertTrue(second.exists());
        assertEquals(1, app.getLocalPhotoList().size());
        // Deleting the last photo leaves nothing to show, so the browser finishes.
        browser.findViewById(R.id.btn_file_delete).performClick();
        confirm();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void aPhonePhotoOpensInTheEditorAndTheSavedCopyComesBack() throws Exception {
        File photo = new File(AppConfig.phoDir, "20261203_090000.JPG");
        photo.getParentFile().mkdirs();
        // A decodable 64 by 36 JPEG is written here, instead of phonePhoto's one-byte file.
        ImageIO.write(new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        app.addLocalPhoto(photo.getPath());
        View album = openAlbum();
        album.findViewById(R.id.btn_local_photo).performClick();
        row((RecyclerView) album.findViewById(R.id.recy_local_photo), 0).performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        PhotoActivity browser = Robolectric.buildActivity(PhotoActivity.class, open).setup().get();

        browser.findViewById(R.id.btn_file_beauty).performClick();
        // Edit starts the editor for a result, passing the photo's path as imageUrl.
        Intent edit = shadowOf(browser).getNextStartedActivityForResult().intent;
        assertEquals(photo.getPath(), edit.getStringExtra("imageUrl"));
        BeautyActivity editor = Robolectric.buildActivity(BeautyActivity.class, edit).setup().get();
        editor.findViewById(R.id.btn_beauty_photo_save).performClick();
        // The editor's result code and intent are handed back to the browser by hand, as the
        // system would on return.
        shadowOf(browser).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        final TextView title = browser.findViewById(R.id.tv_photo_title);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The saved copy shows with _b1 in its title; polled, since the browser updates
                // after the result arrives.
                return title.getText().toString().contains("_b1");
            }
        });
        // Both photos stay: the original and the saved copy.
        assertEquals(2, app.getLocalPhotoList().size());
        assertTrue(photo.exists());
    }

    // The user swipes to the next photo
    private static void swipe(PhotoActivity browser) {
        ViewPager pager = browser.findViewById(R.id.gallery);
        // Moving the pager one page on does what a swipe does.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
    }

    /**
     * Polls the app's list of camera photos, which changes only once the camera has answered.
     */
    private Callable<Boolean> cameraPhotosAre(final int size) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.getPhotoList().size() == size;
            }
        };
    }
}
