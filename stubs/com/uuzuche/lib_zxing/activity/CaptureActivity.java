package com.uuzuche.lib_zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;

/**
 * Stand-in for android-zxingLibrary's CaptureActivity, the QR scan screen, which no registry
 * serves and which needs the phone's camera. In place of the camera's frame it reads the image
 * file camera_frame.png in the app's cache folder, decodes it with ZXing core, and answers as the
 * library does: result_type 1 and the text in result_string, or result_type 2 when no code can be
 * read.
 */
public class CaptureActivity extends Activity {
    static final String RESULT_TYPE = "result_type";
    static final String RESULT_STRING = "result_string";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = new Bundle();
        String text = decode(new File(getCacheDir(), "camera_frame.png"));
        bundle.putInt(RESULT_TYPE, text == null ? 2 : 1);
        bundle.putString(RESULT_STRING, text == null ? "" : text);
        setResult(RESULT_OK, new Intent().putExtras(bundle));
        // This finishes at once; the library's screen stays on the camera preview until a code is
        // read or it is left.
        finish();
    }

    private static String decode(File frame) {
        Bitmap bitmap = BitmapFactory.decodeFile(frame.getPath());
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
            return new MultiFormatReader().decode(image).getText();
        } catch (ReaderException e) {
            return null;
        }
    }
}
