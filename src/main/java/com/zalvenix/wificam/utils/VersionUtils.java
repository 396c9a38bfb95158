/*
 * Static helpers that read version data from the Android package manager, compare dotted version
 * strings, check whether a package is installed, and find the package or process in the
 * foreground. Each method stands alone with no shared state, and failed package lookups are caught
 * and turned into a fallback value (-1, 0, an empty string or false) rather than thrown.
 * compareVersion works only on the text after the last '-' and compares three numeric parts in
 * order.
 */
package com.zalvenix.wificam.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.List;

public class VersionUtils {

    /**
     * 获得应用程序 版本号
     *
     * @param context
     * @return 版本号
     */
    public static int getAppVersionCode(Context context) {
        // Stays -1 when this app's own package cannot be found.
        int versionCode = -1;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("VersionUtils", e.getMessage());
        }
        return versionCode;
    }

    /**
     * 比较版本
     *
     * @param srcVersion 源版本
     * @param dstVersion 目标版本
     * @return 比较结果：1 源版本较新，-1 目标版本较新，0 相同或无法比较
     */
    public static int compareVersion(String srcVersion, String dstVersion) {

        Log.i("VersionUtils", "srcVersion: " + srcVersion + "," +
                "dstVersion:" + dstVersion);

        // Both strings must be non-null, since trim is called on them; a blank version counts as
        // the oldest, so blank against blank is equal and any non-blank one wins.
        if (srcVersion.trim().equals("") && dstVersion.trim().equals("")) {
            return 0;
        }

        if (!srcVersion.trim().equals("") && dstVersion.trim().equals("")) {

            return 1;
        }

        if (srcVersion.trim().equals("") && !dstVersion.trim().equals(""))
            return -1;

        // Only the text after the last '-' is compared; with no '-', lastIndexOf gives -1 and the
        // whole string is used. For "cam-1.10.2" the part is "1.10.2", while a string ending in
        // '-' yields an empty part, which then returns 0.
        int srcPos = srcVersion.lastIndexOf('-') + 1;
        int dstPos = dstVersion.lastIndexOf('-') + 1;
        String srcVer = srcVersion.length() == srcPos ? "" : srcVersion.substring(srcPos);
        String dstVer = dstVersion.length() == dstPos ? "" : dstVersion.substring(dstPos);

        Log.i("VersionUtils", "srcVersion: " + srcVer + "," +
                "dstVersion: " + dstVer);

        // A part that is not three numbers joined by '.', such as "1.2" or "1.2.3.4", is treated
        // as not comparable and returns 0 instead of throwing.
        int aFirst = srcVer.indexOf('.');
        int aLast = srcVer.lastIndexOf('.');
        if (aFirst < 0 || aLast < 0 || !srcVer.matches("\\d+\\.\\d+\\.\\d+"))
            return 0;
        int srcOne = Integer.parseInt(srcVer.substring(0, aFirst));
        int srcTwo = Integer.parseInt(srcVer.substring(aFirst + 1, aLast));
        int srcThree = Integer.parseInt(srcVer.substring(aLast + 1));

        int bFirst = dstVer.indexOf('.');
        int bLast = dstVer.lastIndexOf('.');
        if (bFirst < 0 || bLast < 0 || !dstVer.matches("\\d+\\.\\d+\\.\\d+"))
            return 0;
        int dstOne, dstTwo, dstThree;
        dstOne = Integer.parseInt(dstVer.substring(0, bFirst));
        dstTwo = Integer.parseInt(dstVer.substring(bFirst + 1, bLast));
        dstThree = Integer.parseInt(dstVer.substring(bLast + 1));

        // Parts are compared as integers, major first: "1.10.2" against "1.9.5" has equal first
        // parts, then 10 > 9, so the result is 1, where a text comparison would have said the
        // opposite.
        if (srcOne > dstOne) {
            Log.e("VersionUtils", "srcOne > dstOne" + ": " + srcOne + " > " + dstOne);

            return 1;
        } else if (srcOne < dstOne) {
            Log.e("VersionUtils", "srcOne < dstOne" + ": " + srcOne + " < " + dstOne);

            return -1;
        } else if (srcTwo > dstTwo) {
            Log.e("VersionUtils", "srcTwo > dstTwo" + ": " + srcTwo + " > " + dstTwo);

            return 1;
        } else if (srcTwo < dstTwo) {
            Log.e("VersionUtils", "srcTwo < dstTwo" + ": " + srcTwo + " < " + dstTwo);

            return -1;
        } else if (srcThree > dstThree) {
            Log.e("VersionUtils", "srcThree > dstThree" + ": " + srcThree + " > " + dstThree);

            return 1;
        } else if (srcThree < dstThree) {
            Log.e("VersionUtils", "srcThree < dstThree" + ": " + srcThree + " < " + dstThree);
            return -1;
        } else {
            Log.e("VersionUtils", "----");
            return 0;
        }

    }


    /**
     * 检查 app 是否安装
     *
     * @param context     上下文
     * @param packageName 包名
     * @return boolean
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        boolean installed = false;

        // A null or empty name returns false without asking the package manager.
        if ((packageName != null) && (!"".equals(packageName))) {
            try {
                // Only the absence of an exception matters here, and the returned info is not
                // used; the flag lets packages uninstalled with their data kept be found as well.
                context.getPackageManager().getApplicationInfo(packageName,
                        PackageManager.GET_UNINSTALLED_PACKAGES);
                installed = true;
            } catch (PackageManager.NameNotFoundException e) {
                installed = false;
            }
        }

        return installed;
    }

    /**
     * 获取安装 APP版本号
     *
     * @param context
     * @param packageName
     * @return ver
     */
    public static int getPackageVersionCode(Context context, String packageName) {
        // Unlike getAppVersionCode, any failure here, not just a missing package, yields 0 rather
        // than -1.
        int ver = 0;
        try {

            PackageInfo pInfo = context.getPackageManager()
                    .getPackageInfo(packageName, 0);
            ver = pInfo.versionCode;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return ver;
    }


    /**
     * 获得应用程序 版本名称
     *
     * @param context
     * @return 版本名称
     */
    public static String getAppVersionName(Context context) {
        // Returned as the empty string when the package lookup fails.
        String versionName = "";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("VersionUtils", e.getMessage());
        }
        return versionName;

    }


    /**
     * 获得 前台 app packagename
     *
     * @param context
     * @return packagename
     */

    public static String getTopAppProcessName(Context context) {
        String currentApp = null;
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Before API 22 the package of the top task's base activity is taken straight from
        // getRunningTasks.
        if (Build.VERSION.SDK_INT < 22) {
            currentApp = am.getRunningTasks(1).get(0)
                    .baseActivity.getPackageName();
        }

        if (Build.VERSION.SDK_INT >= 22) {
            // From API 22 the hidden processState field is read by reflection from each foreground
            // process entry.
            Field f = null;
            try {
                f = ActivityManager.RunningAppProcessInfo.class
                        .getDeclaredField("processState");
            } catch (Exception e) {
                e.printStackTrace();
            }

            List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = am
                    .getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo app : runningAppProcesses) {
                // Filter with IMPORTANCE_FOREGROUND and PROCESS_STATE_TOP
                if (app.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    continue;
                }
                Integer state = null;
                try {
                    state = f.getInt(app);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The first foreground process whose state equals 2 is returned; if none matches,
                // or the field could not be read, the result stays null.
                if (state != null && state == 2) {
                    currentApp = app.processName;
                    break;
                }
            }
        }
        return currentApp;
    }

}
