package com.zalvenix.wificam.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapSaveUtil {

    /**
     * A thumbnail of a video on the phone, or null when none can be made.
     */
    public static Bitmap createVideoThumbnail(String path) {
        // MINI_KIND asks for the smaller of the platform's two thumbnail sizes.
        return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
    }

    /**
     * Writes bmp to path as a JPEG, making the folders above it; false when it can't.
     */
    public static boolean save(Bitmap bmp, String path) {
        File file = new File(path);
        // path must have a folder above it. A failed mkdirs surfaces as the IOException below,
        // which returns false.
        file.getParentFile().mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                // Quality 100 is the least lossy JPEG. The stream is closed whether or not
                // compress succeeds.
                return bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Deletes the file at path if there is one.
     */
    public static boolean deleteFile(String path) {
        // Returns false when no file was deleted, also when none was there.
        return new File(path).delete();
    }

    /**
     * A content URI for a file under the app's folder, to hand to another app.
     */
    public static Uri getUriForFile(Context context, File file) {
        // This authority must match the provider in the manifest and the one used in
        // DvrUtil.installApk.
        return FileProvider.getUriForFile(context, "com.zalvenix.tf023.fileprovider", file);
    }
}
