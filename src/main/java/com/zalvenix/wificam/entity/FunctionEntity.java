/*
 * Holds the two int image values and the text for one function entry. There is no no-arg
 * constructor, so all three must be given up front, and setters can replace them later.
 */
package com.zalvenix.wificam.entity;

public class FunctionEntity {

    /**
     * imgBackground : 图片背景
     * imgIcon : 图片
     * tvStr : 文字内容
     */

    private int imgBackground;


    private int imgIcon;


    private String tvStr;


    public FunctionEntity(int imgBackground, int imgIcon, String tvStr) {
        this.imgBackground = imgBackground;
        this.imgIcon = imgIcon;
        this.tvStr = tvStr;
    }

    public int getImgBackground() {
        return imgBackground;
    }

    public int getImgIcon() {
        return imgIcon;
    }

    public String getTvStr() {
        return tvStr;
    }

    public void setImgBackground(int imgBackground) {
        this.imgBackground = imgBackground;
    }

    public void setImgIcon(int imgIcon) {
        this.imgIcon = imgIcon;
    }

    public void setTvStr(String tvStr) {
        this.tvStr = tvStr;
    }
}
