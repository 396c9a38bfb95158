/*
 * Describes one downloadable file: a name that serves as the key, a model, a download url, an md5,
 * a save path and a byte length, each mapped by xUtils database annotations to a url_info column.
 * A separate exists flag sits beside them without a column annotation. Plain getters and setters
 * are the only behavior apart from toString.
 */
package com.zalvenix.wificam.entity;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * Persisted as table url_info. Name is marked with isId = true, the unique key.
 */
@Table(name = "url_info")
public class FileUrlInfo {

    /**
     * 唯一键
     */
    @Column(name = "name", isId = true)
    private String name;


    /**
     * 模板名
     */
    @Column(name = "model")
    private String model;
    /**
     * 真实下载url
     */
    @Column(name = "url")
    private String url;
    /**
     * 文件的MD5
     */
    @Column(name = "md5")
    private String md5;
    /**
     * 文件的真实存储地址
     */
    @Column(name = "savePath")
    private String savePath;
    /**
     * 文件的真实大小
     */
    @Column(name = "length")
    private long length;

    /**
     * 文件是否存在本地
     */
    private boolean exists;

    /**
     * Sets name, url, md5 and savePath to empty strings but leaves model null, length 0 and exists
     * false.
     */
    public FileUrlInfo(){
        this.name = "";
        this.url = "";
        this.md5 = "";
        this.savePath = "";
    }

    /**
     * Leaves length at 0 and exists at false; callers set them afterwards with setLength and
     * setExists.
     */
    public FileUrlInfo(String name, String model, String url, String md5, String savePath) {
        this.name = name;
        this.model = model;
        this.url = url;
        this.md5 = md5;
        this.savePath = savePath;
    }

    public long getLength() {
        return length;
    }

    public String getMd5() {
        return md5;
    }

    public String getModel() {
        return model;
    }

    public String getName() {
        return name;
    }

    public String getSavePath() {
        return savePath;
    }

    public String getUrl() {
        return url;
    }

    public boolean isExists() {
        return exists;
    }

    public void setExists(boolean exists) {
        this.exists = exists;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Quotes each string field, so a null model prints as model='null', while length and exists
     * print bare.
     */
    @Override
    public String toString() {
        return "FileUrlInfo{" +
                "name='" + name + '\'' +
                ", model='" + model + '\'' +
                ", url='" + url + '\'' +
                ", md5='" + md5 + '\'' +
                ", savePath='" + savePath + '\'' +
                ", length=" + length +
                ", exists=" + exists +
                '}';
    }
}
