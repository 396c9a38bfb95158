package com.zalvenix.wificam.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.zalvenix.wificam.application.WificamApplication;
import com.zalvenix.wificam.entity.FileUrlInfo;
import com.zalvenix.wificam.socket.CameraManager;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Helpers for the downloaded app and firmware files, the phone's camera folders and the camera
 * links.
 */
public class DvrUtil {

    /**
     * Hands the downloaded APK of the app's update info to the package installer.
     */
    public static void installApk(Context context) {
        // The application must be WificamApplication and its update info must be loaded, or this
        // throws.
        WificamApplication app = (WificamApplication) context.getApplicationContext();
        File apk = new File(app.getAppInfo().getSavePath());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Needed because the context may not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= 24) {
            uri = FileProvider.getUriForFile(context, "com.zalvenix.tf023.fileprovider", apk);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(apk);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    public static boolean isEmpty(List<?> list) {
        return list == null || list.size() == 0;
    }

    public static void logDebug(String message) {
        Log.d("DvrUtil", message);
    }

    /**
     * True when every firmware file lies at its save path with the MD5 the server gave.
     */
    public static boolean hasFwFiles(List<FileUrlInfo> fileUrlInfos) {
        // A null or empty list counts as not ready, so there is nothing to flash.
        if (isEmpty(fileUrlInfos)) {
            return false;
        }
        for (FileUrlInfo info : fileUrlInfos) {
            // The server's digest may be in either case; a null MD5 from the server fails the
            // check.
            if (!md5(new File(info.getSavePath())).equalsIgnoreCase(info.getMd5())) {
                return false;
            }
        }
        return true;
    }

    public static void deleteFwFiles(List<FileUrlInfo> fileUrlInfos) {
        if (fileUrlInfos != null) {
            for (FileUrlInfo info : fileUrlInfos) {
                // Whether each delete worked is not checked.
                new File(info.getSavePath()).delete();
            }
        }
    }

    /**
     * The full path of each file in the folder, by name; none when the folder doesn't exist.
     */
    public static List<String> listFilePaths(String dir) {
        List<String> paths = new ArrayList<String>();
        // listFiles gives null when the folder is missing or isn't a folder.
        File[] files = new File(dir).listFiles();
        if (files != null) {
            // Files sort by path, which in one folder means by name; subfolders are left out
            // below.
            Arrays.sort(files);
            for (File file : files) {
                if (file.isFile()) {
                    paths.add(file.getPath());
                }
            }
        }
        return paths;
    }

    /**
     * Drops the camera links at once, so that the next connect opens them on the network just
     * selected.
     */
    public static void reset() {
        CameraManager.closeLinks();
    }

    // The app of the same camera under its old package: Android asks the user to remove it
    public static void uninstallOldApp(Activity activity) {
        // ACTION_DELETE only asks; the user can decline.
        activity.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:com.zalvenix.wificam")));
    }

    // Lowercase hex, or "" when the file can't be read
    private static String md5(File file) {
        try {
            FileInputStream in = new FileInputStream(file);
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
            in.close();
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // & 0xff keeps bytes positive, e.g. -1 becomes "ff" and 10 becomes "0a".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
