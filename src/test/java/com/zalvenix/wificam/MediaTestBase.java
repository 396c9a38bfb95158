package com.zalvenix.wificam;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.flyaudio.xrecyclerview.XRecyclerView;
import com.zalvenix.tf023.R;
import com.zalvenix.wificam.config.AppConfig;
import com.zalvenix.wificam.live.LocalMediaFragment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera files screen and the album tab opened as the user reaches them, and the taps on them.
 */
public abstract class MediaTestBase extends CameraTestBase {

    // Opens the screen as the live view does, once connected, and waits for the three lists
    DvrPhotosActivity openCameraFiles() throws Exception {
        // The lists load one second after the screen is made; Robolectric takes longer than that to
        // lay out the first screen of a run, so one is made and closed first (no link: it closes)
        Robolectric.buildActivity(DvrPhotosActivity.class).setup();
        // The warm-up screen is built before connecting, so it has nothing to list. Only the
        // second screen's load is waited on.
        connect();
        final DvrPhotosActivity files = Robolectric.buildActivity(DvrPhotosActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The spinner going away is not enough alone. The app must also hold the file
                // lists before any rows are counted.
                return files.findViewById(R.id.wait_init_dvr_photos).getVisibility() == View.GONE && app.isFileListReady();
            }
        });
        return files;
    }

    /**
     * Taps confirm on the latest dialog. The showing check catches a tap that opened no dialog and
     * left an older, dismissed one as the latest.
     */
    static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_dialog_confirm).performClick();
    }

    // Rows the list holds; the camera lists add a header and a footer row
    static int rows(RecyclerView list) {
        // For example, three camera files give an item count of 5 in an XRecyclerView, so 3 rows.
        // Plain RecyclerViews are counted as they are.
        return list.getAdapter().getItemCount() - (list instanceof XRecyclerView ? 2 : 0);
    }

    static Callable<Boolean> rowsAre(final RecyclerView list, final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows(list) == count;
            }
        };
    }

    // A row of the grid as it shows; the camera lists count theirs from 1
    static View row(RecyclerView list, int row) {
        // A forced measure and layout places the rows without a window, so the view holder lookup
        // finds them. At 4000 px tall, every row of a short list is laid out; a row beyond that
        // gives null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForLayoutPosition(row).itemView;
    }

    static String title(RecyclerView list, int row) {
        return ((TextView) row(list, row).findViewById(R.id.tv_video_time)).getText().toString();
    }

    static Callable<Boolean> finished(final android.app.Activity activity) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        };
    }

    // The user drags the list up to its end and lets go
    static void swipeToEnd(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 240, 700, 0));
        // 50 px steps from 700 down to -6000 pass the touch slop early and take the drag far past
        // the end, whatever the row count.
        for (int y = 650; y >= -6000; y -= 50) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 240, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 240, -6000, 0));
    }

    // The album tab as the main screen holds it
    static View openAlbum() throws Exception {
        // A bare FragmentActivity stands in for the main screen, with the tab in its content view.
        FragmentActivity main = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new LocalMediaFragment()).commitNow();
        // commitNow builds the fragment's views at once. Idling lets work the tab posts run before
        // its lists are read.
        shadowOf(Looper.getMainLooper()).idle();
        return main.findViewById(android.R.id.content);
    }

    // A video saved on the phone, as the app finds it there at start
    File phoneVideo(String folder, String name) throws IOException {
        File file = new File(folder, name + ".MP4");
        file.getParentFile().mkdirs();
        // One byte is enough, because the file only has to exist to be listed and deleted.
        java.nio.file.Files.write(file.toPath(), new byte[]{1});
        // True only for the event folder; those rows show the event mark.
        app.addLocalFile(file.getPath(), folder.equals(AppConfig.evtDir));
        return file;
    }

    File phonePhoto(String name) throws IOException {
        File file = new File(AppConfig.phoDir, name + ".JPG");
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), new byte[]{1});
        app.addLocalPhoto(file.getPath());
        return file;
    }
}
