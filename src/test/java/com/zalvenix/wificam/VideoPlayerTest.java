/*
 * Checks VideoPlayerActivity as opened from the camera's file list and from the phone album. Each
 * test makes video files with the MediaTestBase helpers, clicks a list row, builds the player from
 * the Intent that the click started, and then fires the surface callbacks through surfaceCreated.
 * The player's labels and play button are read next, with shows polled by waitFor where a value
 * arrives later. Each time the player moves to another video, the surface callbacks are fired
 * again before the new video is checked.
 */
package com.zalvenix.wificam;

import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvenix.tf023.R;
import com.zalvenix.wificam.config.AppConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The video player opened from the camera files and from the album.
 */
public class VideoPlayerTest extends MediaTestBase {

    @Test
    public void aCameraVideoPlaysPausesSeeksAndStepsThroughTheList() throws Exception {
        // Two camera videos are listed. The row clicked at position 2 opens the earlier one, as
        // the title check shows.
        cameraFile("DRF/M_video", "NORM_20261201_100000A.MP4");
        cameraFile("DRF/M_video", "NORM_20261201_110000A.MP4");
        DvrPhotosActivity files = openCameraFiles();
        row((RecyclerView) files.findViewById(R.id.recy_normal_video), 2).performClick();
        // The click starts the player through an Intent. The Intent is taken from the activity's
        // shadow and used to build the player.
        Intent intent = shadowOf(files).getNextStartedActivity();
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        TextView title = player.findViewById(R.id.tv_video_title);
        ImageView playPause = player.findViewById(R.id.btn_video_play_pause);
        // The callbacks are fired here, before the waits below that expect the video's duration to
        // appear.
        surfaceCreated(player);
        assertEquals("20261201_100000.MP4", title.getText().toString());
        waitFor(shows(player, R.id.tv_duration_time, "01:00"));
        // The video is ready but not playing: the button shows the play image and the loading
        // animation is gone.
        assertEquals(R.drawable.btn_video_play, shadowOf(playPause.getBackground()).getCreatedFromResId());
        assertEquals(View.GONE, player.findViewById(R.id.wait_video_player_anim).getVisibility());

        playPause.performClick();
        assertEquals(R.drawable.btn_video_pause, shadowOf(playPause.getBackground()).getCreatedFromResId());
        SeekBar seekBar = player.findViewById(R.id.seekBar);
        seekBar.setProgress(50);
        // setProgress alone doesn't call onStopTrackingTouch, which only a touch would do, so the
        // listener is called by hand to make the seek run.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals(R.drawable.btn_video_play, shadowOf(playPause.getBackground()).getCreatedFromResId());
        // A value of 50 on the bar ends at 00:30 of a 01:00 video, which is half way. After the
        // seek the button is back to the play image.
        waitFor(shows(player, R.id.tv_posstion_time, "00:30"));

        // Each step to another video needs its surface callbacks fired again before that video
        // plays.
        player.findViewById(R.id.btn_video_next).performClick();
        surfaceCreated(player);
        assertEquals("20261201_110000.MP4", title.getText().toString());
        player.findViewById(R.id.btn_video_prev).performClick();
        surfaceCreated(player);
        assertEquals("20261201_100000.MP4", title.getText().toString());
        waitFor(shows(player, R.id.tv_duration_time, "01:00"));
    }

    @Test
    public void aCameraVideoThatCannotBeOpenedGivesWayToTheNextOne() throws Exception {
        cameraFile("DRF/M_video", "NORM_20261201_110000A.MP4");
        File gone = cameraFile("DRF/M_video", "NORM_20261201_100000A.MP4");
        DvrPhotosActivity files = openCameraFiles();
        // The file is deleted after the list has been read, so its row is still there but opening
        // the file fails.
        assertTrue(gone.delete());
        row((RecyclerView) files.findViewById(R.id.recy_normal_video), 2).performClick();
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, shadowOf(files).getNextStartedActivity()).setup().get();
        surfaceCreated(player);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The error_paly_next toast is what the test waits for before the player moves on.
                return ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(R.string.error_paly_next));
            }
        });
        // The next video gets a new surface, just as after a step with the next button.
        surfaceCreated(player);
        assertEquals("20261201_110000.MP4", ((TextView) player.findViewById(R.id.tv_video_title)).getText().toString());
        waitFor(shows(player, R.id.tv_duration_time, "01:00"));
    }

    @Test
    public void aPhoneVideoPlaysFromTheAlbum() throws Exception {
        phoneVideo(AppConfig.drfDir, "20261201_100000");
        View album = openAlbum();
        row((RecyclerView) album.findViewById(R.id.recy_local_video), 0).performClick();
        // The album row starts the player from the application, so the Intent is read from the
        // application's shadow.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        surfaceCreated(player);
        assertEquals("20261201_100000.MP4", ((TextView) player.findViewById(R.id.tv_video_title)).getText().toString());
        waitFor(shows(player, R.id.tv_duration_time, "01:00"));
    }

    // The system makes the player's surface, as it does when the surface view shows
    private static void surfaceCreated(VideoPlayerActivity player) {
        SurfaceView surface = player.findViewById(R.id.sur);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // Calls every registered callback, as the system would on creating the surface.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    /**
     * Builds a poll for waitFor that is true once the TextView with this id shows exactly this
     * text.
     */
    private static Callable<Boolean> shows(final VideoPlayerActivity player, final int id, final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(((TextView) player.findViewById(id)).getText().toString());
            }
        };
    }
}
