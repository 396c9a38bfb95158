/*
 * A ViewPager whose swipe paging can be turned off while it runs. When paging is off, it neither
 * intercepts touch events from its children nor consumes them itself, so swipes no longer change
 * pages but children still receive their events.
 */
package com.zalvenix.wificam.utils;

import android.content.Context;
import androidx.viewpager.widget.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 可以左右滑动和禁止左右滑动的ViewPager
 */

public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // 是否可以进行滑动
    private boolean pagingEnabled = true;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // 两种情况下都正常分发事件
        if (pagingEnabled) {
            return super.dispatchTouchEvent(event);
        } else {
            return super.dispatchTouchEvent(event);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false leaves the whole gesture to child views, so a horizontal drag is never
        // taken over for paging.
        if (pagingEnabled) {
            return super.onInterceptTouchEvent(ev);// 是否拦截触摸事件
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        if (this.pagingEnabled) {
            return super.onTouchEvent(ev);
        }

        return false;
    }

    /**
     * Takes effect from the next touch event on; paging starts out enabled.
     */
    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }


}
