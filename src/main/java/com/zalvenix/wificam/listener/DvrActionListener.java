package com.zalvenix.wificam.listener;

/**
 * 描述：记录Fragment各生命周期的监听
 */

public interface DvrActionListener {

    /**
     * Callbacks for a batch download of camera files.
     */
    void onStart();

    void onCancel();

    void onError();

    void onComplete();

}
