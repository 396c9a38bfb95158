package com.zalvenix.wificam.widget;

import android.content.Context;
import androidx.appcompat.widget.AppCompatTextView;
import android.util.AttributeSet;

public class DragTextView extends AppCompatTextView {
    /**
     * True until the first onLayout; after that the edges stored in setBounds override whatever a
     * parent passes to layout.
     */
    private boolean initialLayout = true;
    private int     left, top, right, bottom;

    public DragTextView(Context context) {
        this(context, null);
    }

    public DragTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBounds(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        // Called through the override below, so after the first layout the stored bounds are used
        // directly.
        this.layout(this.left, this.top, this.right, this.bottom);
    }

    @Override
    public void layout(int l, int t, int r, int b) {
        // Once the first layout has run, the parent's l/t are ignored, so a relayout of the
        // parent cannot reset a dragged position; the size it gives fits a new text.
        if (initialLayout)
            super.layout(l, t, r, b);
        else
            super.layout(this.left, this.top, this.left + r - l, this.top + b - t);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The first layout records the parent-given edges as the starting bounds.
        if (initialLayout) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            initialLayout = false;
            super.onLayout(changed, left, top, right, bottom);
        }
        else
            super.onLayout(changed, this.left, this.top, this.right, this.bottom);
    }


}
