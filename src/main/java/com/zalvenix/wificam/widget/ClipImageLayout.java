/*
 * Stacks a ClipImageView and a FloatChoiceView, both filling this layout, and keeps the clip
 * rectangle chosen on the border view in sync with the image view. The border view reports each
 * size change through onBorderSizeChanged, which caches the rectangle for the getters and forwards
 * it to the image view.
 */
package com.zalvenix.wificam.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class ClipImageLayout extends RelativeLayout implements FloatChoiceView.SizeChangedListener {
    private static final String TAG      = ClipImageLayout.class.getSimpleName();
    private              int    clipX;       // 开始裁剪的横坐标
    private              int    clipY;       // 开始裁剪的纵坐标
    private              int    clipWidth;   // 裁剪区域的宽度
    private              int    clipHeight;
    private              ClipImageView   clipImageView;        // 图片显示组件
    private              FloatChoiceView clipBorderView;    // 锁定矩形框的组件

    public ClipImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        clipImageView = new ClipImageView(context);
        clipBorderView = new FloatChoiceView(context);
        clipBorderView.setSizeChangedListener(this);
        android.widget.RelativeLayout.LayoutParams lp = new android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(clipImageView, lp);
        // Added last, the border view is drawn over the image and receives touches before it.
        addView(clipBorderView, lp);
    }

    @Override
    public void onBorderSizeChanged(int clipX, int clipY, int clipWidth, int clipHeight) {

        Log.i(TAG, "onBorderSizeChangged: "+clipX+","+clipY+","+clipWidth+","+clipHeight);

        // The getters return zero until the first callback arrives.
        this.clipX = clipX;
        this.clipY = clipY;
        this.clipWidth = clipWidth;
        this.clipHeight = clipHeight;

        clipImageView.setClip_X(this.clipX);
        clipImageView.setClip_Y(this.clipY);
        clipImageView.setClip_width(this.clipWidth);
        clipImageView.setClip_height(this.clipHeight);
    }

    public ClipImageView getClipImageView() {
        return clipImageView;
    }

    public int getClip_height() {
        return clipHeight;
    }

    public int getClip_width() {
        return clipWidth;
    }

    public int getClip_x() {
        return clipX;
    }

    public int getClip_y() {
        return clipY;
    }

    public void setScaleState(int scaleState) {
        // Forwards the scale state to the border view.
        clipBorderView.setScaleState(scaleState);
    }
}
