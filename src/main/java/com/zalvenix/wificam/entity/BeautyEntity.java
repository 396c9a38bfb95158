/*
 * Holds one image edit's settings as a mutable, serializable value: a bitmap path, a filter
 * number, a clip rectangle, a text overlay with its box, size, color and style flags, and a float
 * max. Each instance field has a plain getter and setter, and no method validates or derives
 * anything, so callers own the meaning and range of every value. The no-arg constructor keeps the
 * field defaults, while the long constructor sets all seventeen fields in declaration order.
 */
package com.zalvenix.wificam.entity;

import java.io.Serializable;

/**
 * Title: 美颜实体类
 * 滤镜类型，位图路径，裁剪，文字，
 * 文字Left,Top,Width,Height,Size,Color,isB,isS ,用于编辑跟踪是否最后
 */
public class BeautyEntity implements Serializable {
    /**
     * Static, so it is not part of the serialized state; getTAG is its only reader here.
     */
    private static final String TAG = "BeautyEntity";
    /**
     * Starts as an empty string rather than null, so a fresh instance returns "" from getBmpPath;
     * the long constructor or setter can still store null.
     */
    private String bmpPath = "";
    /**
     * Starts at 13 rather than the int default of 0, and the no-arg constructor keeps that value.
     */
    private int filterState = 13;
    /**
     * Clip rectangle as four ints, x and y then width and height; all start at 0, and no setter
     * checks sign or bounds against the bitmap.
     */
    private int clip_x = 0;
    private int clip_y = 0;
    private int clip_width = 0;
    private int clip_height = 0;
    /**
     * Empty by default, like bmpPath, so toString shows text='' on a fresh instance.
     */
    private String text = "";
    private int textSize = 0;
    private int textColor = 0;
    /**
     * Text box position and size, stored separately from the clip values; each starts at 0 and is
     * set only through its own setter or the long constructor.
     */
    private int textLeft = 0;
    private int textTop = 0;
    private int textWidth = 0;
    private int textHeight = 0;
    //默认非粗体，非阴影
    private boolean isBold = false;
    private boolean isShadow = false;
    private boolean isLastText=false;//是否是最后一个TextselectColor
    private float max=1f;//colorPlusSeekBar最大值

    public BeautyEntity() {
    }

    /**
     * Copies every argument as given with no checks, so passing null for bmpPath or text replaces
     * their empty-string defaults with null.
     */
    public BeautyEntity(String bmpPath, int filterState, int clip_x, int clip_y, int clip_width, int clip_height, String text, int textSize, int textColor, int textLeft, int textTop, int textWidth, int textHeight, boolean isBold, boolean isShadow,boolean isLastText,float max) {
        this.bmpPath = bmpPath;
        this.filterState = filterState;
        this.clip_x = clip_x;
        this.clip_y = clip_y;
        this.clip_width = clip_width;
        this.clip_height = clip_height;
        this.text = text;
        this.textSize = textSize;
        this.textColor = textColor;
        this.textLeft = textLeft;
        this.textTop = textTop;
        this.textWidth = textWidth;
        this.textHeight = textHeight;
        this.isBold = isBold;
        this.isShadow = isShadow;
        this.isLastText=isLastText;
        this.max=max;
    }

    public static String getTAG() {
        return TAG;
    }

    public String getBmpPath() {
        return bmpPath;
    }

    public int getClip_height() {
        return clip_height;
    }

    public int getClip_width() {
        return clip_width;
    }

    public int getClip_x() {
        return clip_x;
    }

    public int getClip_y() {
        return clip_y;
    }

    public int getFilterState() {
        return filterState;
    }
    public float getMax() {
        return max;
    }
    public String getText() {
        return text;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getTextHeight() {
        return textHeight;
    }

    public int getTextLeft() {
        return textLeft;
    }

    public int getTextSize() {
        return textSize;
    }

    public int getTextTop() {
        return textTop;
    }

    public int getTextWidth() {
        return textWidth;
    }

    /**
     * Boolean accessors use is/set pairs (isBold with setBold, isShadow with setShadow, isLastText
     * with setLastText) rather than get/set.
     */
    public boolean isBold() {
        return isBold;
    }

    public boolean isLastText() {
        return isLastText;
    }

    public boolean isShadow() {
        return isShadow;
    }

    public void setBmpPath(String bmpPath) {
        this.bmpPath = bmpPath;
    }

    public void setBold(boolean bold) {
        isBold = bold;
    }

    public void setClip_height(int clip_height) {
        this.clip_height = clip_height;
    }

    public void setClip_width(int clip_width) {
        this.clip_width = clip_width;
    }

    public void setClip_x(int clip_x) {
        this.clip_x = clip_x;
    }

    public void setClip_y(int clip_y) {
        this.clip_y = clip_y;
    }

    public void setFilterState(int filterState) {
        this.filterState = filterState;
    }

    public void setLastText(boolean lastText) {
        isLastText = lastText;
    }

    public void setMax(float max) {
        this.max = max;
    }

    public void setShadow(boolean shadow) {
        isShadow = shadow;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setTextHeight(int textHeight) {
        this.textHeight = textHeight;
    }

    public void setTextLeft(int textLeft) {
        this.textLeft = textLeft;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public void setTextTop(int textTop) {
        this.textTop = textTop;
    }

    public void setTextWidth(int textWidth) {
        this.textWidth = textWidth;
    }

    /**
     * Prints every instance field but TAG, quoting the two strings; a null string prints inside
     * the quotes, for example bmpPath='null'.
     */
    @Override
    public String toString() {
        return "BeautyEntity{" +
                "bmpPath='" + bmpPath + '\'' +
                ", filterState=" + filterState +
                ", clip_x=" + clip_x +
                ", clip_y=" + clip_y +
                ", clip_width=" + clip_width +
                ", clip_height=" + clip_height +
                ", text='" + text + '\'' +
                ", textSize=" + textSize +
                ", textColor=" + textColor +
                ", textLeft=" + textLeft +
                ", textTop=" + textTop +
                ", textWidth=" + textWidth +
                ", textHeight=" + textHeight +
                ", isBold=" + isBold +
                ", isShadow=" + isShadow +
                ", isLastText=" + isLastText +
                ", max="+max+
                '}';
    }
}
