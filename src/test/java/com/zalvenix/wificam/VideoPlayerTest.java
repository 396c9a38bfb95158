package com.zalvenix.wificam;

import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalvenix.tf023.R;
import com.zalvenix.wificam.config.AppConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class VideoPlayerTest extends CameraTestBase {

    @Test
    public void aPhoneVideoPlaysPausesSeeksAndMovesThroughTheList() throws Exception {
        for (String name : new String[]{"20261201_100000", "20261201_110000"}) {
            File file = new File(AppConfig.drfDir, name + ".MP4");
            file.getParentFile().mkdirs();
            java.nio.file.Files.write(file.toPath(), new byte[]{1});
            app.addLocalFile(file.getPath(), false);
        }
        Intent intent = new Intent(app, VideoPlayerActivity.class).putExtra("page", "local_video_player_activity").putExtra("position", 1);
        final VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        surfaceCreated(player);
        final TextView title = player.findViewById(R.id.tv_video_title);
        assertEquals("20261201_100000.MP4", title.getText().toString());
        final TextView position = player.findViewById(R.id.tv_posstion_time);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "01:00".equals(((TextView) player.findViewById(R.id.tv_duration_time)).getText().toString());
            }
        });
        SeekBar seekBar = player.findViewById(R.id.seekBar);
        seekBar.setProgress(50);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "00:30".equals(position.getText().toString());
            }
        });
        player.findViewById(R.id.btn_video_next).performClick();
        surfaceCreated(player);
        assertEquals("20261201_110000.MP4", title.getText().toString());
    }

    private static void surfaceCreated(VideoPlayerActivity player) {
        SurfaceView surface = player.findViewById(R.id.sur);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }
}
