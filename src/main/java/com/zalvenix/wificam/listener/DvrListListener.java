package com.zalvenix.wificam.listener;

/**
 * 描述：DVR 加载文件列表 监听
 */
public interface DvrListListener {
    /**
     * Called once the DVR file list is ready.
     */
    void onListReady();
}
