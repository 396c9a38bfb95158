package com.zalvenix.wificam.utils;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

public class BitmapSaveUtil {

    /**
     * A thumbnail of a video on the phone, or null when none can be made.
     */
    public static Bitmap decodeFile(String path) {
        return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
    }
}
