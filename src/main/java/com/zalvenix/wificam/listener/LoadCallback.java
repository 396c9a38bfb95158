/*
 * Lets a list loader report a finished batch or that no data remains.
 */
package com.zalvenix.wificam.listener;

/**
 * 描述：视频列表加载回调
 */

public interface LoadCallback {
    void onLoadComplete();
    void onNoMoreData();
}
