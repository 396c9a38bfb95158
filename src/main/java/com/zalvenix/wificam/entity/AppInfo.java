/*
 * An xUtils-mapped row of table app_info holding a version name, a version code, a download url
 * and an APK save path. The no-argument constructor lets the library build rows when it reads
 * them.
 */
package com.zalvenix.wificam.entity;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * The newest app on the update server: version, download url and where the APK is saved.
 */
@Table(name = "app_info")
public class AppInfo {

    /**
     * autoGen is false, so whoever creates a row chooses its id.
     */
    @Column(name = "id", isId = true, autoGen = false)
    private int id;
    @Column(name = "verName")
    private String name;
    @Column(name = "verCode")
    private int verCode;
    @Column(name = "url")
    private String url;
    @Column(name = "savePath")
    private String savePath;

    public AppInfo() {
    }

    public AppInfo(int id, String name, int verCode, String url, String savePath) {
        this.id = id;
        this.name = name;
        this.verCode = verCode;
        this.url = url;
        this.savePath = savePath;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getSavePath() {
        return savePath;
    }
}
