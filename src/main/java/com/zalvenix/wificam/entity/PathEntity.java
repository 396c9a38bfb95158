/*
 * Describes one camera file in a list: a title, selection, video and event flags, a thumbnail
 * path, an M and an S file path, and an optional in-memory Bitmap. Equality, hash code and
 * ordering all use the title alone, so two entries with the same title count as one in sets and
 * maps. Ordering by title is case-insensitive and descending. getSavePath builds a local target
 * path from an AppConfig directory and the title plus the extension of filepath_M.
 */
package com.zalvenix.wificam.entity;

import android.graphics.Bitmap;

import com.zalvenix.wificam.config.AppConfig;

import java.io.Serializable;

public class PathEntity implements Serializable, Comparable {

    private String title; //标题
    private boolean isSelected; //是否是被选择的
    private boolean isVideo; //是否是视频
    private boolean isEventVideo; //是否是事件视频
    private String thunbPath; //缩略图路径
    private String filepath_M; //大文件的路径
    private String filepath_S; //小文件的路径
    private Bitmap bitmap;

    public PathEntity(String title, boolean isSelected, boolean isVideo, boolean isEventVideo, Bitmap bitmap, String thunbPath, String filepath_M, String filepath_S) {
        this.title = title;
        this.isSelected = isSelected;
        this.isVideo = isVideo;
        this.isEventVideo = isEventVideo;
        this.thunbPath = thunbPath;
        this.bitmap = bitmap;
        this.filepath_M = filepath_M;
        this.filepath_S = filepath_S;
    }

    /**
     * Compares titles only. An argument that is not a PathEntity, null included, raises
     * ClassCastException instead of returning false, and a null title on this side throws
     * NullPointerException.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PathEntity)) {

            throw new ClassCastException("不是视频对象");

        }

        PathEntity videoEntity = (PathEntity) obj;

        return this.title.equals(videoEntity.title);
    }

    /**
     * Compares the other title to this one, which reverses the natural order: with this "a" and
     * other "b", "b".compareToIgnoreCase("a") is positive, so a sort puts "b" first.
     */
    @Override
    public int compareTo(Object o) {
        return ((PathEntity) o).getTitle().compareToIgnoreCase(title);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Returns the extension with its dot, taken from the last '.' in filepath_M: "/x/MOV_01.MP4"
     * gives ".MP4". A path with no dot makes lastIndexOf return -1, and substring then throws.
     */
    public String getFileFormat() {
        return filepath_M.substring(filepath_M.lastIndexOf('.'));
    }

    /**
     * For example, title MOV_01 with extension ".MP4" gives "MOV_01.MP4".
     */
    public String getFileFullName() {
        return title + getFileFormat();
    }

    public String getFilepath_M() {
        return filepath_M;
    }

    public String getFilepath_S() {
        return filepath_S;
    }

    /**
     * The first match wins, and matching is case-sensitive. filepath_M containing "EVT" goes to
     * evtDir even if it also contains "DRF"; otherwise a path containing "DRF" goes to drfDir, and
     * any other path falls to phoDir.
     */
    public String getSavePath() {
        return getFilepath_M().contains("EVT") ? AppConfig.evtDir + "/" + getFileFullName()
                : getFilepath_M().contains("DRF") ? AppConfig.drfDir + "/"
                + getFileFullName() : AppConfig.phoDir + "/" + getFileFullName();
    }

    public String getThunbPath() {
        return thunbPath;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Hashes the title alone to stay consistent with equals.
     */
    @Override
    public int hashCode() {
        return title.hashCode();
    }

    public boolean isEventVideo() {
        return isEventVideo;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public boolean isVideo() {
        return isVideo;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setFilepath_M(String filepath_M) {
        this.filepath_M = filepath_M;
    }

    public void setFilepath_S(String filepath_S) {
        this.filepath_S = filepath_S;
    }

    public void setIsEventVideo(boolean isEventVideo) {
        this.isEventVideo = isEventVideo;
    }

    public void setIsVideo(boolean video) {
        isVideo = video;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public void setThunbPath(String thunbPath) {
        this.thunbPath = thunbPath;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
