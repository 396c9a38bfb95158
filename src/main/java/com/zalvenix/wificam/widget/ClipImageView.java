/*
 * An AppCompatImageView that also keeps four integer clip values, x, y, width and height; each has
 * its own setter, which stores the value exactly as given, with no range check.
 */
package com.zalvenix.wificam.widget;

import android.content.Context;
import androidx.appcompat.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * 保存裁剪区域参数的图片控件*/
public class ClipImageView extends AppCompatImageView {
    private final String tag = "ClipImageView";

    private int clipX,clipY,clipWidth,clipHeight;

    public ClipImageView(Context context) {
        // Delegates with null attributes so both constructors share one path.
        this(context,null);
    }

    public ClipImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setClip_X(int clipX) {
        this.clipX = clipX;
    }

    public void setClip_Y(int clipY) {
        this.clipY = clipY;
    }

    public void setClip_height(int clipHeight) {
        this.clipHeight = clipHeight;
    }

    public void setClip_width(int clipWidth) {
        this.clipWidth = clipWidth;
    }
}
