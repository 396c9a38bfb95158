/*
 * Holds app-wide settings: remote configuration addresses, the camera address and an SD path as
 * mutable statics, and fixed local paths built under one folder on external storage. The final
 * paths are computed once, when the class loads.
 */
package com.zalvenix.wificam.config;

import android.os.Environment;

public class AppConfig {

    public static String appUpdateUrl = "http://update.dvr-vendor.example/TF023/TF023CONFIG/DVR_APP.txt";
    public static String tf023ConfigUrl = "http://update.dvr-vendor.example/TF023/TF023CONFIG/TF023.txt";
    public static String htmlConfigUrl = "http://update.dvr-vendor.example/TF023/TF023CONFIG/APPTF003.html";

    public static String sdCardPath = "/tmp/SD0";

    // The camera's address on its own Wi-Fi; runs and tests point it at this machine.
    public static String cameraIp = "192.168.42.1";

    //app的全局路径
    public final static String rootDir = Environment.getExternalStorageDirectory() + "/TF023/";
    /**
     * rootDir ends with a slash, so names are appended to it directly.
     */
    public final static String updateApkDir = rootDir + "updateApk/";

    /**
     * These three directories carry no trailing slash, so callers must add one before a file name.
     */
    public final static String drfDir = rootDir + "DRF";
    public final static String evtDir = rootDir + "EVT";
    public final static String phoDir = rootDir + "PHO";

    //缓存文件
    public final static String tempFilePath = rootDir + "/temp/temp.txt";
    public final static String oldBmpFilePath = rootDir + "/temp/OldBmp.txt";

    //app的log路径
    public final static String logFilePath = rootDir + "/log.txt";

}
