package com.zalvenix.wificam;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvenix.tf023.R;
import com.zalvenix.wificam.config.AppConfig;
import com.zalvenix.wificam.widget.ClipImageLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The photo editor on a JPEG on the phone: open, crop, filter, text and save, driven through its screens.
 * Robolectric's default graphics only copy pixels; the native mode really draws. On this screen the
 * crop view is 320x300 pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h470dp-mdpi")
public class PhotoEditorTest {
    /**
     * The intent that started each child screen, kept so its answer reaches the parent as the
     * reply to that request.
     */
    private final Map<Activity, Intent> requests = new HashMap<Activity, Intent>();
    private File photo;

    /** A 640x600 JPEG in the phone's photo folder: blue and green, striped, nothing yellow or dark. */
    @Before
    public void putAPhotoOnThePhone() throws Exception {
        File folder = new File(AppConfig.phoDir);
        folder.mkdirs();
        // An empty folder makes the save names and file counts below predictable.
        for (File f : folder.listFiles()) {
            f.delete();
        }
        photo = new File(folder, "PHOTO_20261203_090000A.JPG");
        Bitmap bmp = Bitmap.createBitmap(640, 600, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 600; y++) {
            for (int x = 0; x < 640; x++) {
                // Green rises from 0 to 254 across the width, and blue alternates 160 and 220 in
                // 20-row stripes. Red is 40 everywhere, so no pixel passes isText or counts as
                // shadow (red below 30).
                bmp.setPixel(x, y, Color.rgb(40, x * 255 / 640, y % 40 < 20 ? 160 : 220));
            }
        }
        FileOutputStream out = new FileOutputStream(photo);
        // Quality 100 keeps the decoded colours near the drawn ones.
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
    }

    @Test
    public void theEditorShowsThePhoto() {
        // The editor shows the photo unscaled, so it matches the decoded file pixel for pixel.
        assertTrue(samePixels(BitmapFactory.decodeFile(photo.getPath()), shown(openEditor(), R.id.iv_beauty_photo)));
    }

    @Test
    public void cropWithEachRatioGivesThatFrame() {
        Bitmap original = BitmapFactory.decodeFile(photo.getPath());
        BeautyActivity beauty = openEditor();
        int[] buttons = {R.id.btn_free, R.id.btn_1_1, R.id.btn_2_3, R.id.btn_3_2, R.id.btn_3_4, R.id.btn_4_3};
        float[] ratios = {0, 1, 2 / 3f, 3 / 2f, 3 / 4f, 4 / 3f};
        for (int i = 0; i < buttons.length; i++) {
            CutPictureActivity cut = child(beauty, R.id.btn_photo_cut, CutPictureActivity.class);
            cut.findViewById(buttons[i]).performClick();
            ClipImageLayout frame = (ClipImageLayout) cut.findViewById(R.id.fl_cut);
            // Free crop has no fixed ratio, so the frame's own shape is the expected one.
            float ratio = i == 0 ? frame.getClip_width() / (float) frame.getClip_height() : ratios[i];
            confirm(beauty, cut, R.id.btn_cut_confirm);

            // The photo fills the crop view at half its size
            Bitmap cropped = shown(beauty, R.id.iv_beauty_photo);
            // A crop must be smaller than 640x600 on at least one side.
            assertTrue(cropped.getWidth() < 640 || cropped.getHeight() < 600);
            assertEquals(ratio, cropped.getWidth() / (float) cropped.getHeight(), 0.01);
            // The frame's top left at view (x, y) is photo pixel (2x, 2y); for example, clip x 10
            // is photo column 20.
            assertEquals(original.getPixel(2 * frame.getClip_x(), 2 * frame.getClip_y()), cropped.getPixel(0, 0));
        }
    }

    @Test
    public void aCornerDraggedStraightAPixelAtATimeKeepsTheChosenRatio() {
        CutPictureActivity cut = child(openEditor(), R.id.btn_photo_cut, CutPictureActivity.class);
        cut.findViewById(R.id.btn_2_3).performClick();
        ClipImageLayout frame = (ClipImageLayout) cut.findViewById(R.id.fl_cut);
        // the 187x280 frame's bottom right corner: 40 to the left, then 30 up
        drag(frame, 253, 290, -1, 0, 40);
        drag(frame, 213, 230, 0, -1, 30);
        assertEquals(190, frame.getClip_height(), 1);
        assertEquals(2 / 3f, frame.getClip_width() / (float) frame.getClip_height(), 0.01);
    }

    private static void drag(View view, int x, int y, int dx, int dy, int steps) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= steps; i++) {
            // One pixel per move, 1 ms apart, so the ratio must hold through many tiny changes.
            view.dispatchTouchEvent(MotionEvent.obtain(0, i, MotionEvent.ACTION_MOVE, x + i * dx, y + i * dy, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, steps, MotionEvent.ACTION_UP, x + steps * dx, y + steps * dy, 0));
    }

    @Test
    public void aFilterChangesThePictureAndOriginalLeavesItAsItWas() {
        BeautyActivity beauty = openEditor();
        Bitmap original = shown(beauty, R.id.iv_beauty_photo);
        pickFilter(beauty, 1);
        // Filter 1 must change the pixels. Filter 0, the original, must restore them exactly.
        assertFalse(samePixels(original, shown(beauty, R.id.iv_beauty_photo)));
        pickFilter(beauty, 0);
        assertTrue(samePixels(original, shown(beauty, R.id.iv_beauty_photo)));
    }

    @Test
    public void everyFilterGivesItsOwnPicture() {
        SpecialEffectsActivity effects = child(openEditor(), R.id.btn_photo_effects, SpecialEffectsActivity.class);
        RecyclerView list = (RecyclerView) effects.findViewById(R.id.rv_filter);
        List<Bitmap> previews = new ArrayList<Bitmap>();
        for (int i = 0; i < 12; i++) {
            list.scrollToPosition(i);
            // Idling lays out the scrolled row so its view holder exists.
            shadowOf(Looper.getMainLooper()).idle();
            list.findViewHolderForAdapterPosition(i).itemView.performClick();
            Bitmap preview = shown(effects, R.id.iv_filter);
            for (Bitmap other : previews) {
                assertFalse("filter " + i, samePixels(other, preview));
            }
            previews.add(preview);
        }
    }

    @Test
    public void aTextIsDrawnWhereTheLabelStood() {
        int[] plain = writeText(false);
        int[] boldWithShadow = writeText(true);
        // The photo's red is 40 everywhere, so dark pixels can only be shadow, and plain text has
        // none.
        assertEquals(0, plain[1]);
        assertTrue(boldWithShadow[0] > plain[0]);
        assertTrue(boldWithShadow[1] > 0);
    }

    @Test
    public void aCropAfterATextKeepsTheTextOnItsSpotOfThePhoto() {
        BeautyActivity beauty = openEditor();
        writeText(beauty, false);
        Rect before = textBounds(shown(beauty, R.id.iv_beauty_photo));
        CutPictureActivity cut = child(beauty, R.id.btn_photo_cut, CutPictureActivity.class);
        cut.findViewById(R.id.btn_1_1).performClick();
        ClipImageLayout frame = (ClipImageLayout) cut.findViewById(R.id.fl_cut);
        // The text moves by the crop corner, doubled from view to photo pixels.
        before.offset(-2 * frame.getClip_x(), -2 * frame.getClip_y());
        confirm(beauty, cut, R.id.btn_cut_confirm);
        // Same size, shifted place.
        assertEquals(before, textBounds(shown(beauty, R.id.iv_beauty_photo)));
    }

    /** Writes a text on the photo; gives the count of text pixels, and of shadow pixels. */
    private int[] writeText(boolean boldAndShadow) {
        return writeText(openEditor(), boldAndShadow);
    }

    private int[] writeText(BeautyActivity beauty, boolean boldAndShadow) {
        ScrawlActivity scrawl = child(beauty, R.id.btn_photo_font, ScrawlActivity.class);
        if (boldAndShadow) {
            scrawl.findViewById(R.id.btn_cuti_switch_compat).performClick();
            scrawl.findViewById(R.id.btn_yinying_switch_compat).performClick();
        }
        TextView label = (TextView) scrawl.findViewById(R.id.tv_scrawl);
        AddTextActivity input = child(scrawl, label, AddTextActivity.class);
        ((EditText) input.findViewById(R.id.et_add_text)).setText("Hello from the road");
        confirm(scrawl, input, R.id.btn_add_text_ok);
        input = child(scrawl, label, AddTextActivity.class);
        EditText edit = (EditText) input.findViewById(R.id.et_add_text);
        assertEquals("Hello from the road", edit.getText().toString());
        edit.setText("Gone");
        // Cancel must keep the confirmed text, and reopening the input must show it.
        confirm(scrawl, input, R.id.btn_add_text_cancel);
        assertEquals("Hello from the road", label.getText().toString());

        // The label's frame in the photo's pixels, through the picture's own fit on the screen
        Matrix toPhoto = new Matrix();
        ((ImageView) scrawl.findViewById(R.id.iv_scrawl)).getImageMatrix().invert(toPhoto);
        RectF frame = new RectF(label.getLeft(), label.getTop(), label.getRight(), label.getBottom());
        toPhoto.mapRect(frame);
        // Two pixels of slack on each side for the soft edges of the glyphs.
        frame.inset(-2, -2);
        confirm(beauty, scrawl, R.id.btn_scrawl_ok);

        Bitmap result = shown(beauty, R.id.iv_beauty_photo);
        int inside = 0, shadow = 0;
        for (int y = 0; y < result.getHeight(); y++) {
            for (int x = 0; x < result.getWidth(); x++) {
                int c = result.getPixel(x, y);
                boolean in = frame.contains(x, y);
                if (isText(c)) {
                    // Every text pixel must lie inside the label's frame.
                    assertTrue("text at " + x + "," + y + " outside " + frame, in);
                    inside++;
                } else if (Color.red(c) < 30) {
                    shadow++;
                }
            }
        }
        // At least 200 text pixels, so a blank result cannot pass.
        assertTrue(inside > 200);
        return new int[]{inside, shadow};
    }

    @Test
    public void savingWritesANewJpegBesideTheOriginalWhichStays() throws Exception {
        byte[] original = Files.readAllBytes(photo.toPath());
        BeautyActivity beauty = openEditor();
        pickFilter(beauty, 11);
        beauty.findViewById(R.id.btn_beauty_photo_save).performClick();
        // Named after the original with _b1 and a lowercase .jpg; the next save is _b2.
        File saved = new File(photo.getParent(), "PHOTO_20261203_090000A_b1.jpg");
        assertTrue(beauty.isFinishing());
        assertEquals(200, shadowOf(beauty).getResultCode());
        assertTrue(shadowOf(beauty).getResultIntent().getBooleanExtra("isBeauty", false));
        assertEquals(saved.getPath(), shadowOf(beauty).getResultIntent().getStringExtra("beautyUrl"));
        assertEquals(beauty.getString(R.string.save_sucess), ShadowToast.getTextOfLatestToast());
        Bitmap grey = BitmapFactory.decodeFile(saved.getPath());
        int c = grey.getPixel(320, 300);
        // Filter 11 leaves the centre grey, with red and blue within 2 of each other, where the
        // photo had 40 against 160 or 220.
        assertEquals(Color.red(c), Color.blue(c), 2);
        assertArrayEquals(original, Files.readAllBytes(photo.toPath()));

        openEditor().findViewById(R.id.btn_beauty_photo_save).performClick();
        assertTrue(new File(photo.getParent(), "PHOTO_20261203_090000A_b2.jpg").exists());
        // The original plus two copies: a save without any change still writes a new file.
        assertEquals(3, photo.getParentFile().list().length);
    }

    @Test
    public void aPhotoWithUnderscoreBInItsNameIsSavedBesideIt() {
        File beach = new File(photo.getParent(), "trip_beach.JPG");
        assertTrue(photo.renameTo(beach));
        // The "_b" inside "trip_beach" is not read as a copy number; the copy is still _b1.
        open(BeautyActivity.class, new Intent().putExtra("imageUrl", beach.getPath())).findViewById(R.id.btn_beauty_photo_save).performClick();
        assertTrue(new File(photo.getParent(), "trip_beach_b1.jpg").exists());
    }

    @Test
    public void aPhotoThatCantBeReadOpensAndItsTextPageSavesNothing() throws Exception {
        // Three bytes are no image. The editor still opens, and the text page's OK does not close
        // it.
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        ScrawlActivity scrawl = child(openEditor(), R.id.btn_photo_font, ScrawlActivity.class);
        scrawl.findViewById(R.id.btn_scrawl_ok).performClick();
        assertFalse(scrawl.isFinishing());
    }

    @Test
    public void backWithoutSavingLeavesNoFile() {
        BeautyActivity beauty = openEditor();
        pickFilter(beauty, 1);
        beauty.findViewById(R.id.btn_beauty_goback).performClick();
        assertTrue(beauty.isFinishing());
        beauty = openEditor();
        pickFilter(beauty, 1);
        // The hardware back key goes through onKeyUp.
        beauty.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(beauty.isFinishing());
        assertFalse(shadowOf(beauty).getResultIntent().getBooleanExtra("isBeauty", false));
        // Only the original remains in the folder.
        assertEquals(Arrays.asList(photo.getName()), Arrays.asList(photo.getParentFile().list()));
    }

    private BeautyActivity openEditor() {
        return open(BeautyActivity.class, new Intent().putExtra("imageUrl", photo.getPath()));
    }

    /** Picks the filter at this place in the list and confirms it. */
    private void pickFilter(BeautyActivity beauty, int position) {
        SpecialEffectsActivity effects = child(beauty, R.id.btn_photo_effects, SpecialEffectsActivity.class);
        RecyclerView list = (RecyclerView) effects.findViewById(R.id.rv_filter);
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        confirm(beauty, effects, R.id.btn_special_effects_ok);
    }

    /** Clicks a button of the parent screen and opens the screen it starts. */
    private <T extends Activity> T child(Activity parent, int button, Class<T> type) {
        return child(parent, parent.findViewById(button), type);
    }

    private <T extends Activity> T child(Activity parent, View button, Class<T> type) {
        button.performClick();
        // The parent must have started exactly this screen for a result.
        ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        T activity = open(type, started.intent);
        requests.put(activity, started.intent);
        return activity;
    }

    /** Clicks the child screen's button and hands what it answers back to the parent. */
    private void confirm(Activity parent, Activity child, int button) {
        child.findViewById(button).performClick();
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(requests.get(child), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        // Idling lets the parent handle the result and redraw before its image is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Lets work posted during creation, such as loading the photo, finish.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Bitmap shown(Activity activity, int id) {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
    }

    private static boolean isText(int c) {
        // Red-heavy and low in blue; with red at 40 throughout the photo, no photo pixel passes.
        return Color.red(c) > 180 && Color.blue(c) < 120;
    }

    private static Rect textBounds(Bitmap bmp) {
        Rect bounds = new Rect(bmp.getWidth(), bmp.getHeight(), 0, 0);
        for (int y = 0; y < bmp.getHeight(); y++) {
            for (int x = 0; x < bmp.getWidth(); x++) {
                if (isText(bmp.getPixel(x, y))) {
                    bounds.union(x, y);
                }
            }
        }
        return bounds;
    }

    private static boolean samePixels(Bitmap a, Bitmap b) {
        // Bitmaps of different sizes never count as the same.
        if (a.getWidth() != b.getWidth() || a.getHeight() != b.getHeight()) {
            return false;
        }
        int[] pa = new int[a.getWidth() * a.getHeight()], pb = new int[pa.length];
        a.getPixels(pa, 0, a.getWidth(), 0, 0, a.getWidth(), a.getHeight());
        b.getPixels(pb, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return Arrays.equals(pa, pb);
    }
}
