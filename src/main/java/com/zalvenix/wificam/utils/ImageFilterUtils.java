package com.zalvenix.wificam.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.zalvenix.tf023.R;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

/**
 * The photo editor's steps: crop, filter and text. Each returns a new bitmap, or the given one
 * when it changes nothing, and never changes the bitmap it is given.
 */
public class ImageFilterUtils {

    /**
     * Keeps the pixels of bmp in the file at path (made with its folder) and returns a mutable
     * copy read back from it, which loadBitmapFromFile can rebuild later.
     */
    public static Bitmap mapBitmapThroughFile(Bitmap bmp, String path) {
        // The file must hold 4 bytes a pixel, which loadBitmapFromFile expects, so other configs
        // are converted first.
        Bitmap argb = bmp.getConfig() == Bitmap.Config.ARGB_8888 ? bmp : bmp.copy(Bitmap.Config.ARGB_8888, false);
        File file = new File(path);
        file.getParentFile().mkdirs();
        try {
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            try {
                // The file gets exactly the pixel bytes with no header, e.g. 100 x 50 gives 20000
                // bytes; width and height have to be kept elsewhere to read it back.
                raf.setLength(argb.getByteCount());
                argb.copyPixelsToBuffer(raf.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, argb.getByteCount()));
            } finally {
                raf.close();
            }
        } catch (IOException e) {
            // If the file can't be written, a mutable copy in memory is returned instead.
            return argb.copy(Bitmap.Config.ARGB_8888, true);
        }
        return loadBitmapFromFile(path, argb.getWidth(), argb.getHeight());
    }

    /**
     * The bitmap that mapBitmapThroughFile kept in path, or null when there is none of that size.
     */
    public static Bitmap loadBitmapFromFile(String path, int width, int height) {
        // Computed as a long so large sizes don't overflow int, e.g. 30000 x 30000 x 4 is 3.6
        // billion.
        long size = (long) width * height * 4;
        // A missing file has length 0 and fails here; a longer file is accepted and only its start
        // is read.
        if (width <= 0 || height <= 0 || new File(path).length() < size) {
            return null;
        }
        try {
            RandomAccessFile raf = new RandomAccessFile(path, "r");
            try {
                Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bmp.copyPixelsFromBuffer(raf.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, size));
                return bmp;
            } finally {
                raf.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The part of bmp at x, y of the given size, kept inside the bitmap; no size means no crop.
     */
    public static Bitmap cropBitmap(Bitmap bmp, int x, int y, int width, int height) {
        // With no size the same object comes back, not a copy, so callers must not recycle both.
        if (width <= 0 || height <= 0) {
            return bmp;
        }
        // x and y are clamped so at least one pixel stays, e.g. x = 250 on a 200-wide bitmap
        // becomes 199 with a width of 1.
        x = Math.max(0, Math.min(x, bmp.getWidth() - 1));
        y = Math.max(0, Math.min(y, bmp.getHeight() - 1));
        return Bitmap.createBitmap(bmp, x, y, Math.min(width, bmp.getWidth() - x), Math.min(height, bmp.getHeight() - y));
    }

    /**
     * bmp through one of the filters that SpecialEffectsActivity lists; 13 (the original) and any
     * other code leave it as it is.
     */
    public static Bitmap applyFilter(Bitmap bmp, int filterState) {
        ColorMatrix cm = new ColorMatrix();
        // Codes without a case, such as 5 or 13, return bmp itself.
        switch (filterState) {
            case 0: // lomo: strong colours, dark corners
                cm.setSaturation(1.4f);
                // postConcat puts contrast after saturation.
                cm.postConcat(contrast(1.2f));
                // vignette paints on the new bitmap from draw, never on bmp.
                return vignette(draw(bmp, cm));
            case 1: // monochrome
                cm.setSaturation(0);
                return draw(bmp, cm);
            case 2: // nostalgia: sepia
                return draw(bmp, new ColorMatrix(new float[]{
                        0.393f, 0.769f, 0.189f, 0, 0,
                        0.349f, 0.686f, 0.168f, 0, 0,
                        0.272f, 0.534f, 0.131f, 0, 0,
                        0, 0, 0, 1, 0}));
            case 3: // gothic: grey, hard and cold
                cm.setSaturation(0.2f);
                cm.postConcat(contrast(1.6f));
                cm.postConcat(new ColorMatrix(new float[]{
                        0.9f, 0, 0, 0, -10,
                        0, 0.9f, 0, 0, -10,
                        0, 0, 1, 0, 10,
                        0, 0, 0, 1, 0}));
                return draw(bmp, cm);
            case 4:
                return sharpen(bmp);
            case 8: // romantic: warm pink
                return draw(bmp, new ColorMatrix(new float[]{
                        1.1f, 0, 0, 0, 30,
                        0, 1, 0, 0, 10,
                        0, 0, 1.05f, 0, 30,
                        0, 0, 0, 1, 0}));
            case 10: // spring: fresh greens
                cm.setSaturation(1.2f);
                cm.postConcat(new ColorMatrix(new float[]{
                        1, 0, 0, 0, 0,
                        0, 1.2f, 0, 0, 10,
                        0, 0, 1, 0, 0,
                        0, 0, 0, 1, 0}));
                return draw(bmp, cm);
            case 11: // dream: soft, bright, lilac
                cm.setSaturation(0.8f);
                cm.postConcat(new ColorMatrix(new float[]{
                        0.8f, 0, 0, 0, 60,
                        0, 0.75f, 0, 0, 45,
                        0, 0, 0.85f, 0, 70,
                        0, 0, 0, 1, 0}));
                return draw(bmp, cm);
            case 12: // night: dark blue
                return draw(bmp, new ColorMatrix(new float[]{
                        0.5f, 0, 0, 0, -10,
                        0, 0.6f, 0, 0, -5,
                        0, 0, 0.9f, 0, 20,
                        0, 0, 0, 1, 0}));
            case 16: // negative
                return draw(bmp, new ColorMatrix(new float[]{
                        -1, 0, 0, 0, 255,
                        0, -1, 0, 0, 255,
                        0, 0, -1, 0, 255,
                        0, 0, 0, 1, 0}));
            case 20: // retro: faded brown
                return draw(bmp, new ColorMatrix(new float[]{
                        0.6f, 0.3f, 0.1f, 0, 20,
                        0.2f, 0.6f, 0.1f, 0, 10,
                        0.2f, 0.2f, 0.4f, 0, 0,
                        0, 0, 0, 1, 0}));
            default:
                return bmp;
        }
    }

    /**
     * text drawn on a copy of bmp as the editor's label shows it: wrapped to width, its top left at
     * left, top (bitmap pixels), bold and shadow as AddTextLayout draws them. No text leaves bmp
     * as it is. The label's height and max are not needed to draw it.
     */
    public static Bitmap drawWrappedText(Context context, Bitmap bmp, String text, boolean bold, boolean shadow,
                                         int textSize, int textColor, int left, int top, int width, int height, float max) {
        if (text == null || text.length() == 0) {
            return bmp;
        }
        // A mutable ARGB copy is needed for the Canvas; bmp itself is left unchanged.
        Bitmap out = bmp.copy(Bitmap.Config.ARGB_8888, true);
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        paint.setFakeBoldText(bold);
        if (shadow) {
            // Density is truncated, e.g. 2.75 gives 2, so a 6 px radius and a 4 px offset; below 1
            // it gives 0, and a zero radius draws no shadow.
            int density = (int) context.getResources().getDisplayMetrics().density;
            paint.setShadowLayer(3 * density, 2 * density, 2 * density, context.getResources().getColor(R.color.yinying));
        }
        // One pixel more than the label, which the whole-pixel conversion from the screen may cut
        StaticLayout layout = new StaticLayout(text, paint, Math.max(0, width) + 1, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0f, true);
        Canvas canvas = new Canvas(out);
        // StaticLayout draws from 0, 0, so the translate puts its top left at left, top.
        canvas.translate(left, top);
        layout.draw(canvas);
        return out;
    }

    private static ColorMatrix contrast(float c) {
        // Stretches around mid-grey: with c = 1.2, t is -25.6, so 128 stays 128 and 200 becomes
        // 214.4.
        float t = 128 * (1 - c);
        return new ColorMatrix(new float[]{
                c, 0, 0, 0, t,
                0, c, 0, 0, t,
                0, 0, c, 0, t,
                0, 0, 0, 1, 0});
    }

    private static Bitmap draw(Bitmap bmp, ColorMatrix cm) {
        // Writes into a new bitmap of the same size; the source is only read.
        Bitmap out = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        new Canvas(out).drawBitmap(bmp, 0, 0, paint);
        return out;
    }

    /** Darkens the corners of out, a bitmap made here. */
    private static Bitmap vignette(Bitmap out) {
        float cx = out.getWidth() / 2f, cy = out.getHeight() / 2f;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The radius is half the diagonal, so the corners reach the dark end; the centre half
        // stays clear, and CLAMP covers points beyond the radius.
        paint.setShader(new RadialGradient(cx, cy, (float) Math.hypot(cx, cy),
                new int[]{0x00000000, 0x00000000, 0xB0000000}, new float[]{0, 0.5f, 1}, Shader.TileMode.CLAMP));
        new Canvas(out).drawRect(0, 0, out.getWidth(), out.getHeight(), paint);
        return out;
    }

    /** Each pixel five times itself less its four neighbours, row by row; the edges stay. */
    private static Bitmap sharpen(Bitmap bmp) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        Bitmap out = bmp.copy(Bitmap.Config.ARGB_8888, true);
        int[] up = new int[w], row = new int[w], down = new int[w], result = new int[w];
        // The first and last rows are skipped and keep their pixels from the copy; a bitmap under
        // 3 rows comes back unchanged.
        for (int y = 1; y < h - 1; y++) {
            // Rows are read from bmp, not out, so each row uses unsharpened neighbours.
            bmp.getPixels(up, 0, w, 0, y - 1, w, 1);
            bmp.getPixels(row, 0, w, 0, y, w, 1);
            bmp.getPixels(down, 0, w, 0, y + 1, w, 1);
            result[0] = row[0];
            result[w - 1] = row[w - 1];
            for (int x = 1; x < w - 1; x++) {
                // Alpha is taken from the centre pixel unchanged.
                result[x] = row[x] & 0xFF000000;
                for (int shift = 0; shift < 24; shift += 8) {
                    // For example, a centre of 100 with neighbours of 90 gives 500 - 360 = 140;
                    // results are clamped to 0..255.
                    int v = 5 * (row[x] >> shift & 0xFF) - (row[x - 1] >> shift & 0xFF) - (row[x + 1] >> shift & 0xFF)
                            - (up[x] >> shift & 0xFF) - (down[x] >> shift & 0xFF);
                    result[x] |= Math.max(0, Math.min(255, v)) << shift;
                }
            }
            out.setPixels(result, 0, w, 0, y, w, 1);
        }
        return out;
    }
}
